/*
 * Reacts to two broadcasts about container setup. When the setup wizard dies, a pending creation
 * is cancelled and all creation info is reset. On a container-install broadcast, the params are
 * parsed from the intent if none are pending, and then at most one background task at a time names
 * the container, sets its lock type and a random password, and creates it. A result of 100 or more
 * sends a response of (1, 0, 0), marks the creation successful, resets the info and completes
 * setup. Any lower result sends (1, 1, result), cancels the pending creation and resets the info.
 */
package com.samsung.android.bbc.bbcagent.bbccontainermanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.samsung.android.bbc.bbcagent.bbccontroller.BBCController;
import com.samsung.android.bbccommon.BBCHelper;
import com.samsung.android.bbccommon.ContainerParamsWrapper;
import com.samsung.android.bbccommon.KnoxHelper;

import java.security.SecureRandom;

public class SetupWizardDetectorReceiver extends BroadcastReceiver {
    /**
     * Replaced on each broadcast; onPostExecute uses whichever context was stored last.
     */
    private Context mContext = null;
    /**
     * Static so that it outlives this receiver instance. It is set in onReceive and cleared in
     * onPostExecute, and both run on the main thread.
     */
    private static boolean isCreationInProgress = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null) {
            mContext = context;
            String action = intent.getAction();
            Log.i("SetupWizardDetectorReceiver","onReceive : "+action);
            if(action.equals("com.sec.knox.died.SETUP_WIZARD")) {
                if(ContainerCreationHelper.getInstance().isContainerCreationInitialized()) {
                    // Cancel runs before the reset because the reset clears the params that cancel
                    // receives.
                    KnoxHelper.cancelCreateContainer(ContainerCreationInfo.getContainerCreationParams());
                    Log.d("SetupWizardDetectorReceiver", "died cancel Creation");
                }
                ContainerCreationHelper.getInstance().resetCreationInfo();
            } else if(action.equals("com.sec.knox.install.BBC_CONTAINER")){
                // Params are parsed only when none are pending, so a repeated broadcast keeps the
                // first set.
                if(!ContainerCreationHelper.getInstance().isContainerCreationInitialized()) {
                    Log.i("SetupWizardDetectorReceiver","Container is not initialized");
                    saveContainerCreationParam(intent);
                }
                // A broadcast that arrives while a creation is running starts no second task.
                if(!isCreationInProgress) {
                    isCreationInProgress = true;
                    new AsyncTask<Bundle, Void, Integer>() {
                        @Override
                        protected void onPreExecute() {
                        }
                        @Override
                        protected Integer doInBackground(Bundle... params) {
                            int result = -1;
                            // Read when the task runs, so a reset from a setup-wizard-died
                            // broadcast can leave it null, and the result then stays -1.
                            ContainerParamsWrapper param = ContainerCreationInfo.getContainerCreationParams();
                            if(param != null) {
                                param.setName("KNOX enabled App");
                                param.setLockType();
                                // 32 random bytes encoded in Base64 give a 44-character password
                                // with no line breaks.
                                param.setPassword(Base64.encodeToString(generatePassword(), Base64.NO_WRAP));
                                result = KnoxHelper.createContainerInternal(param);
                            }
                            Log.i("SetupWizardDetectorReceiver", "result = " + result);
                            return result;
                        }
                        @Override
                        protected void onPostExecute(Integer result) {
                            // -1 from missing params and every other value below 100 take the
                            // failure branch.
                            if(result >= 100) {
                                BBCController.getInstance(mContext).sendResponseMsg(1, 0, 0, null);
                                ContainerParamsWrapper param = ContainerCreationInfo.getContainerCreationParams();
                                if(param != null) {
                                    Log.i("SetupWizardDetectorReceiver","createContainerMarkSuccess");
                                    KnoxHelper.createContainerMarkSuccess(param);
                                } else {
                                    Log.i("SetupWizardDetectorReceiver","param == null");
                                }
                                // The creation info is reset before setupComplete is called with
                                // the creation result.
                                ContainerCreationHelper.getInstance().resetCreationInfo();
                                BBCHelper.setupComplete(mContext, result);
                            } else {
                                Log.i("SetupWizardDetectorReceiver","onPostExecute failed");
                                BBCController.getInstance(mContext).sendResponseMsg(1, 1, result, null);
                                if(ContainerCreationHelper.getInstance().isContainerCreationInitialized()) {
                                    KnoxHelper.cancelCreateContainer(ContainerCreationInfo.getContainerCreationParams());
                                    Log.d("SetupWizardDetectorReceiver", "cancel Creation");
                                }
                                ContainerCreationHelper.getInstance().resetCreationInfo();
                            }
                            // Cleared after either branch so that the next install broadcast can
                            // start a new creation.
                            isCreationInProgress=false;
                        }
                    }.execute();
                }
            }
        }
    }
    private void saveContainerCreationParam(Intent intent) {
        ContainerParamsWrapper param = ContainerParamsWrapper.parse(intent);
        ContainerCreationInfo.setContainerCreationParams(param);
        ContainerCreationHelper.getInstance().setContainerCreationParam(param);
    }
    private byte[] generatePassword() {
        // A new generator is created for each password.
        SecureRandom random = new SecureRandom();
        byte[] password = new byte[32];
        random.nextBytes(password);
        return password;
    }
}
