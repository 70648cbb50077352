/*
 * Periodic keep-alive job: each run asks the system to rebind the app's notification listener,
 * starts LocalService again, and keeps itself scheduled.
 */
package com.renvivel.app.notification_listener.keeplive.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.notification.NotificationListenerService;

public class JobHandlerService extends JobService {
    public static final int JOB_ID = 1001;

    /** Schedules the job every 15 minutes unless it is already pending. */
    public static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(JOB_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, JobHandlerService.class))
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent listeners = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(getPackageName());
        for (ResolveInfo info : getPackageManager().queryIntentServices(listeners, 0)) {
            NotificationListenerService.requestRebind(new ComponentName(this, info.serviceInfo.name));
        }
        ForegroundServiceHelper.startForegroundServiceSafely(this, LocalService.class);
        KeepLiveLog.saveLog("JobHandlerService onStartJob", this);
        schedule(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
