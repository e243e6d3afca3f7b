/*
 * Checks the badge warning screen from start to finish. An app is installed with the "bbc"
 * argument, and BadgeAuthPopup is started for it through the "packagename" extra. The test reads
 * the newest AlertDialog through Robolectric's shadows and checks its title. It also checks that
 * the message is Spanned text holding the expected word and exactly one ImageSpan. It then presses
 * the positive button and confirms that the activity finishes and the package is gone.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.samsung.android.bbc.bbcagent.Host;
import com.samsung.android.bbc.bbcagent.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The badge warning, and Uninstall. */
@RunWith(RobolectricTestRunner.class)
public class BadgeAuthPopupTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void warningShowsTheBadgeAndUninstallRemovesTheApp() {
        Host.install(Host.APP, "publisher-a", "bbc");
        Intent in = new Intent(Host.app(), BadgeAuthPopup.class).putExtra("packagename", Host.APP);
        // setup() drives the activity through create, start and resume, so the dialog is expected
        // to be showing as soon as this returns.
        BadgeAuthPopup popup = Robolectric.buildActivity(BadgeAuthPopup.class, in).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.warning_popup), shadowOf(dialog).getTitle().toString());
        Spanned message = (Spanned) shadowOf(dialog).getMessage();
        assertTrue(message.toString(), message.toString().contains("securednotes"));
        // The badge must be embedded in the message exactly once; no image span, or a second one,
        // fails here.
        assertEquals(1, message.getSpans(0, message.length(), ImageSpan.class).length);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Work that the click posts to the main looper runs only when the looper is idled, so this
        // must come before the uninstall callbacks are flushed.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's shadow package manager holds uninstall requests until this call, so
        // without it the package would still be reported as installed.
        shadowOf(Host.app().getPackageManager()).doPendingUninstallCallbacks();

        assertTrue(popup.isFinishing());
        assertFalse(isInstalled(Host.APP));
    }

    /**
     * getPackageInfo with flags 0 throws NameNotFoundException for a package the manager doesn't
     * know, and that exception is read as not installed.
     */
    private static boolean isInstalled(String pkg) {
        try {
            Host.app().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
