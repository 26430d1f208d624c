package com.raltatia.datacollection.routines;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.executor.ThreadPool;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ThreadUtils;

/**
 * The periodic job that runs the routine, and the entry for routines triggered by events.
 */
public class RoutineService extends JobService {
    public static final int JOB_ID = 20191010;
    public static final long PERIOD_MS = 60 * 60 * 1000L;

    /**
     * Schedules the routine every hour, kept across reboots.
     */
    public static void start(Context context) {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, RoutineService.class))
                .setPeriodic(PERIOD_MS)
                .setPersisted(true)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    public static void stop(Context context) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
    }

    public static void restart() {
        stop(AppContextHolder.context);
        start(AppContextHolder.context);
    }

    /**
     * Runs the routine in the background for an event, while the SDK is on; an event raised while
     * a routine runs gets its routine once that one is done.
     */
    public static void trigger(final ConnectionState event, Bundle extras) {
        if (ThreadUtils.isDisabled()) {
            return;
        }
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                while (RoutineManager.RoutineManagerHolder.instance.run(event.name()) < 0) {
                    ThreadUtils.sleep(100);
                }
            }
        });
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        AppContextHolder.init(this);
        if (ThreadUtils.isDisabled()) {
            return false;
        }
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                RoutineManager.RoutineManagerHolder.instance.run("periodic");
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
