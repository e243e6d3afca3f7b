/*
 * Installs and removes an app for a Knox container and keeps its install state in BBCDBHelper in
 * step. A primary install clears isUpdateCase, asks for the package's size stats without waiting,
 * installs, sets the badge, and then copies user 0's data into the container if the stats callback
 * has already reported data. Removal marks the app uninstalled, deletes it from the container and
 * blocks until the delete observer calls back. Both paths end by updating SEAMS. One shared
 * instance holds the Context passed to the first getInstance call.
 */
package com.samsung.android.bbc.bbcagent.bbcappmanager;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.RCPManager;
import android.os.RemoteException;

import com.samsung.android.bbc.bbcagent.AppBBCMetaInfo;
import com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager.NetWorkBase;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.seandroidmanager.SEAMSInterface;
import com.samsung.android.bbc.bbcagent.utils.BBCBadgeIcon;
import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbc.bbcagent.utils.Utility;
import com.samsung.android.bbccommon.BBCHelper;
import com.samsung.android.bbccommon.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class BBCAppManager {
    /**
     * Context from the first getInstance call; contexts passed to later calls are ignored.
     */
    Context mContext;
    /**
     * Both of its methods only log and return true, so KnoxT handling never changes an install or
     * removal result.
     */
    private KnoxTAppManager mKnoxTAppManager;
    private static BBCAppManager sInstance;
    /**
     * Written by the stats callback in isUpdateCase(String) and read and cleared by
     * installPrimaryApplication.
     */
    private boolean isUpdateCase = false;
    /**
     * Replaced on every setBadgeIcon call; it may be null when the app has no BBC metadata.
     */
    private AppBBCMetaInfo metadata;
    private class KnoxTAppManager {
        public boolean installApplication(String pkgName) {
            Log.d("KnoxTAppManager", "installApplication END " + pkgName);
            return true;
        }
        public boolean removeApplication(String pkgName) {
            Log.d("KnoxTAppManager", "removeApplication() END " + pkgName);
            return true;
        }
    }
    /**
     * The removing thread waits on mutex until finished is true; result stays -1 until
     * packageDeleted stores the return code.
     */
    private class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        private final Object mutex = new Object();
        private int result = -1;
        private boolean finished;

        @Override
        public void packageDeleted(String packageName, int returnCode) throws RemoteException {
            // Because finished is set under the same lock, a callback that arrives before the
            // waiting loop starts is not lost; notifyAll wakes a thread already waiting.
            synchronized (mutex) {
                result = returnCode;
                finished = true;
                mutex.notifyAll();
            }
        }
    }
    private BBCAppManager(Context context) {
        mContext = context;
        mKnoxTAppManager = new KnoxTAppManager();
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized BBCAppManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BBCAppManager(context);
        }
        return sInstance;
    }

    public boolean installPrimaryApplication(String packageName, int containerIdBBC) {
        // The stats callback sets isUpdateCase asynchronously, so it may not have arrived yet when
        // the flag is read after the install below. A flag left from an earlier install is cleared.
        isUpdateCase = false;
        isUpdateCase(packageName);
        boolean ret = installApplication(packageName, containerIdBBC, true);
        setBadgeIcon(packageName);
        Log.d("BBCAppManager", "installPrimaryApplication - isUpdateCase: " + isUpdateCase);
        if (ret && isUpdateCase) {
            restoreAppData(packageName, containerIdBBC);
            isUpdateCase = false;
        }
        return ret;
    }
    /**
     * Returns nothing. It asks the package manager for user 0's size stats of the package, and the
     * answer arrives later in the observer.
     */
    public void isUpdateCase(String packageName) {
        IPackageStatsObserver.Stub mPackageStatsObserver = new IPackageStatsObserver.Stub() {
            @Override
            public void onGetStatsCompleted(PackageStats stats, boolean succeeded) throws RemoteException {
                long dataSize = stats.dataSize;
                // Worked case: a dataSize of 4096 sets the flag, while 0 leaves it as it was; this
                // callback never sets it back to false.
                if (dataSize > 0) {
                    isUpdateCase = true;
                }
                Log.d("BBCAppManager", "onGetStatsCompleted - packagename: "+ stats.packageName+ ", datasize: "+dataSize
                        + ", isUpdateCase: "+isUpdateCase);
            }
        };
        mContext.getPackageManager().getPackageSizeInfoAsUser(packageName, 0, mPackageStatsObserver);
    }
    /**
     * Clears the badge (value 0) and sends a register intent only when metadata exists and PP is
     * accepted, and then only if EULA enforcement is set, or, on Knox 10 support, if the user
     * accepted the select popup, or otherwise if the stored launch_state is not 2.
     */
    private void setBadgeIcon(String packageName) {

        metadata = AppBBCMetaInfo.getActivityMetaData(mContext, packageName);
        if(metadata != null && BBCDBHelper.getInstance(mContext).isPPAccepted()) {
            if(metadata.enforceEulaPopup) {
                BBCBadgeIcon.getInstance(mContext).setBadgeIcon(packageName,0);
                NetWorkBase.getInstance().intentDoRegister(packageName);
            }else if(Utility.isKnoxVersionSupported(10)){
                if(BBCDBHelper.getInstance(mContext).isUserSelectPopupAccepted(packageName)) {
                    BBCBadgeIcon.getInstance(mContext).setBadgeIcon(packageName,0);
                    NetWorkBase.getInstance().intentDoRegister(packageName);
                }
            }else {
                if(BBCDBHelper.getInstance(mContext).getAppData(packageName).launch_state != 2) {
                    BBCBadgeIcon.getInstance(mContext).setBadgeIcon(packageName,0);
                    NetWorkBase.getInstance().intentDoRegister(packageName);
                }
            }
        }
    }
    /**
     * Uses the prerequisite-app container flag and skips the badge and the data restore that
     * primary installs get.
     */
    public boolean installPrerequisiteApplication(String packageName, int containerIdBBC) {
        return installApplication(packageName, containerIdBBC, false);
    }

    /**
     * Marks the app's rows outside the Knox container as installed (state 1) at once, and its
     * container rows only after a confirmed container install. A non-container app is therefore
     * marked installed without any container install.
     */
    private boolean installApplication(String packageName, int containerIdBBC,
            boolean isPrimary) {
        boolean ret = true;
        boolean isUseKnoxContainer;
        if (isPrimary == true) {
            isUseKnoxContainer = BBCDBHelper.getInstance(mContext).isUseKnoxContainer(packageName);
        } else {
            isUseKnoxContainer = BBCDBHelper.getInstance(mContext).isUseKnoxContainerForPrerequisiteApp(packageName);
        }
        // The same isBbcRelatedApp(…, 2, true) check is used by removeApplication, so install and
        // removal agree on KnoxT handling.
        boolean isRelatedWithKnoxT = BBCDBHelper.getInstance(mContext).isBbcRelatedApp(packageName,
                                                                                       2,true);
        BBCDBHelper.getInstance(mContext).updateAppInstallState(packageName, 1, false /* isKnoxContainer */);
        if (isRelatedWithKnoxT) {
            Log.d("BBCAppManager", "KnoxTTypeApp");
            mKnoxTAppManager.installApplication(packageName);
        }
        if (isUseKnoxContainer) {
            // An id that is not a BBC container fails the install.
            if (!BBCHelper.isBBCContainer(containerIdBBC)) {
                ret = false;
            } else {
                List<String> packages = new ArrayList<String>();
                packages.add(packageName);
                // Installs a one-element list into the container user; only a true result lets the
                // container row be marked installed.
                boolean retVal = PackageHelper.installApplications(mContext, containerIdBBC, packages);
                Log.d("BBCAppManager", "installApplications() " + packageName + "/" + containerIdBBC + ":" + retVal);
                if (retVal) {
                    BBCDBHelper.getInstance(mContext).updateAppInstallState(packageName, 1, true /* isKnoxContainer */);
                } else {
                    ret = false;
                }
            }
        }
        // An app whose install failed is not added to SEAMS.
        if (ret) {
            SEAMSInterface.getInstance(mContext).addApptoContainer(packageName);
        }
        // The log row holds, in order, the package, container id, container flag, KnoxT flag and
        // final result.
        BBCDBHelper.getInstance(mContext).write_log("BBCAppManager", "installApplication() " + packageName + "/" + containerIdBBC + "/" + isUseKnoxContainer + "/" + isRelatedWithKnoxT + "/" + ret);
        return ret;
    }

    public boolean removePrimaryApplication(String packageName, int containerIdBBC) {
        // The badge is set to 1 before removal starts and stays set whatever the removal returns.
        BBCBadgeIcon.getInstance(mContext).setBadgeIcon(packageName,1);
        return removeApplication(packageName, containerIdBBC, true);
    }

    /**
     * Returns true unless a confirmed container delete fails or throws. A true from KnoxT removal
     * is overwritten by any container branch.
     */
    public boolean removeApplication(String packageName, int containerIdBBC, boolean isPrimary) {
        boolean isUseKnoxContainer;
        boolean ret = true;
        boolean isDeleteSuccess = true;
        boolean isExistInContainer = Utility.IsPackageExistInSpecifictUser(packageName, containerIdBBC);
        if (isPrimary == true) {
            isUseKnoxContainer = BBCDBHelper.getInstance(mContext).isUseKnoxContainer(packageName);
        } else {
            // For a prerequisite app, container removal is attempted exactly when the package
            // exists in that user.
            isUseKnoxContainer = isExistInContainer;
        }
        boolean isRelatedWithKnoxT = BBCDBHelper.getInstance(mContext).isBbcRelatedApp(packageName, 2, true);
        Log.d("BBCAppManager","removeApplication() " + packageName + "/" + containerIdBBC + "/" + isUseKnoxContainer + ":" + isRelatedWithKnoxT);

        // The non-container row is marked uninstalled (state 0) before any delete is attempted.
        BBCDBHelper.getInstance(mContext).updateAppInstallState(packageName, 0, false /* isKnoxContainer */);

        if (isRelatedWithKnoxT) {
            ret = mKnoxTAppManager.removeApplication(packageName);
        }
        if (isUseKnoxContainer) {
            if (!BBCHelper.isBBCContainer(containerIdBBC)) {
                // Unlike installApplication, an id that is not a BBC container counts as success
                // here.
                ret = true;
            } else if (isExistInContainer == false) {
                Log.d("BBCAppManager","removeApplication() " + packageName + " is not installed, so just return true");
                ret = true;
            } else {
                PackageDeleteObserver observer = null;
                try {
                    observer = new PackageDeleteObserver();
                    // The wait below has no timeout, so this thread stays blocked until
                    // packageDeleted runs.
                    PackageHelper.deletePackageAsUser(mContext, packageName, observer, containerIdBBC, 0 /* flags */);
                    synchronized (observer.mutex) {
                        // The loop re-checks finished, so a spurious wakeup goes back to waiting.
                        while (!observer.finished) {
                            observer.mutex.wait();
                        }
                    }

                    // A delete status of 0 counts as success; only then is the container row set
                    // to state 0.
                    if (PackageHelper.getDeleteStatus(observer.result) == 0) {
                        isDeleteSuccess = true;
                    } else {
                        isDeleteSuccess = false;
                    }
                    if (isDeleteSuccess) {
                        Log.d("BBCAppManager","removeApplication() : Success");
                        BBCDBHelper.getInstance(mContext).updateAppInstallState(packageName, 0, true /* isKnoxContainer */);
                    }
                    ret = isDeleteSuccess;
                } catch (Exception e) {
                    ret = false;
                    e.printStackTrace();
                }
            }
        }
        // SEAMS removal runs on every path, including failed deletes.
        SEAMSInterface.getInstance(mContext).removeAppfromContainer(packageName);
        return ret;
    }
    /**
     * Copies the app's directory from user 0 into the container user through the "rcp" system
     * service. For example, package com.example.app and container 150 copy
     * /data/user/0/com.example.app to /data/user/150/com.example.app. Returns the service's
     * status, or -1 if the call throws.
     */
    private int restoreAppData(String pkgName, int containerIdBBC) {
        int status = -1;
        RCPManager mRcpm = (RCPManager) mContext.getSystemService("rcp");
        String appDirInOwner = "/data/user/0/" + pkgName;
        String appDirInContainer = "/data/user/" + containerIdBBC + "/" + pkgName;
        try {
            status = mRcpm.copyFileInternal(0, appDirInOwner, containerIdBBC, appDirInContainer);
            Log.d("BBCAppManager", "restoreAppData - packageName: " + pkgName + ", containerId: " + containerIdBBC + ", status: " + status);
        } catch (Exception e) {
            Log.e("BBCAppManager", "restoreAppData:" + Log.getStackTraceString(e));
        }
        return status;
    }
}
