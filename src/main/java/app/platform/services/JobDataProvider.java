package app.platform.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import app.system.api.JobScheduler2;

/**
 * {@link JobScheduler2} on the platform's JobScheduler.
 */
class JobDataProvider implements JobScheduler2 {

    private final JobScheduler jobScheduler;

    JobDataProvider(Context context) {
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public void cancelAll() {
        jobScheduler.cancelAll();
    }

    @Override
    public void cancelJob(int jobId) {
        jobScheduler.cancel(jobId);
    }

    @Override
    public void scheduleJob(JobInfo job) {
        jobScheduler.schedule(job);
    }
}
