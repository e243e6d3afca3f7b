/*
 * Keeps secure app containers, driven through the SEAMS_* calls of SEAMSManager, in step with the
 * agent's database tables for the basic container type. A package is added either to the container
 * the database returns for a null sp_id, which the code treats as the shared container 501, or to
 * the container tied to a primary app's sp_id. Each container-side add that succeeds is mirrored
 * by a seams_apps_info row through BBCDBHelper. Prerequisites of a primary are also granted that
 * primary's container id as an allowed category, and bit 256 of the prereq row records the grant.
 * doConsistencyCheck reconciles both sides in a fixed order: the shared container first, then
 * stale removals, missing additions, empty containers, and finally containers or packages that
 * exist only on the container side.
 */
package com.samsung.android.bbc.bbcagent.seandroidmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.samsung.android.bbc.bbcagent.bbccontainermanager.BBCContainerManager;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbccommon.BBCHelper;
import com.samsung.android.bbccommon.PackageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SEAMSManagerBasic extends SEAMSManager {
    private static final String TAG = "SEAMSManagerBasic";

    /**
     * Packages that checkConsistencyForSharedContainer puts into container 501 when they are
     * installed in the BBC container and the database has no row for them there; findPkg matches
     * names by exact string equality.
     */
    static final String[] defaultPkgNames = {
            "com.google.android.googlequicksearchbox",
            "com.android.vending",
            "com.android.providers.downloads",
            "com.google.android.gsf",
            "com.google.android.backuptransport",
            "com.google.android.syncadapters.contacts",
            "com.google.android.gsf.login",
            "com.google.android.gms",
            "com.samsung.SMT",
            "com.android.keychain",
            "com.samsung.android.bbc.fileprovider",
            "com.android.certinstaller",
            "android",
            "com.google.android.webview",
            "com.sec.android.inputmethod",
            "com.android.providers.media",
            "com.sec.android.inputmethod.iwnnime.japan",
            "com.samsung.inputmethod",
            "com.android.documentsui",
            "com.android.externalstorage",
            "com.myscript.atk.rmc.service.sample",
            "com.google.android.packageinstaller"
    };
    public SEAMSManagerBasic(Context context) {
        super(context);
    }

    @Override
    public void addAllInstalledAppsIntoSharedApp() {
        int container_id = BBCContainerManager.getBBCContainerId();
        if (!BBCHelper.isBBCContainer(container_id)) {
            Log.d(TAG, "addAllInstalledAppsIntoSharedApp invalid container_id " + container_id);
            return;
        }

        Log.d(TAG,"addAllInstalledAppsIntoSharedApp START");
        int seams_container_id = BBCDBHelper.getInstance(mContext).getSEAMSContainerId(null);
        // Short-circuit: createSEAMSContainer runs only when the database does not already give
        // 501 for a null sp_id, and any returned id other than 501 aborts the whole run.
        if ((seams_container_id != 501) &&
                createSEAMSContainer(null) != 501) {
            Log.d(TAG, "addAllInstalledAppsIntoSharedApp failed : sharedContainer can not be created");
            return;
        }

        List<PackageInfo> pkgList = PackageHelper.getInstalledPackages(mContext, 0, container_id);
        if (pkgList != null) {
            for (PackageInfo pkgInfo : pkgList) {
                Log.d(TAG, "Installed packages : "+pkgInfo.packageName);

                addApptoContainerInternal(pkgInfo.packageName, null, 2);
            }
        }

        Log.d(TAG, "addAllInstalledAppsIntoSharedApp END");
    }

    /**
     * Adds one package to the container for sp_id, creating the container when the database lookup
     * returns a negative id. Returns true only when the add is accepted, and the agent's own
     * package is refused with false.
     */
    private boolean addApptoContainerInternal(String packageName, String sp_id, int option) {
        boolean ret = false;
        int result = -99;

        if ("com.samsung.android.bbc.bbcagent".equals(packageName) == true) {
            Log.d(TAG, "try to install bbcagent... should skip this operation ");

            return ret;
        }

        // The package signature is the single certificate passed to the container calls and is
        // also what gets stored in the database row.
        String signature = SEAMS_getSignatureFromPackage(packageName);
        String[] certificates = {signature};

        int container_id = BBCDBHelper.getInstance(mContext).getSEAMSContainerId(sp_id);
        if (container_id < 0) {
            container_id = createSEAMSContainer(sp_id);
        }

        // An id of 0 or below, even after creation, counts as failure: result stays -99 and ret
        // stays false, which the log line then reports.
        if (container_id > 0) {
            // Example: addApptoContainer passes (pkg, null, 0) for a prerequisite and lands in
            // addApptoContainerPrereq, while addAllInstalledAppsIntoSharedApp passes option 2 and
            // gets the direct add with app type 5. In the direct case a result of 0 or -9 is
            // accepted, and only then is the database row written.
            if (sp_id == null && option != 2) {
                result = addApptoContainerPrereq(packageName, sp_id, option, container_id, signature);
                ret = (result == 0 || result == -9);
            } else {
                result = SEAMS_addAppToContainer(packageName, certificates, container_id, 5);
                if (result == 0 || result == -9) {
                    ret = BBCDBHelper.getInstance(mContext).addAppToSEAMSContainer(packageName, container_id, signature, 5, option);
                }
            }
        } else {
            Log.d(TAG, "addApptoContainerInternal container creation failed");
        }

        BBCDBHelper.getInstance(mContext).write_log(TAG, "addApptoContainerInternal END "+sp_id+"/"+container_id+"/"+packageName+"/"+result+"/"+ret);
        return ret;
    }

    /**
     * For each primary package that lists packageName as a prerequisite, grants the prerequisite
     * that primary's container id as an allowed category, unless bit 256 of the prereq row says
     * this was already done. A successful grant sets the bit so later runs skip that pair. Returns
     * the result of the last primary in the list, so -99 comes back when the list is empty or the
     * last pair was skipped or failed.
     */
    private int addApptoContainerPrereq(String packageName, String sp_id, int option, int container_id, String signature) {
        Log.d(TAG, "addApptoContainerPrereq START");

        int result = -99;
        boolean ret;
        Cursor cur;

        String[] certificates = {signature};
        ArrayList<String> PrimaryPackages = BBCDBHelper.getInstance(mContext).getPrimaryForPrereq(packageName);
        Log.d(TAG, "add app to container primayPackage size " + PrimaryPackages.size() + " " + packageName);
        for (String primaypackage : PrimaryPackages) {
            ret = false;
            result = -99;
            // Reads bit 256 of the prereq row that links this prerequisite to this primary. A null
            // cursor leaves ret false, so the grant is attempted.
            cur =  BBCDBHelper.getInstance(mContext).query("select count(*) from prereq where prerequisite_app = '"+packageName+"' and packageName ='"+primaypackage+"' and (option & 256)<>0");

            if (cur != null) {
                cur.moveToNext();
                if (cur.getInt(0) > 0) {
                    ret = true;
                } else {
                    ret = false;
                }

                cur.close();
            }

            Log.d(TAG, "prerequisite app "+packageName + "  "+primaypackage);

            // not yet added into container with the primaydir_id
            if (ret == false) {
                // The primary's sp_id resolves to the primary's own container id. A non-positive
                // id skips the call and leaves result at -99, so the bit is not set.
                String sp = BBCDBHelper.getInstance(mContext).getPrimaryAppSpId(primaypackage);
                int allowCategory = BBCDBHelper.getInstance(mContext).getSEAMSContainerId(sp);

                if (allowCategory > 0) {
                    // The final argument is false here, while removeAllowCategoryOfPrereq makes
                    // the same call with true.
                    result = SEAMS_updateAppToContainer(packageName, certificates, container_id, allowCategory, 5, false);
                }

                Log.d(TAG, "add app to container allowcategry " + allowCategory + " " + result);
                if (result == 0 || result == -9) {
                    // (option & ~256) | 256 sets bit 256 and keeps every other bit; for example,
                    // option 16 becomes 272.
                    String sql = "update prereq set option = (option & (~256)) |( 256) where prerequisite_app = '" + packageName + "' and packageName ='" + primaypackage + "'";
                    BBCDBHelper.getInstance(mContext).execute(sql);
                }
            }
        }

        ret = true;
        // Looks for an existing row for this package in this container so that a repeat call does
        // not insert a second one.
        cur = BBCDBHelper.getInstance(mContext).query("select count(*) from seams_apps_info where packageName ='"+packageName+"' and seams_container_id="+container_id);
        if (cur != null)
        {
            cur.moveToNext();
            if( cur.getInt(0) > 0) {
                ret = true;
            } else {
                ret = false;
            }
            cur.close();
        }

        // The row is written only when none exists and the last grant attempted returned 0 or -9.
        if (ret == false && (result ==0 || result== -9)) {
            BBCDBHelper.getInstance(mContext).addAppToSEAMSContainer(packageName, container_id, signature, 5, option);
        }

        Log.d(TAG, "addApptoContainerPrereq END");
        return result;
    }

    @Override
    public boolean addApptoContainer(String packageName) {
        boolean ret = true;
        boolean isPrimary = false;
        boolean isPrerequisite = false;
        Log.d(TAG, "addApptoContainer START");

        String sp_id = BBCDBHelper.getInstance(mContext).getPrimaryAppSpId(packageName);
        if (sp_id != null) {
            // A row with an id of 502 or above means the package is already placed as a primary
            // app, and the add is skipped.
            Cursor cur = BBCDBHelper.getInstance(mContext).query("select seams_container_id from seams_apps_info where packageName = '" + packageName + "' and seams_container_id>=502");
            isPrimary = true;
            // A null cursor skips the add entirely, even though isPrimary is already true.
            if (cur != null) {
                if (cur.moveToNext()) {
                    Log.d(TAG, "addApptoContainer skip, already belongs to seamscontainer as primary app : "+sp_id+"/"+ cur.getInt(0)+"/"+packageName);
                } else {
                    if (addApptoContainerInternal(packageName, sp_id, 0) == false) {
                        ret = false;
                    }
                }
                cur.close();
            }
        }

        Cursor cur = BBCDBHelper.getInstance(mContext).query("select count(*) from bbc_apps where (option&1)<>0 and (option&16)<>0 and packageName in (select  packageName from prereq where prerequisite_app='"+packageName+"')");
        if (cur != null) {
            if (cur.moveToNext()) {
                if(cur.getInt(0) > 0) {
                    Cursor cur2 = BBCDBHelper.getInstance(mContext).query("select count(*) from seams_apps_info where packageName = '" + packageName + "' and seams_container_id=501");
                    isPrerequisite = true;
                    cur2.moveToNext();
                    // A null sp_id with option 0 sends this add through addApptoContainerPrereq.
                    if (addApptoContainerInternal(packageName, null, 0) == false) {
                        ret = false;
                    }

                    cur2.close();
                }
            }
            cur.close();
        }

        BBCDBHelper.getInstance(mContext).write_log(TAG, "addApptoContainer END "+packageName+"/"+isPrimary+"/"+isPrerequisite);

        return ret;
    }

    @Override
    public boolean removeAllSEAMSContainer() {
        boolean ret = true;

        Log.d(TAG,"removeAllSEAMSContainer START");

        List<Integer> container_ids = BBCDBHelper.getInstance(mContext).getSEAMSContainers();
        if (container_ids != null) {
            for (int container_id : container_ids) {
                if (!isBBCContainer(container_id)) {
                    Log.d(TAG, "removeAllSEAMSContainer skip for not BBCContainer "+container_id);
                    continue;
                }
                Log.d(TAG, "removeAllSEAMSContainer container : " + container_id);

                List<String> packages = BBCDBHelper.getInstance(mContext).getAppsInSEAMSContainer(container_id);
                if (packages != null) {
                    for (String pkgName : packages) {
                        Log.d(TAG, "removeAppsFromSEAMSContainer : " + pkgName);
                        removeAppfromContainer(pkgName);
                    }
                }

                // Other containers keep their container and their seams_container_info row here.
                if (container_id == 501) {
                    removeSEAMSContainer(container_id);
                    BBCDBHelper.getInstance(mContext).removeSEAMSContainer(container_id);
                }
            }
        }

        Log.d(TAG,"removeAllSEAMSContainer END");
        return ret;
    }

    @Override
    protected void removeSEAMSContainer(int container_id) {
        String[] pkgNames;
        int ret;
        int remove_cnt = 0;
        int ret_code;
        Cursor cur;

        cur = BBCDBHelper.getInstance(mContext).query("select _id, packageName, certificate from seams_apps_info where seams_container_id="+container_id);
        if (cur != null) {
            while(cur.moveToNext()) {
                ret = SEAMS_removeAppFromContainer(cur.getString(1), new String[]{cur.getString(2)}, container_id, 5);
                if (ret == 0 || ret == -4) {
                    BBCDBHelper.getInstance(mContext).execute("delete from seams_apps_info where _id="+cur.getInt(0));
                    // remove_cnt counts database deletions here plus every second-pass attempt,
                    // whatever its result.
                    remove_cnt++;
                }
                Log.d(TAG, "remove app based on db : " + cur.getString(1) + ":" + ret);
            }
            cur.close();
        }

        pkgNames = SEAMS_getPackageNamesFromSEContainer(container_id, 5);
        if (pkgNames != null) {
            for (String pkgName : pkgNames){
                ret = SEAMS_removeAppFromContainer(pkgName, new String[] {SEAMS_getSignatureFromMac(pkgName)}, container_id, 5);
                remove_cnt++;
                Log.d(TAG, "remove app in container " + pkgName+ " : " + ret);
            }
        }

        ret_code = SEAMS_removeSEContainer(container_id);

        BBCDBHelper.getInstance(mContext).write_log(TAG, "removeSEAMSContainer "+container_id+"/ cnt:"+remove_cnt+"/ ret:"+ret_code);
    }

    @Override
    public boolean removeAppfromContainer(String packageName) {
        // Delegates to the three-argument overload with 2 and -1.
        return removeAppfromContainer(packageName, 2, -1);
    }

    @Override
    public void removeAllowCategoryOfPrereq(String primary, int allowCategory) {
        Log.d(TAG,"removeAllowCategoryOfPrereq START");
        HashMap<String, String> apps = BBCDBHelper.getInstance(mContext).getPrerequisiteApps(primary);

        Set<String> prereqList = apps.keySet();
        for (String prereq : prereqList) {
            Log.d(TAG,"removeAllowCategoryOfPrereq 1 "+primary +"/"+prereq);
            // Limits the update to rows in the range 501 to 700 inclusive.
            String sql_where = " and seams_container_id>=501 and seams_container_id<=700";
            Cursor cur = BBCDBHelper.getInstance(mContext).query("select seams_container_id, app_type, certificate from seams_apps_info where packageName = '" + prereq + "'"+sql_where);
            while (cur.moveToNext())
            {
                int container_id = cur.getInt(0);
                int app_type = cur.getInt(1);
                int ret = SEAMS_updateAppToContainer(prereq, new String[] {cur.getString(2)}, container_id, allowCategory, app_type, true);
                Log.d(TAG,"removeAllowCategoryOfPrereq "+primary +"/"+prereq+"/"+container_id+"/"+allowCategory+"/"+ret);
                BBCDBHelper.getInstance(mContext).write_log(TAG, "removeAllowCategoryOfPrereq "+primary +"/"+prereq+"/"+allowCategory+"/"+ret);
            }
            cur.close();
        }

        Log.d(TAG,"removeAllowCategoryOfPrereq END");
    }

    /**
     * Linear exact-match search. A null array gives false, so callers can pass the possibly null
     * result of SEAMS_getPackageNamesFromSEContainer without checking it.
     */
    private boolean findPkg(String[] strArray, String pkgName) {
        if (strArray != null ) {
            for (String defaultPkg : strArray) {
                if (defaultPkg.equals(pkgName)) {
                    return true;
                }
            }
        }
        return false;
    }

    // return true, when there is at least one secured app
    private boolean isBBCContainerRequired() {
        boolean ret = false;
        // Secured here means bbc_apps option bits 1 and 16 are both set and isInstalled is 1. A
        // null cursor gives false.
        String sql = "select count(*) from bbc_apps where (option&16)<>0 and (option&1)<>0 and isInstalled=1";
        Cursor cur = BBCDBHelper.getInstance(mContext).query(sql);
        if (cur != null) {
            cur.moveToNext();
            if (cur.getInt(0) > 0) {
                ret = true;
            } else {
                ret = false;
            }

            cur.close();
        }

        return ret;
    }

    // if there is no secured app, removing default shared container, otherwise add default prerequisite apps into shared container and missing prerequisite apps
    private void checkConsistencyForSharedContainer() {
        Log.d(TAG, "checkConsistencyForSharedContainer START");
        int container_id = BBCContainerManager.getBBCContainerId();
        // With a BBC container and at least one secured app, the shared container is ensured and
        // any installed defaultPkgNames entry missing from the database for 501 is added.
        if (BBCHelper.isBBCContainer(container_id) && isBBCContainerRequired()) {

            List<PackageInfo> pkgList = PackageHelper.getInstalledPackages(mContext, 0, container_id);
            if (pkgList != null) {
                createSharedContainer();

                ArrayList<String> pkgNamesInDB = BBCDBHelper.getInstance(mContext).getAppsInSEAMSContainer(501);
                String[] pkgNamesInSeams = SEAMS_getPackageNamesFromSEContainer(501, 5);
                for (PackageInfo pkgInfo : pkgList) {
                    Log.d(TAG, "Installed packages : " + pkgInfo.packageName);
                    // Only defaults without a database row for 501 are handled. If the container
                    // already lists the package, just the row is written; otherwise the full add
                    // runs with option 2.
                    if (findPkg(defaultPkgNames, pkgInfo.packageName) && (pkgNamesInDB == null || !pkgNamesInDB.contains(pkgInfo.packageName))) {
                        if( findPkg(pkgNamesInSeams, pkgInfo.packageName)) {
                            // it is already in seams container, so just add into database.
                            Log.d(TAG, "Already in seams container, just add into DB");
                            BBCDBHelper.getInstance(mContext).addAppToSEAMSContainer(pkgInfo.packageName, 501, SEAMS_getSignatureFromPackage(pkgInfo.packageName), 5, 2);
                        } else {
                            addApptoContainerInternal(pkgInfo.packageName, null, 2);
                        }
                    }
                }
            }
        } else if (!BBCHelper.isBBCContainer(container_id) && !isBBCContainerRequired() &&
                BBCDBHelper.getInstance(mContext).getSEAMSContainerId(null) == 501
                ) {
            // Reached only when there is neither a BBC container nor a secured app and the
            // database maps a null sp_id to 501. The mixed cases change nothing.
            Log.d(TAG, "there is no primary app & bbc container , so remove the shared container");

            removeSEAMSContainer(501);
            BBCDBHelper.getInstance(mContext).execute("delete from seams_container_info where seams_container_id=501");
        }
        Log.d(TAG, "checkConsistencyForSharedContainer END");
    }

    @Override
    public void doConsistencyCheck() {
        final int OPTION_PRIMARY_SHAREDDIR = 16;

        Log.d(TAG,"doConsistencyCheck START");
        checkConsistencyForSharedContainer();

        // remove all non sharable application known as prerequisite for a primary application
        String sql = "select packageName, seams_container_id from seams_apps_info where packageName not in ( select packageName as packageName from bbc_apps where isInstalled=1 and (option&"+OPTION_PRIMARY_SHAREDDIR+")<>0 union  select prerequisite_app as packageName from prereq where isInstalled=1 and (option&"+OPTION_PRIMARY_SHAREDDIR+")<>0) and (option&2) = 0";
        // Selects rows with option bit 2 clear whose package is neither an installed bbc_apps
        // entry with bit 16 nor an installed prereq entry with bit 16. Rows with bit 2 set are
        // never removed by this step.
        Cursor cursor = BBCDBHelper.getInstance(mContext).query(sql);
        if (cursor != null) {
            while(cursor.moveToNext()) {
                // Only rows whose container passes isBBCContainer are removed; the rest are logged
                // and kept.
                if (isBBCContainer(cursor.getInt(1))) {
                    removeAppfromContainer(cursor.getString(0));
                } else {
                    Log.d(TAG, "is not BBC container : "+cursor.getInt(1)+"/"+cursor.getString(0));
                }
            }
            cursor.close();
        }

        // add all of app known as prerequisite to shared directory
        sql = "select packageName as packageName from bbc_apps where isInstalled=1 and (option&1)<>0 and (option&"+OPTION_PRIMARY_SHAREDDIR+")<>0 and packageName not in (select packageName from seams_apps_info) union  select prerequisite_app as packageName from prereq where isInstalled=1 and prerequisite_app not in (select packageName from seams_apps_info) and packageName in (select packageName from bbc_apps where (option&1)<>0 and (option&"+OPTION_PRIMARY_SHAREDDIR+")<>0 and isInstalled=1)";
        // Collects installed primaries with bits 1 and 16 that have no row, plus installed
        // prerequisites with no row whose primary is installed with bits 1 and 16.
        // addApptoContainer then decides each package's role again.
        cursor = BBCDBHelper.getInstance(mContext).query(sql);
        if (cursor != null) {
            while(cursor.moveToNext()) {
                addApptoContainer(cursor.getString(0));
            }
            cursor.close();
        }

        // remove empty secured containers
        sql = "select seams_container_id from seams_container_info where seams_container_id not in ( select seams_container_id from seams_apps_info)";
        // Containers recorded in seams_container_info with no app rows are deleted on both sides.
        cursor = BBCDBHelper.getInstance(mContext).query(sql);
        if (cursor != null) {
            while(cursor.moveToNext()) {
                if (isBBCContainer(cursor.getInt(0))) {
                    removeSEAMSContainer(cursor.getInt(0));
                    BBCDBHelper.getInstance(mContext).execute("delete from seams_container_info where seams_container_id="+cursor.getInt(0));
                }
            }
            cursor.close();
        }

        // For container-side ids that pass isBBCContainer, a container missing from the database
        // is torn down whole. For a known container, each package the container lists but the
        // database does not is removed on its own.
        int [] ids = SEAMS_getSEContainerIDs();
        ArrayList<Integer> ids_db = BBCDBHelper.getInstance(mContext).getSEAMSContainers();
        // A null id array from the container side skips this whole stage.
        if (ids != null) {
            for (int id : ids) {
                Log.d(TAG,"doConsistencyCheck seams container : " + id);

                if (!isBBCContainer(id)) {
                    Log.d(TAG, "skip, is not BASIC type : " + id);
                    continue;
                }

                if (ids_db == null || !ids_db.contains(id)) {
                    Log.d(TAG, "SEAMSContainer id: " + id + " does not exist in db, so remove it");
                    removeSEAMSContainer(id);
                    continue;
                }

                ArrayList<String> pkgNamesInDB = BBCDBHelper.getInstance(mContext).getAppsInSEAMSContainer(id);

                String[] pkgNames = SEAMS_getPackageNamesFromSEContainer(id, 5);
                if (pkgNames != null) {
                    for (String pkgName : pkgNames) {
                        Log.d(TAG, "doConsistencyCheck package in seamscontainer BBC_SECURED_APPTYPE : " + pkgName);
                        if (pkgNamesInDB == null || !pkgNamesInDB.contains(pkgName)) {
                            // No database row exists for these packages, so the signature comes
                            // from SEAMS_getSignatureFromMac.
                            SEAMS_removeAppFromContainer(pkgName, new String[] {SEAMS_getSignatureFromMac(pkgName)}, id, 5);
                        }
                    }
                }
            }
        } else {
            Log.d(TAG, "no seams containers");
        }

        Log.d(TAG, "doConsistencyCheck END");
    }
}
