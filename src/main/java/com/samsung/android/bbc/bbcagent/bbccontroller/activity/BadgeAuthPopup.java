/*
 * Shows a non-cancelable system-level alert for the app named in the "packagename" extra. The
 * message embeds the app label and an inline badge image, and the buttons offer to uninstall the
 * app or cancel; each button finishes the activity.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.android.bbc.bbcagent.R;
import com.samsung.android.bbc.bbcagent.utils.Utility;

public class BadgeAuthPopup extends Activity{

    /**
     * The application context backs both the dialog builder and the removal call, so the dialog is
     * not tied to this activity's window.
     */
    private Context mContext;
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final String packageName = getIntent().getStringExtra("packagename");

        try{
            PackageManager pm = getPackageManager();
            // Throws if the package is not installed; the catch then finishes the activity without
            // a popup.
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // Only apps with a nonzero icon resource get the popup.
            if(info.icon != 0){
                String appName = info.loadLabel(pm).toString();
                warningPopup(packageName, appName);
            }
        }catch(Exception e){
            e.printStackTrace();
            finish();
        }
    }

    private void warningPopup(final String packageName, final String appName){
        AlertDialog.Builder bd = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        bd.setTitle(R.string.warning_popup)
                .setMessage(getText(appName))
                .setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Utility.rempveApplication(mContext, packageName);
                        finish();
                    }
                }).setNegativeButton(R.string.pure_container_menu_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        }).setCancelable(false);
        mAlertDialog = bd.create();
        // The system alert window type lets a dialog built from the application context be shown
        // outside an activity window.
        mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        mAlertDialog.show();

        // The message view exists only after show(), so the lookup must follow it; line spacing
        // gains 5 extra pixels.
        TextView txtView = (TextView) mAlertDialog.findViewById(android.R.id.message);
        txtView.setLineSpacing(5, 1);

    }

    /**
     * Formats the string resource with the app label and an img tag; Html.fromHtml asks the image
     * getter for the "badge" source, which maps to the badge drawable, while any other source
     * yields null.
     */
    private Spanned getText(final String appName) {
        Html.ImageGetter imgageGetter = new Html.ImageGetter() {

            public Drawable getDrawable(String source) {

                Drawable drawable = null;

                if (source.equals("badge")) {
                    drawable = getResources().getDrawable(R.drawable.badge_knox_bbc);
                    // Without bounds the drawable would render at zero size inside the text.
                    drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
                }
                return drawable;
            }
        };
        String pattern = "<img src=\"badge\">";


        return Html.fromHtml(getString(R.string.imagepatten_result, appName, pattern), imgageGetter, null);
    }

}
