/*
 * Checks ProgressPopup, the screen shown while the agent installs or authenticates an app, and how
 * it reacts to AUTH_STATUS values sent through Host.sendAuthStatus. open() starts the activity for
 * Host.APP. Each test then reads the service that was started, the popup's next activity or the
 * newest toast.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.samsung.android.bbc.bbcagent.Host;
import com.samsung.android.bbc.bbcagent.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The progress screen while the agent works, and what each AUTH_STATUS does to it. */
@RunWith(RobolectricTestRunner.class)
public class ProgressPopupTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    private static ProgressPopup open() {
        Intent in = new Intent(Host.app(), ProgressPopup.class).putExtra("com.samsung.bbc.PACKAGE", Host.APP);
        return Robolectric.buildActivity(ProgressPopup.class, in).setup().get();
    }

    @Test
    public void unknownAppIsSentForInstall() {
        Host.install(Host.APP, "publisher-a", "bbc");
        open();

        Intent install = shadowOf(Host.app()).getNextStartedService();
        // An app that has no stored row is handed to the install service by this action, with its
        // package name in the "packageName" extra.
        assertEquals("com.samsung.android.bbc.bbcagent.bbcAppInstall", install.getAction());
        assertEquals(Host.APP, install.getStringExtra("packageName"));
    }

    @Test
    public void completionLaunchesTheInstalledAppInTheContainer() {
        Host.installBehindLicence();
        // isInstalled is 0 when the screen opens and is set to 1 only after open(). The state the
        // popup acts on when status 0 arrives is therefore the updated one.
        Host.db().updateBBCDB(Host.APP, 0, "isInstalled");
        ProgressPopup popup = open();
        Host.db().updateBBCDB(Host.APP, 1, "isInstalled");
        Host.sendAuthStatus(0);

        Intent next = shadowOf(popup).getNextStartedActivity();
        assertEquals(Host.APP, next.getComponent().getPackageName());
        assertEquals(0, next.getIntExtra("TimeToLive", -1));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void failuresShowTheirToastAndLaunchThePersonalApp() {
        Host.install(Host.APP, "publisher-a", "bbc");
        Host.storedRow(Host.APP, 0, 0);
        // Status codes 100, 101, 102 and -3 each map to their own toast string. ReceiversTest uses
        // the same table for the case where no screen is open.
        int[][] failures = {{100, R.string.authenticate_fail}, {101, R.string.server_error},
                {102, R.string.network_disable}, {-3, R.string.cotainer_temporary_error}};
        for (int[] failure : failures) {
            ProgressPopup popup = open();
            Host.sendAuthStatus(failure[0]);

            assertEquals(Host.app().getString(failure[1]), ShadowToast.getTextOfLatestToast());
            assertEquals(Host.APP + ".MainActivity", shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
            assertTrue(popup.isFinishing());
            // Each popup is paused before the next loop pass, so only the newest screen is resumed
            // when the next status is sent.
            popup.onPause();
        }
    }
}
