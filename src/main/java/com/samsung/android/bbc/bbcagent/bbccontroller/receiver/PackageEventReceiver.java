/*
 * Turns package install, replace and full-removal broadcasts for the owner user into work requests
 * for BBCAgentService. A full removal is forwarded as an uninstall only when the database already
 * knows the package. For other events the package's metadata is read through AppBBCMetaInfo. A
 * package with metadata is sent as an install or an update carrying that metadata. A package
 * without it triggers a prerequisite check on a fresh install, only if the database lists any app,
 * or a BBC-app check on a replacement. Per-event state is kept in instance fields that onReceive
 * fills before reading.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import com.samsung.android.bbc.bbcagent.AppBBCMetaInfo;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.utils.Log;

import java.util.List;

/**
 * broadcastReceiver for BBC related android pacakge add/remove
 */
public class PackageEventReceiver extends BroadcastReceiver {	
	
	private String mPackageName;
	private final String DATABASE_NAME = "badgeClassifier.txt";
	/**
	 * Set only after a successful metadata lookup; if the lookup throws, it keeps its earlier
	 * value, false on a new instance.
	 */
	private boolean isBBCApp = false;
	private AppBBCMetaInfo mMetaData;

	private final float THRESHOLD = 0.72f;

	@Override
	public void onReceive(Context context, Intent intent) {    
	    if(intent == null || intent.getAction() == null){
	        Log.d("BBC_PackageEventReceiver", "PackageEventReceiver onReceive() intent is null");
	        return;  
	    }
	    Log.d("BBC_PackageEventReceiver", "PackageEventReceiver onReceive() intent: "+intent);
	    // Filter  from all other users except Owner 
	    int user = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, 0);
        // A broadcast without the user extra reads as 0, so it is treated as coming from the
        // owner.
        if( user != 0){
            Log.d("BBC_PackageEventReceiver", "PackageEvent isn't from the OWNER. Just ignore it "+user);
            return;
        }
	    
		String action = intent.getAction();
		
	    // The package name is the scheme-specific part of the data URI, e.g.
	    // package:com.example.app gives com.example.app.
	    mPackageName = intent.getData().getSchemeSpecificPart();
		// Removal is checked against the database record, because a fully removed package can no
		// longer be looked up in PackageManager.
		if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)){
		    if(BBCDBHelper.getInstance(context).isBbcRelatedApp(mPackageName)){
		        Intent packageUninstallIntent = new Intent();
	            packageUninstallIntent.setClassName("com.samsung.android.bbc.bbcagent",
                        "com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
	            packageUninstallIntent.setAction("com.samsung.android.bbc.bbcagent.bbcAppUninstall");
	            packageUninstallIntent.putExtra("packageName", mPackageName);
                context.startService(packageUninstallIntent);
		    } else {
		        Log.d("BBC_PackageEventReceiver", "this is not BBC app, so nothing to do for "+ mPackageName);
		    }
		} else {
	        try {
	            PackageManager pm = context.getPackageManager();

	            Log.d("BBC_PackageEventReceiver", "packageName : " + mPackageName);
	            // get package metadata
	            ApplicationInfo appInfo = pm.getApplicationInfo(mPackageName,
	                    PackageManager.GET_META_DATA);
	            

	            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
	                    && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
	                // A replaced system or updated-system package returns here and is not sent on,
	                // not even to the BBC-app check below.
	                if ((appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
	                    Log.d("BBC_PackageEventReceiver",
	                            "the system app is update. it's not bbc app. skip  : " + mPackageName);
	                    return;
	                }
	            }
	            // A non-null result marks the package as a BBC app and is later sent as the
	            // prerequisiteApps extra.
	            mMetaData = AppBBCMetaInfo.getActivityMetaData(pm, appInfo);

	            if (mMetaData != null) {
	                isBBCApp = true;
	            } else {
	                isBBCApp = false;
	                Log.d("BBC_PackageEventReceiver", "Not BBCApp.");
	            }

	        } catch (NullPointerException e) {
	            Log.e("BBC_PackageEventReceiver", "Failed to load meta-data, NPE");
	            e.printStackTrace();
	        } catch (PackageManager.NameNotFoundException e) {
	            Log.e("BBC_PackageEventReceiver", "Failed to load meta-data, NameNotFound: " + e.getMessage());
	        }
	        
	        if (isBBCApp) {
	            BBCDBHelper.getInstance(context).write_log("BBC_PackageEventReceiver", "BBC or KNOXT app"+"/"+action+"/"+mPackageName);
                // Only ACTION_PACKAGE_ADDED is forwarded for a BBC app; EXTRA_REPLACING picks
                // update over install, and other actions only get the log entry above.
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    try {
                        boolean bReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                        Intent packageAddIntent = new Intent();
                        packageAddIntent.setClassName("com.samsung.android.bbc.bbcagent",
                                "com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
                        if (bReplacing) {
                            Log.d("BBC_PackageEventReceiver", "update existing package");
                            packageAddIntent.setAction("com.samsung.android.bbc.bbcagent.bbcAppUpdate");                            
                        } else {
                            Log.d("BBC_PackageEventReceiver", "new package install");
                            packageAddIntent.setAction("com.samsung.android.bbc.bbcagent.bbcAppInstall");
                        }
                        
                        packageAddIntent.putExtra("packageName", mPackageName);
                        packageAddIntent.putExtra("prerequisiteApps", mMetaData);
                        // Unlike the other requests in this receiver, this one is started
                        // explicitly for the owner user.
                        context.startServiceAsUser(packageAddIntent, UserHandle.OWNER);
                        
                    } catch (NullPointerException e) {
                        Log.e("BBC_PackageEventReceiver", "Failed to load meta-data, NullPointer: " + e.getMessage());
                    } 
                }  
            } else { 
                Log.d("BBC_PackageEventReceiver", "Not BBCApp");
                boolean isReplace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                Log.d("BBC_PackageEventReceiver", "isReplacing : "+isReplace);
                
	            // The prerequisite check for a fresh non-BBC install runs only when the database
	            // lists at least one app.
	            if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !isReplace) {
                    try {
                        if (!isThereNoBBCAppsInDB(context)) {
                            Intent newPrerequisiteAppsIntent = new Intent();
                            newPrerequisiteAppsIntent.setAction("com.samsung.android.bbc.bbcagent.checkIfprerequisiteApps");
                            newPrerequisiteAppsIntent.setClassName("com.samsung.android.bbc.bbcagent",
                                    "com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
                            newPrerequisiteAppsIntent.putExtra("packageName", mPackageName);
                            context.startService(newPrerequisiteAppsIntent);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
	            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) && isReplace) {
	                try {
	                    Intent checkAppsIntent = new Intent();
	                    checkAppsIntent.setAction("com.samsung.android.bbc.bbcagent.checkIfBBCApps");
	                    checkAppsIntent.setClassName("com.samsung.android.bbc.bbcagent",
	                            "com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
	                    checkAppsIntent.putExtra("packageName", mPackageName);
	                    context.startService(checkAppsIntent);
	                } catch (NullPointerException e) {
	                    e.printStackTrace();
	                }
	             }
            }
		}
	}

	/**
	 * Returns true only for an empty app list, e.g. 0 entries gives true and 3 entries give false.
	 */
	public boolean isThereNoBBCAppsInDB(Context context) {
        BBCDBHelper db = BBCDBHelper.getInstance(context);
        List<String> apps = db.getAllAppList();
        int count = apps.size();
        Log.d("BBC_PackageEventReceiver", "isThereNoBBCAppsInDB : " + count);
        if (count != 0) {
            return false;
        } else {
            return true;
        }
    }
			
}
