/*
 * Creates measurement threads that each set their own Android thread priority when they start,
 * then run the given task.
 */
package com.raltatia.datacollection.executor;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory {
    public final int priority;

    /**
     * For example, 0 and 15 both store 10, while 4 is kept as 4.
     */
    public PriorityThreadFactory(int priority) {
        // priorities outside of [1, 10] fall back to 10
        if (priority < 1) {
            this.priority = 10;
        } else if (priority > 10) {
            this.priority = 10;
        } else {
            this.priority = priority;
        }
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        Runnable wrapperRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // The priority is set inside the new thread because Process.setThreadPriority
                    // applies to the calling thread. Any failure is swallowed, so the task still
                    // runs at the default priority.
                    Process.setThreadPriority(priority);
                } catch (Throwable t) {
                }
                runnable.run();
            }
        };
        Thread thread = new Thread(wrapperRunnable);
        // Every thread from this factory gets this same name.
        thread.setName("MEASUREMENT_THREAD");
        return thread;
    }
}
