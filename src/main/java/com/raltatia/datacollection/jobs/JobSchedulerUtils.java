package com.raltatia.datacollection.jobs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import java.util.ArrayList;
import java.util.List;

public class JobSchedulerUtils {
    public static void checkScheduler(JobScheduler scheduler) {
        if (scheduler == null) {
            throw new IllegalStateException("JobScheduler unavailable");
        }
    }

    public static List<JobInfo> getAllPendingJobs(JobScheduler scheduler) {
        return new ArrayList<>(scheduler.getAllPendingJobs());
    }
}
