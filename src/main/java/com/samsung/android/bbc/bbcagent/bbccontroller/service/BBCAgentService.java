/*
 * Serves work requests by intent action, one at a time on the IntentService worker thread, and
 * hands each to the BBCController singleton. Boot completion runs its own job. Other requests
 * first pass a t-base check for KNOX|T apps and a TIMA status check. For install, update, auth and
 * register the worker then blocks on resultLock until the controller runs notifyCB or 100 seconds
 * pass, so the next queued intent starts only after the previous one reports completion.
 * isStartLock is the static flag shared by that wait, notifyCB and isRunning.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.samsung.android.bbc.bbcagent.AppBBCMetaInfo;
import com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager.NetWorkBase;
import com.samsung.android.bbc.bbcagent.bbccontainermanager.BBCContainerManager;
import com.samsung.android.bbc.bbcagent.bbccontroller.BBCController;
import com.samsung.android.bbc.bbcagent.bbccontroller.BBCDataConsistency;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.seandroidmanager.SEAMSInterface;
import com.samsung.android.bbc.bbcagent.utils.BBCVersion;
import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbc.bbcagent.utils.Utility;
import com.samsung.android.bbccommon.AmHelper;
import com.samsung.android.bbccommon.BBCHelper;

public class BBCAgentService extends IntentService {

	/**
	 * True from just before dispatch until notifyCB runs or onHandleIntent ends; isRunning returns
	 * it.
	 */
	private static boolean isStartLock = false;
	/**
	 * Monitor shared by the wait in onHandleIntent and the notify in notifyBBCInstallCompleted.
	 */
	private static final Object resultLock = new Object();
	static int trace_cnt = 0;

	private BBCController mBBCController = null;
	private Context mContext;
	/**
	 * Static reference to the latest instance, assigned in both constructors and again in
	 * onCreate.
	 */
	private static BBCAgentService mBBCAgentService = null;

	public BBCAgentService() {
		super("BBCAGENT");
		mBBCAgentService = this;
	}

	public BBCAgentService(String name) {
		super(name);
		mBBCAgentService = this;
	}

	public void onCreate() {
		super.onCreate();
		Log.d("BBCAgentService", "BBCAgentService onCreate()");
		mBBCAgentService = this;
		mContext = getApplicationContext();
		mBBCController = BBCController.getInstance(this);
	}

	/**
	 * Main operation is handled depending on the intent action.
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("BBCAgentService", "onHandleIntent() START " + intent);

		String action = null;
		int prefered_tbase_capable = -1;

		try {

			if (intent == null || intent.getAction() == null) {
				Log.d("BBCAgentService", "BBCAgentService onHandleIntent() intent is null");
				return;
			}

			// Boot completion skips the TIMA and t-base checks and the completion wait.
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				job_bootcomplete(this, intent);
				return;
			}

			boolean isBBCContainer = BBCContainerManager.isBBCContainerCreated();
			mContext = getApplicationContext();
			AppBBCMetaInfo prerequisiteAppInfo = null;

			if (intent != null && intent.getExtras() != null) {
				prerequisiteAppInfo = intent.getExtras().getParcelable("prerequisiteApps");
			}

			/* [Knox t] KNOX |T jobs */
			prefered_tbase_capable = Utility.getTbaseCapableStatus();
			Log.d("BBCAgentService", "Tbase capable status : " + prefered_tbase_capable);
			// A value of -1 means the status is not yet known; a check is started, but this
			// request keeps -1, so a KNOX|T request below is rejected.
			if (prefered_tbase_capable == -1) {
				Log.d("BBCAgentService", "Tbase status isn't initialized. Call check API");
				Utility.checkIfDeviceTbaseCapable();
			}

			// bbcType 2 marks a KNOX|T app, which goes on only when the status is neither 0 nor
			// -1.
			if (prerequisiteAppInfo != null && prerequisiteAppInfo.bbcType == 2) {
				if (prefered_tbase_capable == 0) {
					Log.d("BBCAgentService", "KNOX|T app but device isn't tbase capable : "+prefered_tbase_capable);
					BBCDBHelper.getInstance(mContext).write_log("BBCAgentService", "KNOXT app but TBASE_CAPABLE_STATUS_FALSE");
					return;
				} else if(prefered_tbase_capable == -1){
					Log.d("BBCAgentService", "Tbase status isn't initialized");
					BBCDBHelper.getInstance(mContext).write_log("BBCAgentService", "KNOXT app but TBASE_CAPABLE_STATUS_NOT_INIT");
					return;
				}
				Log.d("BBCAgentService", "Device is tbase capable. Keep going");
			}
			action = intent.getAction();

			// On TIMA failure with Knox version 10 support, only an uninstall is handled, by
			// cleaning the database, and all other actions stop. On older versions a container app
			// with a created BBC container schedules removal, and other requests continue.
			if (BBCDBHelper.getInstance(mContext).getTimaStatus() == false) {
				Log.d("BBCAgentService", "TIMA Error");
				if (Utility.isKnoxVersionSupported(10)) {
					if ("com.samsung.android.bbc.bbcagent.bbcAppUninstall".equalsIgnoreCase(action)) {
						mBBCController.cleanDBOnTimaFail(intent, notifyCB);
					}
					return;
				} else {
					/* KNOX 2.4 supported */
					if (prerequisiteAppInfo != null && prerequisiteAppInfo.knoxcontainer && isBBCContainer) {
						BBCRemoveService.schedule(mContext);
						return;
					} else {
						Log.d("BBCAgentService", "Tima fail 2.4. but keep going Knox t app");
					}
				}
			}

			// Set before the controller is called and cleared by notifyCB, so a completion that
			// comes before the wait below is not lost.
			isStartLock = true;
			int action_num = -1;
			if ("com.samsung.android.bbc.bbcagent.bbcAppInstall".equalsIgnoreCase(action)) {
				Log.d("BBCAgentService", "BBCAgentService onHandleIntent() BBC_APP_INSTALL " + intent.getExtras().getString("caller"));
				action_num = 0;

				// An install for an app whose authenticated status is not 0 returns before the
				// controller runs; the finally block still clears isStartLock.
				if (isSkipIntent(intent) == true) {
					return;
				}
				mBBCController.installBBCApp(intent, notifyCB);

			} else if ("com.samsung.android.bbc.bbcagent.bbcAppUpdate".equalsIgnoreCase(action)) {
				Log.d("BBCAgentService", "BBCAgentService onHandleIntent() BBC_APP_UPDATE");
				action_num = 1;
				mBBCController.updateBBCApp(intent, notifyCB);

			} else if ("com.samsung.android.bbc.bbcagent.bbcAppUninstall".equalsIgnoreCase(action)) {
				Log.d("BBCAgentService", "BBCAgentService onHandleIntent() BBC_APP_UNINSTALL");
				action_num = 2;
				// Uninstall and the two check actions get no completion callback, so they are not
				// waited on below.
				mBBCController.uninstallBBCApp(intent);

			} else if ("com.samsung.android.bbc.bbcagent.checkIfprerequisiteApps".equalsIgnoreCase(action)) {
				Log.d("BBCAgentService", "BBCAgentService onHandleIntent() ACTION_CHECK_IF_PREREQUISITE_APPS");
				action_num = 3;
				mBBCController.checkNInstallIfPrerequisiteApps(intent);

			} else if ("com.samsung.android.bbc.bbcagent.checkIfBBCApps".equalsIgnoreCase(action)) {
				Log.d("BBCAgentService", "BBCAgentService onHandleIntent() ACTION_CHECK_IF_BBC_APPS");
				action_num = 4;
				mBBCController.checkNUninstallIfBBCApps(intent);

			} else if ("com.samsung.android.bbc.bbcagent.bbcRequestAuth".equalsIgnoreCase(action)) {
				Log.d("BBCAgentService", "BBCAgentService onHandleIntent() ACTION_BBC_APP_REQUEST_AUTHENTICATE");
				action_num = 5;
				mBBCController.authenticateBBCApp(intent, notifyCB);

			} else if ("com.samsung.android.bbc.bbcagent.doRegister".equalsIgnoreCase(action)) {
				Log.d("BBCAgentService", "BBCAgentService onHandleIntent() ACTION_BBC_APP_REQUEST_DOREGISTER");
				action_num = 6;
				mBBCController.doRegister(intent, notifyCB);

			} else if ("com.samsung.android.bbc.bbcagent.checkContainerConsistency".equalsIgnoreCase(action)) {
				Log.d("BBCAgentService", "BBCAgentService onHandleIntent() ACTION_CHECK_CONTAINER_CONSISTENCY");
				action_num = 7;
				mBBCController.checkContainerConsistency(intent, notifyCB);
			}

			// action_num logs which branch ran, with -1 for an unknown action.
			BBCDBHelper.getInstance(mContext).write_log("BBCAgentService", "onHandleIntent" + "/" + prefered_tbase_capable + "/" + action_num);
			
			if ("com.samsung.android.bbc.bbcagent.bbcAppInstall".equalsIgnoreCase(action)
					|| "com.samsung.android.bbc.bbcagent.bbcAppUpdate".equalsIgnoreCase(action)
					|| "com.samsung.android.bbc.bbcagent.bbcRequestAuth".equalsIgnoreCase(action)
					|| "com.samsung.android.bbc.bbcagent.doRegister".equalsIgnoreCase(action)) {

				// isStartLock is still set unless notifyCB has already fired.
				if (isStartLock == true) {
					// Both the class lock and resultLock are held while waiting; wait releases
					// only resultLock, so other code synchronized on the class stays blocked until
					// this wait ends.
					synchronized (BBCAgentService.class) {
						Log.d("BBCAgentService", "BBCAgentService mSyncThread() resultLock");
						synchronized (resultLock) {
							try {
								// Checked again under the lock that notifyCB takes.
								if (isStartLock == true) {
									// The 100000 ms timeout bounds the wait if notifyCB never
									// runs.
									resultLock.wait(100000);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					Log.d("BBCAgentService", "mSyncThread() isStartRock " + isStartLock);
				}
			}

		} finally {

			// Cleared on every exit, including early returns and exceptions, so isRunning reports
			// false once the request ends.
			isStartLock = false;
			Log.d("BBCAgentService", "onHandleIntent() END");
		}
	}

	public IBinder onBind(Intent arg0) {
		Log.d("BBCAgentService", "BBCAgentService onBind()");
		return null;
	}

	public void onDestroy() {
		Log.d("BBCAgentService", "BBCAgentService onDestroy()");
		super.onDestroy();
	}

	/**
	 * Gets a redirection address for the package first. If both address and package name have
	 * content, it posts message code 3 to the controller carrying address, package name and
	 * operation, and returns true; otherwise it returns false.
	 */
	public static boolean requestServerURL_and_serverOperation(Context context, String pkgName, int operation) {
		boolean result = false;

		Log.d("BBCAgentService", "requestServerURL_doAuthetication()");

		String address = NetWorkBase.getInstance().redirectionRegisterRequest(context, pkgName);

		if (Utility.hasStringNoContents(address) || Utility.hasStringNoContents(pkgName)) {
			return result;
		}

		Bundle bundle_ADD = new Bundle();
		bundle_ADD.putString("address", address);
		bundle_ADD.putString("packageName", pkgName);
		bundle_ADD.putInt("operation", operation);

		BBCController mController = BBCController.getInstance(context);
		mController.sendResponseMsg(3, 0, 0, bundle_ADD);
		result = true;

		return result;
	}

	/**
	 * Passed to the controller on the waited actions; running it releases the worker blocked in
	 * onHandleIntent.
	 */
	private Runnable notifyCB = new Runnable() {

		@Override
		public void run() {
			notifyBBCInstallCompleted();
		}
	};

	private static void notifyBBCInstallCompleted() {

		Log.d("BBCAgentService", "BBCAgentService notifyBBCControllerCompleted()");

		synchronized (resultLock) {

			isStartLock = false;
			// Because the flag is cleared under the same lock, a call that comes before the wait
			// starts makes the waiter skip waiting.
			resultLock.notify();
		}

		return;
	}

	public static boolean isRunning() {
		return isStartLock;
	}

	/**
	 * Any exception, such as missing extras, counts as not skipped, so the install goes ahead.
	 */
	private boolean isSkipIntent(Intent intent) {

		try {
			String packageName = intent.getExtras().getString("packageName");

			/* in case of already authenticated app, skip the Intent */
			if (BBCDBHelper.getInstance(mContext).getAuthenticatedStatus(packageName) != 0) {
				Log.d("BBCAgentService", "BBCAgentService onHandleIntent() authenticated already. So skip " + packageName);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}



	/**
	 * Stores the TIMA result, writes the version property when the t-base status is 1 or starts a
	 * new check otherwise, and logs app counts. With Knox version 10 support it stops here on TIMA
	 * failure. It then starts the BBC container user in the background if it is not running,
	 * removes all SEAMS containers when the BBC user id is 0 or less, and checks database
	 * consistency against PackageManager.
	 */
	void job_bootcomplete(Context context, Intent intent) {
		Log.d("BBCAgentService", "BootReceiver call");

		boolean isTimaSuccess = Utility.isTimaSuccess();
		BBCDBHelper.getInstance(context).setTimaStatus(isTimaSuccess);

		int tbaseCapableStatus = Utility.getTbaseCapableStatus();
		if (tbaseCapableStatus == 1) {
			Log.d("BBCAgentService", "Device is tBase capable");
			BBCVersion.writeVersionInProperty(tbaseCapableStatus);
		} else {
			Log.d("BBCAgentService", "TBase status isn't true. check again");
			Utility.checkIfDeviceTbaseCapable();
		}

		int cnt_bbc_container = BBCDBHelper.getInstance(context).getCountAppsBBCContainer();
		int cnt_basic = BBCDBHelper.getInstance(context).getAllSpecificTypeAppsCount(0);
		int cnt_advanced = BBCDBHelper.getInstance(context).getAllSpecificTypeAppsCount(1);
		BBCDBHelper.getInstance(context).write_log("BBCAgentService", "TBaseCapable status : " + tbaseCapableStatus + "/" +cnt_basic+"/"+ cnt_advanced+"/"+cnt_bbc_container);

		if (Utility.isKnoxVersionSupported(10)) {

			if (!BBCDBHelper.getInstance(context).isPPAccepted()) {
				BBCDBHelper.getInstance(context).setPPAccepted(null);
			}

			if (BBCDBHelper.getInstance(context).getTimaStatus() == false) {
				BBCDBHelper.getInstance(context).write_log("BBCAgentService", "Tima fail,  do not trigger recovery");
				return;
			}

		}

		/* Check restart Container dependency */
		int bbcUserId = BBCHelper.getBbcEnabled();
		if (BBCHelper.isBBCContainer(bbcUserId)) {

			/* Start the BBC user in background if it is not running yet */
			if (!AmHelper.isUserRunning(bbcUserId, false)) {
				AmHelper.startUserInBackground(bbcUserId);
			}
		}

		if (bbcUserId <= 0) {
			/* No BBC user: remove all SEAMS containers */
			SEAMSInterface.getInstance(context).removeAllSEAMSContainer();

		}
		BBCDataConsistency mBBCDataConsistency = BBCDataConsistency.getInstance(context);
		mBBCDataConsistency.checkDBConsistencyFromPM();
	}
}
