/*
 * Sends one encrypted JSON request to a remote server over HTTPS POST on its own thread, then
 * reports the outcome through BBCController.sendResponseMsg. run draws a random key seed and IV
 * and checks its inputs and the network. It then opens the connection, directly or through the
 * proxy named by system properties. SendNetworkRequestPacket writes the encrypted body and puts
 * the wrapped key in the X-ED header. readResponseData splits the reply's X-ED header into IV and
 * signature, then verifies and decrypts the body, and NetworkResponseProcess turns its payLoad
 * into an spId or a failure code. The shared conn and secureDataGenerator fields are set inside
 * run, so the helpers depend on being called from there in that order.
 */
package com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.samsung.android.bbc.bbcagent.BBCConstants.NetworkManager.PUBSerialNumber;
import com.samsung.android.bbc.bbcagent.authenticationmanager.securitymanager.SecureDataGenerator;
import com.samsung.android.bbc.bbcagent.bbccontroller.BBCController;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbc.bbcagent.utils.PKCSsigner;
import com.samsung.android.bbc.bbcagent.utils.Utility;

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
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class Provide HTTPS Network Access and Extract Response Data
 * 
 */
public class HttpsManager extends Thread {

	/**
	 * BBC_HTTPS_MANAGER_THREAD_ID indicate Current Manager Thread ID
	 */
	private final String BBC_HTTPS_MANAGER_THREAD_ID = new StringBuilder(" Thread ID : ").append(this.getId()).append(" ").toString();
	/**
	 * mSecureRandom will generate secure Seed Value for encryption key and IV
	 * Value
	 */
	private SecureRandom mSecureRandom = null;

	/**
	 * mServerURI indicate Server URI
	 */
	private String mServerURI;

	/**
	 * mRequestData indicate request_data which will send to Server
	 */
	private JSONObject mRequestData;

	/**
	 * mOperation indicate the Operation Type of the request
	 */
	private int mOperation;
	/**
	 * Package name returned in every success and failure bundle and passed to
	 * Utility.getBBCtypeFromMetadata to get the expected product type.
	 */
	private String mPackageName;

	/**
	 * proxy indicate HTTP proxy ( Set Value when https.proxyHost is not empty
	 * and https.proxyPort != null )
	 */
	private Proxy proxy = null;
	/**
	 * Connection opened by setNetworkConnection and shared by the send, response-code and read
	 * steps; run disconnects it in its finally block, so one HttpsManager carries one request.
	 */
	private HttpURLConnection conn = null;
	/**
	 * Created at the start of run; encryption, key wrapping, decryption and the public key all go
	 * through it, so those helpers throw NullPointerException if used before run sets it.
	 */
	private SecureDataGenerator secureDataGenerator = null;
	/**
	 * Integer division by 100 keeps the hundreds digit of the HTTP status, and a result equal to
	 * HTTP_SERVER_ERROR marks any 5xx: 503 / 100 = 5 is rejected, while 404 / 100 = 4 goes on to
	 * readResponseData.
	 */
	private int HTTP_ERROR_FILTER = 100;
	private int HTTP_SERVER_ERROR = 5;
	/**
	 * Chooses the body format in SendNetworkRequestPacket: the value 4 tries a PKCS-signed body
	 * first, and any other value sends the JSON text encrypted.
	 */
	private int mServerurl_value;

/**
 * define context
 */
	private Context mCtx = null;
	/**
	 * Product type parsed from the server reply; run resets it to -1 before each request,
	 * NetworkResponseProcess sets it, and the success bundle carries it under "type".
	 */
	int BBC_TYPE = -1;


