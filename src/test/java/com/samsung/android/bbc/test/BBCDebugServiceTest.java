/*
 * Fills the agent's tables and the GSLBInfo preference through public calls, then checks that
 * BBCDebugService.dump writes them. The assertions look for the preference key and value, a header
 * for each of the seven tables, and values drawn from the setup rows.
 */
package com.samsung.android.bbc.test;

import static org.junit.Assert.assertTrue;

import com.samsung.android.bbc.bbcagent.Host;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;

/** A dumpsys of BBCDebugService prints the preferences and every agent table. */
@RunWith(RobolectricTestRunner.class)
public class BBCDebugServiceTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void dumpPrintsPreferencesAndTables() {
        BBCDBHelper db = Host.db();
        db.addBBC(Host.APP, "AA:BB", 0x31);
        db.updateBBCDB(Host.APP, 1, "isAuthenticated");
        db.updateBBCDB(Host.APP, 1, "isInstalled");
        db.updateBBCDB(Host.APP, "SP-1", "sp_id");
        // This only stores the prerequisite because isAuthenticated was set to 1 above;
        // BBCDBHelperTest shows the reset stores nothing otherwise.
        db.resetPrerequisiteApps(Host.APP, Collections.singletonMap(Host.PREREQ, "CC:DD"), 0x31);
        db.addSEAMSContainerInfo(501, null);
        // Host.PREREQ is placed in container 501, which the line above creates.
        db.addAppToSEAMSContainer(Host.PREREQ, 501, "cert", 5, 0);
        db.updateUsageSPInfo(Host.APP);
        db.setPPAccepted(Host.APP);
        db.write_log("test", "dump me");
        Host.app().getSharedPreferences("GSLBInfo", 0).edit().putString("S_BBC_URL", "127.0.0.1:1").commit();
        StringWriter out = new StringWriter();
        BBCDebugService service = Robolectric.buildService(BBCDebugService.class).create().get();
        service.dump(new FileDescriptor(), new PrintWriter(out, true), new String[0]);
        String dump = out.toString();
        // The full dump is the failure message, so a failed check shows everything that was
        // printed.
        assertTrue(dump, dump.contains("S_BBC_URL") && dump.contains("127.0.0.1:1"));
        for (String table : new String[] {"bbc_apps", "prereq", "seams_apps_info", "seams_container_info", "debug_logs", "bbc_global_property", "sp_info"}) {
            assertTrue(table + "\n" + dump, dump.contains("Dump table " + table));
        }
        // Host.PREREQ comes from the prereq and container rows, "SP-1" from the sp_id update, and
        // "dump me" from write_log.
        assertTrue(dump, dump.contains(Host.PREREQ) && dump.contains("SP-1") && dump.contains("dump me"));
    }
}
