/*
 * Keeps per-sp_id SEAMS containers in step with the seams_container_info and seams_apps_info
 * tables. An app goes in as type 3 into the container of its own sp_id, or as type 4 into the
 * container of each sp_id whose app lists it as a prerequisite. Containers are created on first
 * use and seeded with defaultPkgNames. Those packages are stored with option 2, so the cleanup
 * queries, which filter on (option&2)=0, never select them. doConsistencyCheck prunes the tables
 * to what the platform reports, removes stale apps, adds missing ones, drops empty containers,
 * then purges platform entries the tables no longer list.
 */
package com.samsung.android.bbc.bbcagent.seandroidmanager;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.utils.Log;

import java.util.ArrayList;

public class SEAMSManagerKnoxT extends SEAMSManager {

    /**
     * Seeded into a container right after createSEAMSContainer returns a positive id, as type 4
     * with option 2. The array is static and not final, so a change to it affects every container
     * created later.
     */
    static String[] defaultPkgNames = { "com.google.android.gms",
        "com.android.vending", "com.google.android.gsf"
       };

    public SEAMSManagerKnoxT(Context context) {
        super(context);
    }

    /**
     * Returns true only when the platform accepted the app and its row was stored. The container
     * id is looked up by sp_id, and a negative id means none is recorded, so one is created and
     * seeded. Only a positive id goes on to the add call, so a stored or created id of 0 ends in
     * the creation-failed log. The app is registered with a one-element certificate array holding
     * the signature read from its installed package.
     */
    private boolean addApptoContainerInternal(String packageName, String sp_id,
            int app_type, int option) {
        int ret = -1;
        int container_id = 0;
        boolean result = false;

        String signature = SEAMS_getSignatureFromPackage(packageName);
        String certificates[] = new String[] {
            signature
            };

        container_id = BBCDBHelper.getInstance(mContext).getSEAMSContainerId(sp_id);

        if (container_id < 0) {
            container_id = createSEAMSContainer(sp_id);
            // add the default packages to container
            if (container_id > 0) {
                addDefaultPackages(container_id);
            }
        }

        if (container_id > 0) {
            ret = SEAMS_addAppToContainer(packageName, certificates, container_id,
                                          app_type);
            // A return of 0 and a return of -9 both count as success, so the row is written in
            // either case and the caller is told it worked.
            if (ret == 0 || ret == -9) {
                BBCDBHelper.getInstance(mContext).addAppToSEAMSContainer(packageName,
                    container_id, signature, app_type, option);
                result = true;
            } else {
                Log.d("SEAMSManagerKnoxT", "addAppToContainer failed " + ret);
            }
        } else {
            Log.d("SEAMSManagerKnoxT", "SEAMS container creation failed");
        }

        // Written on every path. ret stays -1 when no add call was made, and container_id shows
        // the id that was looked up or created.
        BBCDBHelper.getInstance(mContext).write_log("SEAMSManagerKnoxT", "addApptoContainerInternal END "
                + packageName + "/" + sp_id + "/" + container_id + "/" + app_type + "/" + ret
                + "/" + result);
        return result;
    }

