/*
 * Hands the boot-completed broadcast on to BBCAgentService as an explicit intent with the same
 * action; a null intent or any other action does nothing.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the boot broadcast to BBCAgentService, which runs the boot recovery (job_bootcomplete).
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent bootIntent = new Intent(Intent.ACTION_BOOT_COMPLETED);
			// The service is named by package and class, so the start does not depend on the
			// system resolving an action alone.
			bootIntent.setClassName("com.samsung.android.bbc.bbcagent",
					"com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
			context.startService(bootIntent);
		}
	}
}
