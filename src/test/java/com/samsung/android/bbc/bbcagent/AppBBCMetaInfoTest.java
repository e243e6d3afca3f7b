/*
 * Checks how AppBBCMetaInfo reads a package's com.samsung.android.knoxenabled metadata. Each test
 * installs a package through Host with a named res/xml entry, parses it back, and asserts the
 * fields, the option bits or a parcel round trip.
 */
package com.samsung.android.bbc.bbcagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The com.samsung.android.knoxenabled metadata rules the package jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppBBCMetaInfoTest {

    /**
     * Resets the agent's process statics and the platform state, so each test starts as a fresh
     * device.
     */
    @Before
    public void setUp() {
        Host.setUp();
    }

    private static AppBBCMetaInfo parse(String xml) {
        // Signed with publisher-a; a null xml leaves the bundle without the metadata key.
        Host.install("com.example.meta", "publisher-a", xml);
        return AppBBCMetaInfo.getActivityMetaData(Host.app(), "com.example.meta");
    }

    @Test
    public void bbcTagTakesItsDefaultsAndListsPrerequisites() {
        AppBBCMetaInfo meta = parse("bbc");

        assertEquals(0, meta.bbcType);
        assertEquals(1, meta.version);
        assertTrue(meta.knoxcontainer && meta.useSEAMSContainer && meta.isBadgeEnabled() && meta.enforceEulaPopup);
        assertFalse(meta.persistent || meta.onlyfornewinstall || meta.restrictCaller);
        assertEquals(Map.of(Host.PREREQ, "90:67:0F:16:10:EA:E6:77:BC:B6:FB:97:34:55:2C:59:4F:B8:C9:40:01:C7:69:5F:C4:C0:CC:15:4F:58:E0:98"), meta.apps);
        // The flags are packed as bits: 1+4+16+32 = 53, the option the authentication test expects
        // in the stored row.
        assertEquals(1 | 4 | 16 | 32, meta.getOption());
    }

    @Test
    public void knoxtTagTakesItsOwnDefaults() {
        AppBBCMetaInfo meta = parse("knoxt");

        assertEquals(2, meta.bbcType);
        assertEquals(3, meta.version);
        assertFalse(meta.knoxcontainer);
        assertTrue(meta.restrictCaller && meta.useSEAMSContainer && meta.isBadgeEnabled());
    }

    @Test
    public void versionAbove3AndMissingMetadataGiveNothing() {
        // Both an unsupported version and absent metadata make getActivityMetaData return null
        // rather than defaults.
        assertNull(parse("bbc_v4"));
        assertNull(parse(null));
    }

    @Test
    public void parcelRoundTripKeepsEveryField() {
        AppBBCMetaInfo meta = parse("bbc_newinstall");
        // Changes the map after parsing, so the round trip must carry more than the xml gave.
        meta.add(Host.PREREQ, "AA:BB");
        Parcel parcel = Parcel.obtain();
        meta.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel starts after the written
        // data.
        parcel.setDataPosition(0);
        AppBBCMetaInfo copy = AppBBCMetaInfo.CREATOR.createFromParcel(parcel);

        assertEquals(meta.toString(), copy.toString());
        assertEquals(meta.getOption(), copy.getOption());
        assertTrue(copy.onlyfornewinstall && !copy.isBadgeEnabled());
        assertEquals(meta.apps, copy.apps);
    }
}
