package com.samsung.android.bbc.bbcagent.bbccontroller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager.NetWorkBase;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.utils.BBCBadgeIcon;
import com.samsung.android.bbc.bbcagent.utils.Utility;

/* @brief LauncherActivity is activity which will check all cases before launching the app.
 */
public class LauncherActivity extends BaseActivity {

    /* Log TAG */
    private String TAG = "LauncherActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flow below is ordered: null metadata, TBase capability, TIMA status and skip-update
        // each short-circuit before any popup or Knox launch.
        boolean isTimaStatus = db.getTimaStatus();
        int launch = 0;
        boolean installed = false;
        boolean success = false;
        boolean isPpAccepted = false;

        if (metadata == null) {
            Log.e(TAG, "metadata is null");
            launchPersonalApp();
            finish();
            return;
        }

        /* Launch personal app for BBC app if TBase status is false*/
        if (metadata.bbcType == 2 && db.getTBaseCapableStatus() == 0) {
            Log.d(TAG, "KNOXT app but TBASE_CAPABLE_STATUS_FALSE. launch personal app");
            launchPersonalApp();
            finish();
            return;
        }
        
        /* Start flow to check installation of app, authenticate, 
         * launch state of app and PP accept status */
        BBCDBHelper.AppDBInfo appData = db.getAppData(packageName);

        launch = appData.launch_state;
        // installed needs both flags positive; success is false only when either flag is exactly
        // -1, which marks a failed attempt.
        installed = (appData.isInstalled > 0 && appData.isAuthenticated > 0);
        success = (appData.isInstalled != -1 && appData.isAuthenticated != -1);

        isPpAccepted = db.isPPAccepted();

        boolean isSkipBBCUpdate = db.isSkipBBCUpdate(packageName);

        Log.d(TAG, "launch : " + launch + " installed : " + installed + " metadata.enforceEulaPopup : " + metadata.enforceEulaPopup + "db.isPPAccepted() : " + db.isPPAccepted() + " success : " + success);

        /* TimaStatus failed: on Knox 2.5 show the TIMA fail popup for installed apps,
         * otherwise launch the personal app; on older versions only container apps are affected */
        if (!isTimaStatus) {
            // On Knox version level 10, TIMA failure affects every app; on older levels only
            // container apps fall back, and others continue the normal flow.
            if (Utility.isKnoxVersionSupported(10)) {
                Log.e(TAG, "knox version 2.5 timastatus is fail " + installed);
                if (installed) {
                    launchConfirm(103);
                } else {
                    launchPersonalApp();
                }
                finish();
                return;
            } else if (isContainerApp()) {
                Log.e(TAG, "knox version 2.4 timastatus is fail " + installed);
                launchPersonalApp();
                finish();
                return;
            }
        }

        if (isSkipBBCUpdate) {
            launchPersonalApp();
            Log.d(TAG, "isSkipBBCUpdate : " + isSkipBBCUpdate);
        } else if (launch == 2 && installed) {
            if (metadata.enforceEulaPopup) {
                launchKnoxApp();
                setLaunchKnox();
            } else {
                launchConfirm(101);
            }
        } 
        else if ((launch != 0) && metadata.enforceEulaPopup
                && installed && isPpAccepted) {
            //clear the icon counter
            BBCBadgeIcon.getInstance(getApplicationContext()).setBadgeIcon(packageName, 0);
            //call to authenticate
            NetWorkBase.getInstance().intentDoRegister(packageName);
            launchKnoxApp();
            setLaunchKnox();
        } else if (launch != 0 && canLaunchPersonal(isPpAccepted)) {
            launchPersonalApp();
        } else if (isPpAccepted) {
            /* In Knox 2.5, if the EULA popup is not enforced and the user has not accepted
             * the Enhanced Security popup yet, show it */
            if (Utility.isKnoxVersionSupported(10) && !metadata.enforceEulaPopup
                    && !db.isUserSelectPopupAccepted(packageName)) {
                Log.d(TAG, "Knox version 2.5, metadata.enforceEulaPopup: " + metadata.enforceEulaPopup
                        + " isUserSelectPopupAccepted: false");
                launchConfirm(104);
            } else if (installed) {
                launchKnoxApp();
            } else if(success) {
                launchProgress();
            } else if (setLaunch(true) != 0) {
                launchPersonalApp();
            }
        } else {
            // Reached only when the privacy policy is not accepted and no earlier case applied.
            launchConfirm(100);
        }
        finish();
    }

    private boolean canLaunchPersonal(boolean isPPAccepted) {
        return (!metadata.enforceEulaPopup || isPPAccepted);
    }

    /**
     * Unlike ProgressPopup's version, this does not finish; onCreate finishes afterwards.
     */
    private void launchConfirm(int popupType) {
        Intent in = new Intent(this, ConfirmPopup.class);
        in.putExtra("com.samsung.bbc.PACKAGE", packageName);
        in.putExtra("com.samsung.bbc.INTENT", baseIntent);
        in.putExtra("selectPopup", popupType);
        startActivity(in);
    }

}
