package com.samsung.android.bbc.bbcagent.bbccontroller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.samsung.android.bbc.bbcagent.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 15: the launch decision LauncherActivity makes for a BBC app. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void setUp() {
        Host.setUp();
        Host.install(Host.APP, "publisher-a", "bbc");
    }

    private Intent launch() {
        Intent in = new Intent(Host.app(), LauncherActivity.class).putExtra("com.samsung.bbc.PACKAGE", Host.APP);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, in).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void privacyPolicyNotAcceptedOpensPopup100() {
        Intent next = launch();
        assertEquals(ConfirmPopup.class.getName(), next.getComponent().getClassName());
        assertEquals(100, next.getIntExtra("selectPopup", -1));
        assertEquals(Host.APP, next.getStringExtra("com.samsung.bbc.PACKAGE"));
    }
}
