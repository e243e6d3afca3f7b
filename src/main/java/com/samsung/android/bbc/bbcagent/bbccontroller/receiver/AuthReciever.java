/*
 * Receives the auth-status broadcast and passes its integer status to one static UpdateCallback if
 * one is registered, or else shows a short toast for four known codes. registerCb and unregisterCb
 * replace that shared static field, so only the latest registered listener gets updates, and it
 * stays referenced until it is unregistered.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.samsung.android.bbc.bbcagent.R;
import com.samsung.android.bbc.bbcagent.utils.Log;

public class AuthReciever extends BroadcastReceiver {

	private String TAG = "AuthReciever";
	private static UpdateCallback cb = null;

	public interface UpdateCallback {
		public void updateUI(int status);
	}

	public void onReceive(Context mContext, Intent mIntent) {

		if(mIntent == null || !"com.samsung.bbc.AUTH_STATUS".equals(mIntent.getAction())){
			return;
		}
		
		Log.d(TAG, "State : " + mIntent.getIntExtra("status", -1));

		// A missing extra reads as -1, which matches no toast case and is passed to a registered
		// callback as is.
		int value = mIntent.getIntExtra("status", -1);

		if (cb != null) {
			cb.updateUI(value);
		} else {
			switch (value) {
			case 100:
				Toast.makeText(mContext, mContext.getString(R.string.authenticate_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case 101:
				Toast.makeText(mContext, mContext.getString(R.string.server_error),
						Toast.LENGTH_SHORT).show();
				break;
			case 102:
				Toast.makeText(mContext, mContext.getString(R.string.network_disable),
						Toast.LENGTH_SHORT).show();
				break;
			case -3:
				Toast.makeText(mContext, mContext.getString(R.string.cotainer_temporary_error),
						Toast.LENGTH_SHORT).show();
				break;
			}
			Log.d(TAG, "mPopup : " + cb);
		}
	}

	public static void registerCb(UpdateCallback callback) {
		cb = callback;
	}

	public static void unregisterCb() {
		cb = null;
	}

}
