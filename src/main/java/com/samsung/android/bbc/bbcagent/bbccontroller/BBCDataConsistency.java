/*
 * Reconciles the agent's database of managed apps with the apps the package manager reports as
 * installed. checkDBConsistencyFromPM drives the work. It scans non-system apps that carry
 * metadata and corrects stale installed flags. It then sends unknown apps for update and known
 * apps needing recovery for authentication, prunes or schedules uninstall for database entries no
 * longer found, and finally triggers server registration and a container consistency check. All
 * steps share the database helper, plus a container id and a TIMA status that are read once at
 * construction and never refreshed.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import com.samsung.android.bbc.bbcagent.AppBBCMetaInfo;
import com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager.NetWorkBase;
import com.samsung.android.bbc.bbcagent.bbccontainermanager.BBCContainerManager;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbc.bbcagent.utils.Utility;
import com.samsung.android.bbccommon.BBCHelper;

import java.util.ArrayList;
import java.util.List;

public class BBCDataConsistency {

    /**
     * Read once in the constructor; isNeedToRecovery uses it to decide whether container apps may
     * be recovered.
     */
    boolean isTimaStatus;
    private static BBCDataConsistency sInstance;
    private final BBCDBHelper mDBHelper;
    private final Context mContext;
    /**
     * Captured at construction and reused for every per-user package check and for the
     * isBBCContainer test, so a container created later is not seen by this instance.
     */
    private int mBBCContainerId;

    public BBCDataConsistency(final Context context){
        mContext = context;
        mDBHelper = BBCDBHelper.getInstance(mContext);
        mBBCContainerId = BBCContainerManager.getBBCContainerId();
        isTimaStatus = BBCDBHelper.getInstance(mContext).getTimaStatus();
    }

    /**
     * Lazily creates one shared instance; later calls ignore ctx, so the context and container id
     * always come from the first caller.
     */
    public static BBCDataConsistency getInstance(Context ctx) {
        if(sInstance == null) {
            sInstance = new BBCDataConsistency(ctx);
        }
        return sInstance;
    }

    /**
     * Returns metadata for each installed app that is neither a system app nor an updated system
     * app and for which getActivityMetaData yields non-null; the result is empty when nothing
     * qualifies.
     */
    public List<AppBBCMetaInfo> getBBCAppFromPM() {

        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> installedList = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        List<AppBBCMetaInfo> mBBCAppList = new ArrayList<AppBBCMetaInfo>();

        for (int i=0 ; i < installedList.size() ; i++ ) {

            ApplicationInfo ai = installedList.get(i);
            // Both preinstalled apps and their updated copies are skipped, so only user-installed
            // apps are reconciled.
            if((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM ||
                    (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP){
                continue;
            }
            // Apps without the expected metadata yield null and are left out of the result.
            AppBBCMetaInfo metaData = AppBBCMetaInfo.getActivityMetaData(pm, ai);
            if (metaData != null) {
                mBBCAppList.add(metaData);
            }
        }

        return mBBCAppList;
    }

    // the value of isInstalled of db sometime wrong
    private void arrangeBBCAppInstalledStatusFromDB(){

        // For every database package marked installed and flagged for the container, if the
        // package is absent from the container user, resets isInstalled to 0; all other rows are
        // untouched.
        ArrayList<String> dbPackageList = mDBHelper.getAllAppList();

        if(dbPackageList == null){
            Log.d("BBCDataConsistency", "checkBBCAppInstalledStatusFromDB dbPackageList is null");
            return;
        }
        for (int i=0 ; i < dbPackageList.size() ; i++ ) {
            String dbPackageName = dbPackageList.get(i);
            if(mDBHelper.isInstalled(dbPackageName)==true){
                if(mDBHelper.isUseKnoxContainer(dbPackageName)==true &&
                        Utility.IsPackageExistInSpecifictUser(dbPackageName, mBBCContainerId) == false){
                    mDBHelper.updateBBCDB(dbPackageName, 0, "isInstalled");
                    Log.d("BBCDataConsistency", "checkBBCAppInstalledStatusFromDB " + dbPackageName + " isInstalled value is wrong");
                }
            }
        }
    }

    /**
     * Splits database packages missing from the scan: those still present in the container user
     * are returned for uninstall; every other missing package has its row deleted at once. Returns
     * an empty list when the database list is null.
     */
    public List<String> getUninstallBBCAppFromPM(List<AppBBCMetaInfo> mBBCAppList) {

        ArrayList<String> dbPackageList = mDBHelper.getAllAppList();

        List<String> mNeedUnistallApp = new ArrayList<String>();

        if(dbPackageList == null){
            Log.d("BBCDataConsistency", "getDelDBFromPM dbPackageList is null");
            return mNeedUnistallApp;
        }
        for (int i=0 ; i < dbPackageList.size() ; i++ ) {

            boolean isExist = false;
            String dbPackageName = dbPackageList.get(i);
            // Linear search by package name, so cost grows with database size times scan size.
            for (int j=0 ; j < mBBCAppList.size() ; j++ ){

                if(mBBCAppList.get(j).packagename.equals(dbPackageName)){
                    Log.d("BBCDataConsistency", "getDelDBFromPM : dbPackageList exist : " + dbPackageName );
                    isExist =true;
                    break;
                }
            }
            if(isExist == false){
                Log.d("BBCDataConsistency", "getDelDBFromPM : dbPackageList not exist : " + dbPackageName );
                boolean isContainerApp = mDBHelper.isUseKnoxContainer(dbPackageName);
                // Uninstall is requested only when the stored container id is a BBC container, the
                // app is flagged for it, and the package still exists in that user.
                if( BBCHelper.isBBCContainer(mBBCContainerId) && isContainerApp && Utility.IsPackageExistInSpecifictUser(dbPackageName, mBBCContainerId)){
                    mNeedUnistallApp.add(dbPackageName);
                }else{
                    mDBHelper.delBBC(dbPackageName);
                }
            }
        }

        return mNeedUnistallApp;
    }

    /**
     * Recovery is needed only when all of these hold: auth status is -1, 0 or 1; the database says
     * not installed; the app is not marked useless; and TIMA is on or the app is not a container
     * app. Example: status 1, not installed, not useless, container app, TIMA off gives (false ||
     * false) == false, so no recovery.
     */
    private boolean isNeedToRecovery(String packageName){
        boolean needRecovery = true;
        boolean isContainerApp = mDBHelper.isUseKnoxContainer(packageName);
        boolean isRetryAuth = false;
        int authStatus = mDBHelper.getAuthenticatedStatus(packageName);
        if( authStatus == -1 || authStatus == 0 || authStatus == 1){
            isRetryAuth = true;
        }

        // The last clause is true exactly when the app is a container app and TIMA status is off.
        if(isRetryAuth == false || mDBHelper.isInstalled(packageName) == true
                || mDBHelper.isUselessBBCService(packageName) == true
                || ((isTimaStatus || !isContainerApp )==false) ){
            needRecovery = false;
        }

        return needRecovery;
    }

    public void doRegisterServer(){
        Log.d("BBCDataConsistency", "doRegisterServer start");

        ArrayList<String> needRegisterApps = mDBHelper.getNeedRegisterSPAppList();

        // Nothing is registered unless the privacy policy is accepted and at least one app is
        // pending.
        if(mDBHelper.isPPAccepted() == false || (needRegisterApps == null || needRegisterApps.size() == 0 )){
            Log.d("BBCDataConsistency", "needRegisterApps not exist or pp is not accepted");
        }else{
            for(int i = 0 ; i < needRegisterApps.size() ; i++){
                // One registration request is issued per pending package.
                NetWorkBase.getInstance().intentDoRegister( needRegisterApps.get(i) );

            }
        }
    }

    public void checkDBConsistencyFromPM() {
        Log.d("BBCDataConsistency", "checkDBConsistencyFromPM start");

        List<AppBBCMetaInfo> mBBCAppList = getBBCAppFromPM();
        List<AppBBCMetaInfo> mNeedUpdateBBCApp = new ArrayList<AppBBCMetaInfo>();
        List<AppBBCMetaInfo> mNeedAuthBBCApp = new ArrayList<AppBBCMetaInfo>();

        // Runs before the scan loop, so the isInstalled values read by isNeedToRecovery are
        // already corrected.
        arrangeBBCAppInstalledStatusFromDB();

        for (int i=0 ; i < mBBCAppList.size()  ; i++ ) {

            AppBBCMetaInfo mBBCApp = mBBCAppList.get(i);
            String packageName = mBBCApp.packagename;

            // Packages already in the database only go through the recovery check; unknown
            // packages are queued for an update.
            if(mDBHelper.isExistPackage(packageName)){

                if(isNeedToRecovery(packageName)){
                    mNeedAuthBBCApp.add(mBBCApp);
                }
            }else{
                mNeedUpdateBBCApp.add(mBBCApp);
            }
        }

        // Each update intent carries the package name and the whole metadata object, and is
        // started for the owner user.
        for (int i=0 ; i < mNeedUpdateBBCApp.size()  ; i++ ) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClassName("com.samsung.android.bbc.bbcagent", "com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
            serviceIntent.setAction("com.samsung.android.bbc.bbcagent.bbcAppUpdate");
            serviceIntent.putExtra("packageName",  mNeedUpdateBBCApp.get(i).packagename);
            serviceIntent.putExtra( "prerequisiteApps", mNeedUpdateBBCApp.get(i) );
            mContext.startServiceAsUser(serviceIntent, UserHandle.OWNER);
        }
        for (int i=0 ; i < mNeedAuthBBCApp.size()  ; i++ ) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClassName("com.samsung.android.bbc.bbcagent", "com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
            serviceIntent.setAction("com.samsung.android.bbc.bbcagent.bbcRequestAuth");
            serviceIntent.putExtra("packageName",  mNeedAuthBBCApp.get(i).packagename);
            serviceIntent.putExtra( "prerequisiteApps", mNeedAuthBBCApp.get(i) );
            mContext.startServiceAsUser(serviceIntent, UserHandle.OWNER);
        }

        // Runs after update and auth dispatch on the same scan list; it may delete database rows
        // as a side effect.
        List<String> mNeedUninstallAppList = getUninstallBBCAppFromPM(mBBCAppList);

        for (int i=0 ; i < mNeedUninstallAppList.size()  ; i++ ) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClassName("com.samsung.android.bbc.bbcagent", "com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
            serviceIntent.setAction("com.samsung.android.bbc.bbcagent.bbcAppUninstall");
            serviceIntent.putExtra("packageName",  mNeedUninstallAppList.get(i));
            // Uninstall requests use plain startService rather than the owner-user variant used
            // above.
            mContext.startService(serviceIntent);
        }

        doRegisterServer();
        // Logs scanned/update/auth/uninstall counts, for example "12/1/0/2".
        mDBHelper.write_log("BBCDataConsistency", mBBCAppList.size() + "/" + mNeedUpdateBBCApp.size() + "/" + mNeedAuthBBCApp.size() + "/" + mNeedUninstallAppList.size() );

        // The container consistency check is requested last, after every other dispatch for this
        // pass.
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("com.samsung.android.bbc.bbcagent", "com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
        serviceIntent.setAction("com.samsung.android.bbc.bbcagent.checkContainerConsistency");
        mContext.startService(serviceIntent);

        Log.d("BBCDataConsistency", "checkDBConsistencyFromPM end");
    }
}
