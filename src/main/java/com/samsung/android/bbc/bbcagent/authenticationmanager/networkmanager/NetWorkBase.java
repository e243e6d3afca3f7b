/*
 * Entry points for registration and redirection. processRegisterRequest builds the registration
 * JSON from device and package data, picks the endpoint path from the operation and hands the
 * request to NetworkManager, which sends it on a separate thread. redirectionRegisterRequest asks
 * RedirectionDataManager to resolve a server for a package and returns its HTTPS address.
 * intentDoRegister starts the agent service with a doRegister action for a package.
 */
package com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.samsung.android.bbc.bbcagent.BBCConstants;
import com.samsung.android.bbc.bbcagent.BBCContextManager;
import com.samsung.android.bbc.bbcagent.authenticationmanager.deviceinfo.DataManager;
import com.samsung.android.bbc.bbcagent.authenticationmanager.deviceinfo.DeviceInfoCollector;
import com.samsung.android.bbc.bbcagent.authenticationmanager.deviceinfo.PackageInfoCollector;
import com.samsung.android.bbc.bbcagent.bbccontroller.BBCController;
import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbc.bbcagent.utils.Utility;

import org.json.JSONObject;

public class NetWorkBase {
    private static NetWorkBase sInstance = null;

    /**
     * Created lazily on the first call and then shared by every caller.
     */
    public static NetWorkBase getInstance() {
        if (sInstance == null) sInstance = new NetWorkBase();
        return sInstance;
    }

    /**
     * True only when RedirectionDataManager accepts the package and then reports that it holds a
     * server address; if either check fails, the result is false. It takes its context from
     * BBCContextManager, not from a caller.
     */
    protected boolean StartToGSLB(String packageName) {
        boolean isServerAddressAvailable = false;
        RedirectionDataManager mRedirectionDataManager = RedirectionDataManager.getInstance(BBCContextManager.getBBCContext());
        if (!mRedirectionDataManager.setBBCServerAddr(packageName)) {
            Log.d("NetWorkBase", "NetWorkBase.StartToGSLB(). setBBCServerAddr() is false. return : false");
        } else if (!mRedirectionDataManager.isBBCServerAddr()) {
            Log.d("NetWorkBase", "NetWorkBase.StartToGSLB(). isBBCServerAddr() is false. return : false");
        } else {
            isServerAddressAvailable = true;
        }
        return isServerAddressAvailable;
    }


    public void processRegisterRequest(Context ctx, String packageName,
                                       String pGSLBServerAddr, int operation) {

        Log.d("NetWorkBase", "RegisterRequestModule.processRegisterRequest().");

        // When the Knox version check with 10 passes, any requested operation becomes 4, so the
        // request goes to authenticate.do.
        if (Utility.isKnoxVersionSupported(10)) {
            Log.d("NetWorkBase", "this is knox 2.5,original operation : " + operation);
            operation = 4;
            Log.d("NetWorkBase", "this is knox 2.5,change to BBC_REGISTER operation : " + operation);
        }

        try {
            DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(ctx);
            PackageInfoCollector packageinfoCollector = new PackageInfoCollector(packageName);

            JSONObject registerRequestJSON = DataManager.compriseRegisterRequestData(deviceInfoCollector, packageinfoCollector, operation);
            String server_url = null;
            int server_url_value = 0;
            switch (operation) {
                case 4:
                    server_url = "HTTPS://" +
                            pGSLBServerAddr + "/knox-license/bbc/authenticate.do";
                    server_url_value = 4;
                    break;
                case 31:
                    server_url = "HTTPS://" +
                            pGSLBServerAddr + "/knox-license/bbc/isValidAPK.do";
                    server_url_value = 31;
                    break;

                default:
                    Log.e("NetWorkBase", "processRegisterRequest operation value is" + operation);
                    break;
            }
            // A null request body or a missing URL sends code 10001 and then throws, so the
            // general catch below also sends 10003 for the same operation.
            if (registerRequestJSON == null || Utility.hasStringNoContents(server_url)) {
                Log.d("NetWorkBase", "RegisterRequestModule.processRegisterRequest()." +
                        " Exception. DataManager.compriseRegisterRequestData operaion :" +
                        operation + "return Null.");

                BBCController.getInstance(ctx).sendResponseMsg(operation,
                        1, 10001,
                        null);
                throw new Exception();
            }

            // Returns once the sending thread has started; the outcome of the request is not
            // awaited here.
            NetworkManager.callRestAPI(ctx, server_url, registerRequestJSON, operation, packageName, server_url_value);

        } catch (InterruptedException e) {
            // An InterruptedException from any step above is reported as 10002, and any other
            // exception as 10003.
            Log.d("NetWorkBase", "RegisterRequestModule.processRegisterRequest(). InterruptedException. " + e);
            BBCController.getInstance(ctx).sendResponseMsg(
                    operation, 1, 10002, null);
            e.printStackTrace();

        } catch (Exception e) {
            Log.d("NetWorkBase", "RegisterRequestModule.processRegisterRequest(). Exception. " + e);
            BBCController.getInstance(ctx).sendResponseMsg(
                    operation, 1, 10003, null);
            e.printStackTrace();
        }
    }

    /**
     * Returns null when ctx is null, when StartToGSLB fails or when an exception is thrown;
     * otherwise it returns the HTTPS server address held by RedirectionDataManager.
     */
    public String redirectionRegisterRequest(Context ctx, String packageName) {
        String redirectionServerAddr = null;
        if (ctx != null) {
            RedirectionDataManager mRedirectionDataManager = RedirectionDataManager.getInstance(ctx);
            try {
                if (!StartToGSLB(packageName)) {
                    Log.e("NetWorkBase", "RegisterRequestModule.processRegisterRequest(). StartToGSLB() return False.");
                    throw new Exception();
                }

                redirectionServerAddr = mRedirectionDataManager.getBBCServerAddr(BBCConstants.NetworkManager.ServerConnectionType.HTTPS);
            } catch (Exception e) {
                Log.d("NetWorkBase", "RegisterRequestModule.processRegisterRequest(). Exception. " + e);
                e.printStackTrace();
            }
        } else {
            Log.d("NetWorkBase", "redirectionRegisterRequest NPE");
        }

        return redirectionServerAddr;
    }

    public void intentDoRegister(String packageName) {
        Log.d("NetWorkBase", "intentDoRegister");

        // An explicit component name and action target BBCAgentService inside the agent package,
        // and the package name travels as the "packageName" extra.
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("com.samsung.android.bbc.bbcagent",
                "com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
        serviceIntent.setAction("com.samsung.android.bbc.bbcagent.doRegister");
        serviceIntent.putExtra("packageName", packageName);
        // Started for UserHandle.OWNER, so the service runs in the owner user.
        BBCContextManager.getBBCContext().startServiceAsUser(serviceIntent, UserHandle.OWNER);
    }
}
