/*
 * Checks rules of BBCDBHelper by calling it directly: prerequisite lists, the caller check for an
 * unauthenticated app, and the merging of option bits. Before each test, Host.APP is added with
 * the key "KEY" and option 0x35, and is not yet authenticated.
 */
package com.samsung.android.bbc.bbcagent.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.bbc.bbcagent.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The prerequisite and option rules of the agent's database. */
@RunWith(RobolectricTestRunner.class)
public class BBCDBHelperTest {
    private BBCDBHelper db;

    @Before
    public void setUp() {
        Host.setUp();
        db = Host.db();
        db.addBBC(Host.APP, "KEY", 0x35);
    }

    @Test
    public void resetPrerequisiteAppsAddsDeletesAndChangesKeysOfAnAuthenticatedApp() {
        // While Host.APP is unauthenticated, the reset returns -1 and stores nothing.
        assertEquals(-1, db.resetPrerequisiteApps(Host.APP, Map.of("a", "K1"), 0x35));
        assertEquals(Map.of(), db.getPrerequisiteApps(Host.APP));

        db.updateBBCDB(Host.APP, 1, "isAuthenticated");
        db.resetPrerequisiteApps(Host.APP, Map.of("a", "K1", "b", "K2"), 0x35);
        // The second reset replaces the list rather than merging with it: a is deleted, b's key
        // changes from K2 to K3, and c is added.
        db.resetPrerequisiteApps(Host.APP, Map.of("b", "K3", "c", "K4"), 0x11);

        assertEquals(Map.of("b", "K3", "c", "K4"), db.getPrerequisiteApps(Host.APP));
        assertEquals("K3", db.getPublicKeyForPrereq("b"));
    }

    @Test
    public void callerOfAnUnauthenticatedAppMustBeItsPrerequisite() {
        assertFalse(db.isAllowedPackage(Host.APP, "com.example.other"));
        // For an unauthenticated app, only the app itself passes the check; an unrelated package
        // is refused.
        assertTrue(db.isAllowedPackage(Host.APP, Host.APP));
    }

    @Test
    public void overrideOptionTakesTheMaskedBitsFromTheNewOption() {
        // The expected values fit (old & ~mask) | (new & mask), with the third argument as the
        // mask: (0x15 & ~0x90) | (0x80 & 0x90) = 0x05 | 0x80 = 0x85.
        assertEquals(0x85, BBCDBHelper.overrideOption(0x15, 0x80, 0x90));
        assertEquals(0x35 | 128, BBCDBHelper.overrideOption(0x35, 128, 128));
        // 40 is 0x28, so (0x11 & ~0x28) | (0x3F & 0x28) = 0x11 | 0x28 = 0x39.
        assertEquals(0x11 | 0x28, BBCDBHelper.overrideOption(0x11, 0x3F, 40));
    }
}
