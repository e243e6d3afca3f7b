/*
 * Creates SEAMS security containers for apps, removes apps from them, and keeps a local database
 * of containers and their apps in step with the framework. getInstance returns one cached object
 * per mode, and the protected helpers pair each framework call with BBCDBHelper reads and writes.
 * Container ids are grouped by range: 501 is the shared container, 501 to 700 count as BBC
 * containers, and 201 to 500 count as generic ones. Every framework call goes through a SEAMS_
 * wrapper, which raises the BBC flag around the call when the object is a SEAMSManagerBasic.
 */
package com.samsung.android.bbc.bbcagent.seandroidmanager;

import android.content.Context;
import android.database.Cursor;

import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbccommon.BBCHelper;
import com.sec.enterprise.knox.seams.SEAMS;

public class SEAMSManager {

    private static final String TAG = "SEAMSManager";
    /**
     * Cached object for mode 2. It is created on the first request and reused by every later
     * getInstance call with that mode.
     */
    static SEAMSManagerBasic sInstanceBasic = null;
    /**
     * Cached object for mode 1. It follows the same lazy, create-once rule as the mode 2 object.
     */
    static SEAMSManagerKnoxT sInstanceKnoxT = null;
    protected Context mContext = null;
    /**
     * Handle to the framework. It is used by the SEAMS_ wrappers at the end of the class and by
     * nothing else.
     */
    private SEAMS mSEAMS;

    protected SEAMSManager(Context ctx) {
        mContext = ctx;
        mSEAMS = SEAMS.getInstance(ctx);
    }

    /**
     * Mode 2 yields the SEAMSManagerBasic object and mode 1 the SEAMSManagerKnoxT object. Any
     * other mode returns null. The context is only used the first time each object is built, so
     * later calls keep the first context they were given.
     */
    public static SEAMSManager
    getInstance(Context _context, int mode) {
        SEAMSManager ret = null;
        if (mode == 2) {
            if (sInstanceBasic == null) {
                sInstanceBasic = new SEAMSManagerBasic(_context);
            }
            ret = sInstanceBasic;
        } else if (mode == 1) {
            if (sInstanceKnoxT == null) {
                sInstanceKnoxT = new SEAMSManagerKnoxT(_context);
            }
            ret = sInstanceKnoxT;
        }

        return ret;
    }

    /**
     * Scans the framework's container ids for 501. A null id list counts as not created.
     */
    private boolean isCreatedSharedContainer() {
        boolean ret = false;
        int[] containerIds = SEAMS_getSEContainerIDs();
        if (containerIds != null) {
            for (int id : containerIds) {
                if (id == 501) {
                    return true;
                }
            }
        }

        return ret;
    }

    /**
     * Makes sure container 501 exists in the framework and is recorded in the database under a
     * null id. When the framework has no containers yet, the new container must come back as 501,
     * otherwise ret1 is false. The database row is only added when ret1 is true and
     * getSEAMSContainerId(null) is negative. The method returns true only when both steps succeed.
     */
    protected boolean createSharedContainer() {
        boolean ret1 = true;
        boolean ret2 = true;
        if (!isCreatedSharedContainer()) {
            int container_id = SEAMS_createSEContainer();
            if (container_id != 501) {
                Log.d(TAG, "createSharedContainer has some problem, " +
                        "first container is not 501 / " + container_id);
                ret1 = false;
            }
        } else {
            Log.d(TAG, "createSharedContainer seamscontainer 501 already exist");
        }

        if (ret1) {
            if (BBCDBHelper.getInstance(mContext).getSEAMSContainerId(null) < 0) {
                ret2 = BBCDBHelper.getInstance(mContext).addSEAMSContainerInfo(501, null);
            }
        }

        BBCDBHelper.getInstance(mContext).write_log(
                TAG, "createSharedContainer END " +
                        ret1 + "/" + ret2);

        return ret1 && ret2;
    }

    /**
     * Returns the container recorded for sp_id and creates one on first use. The shared container
     * is ensured first, and that result is ignored. For example, on a fresh device the first call
     * creates 501 as the shared container, so the next container created for sp_id gets a
     * different id. A non-positive id from the framework is returned without being stored, so
     * callers must check it.
     */
    protected int createSEAMSContainer(String sp_id) {
        createSharedContainer();

        int container_id = BBCDBHelper.getInstance(mContext).getSEAMSContainerId(sp_id);
        if (container_id < 0) {
            container_id = SEAMS_createSEContainer();
            if (container_id > 0) {
                BBCDBHelper.getInstance(mContext).addSEAMSContainerInfo(container_id, sp_id);
            }
        }

        BBCDBHelper.getInstance(mContext).write_log(TAG,
                "createSEAMSContainer END " + sp_id + "/" + container_id);
        return container_id;
    }

    /**
     * Base version only logs and returns false.
     */
    public boolean removeAllSEAMSContainer() { // Default case : do nothing
        Log.d(TAG, "removeAllSEAMSContainer is not supported");
        return false;
    }

