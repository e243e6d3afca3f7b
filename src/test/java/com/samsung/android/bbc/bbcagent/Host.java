package com.samsung.android.bbc.bbcagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.RCPManager;

import com.samsung.android.bbc.bbcagent.bbccontainermanager.ContainerCreationHelper;
import com.samsung.android.bbc.bbcagent.bbccontroller.receiver.AuthReciever;
import com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService;
import com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCJobScheduleService;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.utils.Utility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The device around the agent under Robolectric: the platform's system services, other apps'
 * packages, and the service and job runs the system would make.
 */
public final class Host {
    public static final String APP = "com.example.securednotes";
    public static final String PREREQ = "com.example.notessync";
    public static final String AGENT = "com.samsung.android.bbc.bbcagent";

    /** What the agent keeps for the life of its process, with the value a new process starts with. */
    private static final Object[][] STATICS = {
            {"com.samsung.android.bbc.bbcagent.bbccontroller.BBCController", "sInstance", null},
            {"com.samsung.android.bbc.bbcagent.bbccontainermanager.BBCContainerManager", "sInstance", null},
            {"com.samsung.android.bbc.bbcagent.bbcappmanager.BBCAppManager", "sInstance", null},
            {"com.samsung.android.bbc.bbcagent.provider.BBCDBHelper", "instance", null},
            {"com.samsung.android.bbc.bbcagent.seandroidmanager.SEAMSInterface", "sInstance", null},
            {"com.samsung.android.bbc.bbcagent.seandroidmanager.SEAMSManager", "sInstanceBasic", null},
            {"com.samsung.android.bbc.bbcagent.seandroidmanager.SEAMSManager", "sInstanceKnoxT", null},
            {"com.samsung.android.bbc.bbcagent.utils.BBCBadgeIcon", "sInstance", null},
            {"com.samsung.android.bbc.bbcagent.utils.RedirectionDataUtil", "sPreferences", null},
            {"com.samsung.android.bbc.bbcagent.utils.BBCCertificateUtil", "certResContext", null},
            {"com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager.RedirectionDataManager", "sInstance", null},
            {"com.samsung.android.bbc.bbcagent.bbccontroller.BBCDataConsistency", "sInstance", null},
            {"com.samsung.android.bbc.bbcagent.bbccontainermanager.SetupWizardDetectorReceiver", "isCreationInProgress", false},
            {"com.samsung.android.bbccommon.BBCHelper", "sContainerId", -1},
            {"com.samsung.android.bbccommon.BBCHelper", "sSetupComplete", false},
            {"com.samsung.android.bbccommon.KnoxHelper", "sNextUserId", 100},
            {"com.samsung.android.bbccommon.KnoxHelper", "sAdminRemovable", true},
            {"com.sec.enterprise.knox.seams.SEAMS", "sInstance", null},
    };

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static BBCDBHelper db() {
        return BBCDBHelper.getInstance(app());
    }

