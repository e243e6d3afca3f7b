/*
 * Checks how the agent handles package-added events for BBC apps and for the apps listed as their
 * prerequisites. Host.packageAdded is called with true in the update and replacement tests and
 * with false for new installs. Results are read from two places. The container's package set is
 * fetched by reflection through Host.get. Rows of the agent's tables come back as text from
 * Host.row.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.android.bbc.bbcagent.Host;
import com.samsung.android.bbccommon.BBCHelper;
import com.samsung.android.bbccommon.PackageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Set;

/** The package broadcasts for BBC apps and their prerequisites. */
@RunWith(RobolectricTestRunner.class)
public class PackageEventTest {
    /**
     * A package installed without metadata that the "bbc_swapped" app lists as its prerequisite in
     * place of Host.PREREQ.
     */
    private static final String HELPER = "com.example.filehelper";

    @Before
    public void setUp() {
        Host.setUp();
    }

    @SuppressWarnings("unchecked")
    private static Set<String> containerPackages() {
        // Reads two private static fields. The first is BBCHelper's container id. The second is
        // PackageHelper's map of package sets keyed by container id, and a missing entry for the
        // id yields null.
        int id = (Integer) Host.get(BBCHelper.class, "sContainerId");
        return ((Map<Integer, Set<String>>) Host.get(PackageHelper.class, "sPackages")).get(id);
    }

    @Test
    public void updateReconcilesThePrerequisiteList() {
        Host.installBehindLicence();
        Host.install(HELPER, "publisher-a", null);
        // The licensed app is reinstalled with "bbc_swapped" before the update event. After the
        // event, HELPER replaces Host.PREREQ both in the container and in the prereq table.
        Host.install(Host.APP, "publisher-a", "bbc_swapped");
        Host.packageAdded(Host.APP, true);

        assertEquals(Set.of(Host.APP, HELPER), containerPackages());
        assertTrue(Host.row("prereq", "prerequisite_app='" + HELPER + "'").contains("packageName=" + Host.APP));
        // null means no row matched, so the old prerequisite's row was deleted rather than left in
        // place.
        assertNull(Host.row("prereq", "prerequisite_app='" + Host.PREREQ + "'"));
    }

    @Test
    public void updateOfAnAppOnlyForNewInstallsStoresTheSkipBit() {
        Host.install("com.example.legacyforms", "publisher-b", "bbc_newinstall");
        Host.packageAdded("com.example.legacyforms", true);

        String row = Host.row("bbc_apps", "packageName='com.example.legacyforms'");
        // The stored option must equal the OR of these values, 0x41|0x04|0x10|128 = 0xD5, and the
        // app must still be unauthenticated.
        assertTrue(row, row.contains("option=" + (0x41 | 0x04 | 0x10 | 128)) && row.contains("isAuthenticated=0"));
        // A container id of -1 shows that no container was created for this app.
        assertEquals(-1, (int) (Integer) Host.get(BBCHelper.class, "sContainerId"));
    }

    @Test
    public void addedPrerequisiteWithTheListedKeyIsInstalledInTheContainer() {
        Host.installBehindLicenceWithoutPrerequisite();
        Host.install(Host.PREREQ, "publisher-a", null);
        // false marks a fresh install of the prerequisite rather than an update.
        Host.packageAdded(Host.PREREQ, false);

        assertEquals(Set.of(Host.APP, Host.PREREQ), containerPackages());
    }

    @Test
    public void addedPrerequisiteWithAnotherKeyIsNotInstalled() {
        Host.installBehindLicenceWithoutPrerequisite();
        Host.install(Host.PREREQ, "publisher-b", null);
        // The same package signed as "publisher-b" doesn't match the listed key, so the container
        // keeps only Host.APP.
        Host.packageAdded(Host.PREREQ, false);

        assertEquals(Set.of(Host.APP), containerPackages());
    }

    @Test
    public void appReplacedWithoutTheMetadataIsUninstalled() {
        Host.installBehindLicence();
        Host.install(Host.APP, "publisher-a", null);
        Host.packageAdded(Host.APP, true);

        // The container set ends up empty, and the bbc_apps table has no rows at all, since "1=1"
        // matches any row.
        assertEquals(Set.of(), containerPackages());
        assertNull(Host.row("bbc_apps", "1=1"));
    }
}
