/*
 * Shows one of five dialogs, chosen by the "selectPopup" int extra (100 to 104), for the inherited
 * packageName, and turns the user's answer into a launch decision. Most buttons, a dialog cancel
 * and the back key lead into accept() or decline(), which branch again on the same popupType and
 * end by finishing the activity. Accepting the privacy or enhanced-security popup also asks the
 * network layer to register every installed app still waiting to launch, through
 * requestRegister(). Leaving through onUserLeaveHint finishes without either path, so no choice is
 * recorded.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.samsung.android.bbc.bbcagent.R;
import com.samsung.android.bbc.bbcagent.authenticationmanager.networkmanager.NetWorkBase;
import com.samsung.android.bbc.bbcagent.bbccontainermanager.BBCContainerManager;
import com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCRemoveService;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.seandroidmanager.SEAMSManager;
import com.samsung.android.bbc.bbcagent.utils.BBCBadgeIcon;
import com.samsung.android.bbc.bbcagent.utils.Log;

/**
 * ConfirmPopup is displayed to alert user to take some action.
 */
public class ConfirmPopup extends BaseActivity implements DialogInterface.OnCancelListener {

    /**
     * The type of this popup; accept() and decline() branch on it.
     */
    protected int             popupType    = -1;
    /**
     * Launch intent kept from getIntent(); here it is only read for the popup type.
     */
    private Intent            intent       = null;
    /**
     * The dialog built in onCreate; it stays null for an unknown type, so then no dialog and no
     * cancel listener exist.
     */
    private AlertDialog       mAlertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No label or database lookup can work without a target package, so the activity closes
        // before it reads any extras.
        if (packageName == null) {
            finish();
            Log.e("ConfirmPopup", "Error No package specified");
            return;
        }

        /* Get "selectPopup" type to show Popup*/
        intent = getIntent();
        // A missing extra yields -1, which matches no branch and falls to the invalid case below.
        popupType = intent.getIntExtra("selectPopup", -1);