	public HttpsManager(Context ctx, String serverURI, JSONObject requestData, int operation, String packageName, int server_url_value) {
		mCtx = ctx;
		mServerURI = serverURI;
		mRequestData = requestData;
		if(Utility.isKnoxVersionSupported(10)) {
			Log.d("HttpsManager" , "this is knox 2.5,original operation : "+operation);
			// The caller's operation is discarded whenever the version check passes, so every
			// success or failure message for this request then carries 31.
			operation = 31;
			Log.d("HttpsManager" , "this is knox 2.5,change to BBC_VALID_CHECK, operation : "+operation);
		}
		mOperation = operation;
		mPackageName = packageName;
		mServerurl_value = server_url_value;
	}

	/**
	 * @see trustCheckHosts()
	 * @note Resets the default SSL socket factory and hostname verifier to
	 *       the platform defaults
	 */
	private static void trustCheckHosts() {
		// Each current default is read and passed straight back to its setter, so the process-wide
		// defaults stay as they were; an exception is only logged and the connection still
		// proceeds.
		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

		} catch (Exception e) {
			Log.d("HttpsManager", "HttpsManager.run : trustCheckHosts has Exception()");
			e.printStackTrace();
		}

	}

	/**
	 * @category Throw Exception : null data check
	 * @see NullParameterCheck()
	 * @note Throws Exception if the Server URI or the request data is null
	 */
	private void NullParameterCheck() throws InvalidParameterException {
		// Both values come from the constructor; the InvalidParameterException is reported by run
		// as 20000 + 22 = 20022.
		if ((mServerURI == null) || (mRequestData == null)) {
			Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + " Null Paramter was input");
			throw new InvalidParameterException("Null Parameter");
		}
	}


	/**
	 * @category Throw Exception : Network Enable Status check
	 * @see NetworkEnableCheck()
	 * @note This Method provide Network Activation Status Check
	 */
	private void NetworkEnableCheck() throws NetworkErrorException {
		// Thrown before any URL is built; run maps NetworkErrorException to 20011.
		if (!NetworkManager.isPossibleNetwork()) {
			Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + "Network is disabled");
			throw new NetworkErrorException("Network is disabled");
		}
	}

	/**
	 * @category HTTPS proxy Setting
	 * @see CheckProxyEnable()
	 * @note This Method reads the https.proxyHost and https.proxyPort system
	 *       properties and sets the proxy from them.
	 */
	private void CheckProxyEnable() {
		// Logged as -1 when no port was read. A missing or empty host, or a missing port, leaves
		// proxy null, so setNetworkConnection connects directly.
		int proxyport = -1;
		try{
			String proxyHost = System.getProperty("https.proxyHost");
			if(proxyHost != null && (!"".equalsIgnoreCase(proxyHost))){
				String proxyStringPort = System.getProperty("https.proxyPort");
				if(proxyStringPort != null){
					// A non-numeric port throws NumberFormatException and an out-of-range port
					// makes InetSocketAddress throw IllegalArgumentException; both reach the catch
					// below, which clears proxy and skips the two log lines.
					proxyport = Integer.parseInt(proxyStringPort);
					InetSocketAddress socketaddr = new InetSocketAddress(proxyHost, proxyport);
					proxy = new Proxy(Proxy.Type.HTTP , socketaddr);
				}
			}
			Log.d("HttpsManager", "CheckProxyEnable(): proxyHost(https): " + proxyHost);
			Log.d("HttpsManager", "CheckProxyEnable(): proxyPort(https): " + proxyport);
		}catch(Exception e){
			Log.e("HttpsManager", "CheckProxyEnable() has Exception.");
			proxy = null;
			e.printStackTrace();
		}
	}

	/**
	 * @see isProxyEnable()
	 * @note Always true; setNetworkConnection connects directly when no
	 *       proxy is set.
	 */
	private boolean isProxyEnable() {
		return true;
	}

	/**
	 * @category Throw Exception : protocol check, Throws IOException
	 * @see setNetworkConnection
	 * @note We Set HTTPS Network HttpsURLConnection
	 */
	private void setNetworkConnection(URL url) throws IOException, JSONException {
		Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + " setNetworkConnection()");
		HttpsURLConnection https_conn = null;

		String PROTOCOL_HTTPS = "https";
		// Only https URLs get a connection; any other scheme throws IOException, which run's
		// general catch reports as 20066.
		if (url.getProtocol().equalsIgnoreCase(PROTOCOL_HTTPS)) {
			trustCheckHosts();
			if (isProxyEnable()) {
				if (proxy == null) {
					https_conn = (HttpsURLConnection) url.openConnection();
				} else {
					https_conn = (HttpsURLConnection) url.openConnection(proxy);
				}
			} else {
				https_conn = (HttpsURLConnection) url.openConnection();
			}

			// POST is set here, before SendNetworkRequestPacket adds headers and writes the body,
			// because request settings must be made before getOutputStream opens the connection.
			https_conn.setRequestMethod("POST");
		} else {
			throw new IOException("URL is not a HTTPS Host.");
		}

		// Assigned only after the cast and setRequestMethod succeed, so on an exception conn stays
		// null and run's finally block skips disconnect.
		conn = https_conn;

	}

	/**
	 * @category PUB Serial Setting
	 * @see getPUDSerialNumber()
	 * @note Returns the PUB Serial used for the request, currently BBC_SN
	 */
	private PUBSerialNumber getPUDSerialNumber() {
		// The same value sets the X-SN header and is passed to getKcFromPublicKey to wrap the
		// session key.
		PUBSerialNumber mResult = PUBSerialNumber.BBC_SN;
		Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + " ALIAS : " + mResult.getAlias());
		return mResult;
	}

	/**
	 * @category return Encrypted Message (Function Overloading)
	 * @param isEncryptionKey key seed
	 * @param isEnvelopeData IV
	 * @param plainMessage plain text body
	 * @note Throws JSONException when the encrypted message is empty
	 */
	private String getGCMEncryptedBody(byte[] isEncryptionKey, byte[] isEnvelopeData, String plainMessage) throws JSONException, NullPointerException {
		// An encrypted result that Utility.hasStringNoContents rejects becomes a JSONException, so
		// run reports 20044 instead of sending an empty body.
		String CompriseEncryptedMessage = secureDataGenerator.getEncryptedNetworkData(isEncryptionKey, isEnvelopeData, plainMessage);

		if (Utility.hasStringNoContents(CompriseEncryptedMessage)) throw new JSONException("HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + " CompriseEncryptedMessage is Null");

		return CompriseEncryptedMessage;
	}

	/**
	 * @category return Encrypted Message (Function Overloading)
	 * @param isEncryptionKey key seed
	 * @param isEnvelopeData IV
	 * @param plainMessage plain body bytes
	 * @note Throws JSONException when the encrypted message is empty
	 */
	private String getGCMEncryptedBody(byte[] isEncryptionKey, byte[] isEnvelopeData, byte[] plainMessage) throws JSONException, NullPointerException {
		// Same contract as the String overload but takes raw bytes, so the PKCS-signed body can be
		// encrypted without turning it into text first.
		String CompriseEncryptedMessage = secureDataGenerator.getEncryptedNetworkData(isEncryptionKey, isEnvelopeData, plainMessage);
		if (Utility.hasStringNoContents(CompriseEncryptedMessage)) throw new JSONException("HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + " CompriseEncryptedMessage is Null");
		return CompriseEncryptedMessage;
	}

	/**
	 * Verifies before decrypting: the signature taken from the reply's X-ED header must match the
	 * Base64-decoded ciphertext under secureDataGenerator's public key, or a SecurityException
	 * stops the request and run reports 20066. An empty body skips both steps and returns null,
	 * which readResponseData passes on and run turns into 20022.
	 */
	private String getDecryptedBody(String base64Data, byte[] response_IV, byte[] response_Sign, byte[] SecterKeySpec) throws JSONException, NullPointerException {
		String DecryptedMessage = null;
		if(!Utility.hasStringNoContents(base64Data)){
			boolean isVerifydata = verifyData(Base64.decode(base64Data, Base64.NO_WRAP), response_Sign, secureDataGenerator.getPublicKey());
			Log.d("HttpsManager", "isVerifydata: " + isVerifydata);
			if(!isVerifydata)throw new SecurityException("HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + " responese data dose not verify");

			// The key seed is the same 48-byte array used for the request, so the reply is
			// decrypted with the key this thread generated; an empty result throws
			// NullPointerException, reported as 20033.
			DecryptedMessage = secureDataGenerator.getDecryptedNetworkData(base64Data, response_IV, SecterKeySpec);

			if (Utility.hasStringNoContents(DecryptedMessage)) {
				throw new NullPointerException( "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + " DecryptedMessage is Null");
			}
		}else {
			Log.e("HttpsManager", "getDecryptedBody cipherText is null");
		}
		return DecryptedMessage;
	}

	/**
	 * Checks a SHA256withRSA signature over data; each of the three checked failures is printed
	 * and yields false, which getDecryptedBody treats like a bad signature.
	 */
	public boolean verifyData(byte[] data, byte[] sigBytes, PublicKey pubkey) {
		try {
			Signature sig = Signature.getInstance("SHA256withRSA");

			sig.initVerify(pubkey);
			sig.update(data);
			return (sig.verify(sigBytes));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * @category Throw IOException | Throws JSONException
	 * @see SendNetworkRequestPacket()
	 * @note We Send Network Request Packet
	 */
	private void SendNetworkRequestPacket(byte[] k_Seed_SecterKeySpec, byte[] iv_Seed_IVSpec) throws IOException, JSONException, NullPointerException {
		String EncryptedBody = null;
		Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + " SendNetworkRequestPacket()");

		Log.d("HttpsManager", "HttpsManager.run : @@ start ");

		// All headers must be set before getOutputStream below opens the connection, because
		// HttpURLConnection rejects request properties once connected.
		PUBSerialNumber XSN = getPUDSerialNumber();
		conn.setRequestProperty("X-SN", XSN.getSerialNumebr());
		// X-ED carries the request IV and the session key wrapped for XSN, which the server needs
		// to rebuild the key used for the body.
		conn.setRequestProperty("X-ED", getEncryptionHeader_XED(k_Seed_SecterKeySpec, iv_Seed_IVSpec, XSN));
		conn.setRequestProperty("Content-Type", "application/knox-crypto-stream");
		long timeStamp = System.currentTimeMillis();
		conn.setRequestProperty("client_request_time_stamp", timeStamp + "");
		// The same NetworkManager value serves as both the connect and the read timeout.
		conn.setConnectTimeout(NetworkManager.setTimeOutValue());
		conn.setReadTimeout(NetworkManager.setTimeOutValue());
		conn.setUseCaches(false);
		/**
		 * @note We Send Data to Output Stream
		 */
		conn.setDoOutput(true);
		
		Log.d("HttpsManager", "mRequestData : @@ end " + mRequestData);
		
		// With server URL value 4 the body is the PKCS-signed request (X-SS "rna1.4b") when
		// signing returns bytes, and the JSON text ("rna1.4a") when it returns null. An exception
		// in this block is only printed and EncryptedBody stays null, so the buffer allocation
		// below throws NullPointerException and run reports 20033.
		if(mServerurl_value == 4){
			try {
				byte[] sign_body = PKCSsigner.makePKCSSignedData(mCtx,mRequestData.toString()); // body = plain data
				if(sign_body !=null){
					conn.setRequestProperty("X-SS", "rna1.4b");
					EncryptedBody = getGCMEncryptedBody(k_Seed_SecterKeySpec, iv_Seed_IVSpec, sign_body);
				}else{
					conn.setRequestProperty("X-SS", "rna1.4a");
					EncryptedBody = getGCMEncryptedBody(k_Seed_SecterKeySpec, iv_Seed_IVSpec, mRequestData.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			conn.setRequestProperty("X-SS", "rna1.4a");
			EncryptedBody = getGCMEncryptedBody(k_Seed_SecterKeySpec, iv_Seed_IVSpec, mRequestData.toString());
		}

		Log.d("HttpsManager", "mRequestData : @@ end " + EncryptedBody);

		ByteArrayOutputStream os = new ByteArrayOutputStream(EncryptedBody.length());
		os.write(EncryptedBody.getBytes());
		os.close();


		/**
		 * @note Outputstream Transfer http requestPacket [Header-info,
		 *       Encryption key, Body Data]
		 */
		Set<Map.Entry<String, List<String>>> headers = conn.getRequestProperties().entrySet();
		// Headers are read back for logging before getOutputStream, because getRequestProperties
		// throws IllegalStateException once the connection is open.
		for (Map.Entry<String, List<String>> entry : headers) {
			Log.d("BBC-AGNET", "header name : " + entry.getKey());

			if (entry.getValue() != null && entry.getValue().size() > 0)
				Log.d("BBC-AGNET", "header value : " + entry.getValue().get(0));
			else
				Log.d("BBC-AGNET", "No values for this header.");

		}
		// getOutputStream opens the connection and sends the headers, which needs
		// setDoOutput(true) from above; closing the stream completes the body before
		// receiverNetworkResponseCode reads the status.
		DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
		wr.write(os.toByteArray());
		wr.flush();
		wr.close();

		Log.d("HttpsManager", "HttpsManager.run : @@ end ");

	}

	/**
	 * Base64 of the IV bytes followed by KC, without line breaks: with the 12-byte IV from run and
	 * a KC of n bytes, bytes 0 to 11 hold the IV and bytes 12 to 11+n hold KC.
	 */
	private String getEncryptionHeader_XED(byte[] k_seed_SecretKeySpec, byte[] ivSpec, PUBSerialNumber mPUBSerialNumber) {
		// X-ED Header = [IV] + [key wrapped with the public key]
		byte[] KC = secureDataGenerator.getKcFromPublicKey(k_seed_SecretKeySpec, mPUBSerialNumber);
		byte[] XED = new byte[(ivSpec.length + KC.length)];

		System.arraycopy(ivSpec, 0, XED, 0, ivSpec.length);
		System.arraycopy(KC, 0, XED, ivSpec.length, KC.length);

		String base64XED = Base64.encodeToString(XED, Base64.NO_WRAP);

		return base64XED;

	}

	/**
	 * @category Throw IOException
	 * @return Network ResponseCode
	 * @see receiverNetworkResponseCode
	 * @note After Send Network RequestPacket We Check response Code
	 */
	private int receiverNetworkResponseCode() throws IOException {
		// getResponseCode waits for the server's reply; run then rejects any 5xx before the body
		// is read.
		int mResult = conn.getResponseCode();
		Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + "ResponseCode : " + mResult);
		return mResult;
	}

	/**
	 * @category Throws IOException
	 * @return all lines of the reader joined without line breaks
	 * @see ReadDataFromBufferedReader
	 * @note Extract Body of Data Network response Packet
	 */
	private String ReadDataFromBufferedReader(BufferedReader br) throws IOException {
		// Line terminators are dropped, so a body sent as the two lines ab and cd comes back as
		// abcd; the loop ends when readLine returns null at end of stream.
		Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + "ReadDataFromBufferedReader()");
		StringBuilder sb = new StringBuilder();

		String output = null;
		while ((output = br.readLine()) != null) {
			sb.append(output);
		}

		return sb.toString();

	}

	/**
	 * Treats 200, 301 and 302 as success, and for those the reply must carry an X-ED header. It is
	 * split with a fixed 12-byte IV, so a 268-byte decoded header gives a 12-byte IV and a
	 * 256-byte signature. Any other status reads the error stream into the message of an
	 * InvalidParameterException, reported as 20022. The catch clauses only rethrow, and the
	 * finally block closes whichever reader was opened.
	 */
	private JSONObject readResponseData(int responseCode, byte[] k_seed_SecterKeySpec) throws IOException, JSONException, NullPointerException {

		Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + "readResponseData(" + responseCode + ")");
		JSONObject mResult = null;
		BufferedReader br = null;

		byte[] response_IV = null;
		byte[] response_Sign = null;

		try {
			switch(responseCode){
				case HttpsURLConnection.HTTP_OK:
				case HttpsURLConnection.HTTP_MOVED_TEMP:
				case HttpsURLConnection.HTTP_MOVED_PERM:
				  {
					byte[] XED = Base64.decode(conn.getHeaderField("X-ED"),Base64.NO_WRAP);
					response_IV = new byte[12];
					response_Sign = new byte[XED.length- response_IV.length];

					System.arraycopy(XED,0,response_IV,0,response_IV.length);
					System.arraycopy(XED,response_IV.length,response_Sign, 0, XED.length-response_IV.length);

					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

					String plain_data = getDecryptedBody(ReadDataFromBufferedReader(br), response_IV, response_Sign, k_seed_SecterKeySpec );
					if (!Utility.hasStringNoContents(plain_data)) {
						mResult = new JSONObject(plain_data);
					}

					break;
				}
				default:
				{
					br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
					String fail_data = ReadDataFromBufferedReader(br);
					throw new InvalidParameterException("network fail :"+fail_data);
				}

			}

		} catch (IOException e) {
			throw e;
		} catch (NullPointerException e) {
			throw e;
		} catch (InvalidParameterException e) {
			throw e;
		} catch (JSONException e) {
			throw e;
		} finally {
			if (br != null) br.close();
		}

		return mResult;
	}



	@Override

	public void run() {
		String server_result = null;
		try {
			// Each run draws its own 48-byte key seed and 12-byte IV before any check; the same
			// arrays are used later to decrypt the reply.
			mSecureRandom = new SecureRandom();
			secureDataGenerator = new SecureDataGenerator();

			byte[] k_Seed_SecterKeySpec = new byte[48];
			byte[] iv_Seed_IVSpec = new byte[12];

			mSecureRandom.nextBytes(k_Seed_SecterKeySpec);
			mSecureRandom.nextBytes(iv_Seed_IVSpec);

			// The checks come before URL parsing; a malformed URI makes new URL throw
			// MalformedURLException, which only the general catch handles, as 20066.
			NullParameterCheck();
			NetworkEnableCheck();

			URL url = new URL(mServerURI);
			Log.d("HttpsManager", "HttpsManager.run : START" + BBC_HTTPS_MANAGER_THREAD_ID);
			Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + "Server URI : " + mServerURI + " Operation :"+ mOperation);

			// Must run before setNetworkConnection, which reads the proxy field to choose a direct
			// or proxied connection.
			CheckProxyEnable();
			setNetworkConnection(url);
			
			BBC_TYPE = -1;

			if (conn != null) {

				SendNetworkRequestPacket(k_Seed_SecterKeySpec, iv_Seed_IVSpec);

				int responseCode = receiverNetworkResponseCode();
				// A 5xx status stops before readResponseData and is reported as 20011 through the
				// NetworkErrorException catch.
				if ((responseCode / HTTP_ERROR_FILTER) == HTTP_SERVER_ERROR) {
					throw new NetworkErrorException("Server error");
				}
				JSONObject responseJSONData = readResponseData(responseCode , k_Seed_SecterKeySpec);
				if (responseJSONData == null) {
					throw new InvalidParameterException("Null responseJSONData");
				}
			
				// NetworkResponseProcess returns the spId on success, "DISABLE_CONDITION" after it
				// has already sent its own failure message, or null when parsing failed. Only a
				// real spId produces the status-0 message; null or empty becomes 20999.
				server_result = NetworkResponseProcess(responseJSONData);
				if (!Utility.hasStringNoContents(server_result)) {
					if (!server_result.equals("DISABLE_CONDITION")) {
						Bundle bundle_SPInfo = new Bundle();
						bundle_SPInfo.putString("spinfo", server_result);
						bundle_SPInfo.putString("packageName", mPackageName);
						bundle_SPInfo.putInt("type", BBC_TYPE);
						BBCController.getInstance(mCtx).sendResponseMsg(mOperation , 0, 0, bundle_SPInfo);

					}
				}else{
					ExceptionError(20000, 999);
				}
			}

		} catch (NetworkErrorException e) {
			// Each catch logs to the database and adds a type-specific code to 20000: 11 network,
			// 22 invalid parameter or non-success status, 33 null pointer, 44 JSON, 55 unknown
			// host, 66 anything else. The Exception catch must stay last so the specific ones are
			// reached.
			BBCDBHelper.getInstance(mCtx).write_log("HttpsManager", e.getMessage());
			Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + "NetworkErrorException was occurred : \"" + e + "\"");
			e.printStackTrace();
			ExceptionError(20000, 11);
		} catch (InvalidParameterException e) {
			BBCDBHelper.getInstance(mCtx).write_log("HttpsManager", e.getMessage());
			Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + "InvalidParameterException was occurred : \"" + e + "\"");
			e.printStackTrace();
			ExceptionError(20000, 22);
		} catch (NullPointerException e) {
			BBCDBHelper.getInstance(mCtx).write_log("HttpsManager", e.getMessage());
			Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + "NullPointerException was occurred : \"" + e + "\"");
			e.printStackTrace();
			ExceptionError(20000, 33);
		} catch (JSONException e) {
			BBCDBHelper.getInstance(mCtx).write_log("HttpsManager", e.getMessage());
			Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + "JSONException was occurred : \"" + e + "\"");
			e.printStackTrace();
			ExceptionError(20000, 44);
		} catch (UnknownHostException e) {
			BBCDBHelper.getInstance(mCtx).write_log("HttpsManager", e.getMessage());
			Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + "UnknownHostException was occurred : \"" + e + "\"");
			e.printStackTrace();
			ExceptionError(20000, 55);
		} catch (Exception e) {
			BBCDBHelper.getInstance(mCtx).write_log("HttpsManager", e.getMessage());
			Log.d("HttpsManager", "HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID + "General Exception was occurred \"" + e + "\"");
			e.printStackTrace();
			ExceptionError(20000, 66);
		} finally {
			// Runs on every path, including after a failure message was sent, so the connection is
			// released once per request.
			if (conn != null) {
				conn.disconnect();
			}
		}

	}

	/**
	 * Reads the payLoad object and branches on its responseCode, which is 0 when absent. Codes
	 * 1000 and 3115 succeed with spId unless the server's product type differs from the package
	 * metadata; 3103 and every other code send a failure and return "DISABLE_CONDITION". Any
	 * exception, such as a missing payLoad, spId or responseMessage, is caught here and gives a
	 * null return, which run reports as 20999.
	 */
	private String NetworkResponseProcess(JSONObject responseJSONData)
			throws JSONException, Exception {
		String spInfo = null;
		try {
			int responseCode = 0;
			Log.d("HttpsManager", "NetworkResponseProcess responseJSONData :"+responseJSONData);
			if (responseJSONData != null) {
				
				JSONObject responeseJson = responseJSONData
						.getJSONObject("payLoad");
					if (responeseJson.has("responseCode")) {
						responseCode = responeseJson
								.getInt("responseCode");
					}
					Log.d("HttpsManager", "responseCode : "+responseCode+responeseJson.has("responseCode"));
					if ((responseCode == 1000)||(responseCode == 3115)) {
						spInfo = responeseJson
								.getString("spId");
						
							// The product type maps as follows: missing, empty or "knox_enabled"
							// gives 0, "Talnobex" gives 2, and "n/a" gives 1. Any other string
							// leaves BBC_TYPE at -1, which then differs from the metadata type.
							if (!responeseJson.has("productType")) {
								BBC_TYPE = 0;
							} else {

								String bbctype = responeseJson
										.getString("productType");
								if (Utility.hasStringNoContents(bbctype))
									BBC_TYPE = 0;
								else if (bbctype
										.equalsIgnoreCase("knox_enabled")) {
									BBC_TYPE = 0;
								} else if (bbctype
										.equalsIgnoreCase("Talnobex")) {
									BBC_TYPE = 2;
								} else if (bbctype
										.equalsIgnoreCase("n/a")) {
									BBC_TYPE = 1;
								}
							}
							int typeFromMetadata = Utility
									.getBBCtypeFromMetadata(mPackageName);

							Log.d("HttpsManager",
									"reponeseStatus :"+responeseJson.getString("responseMessage") );
						// Example: productType "Talnobex" gives 2; if the metadata gives 0, the
						// request fails with 40000 + 1111 = 41111 and the spId is replaced.
						if (BBC_TYPE != typeFromMetadata) {
							Log.d("HttpsManager",
									"Type mismatch!! fromServer : "
											+ BBC_TYPE);
							responseCode = 1111;
							spInfo = "DISABLE_CONDITION";
							ExceptionError(
									40000,
									responseCode);
						}
					}else if (responseCode == 3103){
						int detailResponseCode;
						// A 3103 reply without detailResponseCode falls back to 3103 itself,
						// giving 43103; a detail of 1005 uses the 30000 base as 31005, and any
						// other detail uses 40000.
						if (responeseJson.has("detailResponseCode")){
							detailResponseCode = responeseJson
								.getInt("detailResponseCode");
						}else {
							detailResponseCode = 3103;
							Log.d("HttpsManager", "can not parse detailResponseCode, detailResponseCode = SERVER_RES_INVALID_PACKAGE_NAME_AND_PUBHASH");
						}
						Log.d("HttpsManager", "detailResponseCode : "+detailResponseCode+responeseJson.has("detailResponseCode"));
						if (detailResponseCode == 1005){
							ExceptionError(30000, detailResponseCode);
						}else {
							ExceptionError(40000, detailResponseCode);
						}
						Log.e(
								"HttpsManager",
								"error_code :" + detailResponseCode
										+ "  error_description :"
										+ responeseJson.getString("responseMessage"));
						spInfo = "DISABLE_CONDITION";

					}else {
						Log.e(
								"HttpsManager",
								"License server error_code :" + responseCode
										+ "  error_description :"
										+ responeseJson.getString("responseMessage"));
						spInfo = "DISABLE_CONDITION";
						// A missing responseCode stays 0 and lands here, reported as 30000 + 0 =
						// 30000; any other unlisted code uses 40000, so 2001 gives 42001.
						if (responseCode == 0){	
							ExceptionError(30000, responseCode);
						}else{
							ExceptionError(40000, responseCode);
						}
					}
			}
			return spInfo;
		} catch (Exception e) {
			Log.e(
					"HttpsManager",
					"HttpsManager.run : " + BBC_HTTPS_MANAGER_THREAD_ID
							+ "NetworkResponseProcess" + e + "\"");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends status 1 with the two arguments summed into one code, so ExceptionError(20000, 22)
	 * sends 20022 with the package name; it returns normally, and callers decide on their own
	 * whether to go on.
	 */
	private void ExceptionError(int errorCode, int Error) {
		Bundle bundle_Fail_Info = new Bundle();
		
		bundle_Fail_Info.putString("packageName", mPackageName);
		BBCController.getInstance(mCtx).sendResponseMsg(mOperation,
				1, errorCode + Error, bundle_Fail_Info);
	}


}
