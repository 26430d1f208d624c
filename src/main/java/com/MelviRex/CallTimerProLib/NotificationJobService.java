package com.MelviRex.CallTimerProLib;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.MelviRex.CallTimerProLib.PlanUpdater.PlanUpdaterService;

/**
 * Job that starts PlanUpdaterService to update the plan data.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NotificationJobService extends JobService {

    /**
     * Starts PlanUpdaterService with the "action_update_data" action; the update itself runs in
     * that service.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Intent notificationServiceIntent = new Intent(this, PlanUpdaterService.class);
        notificationServiceIntent.setAction("action_update_data");
        startService(notificationServiceIntent);
        // Returning false marks the job as finished once the service has been started.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }
}