    /**
     * Returns true at once when a type 3 row for the package already exists. Otherwise a package
     * with its own primary sp_id goes in as type 3, and any other package goes in as type 4 for
     * each sp_id the prerequisite query finds. In that loop result is overwritten on each pass, so
     * it reflects only the last sp_id, and it stays false when no rows match.
     */
    @Override
    public boolean addApptoContainer(String packageName) {
        boolean result = false;
        Log.d("SEAMSManagerKnoxT", "addApptoContainer START");

        // Checking whether the app is already added in seamscontainer as a secured app
        Cursor cur = BBCDBHelper.getInstance(mContext).query("select count(*) from seams_apps_info where"
                 +" app_type=3 and packageName=" + DatabaseUtils.sqlEscapeString(packageName));
        if (cur != null) {
            // count(*) always yields exactly one row, so the result of moveToNext is not checked
            // before reading column 0.
            cur.moveToNext();
            if (cur.getInt(0) > 0) {
                Log.d("SEAMSManagerKnoxT", "addApptoContainer skip, already belongs to seamscontainer : " + packageName);
                cur.close();
                return true;
            }
            cur.close();
        }

        String sp_id = BBCDBHelper.getInstance(mContext).getPrimaryAppSpId(packageName);
        if (sp_id != null) {
            result = addApptoContainerInternal(packageName, sp_id, 3, 0);
        } else {
            // Selects the sp_id of each bbc_apps entry that has option bit 1 set, has bit 16 clear
            // and lists this package as a prerequisite_app. The name is escaped with
            // sqlEscapeString before being spliced in. For example, with two such entries for
            // sp_ids A and B, the package is added to both containers, and the method returns
            // whatever the later of the two calls returned.
            cur = BBCDBHelper.getInstance(mContext).query("select sp_id from bbc_apps where"
             +" (option&1)<>0 and (option&16)=0"
             +" and packageName in (select packageName from prereq where prerequisite_app="
             + DatabaseUtils.sqlEscapeString(packageName) + ")");
            if (cur != null) {
                while (cur.moveToNext()) {
                    result = addApptoContainerInternal(packageName, cur.getString(0),
                                                       4, 0);
                }
                cur.close();
            }
        }

        Log.d("SEAMSManagerKnoxT", "addApptoContainer END "+result);
        return result;
    }

    /**
     * Removes every type 3 package and then every type 4 package the platform reports for the
     * container, then removes the container itself. Each removal uses the signature the platform
     * holds, from SEAMS_getSignatureFromMac, not the installed package's. The counts grow on each
     * attempt whatever it returns. The seams tables are not touched here; doConsistencyCheck
     * deletes the container row itself after calling this.
     */
    @Override
    protected void removeSEAMSContainer(int container_id) {
        int count_3 = 0;
        int count_4 = 0;
        Log.d("SEAMSManagerKnoxT", "removeSEAMSContainer START");
        String[] pkgNames = SEAMS_getPackageNamesFromSEContainer(container_id, 3);
        if (pkgNames != null) {
            for (String pkgName : pkgNames) {
                int ret = SEAMS_removeAppFromContainer(pkgName, new String[]{SEAMS_getSignatureFromMac(pkgName)},
                        container_id, 3);
                Log.d("SEAMSManagerKnoxT", "remove app : " + pkgName + "/" + ret);
                count_3++;
            }
        } else {
            Log.d("SEAMSManagerKnoxT", "there is no apps in container : " + container_id + "/"
                    + 3);
        }

        pkgNames = SEAMS_getPackageNamesFromSEContainer(container_id, 4);
        if (pkgNames != null) {
            for (String pkgName : pkgNames) {
                int ret = SEAMS_removeAppFromContainer(pkgName, new String[]{SEAMS_getSignatureFromMac(pkgName)},
                        container_id, 4);
                Log.d("SEAMSManagerKnoxT", "remove app : " + pkgName + "/" + ret);
                count_4++;
            }
        } else {
            Log.d("SEAMSManagerKnoxT", "there is no apps in container : " + container_id + "/"
                    + 4);
        }
        int ret_code = SEAMS_removeSEContainer(container_id);
        BBCDBHelper.getInstance(mContext).write_log("SEAMSManagerKnoxT", "removeSEAMSContainer "
                + container_id + "/ ret:" + ret_code
                + "/ cnt type 3:" + count_3 + "/ cnt type 4:" + count_4);
    }

    /**
     * Reports success without creating anything.
     */
    @Override
    protected boolean createSharedContainer() {
        Log.d("SEAMSManagerKnoxT", "createSharedContainer skiped, not supported");
        return true;
    }

