/*
 * Job service that stops the BBC container user once the device is idle. schedule keeps at most
 * one pending job for this component, and the job runs stopContainer synchronously and reports
 * itself finished without a reschedule.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.samsung.android.bbccommon.AmHelper;
import com.samsung.android.bbccommon.BBCHelper;

/**
 * Idle-time job that stops the BBC container user; scheduled when the container is started.
 */
public class BBCIdleService extends JobService {

    public static void schedule(Context mContext) {
        ComponentName mServiceComponent = new ComponentName(mContext, BBCIdleService.class);
        JobScheduler js = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Any pending job for this component, whatever its id, prevents a second one from being
        // scheduled.
        for (JobInfo job_info : js.getAllPendingJobs()) {
            if (mServiceComponent.equals(job_info.getService())) {
                Log.d("BBCIdleService", "BBCIdleService is pending yet");
                return;
            }
        }

        // Fixed id 10001, apart from BBCRemoveService's 10000 and BBCJobScheduleService's ids.
        JobInfo.Builder builder = new JobInfo.Builder(10001, mServiceComponent);
        builder.setRequiresDeviceIdle(true);
        js.schedule(builder.build());
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The work finishes before returning, so the job is marked finished and false tells the
        // scheduler nothing is still running.
        stopContainer();
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    public static void stopContainer() {
        int bbcUserId = BBCHelper.getBbcEnabled();
        // Nothing is stopped when the enabled id is not a BBC container.
        if (BBCHelper.isBBCContainer(bbcUserId) == false) {
            Log.d("BBCIdleService", "startBBCContainer id is invalid " + bbcUserId);
            return;
        }
        AmHelper.stopUser(bbcUserId);
        Log.d("BBCIdleService", "stopContainer END " + bbcUserId);
    }


}
