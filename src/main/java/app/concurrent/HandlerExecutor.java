/*
 * Runs tasks on one Android Handler, wrapping each submitted Runnable in a task object that is
 * also the Cancelable handed back to the caller. One-shot tasks are posted once with postDelayed,
 * while periodic tasks post themselves again after each run, so the gap is counted from the end of
 * one run to the start of the next. Cancelling sets a flag and removes that wrapper's pending
 * posts, and the same flag stops a queued or running periodic task from being posted again.
 * Exceptions from a task are logged through CoreMediator instead of reaching the looper thread.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import app.core.CoreMediator;

import java.util.concurrent.TimeUnit;

/**
 * Handler based {@link TaskExecutor} implementation.
 */
public final class HandlerExecutor extends TaskExecutor {

    /**
     * Posts itself again after every run with the delay it was first given; e.g. a period of 2
     * with SECONDS gives a 2000 ms delay each time.
     */
    private static final class PeriodicTask extends HandlerTask {
        private final long periodMs;
        private final TimeUnit timeUnit;

        PeriodicTask(Handler handler, Runnable task, long periodTime, TimeUnit timeUnit) {
            super(handler,task);

            periodMs = periodTime;
            this.timeUnit = timeUnit;
        }

        private void reschedule() {
            // periodMs holds the period in the caller's unit, so it is converted to milliseconds
            // here on every repost.
            super.handler.postDelayed(this, timeUnit.toMillis(periodMs));
        }

        @Override
        public void run() {
            // Any exception is caught and logged inside the base run, so a failing run still
            // reaches the reschedule check.
            super.run();
            // a task cancelled while it was running must not be posted again
            if (!super.cancelled) {
                reschedule();
            }
        }
    }

    /**
     * One wrapper per submission: it is both the Runnable the handler runs and the Cancelable
     * returned, so removeCallbacks(this) targets only this submission.
     */
    private static class HandlerTask implements Cancelable, Runnable {
        private final Handler handler;
        private final Runnable task;
        private boolean cancelled = false;

        HandlerTask(Handler handler, Runnable task) {
            this.handler = handler;
            this.task = task;
        }

        @Override
        public void run() {
            // Covers a cancel that arrives after the handler has already taken the post off its
            // queue.
            if (cancelled) {
                return;
            }
            // Catching Throwable keeps a failing task from propagating into the handler's looper
            // thread.
            try {
                task.run();
            } catch (Throwable t) {
                CoreMediator.logThrowable(t);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            // Removes only pending posts of this wrapper; other tasks on the same handler stay
            // queued.
            handler.removeCallbacks(this);
        }
    }

    private final Handler handler;

    HandlerExecutor(Handler handler) {
        if (handler == null) {
            throw new NullPointerException("handler == null");
        }
        this.handler = handler;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public static HandlerExecutor fromLooper(Looper looper) {
        return new HandlerExecutor(new Handler(looper));
    }

    @Override
    public Cancelable scheduleDelayed(Runnable run, long delayTime, TimeUnit unit) {
        if (run == null) {
            throw new NullPointerException("run == null");
        }
        if (unit == null) {
            throw new NullPointerException("unit == null");
        }
        HandlerTask handlerTask = new HandlerTask(handler, run);
        // A zero delay, as used by schedule(), still queues the task behind messages already due.
        handler.postDelayed(handlerTask,unit.toMillis(delayTime));
        return handlerTask;
    }

    @Override
    public Cancelable schedulePeriodic(Runnable run, long delayTime, TimeUnit unit) {
        if (run == null) {
            throw new NullPointerException("run == null");
        }
        if (unit == null) {
            throw new NullPointerException("unit == null");
        }
        PeriodicTask periodicTask = new PeriodicTask(handler, run, delayTime, unit);
        // The first run also waits one full period, the same as the gap between later runs.
        handler.postDelayed(periodicTask,unit.toMillis(delayTime));
        return periodicTask;
    }
}
