/*
 * Handler bound to a new HandlerThread that is started inside the constructor call, so its looper
 * exists once construction returns.
 */
package app.concurrent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Semaphore;

public class ThreadHandler extends Handler {

    ThreadHandler(String threadName) {
        this(threadName, Process.THREAD_PRIORITY_DEFAULT);
    }

    private static Looper createLooper(String threadName, int priority) {
        // Starts with zero permits, so the constructing thread waits until onLooperPrepared,
        // running on the new thread, releases one after the looper is ready.
        final Semaphore semaphore = new Semaphore(0);

        HandlerThread thread = new HandlerThread(threadName, priority) {
            @Override
            protected void onLooperPrepared() {
                semaphore.release();
            }
        };
        thread.start();

        semaphore.acquireUninterruptibly();
        return thread.getLooper();
    }

    ThreadHandler(String threadName, int priority) {
        super(createLooper(threadName, priority));
    }
}
