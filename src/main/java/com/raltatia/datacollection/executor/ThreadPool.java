package com.raltatia.datacollection.executor;

import android.os.Build;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An Android-specific thread pool.
 * <p/>
 * The goal of the pool is to limit the amount of active threads.
 */
public class ThreadPool {

    /**
     * Computed once at class load. For example, 4 processors give 9 threads.
     */
    public static final int MAX_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2 + 1;
    public static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;


    public static ThreadPool getInstance() {
        return Holder.INSTANCE;
    }

    public final ThreadPoolExecutor executor;

    public ThreadPool() {
        // With no core threads, every thread ends after 60 seconds idle, so an unused pool holds
        // no threads.
        final int corePoolSize = 0;

        // keep pool size as 2*processor + 1
        final int maximumPoolSize = MAX_POOL_SIZE;

        // even non-core threads might need to time out if they don't get a task
        final long timeOut = 60L;
        final TimeUnit timeUnit = TIMEOUT_UNIT;

        // incoming tasks are handed directly to a thread, without being queued
        BlockingQueue<Runnable> blockingQueue = new SynchronousQueue<>();

        // all new threads should inherit correct thread priority & attributes
        ThreadFactory factory = new PriorityThreadFactory(10);

        // A SynchronousQueue with no core threads means a task submitted while MAX_POOL_SIZE
        // threads are busy is rejected, not queued.
        this.executor = new ThreadPoolExecutor(corePoolSize,
                maximumPoolSize,
                timeOut,
                timeUnit,
                blockingQueue,
                factory);
    }

    /**
     * Starts new actions while making sure it does not start more threads than pool size.
     *
     * @param runnable - an action to run in the background
     */
    public void execute(Runnable runnable) {
        String loggingMessage = "start() called with: runnable = [" + runnable + "] From thread: " + Thread.currentThread().getId() + " isMainThread [" + (Looper.myLooper() == Looper.getMainLooper()) + "]";
        int sdkVersion = Build.VERSION.SDK_INT;

        // On API 18 and 19 the pool is bypassed. Each runnable gets its own thread, so the pool
        // limit does not apply there.
        if (sdkVersion != Build.VERSION_CODES.JELLY_BEAN_MR2 && sdkVersion != Build.VERSION_CODES.KITKAT) {
            try {
                String msg2 = "[before] Pool size: " + executor.getPoolSize() + " corePoolSize: " + executor.getCorePoolSize() + " Active threads: " + executor.getActiveCount();

                // The Future from submit is discarded, so exceptions thrown by the task never
                // reach this caller. Rejected or null runnables are dropped without notice.
                executor.submit(runnable);

                String msg3 = "[after ] Pool size: " + executor.getPoolSize() + " corePoolSize: " + executor.getCorePoolSize() + " Active threads: " + executor.getActiveCount();
            } catch (RejectedExecutionException | NullPointerException ignored) {
            }
        } else {
            Thread thread = new Thread(runnable);
            thread.setName("MEAS_API18_THR");
            try {
                thread.start();
            } catch (IllegalThreadStateException ignored) { }

        }
    }

    public static final class Holder {
        /**
         * Built the first time Holder is accessed, for example through getInstance.
         */
        public static final ThreadPool INSTANCE = new ThreadPool();
    }

}
