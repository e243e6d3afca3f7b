/*
 * Stand-in for the device platform's BBC helper (not the platform's code). It holds the device's
 * one BBC container user: its id (ids start at 100), or -1 when there is none.
 */
package com.samsung.android.bbccommon;

import android.content.Context;

import com.sec.enterprise.knox.seams.SEAMS;

public class BBCHelper {
    static int sContainerId = -1;
    static boolean sSetupComplete = false;

    /**
     * The container id, or -1. Removal here is immediate, so no container is ever dying and
     * excludeDying changes nothing.
     */
    public static int getBBCContainerId(Context context, boolean excludeDying) {
        return sContainerId;
    }

    public static boolean isBBCContainer(int id) {
        return id >= 100 && id == sContainerId;
    }

    public static int getBbcEnabled() {
        return sContainerId >= 100 ? sContainerId : 0;
    }

    public static void setupComplete(Context context, int id) {
        if (isBBCContainer(id)) {
            sSetupComplete = true;
        }
    }

    /** On: SEAMS works in the BBC range 501..700; off: in the generic range 201..500. */
    public static int setBBCFlag(SEAMS seams, boolean on) {
        seams.setBBCRange(on);
        return 0;
    }

    public static String getSignatureFromMac(SEAMS seams, String packageName) {
        return seams.getRecordedSignature(packageName);
    }

    /** Drops the container user, its packages and its running state (platform side of removal). */
    public static boolean removeUser(int id) {
        if (!isBBCContainer(id)) {
            return false;
        }
        sContainerId = -1;
        sSetupComplete = false;
        PackageHelper.sPackages.remove(id);
        AmHelper.sRunning.remove(id);
        return true;
    }
}
