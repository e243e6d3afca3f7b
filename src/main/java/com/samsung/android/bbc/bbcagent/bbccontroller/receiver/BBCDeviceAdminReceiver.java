/*
 * Device admin receiver whose callbacks only log enable, disable and password events and take no
 * other action.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BBCDeviceAdminReceiver extends DeviceAdminReceiver {
	private final String TAG = "BBCDeviceAdminReceiver";

	@Override
	public void onEnabled(Context context, Intent intent) {
		Log.i(TAG, "ample Device Admin: enabled");
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// Returning null means no warning text is shown when the user is asked to confirm
		// disabling the admin.
		return null;
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Log.i(TAG, "ample Device Admin: disabled");
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		Log.i(TAG, "Sample Device Admin: pw changed");
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {
		Log.i(TAG, "ample Device Admin: pw failed");

	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {
		Log.i(TAG, "ample Device Admin:  pw succeeded");
	}
}
