/*
 * Runs an AutoTask's speed test on its own background thread. It starts a HandlerThread, builds an
 * AutoSpeedTestHandler on that thread's looper, and keeps a weak reference in the inherited
 * workerRef.
 */
package app.autotest;

import android.os.HandlerThread;

import java.lang.ref.WeakReference;

/**
 * A general type of test executed on a separate thread
 */

class ThreadedTest extends AutoTestRunnable {

    /**
     * This strong reference keeps the handler alive as long as this test, since workerRef alone
     * would not.
     */
    private final AutoSpeedTestHandler worker;

    ThreadedTest(TaskListener taskListener, AutoTask mTest) {
        super(taskListener, mTest);
        this.handlerThread = new HandlerThread("AutoSpeedThread");
        this.handlerThread.start();
        this.worker = new AutoSpeedTestHandler(taskListener, mTest, handlerThread.getLooper());
        this.workerRef = new WeakReference<>(worker);
    }
}
