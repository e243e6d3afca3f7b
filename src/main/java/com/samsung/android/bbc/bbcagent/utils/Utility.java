/*
 * Static helpers for the agent: starting the container user, checking a package's signing-key hash
 * against an expected value, diffing prerequisite package lists, reading system properties and the
 * stored tBase-capable flag, and uninstalling a package while waiting for the result. Signing-key
 * checks run verifyPublicKey, then getSHA256HexFormatOfPublicKey, then byte2HexFormatted, so the
 * expected key must be the colon-separated uppercase hex of the SHA-256 digest. The tBase status
 * is written through setTbaseCapableStatus to both a property and the database, and is read back
 * from the database only. Uninstall pairs a PackageDeleteObserver with a blocking wait on its
 * mutex.
 */
package com.samsung.android.bbc.bbcagent.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.RemoteException;
import android.os.SystemProperties;

import com.samsung.android.bbc.bbcagent.AppBBCMetaInfo;
import com.samsung.android.bbc.bbcagent.BBCContextManager;
import com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCIdleService;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbccommon.AmHelper;
import com.samsung.android.bbccommon.BBCHelper;
import com.samsung.android.bbccommon.KnoxHelper;
import com.samsung.android.bbccommon.PackageHelper;
import com.talnobex.kinibi.checker.utils.Checker;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Utility {

    private static final String TAG = "BBC_Utility";

    /**
     * Only acts when the id from BBCHelper is a container id. The user is started in the
     * background before the idle service is scheduled, and an invalid id returns with neither step
     * done.
     */
    public static void startBBCContainer(Context context) {

        int id = BBCHelper.getBbcEnabled();

        if (!BBCHelper.isBBCContainer(id)) {
            Log.d(TAG, "startBBCContainer id is invalid " + id);
            return;
        }

        AmHelper.startUserInBackground(id);
        BBCIdleService.schedule(context);
        Log.d(TAG, "startBBCContainer END " + id);
    }

    /**
     * Returns a 64-bit SecureRandom value as lowercase hex with no leading zeros, so the length
     * varies from 1 to 16 characters. A negative value gives its two's-complement form, e.g. -1
     * becomes "ffffffffffffffff".
     */
    public static String getRandomNumber() {

        String strRanum = null;

        SecureRandom sr = new SecureRandom();
        if (sr != null) {
            strRanum = Long.toHexString(sr.nextLong());
        }

        return strRanum;
    }

    /**
     * Defaults to true when the property is not set.
     */
    public static boolean isProduct_Ship() {
        return SystemProperties.getBoolean("ro.product_ship", true);
    }

    public static boolean IsPackageExistInSpecifictUser(String packageName, int userId) {
        return PackageHelper.isPackageInstalled(packageName, userId);
    }

    /**
     * Succeeds only when the computed hash equals publicKey exactly. The match is case-sensitive,
     * so publicKey must use the uppercase, colon-separated format built by byte2HexFormatted. Null
     * or empty input, or a package whose hash can't be computed, returns false.
     */
    public static boolean verifyPublicKey(String packageName, String publicKey) {
        boolean result = false;

        Log.d(TAG, "parameter [" + packageName + "/" + publicKey + "]");

        if (publicKey == null || "".equalsIgnoreCase(publicKey)) {
            Log.d(TAG, "publicKey is null");
            return result;
        }

        String target = getSHA256HexFormatOfPublicKey(packageName);
        Log.d(TAG, "target [" + target + "]");

        if (target == null || "".equalsIgnoreCase(target)) {
            Log.d(TAG, "target is null");
            return result;
        }

        if (target.equals(publicKey) == true) {
            Log.d(TAG, "publicKey is verified");
            result = true;
        }

        return result;
    }

    /**
     * Hashes the encoded public key of the first signature only, and ignores any others. Returns
     * null when the package is not found, when signatures is null, or when the key or digest can't
     * be obtained.
     */
    public static String getSHA256HexFormatOfPublicKey(String packageName) {
        String publicKeyHash = null;

        PackageManager pkgManager = BBCContextManager.getBBCContext().getPackageManager();

        PackageInfo pInfo;

        try {
            pInfo = pkgManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e1) {
            Log.d(TAG, "Cannot find pkg info");
            e1.printStackTrace();
            return publicKeyHash;
        }

        Signature[] signatures = pInfo.signatures;
        if (signatures == null) {
            Log.d(TAG, "Cannot find signatures");
        } else {
            Log.d(TAG, "size of signatures : " + signatures.length);
            PublicKey publicKey = null;

            try {
                // A NullPointerException from key extraction is swallowed and leaves publicKey
                // null, so the branch below logs and the method returns null.
                publicKey = PackageHelper.getPublicKey(signatures[0]);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (publicKey == null) {
                Log.d(TAG, "Cannot find public key");
            } else {
                byte[] byteKey = publicKey.getEncoded();

                try {
                    MessageDigest mDig = MessageDigest.getInstance("SHA-256");
                    byte[] digest = mDig.digest(byteKey);

                    publicKeyHash = byte2HexFormatted(digest);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "sha256 Result [" + publicKeyHash + "]");
            }
        }

        return publicKeyHash;
    }

    /**
     * Turns each byte into two uppercase hex digits joined by ':'. For example, 0x0A gives "a",
     * which becomes "0A", and -1 gives "ffffffff", which becomes "FF", so the result is "0A:FF". A
     * 32-byte SHA-256 digest becomes 95 characters.
     */
    private static String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) {
                h = "0" + h;
            }
            // Only negative bytes reach this branch, because Integer.toHexString sign-extends them
            // to eight digits and the last two are kept.
            if (l > 2) {
                h = h.substring(l - 2, l);
            }
            str.append(h.toUpperCase());
            if (i < (arr.length - 1)) {
                str.append(':');
            }
        }
        return str.toString();
    }

    /**
     * Returns the entries of targetParsedData whose keys are absent from dbParsedData, in target
     * iteration order kept by the LinkedHashMap. For example, db {a, b} and target {a=x, c=y} give
     * {c=y}. A null argument ends in a caught NullPointerException and a null result, so callers
     * must check for null as well as empty.
     */
    public static Map<String, String> getAddedPrerequisitePkgs(Set<String> dbParsedData, Map<String, String> targetParsedData) {
        LinkedHashMap<String, String> ret = new LinkedHashMap<>();

        Iterator<String> targetPkgSet = null;

        try {
            targetPkgSet = targetParsedData.keySet().iterator();

            while (targetPkgSet.hasNext()) {
                String targetPkg = targetPkgSet.next();
                if (!dbParsedData.contains(targetPkg)) {
                    Log.d(TAG, "added pkg [" + targetPkg + "]");
                    ret.put(targetPkg, targetParsedData.get(targetPkg));
                }
            }
        } catch (NullPointerException e) {
            ret = null;
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same as getAddedPrerequisitePkgs with the roles swapped: it keeps entries of dbParsedData
     * whose keys are missing from targetParsedData. For example, db {a=x, b=y} and target {a} give
     * {b=y}. Null input also returns null.
     */
    public static Map<String, String> getDeletedPrerequisitePkgs(Set<String> targetParsedData, Map<String, String> dbParsedData) {
        LinkedHashMap<String, String> ret = new LinkedHashMap<>();

        Iterator<String> dbPkgSet = null;

        try {
            dbPkgSet = dbParsedData.keySet().iterator();

            while (dbPkgSet.hasNext()) {
                String dbPkg = dbPkgSet.next();
                if (!targetParsedData.contains(dbPkg)) {
                    Log.d(TAG, "deleted pkg [" + dbPkg + "]");
                    ret.put(dbPkg, dbParsedData.get(dbPkg));
                }
            }
        } catch (NullPointerException e) {
            ret = null;
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * True for null or the empty string only; whitespace counts as content.
     */
    public static boolean hasStringNoContents(String string) {
        boolean result = false;

        if (string == null || "".equals(string)) {
            Log.d(TAG, "String has no contents");
            result = true;
        }

        return result;
    }

    private static int getTIMAStatus() {
        return KnoxHelper.getTIMAStatus();
    }

    /**
     * Only the exact property value "1" counts as enabled; a missing property falls back to "0".
     */
    private static boolean isTIMAEnabled() {
        boolean isTIMA = false;
        String isTIMAEnabled = SystemProperties.get("ro.config.tima", "0");
        if ("1".equals(isTIMAEnabled)) {
            Log.d(TAG, "TIMA is enabled");
            isTIMA = true;
        } else {
            Log.d(TAG, "TIMA is disabled");
        }
        return isTIMA;
    }

    /**
     * Requires both the property check and a KnoxHelper status of exactly 0; either one alone
     * gives false.
     */
    public static boolean isTimaSuccess() {
        boolean timaEnabled = isTIMAEnabled();
        boolean timaStatusOk;
        if (getTIMAStatus() == 0) {
            timaStatusOk = true;
        } else {
            timaStatusOk = false;
        }
        Log.d(TAG, "isTimaSuccess " + timaEnabled + "/" + timaStatusOk);
        if (timaEnabled && timaStatusOk) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns -1 when the package manager or the package can't be reached, and -2 when the package
     * has no AppBBCMetaInfo. Otherwise it returns the type read from the metadata, so callers can
     * tell both failures apart from a real type.
     */
    public static int getBBCtypeFromMetadata(String packageName) {
        int bbcType = -1;

        PackageManager pm;
        ApplicationInfo ai;

        try {
            pm = BBCContextManager.getBBCContext().getPackageManager();

            ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch(NullPointerException npe) {
            Log.e(TAG, "Failed to load meta-data, NPE");
            return bbcType;
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + nnfe.getMessage());
            return bbcType;
        }

        AppBBCMetaInfo appBBCMetaInfo = AppBBCMetaInfo.getActivityMetaData(pm, ai);

        if (appBBCMetaInfo == null) {
            bbcType = -2;
        } else {
            bbcType = appBBCMetaInfo.bbcType;
        }

        Log.d(TAG, "getBBCtypeFromMetadata : " + bbcType);
        return bbcType;
    }

    /**
     * The first log shows the status stored before this run. Stores 1 when Checker reports Kinibi
     * available and 0 otherwise, including when the check throws. Each outcome is also written to
     * the database log.
     */
    public static void checkIfDeviceTbaseCapable() {

        Log.d(TAG, "TBASE_CAPABLE_STATUS : " + getTbaseCapableStatus());

        BBCDBHelper.getInstance(BBCContextManager.getBBCContext()).write_log(TAG, "checkIfDeviceTbaseCapable() called");
        try {
           boolean isTbaseCapable = Checker.isKinibiAvailable();
           BBCDBHelper.getInstance(BBCContextManager.getBBCContext()).write_log(TAG, "checkIfDeviceTbaseCapable() isTbaseCapable : "+isTbaseCapable);
           if(isTbaseCapable) {
              Log.d(TAG, "Device is tBase capable");
              setTbaseCapableStatus(1);
           } else {
              Log.d(TAG, "Device is NOT tBase capable");
              setTbaseCapableStatus(0);
           }

        } catch(Exception e) {
           Log.e(TAG, "Failed to call TBaseChecker : ");
           e.printStackTrace();
           setTbaseCapableStatus(0);
           BBCDBHelper.getInstance(BBCContextManager.getBBCContext()).write_log(TAG, "checkIfDeviceTbaseCapable() has exception");
       }
    }

    /**
     * Writes the status through BBCVersion into a property first, then into the database. A
     * database failure is logged and swallowed without undoing the property write.
     */
    private static void setTbaseCapableStatus(int status) {

        BBCVersion.writeVersionInProperty(status);

        try {
            BBCDBHelper.getInstance(BBCContextManager.getBBCContext()).setTBaseCapableStatus(status);
        } catch(Exception e) {
            BBCDBHelper.getInstance(BBCContextManager.getBBCContext()).write_log(TAG, "setTbaseCapableStatus has exception");
            Log.d(TAG, "Exception has occured during setTbaseCapableStatus");
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the database read throws, otherwise whatever value the database holds.
     */
    public static int getTbaseCapableStatus(){
        int tBaseCapableStatus = -1;

        try{
            tBaseCapableStatus = BBCDBHelper.getInstance(BBCContextManager.getBBCContext()).getTBaseCapableStatus();
        } catch (Exception e) {
            BBCDBHelper.getInstance(BBCContextManager.getBBCContext()).write_log(TAG, "getTbaseCapableStatus has exception");
            Log.d(TAG, "Exception has occured during getTbaseCapableStatus");
            e.printStackTrace();
        }

        return tBaseCapableStatus;
    }

    /**
     * Starts an uninstall and blocks the calling thread until packageDeleted fires, so the caller
     * waits for the whole removal. Any exception, including an interrupt during the wait, is
     * printed and dropped.
     */
    public static void rempveApplication(Context context, String packageName) {
        try {
            PackageDeleteObserver observer = new Utility.PackageDeleteObserver();
            PackageHelper.deletePackageAsUser(context, packageName, observer, 0, 0) ;

            // Block until the package manager reports the deletion result
            synchronized (observer.mutex) {
                // Re-checking finished in a loop handles spurious wakeups. Because the flag is set
                // under the same lock, a callback that arrives before the wait starts is not
                // missed.
                while (!observer.finished){
                    observer.mutex.wait();
                }
            }
            // At this point observer.result holds the return code that was passed to
            // packageDeleted.
            PackageHelper.getDeleteStatus(observer.result);
            Log.d(TAG, "packageName result : " + observer.result);

        } catch (Exception e) {e.printStackTrace();}
    }

    public static boolean isKnoxVersionSupported(int versionID){
        return KnoxHelper.isKnoxVersionSupportedInt(versionID);
    }

    /**
     * Binder callback that records the delete return code and wakes any waiter. result starts at
     * -1 and finished at false until packageDeleted runs.
     */
    public static class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        private int result = -1;
        private boolean finished;
        private final Object mutex = new Object();

        public PackageDeleteObserver() {}

        @Override
        public void packageDeleted(String packageName, int returnCode) throws RemoteException {
            // Setting both fields and notifying under mutex pairs with the wait loop in
            // rempveApplication.
            synchronized (mutex) {
                result = returnCode;
                finished = true;
                mutex.notifyAll();
            }
        }
    }
}
