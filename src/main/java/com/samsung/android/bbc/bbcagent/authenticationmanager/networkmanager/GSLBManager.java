/*
 * Runs a single HTTPS POST of a JSON request to a redirection server on its own thread and stores
 * the BBC endpoint list that comes back. run() first checks its inputs and connectivity, then
 * picks up an HTTPS proxy from system properties, opens the connection and writes the body. It
 * then reads either the input or the error stream, depending on the status code. A 200 body whose
 * service is "bbc" has its endpoint array handed to RedirectionDataUtil, and isSuccess records the
 * outcome. Failures go to BBCController as 20000 plus an offset for each cause, and the finally
 * block disconnects and calls notifyAll on this instance so a waiting thread can then read
 * isSuccess.
 */
package com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import com.samsung.android.bbc.bbcagent.bbccontroller.BBCController;
import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbc.bbcagent.utils.RedirectionDataUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSLBManager extends Thread {
    /**
     * Built once from this thread's id so that log lines from different GSLBManager threads can be
     * told apart.
     */
    private final String BBC_GSLB_MANAGER_THREAD_ID = " Thread ID : " + this.getId() + " ";
    /**
     * Becomes true only in saveResponseJSONData for a parsed 200 response; a waiter should read it
     * only after being woken from run()'s finally block.
     */
    public boolean isSuccess = false;

    /**
     * Always this instance; run() synchronizes on it to call notifyAll, so callers wait on the
     * GSLBManager object itself.
     */
    private GSLBManager mGSLBManager = null;

    private String mServerURI;
    private JSONObject mRequestData;

    private Context mContext;
    private String mPackageName;

    /**
     * Set by setNetworkConnection and then used by the send, read and disconnect steps; it stays
     * null if the URL is rejected before a connection opens.
     */
    private HttpURLConnection conn = null;

    /**
     * Null means a direct connection; CheckProxyEnable fills it only when both the host and the
     * port properties are present.
     */
    private Proxy proxy = null;

    /**
     * Dividing a status code by this gives its class digit, for example 503 / 100 = 5, which
     * matches HTTP_SERVER_ERROR.
     */
    private int HTTP_ERROR_FILTER = 100;
    private int HTTP_SERVER_ERROR = 5;

    public GSLBManager(String serverURI,
                       JSONObject requestData,
                       Context ctx,
                       String packageName) {

        this.mServerURI = serverURI;
        this.mRequestData = requestData;
        this.mContext = ctx;
        this.mGSLBManager = this;
        this.mPackageName = packageName;

    }

    /**
     * Throws before any network work when the URI or the request body is missing; run() maps this
     * to 20000 + 22 = 20022.
     */
    private void NullParameterCheck() throws InvalidParameterException {
        if (this.mServerURI == null || this.mRequestData == null) {
            Log.e("GSLBManager", "GSLBManager.run : " + BBC_GSLB_MANAGER_THREAD_ID +
                    "Null Paramter was input");
            throw new InvalidParameterException("Null Parameter");
        }
    }

    /**
     * Fails when neither mobile data nor Wi-Fi reports connected, which run() reports as 20011.
     */
    private void NetworkEnableCheck() throws NetworkErrorException {
        if (!NetworkManager.isPossibleNetwork()) { // network is not enabled
            Log.e("GSLBManager", "GSLBManager.run : " + BBC_GSLB_MANAGER_THREAD_ID +
                    "Network is disabled");
            throw new NetworkErrorException("Network is disabled");
        }

    }

    /**
     * Reads the https.proxyHost and https.proxyPort system properties. With a non-empty host and a
     * port of "8080", it builds an HTTP proxy to that host on 8080. A missing port leaves proxy
     * unchanged. A port such as "abc" throws NumberFormatException, which is caught, so proxy is
     * reset to null and the request goes direct.
     */
    private void CheckProxyEnable() {
        int proxyPort = -1;
        try {
            String proxyHost = System.getProperty("https.proxyHost");
            if (proxyHost != null && !"".equalsIgnoreCase(proxyHost)) {
                String port = System.getProperty("https.proxyPort");
                if (port != null) {
                    proxyPort = Integer.parseInt(port);
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(proxyHost, proxyPort);
                    proxy = new Proxy(Proxy.Type.HTTP, inetSocketAddress);
                }
            }
            Log.d("GSLBManager", "CheckProxyEnable(): proxyHost(https): " + proxyHost);
            Log.d("GSLBManager", "CheckProxyEnable(): proxyPort(https): " + proxyPort);
        } catch (Exception e) {
            Log.e("GSLBManager", "CheckProxyEnable() has Exception.");
            proxy = null;
            e.printStackTrace();
        }
    }

    /**
     * Installs the current default SSL socket factory and hostname verifier back as the
     * process-wide defaults for HttpsURLConnection; any exception is only logged, so the
     * connection attempt still goes ahead.
     */
    private void trustCheckHosts() {
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Exception e) {
            Log.d("GSLBManager", "GSLBManager.run : trustCheckHosts has Exception()");
            e.printStackTrace();
        }
    }

    private void setNetworkConnection(URL url) throws IOException {
        Log.d("GSLBManager", "GSLBManager.run : setNetworkConnection()");

        if (url.getProtocol().equalsIgnoreCase("https")) {
            trustCheckHosts();
            this.conn = (proxy == null) ? (HttpsURLConnection) url.openConnection() : (HttpsURLConnection) url.openConnection(proxy);
        } else {
            throw new IOException("URL is not a HTTPS Host.");
        }
    }

    /**
     * Must run after setNetworkConnection. It sets the timeouts, POST and the JSON content type
     * before calling getOutputStream, because those settings can no longer change once the
     * connection is open.
     */
    private void SendNetworkRequestPacket() throws IOException {
        Log.d("GSLBManager", "GSLBManager.run : SendNetworkRequestPacket()");

        // Connect and read timeouts share the country-based value: 25000 ms for China and 10000 ms
        // otherwise.
        conn.setConnectTimeout(NetworkManager.setTimeOutValue());
        conn.setReadTimeout(NetworkManager.setTimeOutValue());
        conn.setUseCaches(false);

        //requestPacket settings
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");

        conn.setDoOutput(true);
        // The JSON text is serialized into a buffer first and then written to the connection in
        // one call; closing wr ends the request body.
        ByteArrayOutputStream os = new ByteArrayOutputStream(mRequestData.length());
        os.write(mRequestData.toString().getBytes());
        os.close();

        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.write(os.toByteArray());

        wr.flush();
        wr.close();
    }

    /**
     * getResponseCode sends the request if it has not gone yet and blocks until the status line
     * arrives, bounded by the read timeout.
     */
    private int receiverNetworkResponseCode() throws IOException {
        int mResult = conn.getResponseCode();
        Log.d("GSLBManager", "GSLBManager.run : " + BBC_GSLB_MANAGER_THREAD_ID
                + "ResponseCode : " + mResult);

        return mResult;

    }


    /**
     * Lines are joined with no separator, which keeps a JSON body valid because newlines between
     * tokens carry no meaning; an empty body yields an empty string.
     */
    private String ReadDataFromBufferedReader(BufferedReader br) throws IOException {
        Log.d("GSLBManager", "GSLBManager.run : " + BBC_GSLB_MANAGER_THREAD_ID
                + "ReadDataFromBufferedReader()");

        String str;
        StringBuilder sb = new StringBuilder();
        while ((str = br.readLine()) != null) {
            sb.append(str);
        }

        return sb.toString();
    }

    /**
     * Status 200, 301 and 302 are read from the input stream. Any other code, such as 404, is read
     * from the error stream so the server's JSON error body can still be parsed. The reader is
     * closed in finally whether reading succeeds or throws.
     */
    private String readResponseData(int responseCode) throws IOException {
        Log.d("GSLBManager", "GSLBManager.run : " + BBC_GSLB_MANAGER_THREAD_ID
                + "readResponseData( " + responseCode + " )");

        BufferedReader br = null;
        String mResult;

        try {
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    break;
                default:
                    br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    break;
            }
            mResult = ReadDataFromBufferedReader(br);
        } catch (IOException e) {
            throw e;
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return mResult;
    }

    //This method is for redirection.
    @Override
    public void run() {
        String responseStringData;
        int responseCode;

        // The steps run in a fixed order: validate, check connectivity, resolve the proxy, open,
        // send, read the status, then read and store the body. Any exception stops the sequence at
        // that point and is mapped to an error code below.
        try {
            NullParameterCheck();
            NetworkEnableCheck();

            Log.d("GSLBManager", "GSLBManager.run : " + BBC_GSLB_MANAGER_THREAD_ID
                    + "Server URI : " + this.mServerURI);

            URL url = new URL(this.mServerURI);

            CheckProxyEnable();
            setNetworkConnection(url);

            if (this.conn != null) {
                SendNetworkRequestPacket();
                // Any status from 500 to 599 gives 5 under integer division by 100 and is thrown
                // as a server error, reported as 20011 without reading the body.
                responseCode = receiverNetworkResponseCode();

                // If status code value(Response Code/100) is 5,then server error.
                if (responseCode / HTTP_ERROR_FILTER == HTTP_SERVER_ERROR)
                    throw new NetworkErrorException("Server error");

                // Only non-5xx codes reach here; for example, 200 is parsed for endpoints and 400
                // is parsed for an error object.
                responseStringData = readResponseData(responseCode);
                saveResponseJSONData(responseStringData, responseCode);
            }
        } catch (NetworkErrorException e) {
            Log.e("GSLBManager", "GSLBManager.run : " + BBC_GSLB_MANAGER_THREAD_ID
                    + "NetworkErrorException was occurred : \"" + e.getMessage() + "\"");
            ExceptionError(20000, 11);
            e.printStackTrace();
        } catch (InvalidParameterException e) {
            Log.e("GSLBManager", "GSLBManager.run : " + BBC_GSLB_MANAGER_THREAD_ID
                    + "InvalidParameterException was occurred : \"" + e.getMessage() + "\"");
            ExceptionError(20000, 22);
            e.printStackTrace();
        } catch (UnknownHostException e) {
            // A host-name resolution failure while the connection opens is reported as 20055. It
            // must be caught before the general Exception clause because it is itself an
            // IOException.
            Log.e("GSLBManager", "GSLBManager.run : " + BBC_GSLB_MANAGER_THREAD_ID
                    + "UnknownHostException was occurred \"" + e.getMessage() + "\"");
            ExceptionError(20000, 55);
            e.printStackTrace();
        } catch (Exception e) {
            // Everything else lands here as 20066, including a malformed URI, a non-HTTPS scheme
            // and I/O failures while sending or reading.
            Log.e("GSLBManager", "GSLBManager.run : " + BBC_GSLB_MANAGER_THREAD_ID
                    + "General Exception was occurred \"" + e.getMessage() + "\"");
            ExceptionError(20000, 66);
            e.printStackTrace();
        } finally {
            // Disconnect runs on every path once a connection object exists.
            if (conn != null) {
                conn.disconnect();
            }
            // notifyAll runs on failure too, so a caller waiting on this instance is woken either
            // way and then checks isSuccess, which stays false after any exception.
            synchronized (mGSLBManager) {
                mGSLBManager.notifyAll();
            }
        }
    }

    /**
     * Parses the body as JSON. For 200 it reads "service" and the "endpoint" array, and only a
     * service of "bbc" (any case) stores the endpoints, yet any 200 that parses with both keys
     * sets isSuccess. For other codes it logs error_code and error_description when status is
     * "fail". Missing keys or unparsable text throw inside the try and are caught here, so
     * isSuccess becomes false and run() sends no error code for them.
     */
    private void saveResponseJSONData(String in_responseData, int responseCode) throws JSONException {
        RedirectionDataUtil redirectionDataUtil = RedirectionDataUtil.getRedirectionDataUtil(mContext);
        try {
            JSONObject responseJSONData = new JSONObject(in_responseData);

            if (responseCode == HttpURLConnection.HTTP_OK) { // responseCode is 200
                String service = responseJSONData.getString("service");
                JSONArray endpoint = responseJSONData.getJSONArray("endpoint");

                if (service.equalsIgnoreCase("bbc")) {
                    if (endpoint != null) {
                        redirectionDataUtil.setBBCServerAddr(endpoint);
                    } else {
                        throw new InvalidParameterException("Null Parameter");
                    }

                    Log.d("GSLBManager", "saveResponseJSONData :" + responseCode);
                    Log.d("GSLBManager", "saveResponseJSONData : endpoint @@" + endpoint.toString());
                }
                isSuccess = true;
            } else {
                if (responseJSONData.getString("status").equalsIgnoreCase("fail")) {
                    JSONObject responeseErrorJSON = responseJSONData.getJSONObject("error");
                    Log.e("GSLBManager", "GSLB server responseCode :" + responseCode +
                            "   error_code :" + responeseErrorJSON.getString("error_code") +
                            "   error_description :" + responeseErrorJSON.getString("error_description"));
                }
                isSuccess = false;
            }
        } catch (Exception e) {
            isSuccess = false;
            Log.e("GSLBManager", "saveResponseJSONData :" + e + "\"");
            e.printStackTrace();
        }
    }

    /**
     * Sends the failure to BBCController with the two codes summed, for example 20000 + 55 =
     * 20055, and puts the requesting package name in the Bundle under "packageName".
     */
    private void ExceptionError(int errorCode, int Error) {
        Bundle bundle_Fail_Info = new Bundle();
        bundle_Fail_Info.putString("packageName", mPackageName);
        BBCController.getInstance(mContext).sendResponseMsg(
                3,
                1,
                errorCode + Error,
                bundle_Fail_Info);
    }
}
