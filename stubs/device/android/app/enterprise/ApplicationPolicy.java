/*
 * Stand-in for the device platform's application policy (not the platform's code): it keeps the
 * icon set for each package, as the launcher would show it.
 */
package android.app.enterprise;

import java.util.HashMap;
import java.util.Map;

public class ApplicationPolicy {
    private static final Map<String, byte[]> sIcons = new HashMap<>();

    /** Keeps png as the package's icon; null clears it. */
    public boolean changeApplicationIcon(String packageName, byte[] png) {
        synchronized (sIcons) {
            if (png == null) {
                sIcons.remove(packageName);
            } else {
                sIcons.put(packageName, png);
            }
        }
        return true;
    }
}
