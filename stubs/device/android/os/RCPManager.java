/*
 * Stand-in for the device platform's "rcp" system service (not the platform's code): it copies a
 * folder from one user's data to another's on this machine's file system.
 */
package android.os;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class RCPManager {

    /**
     * Copies srcPath (a folder or a file) to dstPath and returns 0, or a negative status when the
     * source does not exist (-2) or the copy fails (-1).
     */
    public int copyFileInternal(int srcUserId, String srcPath, int dstUserId, String dstPath) {
        Path src = Paths.get(srcPath);
        Path dst = Paths.get(dstPath);
        if (!Files.exists(src)) {
            return -2;
        }
        try (Stream<Path> paths = Files.walk(src)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
