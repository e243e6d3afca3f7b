/*
 * Runs a background job that brings the app database and the agent service in line with the
 * device, then finishes at once. When the job starts, onStartJob sends intents to the agent
 * service: one per app the package manager reports that the database lacks, one auth request per
 * pending app, and a container consistency check. It then asks for server registration and reports
 * the job finished. onCreate must run first, because it sets the context and the two singletons
 * that every step uses. The static schedule() queues the job. Its static counter kJobId gives the
 * job id and chooses the retry delay, and initJobServiceTryNum() resets it.
 */
package com.samsung.android.bbc.bbcagent.bbccontroller.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.samsung.android.bbc.bbcagent.AppBBCMetaInfo;
import com.samsung.android.bbc.bbcagent.bbccontroller.BBCDataConsistency;
import com.samsung.android.bbc.bbcagent.provider.BBCDBHelper;
import com.samsung.android.bbc.bbcagent.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class BBCJobScheduleService extends JobService {

    /**
     * Kept so that finishBBCJobSchedule can call jobFinished for the current run. It is set to
     * null after finishing or stopping, so a second finish call does nothing.
     */
    private JobParameters mParams;
    private Context mContext;
    private BBCDBHelper mDbHelper;
    private BBCDataConsistency mBBCDataConsistency;
    /**
     * Holds the next job id and also counts how many jobs were built since the last reset. It is
     * static, so every instance in the process shares it, and it is lost when the process ends.
     */
    private static int kJobId = 0;

    public BBCJobScheduleService() { }


    @Override
    public void onCreate() {
        Log.d(BBCJobScheduleService.class.getSimpleName(), "BBCJobScheduleService onCreate()");
        // These fields are null until onCreate runs, and onStartJob and both helpers rely on them.
        mContext = getApplicationContext();
        mDbHelper = BBCDBHelper.getInstance(mContext);
        mBBCDataConsistency = BBCDataConsistency.getInstance(mContext);
    }

    @Override
    public void onDestroy() {
        Log.d(BBCJobScheduleService.class.getSimpleName(), "BBCJobScheduleService onDestroy()");
    }


    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(BBCJobScheduleService.class.getSimpleName(), "BBCJobScheduleService onStartJob()");

        // A null params means there is nothing to report back to the scheduler, so the job ends
        // without doing any work.
        if (params == null) {
            Log.d(BBCJobScheduleService.class.getSimpleName(), "BBCJobScheduleService param null");
            return false;
        }
        mParams = params;

        // Each of these steps only sends intents or calls into a singleton. None of them waits for
        // the work to complete, so the job can end straight after.
        checkNAddBBCAppInDevice();
        requestAppAutheticateNInstallInContainer();
        Intent i = new Intent();
        i.setClassName("com.samsung.android.bbc.bbcagent", "com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
        i.setAction("com.samsung.android.bbc.bbcagent.checkContainerConsistency");
        mContext.startService(i);

        mBBCDataConsistency.doRegisterServer();

        // Reports the job done, without a reschedule, before returning. Returning false also tells
        // the scheduler that no work is still running.
        finishBBCJobSchedule();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(BBCJobScheduleService.class.getSimpleName(), "BBCJobScheduleService onStopJob()");

        // Only drops the stored params. Returning false asks the scheduler not to retry the
        // stopped job.
        if (mParams != null) {
            mParams = null;
        }
        return false;
    }

    /**
     * Skips null entries and packages the database already knows. Each new package goes to the
     * agent service as a bbcAppUpdate, with its meta info attached, and runs as the owner user.
     */
    private void checkNAddBBCAppInDevice() {
        List<AppBBCMetaInfo> bbc_apps = mBBCDataConsistency.getBBCAppFromPM();

        Log.d(BBCJobScheduleService.class.getSimpleName(), "checkNAddBBCAppInDevice " + bbc_apps.size());

        for ( int i=0; i<bbc_apps.size(); i++ ) {
            AppBBCMetaInfo metaData = bbc_apps.get(i);
            if ( metaData == null || mDbHelper.isExistPackage(metaData.packagename) ) continue;

            Intent in = new Intent();
            in.setClassName("com.samsung.android.bbc.bbcagent", "com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
            in.setAction("com.samsung.android.bbc.bbcagent.bbcAppUpdate");
            in.putExtra("packageName", metaData.packagename);
            in.putExtra("prerequisiteApps", metaData);
            mContext.startServiceAsUser(in, UserHandle.OWNER);

            Log.d(BBCJobScheduleService.class.getSimpleName(), "update bbc app : " + metaData.packagename);
        }
    }

    /**
     * A null or empty list only logs. Packages the database marks as useless are skipped. Meta
     * info is attached only when it can be read, so the receiver must cope when the
     * prerequisiteApps extra is missing.
     */
    private void requestAppAutheticateNInstallInContainer() {
        ArrayList<String> mNeedInstallAppList = mDbHelper.getNeedAuthenticationNInstallAppList();
        if(mNeedInstallAppList != null && mNeedInstallAppList.size() > 0) {
            Log.d(BBCJobScheduleService.class.getSimpleName(), "requestAppAutheticateNInstallInContainer size " + mNeedInstallAppList.size());
            Intent i = null;

            for ( int j=0; j<mNeedInstallAppList.size(); j++ ) {
                if ( !mDbHelper.isUselessBBCService(mNeedInstallAppList.get(j)) ) {
                    i = new Intent();
                    i.setClassName("com.samsung.android.bbc.bbcagent", "com.samsung.android.bbc.bbcagent.bbccontroller.service.BBCAgentService");
                    i.setAction("com.samsung.android.bbc.bbcagent.bbcRequestAuth");
                    i.putExtra("packageName", mNeedInstallAppList.get(j));
                    AppBBCMetaInfo metaData = AppBBCMetaInfo.getActivityMetaData(mContext, mNeedInstallAppList.get(j));
                    if ( metaData != null ) i.putExtra("prerequisiteApps", metaData);
                    mContext.startServiceAsUser(i, UserHandle.OWNER);
                }
            }
        } else {
            Log.d(BBCJobScheduleService.class.getSimpleName(), "requestAppAutheticateNInstallInContainer skip.");
        }
    }

    /**
     * Returns the number of jobs built since the last reset, because kJobId is raised once per
     * build.
     */
    static public int getJobServiceTryNum() {
        return kJobId;
    }

    /**
     * After a reset, the next -3 or -4 schedule uses the first delay of 10 minutes again. The log
     * prints the value from before the reset.
     */
    static public void initJobServiceTryNum() {
        Log.d(BBCJobScheduleService.class.getSimpleName(), "BBCJobScheduleService setJobServiceTryNum() : " + kJobId);
        kJobId = 0;
    }

    /**
     * If any pending job already targets this service, whatever its id, nothing new is queued.
     * Otherwise a job is built with id kJobId, and the counter is increased.
     */
    static public void schedule(Context ctx, int flag) {
        Log.d(BBCJobScheduleService.class.getSimpleName(), "BBCJobScheduleService schedule() : " + kJobId + " flag " + flag);
        ComponentName mServiceComponent = new ComponentName(ctx, BBCJobScheduleService.class);
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Log.d(BBCJobScheduleService.class.getSimpleName(), "BBCJobScheduleService js size : " + (js.getAllPendingJobs()).size());
        for ( int i=0; i<(js.getAllPendingJobs()).size(); i++ ) {
            JobInfo job_info = js.getAllPendingJobs().get(i);

            if (mServiceComponent.equals(job_info.getService())) {
                Log.d(BBCJobScheduleService.class.getSimpleName(), "BBCJobScheduleService is running yet");
                return;
            }
        }

        // Post-increment: the builder gets the current id, and kJobId moves on to the next one.
        JobInfo.Builder builder = new JobInfo.Builder(kJobId++, mServiceComponent);
        // Flag -1 needs any network. The job runs no sooner than 3 seconds and no later than 10
        // minutes (600000 ms).
        if (flag == -1) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setOverrideDeadline(600000);
            builder.setMinimumLatency(3000);
        } else if (flag == -3 || flag ==-4) {
            long latenyTime = 0;
            // kJobId-1 is the id just used. 0 gives 600000 ms (10 min), 1 gives 3600000 ms (1 h)
            // and 2 gives 18000000 ms (5 h). From the fourth build on, the latency stays 0.
            switch (kJobId-1) {
                case 0:
                    latenyTime = 600000;
                    break;
                case 1:
                    latenyTime = 3600000;
                    break;
                case 2:
                    latenyTime = 18000000;
                    break;
                default:
                    break;
            }
            Log.d(BBCJobScheduleService.class.getSimpleName(), "BBCJobScheduleService js size : " + latenyTime);
            builder.setMinimumLatency(latenyTime);
        }
        js.schedule(builder.build());
    }

    /**
     * Public so that the service can end the job outside onStartJob. It acts only while mParams is
     * set, so repeated calls report the job once.
     */
    public void finishBBCJobSchedule() {
        Log.d(BBCJobScheduleService.class.getSimpleName(), "BBCJobScheduleService finishBBCJobSchedule()");

        if (mParams != null) {
            jobFinished(mParams, false);
            Log.d(BBCJobScheduleService.class.getSimpleName(), "BBCJobScheduleService jobFinished()");
            mParams = null;
        }
    }
}
