/*
 * Drives installing, updating, authenticating, registering and uninstalling apps in a managed
 * container, and answers the results through one message handler. Each public entry point stores
 * the target package and metadata in fields and queues its callback. It then either works from a
 * cached server address or asks BBCAgentService for one. The outcome is posted as a numbered
 * message, so DB updates, container creation, install and status broadcasts run in order on the
 * handler's thread. Terminal messages 2, 4 and 5 run and clear every queued callback, and failures
 * can schedule BBCJobScheduleService retries.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.bbc.bbcagent.AppBBCMetaInfo;
import com.samsung.android.bbc.bbcagent.BBCConstants;
import com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager.NetWorkBase;
import com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager.RedirectionDataManager;
import com.samsung.android.bbc.bbcagent.bbcappmanager.BBCAppManager;
import com.samsung.android.bbc.bbcagent.bbccontainermanager.BBCContainerManager;
import com.samsung.android.bbc.bbcagent.bbccontroller.receiver.AuthReciever;
import com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService;
import com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCJobScheduleService;
import com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCRemoveService;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.seandroidmanager.SEAMSInterface;
import com.samsung.android.bbc.bbcagent.utils.BBCBadgeIcon;
import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbc.bbcagent.utils.Utility;
import com.samsung.android.bbccommon.BBCHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton: all requests share the same handler, callback queue and "current
 * package" fields, so a later request overwrites what an earlier pending one stored.
 */
public class BBCController {

	private static final String TAG = "BBC_Controller";

	// Single Instance

	private static BBCController sInstance;

	/**
	 * The context passed to the first getInstance call; later calls with another context still get
	 * this one.
	 */
	private final Context mContext;

	private final BBCContainerManager mBBCContainerManager;

	private final BBCAppManager mBBCAppManager;

	private final BBCDBHelper mDbHelper;

	/**
	 * Holds the cached license server address; when it has one, entry points skip the separate
	 * server URL request and authenticate or register at once.
	 */
	public RedirectionDataManager mRedirectionDataManager;

	/**
	 * Metadata of the request in progress; handler steps that run later (container creation,
	 * authentication complete) read it, so it always refers to the request that set it last.
	 */
	AppBBCMetaInfo appMetadata;

	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that first calls getInstance; that thread must have a Looper, or construction throws.
	 */
	private final Handler mHandler = new ControllerHandler();