    public boolean addApptoContainer(String pkgName) { // Default case : do nothing
        Log.d(TAG, "addApptoContainer is not implemented");
        return false;
    }

    /**
     * Deletes the app's database row. For any container other than the shared 501, if no primary
     * apps remain, the container is also torn down. Its allow category is cleared, the container
     * is removed through the removeSEAMSContainer hook, and then its database row is deleted, in
     * that order. The return value is set to true and is not changed later in the method.
     */
    private boolean removeAppFromDB(int container_id, String pkgName) {
        boolean ret = true;

        BBCDBHelper.getInstance(mContext).removeAppFromSEAMSContainer(pkgName, container_id);
        if (container_id != 501) {
            if (BBCDBHelper.getInstance(mContext).getPrimaryAppsCountForSEAMSContainer(container_id) == 0) {
                Log.d(TAG, "removeAppFromDB there is no primary apps in container, so remove the container");
                removeAllowCategoryOfPrereq(pkgName, container_id);
                removeSEAMSContainer(container_id);
                BBCDBHelper.getInstance(mContext).removeSEAMSContainer(container_id);
            }
        }

        return ret;
    }

    public boolean removeAppfromContainer(String pkgName) {
        Log.d(TAG, "addApptoContainer is not implemented");
        return false;
    }

    /**
     * Base version only logs.
     */
    public void removeAllowCategoryOfPrereq(String pkgName, int container_id) {
        Log.d(TAG, "removeAllowCategoryOfPrereq is not implemented");
    }

    /**
     * Removes pkgName from every recorded container that matches the filters and returns false if
     * any row fails. When no rows match, it returns true. seams_type 2 limits the rows to ids 501
     * to 700, seams_type 1 limits them to ids 201 to 500, and any other value adds no range. For
     * example, seams_type 2 with cid 502 appends both the range and "seams_container_id=502".
     */
    protected boolean removeAppfromContainer(String pkgName, int seams_type, int cid) {
        int cnt1 = 0;
        int cnt2 = 0;
        boolean ret = true;
        String sql_where = "";

        Log.d(TAG, "removeAppfromContainer START " + pkgName + "/ seams_type:" + seams_type + "/" + cid);

        if (seams_type == 2) {
            sql_where = " and seams_container_id>=501 and seams_container_id<=700";
        } else if (seams_type == 1) {
            sql_where = " and seams_container_id>=201 and seams_container_id<=500";
        }
        if (cid > 0) {
            sql_where = sql_where + " and seams_container_id=" + cid;
        }

        // Escape quotes so the package name cannot break out of the SQL string literal
        String escapedPkgName = pkgName == null ? null : pkgName.replace("'", "''");
        Cursor cur = BBCDBHelper.getInstance(mContext).query("select seams_container_id, app_type, certificate from seams_apps_info where packageName = '" + escapedPkgName + "'" + sql_where);
        if (cur != null) {
            boolean ret2 = true;

            while (cur.moveToNext()) {
                int container_id = cur.getInt(0);
                int app_type = cur.getInt(1);
                String certificate = cur.getString(2);

                // The framework receives the unescaped name. Only the SQL text uses the escaped
                // form.
                int ret1 = SEAMS_removeAppFromContainer(pkgName, new String[] {certificate}, container_id, app_type);
                // A non-zero result is treated as success when the package no longer appears in
                // the container's list. This includes the case where the list is null.
                if (ret1 != 0) {
                    boolean bFound = false;

                    String[] packages = SEAMS_getPackageNamesFromSEContainer(container_id, app_type);
                    if (packages != null) {
                        for (String name : packages) {
                            if (name != null && name.equals(pkgName)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (!bFound) {
                            Log.d(TAG, "removeAppfromContainer() Package is not found, so regard removing is successful");
                            ret1 = 0;
                        }
                    } else {
                        if (!bFound) {
                            Log.d(TAG, "removeAppfromContainer() Package is not found, so regard removing is successful");
                            ret1 = 0;
                        }
                    }
                }
                // cnt1 counts the matched rows, and cnt2 counts the rows whose database cleanup
                // also succeeded. Both appear only in the END log.
                cnt1++;
                if (ret1 == 0) { // If there is no error to delete in the seams framework
                    // For BBC removals, bit 256 is cleared in the option of prereq rows that name
                    // this package. For example, an option of 257 becomes 1.
                    if (seams_type == 2) {
                        String sql = "update prereq set option = (option & (~256)) where prerequisite_app = '" + escapedPkgName + "'";
                        BBCDBHelper.getInstance(mContext).execute(sql);
                    }
                    if (!removeAppFromDB(container_id, pkgName)) {
                        ret = false;
                    } else {
                        cnt2++;
                    }
                } else {
                    ret = false;
                }
                BBCDBHelper.getInstance(mContext).write_log(TAG,
                        "removeAppfromContainer " + pkgName + "/" + container_id + "/" + app_type + "/" + ret1 + "/" + ret2);
            }

            cur.close();
        }

        Log.d(TAG, "removeAppfromContainer END " + cnt1 + "/" + cnt2 + "/" + ret);
        return ret;
    }

    /**
     * Base version only logs. removeAppFromDB calls it before it deletes the container's database
     * row.
     */
    protected void removeSEAMSContainer(int container_id) {
        Log.d(TAG, "removeSEAMSContainer is not implemented");
    }

    public void doConsistencyCheck() {
        Log.d(TAG, "doConsistencyCheck is not implemented");
    }

    public void addAllInstalledAppsIntoSharedApp() {
        Log.d(TAG, "this is not supported : addAllInstalledAppsIntoSharedApp");
    }

    /**
     * Covers 501 to 700 inclusive, which matches the seams_type 2 filter in
     * removeAppfromContainer.
     */
    public static boolean isBBCContainer(int container_id) {
        if (container_id > 500 && container_id <= 700) {
            return true;
        }

        return false;
    }

    /**
     * Covers 201 to 500 inclusive, which matches the seams_type 1 filter.
     */
    public static boolean isGenericContainer(int container_id) {
        if (container_id > 200 && container_id <= 500) {
            return true;
        }

        return false;
    }

    /**
     * Decides whether the wrappers below toggle the BBC flag.
     */
    private boolean isBBCBasic() {
        return (this instanceof SEAMSManagerBasic);
    }

    /**
     * Returns true only when BBCHelper.setBBCFlag reports 0. A null handle or a thrown exception
     * gives false, and the exception is printed rather than passed on.
     */
    protected boolean SEAMS_setBBCFlag(boolean bbc) {
        boolean ret = false;
        if (mSEAMS != null) {
            try {
                if (BBCHelper.setBBCFlag(mSEAMS, bbc) == 0) {
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Each wrapper sets the flag before the call and clears it in finally. Because of this, the
     * flag is reset even when the call throws. The value returned by the flag setter is not
     * checked.
     */
    protected int[] SEAMS_getSEContainerIDs() {
        int[] ret;

        try {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(true);
            }
            ret = mSEAMS.getSEContainerIDs();
        } finally {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(false);
            }
        }

        return ret;
    }

    protected int SEAMS_createSEContainer() {
        int ret;

        try {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(true);
            }
            ret = mSEAMS.createSEContainer();
        } finally {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(false);
            }
        }

        return ret;
    }

    /**
     * The type argument is passed through unchanged. removeAppfromContainer supplies the app_type
     * column it read from the database.
     */
    protected String[] SEAMS_getPackageNamesFromSEContainer(int id, int type) {
        String[] ret;

        try {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(true);
            }
            ret = mSEAMS.getPackageNamesFromSEContainer(id ,type);
        } finally {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(false);
            }
        }

        return ret;
    }

