/*
 * Picks a redirection (GSLB) lookup host from the build type and the device's country, sends it a
 * JSON request describing the device through a GSLBManager thread, and reads the BBC server
 * address list that RedirectionDataUtil stores. setBBCServerAddr blocks its caller until the
 * lookup thread wakes it. isBBCServerAddr and getBBCServerAddr only read the stored list, so they
 * give false or null until a lookup has filled it. One shared instance comes from getInstance, but
 * every constructor call rewrites the two static host fields.
 */
package com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager;

import android.content.Context;
import android.os.SystemProperties;

import com.samsung.android.bbc.bbcagent.BBCConstants;
import com.samsung.android.bbc.bbcagent.BBCContextManager;
import com.samsung.android.bbc.bbcagent.authenticationmanager.deviceinfo.DeviceInfoCollector;
import com.samsung.android.bbc.bbcagent.utils.CreateJSON;
import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbc.bbcagent.utils.RedirectionDataUtil;
import com.samsung.android.bbc.bbcagent.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * bbc server 를 확인하고 셋팅한다.
 */
public class RedirectionDataManager {

    private static String TAG = "RedirectionDataManager";

    private Context mContext = null;
    /**
     * Created on the first getInstance call; the Context passed then is kept, and contexts passed
     * on later calls are ignored.
     */
    private static RedirectionDataManager sInstance = null;

    /**
     * Static but assigned in each constructor call, so building another instance changes the hosts
     * every instance uses; the staging hosts are chosen when Utility.isProduct_Ship() is false.
     */
    private static String GLOBAL_REDIRECTION_SERVER_ADDR;
    private static String CHINA_REDIRECTION_SERVER_ADDR;

    private String HTTPS_Connection = "https://";

