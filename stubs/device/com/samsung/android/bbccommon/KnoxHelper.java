/*
 * Stand-in for the device platform's container helper (not the platform's code). It creates and
 * cancels the BBC container user, keeps the active device admins and the admin-removable flag, and
 * reads the device's platform level from the system property ro.bbc.platform_level (default 10).
 */
package com.samsung.android.bbccommon;

import android.content.ComponentName;
import android.content.Context;
import android.os.SystemProperties;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KnoxHelper {
    private static int sNextUserId = 100;
    static boolean sAdminRemovable = true;
    static final Set<ComponentName> sActiveAdmins = new HashSet<>();
    /** Containers whose keyguard trust was disabled, and the [from, to] users of each settings sync. */
    static final List<Integer> sKeyGuardTrustDisabled = new ArrayList<>();
    static final List<int[]> sSettingsSyncs = new ArrayList<>();

    /** The new user's id, or -1 without a name and a password, -2 when a container exists. */
    public static int createContainerInternal(ContainerParamsWrapper param) {
        if (param == null || param.mName == null || param.mPassword == null) {
            return -1;
        }
        synchronized (BBCHelper.class) {
            if (BBCHelper.sContainerId >= 100) {
                return -2;
            }
            int id = sNextUserId++;
            PackageHelper.sPackages.put(id, new HashSet<>());
            BBCHelper.sContainerId = id;
            BBCHelper.sSetupComplete = false;
            return id;
        }
    }

    public static boolean createContainerMarkSuccess(ContainerParamsWrapper param) {
        BBCHelper.setupComplete(null, BBCHelper.sContainerId);
        return BBCHelper.sSetupComplete;
    }

    /** Drops a container whose setup was not completed. */
    public static boolean cancelCreateContainer(ContainerParamsWrapper param) {
        synchronized (BBCHelper.class) {
            if (BBCHelper.sContainerId >= 100 && !BBCHelper.sSetupComplete) {
                return BBCHelper.removeUser(BBCHelper.sContainerId);
            }
        }
        return false;
    }

    public static boolean isKnoxVersionSupportedInt(int level) {
        return SystemProperties.getInt("ro.bbc.platform_level", 10) >= level;
    }

    /** 0: the integrity check passes. */
    public static int getTIMAStatus() {
        return 0;
    }

    public static boolean isAdminActive(Context context, ComponentName admin) {
        synchronized (sActiveAdmins) {
            return sActiveAdmins.contains(admin);
        }
    }

    public static void setActiveAdmin(Context context, ComponentName admin, boolean refreshing) {
        synchronized (sActiveAdmins) {
            sActiveAdmins.add(admin);
        }
    }

    public static void removeActiveAdmin(Context context, ComponentName admin) {
        synchronized (sActiveAdmins) {
            sActiveAdmins.remove(admin);
        }
    }

    public static boolean isAdminRemovable(Context context, ComponentName admin) {
        return sAdminRemovable;
    }

    public static boolean setAdminRemovable(Context context, boolean removable) {
        sAdminRemovable = removable;
        return true;
    }

    public static void disableKeyGuardTrust(Context context, Class<?> adminReceiver, int userId) {
        synchronized (sKeyGuardTrustDisabled) {
            sKeyGuardTrustDisabled.add(userId);
        }
    }

    public static void syncSettings(Context context, int fromUserId, int toUserId) {
        synchronized (sSettingsSyncs) {
            sSettingsSyncs.add(new int[] {fromUserId, toUserId});
        }
    }

    /** No key engine on this machine. */
    public static PrivateKey getPrivateKeyFromEngine(String alias) {
        return null;
    }
}
