/*
 * Follows a container from boot and first install through removal, idling and failed creation.
 * Each test drives the agent with Host broadcasts, service intents and jobs. It then reads
 * platform state by reflection (container id, container packages, SEAMS containers, icons, admin
 * status, running users) alongside the agent's database rows. An @After check requires every
 * BBCAgentService wait in the test to have ended by its completion, not by Host releasing it.
 */
package com.samsung.android.bbc.bbcagent.bbccontainermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.enterprise.ApplicationPolicy;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.samsung.android.bbc.bbcagent.Host;
import com.samsung.android.bbc.bbcagent.bbccontroller.receiver.BBCDeviceAdminReceiver;
import com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCIdleService;
import com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCRemoveService;
import com.samsung.android.bbc.bbcagent.seandroidmanager.SEAMSInterface;
import com.samsung.android.bbccommon.AmHelper;
import com.samsung.android.bbccommon.BBCHelper;
import com.samsung.android.bbccommon.ContainerParamsWrapper;
import com.samsung.android.bbccommon.KnoxHelper;
import com.samsung.android.bbccommon.PackageHelper;
import com.sec.enterprise.knox.seams.SEAMS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/** The container's life, as the device starts each step. */
@RunWith(RobolectricTestRunner.class)
public class ContainerLifecycleTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** Each install, authentication and registration ended the agent's wait by its completion. */
    @After
    public void completionsEndedTheAgentsWaits() {
        // Host counts each wait it released after two quiet seconds; any count above zero means a
        // completion callback never arrived.
        assertEquals(0, Host.agentWaitsCutShort);
    }

    private static int containerId() {
        // -1 means no container exists, the value removal must restore.
        return (Integer) Host.get(BBCHelper.class, "sContainerId");
    }

    @SuppressWarnings("unchecked")
    private static Set<String> containerPackages() {
        // The packages held for the current container id, or null when that id has no entry.
        return ((Map<Integer, Set<String>>) Host.get(PackageHelper.class, "sPackages")).get(containerId());
    }

    @SuppressWarnings("unchecked")
    private static byte[] icon(String pkg) {
        return ((Map<String, byte[]>) Host.get(ApplicationPolicy.class, "sIcons")).get(pkg);
    }

    private static boolean adminActive() {
        return KnoxHelper.isAdminActive(Host.app(), new ComponentName(Host.app(), BBCDeviceAdminReceiver.class));
    }

    private static SEAMS seams() {
        SEAMS seams = SEAMS.getInstance(Host.app());
        // Switches the instance to its BBC range before the tests query containers 501 and 502.
        seams.setBBCRange(true);
        return seams;
    }

    @Test
    public void bootQueuesMissingAppsAndTheConsistencyCheck() {
        Host.install(Host.APP, "publisher-a", "bbc");
        // Delivered to each manifest receiver whose filter matches, after which every service
        // intent they start is run.
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNotNull(Host.row("bbc_global_property", "_id=2"));
        assertTrue(Host.startedActions().toString(), Host.startedActions().containsAll(Arrays.asList(
                "com.samsung.android.bbc.bbcagent.bbcAppUpdate", "com.samsung.android.bbc.bbcagent.checkContainerConsistency")));
    }

    /** An authenticated app skips the licence server and goes on to install. */
    @Test
    public void authenticatedAppIsInstalledIntoANewContainer() {
        Host.installBehindLicence();

        // Container ids start at 100 because Host.setUp resets the platform's next user id to 100.
        assertTrue(containerId() >= 100);
        assertEquals(Set.of(Host.APP, Host.PREREQ), containerPackages());
        // The prerequisite goes into SEAMS container 501 and the app itself into 502.
        assertEquals(Arrays.asList(Host.PREREQ), Arrays.asList(seams().getPackageNamesFromSEContainer(501, 5)));
        assertEquals(Arrays.asList(Host.APP), Arrays.asList(seams().getPackageNamesFromSEContainer(502, 5)));
        assertNotNull(icon(Host.APP));
        assertTrue(Host.row("bbc_apps", "packageName='" + Host.APP + "'").contains("isInstalled=1"));
        assertEquals("[1, 0]", Host.authStatuses().toString());
        assertTrue(adminActive());
    }

    @Test
    public void uninstallRemovesTheAppItsPrerequisiteAndSchedulesRemoval() {
        Host.installBehindLicence();
        // Removed from the package manager before the broadcast, so the agent finds the package
        // already gone.
        shadowOf(Host.app().getPackageManager()).removePackage(Host.APP);
        Host.broadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.fromParts("package", Host.APP, null)));

        assertTrue(containerPackages().isEmpty());
        assertNull(icon(Host.APP));
        assertNull(Host.row("bbc_apps", "1=1"));
        assertNull(Host.row("prereq", "1=1"));
        // Removing the container itself is left to exactly one pending BBCRemoveService job.
        assertEquals(1, Host.pendingJobs(BBCRemoveService.class).size());
    }

    @Test
    public void consistencyCheckSchedulesRemovalOfAUselessContainerAndDropsStraySeamsApps() {
        Host.installBehindLicence();
        // Adds bit 128 to option 0x35 (53); with it set, the check must judge the container no
        // longer needed.
        Host.db().updateBBCDB(Host.APP, 0x35 | 128, "option");
        // A package the database does not know, placed in 501; the check must drop it and keep the
        // prerequisite.
        seams().addAppToContainer("com.example.stray", new String[] {"cert"}, 501, 5);
        Host.startAgent("com.samsung.android.bbc.bbcagent.checkContainerConsistency", null);

        assertEquals(1, Host.pendingJobs(BBCRemoveService.class).size());
        assertEquals(Arrays.asList(Host.PREREQ), Arrays.asList(seams().getPackageNamesFromSEContainer(501, 5)));
    }

    @Test
    public void removeJobRemovesAnEmptyContainerAndItsSeamsContainers() {
        Host.installBehindLicence();
        // Without the row the container holds no app, so the remove job takes it down.
        Host.db().delBBC(Host.APP);
        BBCRemoveService.schedule(Host.app());
        Host.runJob(BBCRemoveService.class);

        assertEquals(-1, containerId());
        assertEquals(0, seams().getSEContainerIDs().length);
        assertNull(Host.row("seams_container_info", "1=1"));
        // Removing the container also leaves the agent's device admin inactive.
        assertFalse(adminActive());
    }

    @Test
    public void startedContainerIsStoppedByTheIdleJob() {
        Host.installBehindLicence();
        int id = containerId();
        // Install leaves the container's user running, which the idle job must then stop.
        assertTrue(AmHelper.isUserRunning(id, false));
        Host.runJob(BBCIdleService.class);

        assertFalse(AmHelper.isUserRunning(id, false));
    }

    @Test
    public void primaryThatIsAlsoAPrerequisiteJoinsTheSharedContainer() {
        Host.installBehindLicence();
        Host.install("com.example.fieldforms", "publisher-a", "bbc");
        Host.storedRow("com.example.fieldforms", 1, 1);
        // Makes APP a prerequisite of fieldforms, so APP is both a primary and a prerequisite and
        // must be added to container 501.
        Host.db().resetPrerequisiteApps("com.example.fieldforms", Map.of(Host.APP, "KEY"), 0x35);

        assertTrue(SEAMSInterface.getInstance(Host.app()).addApptoContainer(Host.APP));
        assertNotNull(Host.row("seams_apps_info", "packageName='" + Host.APP + "' and seams_container_id=501"));
    }

    @Test
    public void containerBroadcastWithoutCreationParamsFailsTheInstall() {
        Host.installBehindLicence();
        // A container broadcast while no creation parameters are set; the pending install must
        // fail with status -3 and the creation helper left uninitialised.
        Host.app().sendBroadcast(new Intent("com.sec.knox.install.BBC_CONTAINER"));
        Host.drain();

        assertTrue(Host.row("bbc_apps", "packageName='" + Host.APP + "'").contains("isInstalled=-1"));
        assertEquals(-3, (int) Host.authStatuses().get(Host.authStatuses().size() - 1));
        assertFalse(ContainerCreationHelper.getInstance().isContainerCreationInitialized());
    }

    @Test
    public void setupWizardDeathCancelsAPendingCreation() {
        // Sets the creation parameters and creates the container directly, so a creation is
        // pending when the setup wizard dies.
        ContainerParamsWrapper params = ContainerParamsWrapper.parse(new Intent()
                .putExtra("configurationType", "knox-b2b-bbc").putExtra("requestId", 0));
        params.setName("KNOX enabled App");
        params.setPassword("secret");
        ContainerCreationInfo.setContainerCreationParams(params);
        ContainerCreationHelper.getInstance().setContainerCreationParam(params);
        assertTrue(KnoxHelper.createContainerInternal(params) >= 100);
        // The wizard's death must remove the new container (id back to -1) and clear the creation
        // state.
        Host.app().sendBroadcast(new Intent("com.sec.knox.died.SETUP_WIZARD"));
        Host.drain();

        assertEquals(-1, containerId());
        assertFalse(ContainerCreationHelper.getInstance().isContainerCreationInitialized());
    }
}
