/*
 * Sends an app add or remove to SEAMSManager instance 1, instance 2 or both, according to a bit
 * mask from whereToBeInstalled. In that mask, bit 2 means the BBC container and bit 1 the generic
 * container. It comes first from bbc_apps options and, when those give nothing, from recorded
 * SEAMS container ids. Each result starts at true, so an unselected target never fails the call,
 * and a mask of 0 returns true without calling any manager. One shared instance is created lazily
 * and keeps the application context of its first caller.
 */
package com.samsung.android.bbc.bbcagent.seandroidmanager;

import android.content.Context;
import android.database.Cursor;

import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.utils.Log;

public class SEAMSInterface {
    Context mContext;

    public SEAMSInterface(Context ctx) {
        if (mContext == null)
            mContext = ctx.getApplicationContext();
    }

    static SEAMSInterface sInstance = null;

    /**
     * Lazy singleton: later calls ignore their ctx and return the first instance.
     */
    public static SEAMSInterface getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new SEAMSInterface(ctx);
        }
        return sInstance;
    }

    public boolean addApptoContainer(String packageName) {
        boolean bRet1, bRet2;
        bRet1 = bRet2 = true;

        Log.d(SEAMSInterface.class.getSimpleName(), "addApptoContainer START " + packageName);

        // Example: option 0x11 gives mask 2, so only manager 2 is called. Option 0x01 gives mask
        // 1, so only manager 1 is called.
        int where_to_be_installed = whereToBeInstalled(packageName);

        if ((where_to_be_installed & 1) > 0)
            bRet1 = SEAMSManager.getInstance(mContext, 1).addApptoContainer(packageName);

        if ((where_to_be_installed & 2) > 0)
            bRet2 = SEAMSManager.getInstance(mContext, 2).addApptoContainer(packageName);

        Log.d(SEAMSInterface.class.getSimpleName(), "addApptoContainer END " + (bRet1 && bRet2));
        return bRet1 && bRet2;
    }

    public boolean removeAppfromContainer(String packageName) {
        boolean bRet1, bRet2;
        bRet1 = bRet2 = true;

        Log.d(SEAMSInterface.class.getSimpleName(), "removeAppfromContainer START " + packageName);

        int where_to_be_installed = whereToBeInstalled(packageName);

        if ((where_to_be_installed & 1) > 0)
            bRet1 = SEAMSManager.getInstance(mContext, 1).removeAppfromContainer(packageName);

        if ((where_to_be_installed & 2) > 0)
            bRet2 = SEAMSManager.getInstance(mContext, 2).removeAppfromContainer(packageName);

        Log.d(SEAMSInterface.class.getSimpleName(), "removeAppfromContainer END " + (bRet1 && bRet2));
        return bRet1 && bRet2;
    }

    /**
     * Only manager 2, the BBC container side, is asked to remove every container.
     */
    public boolean removeAllSEAMSContainer() {
        return SEAMSManager.getInstance(mContext, 2).removeAllSEAMSContainer();
    }

    /**
     * Checks manager 2 first and then manager 1.
     */
    public void doConsistencyCheck() {
        SEAMSManager.getInstance(mContext, 2).doConsistencyCheck();
        SEAMSManager.getInstance(mContext, 1).doConsistencyCheck();
    }

    private int whereToBeInstalled(String pkgName) {
        int ret = 0;
        Cursor c = null;

        // quotes are doubled so the name stays inside the SQL string literal
        String escapedPkgName = pkgName == null ? null : pkgName.replace("'", "''");

        // Matches the package's own row and the rows of every app that lists it as a prerequisite.
        // A prerequisite therefore gets the targets of all apps that need it, combined.
        String sql = "select option from bbc_apps where packageName='" + escapedPkgName + "' or packageName in " +
                "(select packageName from prereq where prerequisite_app='" + escapedPkgName + "')";

        c = BBCDBHelper.getInstance(mContext).query(sql);
        if(c != null) {
            while (c.moveToNext()) {
                // Rows whose to-be-installed bit is clear add nothing to the mask.
                int option = c.getInt(0);

                // bit 0x1: to be installed, bit 0x10: into the BBC container
                if ((option & 1) > 0) {
                    if ((option & 0x10) > 0) { ret |= 2; }
                    else { ret |= 1; }
                }
            }
            c.close();
        }

        // Used only when bbc_apps gave no target. The mask is then rebuilt from the containers
        // where the package is already recorded.
        if (ret == 0) {
            sql = "select seams_container_id from seams_apps_info where packageName='" + escapedPkgName + "'" ;
            c = BBCDBHelper.getInstance(mContext).query(sql);

            if(c != null) {
                while (c.moveToNext()) {
                    int container_id = c.getInt(0);

                    // A container id that is neither a BBC nor a generic container leaves the mask
                    // unchanged.
                    if(SEAMSManager.isBBCContainer(container_id)) { ret |= 2; }
                    else if(SEAMSManager.isGenericContainer(container_id)) { ret |= 1; }
                }
                c.close();
            }
        }

        Log.d(SEAMSInterface.class.getSimpleName(), "whereToBeInstalled END " + pkgName + "/" + ret);
        return ret;
    }

}
