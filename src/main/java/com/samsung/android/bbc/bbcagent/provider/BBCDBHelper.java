/*
 * Keeps the agent's registered apps, their prerequisite apps, container groupings, numbered global
 * settings, usage counters and a rolling debug log in one local SQLite database, and answers
 * status checks over them. getInstance creates one shared object under a lock and opens the
 * database, and every instance method then runs through that single writable handle. Most checks
 * fetch one column of a package's bbc_apps row through getInt and test bits of its option column
 * (1, 4, 16, 128) or compare launch_state, isInstalled and isAuthenticated with fixed values.
 * Global settings are read once into in-memory maps and then served from them, and
 * setGlobalProperty updates the table and the int map together.
 */
package com.samsung.android.bbc.bbcagent.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbc.bbcagent.utils.MapDifference;
import com.samsung.android.bbc.bbcagent.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The constructor is private, so an instance comes only from getInstance, which also calls open;
 * every instance method uses mDb, so open must have run first.
 */
public class BBCDBHelper {

    private static final String TAG = "BBCDbHelper";
    private final Context mContext;
    /**
     * Created lazily in getInstance and never cleared, so the first caller's application context
     * is the one kept for the process.
     */
    private static BBCDBHelper instance = null;
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    /**
     * String cache of bbc_global_property keyed by _id, filled only by loadGlobalProperty;
     * setGlobalProperty does not touch it.
     */
    private SparseArray<String> sGlobalProperty = null;
    /**
     * Int cache of bbc_global_property; null means not yet loaded, and getGlobalPropertyInt and
     * setGlobalProperty load it on first use.
     */
    private SparseIntArray iGlobalProperty = null;

    /**
     * Counts write_log inserts for the whole process; every twentieth one also prunes old rows.
     */
    private static int log_write_cnt = 0;
    /**
     * Guards only the lazy creation in getInstance; the query methods take no lock.
     */
    private static Object lock = new Object();

    /**
     * One row per container id with its sp_id; a delete from this table fires
     * tr_secontainer_deleted, which removes the container's apps.
     */
    static String CREATE_SEAMS_CONTAINER_INFO =
            "CREATE TABLE seams_container_info ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "seams_container_id INTEGER not null, "
                    + "sp_id TEXT, "
                    + "option INTEGER default 0, "
                    + "log_time TEXT default(datetime('now','localtime')))";

    /**
     * Apps grouped under a container id; rows are removed one by one in
     * removeAppFromSEAMSContainer or all together through the trigger.
     */
    static String CREATE_SEAMS_APPS_INFO =
            "CREATE TABLE seams_apps_info ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "packageName TEXT not null, "
                    + "app_type INTEGER not null, "
                    + "seams_container_id INTEGER not null, "
                    + "certificate TEXT, "
                    + "option INTEGER default 0, "
                    + "log_time TEXT default(datetime('now','localtime')))";

    /**
     * log_date holds epoch seconds so write_log can prune with integer arithmetic, while log_time
     * holds local time as text.
     */
    static String CREATE_LOG_TABLE =
            "CREATE TABLE debug_logs ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "log_time TEXT default(datetime('now','localtime')), "
                    + "log_date INTEGER default(strftime('%s','now')), " // seconds since 1970-01-01 00:00:00
                    + "log TEXT)";

    /**
     * _id is the property id itself and has no AUTOINCREMENT, so insert or replace in
     * setGlobalProperty keeps exactly one row per id.
     */
    static String CREATE_GLOBAL_PROPERTY_TABLE =
            "CREATE TABLE bbc_global_property ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "property_int INTEGER default 0, "
                    + "property_string TEXT, "
                    + "log_time TEXT default(datetime('now','localtime')))";

    /**
     * updateUsageSPInfo uses the rows with type 1 and treats data1 as a per-sp counter.
     */
    static String CREATE_SP_INFO_TABLE =
            "CREATE TABLE sp_info ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "sp_id TEXT not null, "
                    + "type INTEGER not null, "
                    + "data1 INTEGER default 0, "
                    + "data2 INTEGER default 0, "
                    + "data3 TEXT, "
                    + "data4 TEXT)";

    /**
     * Runs before each container row is deleted and removes every seams_apps_info row with the
     * same container id, so removeSEAMSContainer also empties that container.
     */
    static String CREATE_TR1 = "create trigger tr_secontainer_deleted before delete on seams_container_info begin delete from seams_apps_info where seams_container_id=OLD.seams_container_id; end;";

    /**
     * Column order matters: the readers take index 0 as the prerequisite app and index 1 as its
     * public key.
     */
    private static final String[] PREQ_PROJECTION = new String[] {
            "prerequisite_app",
            "public_key"
    };