    protected int SEAMS_removeAppFromContainer(String packageName, String[] certificates, int containerID, int type) {
        int ret;

        try {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(true);
            }
            ret = mSEAMS.removeAppFromContainer(packageName, certificates, containerID, type);
        } finally {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(false);
            }
        }

        return ret;
    }

    protected String SEAMS_getSignatureFromPackage(String packagename) {
        String ret;

        try {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(true);
            }
            ret = mSEAMS.getSignatureFromPackage(packagename);
        } finally {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(false);
            }
        }

        return ret;
    }

    protected int SEAMS_removeSEContainer(int id) {
        int ret;

        try {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(true);
            }
            ret = mSEAMS.removeSEContainer(id);
        } finally {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(false);
            }
        }

        return ret;
    }

    protected int SEAMS_addAppToContainer(String packageName, String[] certificate, int containerID, int apptype) {
        int ret;

        try {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(true);
            }
            ret = mSEAMS.addAppToContainer(packageName, certificate, containerID, apptype);
        } finally {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(false);
            }
        }

        return ret;
    }

    /**
     * Unlike the other wrappers, this one goes through BBCHelper instead of calling the SEAMS
     * handle directly, but it applies the same flag toggling.
     */
    protected String SEAMS_getSignatureFromMac(String packagename) {
        String ret;

        try {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(true);
            }
            ret = BBCHelper.getSignatureFromMac(mSEAMS, packagename);
        } finally {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(false);
            }
        }

        return ret;
    }

    /**
     * Forwards allowcategory and viewYn unchanged, under the same flag toggling as the other
     * wrappers.
     */
    protected int SEAMS_updateAppToContainer(String packageName, String[] certificate, int containerID, int allowcategory, int apptype, boolean viewYn) {
        int ret;

        try {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(true);
            }
            ret = mSEAMS.updateAppToContainer(packageName, certificate, containerID, allowcategory, apptype, viewYn);
        } finally {
            if (isBBCBasic()) {
                SEAMS_setBBCFlag(false);
            }
        }

        return ret;
    }
}
