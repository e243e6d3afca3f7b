/*
 * Checks the icon that BBCBadgeIcon hands to the application policy for Host.APP. The PNG kept in
 * ApplicationPolicy's static sIcons map is decoded, and three corner pixels are compared. Native
 * graphics mode is needed so that Bitmap drawing and PNG coding produce real pixels.
 */
package com.samsung.android.bbc.bbcagent.utils;

import static org.junit.Assert.assertEquals;

import android.app.enterprise.ApplicationPolicy;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.samsung.android.bbc.bbcagent.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/** The badged icon the launcher shows: the app's icon with the badge in its bottom-right corner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BBCBadgeIconTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void badgeIsDrawnInTheBottomRightCorner() {
        Host.install(Host.APP, "publisher-a", "bbc");
        Host.storedRow(Host.APP, 1, 1);
        BBCBadgeIcon.getInstance(Host.app()).setBadgeIcon(Host.APP, 0);

        // The icon is read by reflection from the static map that changeApplicationIcon fills; no
        // entry would make png null and fail on decode.
        @SuppressWarnings("unchecked")
        byte[] png = ((Map<String, byte[]>) Host.get(ApplicationPolicy.class, "sIcons")).get(Host.APP);
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        int w = icon.getWidth();
        int h = icon.getHeight();
        // Pixels are sampled just inside the corners. The bottom-right one must have one colour,
        // and the top-right and bottom-left must share a different colour.
        assertEquals(0xff1f6fd1, icon.getPixel(w - 2, h - 2));
        assertEquals(0xff2e7d32, icon.getPixel(w - 2, 1));
        assertEquals(0xff2e7d32, icon.getPixel(1, h - 2));
    }
}
