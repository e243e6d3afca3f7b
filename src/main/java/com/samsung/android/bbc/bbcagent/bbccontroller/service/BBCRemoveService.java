/*
 * Removes the BBC container during device idle time when the container exists and the database
 * shows it has no apps or holds a useless app. The work runs inside onStartJob, reports itself
 * finished and returns false. The static schedule() queues at most one such job under fixed id
 * 10000, and only when no job for this service is pending.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.samsung.android.bbc.bbcagent.bbccontainermanager.BBCContainerManager;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;

public class BBCRemoveService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        BBCDBHelper mDbHelper = BBCDBHelper.getInstance(this);

        Log.d(BBCRemoveService.class.getSimpleName(), "Start job");
        // Removal is considered only when the container exists. The app count and the useless flag
        // are both read from the database.
        if (BBCContainerManager.isBBCContainerCreated(true)) {
            if(mDbHelper.getCountAppsBBCContainer() == 0 || mDbHelper.isUselessContainer()) {
                Log.d(BBCRemoveService.class.getSimpleName(), "BBC Container empty or includes useless bbc app. So remove container");

                BBCContainerManager bbcContainerManager = BBCContainerManager.getInstance(this);
                bbcContainerManager.removeBBCContainer();
            }
        }

        // Reports the job done without a reschedule. The next removal check needs another
        // schedule() call.
        jobFinished(params, false);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    static public void schedule(Context mContext)
    {
        Log.d(BBCRemoveService.class.getSimpleName(), "Remove Scheduled");

        ComponentName mServiceComponent = new ComponentName(mContext, BBCRemoveService.class);
        JobScheduler js = (JobScheduler)mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Any pending job for this component blocks a new one, so the idle job is never queued
        // twice.
        for ( int i=0; i<js.getAllPendingJobs().size(); i++ ) {
            JobInfo job_info = js.getAllPendingJobs().get(i);

            if (mServiceComponent.equals(job_info.getService())) {
                Log.d(BBCRemoveService.class.getSimpleName(), "BBCRemoveService is running yet");
                return;
            }
        }

        // This fixed id is kept apart from the low ids that BBCJobScheduleService takes from its
        // counter, which starts at 0.
        JobInfo.Builder builder = new JobInfo.Builder(10000, mServiceComponent);

        // Device idle is the only constraint and there is no deadline, so the job waits until the
        // device is idle.
        builder.setRequiresDeviceIdle(true);
        js.schedule(builder.build());
    }

}
