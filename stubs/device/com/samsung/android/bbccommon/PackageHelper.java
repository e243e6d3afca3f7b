/*
 * Stand-in for the device platform's package helper (not the platform's code). User 0 is the
 * host's own PackageManager; a container user holds only the packages installApplications copied
 * there from the owner.
 */
package com.samsung.android.bbccommon;

import android.app.ActivityThread;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PackageHelper {
    static final Map<Integer, Set<String>> sPackages = new HashMap<>();
    /** Each recorded filter with its source user, target user and flags. */
    static final List<Object[]> sCrossProfileFilters = new ArrayList<>();

    private static PackageManager ownerPm() {
        return ActivityThread.currentApplication().getPackageManager();
    }

    public static boolean isPackageInstalled(String packageName, int userId) {
        if (userId == 0) {
            try {
                ownerPm().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        synchronized (sPackages) {
            Set<String> packages = sPackages.get(userId);
            return packages != null && packages.contains(packageName);
        }
    }

    /** Copies the owner's packages into the user; false when the user or one package is missing. */
    public static boolean installApplications(Context context, int userId, List<String> packages) {
        boolean ret = true;
        synchronized (sPackages) {
            Set<String> installed = sPackages.get(userId);
            if (installed == null) {
                return false;
            }
            for (String pkg : packages) {
                if (isPackageInstalled(pkg, 0)) {
                    installed.add(pkg);
                } else {
                    ret = false;
                }
            }
        }
        return ret;
    }

    public static List<PackageInfo> getInstalledPackages(Context context, int flags, int userId) {
        PackageManager pm = context.getPackageManager();
        if (userId == 0) {
            return pm.getInstalledPackages(flags);
        }
        List<PackageInfo> list = new ArrayList<>();
        synchronized (sPackages) {
            Set<String> installed = sPackages.get(userId);
            if (installed == null) {
                return list;
            }
            for (String pkg : installed) {
                try {
                    list.add(pm.getPackageInfo(pkg, flags));
                } catch (PackageManager.NameNotFoundException e) {
                    PackageInfo info = new PackageInfo();
                    info.packageName = pkg;
                    list.add(info);
                }
            }
        }
        return list;
    }

    /**
     * Removes the package from the user and reports the result to the observer before returning.
     * For the owner the removal is handed to the host's PackageManager.
     */
    public static void deletePackageAsUser(Context context, String packageName, IPackageDeleteObserver observer, int userId, int flags) {
        boolean removed;
        if (userId == 0) {
            removed = isPackageInstalled(packageName, 0);
            if (removed) {
                // The host removes it when it runs its pending uninstalls; the caller hears below.
                context.getPackageManager().deletePackage(packageName, new IPackageDeleteObserver.Stub() {
                    @Override
                    public void packageDeleted(String name, int returnCode) {
                    }
                }, flags);
            }
        } else {
            synchronized (sPackages) {
                Set<String> installed = sPackages.get(userId);
                removed = installed != null && installed.remove(packageName);
            }
        }
        if (observer != null) {
            try {
                observer.packageDeleted(packageName, removed ? PackageManager.DELETE_SUCCEEDED
                        : PackageManager.DELETE_FAILED_INTERNAL_ERROR);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static int getDeleteStatus(int returnCode) {
        return returnCode == PackageManager.DELETE_SUCCEEDED ? 0 : -1;
    }

    /** The owner's packages that share packageName's uid, or null when it is not installed. */
    public static String[] getPakcageForUID(String packageName) {
        try {
            int uid = ownerPm().getApplicationInfo(packageName, 0).uid;
            return ownerPm().getPackagesForUid(uid);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static PublicKey getPublicKey(Signature signature) {
        try {
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(signature.toByteArray()))
                    .getPublicKey();
        } catch (CertificateException e) {
            return null;
        }
    }

    public static void addCrossProfileIntentFilter(PackageManager pm, IntentFilter filter, int sourceUserId, int targetUserId) {
        addCrossProfileIntentFilter(pm, filter, sourceUserId, targetUserId, 0);
    }

    public static void addCrossProfileIntentFilter(PackageManager pm, IntentFilter filter, int sourceUserId, int targetUserId, int flags) {
        synchronized (sCrossProfileFilters) {
            sCrossProfileFilters.add(new Object[] {filter, sourceUserId, targetUserId, flags});
        }
        pm.addCrossProfileIntentFilter(filter, sourceUserId, targetUserId, flags);
    }
}
