/*
 * Builds the JSON registration request. Device fields (hashed id, model, Android version, MCC,
 * both MNCs, country ISO) and the package name and public key are copied from the two collectors
 * into DeviceInfo and PackageInfo holders. These go with serviceDetail to CreateJSON.
 */
package com.samsung.android.bbc.bbcagent.authenticationmanager.deviceinfo;

import com.samsung.android.bbc.bbcagent.utils.CreateJSON;
import com.samsung.android.bbc.bbcagent.utils.Log;

import org.json.JSONObject;

public class DataManager {
    /**
     * Returns null when either collector is null or when CreateJSON returns null. Any exception is
     * logged and swallowed, and it also yields null, because the message is only assigned by the
     * final CreateJSON call.
     */
    public static JSONObject compriseRegisterRequestData(
            DeviceInfoCollector deviceInfoCollector,
            PackageInfoCollector packageinfoCollector, int serviceDetail) {
        Log.d("DataManager", "DataManager.compriseRegisterRequestData()");
        JSONObject deviceInfoRequestMsg = null;

        try {
            DeviceInfo deviceInfo = new DeviceInfo();
            PackageInfo packageInfo = new PackageInfo();

            if (deviceInfoCollector != null && packageinfoCollector != null) {
                deviceInfo.setIMEI(deviceInfoCollector.getDeviceId());
                deviceInfo.setModel(deviceInfoCollector.getModelName());
                deviceInfo.setAndroidVersion(deviceInfoCollector.getAndroidVersion());
                deviceInfo.setMCC(deviceInfoCollector.getMCC());
                deviceInfo.setSimCarrier1(deviceInfoCollector.getMNC1());
                deviceInfo.setSimCarrier2(deviceInfoCollector.getMNC2());
                deviceInfo.setCountryCode(deviceInfoCollector.getCountryISOFromCSC());
                packageInfo.setPackageName(packageinfoCollector.getPackageName());
                // getPublickey recomputes the key through Utility on each call, so this line does
                // that work each time a request is built.
                packageInfo.setPublickey(packageinfoCollector.getPublickey());
                deviceInfoRequestMsg = CreateJSON.compriseRequestMessage_JSON(
                        deviceInfo, packageInfo, serviceDetail);
                if (null == deviceInfoRequestMsg) {
                    return null;
                }
            } else {
                Log.d("DataManager", "DataManager.compriseRegisterRequestData() Device Info Collecer is NULL");
                return null;
            }
        } catch (Exception e) {
            Log.e("DataManager", "DataManager.compriseRegisterRequestData() : Exception was occurred.");
        }

        return deviceInfoRequestMsg;
    }
}
