/*
 * Sets up, configures and tears down one Knox work container and the device admin it relies on.
 * createBBCContainer first makes the admin active and non-removable, then asks
 * KnoxContainerManager for the container off the calling thread and reports only failures back
 * through BBCController. onCompleteCreation must run once the container exists: it installs
 * packages, shares apps, forwards intents into the parent user, sets a certificate profile, starts
 * the container, applies policies and syncs settings, in that order. removeBBCContainer runs these
 * steps in reverse. No container id is stored; every step asks BBCHelper for it again, and several
 * steps quietly do nothing when that id is not a valid container.
 */
package com.samsung.android.bbc.bbcagent.bbccontainermanager;

import android.app.DownloadManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;

import com.samsung.android.bbc.bbcagent.BBCContextManager;
import com.samsung.android.bbc.bbcagent.bbccontroller.BBCController;
import com.samsung.android.bbc.bbcagent.bbccontroller.receiver.BBCDeviceAdminReceiver;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.seandroidmanager.SEAMSInterface;
import com.samsung.android.bbc.bbcagent.seandroidmanager.SEAMSManager;
import com.samsung.android.bbc.bbcagent.utils.BBCBadgeIcon;
import com.samsung.android.bbc.bbcagent.utils.Log;
import com.samsung.android.bbc.bbcagent.utils.Utility;
import com.samsung.android.bbccommon.BBCHelper;
import com.samsung.android.bbccommon.KnoxHelper;
import com.samsung.android.bbccommon.PackageHelper;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.ccm.CCMProfile;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.enterprise.knox.container.ContainerConfigurationPolicy;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton. The first Context it is given is kept for all later package, database,
 * admin and policy calls.
 */
public class BBCContainerManager {

    /**
     * Filled lazily by getPackageManager(); stays null until a method first needs it.
     */
    private PackageManager mPm;

    /**
     * The context from the first getInstance call. Context arguments passed to later calls are
     * ignored.
     */
    Context mContext;
    private static BBCContainerManager sInstance;

    private BBCContainerManager(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance only when none exists and returns it unchanged after that. A second
     * call with a different context still returns the object bound to the first context.
     */
    public static BBCContainerManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BBCContainerManager(context);
        }

