package app.autotest;

import android.os.AsyncTask;
import android.os.HandlerThread;

import app.core.CoreMediator;
import com.tm.netperform.Logger;

import java.lang.ref.WeakReference;

/**
 * Runs one task on an executor thread and holds that thread until finish or cancel sets the
 * finished flag.
 */
abstract class AutoTestRunnable implements Runnable {

    private final static String TAG = AutoTestRunnable.class.getSimpleName();

    WeakReference<TaskWorkerCallback> workerRef;

    /**
     * Handler thread if not synchronous.
     */
    HandlerThread handlerThread;

    /**
     * Async task executed along with the worker and cancelled on finish.
     */
    private TimeoutTask asyncTask;

    /**
     * Attribute to check if there is nothing more todo
     */
    private volatile boolean finished = false;

    AutoTestRunnable(TaskListener taskListener, AutoTask task) {
        // The timeout task is created here, started in run(), and cancelled by finish.
        asyncTask = new TimeoutTask(taskListener, task);
    }

    /**
     * Stop the worker, quit the handler thread and mark the runnable as finished.
     */
    private void cleanup() {
        if (workerRef != null) {
            if (workerRef.get() != null) {
                workerRef.get().onStop();
            }
            workerRef.clear();
            workerRef = null;
        }
        if (handlerThread != null && handlerThread.isAlive()) {
            // The thread is interrupted and then quit. The reference is dropped only when the
            // thread was still alive.
            handlerThread.interrupt();
            handlerThread.quit();
            handlerThread = null;
        }
        finished = true;
    }

    /**
     * Finish the task and cancel its async task.
     */
    public void finish() {
        Logger.log(TAG, "AutoTestRunnable call finish()");
        cancelTimeout();
        finished = true;
    }

    /**
     * Cancel the task from outside.
     */
    public void cancel() {
        Logger.log(TAG, "AutoTestRunnable call cancel()");
        try {
            if (workerRef != null && workerRef.get() != null) {
                workerRef.get().onCancel();
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
        cancelTimeout();
        // cleanup runs even when onCancel throws, so the wait loop in run always ends.
        cleanup();
    }

    /** Cancels the timeout task, if it is still there. */
    private void cancelTimeout() {
        AsyncTask task = asyncTask;
        if (task != null) {
            task.cancel(true);
            asyncTask = null;
        }
    }

    @Override
    public void run() {
        try {
            // Without an attached worker nothing is started, but the loop below still waits for
            // finish or cancel.
            if (workerRef != null && workerRef.get() != null) {
                if (asyncTask != null) {
                    asyncTask.execute();
                }
                workerRef.get().onStart();
            }

            // wait until the task has been finished or cancelled
            while (!finished) {
                try {
                    // Polls every 500 ms. An interrupt, for example from executor.shutdownNow, is
                    // swallowed, so only the finished flag ends the loop.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // keep waiting until finished
                }
            }
            Logger.log(TAG, "run() end");
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }
}