    /** A fresh device: new agent process state, platform state, services registered. */
    public static void setUp() {
        try {
            // Puts each listed static back to its new-process value; otherwise singletons and
            // flags would carry over from the previous test.
            for (Object[] s : STATICS) {
                Field f = field(Class.forName((String) s[0]), (String) s[1]);
                f.set(null, s[2]);
            }
            // These collections are emptied in place rather than replaced.
            for (String[] c : new String[][] {{"com.samsung.android.bbccommon.PackageHelper", "sPackages"},
                    {"com.samsung.android.bbccommon.PackageHelper", "sCrossProfileFilters"},
                    {"com.samsung.android.bbccommon.KnoxHelper", "sKeyGuardTrustDisabled"},
                    {"com.samsung.android.bbccommon.KnoxHelper", "sSettingsSyncs"},
                    {"com.samsung.android.bbccommon.KnoxHelper", "sActiveAdmins"},
                    {"android.app.enterprise.ApplicationPolicy", "sIcons"}}) {
                Object o = get(Class.forName(c[0]), c[1]);
                // Anything that is not a Map is cast to a Collection, so a listed field of any
                // other type fails with ClassCastException.
                if (o instanceof java.util.Map) ((java.util.Map<?, ?>) o).clear(); else ((java.util.Collection<?>) o).clear();
            }
            @SuppressWarnings("unchecked")
            java.util.Set<Integer> running = (java.util.Set<Integer>) get(Class.forName("com.samsung.android.bbccommon.AmHelper"), "sRunning");
            running.clear();
            // After a reset, the owner (user 0) is the only running user.
            running.add(0);
        } catch (ReflectiveOperationException e) {
            // A missing class or field here means the lists above name something that does not
            // exist, so the test fails at once.
            throw new AssertionError(e);
        }
        // Wakes any BBCAgentService wait left from an earlier test, then zeroes the count that
        // ContainerLifecycleTest checks after each test.
        releaseAgentWait();
        agentWaitsCutShort = 0;
        startedServices.clear();
        ContainerCreationHelper.getInstance().resetCreationInfo();
        BBCJobScheduleService.initJobServiceTryNum();
        AuthReciever.unregisterCb();
        // With HOST_LOG set, log output goes to stdout.
        if (System.getenv("HOST_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // Each test starts with this property set; a test that needs another value overrides it
        // after setUp.
        ShadowSystemProperties.override("ro.config.tima", "1");
        // No run goes to the lookup hosts the code names: the agent's own setting points at a
        // closed port here until a test starts the servers' stand-ins.
        app().getSharedPreferences("GSLBInfo", 0).edit().putString("S_BBC_URL", "127.0.0.1:1").commit();
        // The agent looks up these services by name, so they are registered on the base context
        // before any agent code runs.
        ShadowContextImpl context = Shadow.extract(app().getBaseContext());
        context.setSystemService("enterprise_policy", new EnterpriseDeviceManager(app()));
        context.setSystemService("rcp", new RCPManager());
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField looks only at the class itself, so the field must be declared there and
        // not inherited.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a class, read the way a test looks into the platform's state. */
    public static Object get(Class<?> c, String name) {
        try {
            return field(c, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Signature signature(String certName) {
        try {
            // The path is relative to the working directory, so tests must run from the module
            // root.
            String pem = new String(Files.readAllBytes(Paths.get("src/test/data/certs/" + certName + ".pem")));
            // Removes the BEGIN/END lines and all whitespace, leaving the Base64 body whose
            // decoded bytes become the signature.
            String b64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return new Signature(Base64.getDecoder().decode(b64));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Installs a package into the owner, signed by certName; xml names its
     * com.samsung.android.knoxenabled metadata in the test apk's res/xml, or null for none.
     */
    public static PackageInfo install(String pkg, String certName, String xml) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[] {signature(certName)};
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        // abs(hashCode % 5000) lies in 0..4999, so the uid is 10000..14999 (a hash of -7 gives
        // 10007); two packages can share a uid.
        ai.uid = 10000 + Math.abs(pkg.hashCode() % 5000);
        // The label is the last name segment, e.g. "com.example.securednotes" gives
        // "securednotes".
        ai.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        ai.flags = ApplicationInfo.FLAG_INSTALLED;
        ai.metaData = new Bundle();
        // The test apk must be built before tests run; every package reads its icon and metadata
        // XML from it.
        AssetManager am = new AssetManager();
        am.addAssetPath(new File("target/test-apps/bbcapp.apk").getAbsolutePath());
        Resources res = new Resources(am, app().getResources().getDisplayMetrics(), app().getResources().getConfiguration());
        // Names are always resolved under APP's package, whatever pkg is; a name that is not found
        // gives id 0.
        ai.icon = res.getIdentifier("icon", "drawable", APP);
        if (xml != null) {
            ai.metaData.putInt("com.samsung.android.knoxenabled", res.getIdentifier(xml, "xml", APP));
        }
        info.applicationInfo = ai;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        // The main activity and its launcher filter make the package show up as launchable.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        // The package manager hands out these resources for pkg, which is where its metadata XML
        // is read.
        ShadowPackageManager.resources.put(pkg, res);
        return info;
    }

    /** The broadcast the system sends when a package is added (or replaced). */
    public static void packageAdded(String pkg, boolean replacing) {
        // The data is "package:<pkg>", which is how receivers learn which package was added.
        Intent i = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null));
        i.putExtra(Intent.EXTRA_REPLACING, replacing);
        broadcast(i);
    }

    /**
     * Delivers a broadcast to the manifest receivers whose filters match it, data included (the
     * host registers manifest receivers by their actions alone), then runs what follows.
     */
    public static void broadcast(Intent intent) {
        // The query matches data as well as action; having no receiver fails the test, so a
        // broadcast nobody got cannot pass silently.
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers.isEmpty()) {
            throw new AssertionError("no receiver for " + intent);
        }
        for (ResolveInfo r : receivers) {
            try {
                ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app(), intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Runs the services the receivers started before returning.
        drain();
    }

    /** A row as the agent keeps it after an earlier request, with the given states. */
    public static void storedRow(String pkg, int authenticated, int installed) {
        // The package must be installed with metadata; otherwise getActivityMetaData returns null
        // and getOption throws.
        db().addBBC(pkg, Utility.getSHA256HexFormatOfPublicKey(pkg), AppBBCMetaInfo.getActivityMetaData(app(), pkg).getOption());
        db().updateBBCDB(pkg, authenticated, "isAuthenticated");
        db().updateBBCDB(pkg, installed, "isInstalled");
        db().updateBBCDB(pkg, 0, "bbc_type");
        db().updateBBCDB(pkg, "SP-7", "sp_id");
    }

    /** An intent for BBCAgentService as the agent's components build it, with the app's metadata. */
    public static Intent agentIntent(String action, String pkg) {
        return new Intent(action).setClassName(AGENT, BBCAgentService.class.getName()).putExtra("packageName", pkg)
                .putExtra("prerequisiteApps", AppBBCMetaInfo.getActivityMetaData(app(), pkg));
    }

    /**
     * The app installed behind the licence: its row authenticated, the privacy policy accepted,
     * the licence server's endpoint known, and the authentication request the agent queues for it.
     */
    public static void installBehindLicence() {
        install(PREREQ, "publisher-a", null);
        installBehindLicenceWithoutPrerequisite();
    }

    public static void installBehindLicenceWithoutPrerequisite() {
        install(APP, "publisher-a", "bbc");
        // The row is authenticated (1) but not installed (0).
        storedRow(APP, 1, 0);
        db().setPPAccepted(APP);
        // The endpoint is a JSON list of protocol, url and port entries.
        app().getSharedPreferences("GSLBInfo", 0).edit()
                .putString("BBC_SERVER_ADDR", "[{\"protocol\":\"https\",\"url\":\"127.0.0.1\",\"port\":\"1\"}]").commit();
        // drain runs the queued request and everything it starts, including the install.
        app().startService(agentIntent("com.samsung.android.bbc.bbcagent.bbcRequestAuth", APP));
        drain();
    }

    /** Sends an intent to BBCAgentService, as the agent's own components do, and runs it. */
    public static void startAgent(String action, String pkg) {
        Intent i = new Intent(action).setClassName(AGENT, BBCAgentService.class.getName());
        // With a null pkg, the intent carries no packageName extra.
        if (pkg != null) {
            i.putExtra("packageName", pkg);
        }
        app().startService(i);
        drain();
    }

    /**
     * Runs what the system would run until nothing is left: the main looper, and each started
     * service, one intent at a time as an IntentService does.
     */
    public static void drain() {
        // Runs for at most 60 s, and stops after 20 empty rounds in a row (about 100 ms with
        // nothing to run).
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 20) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only one intent is taken at a time, and the next is taken only after runService
            // returns.
            Intent next = shadowOf(app()).getNextStartedService();
            if (next == null) {
                quiet++;
                pause(5);
                continue;
            }
            // Running a service resets the quiet count, since it may have started more services.
            quiet = 0;
            startedServices.add(next);
            runService(next);
        }
    }

    /** How often since setUp BBCAgentService still waited once nothing was left to answer it. */
    public static int agentWaitsCutShort;

    /** Every service intent drain() ran since setUp. */
    public static final List<Intent> startedServices = Collections.synchronizedList(new ArrayList<>());

    private static void runService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each intent gets a new service instance with startId 1, which is destroyed once the
            // run ends.
            ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
            c.startCommand(0, 1);
            long end = System.currentTimeMillis() + 60000;
            long quietSince = System.currentTimeMillis();
            // The run lasts until the service stops itself, or for 60 s.
            while (!shadowOf(c.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                // Main-looper work counts as activity and restarts the 2 s quiet window.
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    quietSince = System.currentTimeMillis();
                } else if (BBCAgentService.isRunning() && System.currentTimeMillis() - quietSince > 2000) {
                    // Nothing is left that could answer the service's wait: let its 100 s
                    // timeout pass at once, as the device's clock would.
                    releaseAgentWait();
                    // ContainerLifecycleTest expects this count to stay 0.
                    agentWaitsCutShort++;
                    quietSince = System.currentTimeMillis();
                }
                pause(2);
            }
            // Destroyed whether the service stopped itself or the 60 s ran out.
            c.destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends BBCAgentService's wait for a completion callback, as its timeout does. */
    private static void releaseAgentWait() {
        // resultLock is read by reflection; notifyAll must be called while holding that same
        // monitor.
        Object lock = get(BBCAgentService.class, "resultLock");
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    public static List<JobInfo> pendingJobs(Class<? extends JobService> cls) {
        List<JobInfo> jobs = new ArrayList<>();
        JobScheduler js = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : js.getAllPendingJobs()) {
            // Only jobs whose component is cls are kept.
            if (job.getService().equals(new ComponentName(app(), cls))) {
                jobs.add(job);
            }
        }
        return jobs;
    }

    /** Runs a pending job of the service as JobScheduler would, then what it started. */
    public static void runJob(Class<? extends JobService> cls) {
        // Takes the first pending job (and throws if there is none), then cancels it, so a job the
        // run schedules again shows up as pending anew.
        JobInfo job = pendingJobs(cls).get(0);
        ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(job.getId());
        // Only the job id and extras are filled in; every other argument is null, false or 0.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        JobService service = Robolectric.buildService(cls).create().get();
        // onStartJob is called directly and nothing waits for jobFinished; drain then runs what
        // the job started.
        service.onStartJob(params);
        drain();
    }

    /** The agent's AUTH_STATUS broadcast with the given status, delivered. */
    public static void sendAuthStatus(int status) {
        // The explicit class delivers the broadcast to AuthReciever, and idling the main looper
        // runs it before returning.
        app().sendBroadcast(new Intent("com.samsung.bbc.AUTH_STATUS").setClassName(app(), AuthReciever.class.getName())
                .putExtra("status", status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AUTH_STATUS values the agent broadcast since setUp, in order. */
    public static List<Integer> authStatuses() {
        List<Integer> list = new ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if ("com.samsung.bbc.AUTH_STATUS".equals(i.getAction())) {
                // A broadcast without a status extra is listed as Integer.MIN_VALUE.
                list.add(i.getIntExtra("status", Integer.MIN_VALUE));
            }
        }
        return list;
    }

    /** The first row of table matching where, as column=value pairs (log_time left out), or null. */
    public static String row(String table, String where) {
        // table and where are pasted into the SQL as given, so callers quote string values
        // themselves.
        Cursor c = db().query("select * from " + table + " where " + where);
        try {
            // Only the first matching row is read.
            if (!c.moveToNext()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                if (!c.getColumnName(i).equals("log_time")) {
                    // Pairs come out as "name=value" separated by spaces, e.g.
                    // "packageName=com.example.securednotes isInstalled=1".
                    sb.append(i == 0 ? "" : " ").append(c.getColumnName(i)).append('=').append(c.getString(i));
                }
            }
            return sb.toString();
        } finally {
            c.close();
        }
    }

    /** The distinct actions of the service intents drain() ran. */
    public static java.util.Set<String> startedActions() {
        java.util.Set<String> set = new HashSet<>();
        // Iterating a synchronizedList requires holding its lock, since drain may be adding to it.
        synchronized (startedServices) {
            for (Intent i : startedServices) {
                set.add(i.getAction());
            }
        }
        return set;
    }
}
