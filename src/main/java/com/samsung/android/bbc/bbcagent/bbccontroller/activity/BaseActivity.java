/*
 * Abstract base for activities that open a target app either in the owner user or inside the
 * container. onCreate derives the package name and launch intent from whichever extra is present,
 * pins an explicit component, and loads the database helper and app metadata. Subclasses then call
 * launchKnoxApp or launchPersonalApp and record the choice through the launch_state setters.
 * Callers can be restricted per app through isAllowedCaller, which checks the launching package
 * against the database.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.ActivityTaskManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.UserHandle;
import android.widget.Toast;

import com.samsung.android.bbc.bbcagent.AppBBCMetaInfo;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbc.bbcagent.utils.Utility;
import com.samsung.android.bbccommon.AmHelper;
import com.samsung.android.bbccommon.BBCHelper;

import java.util.List;

public abstract class BaseActivity extends Activity {
    protected String packageName;
    protected AppBBCMetaInfo metadata;
    protected BBCDBHelper db;
    protected Intent baseIntent;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Either extra may be absent; the block below fills in whichever one is missing.
        packageName = getIntent().getStringExtra("com.samsung.bbc.PACKAGE");
        baseIntent = getIntent().getParcelableExtra("com.samsung.bbc.INTENT");
        // With only a package name, builds a launcher MAIN intent limited to that package.
        if(baseIntent == null && packageName != null) {
            baseIntent = new Intent(Intent.ACTION_MAIN);
            baseIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            baseIntent.setPackage(packageName);
        } else if(packageName == null && baseIntent != null) {
            ComponentName resolveInfo = baseIntent.resolveActivity(getPackageManager());
            if(resolveInfo != null)
                packageName = resolveInfo.getPackageName();
        }

        // Pins an explicit component; if resolution fails the component simply stays null.
        if(baseIntent != null && packageName != null && baseIntent.getComponent() == null) {
            baseIntent.setPackage(packageName);
            ComponentName resolveInfo = baseIntent.resolveActivity(getPackageManager());
            baseIntent.setComponent(resolveInfo);
        }

        db = BBCDBHelper.getInstance(this);
        // May be null when the package has no metadata; launchPersonalApp guards against that.
        metadata = AppBBCMetaInfo.getActivityMetaData(this, packageName);
    }

    protected void launchPersonalApp() {
        if(metadata != null && metadata.restrictCaller && !isAllowedCaller()) {
            // The toast text is looked up by name in the system resources; a result of 0 means it
            // is absent, so no toast is shown.
            int resId = Resources.getSystem().getIdentifier("knox_feature_disabled_toast", "string", "android");
            if(resId > 0)
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Copies baseIntent so the pending-intent extra and flags do not alter the shared
            // field.
            Intent in= new Intent(baseIntent);
            in.putExtra("com.samsung.android.bbc", getPendingIntent());

            if(in.resolveActivity(getPackageManager()) != null) {
                // FORWARD_RESULT passes the launched app's result back to this activity's own
                // caller.
                in.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                AmHelper.startActivityAsCaller(BaseActivity.this, in, null, UserHandle.USER_OWNER);
            } else {
                Log.e("BaseActivity", "launchPersonalApp() : intent is null. it can not call personal app");
            }

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /*
     * Pending intent handed to the launched app
     */
    protected PendingIntent getPendingIntent() {
        // Targets this agent's package with request code 0; FLAG_UPDATE_CURRENT reuses a matching
        // pending intent and FLAG_IMMUTABLE stops receivers from changing it.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent().setPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pi;
    }

    protected void launchKnoxApp() {
        if(metadata.restrictCaller && !isAllowedCaller()) {
            int resId = Resources.getSystem().getIdentifier("knox_feature_disabled_toast", "string", "android");
            if(resId > 0)
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            return;
        }
        // The container decision comes from isContainerApp, where the database value takes
        // priority over the metadata.
        launchKnoxApp(isContainerApp());
    }

    protected void launchKnoxApp(final boolean isContainerApp) {
        if(!isContainerApp) {
            launchPersonalApp();
            // Usage is recorded right after the personal launch attempt, even if caller checks
            // stopped it.
            db.updateUsageSPInfo(packageName);
            return;
        }

        // TTL defaults to 1 and is decremented on each forward. A fresh intent (1) is forwarded
        // with 0, so the same intent arriving back here stops.
        int TTL = baseIntent.getIntExtra("TimeToLive", 1);
        Log.d("BaseActivity", "BBC App TTL = " + TTL);
        // If already started, don't launch
        if(TTL == 0) {
            Log.d("BaseActivity", "Already started. Ignore intent");
            return;
        }

        // A value of 0 or less means no container is enabled, and the method returns silently.
        int personaid  = BBCHelper.getBbcEnabled();

        if(personaid <= 0)
            return;

        startContainer(personaid);

        try {
            baseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Content user hint and flags are set on the shared baseIntent itself, so they persist
            // for later use of the field.
            AmHelper.setContentUserHint(baseIntent, UserHandle.USER_OWNER);
            baseIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            baseIntent.putExtra("TimeToLive", TTL-1);
            AmHelper.startActivityAsCaller(BaseActivity.this, baseIntent, null, personaid);

            // Usage is recorded only when the container launch did not throw.
            db.updateUsageSPInfo(packageName);
        } catch (ActivityNotFoundException re) {
            re.printStackTrace();
        }
    }

    private void startContainer(int personaid) {
        Utility.startBBCContainer(getApplicationContext());
    }

    protected void launchProgress() {
        Intent in = new Intent(this, ProgressPopup.class);
        in.putExtra("com.samsung.bbc.PACKAGE", packageName);
        // Forwards both extras so the progress activity can rebuild the same target.
        in.putExtra("com.samsung.bbc.INTENT", baseIntent);

        startActivity(in);
    }

    /**
     * Returns 2 for an app installed through another authentication and 1 otherwise, storing it as
     * launch_state. When enforceEulaPopup is set, it returns 0 without writing.
     */
    protected int setLaunch(boolean isOtherAuthInstalledApp) {
        int result;

        if(isOtherAuthInstalledApp) {
            result = 2;
        } else if(metadata.enforceEulaPopup) {
            return 0;
        } else {
            result = 1;
        }
        db.updateBBCDB(packageName, result, "launch_state");
        return result;
    }

    protected void setPPDeclined() {
        // A declined privacy policy stores the same value, 1, as a normal personal launch.
        db.updateBBCDB(packageName, 1, "launch_state");
    }

    protected void setLaunchKnox() {
        // Value 0 marks container launch; a container app's owner-user instance is then stopped.
        db.updateBBCDB(packageName, 0, "launch_state");
        if(isContainerApp())
            forceStopPackage();
    }

    protected void forceStopPackage() {
        final ActivityManager mAm = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

        // Scans up to 20 recent tasks of the owner user; each task whose base component belongs to
        // packageName is removed and the package force-stopped.
        List<ActivityManager.RecentTaskInfo> tasks = AmHelper.getRecentTasksForUser(
                mAm, 20, 11, UserHandle.USER_OWNER);

        for (ActivityManager.RecentTaskInfo recentTaskInfo : tasks) {
            if ((recentTaskInfo.baseIntent != null)&&
                    (recentTaskInfo.baseIntent.getComponent() != null)) {
                String taskPackage = recentTaskInfo.baseIntent.getComponent().getPackageName();
                if (packageName.equals(taskPackage)) {
                    ActivityTaskManager.getInstance().removeTask(recentTaskInfo.persistentId);
                    mAm.forceStopPackage(packageName);
                }
            }
        }
    }

    protected boolean isContainerApp() {
        // The database flag wins once the package is recorded; before that, the metadata flag
        // decides.
        return db.isExistPackage(packageName) ? db.isUseKnoxContainer(packageName) : metadata.knoxcontainer;
    }

    /**
     * Returns the package that handles HOME by default, or null when none resolves or the lookup
     * throws.
     */
    private String getDefaultLauncher() {
        String defaultLauncher = null;
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            ResolveInfo res = getPackageManager().resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY);
            if (res != null) {
                Log.d("BaseActivity", "default launcher : " + res.activityInfo.packageName + "/" + res.activityInfo.applicationInfo.uid );
                defaultLauncher = res.activityInfo.packageName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultLauncher;
    }

    /**
     * Asks the activity manager which package launched this activity via its token; returns null
     * on any failure.
     */
    public static String getCallerPackage(Activity activity) {
        String callerPackage = null;
        try {
            callerPackage = ActivityManagerNative.getDefault().getLaunchedFromPackage(activity.getActivityToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return callerPackage;
    }


    /**
     * Allows the launch unless the caller and default launcher are both known and the caller is
     * neither this agent nor the launcher. In that case the database must list the caller as
     * allowed for packageName.
     */
    protected boolean isAllowedCaller() {

        boolean ret = true;
        String callerPackage = getCallerPackage(this);
        String launcherPackage = getDefaultLauncher();

        // ignore case of callerPackage is null, launcherPackage is null, callerPackage is 'BBCAGENT', callerPackage is 'LauncherPackage'.
        if(callerPackage != null && launcherPackage != null && !"com.samsung.android.bbc.bbcagent".equals(callerPackage) && !callerPackage.equals(launcherPackage)) {
            if(!db.isAllowedPackage(packageName, callerPackage)) {
                ret = false;
            }
        }

        Log.d("BaseActivity", "isAllowedCaller : " + callerPackage + "/" + launcherPackage);
        return ret;
    }
}
