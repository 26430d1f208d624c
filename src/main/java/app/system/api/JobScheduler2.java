/*
 * Schedules JobInfo jobs and cancels one job by id, or all.
 */
package app.system.api;

import android.app.job.JobInfo;

public interface JobScheduler2 {
    void cancelAll();

    void cancelJob(int jobId);

    void scheduleJob(JobInfo job);
}
