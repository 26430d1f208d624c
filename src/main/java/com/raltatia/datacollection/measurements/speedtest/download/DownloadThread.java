/*
 * Runs one download worker. It waits on the test's shared barrier, opens its own connection from
 * the test's target, reads 8 KiB chunks and passes each chunk size to DownloadTest.processData.
 * The loop ends at end of stream, interruption, the test's finished flag or the download limit.
 * Whatever ends it, the finally block closes the stream, disconnects and calls scheduleUpdate, so
 * finishTask is still scheduled when no data arrived. Exceptions are logged with the elapsed time
 * instead of being thrown.
 */
package com.raltatia.datacollection.measurements.speedtest.download;

import android.os.SystemClock;

import com.raltatia.datacollection.measurements.EventParams;
import com.raltatia.datacollection.measurements.speedtest.SpeedTestStep;
import com.raltatia.datacollection.network.StreamUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DownloadThread implements Runnable {
    public final DownloadTest test;

    public DownloadThread(DownloadTest test) {
        this.test = test;
    }

    @Override // java.lang.Runnable
    public void run() {
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        String threadName = Thread.currentThread().getName();
        EventParams.EventParam[] params = {new EventParams.EventParam("THREAD_NAME", threadName)};
        try {
            DownloadTest.getBarrier(this.test).await();
            DownloadTest.sendEvent(this.test, "THREAD_STARTED", params);
            // If openConnection returns null, connect below throws a NullPointerException, which
            // the catch logs.
            connection = this.test.connection.openConnection();
            SpeedTestStep step = this.test;
            // Only the first worker to get here records connectStartTime, which processData uses
            // for time to first byte.
            if (!step.connectStarted.getAndSet(true)) {
                step.connectStartTime = SystemClock.elapsedRealtime();
            }
            connection.connect();
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(connection.getInputStream());
            // The first chunk is read but not counted
            inputStream.read(buffer);
            while (!Thread.currentThread().isInterrupted()) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead == -1 || this.test.finished) {
                    break;
                }
                // On reaching the limit, finishTask is scheduled with zero delay, so results are
                // finalized now rather than after testDuration.
                if (this.test.isLimitReached(SpeedTestStep.Type.DOWNLOAD)) {
                    SpeedTestStep limitStep = this.test;
                    limitStep.stopTransfer();
                    limitStep.markFinished();
                    try {
                        limitStep.timer.schedule(limitStep.finishTask, 0L);
                    } catch (IllegalStateException ignored) {
                    }
                    break;
                }
                DownloadTest.processData(this.test, bytesRead);
            }
        } catch (Exception e) {
            this.test.eventLogger.logException(e, this.test.elapsedTime());
        } finally {
            StreamUtils.closeQuietly(inputStream);
            if (connection != null) {
                connection.disconnect();
            }
            DownloadTest.scheduleUpdate(this.test);
        }
        // Logged after the finally block, including after a caught exception.
        DownloadTest.sendEvent(this.test, "THREAD_FINISHED", params);
    }
}
