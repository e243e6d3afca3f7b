/*
 * Checks which screen LauncherActivity opens for Host.APP in each state its database row can be
 * in. launch() builds the activity with the package extra, asserts that it finished itself, and
 * returns the intent it started. The tests then match that intent's component, its "selectPopup"
 * code or its "TimeToLive" extra. The second test changes one field at a time on the same app, so
 * each step depends on the state the step before left behind.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.samsung.android.bbc.bbcagent.Host;
import com.samsung.android.bbccommon.AmHelper;
import com.samsung.android.bbccommon.BBCHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** The launch decision LauncherActivity makes for a BBC app. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    private Intent launch() {
        Intent in = new Intent(Host.app(), LauncherActivity.class).putExtra("com.samsung.bbc.PACKAGE", Host.APP);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, in).setup().get();
        // Every launch decision is expected to end the launcher activity. A path that leaves it
        // open fails here, before the started intent is looked at.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void privacyPolicyNotAcceptedOpensPopup100() {
        Host.install(Host.APP, "publisher-a", "bbc");
        Intent next = launch();
        assertEquals(ConfirmPopup.class.getName(), next.getComponent().getClassName());
        // -1 is the default, so a missing extra can be told apart from any real popup code.
        assertEquals(100, next.getIntExtra("selectPopup", -1));
        assertEquals(Host.APP, next.getStringExtra("com.samsung.bbc.PACKAGE"));
    }

    @Test
    public void decisionsForTheStatesTheCodeChecks() {
        // installed, authenticated, privacy policy accepted: the app opens in the started container
        Host.installBehindLicence();
        Intent next = launch();
        assertEquals(Host.APP, next.getComponent().getPackageName());
        // An app opened in the container carries TimeToLive 0. The personal-app path later leaves
        // the extra absent, which is read back as -1.
        assertEquals(0, next.getIntExtra("TimeToLive", -1));
        int container = BBCHelper.getBbcEnabled();
        // The container user is stopped first, so the check after the second launch shows that
        // launching starts it again.
        AmHelper.stopUser(container);
        launch();
        assertTrue(AmHelper.isUserRunning(container, false));

        // the integrity check failed: notice 103 for an installed app
        Host.db().setTimaStatus(false);
        // An integrity status of false overrides the licensed state set up above, giving notice
        // 103. The status is set back to true so the later steps test other fields.
        assertEquals(103, launch().getIntExtra("selectPopup", -1));
        Host.db().setTimaStatus(true);

        // not installed yet: the progress screen
        Host.db().updateBBCDB(Host.APP, 0, "isInstalled");
        // With isInstalled set to 0 and everything else unchanged, the launcher sends the user to
        // ProgressPopup.
        assertEquals(ProgressPopup.class.getName(), launch().getComponent().getClassName());

        // an earlier decline (launch_state 1): the personal app
        Host.db().updateBBCDB(Host.APP, 1, "launch_state");
        next = launch();
        assertEquals(Host.APP + ".MainActivity", next.getComponent().getClassName());
        // The personal app is started without a TimeToLive extra.
        assertEquals(-1, next.getIntExtra("TimeToLive", -1));
    }

    @Test
    public void appWithoutMetadataOpensThePersonalApp() {
        // null as the third install argument gives an app without the metadata, and the launcher
        // opens it as the personal app with no popup.
        Host.install(Host.APP, "publisher-a", null);
        assertEquals(Host.APP + ".MainActivity", launch().getComponent().getClassName());
    }

    @Test
    public void installedAppOfAnotherAuthorityWithoutEnforcementGetsNotice101() {
        ShadowSystemProperties.override("ro.bbc.platform_level", "9");
        Host.installBehindLicence();
        Host.install(Host.APP, "publisher-a", "bbc_noenforce");
        // launch_state 2, together with the property override and the "bbc_noenforce" install,
        // leads to notice 101.
        Host.db().updateBBCDB(Host.APP, 2, "launch_state");

        assertEquals(101, launch().getIntExtra("selectPopup", -1));
    }
}
