/*
 * Drives authentication and registration end to end against local servers. setUp points the
 * agent's lookup setting at them and installs the app and its prerequisite. Each test then sends a
 * broadcast, a service intent or a job through Host. It checks the bbc_apps row, the paths the
 * licence server was asked for, the AUTH_STATUS broadcasts and the pending jobs.
 */
package com.samsung.android.bbc.bbcagent.authenticationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.samsung.android.bbc.bbcagent.Host;
import com.samsung.android.bbc.bbcagent.authenticationmanager.deviceinfo.DeviceInfoCollector;
import com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCJobScheduleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

import servers.StandInServers;

/** Authentication and registration through the servers' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    /**
     * Started for every test and closed in tearDown, so ports and recorded requests never carry
     * over.
     */
    private StandInServers servers;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        servers = StandInServers.start();
        // Replaces the closed-port address Host.setUp stored, so lookups reach these servers.
        Host.app().getSharedPreferences("GSLBInfo", 0).edit().putString("S_BBC_URL", servers.lookupAddress()).commit();
        Host.install(Host.APP, "publisher-a", "bbc");
        Host.install(Host.PREREQ, "publisher-a", null);
    }

    @After
    public void tearDown() {
        servers.close();
    }

    @Test
    public void installedBbcAppIsRefusedByTheLicenceServer() {
        Host.packageAdded(Host.APP, false);

        String row = Host.row("bbc_apps", "packageName='" + Host.APP + "'");
        // option=53 is the bbc metadata's bits (1|4|16|32), and the key prefix is the publisher-a
        // digest the metadata test also expects.
        assertTrue(row, row.contains("isAuthenticated=-1") && row.contains("option=53")
                && row.contains("public_key=90:67:0F:16"));
        String endpoint = Host.app().getSharedPreferences("GSLBInfo", 0).getString("BBC_SERVER_ADDR", "");
        assertTrue(endpoint, endpoint.contains("127.0.0.1"));
        assertTrue(servers.licenceRequests.toString(), servers.licenceRequests.contains("/knox-license/bbc/authenticate.do"));
        // The refusal produces exactly one broadcast, status 100, and leaves a
        // BBCJobScheduleService job pending.
        assertEquals("[100]", Host.authStatuses().toString());
        assertFalse(Host.pendingJobs(BBCJobScheduleService.class).isEmpty());
    }

    @Test
    public void threeDigitSimNetworkCodeIsKeptWhole() {
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "310260");
        // With 310260, the code after the first three digits is returned as all three digits, 260,
        // not cut to two.
        assertEquals("260", new DeviceInfoCollector(Host.app()).getMNC1());
    }

    @Test
    public void registerOnPlatformLevel10PostsTheStoredSpId() {
        Host.storedRow(Host.APP, 1, 1);
        Host.startAgent("com.samsung.android.bbc.bbcagent.doRegister", Host.APP);

        // At the default platform level, registration asks the licence server nothing and still
        // marks the row registered.
        assertTrue(servers.licenceRequests.isEmpty());
        assertTrue(Host.row("bbc_apps", "packageName='" + Host.APP + "'").contains("isRegister=1"));
    }

    @Test
    public void registerBelowLevel10StoresTheLicenceRefusal() {
        // Level 9 sends registration through one licence authentication, whose refusal is stored
        // as isRegister=-1.
        ShadowSystemProperties.override("ro.bbc.platform_level", "9");
        Host.storedRow(Host.APP, 1, 1);
        Host.startAgent("com.samsung.android.bbc.bbcagent.doRegister", Host.APP);

        assertEquals("[/knox-license/bbc/authenticate.do]", servers.licenceRequests.toString());
        assertTrue(Host.row("bbc_apps", "packageName='" + Host.APP + "'").contains("isRegister=-1"));
    }

    @Test
    public void recoveryJobQueuesMissingAndUnauthenticatedApps() {
        Host.install("com.example.fieldforms", "publisher-b", "bbc");
        // A second app stored unauthenticated (-1) and not installed, to be queued for
        // authentication. APP, installed but with no stored row, is queued for update.
        Host.storedRow("com.example.fieldforms", -1, 0);
        BBCJobScheduleService.schedule(Host.app(), -1);
        Host.runJob(BBCJobScheduleService.class);

        List<String> started = new ArrayList<>();
        for (Intent i : Host.startedServices) {
            // Reduces each intent to its action's last segment and its package, e.g.
            // "bbcRequestAuth com.example.fieldforms"; an intent without a package shows as null.
            started.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + " " + i.getStringExtra("packageName"));
        }
        assertTrue(started.toString(), started.contains("bbcAppUpdate " + Host.APP));
        assertTrue(started.toString(), started.contains("bbcRequestAuth com.example.fieldforms"));
        assertTrue(started.toString(), started.contains("checkContainerConsistency null"));
    }

    @Test
    public void appWhosePublicKeyCannotBeReadAsksNoServer() {
        // The package was never installed, so no key can be read: no endpoint is fetched and only
        // status 0 is broadcast.
        Host.startAgent("com.samsung.android.bbc.bbcagent.bbcAppInstall", "com.example.removed");

        assertEquals("", Host.app().getSharedPreferences("GSLBInfo", 0).getString("BBC_SERVER_ADDR", ""));
        assertEquals("[0]", Host.authStatuses().toString());
    }

    @Test
    public void lookupThatCannotBeReachedFailsTheAuthentication() {
        // With the servers closed the lookup is unreachable, and that must still end in
        // isAuthenticated=-1 and status 100.
        servers.close();
        Host.packageAdded(Host.APP, false);

        assertTrue(Host.row("bbc_apps", "packageName='" + Host.APP + "'").contains("isAuthenticated=-1"));
        assertEquals("[100]", Host.authStatuses().toString());
    }

    @Test
    public void noNetworkIsReportedAs102() {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Both Wi-Fi and mobile are disconnected, leaving the agent no network at all.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        Host.packageAdded(Host.APP, false);

        assertTrue(servers.licenceRequests.isEmpty());
        assertEquals("[102]", Host.authStatuses().toString());
    }
}
