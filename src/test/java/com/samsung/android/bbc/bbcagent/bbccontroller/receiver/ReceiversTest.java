/*
 * Checks two receivers. The first is the AUTH_STATUS receiver when no progress screen is open,
 * which should toast only for failures. The second is BBCDeviceAdminReceiver, which should log
 * each of the four device admin actions in order. The admin test sends explicit broadcasts, idles
 * the main looper so they are delivered, and reads the receiver's log lines.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.os.Looper;

import com.samsung.android.bbc.bbcagent.Host;
import com.samsung.android.bbc.bbcagent.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AUTH_STATUS with no screen registered, and the device admin events. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void authStatusWithoutAScreenShowsAToastForFailuresOnly() {
        int[][] failures = {{100, R.string.authenticate_fail}, {101, R.string.server_error},
                {102, R.string.network_disable}, {-3, R.string.cotainer_temporary_error}};
        for (int[] failure : failures) {
            Host.sendAuthStatus(failure[0]);
            assertEquals(Host.app().getString(failure[1]), ShadowToast.getTextOfLatestToast());
        }
        // Codes 0 and 1 are sent after the failures. The total staying at four shows that neither
        // of them showed a toast.
        Host.sendAuthStatus(0);
        Host.sendAuthStatus(1);
        assertEquals(failures.length, ShadowToast.shownToastCount());
    }

    @Test
    public void deviceAdminEventsReachTheReceiver() {
        for (String action : new String[] {DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED, DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED,
                DeviceAdminReceiver.ACTION_PASSWORD_CHANGED, DeviceAdminReceiver.ACTION_PASSWORD_FAILED}) {
            // setClassName makes each broadcast explicit, so it is addressed straight to the
            // receiver component.
            Host.app().sendBroadcast(new Intent(action).setClassName(Host.app(), BBCDeviceAdminReceiver.class.getName()));
        }
        shadowOf(Looper.getMainLooper()).idle();

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BBCDeviceAdminReceiver")) {
            // Keeps the text after the first colon and the space that follows it. A message with
            // no colon gives indexOf -1, so everything from index 1 on is kept.
            logged.add(item.msg.substring(item.msg.indexOf(':') + 2));
        }
        // The log lines must come in the same order the broadcasts were sent.
        assertEquals(Arrays.asList("enabled", "disabled", "pw changed", "pw failed"), logged);
    }
}
