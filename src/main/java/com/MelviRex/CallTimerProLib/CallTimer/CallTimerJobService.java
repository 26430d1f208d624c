/*
 * Runs each scheduled job on a background AsyncTask and turns the job's extras into a broadcast to
 * CallTimerBR or a start of CallTimerService. onStartJob creates a fresh JobTask per job and
 * returns true, so the job stays open until JobTask.onPostExecute calls jobFinished. Jobs 85/86
 * and 87/88 form pairs: when one runs, its partner is cancelled in the scheduler, so only the
 * first of a pair to fire is acted on. The jobType field is written both by the task and by
 * onStopJob.
 */
package com.MelviRex.CallTimerProLib.CallTimer;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;

import com.MelviRex.util.AppHelper;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CallTimerJobService extends JobService
{
    /**
     * Overwritten with the "JobType" extra whenever a job runs or is stopped; it is read only to
     * build a log message.
     */
    private String jobType = "null";
    private AppHelper appSettings;
    private JobTask jobTask;
    private final String tag = "JobService";

    @Override
    public boolean onStartJob(final JobParameters params)
    {
        appSettings = AppHelper.getInstance(getApplicationContext());
        jobTask = new JobTask(this);
        // The parameters are passed as the only varargs element, which doInBackground reads as
        // params[0].
        jobTask.execute(params);
        // True tells the scheduler the work continues asynchronously; the job ends only when
        // JobTask.onPostExecute calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params)
    {
        // cancel(true) interrupts the worker thread if it is running; a cancelled AsyncTask skips
        // onPostExecute, so jobFinished is not called from the task.
        jobTask.cancel(true);

        int pendingIntentId = 0;
        PersistableBundle extras = params.getExtras();
        if (extras != null)
        {
            jobType = extras.getString("JobType");
            // getInt returns 0 for a missing key, so pendingIntentId is 0 when the extra is absent
            // as well as when there are no extras.
            pendingIntentId = extras.getInt("hangup_intent_pending_intent_id");
        }
        logJob(params, "onStopJob()", "pendingIntentId= " + pendingIntentId);
        // False asks the scheduler not to reschedule the stopped job.
        return false;
    }

    /**
     * The actual work is done in a background thread
     */
    private final class JobTask extends AsyncTask<JobParameters, Void, JobParameters>
    {
        CallTimerJobService service;

        public JobTask(CallTimerJobService service)
        {
            this.service = service;
        }

        @Override
        protected final JobParameters doInBackground(final JobParameters... params)
        {
            final JobParameters jobParams = params[0];
            PersistableBundle extras = jobParams.getExtras();
            // A job without extras skips cancelling and forwarding but is still finished through
            // onPostExecute.
            if (extras != null)
            {
                // get job Id
                int jobId = jobParams.getJobId();
                logJob(jobParams, "doInBackground()", "ENTER jobId=" + jobId + " isOverrideDeadlineExpired=" + jobParams.isOverrideDeadlineExpired());

                // cancel the paired job
                JobScheduler js = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                logJob(jobParams, "onPostExecute()", "pendingJobs=" + js.getAllPendingJobs().toString());
                // Each id cancels its partner: if job 87 runs first it cancels the pending 88, and
                // if 88 runs first it cancels 87; other ids cancel nothing.
                if (87 == jobId)
                {
                    js.cancel(88);
                }
                else if (88 == jobId)
                {
                    js.cancel(87);
                }
                else if (85 == jobId)
                {
                    js.cancel(86);
                }
                else if (86 == jobId)
                {
                    js.cancel(85);
                }

                // forward the job's extras according to its action
                final String action = extras.getString("action");
                Intent i = new Intent(getApplicationContext(), CallTimerBR.class);
                jobType = extras.getString("JobType");
                logJob(jobParams, "doInBackground()", "action= " + action + " jobType=" + jobType);
                // Flags arrive as ints and become booleans by comparing with 1, so any other
                // value, including 0 for a missing key, gives false.
                if ("action_hangup_alarm".equals(action))
                {
                    i.setAction("action_hangup_alarm");
                    i.putExtra("hangup_intent_sound_alert_enabled", extras.getInt("hangup_intent_sound_alert_enabled") == 1);
                    i.putExtra("hangup_intent_vibration_alert_enabled", extras.getInt("hangup_intent_vibration_alert_enabled") == 1);
                    i.putExtra("hangup_intent_vibration_duration", extras.getInt("hangup_intent_vibration_duration"));
                    i.putExtra("hangup_intent_redial_enabled", extras.getInt("hangup_intent_redial_enabled") == 1);
                    i.putExtra("hangup_intent_redial_phone_number", extras.getString("hangup_intent_redial_phone_number"));
                    i.putExtra("hangup_intent_enabled", extras.getInt("hangup_intent_enabled") == 1);
                    i.putExtra("hangup_intent_delay_time", extras.getInt("hangup_intent_delay_time"));
                    i.putExtra("hangup_intent_pending_intent_id", extras.getInt("hangup_intent_pending_intent_id"));
                    sendBroadcast(i);
                }
                else if ("action_hangup_after_delay".equals(action))
                {
                    i.setAction("action_hangup_after_delay");
                    i.putExtra("hangup_intent_pending_intent_id", extras.getInt("hangup_intent_pending_intent_id"));
                    // The receiver gets the job id itself, so it can tell which job of a pair
                    // fired.
                    i.putExtra("alarm_type_id", jobParams.getJobId());
                    sendBroadcast(i);
                }
                else if ("action_periodic_alert".equals(action))
                {
                    // The periodic alert goes to the service instead of the receiver, so the
                    // intent is rebuilt for CallTimerService and carries no extras; any other
                    // action forwards nothing.
                    i = new Intent(getApplicationContext(), CallTimerService.class);
                    i.setAction("action_periodic_alert");
                    startService(i);
                }
            }
            return jobParams;
        }

        @Override
        protected final void onPostExecute(JobParameters jobParams)
        {
            // Runs on the main thread after doInBackground; false means the finished job is not
            // rescheduled.
            service.jobFinished(jobParams, false);
        }
    }


    // builds the log message; it is not written anywhere
    private static void logJob(JobParameters params, String method, String msg)
    {
        // Produces "method jobId=N: msg", for example "onStopJob() jobId=87: pendingIntentId= 0".
        StringBuilder sb = new StringBuilder();
        sb.append(method);
        sb.append(" jobId=");
        sb.append(params.getJobId());
        sb.append(": ");
        sb.append(msg);
    }

}
