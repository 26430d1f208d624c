/*
 * Handler on its own looper thread that times every dispatched message into a ThreadStats and
 * counts sends made while its queue still holds work. dispatchMessage brackets the real dispatch
 * with two clock readings, and sendMessageAtTime checks the queue before enqueuing.
 */
package app.concurrent;

import android.os.Build;
import android.os.Message;

import app.net.info.Clock;

/**
 * A {@link ThreadHandler} that records task execution times and how often messages are
 * sent while its queue is busy.
 */

public class MonitoredHandler extends ThreadHandler {
    private final ThreadStats stats;

    MonitoredHandler(String threadName) {
        super(threadName);
        stats = new ThreadStats(threadName);
    }

    private void checkQueueIdle() {
        // MessageQueue.isIdle needs API 23 (M); on older devices no blocked sends are ever
        // counted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !getLooper().getQueue().isIdle()) {
            stats.recordBlocked();
        }
    }

    public ThreadStats getStats() {
        return stats;
    }

    @Override
    public void dispatchMessage(Message msg) {
        long start = Clock.now();
        super.dispatchMessage(msg);
        // The recorded span covers only this handler's dispatch of the one message.
        stats.recordRun(start, Clock.now());
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        checkQueueIdle();
        return super.sendMessageAtTime(msg, uptimeMillis);
    }
}
