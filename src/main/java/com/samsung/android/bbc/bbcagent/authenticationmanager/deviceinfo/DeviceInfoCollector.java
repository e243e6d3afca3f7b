/*
 * Gathers device identifiers and carrier data for registration. The telephony and Wi-Fi services
 * are fetched lazily and cached per instance. Carrier codes are sliced from the
 * gsm.sim.operator.numeric system properties, and CSC values are read from ro.csc properties with
 * empty read as null. Raw IMEI, serial and MAC values are never returned: each passes through
 * getHash, a Base64 SHA-256.
 */
package com.samsung.android.bbc.bbcagent.authenticationmanager.deviceinfo;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbc.bbcagent.utils.Utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceInfoCollector {
    private Context mContext = null;
    private TelephonyManager mTelephonyMgr = null;
    private WifiManager mWifiManager = null;

    public DeviceInfoCollector(Context context) {
        this.mContext = context;
    }

    /**
     * Looked up on first use and cached, so later calls reuse the same manager. getWifiManager
     * follows the same pattern.
     */
    private TelephonyManager getTelephonyManager() {
        if (mTelephonyMgr == null) {
            mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return mTelephonyMgr;
    }

    private WifiManager getWifiManager() {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }
        return mWifiManager;
    }

    /**
     * Prefers the hashed IMEI, then the hashed RIL serial, then the hash of the MAC with colons
     * removed. It returns null when all three are absent. All three sources are read up front,
     * even when the IMEI alone is enough.
     */
    public String getDeviceId() {
        String deviceId = getIMEI();
        String SerialNumber = getSerialFromRil();
        String mac = getWifiManager().getConnectionInfo().getMacAddress();

        if (deviceId == null || deviceId.equalsIgnoreCase("0") || deviceId.length() == 0) {
            if (SerialNumber != null) {
                deviceId = SerialNumber;
            } else if (mac != null) {
                String tmp = mac.replaceAll(":", "");
                deviceId = getHash(tmp);
            }
        }

        return deviceId;
    }

    public String getModelName() {
        String modelName = Build.MODEL;
        return modelName;
    }

    public String getAndroidVersion() {
        String androidVersion = Build.VERSION.RELEASE;
        return androidVersion;
    }

    public String getMCC() {
        String mcc = null;
        String mccmnc = SystemProperties.get("gsm.sim.operator.numeric");

        // Length is checked before commas are removed. The MCC is the first three characters, e.g.
        // "45005" gives "450".
        if (mccmnc != null && mccmnc.length() >= 5) {
            mccmnc = mccmnc.replaceAll(",", "");
            mcc = mccmnc.substring(0, 3);

        }
        return mcc;
    }

    public String getMNC1() {
        String mnc = null;
        String mccmnc = SystemProperties.get("gsm.sim.operator.numeric");

        if (mccmnc != null && mccmnc.length() >= 5) {
            mccmnc = mccmnc.replaceAll(",", "");
            // The MNC is everything after the third character, e.g. "45005" gives "05" and
            // "310260" gives "260".
            mnc = mccmnc.substring(3);

        }
        return mnc;
    }

    public String getMNC2() {
        String mnc = null;
        // Same slicing as getMNC1, but read from the second-SIM property.
        String mccmnc = SystemProperties.get("gsm.sim.operator.numeric2");

        if (mccmnc != null && mccmnc.length() >= 5) {
            mccmnc = mccmnc.replaceAll(",", "");
            mnc = mccmnc.substring(3);

        }

        return mnc;
    }

    /**
     * Hands off to Utility.getRandomNumber() and reads no device state here.
     */
    public String getDeviceSerial() {
        return Utility.getRandomNumber();
    }

    public String getSalesCodeFromCSC() {
        String salesCode = SystemProperties.get("ro.csc.sales_code");
        // An empty property is logged and turned into null, so callers only need to check for
        // null.
        if (salesCode == null || salesCode.length() == 0) {
            Log.e("DeviceInfoCollector", "Failed to get the SC");
            salesCode = null;
        }

        return salesCode;
    }

    public String getCountryISOFromCSC() {
        String countryISO = SystemProperties.get("ro.csc.countryiso_code");
        if (countryISO == null || countryISO.length() == 0) {
            Log.e("DeviceInfoCollector", "Failed to get the CISO");
            countryISO = null;
        }

        return countryISO;
    }

    /**
     * Returns the hash only when the IMEI has at least one character other than '0'. Null, blank
     * or all-zero values such as "000000000000000" give null.
     */
    public String getIMEI() {

        String deviceId = getTelephonyManager().getDeviceId();

        if (deviceId != null && !deviceId.equalsIgnoreCase("0") && !deviceId.trim().equalsIgnoreCase("")) {
            for (int i = 0; i < deviceId.length(); i++) {
                if (deviceId.charAt(i) != '0') {
                    return getHash(deviceId);
                }
            }
        }
        return null;
    }

    /**
     * Applies the same rule as getIMEI to the ril.serialnumber property: blank or all-zero gives
     * null, otherwise the hash.
     */
    public String getSerialFromRil() {

        String serialNum = SystemProperties.get("ril.serialnumber");

        if (serialNum != null && !serialNum.equalsIgnoreCase("0") && !serialNum.trim().equalsIgnoreCase("")) {
            for (int i = 0; i < serialNum.length(); i++) {
                if (serialNum.charAt(i) != '0') {
                    return getHash(serialNum);
                }
            }
        }

        return null;
    }


    /**
     * Returns the hashed RIL serial when present, and only otherwise the hash of the
     * colon-stripped Wi-Fi MAC; for example, "aa:bb:cc:dd:ee:ff" hashes "aabbccddeeff".
     */
    public String getMAC() {

        String mac = getWifiManager().getConnectionInfo().getMacAddress();
        String serialNO = getSerialFromRil();

        if (serialNO != null) {
            return serialNO;
        } else if (mac != null) {
            String tmp = mac.replaceAll(":", "");
            return getHash(tmp);
        }

        return null;
    }

    /**
     * Calculates the Base64-encoded SHA-256 hash of the passed string
     *
     * @param data Input
     * @return the hash if successful. null otherwise.
     */
    private static String getHash(String data) {
        String apkHash = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            // getBytes uses the platform default charset. The 32-byte digest encodes with NO_WRAP
            // to 44 Base64 characters with no line break.
            md.update(data.getBytes());

            apkHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException ne) {
            Log.d("DeviceInfoCollector", "error - NoSuchAlgorithmException");
        } catch (Exception e) {
            Log.d("DeviceInfoCollector", "getApkHash() failed");
        }

        return apkHash;
    }
}