    public RedirectionDataManager(Context ctx) {
        mContext = ctx;

        // These defaults are overwritten in both branches below, so only the build type decides
        // the hosts.
        GLOBAL_REDIRECTION_SERVER_ADDR = "gslb.redirect.example";
        CHINA_REDIRECTION_SERVER_ADDR = "china-gslb.redirect.example";

        if (!Utility.isProduct_Ship()) {

            GLOBAL_REDIRECTION_SERVER_ADDR = "stage-gslb.redirect.example";
            CHINA_REDIRECTION_SERVER_ADDR = "china-stage-gslb.redirect.example";

            Log.d(TAG, "RedirectionDataManager.isProduct_Ship() is :" + Utility.isProduct_Ship() + ". GSLB goes to Staging Server.");
        } else {

            GLOBAL_REDIRECTION_SERVER_ADDR = "gslb.redirect.example";
            CHINA_REDIRECTION_SERVER_ADDR = "china-gslb.redirect.example";

            Log.d(TAG, "RedirectionDataManager.isProduct_Ship() is true. GSLB goes to Production Server.");
        }
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized RedirectionDataManager getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new RedirectionDataManager(ctx);
        }
        return sInstance;
    }

    /**
     * bbc server addr 유무를 판단해
     */
    public boolean isBBCServerAddr() {
        RedirectionDataUtil redirectionDataUtil = RedirectionDataUtil.getRedirectionDataUtil(mContext);
        // Anything Utility.hasStringNoContents rejects counts as absent; the stored text is not
        // parsed here, so any other value gives true even if getBBCServerAddr later cannot parse
        // it.
        if (Utility.hasStringNoContents(redirectionDataUtil.getBBCServerAddr())) {
            Log.d(TAG, "isBBCServerAddr false");
            return false;
        } else {
            Log.d(TAG, "isBBCServerAddr true");
            return true;
        }
    }

    /**
     *  gslb server addr 을 request해서 셋팅한다.
     */
    public boolean setBBCServerAddr(String packageName) {
        Log.d(TAG, "RedirectionDataManager.setBBCServerAddr().");

        // The request carries the device serial, CSC sales code, CSC country ISO and MCC, which
        // CreateJSON turns into the JSON body sent to the lookup host.
        RedirectionRequestInfo redirectionRequestInfo = new RedirectionRequestInfo();
        DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(mContext);
        redirectionRequestInfo.setDeviceID(deviceInfoCollector.getDeviceSerial());
        redirectionRequestInfo.setSalesCode(deviceInfoCollector.getSalesCodeFromCSC());
        redirectionRequestInfo.setCountryISO(deviceInfoCollector.getCountryISOFromCSC());
        redirectionRequestInfo.setMCC(deviceInfoCollector.getMCC());

        JSONObject redirectionJSON = CreateJSON.compriseRedirectionRequestJSON(redirectionRequestInfo);

        String country = SystemProperties.get("ro.csc.country_code");

        // The saved SURL is read through the BBC context from BBCContextManager, not through
        // mContext.
        RedirectionDataUtil GSLBInfoPref = RedirectionDataUtil.getRedirectionDataUtil(BBCContextManager.getBBCContext());

        String SERVER_ADDRESS;
        if (GSLBInfoPref.getSURL() != null) {
            SERVER_ADDRESS = (GSLBInfoPref.getSURL() + "/KnoxGSLB/lookup/bbc");
        } else if (country != null && country.equalsIgnoreCase("China")) {
            SERVER_ADDRESS = (CHINA_REDIRECTION_SERVER_ADDR + "/KnoxGSLB/lookup/bbc");
        } else {
            SERVER_ADDRESS = (GLOBAL_REDIRECTION_SERVER_ADDR + "/KnoxGSLB/lookup/bbc");
        }

        GSLBManager mGSLBManager = new GSLBManager((HTTPS_Connection + SERVER_ADDRESS), redirectionJSON, mContext, packageName);

        try {
            // Starting the thread while holding its monitor means a notify on it from that thread
            // can only run once wait releases the lock, so the wake-up cannot arrive before the
            // wait begins.
            synchronized (mGSLBManager) {
                mGSLBManager.start();
                mGSLBManager.wait();
                // isSuccess is read only after waking; a false flag or an InterruptedException
                // both end in a false return.
                if (!mGSLBManager.isSuccess) {
                    Log.d(TAG, "setBBCServerAddr fail : retrun false ");
                } else {
                    return true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * RedirectionDataUtil 에서 protocol 의 url 주소를 얻어와서 리턴한다..
     */
    public String getBBCServerAddr(BBCConstants.NetworkManager.ServerConnectionType connectionType) {
        Log.d(TAG, "RedirectionDataManager.getBBCServerAddr().");

        String Address = null;

        try {
            RedirectionDataUtil redirectionDataUtil = RedirectionDataUtil.getRedirectionDataUtil(mContext);
            String savedData = redirectionDataUtil.getBBCServerAddr();

            if (Utility.hasStringNoContents(savedData)) {
                throw new Exception();
            }
            // The stored value must be a JSON array of objects with protocol, url and port
            // strings; for example [{protocol:http,...},{protocol:HTTPS,url:host,port:443}] gives
            // "host:443" for an HTTPS request.
            JSONArray BBCServerAddr = new JSONArray(savedData);

            int BBCServerAddrSize = BBCServerAddr.length();

            for (int idx = 0; idx < BBCServerAddrSize; idx++) {
                JSONObject BBCServerAddrObject = BBCServerAddr.getJSONObject(idx);
                String protocol = BBCServerAddrObject.getString("protocol");
                // Only the HTTPS connection type can match, and the first https entry wins; for
                // any other type, or with no https entry, Address stays null.
                if (connectionType == BBCConstants.NetworkManager.ServerConnectionType.HTTPS && protocol.equalsIgnoreCase("https")) {
                    Address = BBCServerAddrObject.getString("url");
                    String port = BBCServerAddrObject.getString("port");
                    Address += ":" + port;
                    break;
                }
            }
            Log.d(TAG, "RedirectionDataManager.getBBCServerAddr() : " + "Address=" + Address);
            return Address;
        } catch (Exception e) {
            Log.e(TAG, "RedirectionDataManager's getBBCHttpServerAddr has Exception.\n" + e);
            e.printStackTrace();
            Address = null;
            return Address;
        }
    }

}