        return sInstance;
    }

    /**
     * Lazily fetches and caches the PackageManager, so repeated intent-filter setup reuses one
     * instance.
     */
    private PackageManager getPackageManager() {
        if (mPm == null) {
            mPm = mContext.getPackageManager();
        }
        return mPm;
    }

    /**
     * Looks up the current container id, passing excludeDying through, and returns whatever
     * BBCHelper says about whether that id is a BBC container. With excludeDying true, a container
     * being torn down can make this false.
     */
    public static boolean isBBCContainerCreated(boolean excludeDying) {
        return BBCHelper.isBBCContainer(getBBCContainerId(excludeDying));
    }

    /**
     * Same check with excludeDying false, because the no-argument getBBCContainerId delegates with
     * false.
     */
    public static boolean isBBCContainerCreated() {
        return BBCHelper.isBBCContainer(getBBCContainerId());
    }

    /**
     * Always returns true right away, because creation runs asynchronously. Only a failure is
     * reported, from onPostExecute; a successful creation sends nothing from here, and
     * onCompleteCreation has to be triggered separately.
     */
    public boolean createBBCContainer() {

        Log.d(BBCContainerManager.class.getSimpleName(), "createBBCContainer()");
        // AsyncTask runs onPreExecute before doInBackground, so the admin is guaranteed to be set
        // up before the container request starts.
        new AsyncTask<Bundle, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                Log.i(BBCContainerManager.class.getSimpleName(), "createPersona onPreExecute");
                checkAdminActive(); // make sure that admin is active in container0 before you create any persona
            }

            @Override
            protected Integer doInBackground(Bundle... params) {
                // Starts at -1 so that an exception thrown by createContainer still reaches
                // onPostExecute as a negative, failing result.
                int result = -1;
                try {
                    // Requests a container of the named type. The returned int is only checked for
                    // sign: below zero counts as failure.
                    result = KnoxContainerManager.createContainer("knox-b2b-bbc");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                Log.i(BBCContainerManager.class.getSimpleName(), "onPostExecute result " + result);

                // Any negative result goes out as a create/fail response carrying the raw code.
                // For example, an exception leaves result at -1, which sends (1, 1, -1, null); a
                // zero or positive result sends nothing.
                if (result < 0) {
                    BBCController.getInstance(mContext).sendResponseMsg(1 /* create */, 1 /* fail */, result, null);
                }
            }
        }.execute();
        return true;
    }

    /**
     * Tears down in a fixed order and always returns true, sending a success response whatever the
     * individual steps did. Apps are removed first, while the container id still resolves. After
     * that come the SEAMS containers, the Knox container itself and the database fields.
     */
    public boolean removeBBCContainer() {
        Log.d(BBCContainerManager.class.getSimpleName(), "removeBBCContainer()");

        removeAllApps();

        SEAMSInterface.getInstance(mContext).removeAllSEAMSContainer();
        // getBBCContainerId() passes excludeDying false, so a container already marked as dying is
        // still the one removed.
        KnoxContainerManager.removeContainer(getBBCContainerId());

        // Clears the container-related database fields only after the container is removed, so the
        // earlier steps could still read them.
        BBCDBHelper.getInstance(mContext).resetBBCContainerRelatedField();

        // The admin stays active while the database still lists installed apps. It is released
        // only when that list is empty.
        if(BBCDBHelper.getInstance(mContext).getAllInstalledList().size() == 0) {
            removeAdminActive();
        }

        // The response is sent unconditionally, after all previous steps have run.
        BBCController.getInstance(mContext).sendResponseMsg(2 /* remove */, 0 /* success */, 0, null);

        return true;
    }

    /**
     * Walks every app the database knows about and acts only on those whose stored option has bit
     * 0x10 set. A missing option defaults to 0, so that app is skipped. For example, option 0x13
     * gives 0x13 & 0x10 = 0x10, so the app is handled; option 0x0F gives 0, so it is skipped. The
     * result is always true.
     */
    private boolean removeAllApps () {
        boolean ret = true;

        Log.d(BBCContainerManager.class.getSimpleName(), "removeAllApps START");

        ArrayList<String> apps = BBCDBHelper.getInstance(mContext).getAllAppList();
        // A null list means nothing is removed, and the method still reports true.
        if(apps != null) {
            for (String pkgName : apps) {
                int option = BBCDBHelper.getInstance(mContext).getInt(pkgName, "option", 0);
                if ((option & 0x10) != 0) {
                    // Sets the package's badge icon value to 1 before the app is taken out of the
                    // container.
                    BBCBadgeIcon.getInstance(mContext).setBadgeIcon(pkgName, 1);

                    // Uses the same SEAMSManager instance type (2) that onCompleteCreation uses to
                    // add apps as shared.
                    SEAMSManager.getInstance(mContext, 2).removeAppfromContainer(pkgName);
                }
            }
        }

        Log.d(BBCContainerManager.class.getSimpleName(), "removeAllApps END");

        return ret;
    }

    /**
     * Applies a client certificate profile that whitelists all packages, scoped to the container's
     * own Knox manager. It returns false when the container id is invalid, when no container
     * manager is returned, or when the policy call throws; only a successful setCCMProfile makes
     * it true.
     */
    private boolean setCCMProfile() {
        boolean ret = false;

        Log.d(BBCContainerManager.class.getSimpleName(), "setCCMProfile() started");

        int container_id = getBBCContainerId();

        if (!BBCHelper.isBBCContainer(container_id)) {
            Log.d(BBCContainerManager.class.getSimpleName(), "setCCMProfile() : invalid container_id " + container_id);
        } else {
            // The manager is obtained for this specific container id, so the profile applies
            // inside the container rather than to the owner user.
            KnoxContainerManager mContMgr = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(mContext, container_id);
            if (mContMgr == null) {
                Log.d(BBCContainerManager.class.getSimpleName(), "setCCMProfile() : mContMgr is null");
            } else {
                // If this policy object is null, the call below throws inside the try and is
                // caught, leaving ret false.
                ClientCertificateManager mCCM = mContMgr.getClientCertificateManagerPolicy();
                CCMProfile profile = new CCMProfile();
                // Whitelisting every package means any app in the container may use the profile.
                // The network variant below leaves this flag at its default.
                profile.whiteListAllPackages = true;
                try {
                    ret = mCCM.setCCMProfile(profile);
                    if (ret != true) {
                        Log.d(BBCContainerManager.class.getSimpleName(), "setCCMProfile() : Failed to Set CCM Profile");
                    } else {
                        Log.d(BBCContainerManager.class.getSimpleName(), "setCCMProfile() : Set CCM Profile successful");
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Sets a default profile through the device-level certificate policy rather than a
     * container-scoped one. It proceeds only when the policy exists and reports a non-null CCM
     * version; a null version is logged as TIMA not being enabled and the method returns false.
     */
    public boolean setCCMProfileForNetwork() {
        boolean ret = false;

        Log.d(BBCContainerManager.class.getSimpleName(), "setCCMProfileForNerwork() started");

        ClientCertificateManager mCCM = EnterpriseKnoxManager.getInstance().getClientCertificateManagerPolicy(mContext);
        try {
            // getCCMVersion is called inside the try, so a SecurityException or other failure from
            // the version query is also caught and yields false.
            if(mCCM != null && mCCM.getCCMVersion() != null) {
                CCMProfile profile = new CCMProfile();

                ret = mCCM.setCCMProfile(profile);
                if (ret != true) {
                    Log.d(BBCContainerManager.class.getSimpleName(), "setCCMProfileForNerwork() : Failed to Set CCM Profile");
                } else {
                    Log.d(BBCContainerManager.class.getSimpleName(), "setCCMProfileForNerwork() : Set CCM Profile successful");
                }
            }else{
                Log.d(BBCContainerManager.class.getSimpleName(), "setCCMProfileForNerwork() fail : TIMA is not enabled");
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Adds this app's own package name to the device-level certificate exempt list and returns
     * that call's result. Exceptions are caught and return false.
     */
    public boolean addPackageToExemptList() {
        boolean ret = false;

        Log.d(BBCContainerManager.class.getSimpleName(), "addPackageToExemptList() started");

        try {
            String pkgName = mContext.getPackageName();
            ClientCertificateManager mCCM = EnterpriseKnoxManager.getInstance().getClientCertificateManagerPolicy(mContext);

            // The null-or-empty check only picks which message to log. The exempt-list call below
            // runs in either case.
            if(pkgName == null || true == pkgName.isEmpty()) {
                Log.d(BBCContainerManager.class.getSimpleName(), "pkgName is empty");
            } else {
                Log.d(BBCContainerManager.class.getSimpleName(), "add package name : " + pkgName);
            }

            // A null certificate policy throws here and is caught by the handlers below, so the
            // method returns false instead of crashing.
            ret = mCCM.addPackageToExemptList(pkgName);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Installs the default cross-profile forwarding with user 0 as the parent. Nothing is added
     * when the current id is not a valid container, and the method always returns true.
     */
    private boolean addDefaultIntentForwardFilter() {
        PackageManager pm = getPackageManager();

        if(BBCHelper.isBBCContainer(getBBCContainerId())) {
            setFilters(pm, 0, getBBCContainerId());
        }

        return true;
    }

    /**
     * Registers a long, fixed set of intent filters so that matching intents started in the
     * managed profile are forwarded by PackageHelper. Each filter is built fresh and handed over
     * straight away. Filters from callDial onward go through the five-argument form with an extra
     * trailing 0, and all earlier ones use the four-argument form. The parentUserId parameter is
     * not read; the parent side is always passed as 0.
     */
    public static void setFilters(PackageManager pm, int parentUserId, int managedProfileUserId) {
        Log.d(BBCContainerManager.class.getSimpleName(), "setFilters started");

        IntentFilter intentFilterForMarket = new IntentFilter();
        intentFilterForMarket.addAction(Intent.ACTION_VIEW);
        intentFilterForMarket.addCategory("android.intent.category.DEFAULT");
        intentFilterForMarket.addCategory("android.intent.category.BROWSABLE");
        intentFilterForMarket.addDataScheme("market");
        // Forwards market-scheme VIEW links carrying the DEFAULT and BROWSABLE categories.
        PackageHelper.addCrossProfileIntentFilter(pm, intentFilterForMarket, managedProfileUserId, 0);

        IntentFilter intentFilterForHOME = new IntentFilter();
        intentFilterForHOME.addAction(Intent.ACTION_MAIN);
        intentFilterForHOME.addCategory(Intent.CATEGORY_HOME);
        PackageHelper.addCrossProfileIntentFilter(pm, intentFilterForHOME, managedProfileUserId, 0);

        IntentFilter mimeTypeTelephony = new IntentFilter();
        mimeTypeTelephony.addAction(Intent.ACTION_DIAL);
        mimeTypeTelephony.addAction(Intent.ACTION_VIEW);
        mimeTypeTelephony.addAction("android.intent.action.CALL_EMERGENCY");
        mimeTypeTelephony.addAction("android.intent.action.CALL_PRIVILEGED");
        mimeTypeTelephony.addCategory(Intent.CATEGORY_DEFAULT);
        mimeTypeTelephony.addCategory(Intent.CATEGORY_BROWSABLE);
        // A malformed MIME type is only logged. The filter is still registered with whatever types
        // were added before the failure.
        try {
            mimeTypeTelephony.addDataType("vnd.android.cursor.item/phone");
            mimeTypeTelephony.addDataType("vnd.android.cursor.item/phone_v2");
            mimeTypeTelephony.addDataType("vnd.android.cursor.item/person");
            mimeTypeTelephony.addDataType("vnd.android.cursor.dir/calls");
            mimeTypeTelephony.addDataType("vnd.android.cursor.item/calls");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        PackageHelper.addCrossProfileIntentFilter(pm, mimeTypeTelephony, managedProfileUserId, 0);

        // Covers DIAL and CALL intents that carry no data, which the typed telephony filter above
        // would not match.
        IntentFilter CallDialNoData = new IntentFilter();
        CallDialNoData.addAction(Intent.ACTION_DIAL);
        CallDialNoData.addAction(Intent.ACTION_CALL);
        CallDialNoData.addCategory(Intent.CATEGORY_DEFAULT);
        CallDialNoData.addCategory(Intent.CATEGORY_BROWSABLE);
        PackageHelper.addCrossProfileIntentFilter(pm, CallDialNoData, managedProfileUserId, 0);

        IntentFilter smsMms = new IntentFilter();
        smsMms.addAction(Intent.ACTION_VIEW);
        smsMms.addAction(Intent.ACTION_SENDTO);
        smsMms.addCategory("android.intent.category.DEFAULT");
        smsMms.addCategory("android.intent.category.BROWSABLE");
        smsMms.addDataScheme("sms");
        smsMms.addDataScheme("smsto");
        smsMms.addDataScheme("mms");
        smsMms.addDataScheme("mmsto");
        PackageHelper.addCrossProfileIntentFilter(pm, smsMms, managedProfileUserId, 0);

        // Matches VIEW intents whose type is the mms-sms directory type, as opposed to the
        // scheme-based smsMms filter above.
        IntentFilter sms = new IntentFilter();
        sms.addAction(Intent.ACTION_VIEW);
        sms.addCategory("android.intent.category.DEFAULT");
        try {
            sms.addDataType("vnd.android-dir/mms-sms");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        PackageHelper.addCrossProfileIntentFilter(pm, sms, managedProfileUserId, 0);

        IntentFilter mobileNetworkSettings = new IntentFilter();
        mobileNetworkSettings.addAction("android.settings.DATA_ROAMING_SETTINGS");
        mobileNetworkSettings.addAction("android.settings.NETWORK_OPERATOR_SETTINGS");
        mobileNetworkSettings.addCategory("android.intent.category.DEFAULT");
        PackageHelper.addCrossProfileIntentFilter(pm, mobileNetworkSettings, managedProfileUserId, 0);

        IntentFilter browser = new IntentFilter();
        browser.addAction(Intent.ACTION_VIEW);
        browser.addCategory("android.intent.category.DEFAULT");
        browser.addCategory("android.intent.category.BROWSABLE");
        browser.addDataScheme("http");
        browser.addDataScheme("https");
        PackageHelper.addCrossProfileIntentFilter(pm, browser, managedProfileUserId, 0);

        IntentFilter email = new IntentFilter();
        email.addAction(Intent.ACTION_VIEW);
        email.addAction(Intent.ACTION_SENDTO);
        email.addCategory("android.intent.category.DEFAULT");
        email.addCategory("android.intent.category.BROWSABLE");
        email.addDataScheme("mailto");
        PackageHelper.addCrossProfileIntentFilter(pm, email, managedProfileUserId, 0);

        // Combines a time/epoch data type with the content scheme, so only content URIs of that
        // type match.
        IntentFilter calendar = new IntentFilter();
        calendar.addAction(Intent.ACTION_VIEW);
        calendar.addCategory("android.intent.category.DEFAULT");
        try {
            calendar.addDataType("time/epoch");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        calendar.addDataScheme("content");
        PackageHelper.addCrossProfileIntentFilter(pm, calendar, managedProfileUserId, 0);

        IntentFilter contact = new IntentFilter();
        contact.addAction(Intent.ACTION_VIEW);
        contact.addCategory("android.intent.category.DEFAULT");
        try {
            contact.addDataType("vnd.android.cursor.dir/person");
            contact.addDataType("vnd.android.cursor.dir/contact");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        PackageHelper.addCrossProfileIntentFilter(pm, contact, managedProfileUserId, 0);

        IntentFilter map = new IntentFilter();
        map.addAction(Intent.ACTION_VIEW);
        map.addCategory("android.intent.category.DEFAULT");
        map.addDataScheme("geo");
        PackageHelper.addCrossProfileIntentFilter(pm, map, managedProfileUserId, 0);

        IntentFilter video = new IntentFilter();
        video.addAction(Intent.ACTION_VIEW);
        video.addCategory("android.intent.category.DEFAULT");
        // addDataScheme sits inside the same try as addDataType. If the type were rejected, the
        // http scheme would not be added and the filter would go in with only its action and
        // category.
        try {
            video.addDataType("video/*");
            video.addDataScheme("http");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        PackageHelper.addCrossProfileIntentFilter(pm, video, managedProfileUserId, 0);

        // The action is passed to the constructor here rather than through addAction; both forms
        // produce the same single-action filter.
        IntentFilter appNotiInfo = new IntentFilter("android.settings.APP_NOTIFICATION_SETTINGS");
        appNotiInfo.addCategory("android.intent.category.DEFAULT");
        PackageHelper.addCrossProfileIntentFilter(pm, appNotiInfo, managedProfileUserId, 0);
        IntentFilter appinfo = new IntentFilter("android.settings.NOTIFICATION_SETTINGS");
        appinfo.addCategory("android.intent.category.DEFAULT");
        PackageHelper.addCrossProfileIntentFilter(pm, appinfo, managedProfileUserId, 0);

        // Forward the Settings activities that are marked as controlled by the primary user
        Intent intent = new Intent();
        // Queries every activity in the Settings package that takes the DEFAULT category.
        // GET_RESOLVED_FILTER is what fills ResolveInfo.filter, and GET_META_DATA fills metaData;
        // without either flag every entry would be skipped below.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage("com.android.settings");
        List<ResolveInfo> resolvedIntents = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA | PackageManager.GET_RESOLVED_FILTER | PackageManager.GET_ACTIVITIES);
        final int count = resolvedIntents.size();

        for (int i = 0; i < count; i++) {
            final ResolveInfo info = resolvedIntents.get(i);
            // Skips any entry without a resolved filter, activity info or metadata, because the
            // forwarding decision needs all three.
            if (info.filter == null || info.activityInfo == null || info.activityInfo.metaData == null) {
                continue;
            }
            // Bundle.getBoolean returns false when the key is absent, so only activities that
            // explicitly declare the flag as true are forwarded, using their own resolved filter.
            boolean shouldForward = info.activityInfo.metaData.getBoolean("com.sec.android.PRIMARY_KNOX_CONTROLLED");
            if (shouldForward) {
                PackageHelper.addCrossProfileIntentFilter(pm, info.filter, managedProfileUserId, 0);
            }
        }

        IntentFilter enable = new IntentFilter();
        enable.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enable.addCategory(Intent.CATEGORY_DEFAULT);
        PackageHelper.addCrossProfileIntentFilter(pm, enable, managedProfileUserId, 0);
        IntentFilter discover = new IntentFilter();
        discover.addAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discover.addCategory(Intent.CATEGORY_DEFAULT);
        PackageHelper.addCrossProfileIntentFilter(pm, discover, managedProfileUserId, 0);
        IntentFilter devicepicker = new IntentFilter();
        devicepicker.addAction("android.bluetooth.devicepicker.action.LAUNCH");
        devicepicker.addCategory(Intent.CATEGORY_DEFAULT);
        PackageHelper.addCrossProfileIntentFilter(pm, devicepicker, managedProfileUserId, 0);
        IntentFilter intentApp = new IntentFilter();
        intentApp.addAction("android.app.action.SET_NEW_PASSWORD");
        PackageHelper.addCrossProfileIntentFilter(pm, intentApp, managedProfileUserId, 0);
        IntentFilter intentSettingsAddAccountSettings = new IntentFilter();
        intentSettingsAddAccountSettings.addAction("android.settings.ADD_ACCOUNT_SETTINGS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsAddAccountSettings, managedProfileUserId, 0);
        IntentFilter intentSettingsShowInputMethodPicker = new IntentFilter();
        intentSettingsShowInputMethodPicker.addAction("android.settings.SHOW_INPUT_METHOD_PICKER");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsShowInputMethodPicker, managedProfileUserId, 0);
        IntentFilter intentSettingsShowRegulatoryInfo = new IntentFilter();
        intentSettingsShowRegulatoryInfo.addAction("android.settings.SHOW_REGULATORY_INFO");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsShowRegulatoryInfo, managedProfileUserId, 0);
        IntentFilter intentSettingsZenModeSettings  = new IntentFilter();
        intentSettingsZenModeSettings.addAction("android.settings.ZEN_MODE_SETTINGS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsZenModeSettings, managedProfileUserId, 0);
        IntentFilter intentSettingsUserDictionaryEdit = new IntentFilter();
        intentSettingsUserDictionaryEdit.addAction("com.android.settings.USER_DICTIONARY_EDIT");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsUserDictionaryEdit, managedProfileUserId, 0);
        IntentFilter intentSettingsSetWallPaper = new IntentFilter();
        intentSettingsSetWallPaper.addAction("android.intent.action.SET_WALLPAPER");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsSetWallPaper, managedProfileUserId, 0);
        IntentFilter intentSettingsInputMethodSettings = new IntentFilter();
        intentSettingsInputMethodSettings.addAction("android.settings.INPUT_METHOD_SETTINGS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsInputMethodSettings, managedProfileUserId, 0);
        IntentFilter intentSettingsAirplanModeSettings = new IntentFilter();
        intentSettingsAirplanModeSettings.addAction("android.settings.AIRPLANE_MODE_SETTINGS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsAirplanModeSettings, managedProfileUserId, 0);
        IntentFilter intentSettingsApnSettings = new IntentFilter();
        intentSettingsApnSettings.addAction("android.settings.APN_SETTINGS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsApnSettings, managedProfileUserId, 0);
        IntentFilter intentSettingsNFCSharingSettings = new IntentFilter();
        intentSettingsNFCSharingSettings.addAction("android.settings.NFCSHARING_SETTINGS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsNFCSharingSettings, managedProfileUserId, 0);
        IntentFilter intentSettingsNFCSettings = new IntentFilter();
        intentSettingsNFCSettings.addAction("android.settings.NFC_SETTINGS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsNFCSettings, managedProfileUserId, 0);
        // A bare action filter with no category or data: any intent with this action matches.
        IntentFilter intentSettings = new IntentFilter();
        intentSettings.addAction("android.settings.SETTINGS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettings, managedProfileUserId, 0);
        IntentFilter intentSettingsManageAllApplicationSettings = new IntentFilter();
        intentSettingsManageAllApplicationSettings.addAction("android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsManageAllApplicationSettings, managedProfileUserId, 0);
        IntentFilter intentSettingsManageApplicationSettings = new IntentFilter();
        intentSettingsManageApplicationSettings.addAction("android.settings.MANAGE_APPLICATIONS_SETTINGS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsManageApplicationSettings, managedProfileUserId, 0);
        IntentFilter intentSettingsApplicationSettings = new IntentFilter();
        intentSettingsApplicationSettings.addAction("android.settings.APPLICATION_SETTINGS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsApplicationSettings, managedProfileUserId, 0);
        IntentFilter intentSettingsPrintSettings = new IntentFilter();
        intentSettingsPrintSettings.addAction("android.settings.ACTION_PRINT_SETTINGS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsPrintSettings, managedProfileUserId, 0);
        IntentFilter intentSettingsSyncSettings = new IntentFilter();
        intentSettingsSyncSettings.addAction("android.settings.SYNC_SETTINGS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsSyncSettings, managedProfileUserId, 0);
        // Matches only when the intent's data uses the package scheme. An
        // APPLICATION_DETAILS_SETTINGS intent without such a URI is not forwarded by this filter.
        IntentFilter intentSettingsApplicationDetailSettings = new IntentFilter();
        intentSettingsApplicationDetailSettings.addAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intentSettingsApplicationDetailSettings.addDataScheme("package");
        PackageHelper.addCrossProfileIntentFilter(pm, intentSettingsApplicationDetailSettings, managedProfileUserId, 0);
        IntentFilter intentMediaStoreMediaPlayFromSearch = new IntentFilter();
        intentMediaStoreMediaPlayFromSearch.addAction(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        PackageHelper.addCrossProfileIntentFilter(pm, intentMediaStoreMediaPlayFromSearch, managedProfileUserId, 0);
        IntentFilter intentMediaStoreRecordSound = new IntentFilter();
        intentMediaStoreRecordSound.addAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        PackageHelper.addCrossProfileIntentFilter(pm, intentMediaStoreRecordSound, managedProfileUserId, 0);
        IntentFilter intentAlarmClockSetAlarm = new IntentFilter();
        intentAlarmClockSetAlarm.addAction("android.intent.action.SET_ALARM");
        PackageHelper.addCrossProfileIntentFilter(pm, intentAlarmClockSetAlarm, managedProfileUserId, 0);
        IntentFilter intentAlarmClockSetTimer = new IntentFilter();
        intentAlarmClockSetTimer.addAction("android.intent.action.SET_TIMER");
        PackageHelper.addCrossProfileIntentFilter(pm, intentAlarmClockSetTimer, managedProfileUserId, 0);
        IntentFilter intentAlarmClockShowAlarms = new IntentFilter();
        intentAlarmClockShowAlarms.addAction("android.intent.action.SHOW_ALARMS");
        PackageHelper.addCrossProfileIntentFilter(pm, intentAlarmClockShowAlarms, managedProfileUserId, 0);
        IntentFilter intentWebSearch = new IntentFilter();
        intentWebSearch.addAction(Intent.ACTION_WEB_SEARCH);
        PackageHelper.addCrossProfileIntentFilter(pm, intentWebSearch, managedProfileUserId, 0);
        IntentFilter intentInsert = new IntentFilter();
        intentInsert.addAction(Intent.ACTION_INSERT);
        intentInsert.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            intentInsert.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        PackageHelper.addCrossProfileIntentFilter(pm, intentInsert, managedProfileUserId, 0);
        IntentFilter intentActionOpenDocument = new IntentFilter();
        intentActionOpenDocument.addAction(Intent.ACTION_OPEN_DOCUMENT);
        PackageHelper.addCrossProfileIntentFilter(pm, intentActionOpenDocument, managedProfileUserId, 0);
        IntentFilter intentActionManageNetworkUsage = new IntentFilter();
        intentActionManageNetworkUsage.addAction(Intent.ACTION_MANAGE_NETWORK_USAGE);
        PackageHelper.addCrossProfileIntentFilter(pm, intentActionManageNetworkUsage, managedProfileUserId, 0);
        IntentFilter intentAudioEffect = new IntentFilter();
        intentAudioEffect.addAction(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        PackageHelper.addCrossProfileIntentFilter(pm, intentAudioEffect, managedProfileUserId, 0);

        // This is where the five-argument calls begin. Telephony VIEW, DIAL and CALL with tel or
        // sip schemes are registered again here, in addition to the typed and no-data filters
        // added earlier.
        IntentFilter callDial = new IntentFilter();
        callDial.addAction(Intent.ACTION_DIAL);
        callDial.addAction(Intent.ACTION_CALL);
        callDial.addAction(Intent.ACTION_VIEW);
        callDial.addCategory(Intent.CATEGORY_DEFAULT);
        callDial.addCategory(Intent.CATEGORY_BROWSABLE);
        callDial.addDataScheme("tel");
        callDial.addDataScheme("sip");
        PackageHelper.addCrossProfileIntentFilter(pm, callDial, managedProfileUserId, 0, 0);

        IntentFilter callButton = new IntentFilter();
        callButton.addAction(Intent.ACTION_CALL_BUTTON);
        callButton.addCategory(Intent.CATEGORY_DEFAULT);
        PackageHelper.addCrossProfileIntentFilter(pm, callButton, managedProfileUserId, 0, 0);

        // GET_CONTENT for any MIME type with the OPENABLE category. The bare GET_CONTENT filter
        // further down catches requests without these categories or a type.
        IntentFilter getContent = new IntentFilter();
        getContent.addAction(Intent.ACTION_GET_CONTENT);
        getContent.addCategory(Intent.CATEGORY_DEFAULT);
        getContent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            getContent.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        PackageHelper.addCrossProfileIntentFilter(pm, getContent, managedProfileUserId, 0, 0);

        IntentFilter pick = new IntentFilter();
        pick.addAction(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            pick.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        PackageHelper.addCrossProfileIntentFilter(pm, pick, managedProfileUserId, 0, 0);

        IntentFilter camera = new IntentFilter();
        camera.addAction(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageHelper.addCrossProfileIntentFilter(pm, camera, managedProfileUserId, 0, 0);

        IntentFilter send = new IntentFilter();
        send.addAction(Intent.ACTION_SEND);
        send.addAction(Intent.ACTION_SEND_MULTIPLE);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        PackageHelper.addCrossProfileIntentFilter(pm, send, managedProfileUserId, 0, 0);

        // Forwards VIEW intents of any MIME type. The bare VIEW filter further down also covers
        // untyped VIEW intents such as plain URIs.
        IntentFilter media = new IntentFilter();
        media.addAction(Intent.ACTION_VIEW);
        media.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            media.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        PackageHelper.addCrossProfileIntentFilter(pm, media, managedProfileUserId, 0, 0);

        IntentFilter document = new IntentFilter();
        document.addAction(Intent.ACTION_OPEN_DOCUMENT);
        document.addCategory(Intent.CATEGORY_DEFAULT);
        document.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            document.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        PackageHelper.addCrossProfileIntentFilter(pm, document, managedProfileUserId, 0, 0);

        IntentFilter intentMediaStoreImageCaptureSecure = new IntentFilter();
        intentMediaStoreImageCaptureSecure.addAction(MediaStore.ACTION_IMAGE_CAPTURE_SECURE);
        PackageHelper.addCrossProfileIntentFilter(pm, intentMediaStoreImageCaptureSecure, managedProfileUserId, 0, 0);

        IntentFilter intentMediaStoreStillImageCamera = new IntentFilter();
        intentMediaStoreStillImageCamera.addAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        PackageHelper.addCrossProfileIntentFilter(pm, intentMediaStoreStillImageCamera, managedProfileUserId, 0, 0);

        IntentFilter intentMediaStoreStillImageCameraSecure = new IntentFilter();
        intentMediaStoreStillImageCameraSecure.addAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
        PackageHelper.addCrossProfileIntentFilter(pm, intentMediaStoreStillImageCameraSecure, managedProfileUserId, 0, 0);

        IntentFilter intentMediaStoreVideoCamera = new IntentFilter();
        intentMediaStoreVideoCamera.addAction(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
        PackageHelper.addCrossProfileIntentFilter(pm, intentMediaStoreVideoCamera, managedProfileUserId, 0, 0);

        IntentFilter intentMediaStoreVideoCapture = new IntentFilter();
        intentMediaStoreVideoCapture.addAction(MediaStore.ACTION_VIDEO_CAPTURE);
        PackageHelper.addCrossProfileIntentFilter(pm, intentMediaStoreVideoCapture, managedProfileUserId, 0, 0);

        // With only an action and no data constraint, this matches VIEW intents that carry no data
        // or type, which the typed and scheme filters above miss.
        IntentFilter intentView = new IntentFilter();
        intentView.addAction(Intent.ACTION_VIEW);
        PackageHelper.addCrossProfileIntentFilter(pm, intentView, managedProfileUserId, 0, 0);

        IntentFilter intentActionGetContent = new IntentFilter();
        intentActionGetContent.addAction(Intent.ACTION_GET_CONTENT);
        PackageHelper.addCrossProfileIntentFilter(pm, intentActionGetContent, managedProfileUserId, 0, 0);

        IntentFilter intentDownloadManager = new IntentFilter();
        intentDownloadManager.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        PackageHelper.addCrossProfileIntentFilter(pm, intentDownloadManager, managedProfileUserId, 0, 0);


        IntentFilter intentMediaStoreRecognizeSpeech = new IntentFilter();
        intentMediaStoreRecognizeSpeech.addAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        PackageHelper.addCrossProfileIntentFilter(pm, intentMediaStoreRecognizeSpeech, managedProfileUserId, 0, 0);
    }

    /**
     * Defaults to excludeDying false, so a container in the process of dying is still returned.
     */
    public static int getBBCContainerId() {
        return getBBCContainerId(false);
    }

    /**
     * Reads through BBCContextManager's context instead of an instance field, so the static
     * helpers can be used without getInstance.
     */
    public static int getBBCContainerId(boolean excludeDying) {
        return BBCHelper.getBBCContainerId(BBCContextManager.getBBCContext(), excludeDying);
    }

    /**
     * Makes the admin component active if it is not already, then locks it against removal.
     * Activation comes first, so the removable flag is set on an admin that is already active.
     * createBBCContainer calls this before requesting a container.
     */
    public void checkAdminActive() {
        ComponentName mDeviceAdmin = new ComponentName(mContext, BBCDeviceAdminReceiver.class);

        // make sure that admin is active in container 0 before you create any persona
        if (!KnoxHelper.isAdminActive(mContext, mDeviceAdmin)) {
            Log.d(BBCContainerManager.class.getSimpleName(), "checkAdminActive(): Setting active admin");
            KnoxHelper.setActiveAdmin(mContext, mDeviceAdmin, false);
        }

        if(KnoxHelper.isAdminRemovable(mContext, mDeviceAdmin)) {
            Log.d(BBCContainerManager.class.getSimpleName(), "checkAdminActive(): Prevent removing admin");
            // The removable flag is changed only when it is currently true, so repeated calls do
            // nothing further.
            KnoxHelper.setAdminRemovable(mContext, false);
        }
    }

    /**
     * Reverses checkAdminActive. It returns early when the enterprise_policy system service is
     * unavailable. If the admin is active, it turns removability back on when needed and then
     * removes the admin. An admin that is already inactive is left untouched.
     */
    public void removeAdminActive() {
        EnterpriseDeviceManager mEDM = (EnterpriseDeviceManager) this.mContext.getSystemService("enterprise_policy");

        Log.d(BBCContainerManager.class.getSimpleName(), "removeAdminActive START");

        if (mEDM == null) {
            Log.d(BBCContainerManager.class.getSimpleName(), "No enterprise device manager!");
            return;
        }

        ComponentName mDeviceAdmin = new ComponentName(mContext, BBCDeviceAdminReceiver.class);

        if (KnoxHelper.isAdminActive(mContext, mDeviceAdmin)) {

            if(!KnoxHelper.isAdminRemovable(mContext, mDeviceAdmin)) {
                Log.d(BBCContainerManager.class.getSimpleName(), "checkAdminActive(): enable removing admin");
                // Removability is reset directly on the EnterpriseDeviceManager, undoing the lock
                // that checkAdminActive set through KnoxHelper, before the removal call below.
                mEDM.setAdminRemovable(true);
            }

            Log.d(BBCContainerManager.class.getSimpleName(), "checkAdminActive(): remove active admin");
            KnoxHelper.removeActiveAdmin(mContext, mDeviceAdmin);
        }

        Log.d(BBCContainerManager.class.getSimpleName(), "removeAdminActive END");
    }

    /**
     * Post-creation setup, run in a fixed order. Apps are installed and shared before intent
     * forwarding and the certificate profile are configured. The container is then started before
     * its policies are applied. Settings are synced last, on a background thread, so this method
     * returns before syncing finishes.
     */
    public void onCompleteCreation() {
        Log.d(BBCContainerManager.class.getSimpleName(), "onCompleteCreation START");

        // Runs first so that the installed packages are already present when the next step shares
        // installed apps.
        installGmsUidApps();

        // Shares the currently installed apps into the container, using the same manager type that
        // removeAllApps later uses to take them out.
        SEAMSManager.getInstance(mContext, 2).addAllInstalledAppsIntoSharedApp();

        addDefaultIntentForwardFilter();

        setCCMProfile();

        // Starts the container before its policies are set and its settings are copied into it.
        Utility.startBBCContainer(mContext);

        // The id is looked up again here rather than reused; setupContainerPolicies does not check
        // whether it is valid.
        int containerid = getBBCContainerId();
        setupContainerPolicies(containerid);

        // Synchronize settings from the owner into the container
        settingsSync(0, containerid);

        Log.d(BBCContainerManager.class.getSimpleName(), "onCompleteCreation END");
    }

    /**
     * Finds the packages that share the UID of com.google.android.gms and installs, in one batch,
     * those missing from the container. Nothing happens when the lookup returns null or an empty
     * array, or when every package is already present. For example, with packages p1 and p2 where
     * p2 is already installed, only p1 is installed and the log text is "p1;/" followed by the
     * install result.
     */
    private void installGmsUidApps() {
        Log.d(BBCContainerManager.class.getSimpleName(), "installGmsUidApps START");

        String pkgList[] = PackageHelper.getPakcageForUID("com.google.android.gms");

        if (pkgList != null && pkgList.length != 0) {
            int containerid = getBBCContainerId();
            // Builds a semicolon-terminated list of the packages that were queued, used only for
            // the database log entry.
            String dbData = "";

            List<String> packages = new ArrayList<String>();
            for (String pkg : pkgList) {
                // Checks each package against the container's user id, so packages that exist only
                // in the owner user are still queued.
                if (!PackageHelper.isPackageInstalled(pkg, containerid)) {
                    packages.add(pkg);
                    dbData = dbData + pkg + ";";
                }
            }
            if (packages.size() != 0) {
                boolean ret = PackageHelper.installApplications(mContext, containerid, packages);

                BBCDBHelper.getInstance(mContext).write_log("BBCContainerManager", "installGmsUidApps() " + dbData + "/" + ret);
            }
        }

        Log.d(BBCContainerManager.class.getSimpleName(), "installGmsUidApps END");
    }

    /**
     * Turns off the container's own authentication requirement and turns on NFC, Bluetooth,
     * external storage and USB access. The calls run in sequence inside one try, so the first
     * exception skips every later setting. The keyguard-trust step at the end runs even when the
     * container manager or configuration policy is null.
     */
    private void setupContainerPolicies(int containerid) {
        KnoxContainerManager kcm = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(mContext, containerid);
        if (kcm != null) {
            ContainerConfigurationPolicy ccp = kcm.getContainerConfigurationPolicy();
            if (ccp != null) {
                try {
                    // Runs first among the policy calls, so later failures do not undo it.
                    ccp.setEnforceAuthForContainer(false);
                    Log.e(BBCContainerManager.class.getSimpleName(), "disabled keyguard");

                    ccp.enableNFC(true, null);
                    ccp.enableBluetooth(true, null);
                    ccp.enableExternalStorage(true);
                    ccp.enableUsbAccess(true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Disable Trust KeyGuard
        KnoxHelper.disableKeyGuardTrust(mContext, BBCDeviceAdminReceiver.class, containerid);
    }

    /**
     * Copies settings from oldUserId into personaId on a new thread and returns at once. Nothing
     * happens when personaId is not a valid BBC container. No handle is kept and no completion is
     * reported, so callers cannot wait for the sync.
     */
    private void settingsSync(final int oldUserId, final int personaId) {
        if (!BBCHelper.isBBCContainer(personaId))
            return;

        new Thread() {
            public void run() {
                // The ids are final captures, so the thread uses the values that were valid when
                // it started, even if the container changes later.
                KnoxHelper.syncSettings(mContext, oldUserId, personaId);
            }
        }.start();
    }
}
