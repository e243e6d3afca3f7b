package com.samsung.android.bbc.bbcagent.bbccontroller.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.util.Log;

import com.samsung.android.bbccommon.AmHelper;
import com.samsung.android.bbccommon.BBCHelper;

/**
 * Job that stops the BBC container user; schedule() does nothing, so this job is not queued from
 * here.
 */
public class BBCIdleService extends JobService {

    public static void schedule(Context mContext) {}

    @Override
    public boolean onStartJob(final JobParameters params) {
        stopContainer();
        // Work completes synchronously, so the job is finished here and false is returned to say
        // nothing is still running.
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: the job is not rescheduled when stopped.
        return false;
    }

    public static void stopContainer() {
        int bbcUserId = BBCHelper.getBbcEnabled();
        // Returns without action when the enabled id is not a BBC container.
        if (BBCHelper.isBBCContainer(bbcUserId) == false) {
            Log.d("BBCIdleService", "startBBCContainer id is invalid " + bbcUserId);
            return;
        }
        AmHelper.stopUser(bbcUserId);
        Log.d("BBCIdleService", "stopContainer END " + bbcUserId);
    }


}