	/**
	 * Turns posted results into the next step: what holds the message type, arg1 is 0 for success,
	 * arg2 carries an encoded error or reason, and obj an optional Bundle.
	 */
	class ControllerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage() " + msg);
			// Only cases 2, 4 and 5 run the queued callbacks; 1, 3 and 31 lead on to later
			// messages, and 1000 runs no callbacks.
			switch (msg.what) {
				case 1000 : // consistency check request
					SEAMSInterface.getInstance(mContext).doConsistencyCheck();
					break;

				case 1 : // container creation complete
					// On success the creation is broadcast as status 1 and the install that waited
					// for the container goes on; on failure install-complete is posted with -3,
					// the install-failed code.
					if (msg.arg1 == 0) {
						authsendBroadcast(1);
						BBCContainerManager.getInstance(mContext).onCompleteCreation();
						doRemainWorkIfBBCContainerExist();

					} else {
						sendResponseMsg(5, -3, msg.arg2, null);

						Log.d(TAG, "handleMessage() container creation failed");
					}
					break;
				case 2 : // container removal complete
					if (msg.arg1 == 0) {
						doRemainWorkAfterBBCContainerDeleted();
					} else {
						Log.d(TAG, "handleMessage() container removal failed");
					}
					// Callbacks run whether or not removal succeeded, so callers are released even
					// on failure.
					invokeCBs();
					break;
				// The Bundle carries the address plus the operation that asked for it: 4 continues
				// registration, 31 continues authentication; other operation values are dropped.
				case 3 : // server URL response
					if (msg.arg1 == 0) {
						Bundle add = (Bundle) msg.obj;
						String server_URL = add.getString("address");
						String packageName = add.getString("packageName");
						int operation = add.getInt("operation");
						if (4 == operation) {
							NetWorkBase.getInstance().processRegisterRequest(mContext, packageName, server_URL, 4);
						} else if (31 == operation) {
							doAuthenticateAppAfterGettingServerURL(server_URL, packageName);
						}

					} else {
						Log.d(TAG, "MSG_RESP_SERVER_URL");
						// A failure may come with no Bundle; then the package stored by the last
						// entry point is used for the failure record.
						if (msg.obj == null) {
							checkResultFailOnAuthentiation(msg.arg2, mPackageNameToBeInstalled);
						} else {
							String packageName = ((Bundle) msg.obj).getString("packageName");
							checkResultFailOnAuthentiation(msg.arg2, packageName);
						}
					}
					break;
				// On success the package is marked registered with 1; on failure arg2 / 10000
				// picks the error category, as in checkResultFailOnAuthentiation.
				case 4 : // register complete
					if (msg.arg1 == 0) {
						Bundle bundleSpinfo = (Bundle) msg.obj;
						String server_result_spinfo_Register = bundleSpinfo.getString("spinfo");
						int type = bundleSpinfo.getInt("type", 0);
						String packageName = bundleSpinfo.getString("packageName");
						Log.d(TAG, "BBC_type " + server_result_spinfo_Register + "/" + type);
						/** we got the server spInfo for Registration **/
						mDbHelper.updateBBCDB(packageName, 1, "isRegister");
					} else {
						Log.d(TAG, "MSG_RESP_REGISTER_COMPLETE");
						String packageName = ((Bundle) msg.obj).getString("packageName");
						if (packageName == null) {
							Log.d(TAG, "packageName is null ");
							BBCDBHelper.getInstance(mContext).write_log(TAG,
									"packageName of Authentiate bundle is null");
							packageName = mPackageNameToBeInstalled;
						}
						// Category 4 is a final server answer: for 41111, 41111 % 40000 = 1111,
						// stored as -2 (not supported); for 40500 the code 500 itself is stored.
						// Any other category stores -1 and may schedule a retry.
						if ((msg.arg2 / 10000) == 4) {
							int server_response = msg.arg2 % 40000;
							if ((server_response == 1111) || (server_response == 3103)) {
								mDbHelper.updateBBCDB(packageName, -2, "isRegister");
							} else {
								mDbHelper.updateBBCDB(packageName, server_response, "isRegister");
							}
						} else {
							Log.d(TAG, "error : " + (msg.arg2 / 10000));
							mDbHelper.updateBBCDB(packageName, -1, "isRegister");
							doRecoverySchedule(-1);
						}
					}

					invokeCBs();

					break;
				// Authentication success: the server type is stored as bbc_type for the current
				// package, the status is broadcast as 31 only while no container exists yet, and
				// work goes on to DB updates and install.
				case 31 : // valid check complete
					if (msg.arg1 == 0) {
						Bundle bundleSpinfo = (Bundle) msg.obj;
						String server_result_spinfo = bundleSpinfo.getString("spinfo");
						int type = bundleSpinfo.getInt("type", 0);
						Log.d(TAG, "BBC_type " + server_result_spinfo + "/" + type);
						mDbHelper.updateBBCDB(mPackageNameToBeInstalled, type, "bbc_type");
						if (!BBCContainerManager.isBBCContainerCreated()) {
							authsendBroadcast(31);

						}
						doRemainWorkAfterAuthenticateComplete(server_result_spinfo, false);
					} else {
						// error handling
						Log.d(TAG, "MSG_RESP_VALID_CHECK_COMPLETE");
						String packageName = ((Bundle) msg.obj).getString("packageName");
						checkResultFailOnAuthentiation(msg.arg2, packageName);
					}
					break;
				// Final result of install, update or authentication; checkResultMsgBBCController
				// broadcasts it, records the fail reason and may schedule a retry before the
				// callbacks run.
				case 5 : // install complete
					checkResultMsgBBCController(msg.arg1, msg.arg2);
					invokeCBs();
					break;
				default :
					super.handleMessage(msg);
					break;
			}
		}
	}

	/**
	 * Constructor
	 * 
	 * @param context The Context
	 */
	private BBCController(Context context) {

		this.mContext = context;
		this.mBBCContainerManager = BBCContainerManager.getInstance(context);
		this.mBBCAppManager = BBCAppManager.getInstance(mContext);
		this.mDbHelper = BBCDBHelper.getInstance(mContext);
		// A fresh RedirectionDataManager is built here; its cached address decides whether entry
		// points need a server URL round trip.
		mRedirectionDataManager = new RedirectionDataManager(mContext);

	}

	/**
	 * Return the default sInstance of BBCController
	 * 
	 * @param context The Context
	 */
	public synchronized static BBCController getInstance(Context context) {

		// Synchronized, so only one instance is ever built even when several threads call it first
		// together.
		if (sInstance == null) {

			sInstance = new BBCController(context);
		}

		return sInstance;
	}

	/**
	 * Post a response message to the controller handler
	 * 
	 * @return boolean
	 */

	public boolean sendResponseMsg(int type, int result, int err, Bundle add) {
		// Every result is written to the DB log before it is posted, keeping a persistent trail of
		// type, result, error and bundle.
		BBCDBHelper.getInstance(mContext).write_log(
				TAG,
				"sendResponseMsg() " + type + "/" + result + "/" + err + "/" + add);
		// Posting instead of handling inline makes result handling run later on the handler
		// thread, after the caller has returned; the method always returns true.
		mHandler.sendMessage(mHandler.obtainMessage(type, result, err, add));
		return true;
	}

	/**
	 * Callbacks of every pending request; they are run together and cleared by invokeCBs, so one
	 * finished request also releases the others' callbacks.
	 */
	private final LinkedList<Runnable> mListCB = new LinkedList<Runnable>();
	private String mPackageNameToBeInstalled = null;
	/**
	 * Install entry point: records metadata, then authenticates against the license server,
	 * fetching the address first if none is cached; the callback runs once a terminal message is
	 * handled or an exception is caught.
	 */
	public void installBBCApp(Intent intent, Runnable callback ) {
		Log.d(TAG, "installBBCApp() START " + intent);
		try {
			// The callback is queued first so the catch block can still release it if reading the
			// extras throws.
			addListCB(callback);
			Bundle extraData = intent.getExtras();
			mPackageNameToBeInstalled = extraData.getString("packageName");

			// Stored in the static flag that updateBBCApp also reads to decide the install-only
			// branch.
			mIsKnoxTTypeApp = mDbHelper.isKnoxTTypeApp(mPackageNameToBeInstalled);
			appMetadata = extraData.getParcelable("prerequisiteApps");

			/** save metadata and static table **/
			long rowID = storeBbcMetaData(mPackageNameToBeInstalled, appMetadata);

			// Resets the retry counter so a new request gets the full three recovery attempts in
			// doRecoverySchedule.
			BBCJobScheduleService.initJobServiceTryNum();
			mDbHelper.write_log(TAG, "installBBCApp() " + mPackageNameToBeInstalled + "/" + mIsKnoxTTypeApp + "/"
					+ appMetadata + "/" + rowID);
			// Without a public key storeBbcMetaData has already posted the result; the old package
			// is kept.
			if (rowID == -1) {
				return;
			}
			// With a cached address authentication starts now; otherwise BBCAgentService fetches
			// the URL with operation 31, and the handler's case 3 continues.
			if (mRedirectionDataManager.isBBCServerAddr()) {
				Log.d(TAG,
						"BBC has already License server URL already. server address is :"
								+ mRedirectionDataManager.getBBCServerAddr(BBCConstants.NetworkManager.ServerConnectionType.HTTPS));
				doAuthenticateAppAfterGettingServerURL(mRedirectionDataManager
						.getBBCServerAddr(BBCConstants.NetworkManager.ServerConnectionType.HTTPS),
						mPackageNameToBeInstalled);

			} else {
				BBCAgentService.requestServerURL_and_serverOperation(mContext, mPackageNameToBeInstalled, 31);
			}
		} catch (Exception e) {
			// Any failure releases queued callbacks so the caller is not left waiting for a
			// message that will not come.
			invokeCBs();
			e.printStackTrace();
		}
		Log.d(TAG, "installBBCApp() END");

	}

	/**
	 * Update BBC App in BBC CONTAINER
	 */
	public void updateBBCApp(Intent intent, Runnable callback) {
		Log.d(TAG, "updateBBCApp() START " + intent);
		// Three outcomes: an installed primary app only has its prerequisite list synced; an
		// update under the install-only rule is recorded but not installed; anything else goes
		// through authentication and install like a new install.
		try {
			addListCB(callback);
			Bundle extraData = intent.getExtras();
			mPackageNameToBeInstalled = extraData.getString("packageName");
			mIsKnoxTTypeApp = mDbHelper.isKnoxTTypeApp(mPackageNameToBeInstalled);
			boolean isAlreadyInstalled = mDbHelper.isAppInstalled(mPackageNameToBeInstalled);
			boolean isOneOfPrerequisiteApp = isOneOfPrerequisiteApp(mPackageNameToBeInstalled);
			boolean isPackageInDB = mDbHelper.isExistPackage(mPackageNameToBeInstalled);
			appMetadata = extraData.getParcelable("prerequisiteApps");

			BBCJobScheduleService.initJobServiceTryNum();
			// isAlreadyInstalled && !isOneOfPrerequisiteApp: a package that is also a prerequisite
			// of another app takes the full path even when installed.
			if (isAlreadyInstalled && !isOneOfPrerequisiteApp) {

				Log.d(TAG, "Already installed. Just check prerequisite apps");

				compareAndHandlePrerequisiteApps(mPackageNameToBeInstalled, appMetadata);
				// Success is posted before the metadata is stored; storeBbcMetaData can still post
				// another install-complete if the public key is missing.
				sendResponseMsg(5, 0, 0, null);
				storeBbcMetaData(mPackageNameToBeInstalled, appMetadata);
				return;
			} else {
				/** KEA is not installed. need to authenticate and install KEA **/
				if (!mIsKnoxTTypeApp && (appMetadata != null && appMetadata.onlyfornewinstall)
						&& (!isPackageInDB || mDbHelper.isSkipBBCUpdate(mPackageNameToBeInstalled))) {
					/** update case of KEA but installonly option is set **/
					int option = BBCDBHelper.overrideOption(appMetadata.getOption(), 128, 128);
					Log.d(TAG, "Update KEA App. But installonly option is true. Do nothing : " + option);
					mDbHelper.write_log(TAG, "Update KEA App. But installonly option is true. Do nothing");
					storeBbcMetaData(mPackageNameToBeInstalled, appMetadata);
					mDbHelper.updateBBCDB(mPackageNameToBeInstalled, option, "option");
					/**
					 * do not anything now - just keep packageinstaller.
					 */
					return;
				} else {
					// -1 means no public key; storeBbcMetaData has already posted the result, so
					// stopping here still releases the callbacks.
					if (storeBbcMetaData(mPackageNameToBeInstalled, appMetadata) == -1) {
						return;
					}
					if (mRedirectionDataManager.isBBCServerAddr()) {
						Log.d(TAG,
								"BBC has already License server URL already. server address is :"
										+ mRedirectionDataManager
												.getBBCServerAddr(BBCConstants.NetworkManager.ServerConnectionType.HTTPS));
						doAuthenticateAppAfterGettingServerURL(mRedirectionDataManager
								.getBBCServerAddr(BBCConstants.NetworkManager.ServerConnectionType.HTTPS),
								mPackageNameToBeInstalled);

					} else {
						// send Intent to BBCService to get URL
						BBCAgentService.requestServerURL_and_serverOperation(mContext, mPackageNameToBeInstalled, 31);
					}
				}
			}
		} catch (Exception e) {
			invokeCBs();
			e.printStackTrace();
		}

		Log.d(TAG, "updateBBCApp() END");
	}

	/**
	 * Same server-address branch as install, but with no metadata store or retry counter reset;
	 * doAuthenticateAppAfterGettingServerURL skips the server when the package is already
	 * authenticated.
	 */
	public void authenticateBBCApp(Intent intent, Runnable callback) {
		Log.d(TAG, "authenticateBBCApp() START " + intent);
		try {
			addListCB(callback);
			Bundle extraData = intent.getExtras();
			mPackageNameToBeInstalled = extraData.getString("packageName");
			appMetadata = extraData.getParcelable("prerequisiteApps");
			if (mRedirectionDataManager.isBBCServerAddr()) {
				Log.d(TAG,
						"BBC has already License server URL already. server address is :"
								+ mRedirectionDataManager
										.getBBCServerAddr(BBCConstants.NetworkManager.ServerConnectionType.HTTPS));
				doAuthenticateAppAfterGettingServerURL(mRedirectionDataManager
						.getBBCServerAddr(BBCConstants.NetworkManager.ServerConnectionType.HTTPS),
						mPackageNameToBeInstalled);

			} else {
				// send Intent to BBCService to get URL
				BBCAgentService.requestServerURL_and_serverOperation(mContext, mPackageNameToBeInstalled, 31);
			}
		} catch (Exception e) {
			invokeCBs();
			e.printStackTrace();
		}

		Log.d(TAG, "requestAuthenticateBBCApp() END");
	}

	/**
	 * Schedules container removal when a container exists and either holds nothing useful or
	 * getTimaStatus is false on a version where isKnoxVersionSupported(10) fails; then posts 1000
	 * so the consistency check runs on the handler thread.
	 */
	public void checkContainerConsistency(Intent intent, Runnable callback) {
		try {
			if (BBCContainerManager.isBBCContainerCreated()
					&& (mDbHelper.isUselessContainer() || (!mDbHelper.getTimaStatus() && !Utility
							.isKnoxVersionSupported(10)))) {
				BBCRemoveService.schedule(mContext);
			}
			sendResponseMsg(1000, 0, 0, null);
		} catch (Exception e) {
			invokeCBs();
			e.printStackTrace();
		}

	}

	/**
	 * Status 1 in the DB means already authenticated: the network step is skipped and the DB write
	 * is skipped too (isDBSkip true); otherwise a register request with operation 31, the
	 * valid-check code, is sent.
	 */
	private boolean doAuthenticateAppAfterGettingServerURL(String server_URL, String packageName) {
		Log.d(TAG, "doAuthenticateAppAfterGettingServerURL() " + server_URL + "/" + packageName);
		if (mDbHelper.getAuthenticatedStatus(packageName) == 1) {
			Log.d(TAG, "Skip Authenticate");
			doRemainWorkAfterAuthenticateComplete(null, true);
		} else {
			NetWorkBase.getInstance().processRegisterRequest(mContext, packageName, server_URL, 31);
		}

		return true;
	}

	/**
	 * Do remain process after receiving Auth complete message
	 * 
	 * @param server_result_spinfo
	 * @param isDBSkip
	 * @return boolean
	 */
	private boolean doRemainWorkAfterAuthenticateComplete(String server_result_spinfo, boolean isDBSkip) {
		Log.d(TAG, "doRemainWorkAfterAuthenticateComplete()");

		// Only a real server answer is written back; the skip path keeps the stored sp_id rather
		// than overwriting it with null.
		if (isDBSkip == false) {
			Log.d(TAG, "need to update authentication and spInfo");
			// update BBCDB
			mDbHelper.updateBBCDB(mPackageNameToBeInstalled, 1, "isAuthenticated");
			mDbHelper.updateBBCDB(mPackageNameToBeInstalled, server_result_spinfo, "sp_id");
		}

		/** update prerequisite apps DB using metadata */
		if (appMetadata != null) {
			// Prerequisite rows are rebuilt from the metadata before install so
			// installPrerequisiteAppsIfExist and later uninstall checks see the current list.
			mDbHelper.resetPrerequisiteApps(mPackageNameToBeInstalled, appMetadata.apps, appMetadata.getOption());
			Log.d(TAG, "doRemainWorkAfterAuthenticateComplete() " + appMetadata);
		}

		boolean isBBCContainerExist = BBCContainerManager.isBBCContainerCreated();
		boolean isContainerApp = mDbHelper.isUseKnoxContainer(mPackageNameToBeInstalled);

		// Only an app that uses the container and finds none triggers creation; install then waits
		// for case 1 of the handler, which calls doRemainWorkIfBBCContainerExist.
		if ((!isBBCContainerExist) && isContainerApp) {
			Log.d(TAG, "BBC Container doesn't exist");
			/**
			 * remove leftover SEAMS containers before creating the BBC container
			 */
			SEAMSInterface.getInstance(mContext).removeAllSEAMSContainer();
			// SEAMS containers are removed just before this, so the new container does not start
			// alongside leftover ones.
			mBBCContainerManager.createBBCContainer();
		} else {
			Log.d(TAG, "BBC Container exists or is not container app");
			doRemainWorkIfBBCContainerExist();
		}

		return true;
	}

	/**
	 * Do remainder process after requesting BBC App registration
	 * 
	 * @return boolean
	 */
	public boolean doRegister(Intent intent, Runnable callback) {
		Log.d(TAG, "doRegister() START " + intent);

		try {
			addListCB(callback);

			String packageName = intent.getExtras().getString("packageName");

			// When version level 10 is supported no server call is made: success message 4 is
			// posted at once with the stored sp id and type, so the handler marks the package
			// registered.
			if (Utility.isKnoxVersionSupported(10)) {
				Log.d(TAG, "knox 2.5, skip doRegister()");
				Bundle bundle_SPInfo = new Bundle();
				bundle_SPInfo.putString("spinfo", mDbHelper.getPrimaryAppSpId(packageName));
				bundle_SPInfo.putString("packageName", packageName);
				bundle_SPInfo.putInt("type", mDbHelper.getBBCType(packageName));
				sendResponseMsg(4, 0, 0, bundle_SPInfo);
			} else {
				/** First, get license server URL through Server **/
				if (mRedirectionDataManager.isBBCServerAddr()) {
					Log.d(TAG,
							"BBC has already License server URL already. server address is : "
									+ mRedirectionDataManager
											.getBBCServerAddr(BBCConstants.NetworkManager.ServerConnectionType.HTTPS));
					String server_url = mRedirectionDataManager
							.getBBCServerAddr(BBCConstants.NetworkManager.ServerConnectionType.HTTPS);
					// Operation 4 here matches case 3's register branch, used when the address has
					// to be fetched first.
					NetWorkBase.getInstance().processRegisterRequest(mContext, packageName, server_url, 4);
				} else {
					BBCAgentService.requestServerURL_and_serverOperation(mContext, packageName, 4);
				}

			}
		} catch (Exception e) {
			invokeCBs();
			e.printStackTrace();
		}
		Log.d(TAG, "doRegister() END");
		return true;
	}

    /**
     * Removes the package's DB row, sets its badge to state 1 and schedules container removal if
     * the container is left useless; unlike other entry points it runs the callbacks itself at the
     * end.
     */
    public void cleanDBOnTimaFail(Intent intent, Runnable cb) {
        try {
            addListCB(cb);
            String packageName = intent.getStringExtra("packageName");
            // delete from BBC db
            mDbHelper.delBBC(packageName);
            BBCBadgeIcon.getInstance(mContext).setBadgeIcon(packageName, 1);
            if (mDbHelper.isUselessContainer()) {
                Log.d(TAG, "BBC container is empty");
                BBCRemoveService.schedule(mContext);
            }
            invokeCBs();
        } catch (Exception e) {
            invokeCBs();
            e.printStackTrace();
        }
    }

	/**
	 * Uninstall BBC App from BBC CONTAINER
	 */

	public void uninstallBBCApp(Intent intent) {

		// Takes no callback. A package that is not a primary app is handled as a prerequisite; for
		// a primary app the DB row and unused prerequisites are removed only when removing the app
		// succeeds.
		Log.d(TAG, "uninstallBBCApp() START " + intent);
		String packageName = intent.getStringExtra("packageName");
		mIsKnoxTTypeApp = mDbHelper.isKnoxTTypeApp(packageName);

		int BBCContainerId = BBCContainerManager.getBBCContainerId();

		mDbHelper.write_log(TAG, "uninstallBBCApp " + packageName + "/" + mIsKnoxTTypeApp + "/" + BBCContainerId);

		if (!isOneOfPrimaryApp(packageName)) {
			uninstallPrerequisiteApp(packageName, BBCContainerId);
		} else {
			boolean uninstallResult = mBBCAppManager.removePrimaryApplication(packageName, BBCContainerId);

			if (uninstallResult) {
				Log.d(TAG, "BBC App uninstall succeeded");
				/**
				 * 1. delete bbcdb 
				 * 2. check prerequisite app is used by other BBC app - if not delete
				 */
				HashMap<String, String> prerequisiteAppsToBeDeleted = mDbHelper.getPrerequisiteApps(packageName);
				
				mDbHelper.delBBC(packageName);
				
				// Admin is deactivated only when no installed app is left and BBCHelper does not
				// report the id as a container.
				if(mDbHelper.getAllInstalledList().size()==0 && (!BBCHelper.isBBCContainer(BBCContainerId))){
					BBCContainerManager.getInstance(mContext).removeAdminActive();
				}

				/** step2 */
				if (deletePrerequisiteAppIfNotUsed(prerequisiteAppsToBeDeleted.keySet())) {
					Log.d(TAG, "prerequisite app deleting succeeded");
				} else {
					Log.d(TAG, "prerequisite app deleting failed");
				}

				// Removal is scheduled through BBCRemoveService instead of run inline; its
				// completion comes back as handler case 2.
				if (mDbHelper.isUselessContainer()) {
					Log.d(TAG, "BBC container is empty");
					BBCRemoveService.schedule(mContext);
				}
			} else {
				Log.d(TAG, "BBC App uninstall failed");
			}

			Log.d(TAG, "uninstallBBCApp() END");
		}
	}

	private void uninstallPrerequisiteApp(String pkgName, int BBCContainerId) {

		Log.d(TAG, "uninstallPrerequisiteApp. pkgName [" + pkgName + "]");
		// Removal is only attempted for a package listed as some primary app's prerequisite.
		if (!isOneOfPrerequisiteApp(pkgName)) {
			Log.d(TAG, "uninstallPrerequisiteApp() something wrong");
		} else {
			mBBCAppManager.removeApplication(pkgName, BBCContainerId, false);
		}
	}

	/**
	 * Do remainder process before installing the BBC application into BBC CONTAINER
	 */
	private void doRemainWorkIfBBCContainerExist() {
		// Installs the current package, then its prerequisites; the posted result is 0 or -3 and
		// depends only on the primary install, not on prerequisite failures.
		int BBCContainerId = BBCContainerManager.getBBCContainerId();

		boolean installResult = mBBCAppManager.installPrimaryApplication(mPackageNameToBeInstalled, BBCContainerId);

		if (installResult) {
			Log.d(TAG, "BBC App install succeeded");
			installPrerequisiteAppsIfExist(appMetadata);
			sendResponseMsg(5, 0, 0, null);
		} else {
			Log.d(TAG, "BBC App install failed");

			sendResponseMsg(5, -3, 0, null);
		}
	}

	/**
	 * Do remainder process after removing BBC CONTAINER
	 */
	private void doRemainWorkAfterBBCContainerDeleted() {
		// nothing to do
	}

	/**
	 * Returns -1 if the package has no public key (posting success so the old package stays), the
	 * new row id for a new package, and 0 when an existing package is updated.
	 */
	private long storeBbcMetaData(String addedPackage, AppBBCMetaInfo metadata) {
		long rowID = 0;
		String public_KEY = Utility.getSHA256HexFormatOfPublicKey(addedPackage);

		if (public_KEY == null) {
			Log.d(TAG, addedPackage + " BBC App public key is null");
			/**
			 * public key is null. In this case, just keep old package
			 */
			sendResponseMsg(5, 0, 0, null);
			rowID = -1;

		} else {
			// No metadata means option 0 on a new install and no change to an existing row.
			int option = 0x0;
			if (metadata != null) {
				option = metadata.getOption();
			}

			/** If there is it on DB, just update its option */
			if (!mDbHelper.isExistPackage(addedPackage))/** This is new install case */ {

				rowID = mDbHelper.addBBC(addedPackage, public_KEY, option);

			} else {
				if (metadata != null) {
					int old_option = mDbHelper.getInt(addedPackage, "option", 0);
					
					int badge_option = BBCBadgeIcon.getInstance(mContext).shouldChangeBadge(metadata, addedPackage);
					// Bits are checked in order and only the first match acts: for badge_option 6,
					// bit 2 wins and only setBadgeIcon(..., 0) runs; bit 8 sets state 1 and then
					// 0.
					if ((badge_option & 2) > 0) {
						BBCBadgeIcon.getInstance(mContext).setBadgeIcon(addedPackage, 0);
					}else if((badge_option & 4) > 0){
						BBCBadgeIcon.getInstance(mContext).setBadgeIcon(addedPackage, 1);
					}else if((badge_option & 8) > 0){
						BBCBadgeIcon.getInstance(mContext).setBadgeIcon(addedPackage, 1);
						BBCBadgeIcon.getInstance(mContext).setBadgeIcon(addedPackage, 0);
					}

					// The stored option is merged with the incoming one through overrideOption
					// with mask 40 rather than overwritten.
					option = BBCDBHelper.overrideOption(old_option, option, 40);
					mDbHelper.updateBBCDB(addedPackage, option, "option");
				}
			}
		}

		return rowID;
	}

	/**
	 * Called for a package not yet handled; it is installed into the container only if a primary
	 * app that lists it is authenticated or installed and its stored key still verifies.
	 */
	public void checkNInstallIfPrerequisiteApps(Intent intent) {

		Log.d(TAG, "checkIfPrerequisiteApps START " + intent);

		int BBCContainerId = BBCContainerManager.getBBCContainerId();
		String targetPkg = intent.getStringExtra("packageName");

		if (targetPkg != null) {
			Log.d(TAG, "targetPkg : " + targetPkg);
			/** 1. check whether target pkg is a prerequisite app */
			boolean isAuthorizedPrimaryApp = false;
			ArrayList<String> PrimaryPackages = mDbHelper.getPrimaryForPrereq(targetPkg);

			/**
			 * 2. check the represented primary app is authenticated or installed.
			 */
			for (String primaypackage : PrimaryPackages) {
				// One qualifying primary app is enough; for a package listed by apps A and B, A
				// authenticated with B not installed still allows install.
				if (mDbHelper.getAuthenticatedStatus(primaypackage) == 1
						|| mDbHelper.isInstalled(primaypackage)) {
					/** if any primary app which represents Prerequisite app is installed, then install the prerequiste apps into BBC
					 * container **/
					isAuthorizedPrimaryApp = true;
					break;
				}
			}

			if (!isAuthorizedPrimaryApp) {
				Log.d(TAG, "this is not prerq app " + targetPkg);
				return;
			}

			// A missing stored key or a failed check skips the install silently, with no result
			// posted.
			String publickey = mDbHelper.getPublicKeyForPrereq(targetPkg);
			if (publickey != null && Utility.verifyPublicKey(targetPkg, publickey)) {
				Log.d(TAG, "verify succeeded. Install into BBC Container");
				if (mBBCAppManager.installPrerequisiteApplication(targetPkg, BBCContainerId)) {
					Log.d(TAG, "Installing prerequisite app is succeeded");
				} else {
					Log.d(TAG, "Installing prerequisite app is failed");
				}
			}

			Log.d(TAG, "checkIfPrerequisiteApps END");
		} else {
			Log.d(TAG, "targetPkg is null");
		}
	}

	/**
	 * If the package is still listed as a primary app, it is removed through uninstallBBCApp using
	 * the same intent.
	 */
	public void checkNUninstallIfBBCApps(Intent intent) {

		Log.d(TAG, "checkNUninstallIfBBCApps START " + intent);

		String targetPkg = intent.getStringExtra("packageName");

		if (targetPkg == null) {
			Log.d(TAG, "targetPkg is null");
		} else {
			Log.d(TAG, "targetPkg : " + targetPkg);
			ArrayList<String> allBBCApps = mDbHelper.getAllAppList();

			if (allBBCApps.contains(targetPkg)) {
				Log.d(TAG, "BBC App turned to non BBC App. Uninstall it");
				uninstallBBCApp(intent);
			}

			Log.d(TAG, "checkNUninstallIfBBCApps END");
		}
	}

	/**
	 * Null metadata counts as success because there is nothing to install.
	 */
	private boolean installPrerequisiteAppsIfExist(AppBBCMetaInfo metadata) {

		return metadata != null ? installPrerequisiteAppsIfExist(metadata.apps) : true;
	}

	/**
	 * Returns false only when a verified install fails; packages absent for user 0 or failing key
	 * checks are skipped without changing the result.
	 */
	private boolean installPrerequisiteAppsIfExist(Map<String, String> parsedData) {
		boolean result = true;
		int BBCContainerId = BBCContainerManager.getBBCContainerId();

		if (parsedData == null) {
			Log.d(TAG, "parsedData is null. No prerequisite apps");
		} else {

			for (Map.Entry<String, String> entry : parsedData.entrySet()) {
				String pkgName = entry.getKey();
				String publicKey = entry.getValue();
				Log.d(TAG, "pkgName [" + pkgName + "] publicKey [" + publicKey + "]");
				/**
				 * to support the multiple user environment, verfiy the package from specific user - owner
				 */
				if(!Utility.IsPackageExistInSpecifictUser(pkgName,0)){
					Log.d(TAG, "package is not exist in owner. skip");
					continue;
				}
				// The key from the metadata map must match the installed package before it enters
				// the container.
				if (Utility.verifyPublicKey(pkgName, publicKey)) {
					
					Log.d(TAG, "verify succeeded. Install into BBC Container");
					if (!mBBCAppManager.installPrerequisiteApplication(pkgName, BBCContainerId)) {
						Log.d(TAG, "install failed!!");
						result = false;
					}

				} else {
					Log.d(TAG, "verify failed!!");
				}
			}
		}
		return result;
	}

	/**
	 * For each candidate, removal happens only when no remaining prerequisite row in the DB names
	 * it; result turns false if any removal fails, and an empty or null set returns true.
	 */
	private boolean deletePrerequisiteAppIfNotUsed(Set<String> deletedPkgList) {
		boolean result = true;
		/**
		 * now we have deleted package 
		 * 1) dont need anymore? --> delete 
		 */

		if ((deletedPkgList == null) || (deletedPkgList.isEmpty())) {
			Log.d(TAG, "There's no deleted app");
		} else {
			int BBCContainerId = BBCContainerManager.getBBCContainerId();
			HashMap<String, String> apps = mDbHelper.getAllPrerequisiteApps();
			Log.d(TAG, "size of rawData : " + apps.size());
			Set<String> dbPkgList = apps.keySet();
			// The inner loop is a plain membership test on the DB key set, so shared prerequisites
			// stay while any primary app still lists them.
			for (String deletedPkg : deletedPkgList) {
				boolean found = false;
				Log.d(TAG, "deletedPkg [" + deletedPkg + "]");
				for (String db : dbPkgList) {
					Log.d(TAG, "db [" + db + "]");
					if (db.equals(deletedPkg)) {
						Log.d(TAG, "Found!. Don't delete");
						found = true;
						break;
					}
				}
				if (!found) {
					Log.d(TAG, "No more needed. Delete it");
					if (!mBBCAppManager.removeApplication(deletedPkg, BBCContainerId, false)) {
						result = false;
					}
				}
			}

		}
		return result;
	}

	/**
	 * metadata must not be null; callers reach this from updateBBCApp, whose catch releases
	 * callbacks if it is. dbapps is read before the reset, so it holds the old list.
	 */
	private boolean compareAndHandlePrerequisiteApps(String pkgName, AppBBCMetaInfo metadata) {
		boolean result = true;

		HashMap<String, String> dbapps = mDbHelper.getPrerequisiteApps(pkgName);

		// The DB is reset before the differences are handled, so delete checks already see the new
		// list and keep apps still needed.
		if (metadata.isSameAppList(dbapps)) {
			Log.d(TAG, "There is no change in prerequisite apps");
		} else {
			/** Prerequisite is changed. Update DB */
			mDbHelper.resetPrerequisiteApps(pkgName, metadata.apps, mDbHelper.getInt(pkgName, "option", 0));
			/**
			 * handle difference 
			 *	1. db does not have any package
			 *		a. this is the first time to update meta data - intall apps into bbc container
			 *	2. meta data does not have any packge
			 *		a. every package is needed anymore. delete('can' is needed)
			 *	3. complex case
			 */
			if (dbapps.size() == 0 && metadata.apps.size() > 0) {/** 1. Prerequisite app is added **/
				Log.d(TAG, "preRequisite apps is newly added");
				result = installPrerequisiteAppsIfExist(metadata.apps);

			} else if (dbapps.size() > 0 && metadata.apps.size() == 0) {/** 2. Prerequisite app is removed **/
				Log.d(TAG, "preRequisite apps is removed");
				result = deletePrerequisiteAppIfNotUsed(dbapps.keySet());/** delete (if possible) */
			} else {/** 3. complex case */
				Log.d(TAG, "complex case");
				
				/** add first **/
				Map<String, String> addedPkgs = Utility.getAddedPrerequisitePkgs(dbapps.keySet(), metadata.apps);
				
				// Deletions run only if every addition succeeded; a failed install leaves old
				// prerequisites in place.
				if (!installPrerequisiteAppsIfExist(addedPkgs)) {
					Log.d(TAG, "add failed!");
					result = false;
				} else {
					/**
					 * next, delete non used apps(add and delete, thers is prerequisite apps) */
					
					Map<String, String> deletedPkgs = Utility.getDeletedPrerequisitePkgs(metadata.apps.keySet(), dbapps);
					if (!deletePrerequisiteAppIfNotUsed(deletedPkgs.keySet())) {
						Log.d(TAG, "delete failed!");
						result = false;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Looks across all primary apps' prerequisite lists, not just one app.
	 */
	private boolean isOneOfPrerequisiteApp(String pkgName) {
		Log.d(TAG, "isOneOfPrerequisiteApp. pkgName [" + pkgName + "]");
		HashMap<String, String> apps = mDbHelper.getAllPrerequisiteApps();
		Set<String> dbPkgList = apps.keySet();
		boolean result = false;

		if (dbPkgList.contains(pkgName)) {
			Log.d(TAG, "isOneOfPrerequisiteApp. Found");
			result = true;
		}
		return result;
	}

	/**
	 * A primary app is any package with its own row in the app list.
	 */
	private boolean isOneOfPrimaryApp(String pkgName) {
		Log.d(TAG, "isOneOfPrimaryApp. pkgName [" + pkgName + "]");
		ArrayList<String> primaryAppsInDB = mDbHelper.getAllAppList();
		boolean result = false;

		if (primaryAppsInDB.contains(pkgName)) {
			Log.d(TAG, "isOneOfPrimaryApp. Found");
			result = true;
		}
		return result;
	}

	/**
	 * Explicit broadcast to AuthReciever in this app's own package, carrying the state as the
	 * "status" extra; states include 0, 1, 31, -2, -3, 100 to 102 and server codes.
	 */
	private void authsendBroadcast(int state) {

		Log.d(TAG, "authsendBroadcast" + " state : " + state);
		ComponentName cn = new ComponentName(mContext.getPackageName(), AuthReciever.class.getName());

		Intent intent = new Intent("com.samsung.bbc.AUTH_STATUS");
		intent.putExtra("status", state);
		intent.setComponent(cn);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Static, so every instance shares it; install, update and uninstall each overwrite it before
	 * use.
	 */
	private static boolean mIsKnoxTTypeApp;

	/**
	 * Decodes msg as category times 10000 plus detail, stores the outcome in isAuthenticated and
	 * posts install-complete; defaults are result -1 and reason 100.
	 */
	public void checkResultFailOnAuthentiation(int msg, String packageName) {
		Log.d(TAG, "checkResultFailOnAuthentiation start()" + " msg.arg2 : " + msg);
		int resultCode = -1;
		int authFailReason = 100;
		if ((msg / 10000) == 1) {
			Log.d(TAG, "DATA_CREATE_ERROR :" + msg);

		} else if ((msg / 10000) == 2) {
			Log.d(TAG, "NETWORK_ERROR :" + msg);
			// Network detail 11 gives reason 102 and 888 gives 101: 20888 % 20000 = 888, so reason
			// 101.
			if ((msg % 20000) == 11) {
				authFailReason = 102;
			}
			if ((msg % 20000) == 888) {
				Log.d(TAG, "HTTP_SERVER_EXCEPTION");
				authFailReason = 101;
			}
		} else if ((msg / 10000) == 3) {
			authFailReason = 101;

		} else if ((msg / 10000) == 4) {
			// Server codes 1111 and 3103 give -2; any other code is both the reason and, under
			// result -5, the value stored in isAuthenticated.
			int server_response = msg % 40000;
			Log.d(TAG, "DO_NOT_RETRY :" + server_response);
			if ((server_response == 1111)
					|| (server_response == 3103)) {
				/**
				 * BBC is not supported for this app.
				 **/
				resultCode = -2;

			} else {

				resultCode = -5;
				authFailReason = server_response;

			}

		} else {
			Log.d(TAG, "UNKNOWN_ERROR :" + msg);
		}

		if (packageName == null) {
			Log.d(TAG, "packageName is null ");
			BBCDBHelper.getInstance(mContext).write_log(TAG, "packageName of Authentiate bundle is null");
			packageName = mPackageNameToBeInstalled;
		}
		// For -5 the server code is stored; for -1 and -2 the category code itself.
		if (resultCode == -5) {
			mDbHelper.updateBBCDB(packageName, authFailReason, "isAuthenticated");
		} else {
			mDbHelper.updateBBCDB(packageName, resultCode, "isAuthenticated");
		}

		sendResponseMsg(5, resultCode, authFailReason, null);
		Log.d(TAG, "checkResultFailOnAuthentiation end() category : " + resultCode + " , " + "Fail reason : "
				+ authFailReason);
	}

	/**
	 * Broadcasts the status for each known result; only -1 keeps arg2 and -3 keeps 105 as the
	 * stored fail reason, and every other result resets it to 0.
	 */
	public void checkResultMsgBBCController(int arg1, int arg2) {
		Log.d(TAG, "checkResultMsgBBCController start() msg.arg1 : " + arg1 + " , " + "msg.arg2 : " + arg2);

		int failresult = 0;
		// -1 maps reasons 101 and 102 through unchanged and any other reason to 100, the generic
		// status.
		if (arg1 == -1) {
			if (arg2 == 102) {
				authsendBroadcast(102);
			} else if (arg2 == 101) {
				authsendBroadcast(101);
			} else {
				authsendBroadcast(100);
			}
			failresult = arg2;

		} else if (arg1 == -2) {
			authsendBroadcast(-2);

		} else if (arg1 == -5) {
			authsendBroadcast(arg2);
		} else if (arg1 == 0) {
			authsendBroadcast(0);

		} else if (arg1 == -3) {
			// -3 marks the install as failed in the DB so the package shows as not installed.
			mDbHelper.updateBBCDB(mPackageNameToBeInstalled, -1, "isInstalled");
			failresult = 105;
			authsendBroadcast(-3);
		}
		
		mDbHelper.setBBCFailReason(failresult);
		

		// Network-type failure (-1), install failure (-3) and -4 ask for a retry; -2, -5 and
		// success do not.
		if ((arg1 == -1) || (arg1 == -3) || (arg1 == -4)) {
			doRecoverySchedule(arg1);
		}
	}

	/**
	 * At most three retries per request, because install and update reset the counter at start;
	 * why is passed through to the scheduler.
	 */
	private void doRecoverySchedule(int why) {
		Log.d(TAG,
				"BBCJobScheduleService start : " + BBCJobScheduleService.getJobServiceTryNum());
		if (BBCJobScheduleService.getJobServiceTryNum() < 3) {
			BBCJobScheduleService.schedule(mContext, why);
		}
	}
	/**
	 * Null callbacks are ignored, so callers can pass null when they need no notification.
	 */
	private void addListCB(Runnable callback) {
        if (callback != null) {
            synchronized (mListCB) {
            	Log.d(TAG, "addListCB " + callback);
                mListCB.add(callback);
            }
        }
    }

    /**
     * Runs callbacks while holding the list lock, so addListCB from another thread waits until
     * every callback has finished and the list is cleared.
     */
    private void invokeCBs() {
        synchronized (mListCB) {
            for (Runnable cb : mListCB) {
                if (cb != null) {
                	Log.d(TAG, "invokeCBs " + cb);
                    cb.run();
                }
            }
            mListCB.clear();
        }
    }
}