        AlertDialog.Builder bd = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        // Type 100 is the privacy policy dialog; it is not cancelable, so the user must press one
        // of its two buttons.
        if (popupType == 100) {

            String pp_title = null;
            String pp_body = null;
            String positive_body = null;
            String negative_body = null;

            // The text set depends on the device country code; the non-Korea body takes the policy
            // URL string as a format argument and the Korea body takes none.
            if (isKoreaModel()) {
                Log.d("ConfirmPopup", "EXTRA_SELETE_POPUP = " + popupType + " for Agree to Privacy Policy Popup KOREA MODEL");
                pp_title = getString(R.string.pp_title_kr);
                pp_body = getString(R.string.pp_body_kr);
                positive_body = getString(R.string.pure_container_menu_accept_kr);
                negative_body = getString(R.string.pure_container_menu_decline_kr);
            } else {
                Log.d("ConfirmPopup", "EXTRA_SELETE_POPUP = " + popupType + " for Agree to Privacy Policy Popup");
                pp_title = getString(R.string.pp_title);
                pp_body = getString(R.string.pp_body, getString(R.string.pp_url));
                positive_body = getString(R.string.pure_container_menu_accept);
                negative_body = getString(R.string.pure_container_menu_decline);
            }

            // The body is parsed as HTML so that its embedded links can be made clickable after
            // show().
            bd.setTitle(pp_title)
                    .setMessage(Html.fromHtml(pp_body))
                    .setPositiveButton(positive_body, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            accept();
                        }
                    })
                    .setNegativeButton(negative_body, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            decline();
                        }
                    })
                    .setCancelable(false);
        }
        else if (popupType == 101) {

            Log.d("ConfirmPopup", "EXTRA_SELETE_POPUP = " + popupType + " for Reinstall app Popup");
            // Used as the href of the anchor in the notice body.
            String notice_url = "http://www.product-site.example/";
            String notice_urlname = getString(R.string.notice_urlname);
            // notice_body is formatted with two arguments, in order: the app label and a
            // ready-made anchor tag; an unknown package gives an empty label.
            String notice_body = String.format(getString(R.string.notice_body), getAppLabel(packageName), "<a href=\"" + notice_url + "\">" + notice_urlname + "</a>");
            bd.setTitle(R.string.notice_title)
                    .setMessage(Html.fromHtml("<html>" + notice_body + "</html>"))
                    .setPositiveButton(R.string.pure_container_menu_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            accept();
                        }
                    })
                    .setNegativeButton(R.string.pure_container_menu_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            decline();
                        }
                    })
                    .setCancelable(false);
        }
        else if (popupType == 102) {

            Log.d("ConfirmPopup", "EXTRA_SELETE_POPUP = " + popupType + " for App not authorised Popup");
            // Type 102 stays cancelable; a cancel or back press reaches decline(), which does
            // nothing for 102 except finish.
            String attention_body = getString(R.string.attention_body, getAppLabel(packageName));
            bd.setTitle(R.string.attention_title)
                    .setMessage(attention_body)
                    .setPositiveButton(R.string.open_anyway, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            accept();
                        }
                    })
                    .setNegativeButton(R.string.pure_container_menu_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            decline();
                        }
                    });
        }
        else if (popupType == 103) {

            // Type 103 only informs: OK calls finish() directly without accept(), and a cancel
            // goes to decline(), which has no 103 branch and just finishes.
            String timafail_body = getString(R.string.tima_fail_notice_body, getAppLabel(packageName));
            bd.setTitle(R.string.tima_fail_notice_title)
                    .setMessage(timafail_body)
                    .setPositiveButton(R.string.pure_container_menu_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    });
        }
        else if (popupType == 104) {

            Log.d("ConfirmPopup", "EXTRA_SELETE_POPUP = " + popupType + " for User enhanced security Popup");
            String enhanced_security_body = getString(R.string.enhanced_security_body, getAppLabel(packageName));
            bd.setTitle(R.string.enhanced_security_title)
                    .setMessage(enhanced_security_body)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            accept();
                        }
                    })
                    .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            decline();
                        }
                    });
        }
        else {
            // Returns without finish(), so for an unknown type the activity stays open with no
            // dialog.
            Log.d("ConfirmPopup", "EXTRA_SELETE_POPUP is invalid");
            return;
        }

        // The cancel listener goes on the created dialog so that the cancelable types (102, 103,
        // 104) map a back press or an outside tap to decline().
        mAlertDialog = bd.create();
        mAlertDialog.setOnCancelListener(this);
        mAlertDialog.show();

        // Link handling is set after show(), once the dialog's message view exists; only types 100
        // and 101 carry HTML links.
        if (popupType == 100 || popupType == 101) {
            TextView tv = (TextView) mAlertDialog.findViewById(android.R.id.message);
            tv.setClickable(true);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Registers every app row with isInstalled=1 and a launch_state other than 1, not just
     * packageName: each one has its badge count reset to 0 and a registration request sent. Any
     * exception is printed and swallowed, so a failure part-way leaves the earlier apps already
     * requested; the cursor is closed in finally either way.
     */
    public void requestRegister() {
        Cursor c = null;
        String query = "select packageName from bbc_apps"
                + " where isInstalled=1 and launch_state <> 1";
        try {
            c = BBCDBHelper.getInstance(this).query(query);
            // A null cursor is only logged; no app is registered.
            if (c != null) {
                while (c.moveToNext()) {
                    String pkgName = c.getString(0);
                    Log.d("ConfirmPopup","requestRegister() appname : "+ pkgName);

                    //clear the icon counter
                    BBCBadgeIcon.getInstance(getApplicationContext()).setBadgeIcon(pkgName, 0);
                    //call to authenticate
                    NetWorkBase.getInstance().intentDoRegister(pkgName);
                }
            } else {
                Log.d("ConfirmPopup", "Cursor is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Stores the acceptance for the current type, starts the matching launch path and always
     * finishes; type 103 never gets here because its button calls finish() directly.
     */
    public void accept() {

        if (popupType == 100) {
            Log.d("ConfirmPopup", "PP_POPUP accept()");
            // Stores the acceptance, then registers all waiting apps and opens the progress screen
            // that waits for the result.
            db.setPPAccepted(packageName);
            /* request registration for app */
            requestRegister();
            launchProgress();
        }
        else if (popupType == 101) {
            Log.d("ConfirmPopup", "NOTICE_POPUP accept()");
            // clear the icon counter
            BBCBadgeIcon.getInstance(getApplicationContext()).setBadgeIcon(packageName, 0);
            // call to authenticate
            NetWorkBase.getInstance().intentDoRegister(packageName);
            // Unlike 100 and 104, only this one package is registered, and the container app is
            // launched at once instead of waiting in the progress screen.
            launchKnoxApp();
            setLaunchKnox();
        }
        else if (popupType == 102) {
            // The personal app opens only when setLaunch(true) returns nonzero; on zero the popup
            // just closes.
            if (setLaunch(true) != 0) {
                Log.d("ConfirmPopup", "ATTENTION_POPUP accept()");
                launchPersonalApp();
            }
        }
        else if (popupType == 104) {
            Log.d("ConfirmPopup", "USE_ENHANCED_SECURITY_POPUP accept()");
            // Same flow as 100, but it records the enhanced-security choice and also calls
            // setLaunchKnox() right away.
            db.setUserSelectPopupAccepted(packageName);
            // request registration for installed apps
            requestRegister();
            launchProgress();
            setLaunchKnox();
        }

        finish();
    }

    /**
     * Applies the refusal for the current type and always finishes; for 102 and 103 it does
     * nothing else.
     */
    public void decline() {

        if (popupType == 101) {
            // When the EULA popup is enforced, declining leaves the app unlaunched.
            if (!metadata.enforceEulaPopup) {
                setLaunch(false);
                launchPersonalApp();
            }
        }
        else if (popupType == 102) {
        }
        else if (popupType == 100) {
            Log.d("ConfirmPopup", "decline(): Launching in Personal Mode)");
            // The package is removed from the container only for the generic SEAMS type and only
            // when the popup is not enforced.
            if (db.isSeamsTypeGeneric(packageName) && !metadata.enforceEulaPopup) {
                SEAMSManager.getInstance(this, 1).removeAppfromContainer(packageName);
            }
            // The declined state is stored whether or not the popup is enforced.
            setPPDeclined();
            if (!metadata.enforceEulaPopup) {
                launchPersonalApp();
                // Container removal is scheduled only when a container exists and the database
                // reports it as useless.
                if (BBCContainerManager.isBBCContainerCreated(true) && db.isUselessContainer()) {
                    BBCRemoveService.schedule(this);
                }
            }
        }
        else if (popupType == 104) {
            Log.d("ConfirmPopup", "USE_ENHANCED_SECURITY_POPUP decline()");
            // Unlike 100, this branch ignores enforceEulaPopup: it always launches the personal
            // app and removes a generic SEAMS package.
            setLaunch(false);
            launchPersonalApp();
            if (db.isSeamsTypeGeneric(packageName)) {
                SEAMSManager.getInstance(this, 1).removeAppfromContainer(packageName);
            }

            if (BBCContainerManager.isBBCContainerCreated(true) && db.isUselessContainer()) {
                BBCRemoveService.schedule(this);
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity; decline() then applies the refusal and
        // calls finish() again.
        super.onBackPressed();
        decline();
    }

    /**
     * Returns the app's display label, or an empty string when the package is not found, so
     * message formatting never receives null.
     */
    public String getAppLabel(String pkgname) {
        PackageManager pm = getPackageManager();
        ApplicationInfo ainfo = null;
        String appname = "";
        try {
           ainfo = pm.getApplicationInfo(pkgname, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        if (ainfo != null) {
            appname = (String) pm.getApplicationLabel(ainfo);
        }
        return appname;
    }

    /**
     * Reached only from cancelable dialogs, because types 100 and 101 turn cancel off.
     */
    @Override
    public void onCancel(DialogInterface arg0) {
        decline();
    }

    @Override
    protected void onUserLeaveHint() {
        // Finishing here skips both accept() and decline(), so no choice is saved.
        super.onUserLeaveHint();
        Log.d("ConfirmPopup", "onUserLeaveHint()");
        finish();
    }

    public boolean isKoreaModel() {
       boolean ret = false;
       // With the constant on the left of equals(), a missing property cannot throw.
       String countryCode = SystemProperties.get("ro.csc.country_code");

       if ("KOREA".equals(countryCode)) ret = true;
       return ret;
    }

}
