/*
 * JobScheduler entry point for the same send pass that SendingCoreReceiver runs. scheduleJob
 * queues a job with a fixed id that waits at least the given latency and requires any network.
 * onStartJob hands the parameters to a JobSendTask, which sends pending measurements in the
 * background, sets the first-core-reading flag and then calls jobFinished on the main thread.
 * Because onStartJob returns true, the job stays open until that call.
 */
package com.raltatia.datacollection.sending;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.jobs.JobSchedulerUtils;
import com.raltatia.datacollection.network.LocalPrefs;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.routines.RoutineService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SendingCoreService extends JobService {
    public static void scheduleJob(Context context, long minimumLatencyMs) {
        ComponentName serviceComponent = new ComponentName(context, SendingCoreService.class);
        // A fixed job id means scheduling again replaces any pending job with that id instead of
        // queuing another.
        JobInfo.Builder builder = new JobInfo.Builder(-1930356100, serviceComponent);
        builder.setMinimumLatency(minimumLatencyMs);

        // 1 specifies NETWORK_TYPE_ANY
        builder.setRequiredNetworkType(1);
        final JobInfo jobInfo = builder.build();
        final JobScheduler system = context.getSystemService(JobScheduler.class);

        JobSchedulerUtils.checkScheduler(system);
        jobInfo.getTransientExtras();
        ArrayList<JobInfo> allPendingJobs = (ArrayList<JobInfo>) JobSchedulerUtils.getAllPendingJobs(system);

        try {
            // The results of getTransientExtras are discarded; the loop matters only for whether
            // it throws. Any exception there resets RoutineManager and restarts RoutineService
            // before scheduling continues.
            for (JobInfo job : allPendingJobs) {
                job.getTransientExtras();
            }
        } catch (Exception e) {
            RoutineManager.RoutineManagerHolder.instance.reset();
            RoutineService.restart();
        }

        try {
            // Any exception from schedule() is swallowed, so callers get no sign that the job was
            // not queued.
            int schedule = system.schedule(jobInfo);
            String scheduleResultTxt = "schedule() with Id: [" + jobInfo.getId() + "] returned: " + schedule;
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // AppContextHolder is initialised from this service before the background task runs,
        // because LocalPrefs reads its static context.
        AppContextHolder.init(this);
        JobSendTask sendTask = new JobSendTask(this);
        sendTask.execute(jobParameters);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false tells JobScheduler not to reschedule a job that was stopped early. The
        // background task is not cancelled and keeps running.
        return false;
    }

    public static class JobSendTask extends AsyncTask<JobParameters, Void, JobParameters> {

        /**
         * The reference is weak so the task does not keep the service alive; if the service has
         * been collected, jobFinished is skipped.
         */
        public WeakReference<JobService> serviceRef;

        public JobSendTask(SendingCoreService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public JobParameters doInBackground(JobParameters... params) {
            // Only the first parameter is used, and it passes unchanged to onPostExecute.
            JobParameters result = params[0];
            MeasurementSender.sendPendingMeasurements();
            LocalPrefs.LocalPrefsHolder.instance.getPreferences().edit()
                    .putBoolean("is_first_core_reading_sent", true)
                    .apply();
            return result;
        }

        @Override
        public void onPostExecute(JobParameters params) {
            super.onPostExecute(params);
            JobService service = serviceRef.get();
            if (service != null) {
                // Passing false marks the job as complete, so it is not retried.
                service.jobFinished(params, false);
            }
        }
    }
}
