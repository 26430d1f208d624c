package com.raltatia.datacollection.measurements.speedtest;

import android.content.Context;
import android.os.SystemClock;

import com.raltatia.datacollection.configurations.SpeedTestConfig;
import com.raltatia.datacollection.network.HostListener;

import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One step of a speed test (latency, download or upload), run by SpeedTest2. A transfer step moves
 * data on threadCount threads until sizeLimit bytes have gone or testDuration ms have passed since
 * the first data; then its finish task reports the step complete, or failed when no data moved.
 */
public abstract class SpeedTestStep {
    public static final long TEST_DURATION_MS = 5000;

    public final SpeedTestConfig config;
    public final long sizeLimit;
    public final int threadCount;
    public SpeedMeasurementResult result;
    public Type type;
    public CyclicBarrier startBarrier;
    public final Timer timer = new Timer("SPEED_TEST_TIMER", true);
    public TimerTask finishTask;
    public final AtomicBoolean finishScheduled = new AtomicBoolean();
    public final AtomicBoolean transferStarted = new AtomicBoolean();
    public final AtomicBoolean connectStarted = new AtomicBoolean();
    public final AtomicBoolean completed = new AtomicBoolean();
    public long testDuration = TEST_DURATION_MS;
    public volatile long connectStartTime;
    public volatile long transferStartTime;
    public volatile long bytesTransferred;
    public volatile long lastUpdateTime;
    public volatile boolean finished;
    public SpeedTestCallback callback;
    public final List<Thread> threads = new CopyOnWriteArrayList<>();

    public SpeedTestStep(long sizeLimit, int threadCount, SpeedTestConfig config) {
        this.sizeLimit = sizeLimit;
        this.threadCount = threadCount;
        this.config = config;
    }

    public abstract void start(SpeedMeasurementResult result, Context context);

    /**
     * Ends the step's own listeners and returns its event log.
     */
    public String stop() {
        return "";
    }

    public void prepare(Type type, SpeedMeasurementResult result) {
        this.type = type;
        this.result = result;
        result.phase = type == Type.DOWNLOAD
                ? SpeedMeasurementResult.MeasurementPhase.DOWNLOAD
                : SpeedMeasurementResult.MeasurementPhase.UPLOAD;
    }

    /**
     * The task that ends the transfer, runs once whichever way it is scheduled.
     */
    public TimerTask createFinishTask(final Type type) {
        return new TimerTask() {
            @Override
            public void run() {
                if (!completed.compareAndSet(false, true)) {
                    return;
                }
                finished = true;
                for (Thread thread : threads) {
                    thread.interrupt();
                }
                if (transferStarted.get()) {
                    result.updateTransferTime(SystemClock.elapsedRealtime() - transferStartTime);
                    result.updateBytesTransferred(bytesTransferred);
                }
                String events = stop();
                if (type == Type.DOWNLOAD) {
                    result.downloadEvents = events;
                } else {
                    result.uploadEvents = events;
                }
                timer.cancel();
                if (callback != null) {
                    if (bytesTransferred > 0) {
                        callback.onTestComplete(result);
                    } else {
                        callback.onTestFailed(result);
                    }
                }
            }
        };
    }

    public void addThread(Thread thread) {
        threads.add(thread);
    }

    /**
     * Resolves the URL's host and tells the listener its address.
     */
    public void resolveHost(String url, HostListener listener) {
        try {
            InetAddress address = InetAddress.getByName(new URL(url).getHost());
            listener.onHostDetected(address.getHostAddress(), address.getHostName(), null);
        } catch (Exception e) {
            listener.onHostError();
        }
    }

    public boolean isMeasuring() {
        return result != null && !completed.get();
    }

    public synchronized void addBytes(int bytes) {
        bytesTransferred += bytes;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long time) {
        lastUpdateTime = time;
    }

    public void publishProgress() {
        if (callback != null) {
            callback.onTestProgress(result);
        }
    }

    public boolean isLimitReached(Type type) {
        return bytesTransferred >= sizeLimit;
    }

    /**
     * Stops the other transfer threads and gives a fresh finish task for the caller to run now.
     */
    public synchronized void stopTransfer() {
        for (Thread thread : threads) {
            if (thread != Thread.currentThread()) {
                thread.interrupt();
            }
        }
        finishScheduled.set(true);
        finishTask = createFinishTask(type);
    }

    public void markFinished() {
        finished = true;
    }

    public enum Type {
        DOWNLOAD,
        UPLOAD
    }

    /**
     * How a step reports to the test that runs it.
     */
    public interface SpeedTestCallback {
        void onTransferStarted(SpeedMeasurementResult result);

        void onTestStarted(SpeedMeasurementResult result);

        void onTestFailed(SpeedMeasurementResult result);

        void onTestProgress(SpeedMeasurementResult result);

        void onTestComplete(SpeedMeasurementResult result);
    }
}
