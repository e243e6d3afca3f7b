/*
 * Static network helpers. callRestAPI starts an HttpsManager thread for a request,
 * isPossibleNetwork reports whether mobile data or Wi-Fi is connected, and setTimeOutValue picks a
 * timeout from the device's country code. The connectivity checks use the agent context from
 * BBCContextManager rather than a caller's context.
 */
package com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.widget.Toast;

import com.samsung.android.bbc.bbcagent.BBCContextManager;
import com.samsung.android.bbc.bbcagent.utils.Log;

import org.json.JSONObject;

public class NetworkManager {
    public static void callRestAPI(Context ctx, String server_url,
                                   JSONObject requestData, int operation,
                                   String packageName, int server_url_value) {

        (new HttpsManager(ctx, server_url, requestData, operation, packageName, server_url_value)).start();
    }

    /**
     * Mobile is checked first; Wi-Fi is queried only when mobile reports not connected.
     */
    public static boolean isPossibleNetwork() {
        return (isPSAvailable() || isWifiAvailable());
    }

    /**
     * The network must be both available and connected. A missing ConnectivityManager shows a
     * toast and gives false. Any exception, such as a null NetworkInfo on a device without a Wi-Fi
     * type, is swallowed, so the result stays false.
     */
    public static boolean isWifiAvailable() {
        ConnectivityManager m_NetConnectMgr = null;
        NetworkInfo m_NetInfo = null;
        boolean bConnect = false;

        m_NetConnectMgr = (ConnectivityManager) BBCContextManager.getBBCContext().
                getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        try {
            if (m_NetConnectMgr == null) {
                Toast.makeText(BBCContextManager.getBBCContext(), "m_NetConnectMgr : null", Toast.LENGTH_LONG).show();
                bConnect = false;
            } else {
                m_NetInfo = m_NetConnectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (!m_NetInfo.isAvailable() || !m_NetInfo.isConnected()) {
                    bConnect = false;
                } else {
                    bConnect = true;
                }
            }
        } catch(Exception e) {

        }
        return bConnect;
    }

    /**
     * Applies the same rules as isWifiAvailable to the mobile network type.
     */
    public static boolean isPSAvailable() {
        ConnectivityManager m_NetConnectMgr = null;
        NetworkInfo m_NetInfo = null;
        boolean bConnect = false;

        m_NetConnectMgr = (ConnectivityManager) BBCContextManager.getBBCContext().
                getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

        try {
            if (m_NetConnectMgr == null) {
                Toast.makeText(BBCContextManager.getBBCContext(), "m_NetConnectMgr : null", Toast.LENGTH_LONG).show();
                bConnect = false;
            } else {
                m_NetInfo = m_NetConnectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (!m_NetInfo.isAvailable() || !m_NetInfo.isConnected()) {
                    bConnect = false;
                } else {
                    bConnect = true;
                }
            }
        } catch(Exception e) {

        }
        return bConnect;
    }

    /**
     * Returns milliseconds: 25000 when ro.csc.country_code equals "China" ignoring case, otherwise
     * 10000, and also 10000 if reading the property throws. GSLBManager uses it for both the
     * connect and the read timeout.
     */
    public static int setTimeOutValue(){
        int timeOutValue;
        try{
            String CHN_code = SystemProperties.get("ro.csc.country_code");
            if(CHN_code != null && CHN_code.equalsIgnoreCase("China")) {
                Log.d("NetworkManager", "Set Connection time for CHINA: 25sec");
                timeOutValue = 25000;
            } else {
                Log.d("NetworkManager", "Set Connection time for GLOBAL: 10sec");
                timeOutValue = 10000;
            }
        }catch(Exception e){
            e.printStackTrace();
            timeOutValue = 10000;
        }
        return timeOutValue;
    }
}
