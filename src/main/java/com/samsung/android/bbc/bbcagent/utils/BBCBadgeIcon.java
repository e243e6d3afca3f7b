/*
 * Decides whether an app should carry a badge, draws a badge onto the app's launcher icon, and
 * hands the result to the enterprise ApplicationPolicy. shouldChangeBadge reads stored per-package
 * state from BBCDBHelper and compares the badge decision for the old and new option flags, both
 * computed by shouldHaveBadge. setBadgeIcon either installs a badged icon or sends null to
 * changeApplicationIcon. To build the badged icon, getBadgedIcon scales the icon to the launcher
 * size, overlays the badge through getBadgedDrawable and encodes the result as PNG bytes.
 * getInstance creates one shared instance on first use and keeps the Context it was given then.
 */
package com.samsung.android.bbc.bbcagent.utils;

import android.app.ActivityManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.samsung.android.bbc.bbcagent.AppBBCMetaInfo;
import com.samsung.android.bbc.bbcagent.R;
import com.samsung.android.bbc.bbcagent.bbccontainermanager.BBCContainerManager;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;

public class BBCBadgeIcon {
    private final String TAG = "BBCBadgeIcon";

    /**
     * Set on the first getInstance call; later calls return it unchanged and ignore their Context
     * argument.
     */
    private static BBCBadgeIcon sInstance = null;
    /**
     * Replaced on each changeApplicationIcon call and read only there.
     */
    private ApplicationPolicy mAppPolicy = null;
    private Context mContext = null;
    /**
     * Public, so callers can also build instances beside the shared one. mContext serves every
     * database, package manager and system service lookup.
     */
    public BBCBadgeIcon(Context mContext)
    {
        this.mContext = mContext;
    }

