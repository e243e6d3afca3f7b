/*
 * Drives ConfirmPopup for each popup kind chosen by the "selectPopup" extra, and checks the dialog
 * text and what the buttons change. show() starts the activity for Host.APP with a given code.
 * click() presses a button on the newest dialog and then idles the main looper, so posted work has
 * run before the assertions. Results are read back from the agent's database through Host.db(),
 * and from the services and activities that Robolectric's shadows record.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.samsung.android.bbc.bbcagent.Host;
import com.samsung.android.bbc.bbcagent.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/** The popups, their strings, and what accept and decline do. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmPopupTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /**
     * Each call builds a fresh activity, and getLatestAlertDialog returns only the newest dialog.
     * Callers must therefore read the dialog before showing another popup.
     */
    private static ConfirmPopup show(int popup) {
        Intent in = new Intent(Host.app(), ConfirmPopup.class).putExtra("com.samsung.bbc.PACKAGE", Host.APP)
                .putExtra("selectPopup", popup);
        return Robolectric.buildActivity(ConfirmPopup.class, in).setup().get();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Without idling, work that the click posts to the main looper would not yet have run when
        // the test checks the database or the started components.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachPopupShowsItsTitleAndMessage() {
        Host.install(Host.APP, "publisher-a", "bbc");
        // Each pair holds a popup code and its expected title resource. The codes run from 100 to
        // 104 and use the pp, notice, attention, tima_fail notice and enhanced security titles.
        int[][] popups = {{100, R.string.pp_title}, {101, R.string.notice_title}, {102, R.string.attention_title},
                {103, R.string.tima_fail_notice_title}, {104, R.string.enhanced_security_title}};
        for (int[] popup : popups) {
            show(popup[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(Host.app().getString(popup[1]), shadowOf(dialog).getTitle().toString());
            String message = shadowOf(dialog).getMessage().toString();
            // Code 100 must show the privacy policy address. Every other code must show a message
            // containing "securednotes".
            assertTrue(message, popup[0] == 100 ? message.contains("https://www.privacy-policy.example/") : message.contains("securednotes"));
        }
    }

    @Test
    public void acceptingThePrivacyPolicyRegistersInstalledAppsAndShowsProgress() {
        Host.install(Host.APP, "publisher-a", "bbc");
        Host.storedRow(Host.APP, 1, 1);
        ConfirmPopup popup = show(100);
        click(AlertDialog.BUTTON_POSITIVE);

        assertTrue(Host.db().isPPAccepted());
        // Accepting must start the register service on the application context and the progress
        // screen from the popup itself. Each is read from its own shadow queue.
        assertEquals("com.samsung.android.bbc.bbcagent.doRegister", shadowOf(Host.app()).getNextStartedService().getAction());
        assertEquals(ProgressPopup.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void decliningThePrivacyPolicyWithoutEnforcementLaunchesThePersonalApp() {
        // The property is overridden before the app is installed or the popup opens, so every read
        // of it in this test sees 9.
        ShadowSystemProperties.override("ro.bbc.platform_level", "9");
        Host.install(Host.APP, "publisher-a", "bbc_noenforce");
        Host.storedRow(Host.APP, 0, 0);
        ConfirmPopup popup = show(100);
        click(AlertDialog.BUTTON_NEGATIVE);

        // launch_state 1 is the value LauncherActivityTest treats as an earlier decline, which
        // sends later launches to the personal app.
        assertEquals(1, Host.db().getAppData(Host.APP).launch_state);
        assertEquals(Host.APP + ".MainActivity", shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptingEnhancedSecurityStoresTheChoice() {
        Host.install(Host.APP, "publisher-a", "bbc");
        Host.storedRow(Host.APP, 1, 0);
        // launch_state is changed after storedRow has written the row, so the popup opens on a row
        // with both values in place.
        Host.db().updateBBCDB(Host.APP, 1, "launch_state");
        show(104);
        click(AlertDialog.BUTTON_POSITIVE);

        assertTrue(Host.db().isUserSelectPopupAccepted(Host.APP));
    }
}
