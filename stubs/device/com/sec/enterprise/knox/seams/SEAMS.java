/*
 * Stand-in for the device platform's SE Android container service (not the platform's code). It
 * keeps the SEAMS containers and the packages in each, with their certificate, app type and allow
 * categories. While the BBC flag is on it works in ids 501..700, otherwise in 201..500.
 */
package com.sec.enterprise.knox.seams;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SEAMS {
    private static SEAMS sInstance;

    private static class App {
        String certificate;
        int type;
        final Set<Integer> allowCategories = new HashSet<>();
    }

    private final Context mContext;
    private final Map<Integer, Map<String, App>> mContainers = new TreeMap<>();
    private boolean mBBCRange = false;

    private SEAMS(Context context) {
        mContext = context;
    }

    public static synchronized SEAMS getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SEAMS(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Used by the platform's BBCHelper.setBBCFlag. */
    public synchronized void setBBCRange(boolean on) {
        mBBCRange = on;
    }

    private boolean inRange(int id) {
        return mBBCRange ? (id > 500 && id <= 700) : (id > 200 && id <= 500);
    }

    public synchronized int[] getSEContainerIDs() {
        List<Integer> ids = new ArrayList<>();
        for (int id : mContainers.keySet()) {
            if (inRange(id)) {
                ids.add(id);
            }
        }
        int[] ret = new int[ids.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ids.get(i);
        }
        return ret;
    }

    /** The next free id of the current range, or -1 when the range is full. */
    public synchronized int createSEContainer() {
        for (int id = mBBCRange ? 501 : 201; inRange(id); id++) {
            if (!mContainers.containsKey(id)) {
                mContainers.put(id, new LinkedHashMap<>());
                return id;
            }
        }
        return -1;
    }

    public synchronized int removeSEContainer(int id) {
        return mContainers.remove(id) != null ? 0 : -1;
    }

    /** 0, -9 when the package is already in the container, -1 when there is no such container. */
    public synchronized int addAppToContainer(String packageName, String[] certificates, int containerId, int type) {
        Map<String, App> apps = mContainers.get(containerId);
        if (apps == null) {
            return -1;
        }
        if (apps.containsKey(packageName)) {
            return -9;
        }
        App app = new App();
        app.certificate = certificates != null && certificates.length > 0 ? certificates[0] : null;
        app.type = type;
        apps.put(packageName, app);
        return 0;
    }

    /**
     * Grants (revoke false) or revokes (revoke true) an allow category of the package in the
     * container, adding the package first when it is granted one. -9: already granted; -4: the
     * package is not in the container.
     */
    public synchronized int updateAppToContainer(String packageName, String[] certificates, int containerId, int allowCategory, int type, boolean revoke) {
        Map<String, App> apps = mContainers.get(containerId);
        if (apps == null) {
            return -1;
        }
        App app = apps.get(packageName);
        if (revoke) {
            if (app == null) {
                return -4;
            }
            app.allowCategories.remove(allowCategory);
            return 0;
        }
        if (app == null) {
            addAppToContainer(packageName, certificates, containerId, type);
            app = apps.get(packageName);
        }
        return app.allowCategories.add(allowCategory) ? 0 : -9;
    }

    /** 0, or -4 when the package is not in the container. */
    public synchronized int removeAppFromContainer(String packageName, String[] certificates, int containerId, int type) {
        Map<String, App> apps = mContainers.get(containerId);
        if (apps == null || apps.remove(packageName) == null) {
            return -4;
        }
        return 0;
    }

    /** The packages of that app type in the container, or null when there is no such container. */
    public synchronized String[] getPackageNamesFromSEContainer(int containerId, int type) {
        Map<String, App> apps = mContainers.get(containerId);
        if (apps == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, App> e : apps.entrySet()) {
            if (e.getValue().type == type) {
                names.add(e.getKey());
            }
        }
        return names.toArray(new String[0]);
    }

    /** The package's signing certificate, from the package manager. */
    public String getSignatureFromPackage(String packageName) {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return info.signatures != null && info.signatures.length > 0 ? info.signatures[0].toCharsString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Used by the platform's BBCHelper.getSignatureFromMac: the certificate recorded for the package. */
    public synchronized String getRecordedSignature(String packageName) {
        for (Map<String, App> apps : mContainers.values()) {
            App app = apps.get(packageName);
            if (app != null) {
                return app.certificate;
            }
        }
        return null;
    }
}
