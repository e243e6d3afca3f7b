/*
 * Builds JSON request bodies. compriseRequestMessage_JSON wraps package data, plus device details
 * for request type 4, under a "payLoad" key. compriseRedirectionRequestJSON puts device, country,
 * sales code and MCC fields under "data", together with a signature computed over that object's
 * string form. Both methods catch every exception and return null instead of throwing, so callers
 * must check for null.
 */
package com.samsung.android.bbc.bbcagent.utils;

import com.samsung.android.bbc.bbcagent.authenticationmanager.deviceinfo.DeviceInfo;
import com.samsung.android.bbc.bbcagent.authenticationmanager.deviceinfo.PackageInfo;
import com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager.RedirectionRequestInfo;
import com.samsung.android.bbc.bbcagent.authenticationmanager.securitymanager.SecureDataGenerator;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateJSON {
	/**
	 * Type 31 gives {"payLoad": {packageName, pubKeyHash}}. Type 4 gives {"payLoad": {eventTime,
	 * deviceId, platform, model, countryCode, optional mcc, mnc and mnc2, application:
	 * {packageName, pubKeyHash, status}}}. Any other type logs an error and returns null.
	 */
	public static JSONObject compriseRequestMessage_JSON(DeviceInfo deviceInfo, PackageInfo mPackageInfo, int requestType) {
		String TAG = "CreateJSON";
		JSONObject registerRequestJsonObject = new JSONObject();
		JSONObject registerPayLoadJSONObject = new JSONObject();

		JSONObject applicationJSONObject = new JSONObject();

		// Any exception, including one raised by a null argument, is caught below and makes the
		// result null.
		try {
			applicationJSONObject.put("packageName", mPackageInfo.getPackageName());
			applicationJSONObject.put("pubKeyHash", mPackageInfo.getPublickey());
			switch (requestType) {
				case 31: {
					registerPayLoadJSONObject.put("payLoad", applicationJSONObject);
				}
				break;
				case 4: {
					//Insert the device info to register json object
					long currentTime = System.currentTimeMillis();
					// Wall-clock time in epoch milliseconds at the moment the request is built.
					registerRequestJsonObject.put("eventTime", currentTime);
					registerRequestJsonObject.put("deviceId", deviceInfo.getIMEI());
					registerRequestJsonObject.put("platform", deviceInfo.getAndroidVersion());
					registerRequestJsonObject.put("model", deviceInfo.getModel());
					registerRequestJsonObject.put("countryCode", deviceInfo.getCountryCode());

					// Optional fields are added only when non-null. org.json's put with a null
					// value removes the key rather than storing null.
					if(deviceInfo.getMCC() != null) {
						registerRequestJsonObject.put("mcc", deviceInfo.getMCC());
					}

					if (deviceInfo.getSimCarrier1() != null) {
						registerRequestJsonObject.put("mnc", deviceInfo.getSimCarrier1());
					}
					if (deviceInfo.getSimCarrier2() != null) {
						registerRequestJsonObject.put("mnc2", deviceInfo.getSimCarrier2());
					}

					// status is added to the same object that already holds packageName and
					// pubKeyHash, and that object is nested as "application".
					applicationJSONObject.put("status", "INSTALLED");
					registerRequestJsonObject.put("application", applicationJSONObject);

					//registerRequestJsonObject to create regPayload Object
					registerPayLoadJSONObject.put("payLoad", registerRequestJsonObject);

					break;
				}
			default: {
				Log.e(TAG, "compriseRequestMessage_JSON operation value is" + requestType);
				// Nulling all three makes the method return null and makes the debug lines below
				// log null.
				applicationJSONObject = null;
				registerRequestJsonObject = null;
				registerPayLoadJSONObject = null;
				break;
			}
			}
			Log.d(TAG, "application : @@: " + applicationJSONObject);
			Log.d(TAG, "application : !!: " + registerRequestJsonObject);
		} catch(JSONException exception) {
			Log.e(TAG, "compriseRegisterRequestJSON : JSONException was occurred : " + exception);
			exception.printStackTrace();
			registerPayLoadJSONObject = null;
		} catch(Exception exception) {
			Log.e(TAG, "compriseRegisterRequestJSON : Exception was occurred : " + exception);
			exception.printStackTrace();
			registerPayLoadJSONObject = null;
		}

		return registerPayLoadJSONObject;
	}

	public static JSONObject compriseRedirectionRequestJSON(RedirectionRequestInfo redirectionRequestInfo) {
		String TAG = "CreateJSON";
		Log.d(TAG,"compriseRedirectionRequestJSON start @@");
		JSONObject redirectionRequestJsonObject = new JSONObject();
		String signature = null;
		JSONObject redirectionRequestMessageJsonObject = new JSONObject();
		try {
			// deviceid is always put; country_iso, csc and mcc are added only when non-null.
			redirectionRequestJsonObject.put("deviceid", redirectionRequestInfo.getDeviceID());

			if (redirectionRequestInfo.getCountryISO() != null) {
				redirectionRequestJsonObject.put("country_iso", redirectionRequestInfo.getCountryISO());
			}

			if (redirectionRequestInfo.getSalesCode() != null) {
				redirectionRequestJsonObject.put("csc", redirectionRequestInfo.getSalesCode());
			}

			if (redirectionRequestInfo.getMCC() != null) {
				redirectionRequestJsonObject.put("mcc", redirectionRequestInfo.getMCC());
			}

			SecureDataGenerator mSecureDataGenerator = new SecureDataGenerator();
			// Signs the data object's string form as it is at this point, passing "GSLB", null and
			// 0L as given. Any field added to redirectionRequestJsonObject after this line would
			// not be covered by the signature.
			signature = mSecureDataGenerator.getSignatureData(redirectionRequestJsonObject.toString(), "GSLB", null, 0L);

			redirectionRequestMessageJsonObject.put("data", redirectionRequestJsonObject);
			redirectionRequestMessageJsonObject.put("signature", signature);

		} catch (JSONException exception) {
			Log.d(TAG, "compriseRedirectionRequestJSON : JSONException was occurred : " + exception);
			exception.printStackTrace();
			redirectionRequestMessageJsonObject = null;
		} catch (Exception exception) {
			Log.d(TAG, "compriseRedirectionRequestJSON : Exception was occurred : " + exception);
			exception.printStackTrace();
			redirectionRequestMessageJsonObject = null;
		}
		return redirectionRequestMessageJsonObject;
	}
}