    /**
     * Each package is registered as type 4 with the signature of its installed package and stored
     * with option 2. A failure for one package is only logged and the loop moves on, so the
     * container may end up holding only some of the defaults.
     */
    private void addDefaultPackages(int container_id) {
        Log.d("SEAMSManagerKnoxT", "addDefaultPackages START");
        // now inserting default packages into this container.
        for (String pkgName : defaultPkgNames) {
            String signature = SEAMS_getSignatureFromPackage(pkgName);
            String certificates[] = new String[] { signature
               };

            int ret = SEAMS_addAppToContainer(pkgName, certificates, container_id,
                                          4);
            if (ret == 0 || ret == -9) {
                BBCDBHelper.getInstance(mContext).addAppToSEAMSContainer(pkgName,
                    container_id, signature, 4, 2);
            } else {
                Log.d("SEAMSManagerKnoxT", "addAppToContainer failed "+pkgName+" : " + ret);
            }
        }
        Log.d("SEAMSManagerKnoxT", "addDefaultPackages END");
    }

    /**
     * Delegates to the inherited three-argument overload, passing 1 and -1 as the remaining
     * arguments.
     */
    @Override
    public boolean removeAppfromContainer(String packageName) {
        return removeAppfromContainer(packageName, 1, -1);
    }

