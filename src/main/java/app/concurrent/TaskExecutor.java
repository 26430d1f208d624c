package app.concurrent;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

/**
 * A generic scheduler interface similar to {@link java.util.concurrent.ScheduledExecutorService}
 * that also exposes the internal {@link android.os.Handler} object.
 *
 * <h1>Limitations</h1>
 * Only the most basic of scheduling methods is implemented in this executor: a single execution
 * (optionally delayed) and a periodic execution.
 */

public abstract class TaskExecutor {

    /**
     * Schedules the provided task on this executor, which will be run as soon as possible.
     * @param run   The task to run
     * @return      A cancelable future object that can be used to cancel the schedule
     */
    @SuppressWarnings("unused")
    public Cancelable schedule(Runnable run) {
        // A zero delay still posts to the queue. The task runs later on the executor's thread,
        // never inside this call.
        return scheduleDelayed(run, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules the provided task on this executor, which will be run after the delay elapses.
     * @param run       The task to run
     * @param delay     The delay to wait before running the task
     * @param timeUnit  The unit of which the delay is defined
     * @return          A cancelable future object that can be used to cancel the schedule
     */
    public abstract Cancelable scheduleDelayed(Runnable run, long delay, TimeUnit timeUnit);


    /**
     * Schedules the provided task on this executor, which will be run periodically. The first run
     * happens after the period has elapsed and each following run is scheduled with the same
     * delay after the previous run has finished, i.e. the task is not run concurrently to itself.
     * @param run           The task to run periodically
     * @param periodTime    The delay between two consecutive task runs and also the initial delay before
     *                  the first task run
     * @param timeUnit      The unit of which the period and execution delay are defined
     * @return          A cancelable future object that can be used to cancel the schedule
     */
    public abstract Cancelable schedulePeriodic(Runnable run, long periodTime, TimeUnit timeUnit);

    /**
     * Returns the handler object used internally by this scheduler if exposing is possible or
     * permitted in a given implementation.
     * @return  The internal handler or <code>null</code> if not available
     */
    public abstract Handler getHandler();
}
