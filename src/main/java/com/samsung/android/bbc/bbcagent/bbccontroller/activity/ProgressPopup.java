/*
 * Keeps a spinner on screen while the agent service installs and authenticates packageName, then
 * launches the container app or falls back to the personal app. onCreate gives up early when a
 * failure reason is stored. onResume asks for an install if the package is unknown, checks the
 * stored authentication status and registers for state updates, which arrive in updateUI(). If the
 * service is not running, a 10-second timer falls back unless the service has started by then.
 * onPause unregisters the callback and cancels the timer, so updates and the timeout act only
 * while the activity is resumed.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.Toast;

import com.samsung.android.bbc.bbcagent.R;
import com.samsung.android.bbc.bbcagent.bbccontainermanager.BBCContainerManager;
import com.samsung.android.bbc.bbcagent.bbccontroller.receiver.AuthReciever;
import com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbc.bbcagent.utils.Utility;

/* @brief ProgressPopup is activity which will check for authentication status from BBCAgentService.
 *
 * */
public class ProgressPopup extends BaseActivity implements AuthReciever.UpdateCallback{
    /**
     * Created in onCreate before onResume registers the callback, so updateUI() always has a
     * dialog whose message it can set.
     */
    private ProgressDialog pd;
    /**
     * Fail-reason value that means no failure is recorded.
     */
    private final int DEDFAULTFAILEVALUE = 0;
    private Context mContext = null;
    private Handler mHandler = new Handler();

    /**
     * Checks again when it fires: if the service started during the 10 seconds, nothing happens
     * and the spinner stays.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (!BBCAgentService.isRunning()) {
                if (setLaunch(true) != 0) {
                    launchPersonalApp();
                }
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ProgressPopup", "onCreate()");

        mContext = getApplicationContext();
        // Must come before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A nonzero reason from an earlier attempt is first reset to 0, so the next launch is not
        // blocked by it, and then the personal app is tried.
        int result = db.getBBCFailReason();
        if (result != DEDFAULTFAILEVALUE) {
            Log.d("ProgressPopup", "result : " + result);
            db.setBBCFailReason(DEDFAULTFAILEVALUE);
            if (setLaunch(true) != 0) {
                launchPersonalApp();
            }
            // finish() does not return here, so the spinner below is still created and is removed
            // in onDestroy.
            finish();
        }

        createprogressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!BBCAgentService.isRunning()) {
            Log.d("ProgressPopup", "BBCAgent not working");
            // 10 * 1000 = 10 000 ms.
            mHandler.postDelayed(dismissRunnable, 10 * 1000);
        }

        /* Check for install app or not */
        if (!db.isExistPackage(packageName)) {
            // An unknown package is handed to the service to install; the status below is then
            // read from the database as it stands.
            sendInstallIntent();
        }

        int state = db.getAuthenticatedStatus(packageName);

        // Checked first, so an app that is installed and authenticated launches whatever status
        // code is left over.
        if (isInstalledAndAuth(packageName)) {
            Log.d("ProgressPopup", "onResume : Installed and auth finishing");
            launchKnoxApp();
            setLaunchKnox();
            finish();
        } else if (state == -1) {
            Toast.makeText(this, getString(R.string.authenticate_fail), Toast.LENGTH_SHORT).show();
            if (setLaunch(true) != 0) {
                launchPersonalApp();
            }
            finish();
        } else if (state == -2) {
            launchConfirm(102);
            finish();
        } else if (state == 3101
                || state == 3151
                || state == 3104
                || state == 3154
                || state == 3122
                || state == 3152
                || state == 3001
                || state == 1005) {

            // The codes listed above fall back silently, with no toast.
            if (setLaunch(true) != 0) {
                launchPersonalApp();
            }
            finish();
        }

        /* Register intent receiver for update BBCAgent state*/
        AuthReciever.registerCb(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        /* Unregister intent receiver for update BBCAgent state*/
        AuthReciever.unregisterCb();
        // Also cancels a pending timeout so that it cannot launch anything after the user has
        // left.
        mHandler.removeCallbacks(dismissRunnable);
    }