    /**
     * Drops every table and the trigger; IF EXISTS lets it succeed on a database where some of
     * them were never created, as during an upgrade from an old layout.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS bbc_apps");
        db.execSQL("DROP TABLE IF EXISTS prereq");
        db.execSQL("DROP TABLE IF EXISTS seams_container_info");
        db.execSQL("DROP TABLE IF EXISTS seams_apps_info");
        db.execSQL("DROP TABLE IF EXISTS debug_logs");
        db.execSQL("DROP TABLE IF EXISTS bbc_global_property");
        db.execSQL("DROP TABLE IF EXISTS sp_info");
        db.execSQL("DROP TRIGGER IF EXISTS tr_secontainer_deleted");
    }

    /**
     * Builds the full schema: bbc_apps and prereq inline, then the shared statements, with the
     * trigger last because it refers to both seams tables. onCreate runs it on a new file, and
     * onUpgrade runs it after dropTable.
     */
    public static void createTable(SQLiteDatabase db) {
        Log.d(TAG, "createTable() START");
        // packageName is UNIQUE, so addBBC for a package that already has a row fails the insert;
        // bbc_type starts at -1, which the type checks treat as not yet set.
        db.execSQL("CREATE TABLE bbc_apps ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "packageName TEXT UNIQUE,"
                + "sp_id TEXT, "
                + "public_key TEXT, "
                + "isInstalled INTEGER default 0, "
                + "isAuthenticated INTEGER default 0, "
                + "bbc_type INTEGER default -1, "
                + "launch_state INTEGER default 0, "
                + "isRegister INTEGER  default 0, "
                + "option INTEGER default 0, "
                + "log_time TEXT default(datetime('now','localtime')))"
        );

        db.execSQL("CREATE TABLE prereq (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "packageName TEXT, " +
                "prerequisite_app TEXT, " +
                "public_key TEXT ," +
                "option INTEGER default 0, " +
                "isInstalled INTEGER default 0)");

        db.execSQL(CREATE_SEAMS_CONTAINER_INFO);

        db.execSQL(CREATE_SEAMS_APPS_INFO);

        db.execSQL(CREATE_LOG_TABLE);

        db.execSQL(CREATE_GLOBAL_PROPERTY_TABLE);

        db.execSQL(CREATE_SP_INFO_TABLE);

        db.execSQL(CREATE_TR1);
    }

    private BBCDBHelper(Context ctx) {
        mContext = ctx;
    }