    public static BBCBadgeIcon getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new BBCBadgeIcon(context);
        }
        return sInstance;
    }

    /**
     * Returns 1 when the package qualifies for a badge and 0 otherwise; bit 0 is the only bit ever
     * set. Nothing qualifies unless isPPAccepted is true. With bit 0x04 of option set, the package
     * needs only isAuthenticated == 1 and bit 0x20. Otherwise it also needs bit 0 of launch_state
     * clear and isInstalled == 1. Example: option 0x24 with authenticated 1 gives 1 even when not
     * installed, while option 0x20 with installed 1, authenticated 1 and launch_state 1 gives 0.
     */
    private int shouldHaveBadge(int option, int isInstalled,
                                int isAuthenticated, int launch_state)
    {
        int ret = 0;

        if (BBCDBHelper.getInstance(mContext).isPPAccepted()) {
            if ((option & 4) > 0) {
                if (isAuthenticated == 1) {
                    if ((option & 0x20) > 0) {
                        ret |= 1;
                    }
                }
            }
            else {
                if ((launch_state & 1) == 0) {
                    if (isInstalled == 1 && isAuthenticated == 1) {
                        if ((option & 0x20) > 0) {
                            ret |= 1;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Evaluates the option stored in the database and the one in the new metadata against the same
     * stored install, authentication and launch state, each 0 when absent. Returns 2 when the
     * badge becomes required, 4 when it stops being required, 8 when both require it, and 0 when
     * neither does. Example: stored option 0x20, new option 0x00, installed and authenticated 1,
     * launch_state 0 gives old 1 and new 0, so 4.
     */
    public int shouldChangeBadge(AppBBCMetaInfo metadata, String pkgName)
    {
        int ret = 0;

        int option_new = metadata.getOption();

        int option_old = BBCDBHelper.getInstance(mContext).getInt(pkgName, "option", 0);

        int isInstalled = BBCDBHelper.getInstance(mContext).getInt(pkgName, "isInstalled", 0);
        int isAuthenticated = BBCDBHelper.getInstance(mContext).getInt(pkgName,
                                                       "isAuthenticated", 0);
        int launch_state = BBCDBHelper.getInstance(mContext).getInt(pkgName,
                                                  "launch_state", 0);

        int ret_old = shouldHaveBadge(option_old, isInstalled, isAuthenticated, launch_state);
        int ret_new = shouldHaveBadge(option_new, isInstalled, isAuthenticated, launch_state);

        if (ret_old != ret_new) {
            if ((ret_new & 1) > 0) {
                ret = 2;
            }
            else {
                ret = 4;
            }
        } else if (ret_old == ret_new &&
                (ret_new & 1) > 0 &&
                (ret_old & 1) > 0) {
            ret = 8;
        }


        return ret;
    }

    // division: 0 = install, 1 = uninstall
    public void setBadgeIcon(String packagename , int division) {
        int bbcType = BBCDBHelper.getInstance(mContext).getBBCType(packagename);
        Log.d(TAG,"setBadgeIcon bbcType = "+bbcType);
        if(division == 0) {
            AppBBCMetaInfo metadata = AppBBCMetaInfo.getActivityMetaData(mContext, packagename);
            if (metadata != null && !metadata.isBadgeEnabled()) {
                Log.d(TAG, "enable badge false");
                return;
            }
        }
        if(division == 0) {
            byte[] bitmapdata = getBadgedIcon(packagename);
            changeApplicationIcon(packagename,bitmapdata);
            Log.d(TAG,"setBadgeIcon INSTALL_APP");
        } else if(1 == division){
            changeApplicationIcon(packagename,null);
            Log.d(TAG,"setBadgeIcon UNINSTALL_APP");
        }
    }

    /**
     * Returns PNG bytes of the app icon with the badge in its bottom-right area. It returns null
     * when the app has no icon resource or when any step throws, because every exception is caught
     * and logged.
     */
    private byte[] getBadgedIcon(String packagename) {
        byte[] bitmapdata = null;

        try {
            ApplicationInfo info =
                    mContext.getPackageManager().getApplicationInfo(packagename, 0);
            if(info.icon == 0) {
                return bitmapdata;
            }
            Drawable icon = mContext.getPackageManager().getDrawable(packagename,
                                                    info.icon, info);
            Drawable badgeIcon = null;
            // Both type checks select the same badge resource.
            if(BBCDBHelper.getInstance(mContext).isKnoxTTypeApp(packagename)) {
                badgeIcon = mContext.getDrawable(R.drawable.badge_knox_bbc);
            } else if(BBCDBHelper.getInstance(mContext).isBasicTypeApp(packagename)) {
                badgeIcon = mContext.getDrawable(R.drawable.badge_knox_bbc);
            }
            int icon_sizw = geticonsize();
            // The icon is rescaled only when neither intrinsic dimension already equals the
            // launcher large-icon size.
            if(icon.getIntrinsicWidth() ==icon_sizw||icon.getIntrinsicHeight()==icon_sizw) {
                /*do nothing*/
            } else {
                int bigsize = 0;
                if(icon.getIntrinsicWidth()>icon.getIntrinsicHeight()) {
                    bigsize = icon.getIntrinsicWidth();
                } else {
                    bigsize = icon.getIntrinsicHeight();
                }
                BigDecimal bd_bigsize =new BigDecimal(bigsize);
                BigDecimal bd_iconsize =new BigDecimal(icon_sizw);
                // The scale factor is the target size divided by the larger side, truncated to two
                // decimals, so the larger side ends at or just below the target. Example: a 144x96
                // icon with target 192 gives 1.3333, truncated to 1.33, so the result is 191x127
                // (191.52 and 127.68 truncated by intValue).
                BigDecimal bd_divide = bd_iconsize.divide(bd_bigsize,2,BigDecimal.ROUND_DOWN);
                // Assumes the loaded icon is a BitmapDrawable; any other type throws
                // ClassCastException, and the catch below turns that into a null result.
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                icon = new BitmapDrawable(mContext.getResources(),
                        Bitmap.createScaledBitmap(bitmap,bd_divide.multiply(new BigDecimal(icon.getIntrinsicWidth())).intValue(),
                                                        bd_divide.multiply(new BigDecimal(icon.getIntrinsicHeight())).intValue(),
                                                        true));
            }
            int iconwth = icon.getIntrinsicWidth();
            int hiconht = icon.getIntrinsicHeight();
            int badgewth = badgeIcon.getIntrinsicWidth();
            int badgeht = badgeIcon.getIntrinsicHeight();
            // When the badge fits, its own size is anchored at the icon's bottom-right corner;
            // otherwise it is stretched over the bottom-right quarter. Example: a 192x192 icon
            // with a 64x64 badge gives Rect(128,128,192,192).
            if((iconwth-badgewth)>=0 && (hiconht-badgeht)>=0) {
                icon = getBadgedDrawable(
                        icon, badgeIcon,new Rect(iconwth-badgewth, hiconht-badgeht,iconwth, hiconht),true);
            } else {
                icon = getBadgedDrawable(
                            icon, badgeIcon,new Rect(iconwth/2,hiconht/2,iconwth, hiconht),true);
            }
            // getBadgedDrawable returns either its BitmapDrawable input or a new BitmapDrawable,
            // so this cast holds.
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bitmapdata = stream.toByteArray();
        } catch (Exception e) {
            Log.d(TAG,e.toString());
        }

        return bitmapdata;
    }
    /**
     * Calls checkAdminActive before the service lookup, then passes the package name and bytes
     * (which may be null) to the ApplicationPolicy from the "enterprise_policy" system service.
     */
    private void changeApplicationIcon(String packagename,byte[] bitmapdata) {
        Log.d(TAG,"changeApplicationIcon : "+packagename);
        BBCContainerManager.getInstance(mContext).checkAdminActive();
        EnterpriseDeviceManager edm =
                (EnterpriseDeviceManager)mContext.getSystemService("enterprise_policy");
        mAppPolicy = edm.getApplicationPolicy();
        mAppPolicy.changeApplicationIcon(packagename, bitmapdata);
    }
    /**
     * If the drawable is a BitmapDrawable with a mutable bitmap, the badge is drawn straight onto
     * that bitmap and the same drawable is returned, which changes the caller's bitmap. Otherwise
     * a new ARGB_8888 bitmap of the drawable's intrinsic size receives the drawable and then the
     * badge, and is wrapped in a new BitmapDrawable.
     */
    private Drawable getBadgedDrawable(Drawable drawable, Drawable badgeDrawable, Rect badgeLocation,
                                                    boolean tryBadgeInPlace) {
        int badgedWidth = drawable.getIntrinsicWidth();
        int badgedHeight = drawable.getIntrinsicHeight();
        boolean canBadgeInPlace =
                tryBadgeInPlace
                        && (drawable instanceof BitmapDrawable)
                        && ((BitmapDrawable) drawable).getBitmap().isMutable();
        Bitmap bitmap;
        if (canBadgeInPlace) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(badgedWidth, badgedHeight, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);


        if (!canBadgeInPlace) {
            drawable.setBounds(0, 0, badgedWidth, badgedHeight);
            drawable.draw(canvas);
        }

        if(badgeLocation != null) {
            // Rejects a negative left or top, or a rectangle wider or taller than the drawable.
            // Both rectangles built in getBadgedIcon lie inside the icon, so they pass.
            if(badgeLocation.left < 0 || badgeLocation.top < 0 || badgeLocation.width() > badgedWidth || badgeLocation.height() > badgedHeight){
                throw new IllegalArgumentException("Badge location " + badgeLocation + " not in badged drawable bounds " + new Rect(0, 0, badgedWidth, badgedHeight));
            }
            // The badge is sized at the origin and placed by translating the canvas, so save and
            // restore keep the translation from affecting later drawing.
            badgeDrawable.setBounds(0, 0, badgeLocation.width(), badgeLocation.height());
            canvas.save();
            canvas.translate(badgeLocation.left, badgeLocation.top);
            badgeDrawable.draw(canvas);
            canvas.restore();

        } else {
            // Reached only with a null location, which this class never passes; the badge then
            // covers a quarter of the width and height at the top-left.
            badgeDrawable.setBounds(0, 0, badgedWidth / 4, badgedHeight / 4);
            badgeDrawable.draw(canvas);
        }

        if (!canBadgeInPlace) {
            BitmapDrawable mergedDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                // Takes the target density from the source bitmap instead of the display density
                // supplied by the resources.
                mergedDrawable.setTargetDensity(bitmapDrawable.getBitmap().getDensity());
            }
            return mergedDrawable;
        }

        return drawable;

    }


    /**
     * Launcher large-icon size in pixels from ActivityManager, used as the rescale target in
     * getBadgedIcon.
     */
    public int geticonsize() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        return  am.getLauncherLargeIconSize();
    }
}