    @Override
    public void updateUI(int state) {
        Log.d("ProgressPopup", "updateUI : " + state);
        switch(state) {
        case 0:
            // Completion counts only if the database now shows the app installed and
            // authenticated; otherwise the personal app is tried.
            if (isInstalledAndAuth(packageName)) {
                launchKnoxApp();
                setLaunchKnox();
            } else {
                Log.d("ProgressPopup", "fail COMPELTE_CONTROLLER");
            	if (setLaunch(true) != 0) {
                    launchPersonalApp();
                }
            }
            finish();
            break;

        case 1:
            if (Utility.isKnoxVersionSupported(10)) {
                pd.setMessage(getString(R.string.enhanced_security) + "\n" + getString(R.string.protecting_application));
            } else {
                pd.setMessage(getString(R.string.protecting_application));
            }
            break;

        case 31:
            if (Utility.isKnoxVersionSupported(10)) {
                pd.setMessage(getString(R.string.enhanced_security) + "\n" + getString(R.string.preparing_to_protect));
            } else {
                pd.setMessage(getString(R.string.preparing_to_protect));
            }
            break;

        case 100:
            Toast.makeText(mContext, getString(R.string.authenticate_fail), Toast.LENGTH_SHORT).show();
            if (setLaunch(true) != 0) {
                launchPersonalApp();
            }
            finish();
            break;

        case -2:
            launchConfirm(102);
            finish();
            break;

        case -3:
            Toast.makeText(mContext, getString(R.string.cotainer_temporary_error), Toast.LENGTH_SHORT).show();
            if (setLaunch(true) != 0) {
                launchPersonalApp();
            }
            finish();
            break;

        case 101:
            Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            if (setLaunch(true) != 0) {
                launchPersonalApp();
            }
            finish();
            break;

        case 102:
            Toast.makeText(mContext, getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
            if (setLaunch(true) != 0) {
                launchPersonalApp();
            }
            finish();
            break;

        default:
            if (setLaunch(true) != 0) {
                launchPersonalApp();
            }
            finish();
            break;
        }
    }

    private void createprogressDialog() {
        Log.d("ProgressPopup", "createprogressDialog()");
        /* Show progressDialog as default*/
        String message = null;
        // When Utility.isKnoxVersionSupported(10) holds and no container exists yet, the message
        // adds the enhanced-security line.
        boolean isBBCContainerCreated = BBCContainerManager.isBBCContainerCreated();
        if (Utility.isKnoxVersionSupported(10)) {
            if (isBBCContainerCreated) {
                message = getString(R.string.please_wait);
            } else {
                message = getString(R.string.enhanced_security) + "\n" +getString(R.string.please_wait);
            }
        }else {
            message = getString(R.string.please_wait);
        }

        // Uses the light device theme through a wrapper; the spinner is not cancelable, so back
        // does not close it.
        pd = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(message);
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destroy so the dialog window does not outlive the activity.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Both flags must be positive; 0 or -1 in either one counts as not ready.
     */
    public boolean isInstalledAndAuth(String pack){
        BBCDBHelper.AppDBInfo appData = db.getAppData(pack);
        return  (appData.isInstalled > 0 && appData.isAuthenticated > 0);
    }

    /* @brief Send install request to BBCAgentService
     */
    public void sendInstallIntent() {
        Log.d("ProgressPopup", "sendInstallIntent() package : " + packageName + " metadata " + metadata);
        Intent startBBCServiceIntent = new Intent();
        // An explicit component in this package, so only BBCAgentService receives the install
        // action.
        startBBCServiceIntent.setClassName(
                "com.samsung.android.bbc.bbcagent",
                "com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
        startBBCServiceIntent.setAction("com.samsung.android.bbc.bbcagent.bbcAppInstall");
        startBBCServiceIntent.putExtra("packageName", packageName);
        // metadata travels under the "prerequisiteApps" key, and "caller" tells the service that
        // the request came from here.
        startBBCServiceIntent.putExtra("prerequisiteApps", metadata);
        startBBCServiceIntent.putExtra("caller", "ProgressPopup");
        // Started as UserHandle.OWNER, so the service runs in the owner user whatever the calling
        // user is.
        mContext.startServiceAsUser(startBBCServiceIntent, UserHandle.OWNER);
    }

    /**
     * Opens ConfirmPopup with the package, the original launch intent and the popup type, then
     * finishes this screen.
     */
    private void launchConfirm(int popupType) {
        Intent in = new Intent(this, ConfirmPopup.class);
        in.putExtra("com.samsung.bbc.PACKAGE", packageName);
        in.putExtra("com.samsung.bbc.INTENT", baseIntent);
        in.putExtra("selectPopup", popupType);
        startActivity(in);
        finish();
    }
}