    /**
     * getWritableDatabase creates or upgrades the file on first use through
     * DatabaseHelper.onCreate or onUpgrade, and it throws if the database cannot be opened.
     */
    public BBCDBHelper open() throws SQLException {
        mDbHelper = new DatabaseHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Keeps the application context rather than the caller's; once the instance exists, the
     * context argument of later calls is ignored.
     */
    public static BBCDBHelper getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new BBCDBHelper(context.getApplicationContext());
                instance.open();
            }
        }
        return instance;
    }

    /**
     * Sets only packageName, public_key and option, so the status columns take their defaults
     * (isInstalled 0, isAuthenticated 0, bbc_type -1). Returns the new row id, or -1 if the insert
     * fails, for example on a duplicate packageName.
     */
    public long addBBC(String addedPackage, String public_key, int option) {
        ContentValues cv = new ContentValues();

        cv.put("packageName", addedPackage);
        cv.put("public_key", public_key);
        cv.put("option", option);

        return mDb.insert("bbc_apps", null, cv);
    }

    /**
     * Converts through String.valueOf, so a null value becomes the text "null" and matches a
     * package literally named that rather than failing.
     */
    private static String[] whereArgs(String... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * True when at least one bbc_apps row has this exact package name; the cursor is closed on
     * both paths.
     */
    public boolean isExistPackage(String pack) {
        boolean retVal = false;
        Cursor c = mDb.query("bbc_apps",
                new String[] {"packageName"},
                "packageName=?",
                whereArgs(pack), null, null, null);
        if (c != null && c.getCount() > 0)
            retVal = true;
        if (c != null)
            c.close();
        return retVal;
    }

    /**
     * Removes the package's prerequisite rows first and then its own row; the return value counts
     * only bbc_apps rows, so it is 0 when the package was not registered even if prereq rows were
     * deleted.
     */
    public long delBBC(String pack) {
        mDb.delete("prereq", "packageName=?", whereArgs(pack));

        return mDb.delete("bbc_apps",
                "packageName=?", whereArgs(pack));
    }

    /**
     * field is used directly as the column name; returns the number of rows changed, which is 0
     * when the package has no row.
     */
    public long updateBBCDB(String packageName, int val, String field) {
        ContentValues cv = new ContentValues();
        cv.put(field, val);
        long ret = mDb.update("bbc_apps", cv,
                "packageName=?", new String[] { packageName });
        Log.d(TAG, "updateBBCDB " + packageName + "/ " + field + "=" + val + "/" + ret);
        return ret;
    }

    /**
     * Same as the int overload but stores a text value in the named column.
     */
    public long updateBBCDB(String packageName, String val, String field) {
        ContentValues cv = new ContentValues();
        cv.put(field, val);
        long ret = mDb.update("bbc_apps", cv,
                "packageName=?", new String[] { packageName });
        Log.d(TAG, "updateBBCDB " + packageName + "/ " + field + "=" + val + "/" + ret);
        return ret;
    }

    /**
     * Returns 0 for an unknown package. The code elsewhere treats 1 as authenticated, -1 and 0 as
     * needing authentication, and -2 as unusable (isUselessContainer).
     */
    public int getAuthenticatedStatus(String pack) {
        return getInt(pack, "isAuthenticated", 0);
    }

    /**
     * Default -1 makes an unknown package report false; only a stored 1 counts.
     */
    public boolean isInstalled(String pack) {
        return (getInt(pack, "isInstalled", -1) == 1);
    }

    /**
     * Adds two counts: installed rows for the package itself and installed prerequisite rows
     * naming it. For example, 0 primary rows plus 2 prerequisite rows gives 2, so the result is
     * true.
     */
    public boolean isAppInstalled(String pkgName) {
        int cnt = 0;
        String sql = "select t1.cnt+t2.cnt as 'cnt' from " +
                "(select count(*) as 'cnt' from bbc_apps where isInstalled=1 AND packageName=?) t1, " +
                "(select count(*) as 'cnt' from prereq where isInstalled=1 AND prerequisite_app=?) t2";
        Cursor c = mDb.rawQuery(sql, whereArgs(pkgName, pkgName));
        if (c != null) {
            // The aggregate subqueries always return one row, so the first moveToNext lands on it.
            c.moveToNext();
            cnt = c.getInt(0);
            c.close();
        }
        Log.d(TAG, "isAppInstalled END " + pkgName + " / " + cnt);
        return cnt > 0;
    }

    /**
     * Bit 16 of option picks which rows change: with isKnoxContainer true only rows with that bit
     * set are updated, otherwise only rows with it clear. Both tables are updated, and the result
     * is always true.
     */
    public boolean updateAppInstallState(String pkgName, int state, boolean isKnoxContainer) {
        String where_1, where_2;
        if (isKnoxContainer) {
            where_1 = " and (option&16)<>0";
            where_2 = " and (option&16)<>0";
        } else {
            where_1 = " and (option&16)=0";
            where_2 = " and (option&16)=0";
        }
        // state is an int, so it is written into the SQL as a number; the package name is still
        // bound as a parameter.
        String sql_bbc_apps = "update bbc_apps set isInstalled=" + state + " where packageName=?" + where_1;
        String sql_prereq_apps = "update prereq set isInstalled=" + state + " where prerequisite_app=?" + where_2;
        mDb.execSQL(sql_bbc_apps, whereArgs(pkgName));
        mDb.execSQL(sql_prereq_apps, whereArgs(pkgName));
        return true;
    }

    /**
     * -1 means either no row or a row whose type was never set.
     */
    public int getBBCType(String pack) {
        return getInt(pack, "bbc_type", -1);
    }

    /**
     * Works only for an authenticated primary (isAuthenticated 1) and returns -1 otherwise. It
     * compares the stored prerequisite map with the new one through MapDifference, then deletes
     * the keys from getDeleted, inserts the keys from getAdded and updates the keys from
     * getChanged. It returns 0 on success.
     */
    public long resetPrerequisiteApps(String pkgName, Map<String, String> apps, int option) {
        long ret;
        if (getAuthenticatedStatus(pkgName) != 1) {
            Log.d(TAG, "resetPrerequisiteApps skip because of not authenticated ");
            ret = -1;
        } else {
            HashMap<String, String> current = getPrerequisiteApps(pkgName);
            MapDifference<String, String> diff =
                    new MapDifference<>(current, apps);

            // All three passes run in one transaction; if any statement throws, endTransaction
            // runs without setTransactionSuccessful and every change is rolled back.
            mDb.beginTransaction();
            try {
                Set<String> deleted = diff.getDeleted();
                Iterator<String> iterator = deleted.iterator();

                while (iterator.hasNext()) {
                    String prereqApp = iterator.next();
                    String[] selectionargs = new String[]{ pkgName, prereqApp };
                    mDb.delete("prereq", "packageName=? AND prerequisite_app=?", selectionargs);
                }

                Set<String> added = diff.getAdded();
                iterator = added.iterator();

                while (iterator.hasNext()) {
                    String prereqApp = iterator.next();
                    ContentValues cv = new ContentValues();
                    cv.put("packageName", pkgName);
                    cv.put("prerequisite_app", prereqApp);
                    // The public key comes from the new map, and option is applied only to added
                    // and changed rows, so unchanged rows keep their old option.
                    cv.put("public_key", apps.get(prereqApp));
                    cv.put("option", option);

                    mDb.insert("prereq", null, cv);
                }

                Set<String> changed = diff.getChanged();
                iterator = changed.iterator();

                while (iterator.hasNext()) {
                    String prereqApp = iterator.next();
                    ContentValues cv = new ContentValues();
                    cv.put("packageName", pkgName);
                    cv.put("prerequisite_app", prereqApp);
                    cv.put("public_key", apps.get(prereqApp));
                    cv.put("option", option);
                    String[] selectionargs = new String[]{ pkgName, prereqApp };

                    // The update also rewrites packageName and prerequisite_app with the same
                    // values; only public_key and option actually change.
                    mDb.update("prereq", cv, "packageName=? AND prerequisite_app=?", selectionargs);
                }
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }

            ret = 0;
        }
        return ret;
    }

    /**
     * Applies to every app with option bit 16: marks it not installed and sets launch_state to 1,
     * which the list queries treat as a state to skip.
     */
    public void resetBBCContainerRelatedField() {
        ContentValues cv = new ContentValues();
        cv.put("isInstalled", 0);
        cv.put("launch_state", 1);

        mDb.update("bbc_apps", cv, "option&16 <> 0", null);
    }

    /**
     * Returns an empty map, never null, when the package has no prerequisites; if two rows name
     * the same prerequisite app, the later row's key replaces the earlier.
     */
    public HashMap<String, String> getPrerequisiteApps(String pkgName) {
        HashMap<String, String> apps = new HashMap<>();
        String[] selectionargs = new String[]{ pkgName };
        Cursor c = mDb.query("prereq", PREQ_PROJECTION, "packageName=?", selectionargs, null, null, null);

        while (c.moveToNext()) {
            String app = c.getString(0);
            String publickey = c.getString(1);

            apps.put(app, publickey);
        }

        c.close();
        return apps;
    }

    /**
     * Keys by prerequisite app across all primaries, so an app that is a prerequisite of two
     * packages appears once, with the key of whichever row is read last.
     */
    public HashMap<String, String> getAllPrerequisiteApps() {
        HashMap<String, String> apps = new HashMap<>();

        Cursor c = mDb.query("prereq", PREQ_PROJECTION, null, null, null, null, null);

        while (c.moveToNext()) {
            String app = c.getString(0);
            String publickey = c.getString(1);

            apps.put(app, publickey);
        }

        c.close();
        return apps;
    }

    /**
     * Takes the key from the first matching row only and returns null when the app is not a
     * prerequisite of any package.
     */
    public String getPublicKeyForPrereq(String pkgname) {
        String[] selectionargs = new String[]{ pkgname };
        Cursor c = mDb.query("prereq", PREQ_PROJECTION, "prerequisite_app=?", selectionargs, null, null, null);
        String publickey = null;

        if (c.moveToNext()) {
            publickey = c.getString(1);
        }

        c.close();
        return publickey;
    }

    /**
     * Lists every primary package that names prereqapp as a prerequisite, with one entry per
     * prereq row, so duplicates stay; returns an empty list when there are none.
     */
    public ArrayList<String> getPrimaryForPrereq(String prereqapp) {
        ArrayList<String> res = new ArrayList<>();
        String[] selectionargs = new String[]{ prereqapp };
        final String[] PACKAGENAME = new String[]{
                "packageName"
        };
        Cursor c = mDb.query("prereq", PACKAGENAME, "prerequisite_app=?", selectionargs, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    res.add(c.getString(0));
                } while (c.moveToNext());
            }

            c.close();
        }

        return res;
    }

    /**
     * Selects packages whose launch_state is not 1 and that are either unauthenticated
     * (isAuthenticated -1 or 0) or authenticated but not installed. For example, launch_state 0,
     * isAuthenticated 1, isInstalled 0 is listed. It returns null, not an empty list, when nothing
     * matches, and after an exception it returns whatever was collected so far.
     */
    public ArrayList<String> getNeedAuthenticationNInstallAppList() {
        Cursor c = null;
        ArrayList<String> res = new ArrayList<>();

        try {
            String queryContext =
                    "launch_state<> 1" +
                            " and ((isAuthenticated = -1 or isAuthenticated = 0)" +
                            "  or (isInstalled <> 1 and isAuthenticated =1" +
                            "))";
            c = mDb.query("bbc_apps",
                    new String[]{"packageName"},
                    queryContext, null, null,
                    null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        res.add(c.getString(0));
                    } while (c.moveToNext());
                }else{
                    Log.d(TAG,"No contents");
                    res = null;
                }
            }else{
                Log.d(TAG,"Cursor is null");
                res = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return res;
    }

    /**
     * Selects installed packages whose launch_state is not 1 and whose isRegister is 0 or -1; like
     * the list above, it returns null when nothing matches.
     */
    public ArrayList<String> getNeedRegisterSPAppList() {
        Cursor c = null;
        ArrayList<String> res = new ArrayList<>();
        String queryContext = "(launch_state<> 1" +
                " and isInstalled=1 and ("
                + "isRegister =0"
                + " or isRegister =-1 )) ";

        try {
            c = mDb.query("bbc_apps",
                    new String[]{"packageName"},
                    queryContext, null, null,
                    null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        res.add(c.getString(0));
                    } while (c.moveToNext());
                }else{
                    Log.d(TAG,"No contents");
                    res = null;
                }
            }else{
                Log.d(TAG,"Cursor is null");
                res = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return res;
    }

    /**
     * Unlike the two filtered lists, this returns an empty list rather than null when bbc_apps has
     * no rows.
     */
    public ArrayList<String> getAllAppList() {
        Cursor c = null;
        ArrayList<String> res = new ArrayList<>();

        try {
            c = mDb.query("bbc_apps",
                    new String[]{"packageName"},
                    null, null, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        res.add(c.getString(0));
                    } while (c.moveToNext());
                } else {
                    Log.d(TAG, "No contents");
                }
            }else{
                Log.d(TAG,"Cursor is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return res;
    }

    /**
     * Returns only rows with isInstalled exactly 1, and an empty list when none match.
     */
    public ArrayList<String> getAllInstalledList() {
        Cursor c = null;
        ArrayList<String> res = new ArrayList<>();

        try {
            c = mDb.query("bbc_apps",
                    new String[]{"packageName"},
                    "isInstalled=1", null, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        res.add(c.getString(0));
                    } while (c.moveToNext());
                } else {
                    Log.d(TAG, "No contents");
                }
            }else{
                Log.d(TAG,"Cursor is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return res;
    }

    /**
     * Counts apps with option bit 16 set; isUselessContainer compares its own count with this one.
     */
    public int getCountAppsBBCContainer() {
        int count = 0;
        Cursor cur = mDb.rawQuery("select count(*) from bbc_apps where (option&16)<>0", null);
        if (cur != null && cur.moveToNext()) {
            count = cur.getInt(0);
        }
        if (cur != null)
            cur.close();

        Log.d(TAG, "getCountAppsBBCContainer " + count);
        return count;
    }

    /**
     * appType is an int and is placed directly in the SQL; -1 counts rows whose type was never
     * set.
     */
    public int getAllSpecificTypeAppsCount(int appType) {
        int count = 0;
        Cursor cur = mDb.rawQuery("select count(*) from bbc_apps where "
                    + "bbc_type = " + appType, null);
        if (cur != null && cur.moveToNext()) {
            count = cur.getInt(0);
        }
        if (cur != null) {
            cur.close();
        }
        Log.d(TAG, "getAllSpecificTypeAppsCount " + appType + "/" + count);
        return count;
    }

    /**
     * A stored type 2 answers true at once; -1, meaning no row or no type yet, falls back to the
     * value read by Utility.getBBCtypeFromMetadata, and any other type gives false.
     */
    public boolean isKnoxTTypeApp(String pkgName) {
        Log.d(TAG, "isKnoxTTypeApp / " + pkgName);
        int bbcType = getBBCType(pkgName);
        Log.d(TAG, "bbcType / " + bbcType);
        if (bbcType == 2) {
            return true;
        } else if (bbcType == -1) {
            Log.d(TAG, "Before authentication");
            return (Utility.getBBCtypeFromMetadata(pkgName) == 2);
        }
        return false;
    }

    /**
     * Same scheme as isKnoxTTypeApp with type 0: stored 0 is true, and -1 defers to the metadata
     * value.
     */
    public boolean isBasicTypeApp(String pkgName) {
        Log.d(TAG, "isBasicTypeApp / " + pkgName);
        int bbcType = getBBCType(pkgName);
        Log.d(TAG, "bbcType / " + bbcType);
        if (bbcType == 0) {
            return true;
        } else if (bbcType == -1) {
            Log.d(TAG, "Before authentication");
            return (Utility.getBBCtypeFromMetadata(pkgName) == 0);
        }
        return false;
    }

    /**
     * Requires bit 1 set and bit 16 clear: option 0x01 gives true, while 0x11 gives false and so
     * does 0 for an unknown package.
     */
    public boolean isSeamsTypeGeneric(String pkgName) {
        boolean ret = false;
        int option = getInt(pkgName, "option", 0);
        if (((option & 1) != 0)
                && ((option & 0x10) == 0)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Counts the package as a primary or as any primary's prerequisite, whatever its install or
     * auth state; true when the sum is above 0.
     */
    public boolean isBbcRelatedApp(String pkgName) {
        int cnt = 0;
        String sql = "select t1.cnt+t2.cnt as 'cnt' from " +
                "(select count(*) as 'cnt' from bbc_apps where packagename=?) t1, " +
                "(select count(*) as 'cnt' from prereq where prerequisite_app=?) t2";
        Cursor c = mDb.rawQuery(sql, whereArgs(pkgName, pkgName));
        if (c != null) {
            if (c.moveToNext())
                cnt = c.getInt(0);
            c.close();
        }
        Log.d(TAG, "isBbcRelatedApp " + pkgName + "/" + cnt);
        return cnt > 0;
    }

    /**
     * Adds filters: a primary row counts only with the given bbc_type, and a prerequisite row
     * counts only if its primary has that type. With seams true, both sides also require option
     * bit 1 on the primary.
     */
    public boolean isBbcRelatedApp(String pkgName, int type, boolean seams) {
        int cnt = 0;
        String sql_seams = "";
        if (seams) sql_seams = " and (option&1)<>0";
        String sql = "select t1.cnt+t2.cnt as 'cnt' from " +
                "(select count(*) as 'cnt' from bbc_apps where packagename=?" + " and bbc_type=" + type + sql_seams + ") t1, " +
                "(select count(*) as 'cnt' from prereq where prerequisite_app=?" + " and packagename in (select packagename from bbc_apps where bbc_type=" + type + sql_seams + ")) t2";
        Cursor c = mDb.rawQuery(sql, whereArgs(pkgName, pkgName));
        if (c != null) {
            c.moveToNext();
            cnt = c.getInt(0);
            c.close();
        }
        Log.d(TAG, "isBbcRelatedApp " + pkgName + "/" + type + "/" + cnt);
        return cnt > 0;
    }

    /**
     * Returns null when the package has no row or its sp_id was never set.
     */
    public String getPrimaryAppSpId(String pkgName) {
        String sp_id = null;
        Cursor cur = mDb.rawQuery("select sp_id from bbc_apps where packageName = ?", whereArgs(pkgName));
        if (cur != null && cur.moveToNext()) {
            sp_id = cur.getString(0);
        }
        if (cur != null)
            cur.close();

        return sp_id;
    }

    /**
     * Stores tag and message joined by ">>", and on every twentieth write also deletes rows older
     * than 30*24*60*60 = 2592000 seconds. Database errors are only printed, and the message is
     * always sent to Log.d as well.
     */
    public void write_log(String tag, String log) {
        ContentValues cv = new ContentValues();

        cv.put("log", tag + ">>" + log);

        try {
            mDb.insert("debug_logs", null, cv);

            log_write_cnt++;
            if ((log_write_cnt % 20) == 0) {
                Log.d(TAG, "clear old log");
                // The cutoff compares log_date, which holds epoch seconds, with the current epoch
                // seconds cast to an integer.
                mDb.execSQL("delete from debug_logs where (log_date+30*24*60*60)<cast(strftime('%s','now') as integer)");//delete logs before 30 days
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(tag, log);
    }

    /**
     * The insert result is ignored and the method always returns true; several rows may share one
     * container id, since nothing here checks for an existing row.
     */
    public boolean addSEAMSContainerInfo(int container_id, String sp_id){
        boolean ret = true;

        ContentValues cv = new ContentValues();
        cv.put("seams_container_id", container_id);
        cv.put("sp_id", sp_id);

        mDb.insert("seams_container_info",null,cv);
        return ret;
    }

    /**
     * Always returns true whether or not the insert succeeds.
     */
    public boolean addAppToSEAMSContainer(String pkgName, int container_id, String certificate, int app_type, int option){
        boolean ret = true;

        ContentValues cv = new ContentValues();
        cv.put("packageName", pkgName);
        cv.put("seams_container_id", container_id);
        cv.put("certificate", certificate);
        cv.put("app_type", app_type);
        cv.put("option", option);

        mDb.insert("seams_apps_info",null,cv);
        return ret;
    }

    /**
     * A null sp_id needs IS NULL because "= ?" never matches NULL in SQL; returns the first
     * match's container id, or -1 when none matches.
     */
    public int getSEAMSContainerId(String sp_id){
        int container_id = -1;
        Cursor cur;

        if(sp_id==null) {
            cur = mDb.rawQuery("select seams_container_id from seams_container_info where sp_id is null", null);
        }else{
            cur = mDb.rawQuery("select seams_container_id from seams_container_info where sp_id = ?", whereArgs(sp_id));
        }
        if(cur!=null) {
            if (cur.moveToNext()) {
                container_id = cur.getInt(0);
            }

            cur.close();
        }

        return container_id;
    }

    /**
     * Returns null rather than an empty list when the table has no rows.
     */
    public ArrayList<Integer> getSEAMSContainers(){
        ArrayList<Integer> ids = null;
        Cursor cur = mDb.rawQuery("select seams_container_id from seams_container_info", null);
        if (cur != null && cur.getCount()>0) {
            ids = new ArrayList<>();
            while(cur.moveToNext()){
                ids.add(cur.getInt(0));
            }
        }
        if (cur != null)
            cur.close();

        return ids;
    }

    /**
     * Returns null when the container holds no apps; container_id is an int placed directly in the
     * SQL.
     */
    public ArrayList<String> getAppsInSEAMSContainer(int container_id){
        ArrayList<String> apps = null;
        Cursor cur = mDb.rawQuery("select packageName from seams_apps_info where seams_container_id=" + container_id, null);
        if (cur != null && cur.getCount()>0) {
            apps = new ArrayList<String>();
            while(cur.moveToNext()){
                apps.add(cur.getString(0));
            }
        }
        if (cur != null)
            cur.close();

        return apps;
    }

    /**
     * Removes only the pair of this package and this container; always returns true.
     */
    public boolean removeAppFromSEAMSContainer(String pkgName, int container_id){
        boolean ret = true;

        mDb.execSQL("delete from seams_apps_info where packageName =? and seams_container_id=" + container_id, whereArgs(pkgName));
        return ret;
    }

    /**
     * Deleting the container row fires tr_secontainer_deleted, so its app rows go too; always
     * returns true.
     */
    public boolean removeSEAMSContainer(int container_id){
        boolean ret = true;

        mDb.execSQL("delete from seams_container_info where seams_container_id=" + container_id);
        return ret;
    }

    /**
     * Counts only container apps that also have a bbc_apps row, so prerequisite-only members are
     * not counted.
     */
    public int getPrimaryAppsCountForSEAMSContainer(int container_id){
        int count = 0;
        String query = "select count(*) from seams_apps_info where seams_container_id = " + container_id + " and packageName in ( select packageName from bbc_apps)";
        Cursor cur = mDb.rawQuery(query, null);
        if(cur.moveToNext()){
            count = cur.getInt(0);
        }
        if(cur!=null)
            cur.close();
        Log.d(TAG, "getAppsCountForSEAMSContainer " + container_id + "/" + count);
        return count;
    }

    /**
     * Runs caller-supplied SQL as given; the caller owns and must close the returned cursor.
     */
    public Cursor query(String sql) {
        return mDb.rawQuery(sql, null);
    }

    /**
     * Runs caller-supplied SQL as given; a change to bbc_global_property made this way is not seen
     * by the cached getters.
     */
    public void execute(String sql) {
        mDb.execSQL(sql);
    }

    /**
     * Global property 0; any value above 0 counts as accepted, and the default 0 means not yet
     * accepted.
     */
    public boolean isPPAccepted() {
        return (getGlobalPropertyInt(0,0) > 0);
    }

    /**
     * Sets property 0 to 1, then clears launch_state for the given package and for every app with
     * option bit 4, so those apps are no longer held back by launch_state 1.
     */
    public void setPPAccepted(String packageName) {
        setGlobalProperty(0, 1);
        updateBBCDB(packageName, 0, "launch_state");
        ContentValues cv = new ContentValues();
        cv.put("launch_state", 0);

        mDb.update("bbc_apps", cv, "option&4 <> 0", null);
    }

    /**
     * Bit 0x10 of option; an unknown package reads option 0 and gives false.
     */
    public boolean isUseKnoxContainer(String packageName) {
        return ((getInt(packageName, "option", 0) & 0x10) > 0);
    }

    /**
     * True if any prerequisite row for this app has option bit 16, whichever primary owns it.
     */
    public boolean isUseKnoxContainerForPrerequisiteApp(String packageName) {
        int count=0;
        String query = "select count(*) from prereq where prerequisite_app = ? and (option&16)<>0";
        Cursor cur = mDb.rawQuery(query, whereArgs(packageName));
        if(cur!=null) {
            if (cur.moveToNext()) {
                count = cur.getInt(0);
            }
            cur.close();
        }
        Log.d(TAG, "isUseKnoxContainerForPrerequisiteApp " + packageName + "/" + count);
        return count > 0;
    }

    /**
     * Bit 0x80 of option; false for an unknown package.
     */
    public boolean isSkipBBCUpdate(String packageName) {
        return (getInt(packageName, "option", 0) & 0x80) > 0;
    }

    /**
     * True when bit 4 is clear and launch_state is 1, or when bit 0x80 is set. For example, option
     * 0x10 with launch_state 1 gives true, and option 0x14 with launch_state 1 gives false.
     */
    public boolean isUselessBBCService(String packageName) {
        int isEnforce = getInt(packageName, "option", 0) & 4;
        int launchState = getInt(packageName, "launch_state", 0);
        Log.d(TAG, packageName + " enforce " + isEnforce + " state " + launchState);
        return ((isEnforce == 0 && launchState == 1) || isSkipBBCUpdate(packageName));
    }

    /**
     * Counts apps matching any of three conditions: bit 128 set, isAuthenticated -2, or bit 16 set
     * with bit 4 clear and launch_state 1. It returns true when that count equals
     * getCountAppsBBCContainer, so with no rows at all both counts are 0 and the result is true.
     */
    public boolean isUselessContainer() {
        int count = 0;
        // check all the useless bbc service
        Cursor cur = mDb.rawQuery("select count(*) from bbc_apps where (option&128)<>0 or isAuthenticated =-2 or ((option&16)<>0 and option&4 = 0 and launch_state = 1)", null);
        if (cur != null && cur.moveToNext()) {
            count = cur.getInt(0);
        }
        if (cur != null)
            cur.close();
        int bbcAppCnt = getCountAppsBBCContainer();
        Log.d(TAG, "bbc app count " + bbcAppCnt + " useless bbc app " + count);
        return count == bbcAppCnt;
    }

    /**
     * Does nothing unless the package has an sp_id and is installed. Otherwise it bumps data1 of
     * that sp's type-1 row, or inserts the row with data1 = 1 when none exists. For example, a
     * stored 3 becomes 4.
     */
    public void updateUsageSPInfo(String packageName) {
        String sp_id = getPrimaryAppSpId(packageName);
        if (sp_id == null || !isInstalled(packageName)) return;

        int count = -1;
        Cursor cur = mDb.rawQuery("select data1 from sp_info where sp_id = ? and type=1", whereArgs(sp_id));
        if (cur != null && cur.moveToNext()) {
            count = cur.getInt(0);
        }

        // The row count, not the value read, decides between update and insert; ++count raises the
        // value read from the first row before it is written back.
        if (cur != null && cur.getCount() > 0) {
            mDb.execSQL("update sp_info set data1 =" + (++count) + " where sp_id = ? and type=1", whereArgs(sp_id));
        }else{
            mDb.execSQL("insert into sp_info(sp_id, data1,type) values (?,1,1)", whereArgs(sp_id));
        }

        if (cur != null)
            cur.close();
    }

    /**
     * Global property 4 records acceptance, and this package's launch_state drops to 0; other
     * packages are unchanged.
     */
    public void setUserSelectPopupAccepted(String packageName) {
        setGlobalProperty(4, 1);
        updateBBCDB(packageName, 0, "launch_state");
    }

    /**
     * Needs property 4 to be nonzero and the package's launch_state to differ from 1; an unknown
     * package reads launch_state 0 and so counts as accepted once property 4 is set.
     */
    public boolean isUserSelectPopupAccepted(String pkgName) {
        boolean accepted = false;
        if (getGlobalPropertyInt(4,0) != 0) {
            int launchstate = getInt(pkgName, "launch_state", 0);
            accepted = (launchstate != 1);
            Log.d(TAG, "isUserSelectPopupAccepted() " + pkgName + " / " + accepted);
        }
        return accepted;
    }

    /**
     * Stored in global property 1; getBBCFailReason returns 0 when it was never set.
     */
    public void setBBCFailReason(int why) {
        setGlobalProperty(1, why);
    }

    public int getBBCFailReason() {
        return getGlobalPropertyInt(1, 0);
    }

    /**
     * Property 2 stores 0 for true and -1 for false, so a value that was never set reads as true.
     */
    public boolean getTimaStatus() {
        int status = getGlobalPropertyInt(2,0);
        return (status==0);
    }

    public void setTimaStatus(boolean status) {
        setGlobalProperty(2,status?0:-1);
    }

    /**
     * Stored in global property 3; getTBaseCapableStatus returns -1 when it was never set.
     */
    public void setTBaseCapableStatus(int status) {
        setGlobalProperty(3,status);
    }

    public int getTBaseCapableStatus() {
        return getGlobalPropertyInt(3,-1);
    }

    /**
     * Reads every row of the given table with the given columns; the caller must close the cursor.
     */
    public Cursor query(String table, String[] projection) {
        return mDb.query(table,projection, null, null,null,null,null);
    }

    /**
     * Reads every row into both caches, and creates each map only if it is still null, so rows
     * loaded earlier stay in place.
     */
    private void loadGlobalProperty() {
        if (sGlobalProperty == null) {
            sGlobalProperty = new SparseArray<String>();
        }
        if (iGlobalProperty == null) {
            iGlobalProperty = new SparseIntArray();
        }
        Cursor cur = mDb.rawQuery("select _id, property_int, property_string from bbc_global_property", null);
        if (cur != null) {
            while (cur.moveToNext()) {
                int property_id = cur.getInt(0);
                int value_int = cur.getInt(1);
                String value_string = cur.getString(2);
                sGlobalProperty.put(property_id, value_string);
                iGlobalProperty.put(property_id, value_int);
            }
            cur.close();
        }
    }

    /**
     * Loads the cache on first access only; later reads never touch the database, and ids with no
     * row return def_val.
     */
    public int getGlobalPropertyInt(int property_id, int def_val) {
        if (iGlobalProperty == null) {
            loadGlobalProperty();
        }
        int ret = iGlobalProperty.get(property_id, def_val);
        Log.d(TAG, "getGlobalPropertyInt " +property_id + "/" + ret);
        return ret;
    }

    /**
     * Loads the cache first so that the put below has a map to write into. insert or replace
     * rewrites the whole row, so this id's property_string becomes NULL and its log_time is reset
     * to the default.
     */
    public void setGlobalProperty(int property_id, int value) {
        Log.d(TAG, "setGlobalProperty " +property_id + "/" + value);
        if (iGlobalProperty == null) {
            loadGlobalProperty();
        }
        mDb.execSQL("insert or replace into bbc_global_property (_id, property_int) values (" + property_id + "," + value + ")");
        iGlobalProperty.put(property_id, value);
    }

    /**
     * Builds a SQL IN list with a leading null so that it is never empty: {3,5} gives
     * "(null,3,5)", and a null or empty array gives "(null)".
     */
    public static String getIntArrayString(int[] args) {
        StringBuilder sb = new StringBuilder();
        sb.append("(null");
        if (args != null)
            for (int arg : args) {
                sb.append("," + arg);
            }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Same as getIntArrayString but wraps each value in single quotes, so {"a"} gives
     * "(null,'a')"; values are inserted as they are.
     */
    public static String getStringArrayString(String[] args) {
        StringBuilder sb = new StringBuilder();
        sb.append("(null");
        if (args != null)
            for (String arg : args) {
                sb.append(",'" + arg + "'");
            }

        sb.append(")");
        return sb.toString();
    }

    // packageName 기준으로 getInt
    public int getInt(String packageName, String field, int defvalue) {
        // Starts at defvalue so a package with no row returns it; field is used as the column
        // name, and only the first row is read.
        int retVal = defvalue;
        Cursor c = mDb.query("bbc_apps",
                new String[]{field}, "packageName=?",
                whereArgs(packageName), null, null, null);
        if (c != null) {
            if (c.moveToFirst())
                retVal = c.getInt(0);
            c.close();
        }
        Log.d(TAG, "getInt " + packageName + "/" + field + "=" + retVal);
        return retVal;
    }

    /**
     * A null pkgName and a caller checking itself are both allowed. Otherwise the caller is
     * refused only when it is not one of pkgName's prerequisites and, for an authenticated
     * pkgName, it does not share pkgName's sp_id. For example, a prerequisite count of 0 and an sp
     * count of 0 give false.
     */
    public boolean isAllowedPackage(String pkgName, String callerPkgName) {
        boolean ret = true;
        if (pkgName == null) {
            ret = true;
        } else {
            // getAppData never returns null; for an unknown package its fields stay 0, so the sp
            // check below is skipped.
            AppDBInfo appinfo = getAppData(pkgName);
            if (!pkgName.equals(callerPkgName)) {
                // The prerequisite count starts at 1, so a cursor that returns no row counts as a
                // match. The sp check runs only for an authenticated app; if it is skipped, its
                // count stays 0 and the caller must be a prerequisite.
                int count_prerequisite = 1;
                int count_app_in_sp = 0;

                Cursor cur = mDb.rawQuery("select count(*) from prereq where packageName = ? and prerequisite_app=?", whereArgs(pkgName, callerPkgName));
                if(cur!=null && cur.moveToNext()) {
                    count_prerequisite = cur.getInt(0);
                }
                if (cur != null)
                    cur.close();
                if (appinfo != null && appinfo.isAuthenticated > 0) {
                    // Counts the caller's bbc_apps row only if its sp_id equals pkgName's; a NULL
                    // sp_id never matches through IN.
                    String sql = "select count(*) from bbc_apps where sp_id in (select sp_id from bbc_apps where packageName=?) and packageName=?";
                    cur = mDb.rawQuery(sql, whereArgs(pkgName, callerPkgName));
                    if(cur!=null && cur.moveToNext()) {
                        count_app_in_sp = cur.getInt(0);
                    }
                    if (cur != null)
                        cur.close();
                }
                Log.d(TAG, "isAllowedPackage() " + count_prerequisite + "/" + count_app_in_sp);
                if ((count_prerequisite == 0) && (count_app_in_sp == 0)) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Bits inside mask come from new_option and the rest from old_option. For example, old 0x13,
     * new 0x04, mask 0x14: 0x13 & ~0x14 = 0x03, 0x04 & 0x14 = 0x04, result 0x07.
     */
    public static int overrideOption(int old_option, int new_option, int mask) {
        int old_option_mask = old_option & (~mask);
        int new_option_mask = new_option & (mask);

        int ret = (old_option_mask | new_option_mask);
        Log.d(TAG, "overrideOption " + old_option + ":" + new_option + ":" + mask + ">>" + ret);
        return ret;
    }

    /**
     * Always returns an object; if the package has no row, every int field is left at 0.
     */
    public AppDBInfo getAppData(String packagename)
    {
        AppDBInfo db = new AppDBInfo(packagename);
        return db.load(this);
    }

    /**
     * Snapshot of one bbc_apps row's status columns, read once by load and not kept in sync with
     * the table afterwards.
     */
    public static class AppDBInfo
    {
        public String packageName;
        public int isInstalled;
        public int isAuthenticated;
        public int bbc_type;
        public int launch_state;
        public int option;

        /**
         * The order matches the column indexes 0 to 4 read in load.
         */
        private static final String[] PROJECTION_DATA = new String[] {
                "isInstalled",
                "isAuthenticated",
                "bbc_type",
                "launch_state",
                "option"
        };

        public AppDBInfo(String pack)
        {
            packageName = pack;
        }

        /**
         * Fills the fields from the first matching row only and leaves them at 0 when there is
         * none; returns itself so getAppData can chain the call.
         */
        private AppDBInfo load(BBCDBHelper db)
        {
            Cursor query = db.mDb.query("bbc_apps",
                    PROJECTION_DATA, "packageName=?",
                    whereArgs(packageName), null, null, null);
            if (query != null)
            {
                if (query.moveToNext())
                {
                    isInstalled = query.getInt(0);
                    isAuthenticated = query.getInt(1);
                    bbc_type = query.getInt(2);
                    launch_state = query.getInt(3);
                    option = query.getInt(4);
                }
                query.close();
            }
            return this;
        }
    }

    /**
     * Opens BBCAgent.db at schema version 17, creating it through createTable or migrating it in
     * onUpgrade.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "BBCAgent.db", null, 17);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion
                    + " to " + newVersion);
            // Databases older than version 16 are dropped and rebuilt, losing their rows; a
            // version 16 database keeps its data and only gains sp_info below.
            if(oldVersion < 16) {
                dropTable(db);
                onCreate(db);
            }

            // IF NOT EXISTS makes this a no-op after a rebuild, since createTable already made
            // sp_info; it adds the table only when an older database lacks it.
            db.execSQL("CREATE TABLE IF NOT EXISTS sp_info(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "sp_id TEXT not null, " +
                    "type INTEGER not null, " +
                    "data1 INTEGER default 0, " +
                    "data2 INTEGER default 0, " +
                    "data3 TEXT, " +
                    "data4 TEXT" + ");"
            );
        }
    }
}