    /**
     * Both passes select only rows whose option lacks bit 2, so the defaults seeded by
     * addDefaultPackages are never removed here. Removal also happens only in containers that
     * isGenericContainer accepts; rows in other containers are just logged.
     */
    private void removeUselessPackages() {
        Log.d("SEAMSManagerKnoxT", "removeUselessPackages START");

        //Removing GENERIC_SECURED_APPTYPE packages from seamscontainer which are not installed
        String sql =
            "select packageName, seams_container_id" +
            " from seams_apps_info where app_type=3 and packageName not in (" +
            " select packageName from bbc_apps where isInstalled=1 and (option&1)<>0" +
            " and (launch_state<>1 or (option&4)<>0)) and (option&2) = 0";
        // Selects type 3 rows whose package is no longer an installed bbc_apps entry with bit 1
        // set and with either a launch_state other than 1 or bit 4 set.
        Cursor cursor = BBCDBHelper.getInstance(mContext).query(sql);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isGenericContainer(cursor.getInt(1))) {
                    removeAppfromContainer(cursor.getString(0), 1, cursor.getInt(1));
                } else {
                    Log.d("SEAMSManagerKnoxT", "is not KNOX T container : " + cursor.getInt(1) + "/"
                            + cursor.getString(0));
                }
            }
            cursor.close();
        }

        //Removing GENERIC_TRUSTED_APPTYPE packages from seamscontainer only when there is no reference
        sql = "select packageName, seams_container_id from seams_apps_info tb1 where "
            + " app_type=4 and (option&2) = 0 and not exists"
            + " ( select 1 from bbc_apps t1, prereq t2, seams_container_info t3 where "
            + "t1.packageName=t2.packageName and t1.sp_id=t3.sp_id and (t1.option&1)<>0"
            + " and (t1.option&16)=0 and (t1.option&1)<>0 and ((t1.option&4)<>0"
            + "  or launch_state<>1) and tb1.packageName=t2.prerequisite_app" +
              " and tb1.seams_container_id=t3.seams_container_id)";
        // A type 4 row stays while at least one eligible bbc_apps entry, whose sp_id owns the same
        // container, lists the package as a prerequisite. Once the last such reference is gone,
        // the row is selected and the package removed.
        cursor = BBCDBHelper.getInstance(mContext).query(sql);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isGenericContainer(cursor.getInt(1))) {
                    removeAppfromContainer(cursor.getString(0), 1, cursor.getInt(1));
                } else {
                    Log.d("SEAMSManagerKnoxT", "is not KNOX T container : " + cursor.getInt(1) + "/"
                            + cursor.getString(0));
                }
            }
            cursor.close();
        }
        Log.d("SEAMSManagerKnoxT", "removeUselessPackages END");
    }

    /**
     * Mirrors removeUselessPackages. Eligible installed apps with no type 3 row go through
     * addApptoContainer, which picks type 3 or type 4 itself. Installed prerequisite apps missing
     * from a container that belongs to the dependent app's sp_id are added there as type 4.
     */
    private void addMissedPackages() {
        Log.d("SEAMSManagerKnoxT", "addMissedPackages START");

        //Checking whether any GENERIC_SECURED_APPTYPE are missed in seamscontainer
        String sql = "select packageName from bbc_apps where isInstalled=1 and (option&1)<>0" +
            " and (option&16)=0" +
            " and (launch_state<>1 or (option&4)<>0) and (option&1) <> 0"
            + " and packageName not in (select packageName from seams_apps_info where app_type=3)";
        Cursor cursor = BBCDBHelper.getInstance(mContext).query(sql);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                addApptoContainer(cursor.getString(0));
            }
            cursor.close();
        }

        Log.d("SEAMSManagerKnoxT", "addMissedPackages prerequisite apps");
        //Checking whether any GENERIC_TRUSTED_APPTYPE packages are missed in seamscontainer
        sql = " select t2.prerequisite_app, t1.sp_id" +
            " from bbc_apps t1, prereq t2, seams_container_info t3 where " +
            "t1.packageName=t2.packageName and t1.sp_id=t3.sp_id and (t1.option&1)<>0" +
            " and (t1.option&16)=0" +
            " and t2.isInstalled=1 and (t1.option&1)<>0"
            + " and ((t1.option&4)<>0"
            + "  or launch_state<>1)"
            + " and not exists ( select 1 from seams_apps_info tb1 where "
            + " app_type=4" +
            " and (option&2) = 0 and tb1.packageName=t2.prerequisite_app" +
            " and tb1.seams_container_id=t3.seams_container_id)";
        // The join with seams_container_info limits this pass to sp_ids that already have a
        // container row, and each missing pair is added directly as type 4.
        cursor = BBCDBHelper.getInstance(mContext).query(sql);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                addApptoContainerInternal(cursor.getString(0), cursor.getString(1),
                                          4, 0);
            }
            cursor.close();
        }
        Log.d("SEAMSManagerKnoxT", "addMissedPackages END");
    }

    /**
     * Runs in four stages whose order matters. First the tables are pruned to the platform's view,
     * so the remove and add passes work from rows that match real container contents. Then empty
     * containers are dropped. Last, the platform is read again, and containers and apps the
     * updated tables do not list are removed from it.
     */
    @Override
    public void doConsistencyCheck() {
        Log.d("SEAMSManagerKnoxT", "doConsistencyCheck START");

        int[] ids = SEAMS_getSEContainerIDs();
        if (ids != null) {
            String ids_string = BBCDBHelper.getIntArrayString(ids);
            BBCDBHelper.getInstance(mContext).write_log("SEAMSManagerKnoxT",
                    "SEAMS Containers created : " + ids_string);
            // Only ids from 201 to 500 are pruned, so rows outside that range are left alone. The
            // string built by getIntArrayString is spliced in as the list after "not in".
            BBCDBHelper.getInstance(mContext).execute("delete from seams_container_info where"
               + " seams_container_id>=201"
               + " and seams_container_id<=500"
               + " and seams_container_id not in " + ids_string);

            for (int id : ids) {
                String[] pkgNames = SEAMS_getPackageNamesFromSEContainer(id, 3);
                ids_string = BBCDBHelper.getStringArrayString(pkgNames);
                BBCDBHelper.getInstance(mContext).write_log("SEAMSManagerKnoxT","SEAMS packages in container "
                                + id + ":3"
                                + "/" + ids_string);
                // Drops type 3 rows for this container that the platform no longer reports; type 4
                // rows are pruned the same way just below.
                BBCDBHelper.getInstance(mContext).execute("delete from seams_apps_info"
                               + " where seams_container_id=" + id + " and app_type=3"
                               + " and packageName not in " + ids_string);

                ids_string = BBCDBHelper.getStringArrayString(SEAMS_getPackageNamesFromSEContainer(id, 4));
                BBCDBHelper.getInstance(mContext).write_log("SEAMSManagerKnoxT","SEAMS packages in container "
                                + id + ":4"
                                + "/" + ids_string);
                BBCDBHelper.getInstance(mContext).execute("delete from seams_apps_info"
                           + " where seams_container_id=" + id + " and app_type=4"
                           + " and packageName not in " + ids_string);
            }
        } else {
            // When the platform returns no container list, every row in the 201 to 500 range is
            // removed.
            BBCDBHelper.getInstance(mContext).execute("delete from seams_container_info"
              + " where seams_container_id>=201"
              + " and seams_container_id<=500");
        }

        // Removal runs before addition, and both work against the tables just pruned.
        removeUselessPackages();
        addMissedPackages();

        //Removing empty seamscontainer from the db which are not having any apps
        String sql =
              "select seams_container_id" +
              " from seams_container_info where seams_container_id not in ("
              + " select seams_container_id from seams_apps_info)";
        // A container with no rows in seams_apps_info is removed from the platform and then from
        // seams_container_info. This happens only when isGenericContainer accepts its id; other
        // empty containers keep their row.
        Cursor cursor = BBCDBHelper.getInstance(mContext).query(sql);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isGenericContainer(cursor.getInt(0))) {
                    removeSEAMSContainer(cursor.getInt(0));
                    BBCDBHelper.getInstance(mContext).execute("delete from seams_container_info" +
                           " where seams_container_id=" + cursor.getInt(0));
                }
            }
            cursor.close();
        }

        // Read again because the stages above may have created or removed containers.
        ids = SEAMS_getSEContainerIDs();
        ArrayList<Integer> ids_db = BBCDBHelper.getInstance(mContext).getSEAMSContainers();

        if (ids != null) {
            for (int id : ids) {
                ArrayList<String> pkgNamesInDB = null;
                String[] pkgNames = null;

                Log.d("SEAMSManagerKnoxT", "doConsistencyCheck seams container : " + id);

                if (!isGenericContainer(id)) {
                    Log.d("SEAMSManagerKnoxT", "skip, is not KNOX T type : " + id);
                    continue;
                }

                // A platform container that has no table row is emptied and removed, and nothing
                // more is checked for it.
                if (ids_db == null || !ids_db.contains(id)) {
                    Log.d("SEAMSManagerKnoxT", "SEAMSContainer id: " + id + " does not exist in db, so remove it");
                    removeSEAMSContainer(id);
                    continue;
                }

                // Membership is checked by name only, against all packages recorded for the
                // container. A package recorded under either type therefore keeps its platform
                // entry under both types.
                pkgNamesInDB = BBCDBHelper.getInstance(mContext).getAppsInSEAMSContainer(id);

                pkgNames = SEAMS_getPackageNamesFromSEContainer(id, 3);
                if (pkgNames != null) {
                    for (String pkgName : pkgNames) {
                        if (pkgNamesInDB == null || !pkgNamesInDB.contains(pkgName)) {
                            SEAMS_removeAppFromContainer(pkgName, new String[]{SEAMS_getSignatureFromMac(pkgName)},
                                    id, 3);
                            Log.d("SEAMSManagerKnoxT",
                                    "doConsistencyCheck remove package in seamscontainer "
                                            + "GENERIC_SECURED_APPTYPE : " + pkgName);
                        }
                    }
                }

                pkgNames = SEAMS_getPackageNamesFromSEContainer(id, 4);
                if (pkgNames != null) {
                    for (String pkgName : pkgNames) {
                        if (pkgNamesInDB == null || !pkgNamesInDB.contains(pkgName)) {
                            SEAMS_removeAppFromContainer(pkgName, new String[]{SEAMS_getSignatureFromMac(pkgName)},
                                    id, 4);
                            Log.d("SEAMSManagerKnoxT",
                                "doConsistencyCheck remove package in seamscontainer "
                                        + "GENERIC_TRUSTED_APPTYPE : " + pkgName);
                        }
                    }
                }
            }
        }

        Log.d("SEAMSManagerKnoxT", "doConsistencyCheck END");
    }
}
