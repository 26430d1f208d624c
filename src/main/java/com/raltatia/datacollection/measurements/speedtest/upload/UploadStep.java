package com.raltatia.datacollection.measurements.speedtest.upload;

import android.content.Context;
import android.os.SystemClock;

import com.raltatia.datacollection.configurations.ServerConfig;
import com.raltatia.datacollection.configurations.SpeedTestConfig;
import com.raltatia.datacollection.measurements.EventParams;
import com.raltatia.datacollection.measurements.events.ResultStore;
import com.raltatia.datacollection.measurements.speedtest.DownloadTarget;
import com.raltatia.datacollection.measurements.speedtest.ServerSelector;
import com.raltatia.datacollection.measurements.speedtest.SpeedMeasurementResult;
import com.raltatia.datacollection.measurements.speedtest.SpeedTestStep;
import com.raltatia.datacollection.measurements.speedtest.download.HttpDownload;
import com.raltatia.datacollection.measurements.speedtest.download.HttpsDownload;
import com.raltatia.datacollection.network.NetworkStateDetector;
import com.raltatia.datacollection.network.PollerController;
import com.raltatia.datacollection.network.ThreadUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * Multi-threaded upload step: POSTs random bytes (multipart) to the server the download used, on
 * threadCount threads, until sizeLimit bytes have gone or the test duration has passed.
 */
public class UploadStep extends SpeedTestStep {
    public static final String BOUNDARY = "----SpeedTestUploadBoundary";

    public final UploadSampleStore errorReporter;
    public final ResultStore resultStore;
    public final PollerController poller;
    public final NetworkStateDetector detector;
    public long startTime;
    public byte[] buffer;

    public UploadStep(int sizeLimit, int threadCount, SpeedTestConfig config, UploadSampleStore sampleStore,
                      ResultStore resultStore, PollerController poller, NetworkStateDetector detector) {
        super(sizeLimit, threadCount, config);
        this.errorReporter = sampleStore;
        sampleStore.step = this;
        this.resultStore = resultStore;
        this.poller = poller;
        this.detector = detector;
        this.finishTask = createFinishTask(Type.UPLOAD);
    }

    public static CyclicBarrier barrier(UploadStep step) {
        return step.startBarrier;
    }

    public static void logEvent(UploadStep step, String type, EventParams.EventParam[] params) {
        step.resultStore.logEvent(type, params, step.elapsed());
    }

    /**
     * The first thread to connect starts the connect clock.
     */
    public static void signalReady(UploadStep step) {
        if (!step.connectStarted.getAndSet(true)) {
            step.connectStartTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * A thread's upload is sent: logs the server's answer.
     */
    public static void finish(UploadStep step, DownloadTarget target, HttpURLConnection connection) throws IOException {
        logEvent(step, "UPLOAD_RESPONSE", new EventParams.EventParam[]{
                new EventParams.EventParam("CODE", connection.getResponseCode())});
        scheduleFinish(step);
    }

    /**
     * The finish task runs testDuration after the first caller, once.
     */
    public static void scheduleFinish(UploadStep step) {
        if (!step.finishScheduled.getAndSet(true)) {
            try {
                step.timer.schedule(step.finishTask, step.testDuration);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public long elapsed() {
        return System.currentTimeMillis() - startTime;
    }

    public boolean isLargeBuffer() {
        return sizeLimit >= 8L * 1024 * 1024;
    }

    @Override
    public void start(SpeedMeasurementResult result, Context context) {
        startTime = System.currentTimeMillis();
        resultStore.reset();
        resultStore.logEvent("START", null, elapsed());
        prepare(Type.UPLOAD, result);
        startBarrier = new CyclicBarrier(threadCount + 1);

        String url = new ServerSelector(config, result.latencyResults).buildUrl(result.serverName, Type.UPLOAD);
        ServerConfig serverConfig = new ServerConfig(result.serverName, url);
        DownloadTarget target = ThreadUtils.isHttps(url) ? new HttpsDownload(serverConfig) : new HttpDownload(serverConfig);
        for (int i = 0; i < threadCount; i++) {
            Thread thread = new Thread(new UploadRunnable(this, target, result));
            thread.setName("UPLOAD-THREAD-" + i);
            addThread(thread);
            thread.start();
        }
        try {
            startBarrier.await();
        } catch (InterruptedException | BrokenBarrierException ignored) {
        }
    }

    @Override
    public String stop() {
        if (poller != null) {
            poller.stop();
        }
        if (detector != null) {
            detector.stop();
        }
        resultStore.logEvent("STOP", null, elapsed());
        return resultStore.getEvents();
    }

    public void prepare(DownloadTarget target, HttpURLConnection connection, int bufferSize) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setChunkedStreamingMode(bufferSize);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        buffer = errorReporter.sample(bufferSize);
    }

    public DataOutputStream openStream(HttpURLConnection connection) throws IOException {
        return new DataOutputStream(connection.getOutputStream());
    }

    public void writeHeader(DownloadTarget target, DataOutputStream out) throws IOException {
        out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + target.getServerName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
    }

    /**
     * Sends the buffer again and again, counting it, until the step finishes or the limit is hit.
     */
    public void writeBody(DataOutputStream out, int bufferSize, SpeedMeasurementResult result) throws IOException {
        while (!finished && !Thread.currentThread().isInterrupted()) {
            out.write(buffer, 0, bufferSize);
            out.flush();
            long now = SystemClock.elapsedRealtime();
            boolean first;
            synchronized (transferStarted) {
                first = !transferStarted.getAndSet(true);
                if (first) {
                    transferStartTime = now;
                }
            }
            if (first) {
                if (callback != null) {
                    callback.onTransferStarted(result);
                }
                logEvent(this, "DATA_TRANSFER_STARTED", null);
                scheduleFinish(this);
            }
            addBytes(bufferSize);
            if (isLimitReached(Type.UPLOAD)) {
                stopTransfer();
                markFinished();
                try {
                    timer.schedule(finishTask, 0L);
                } catch (IllegalStateException ignored) {
                }
                break;
            }
            if (now > getLastUpdateTime() + 30) {
                setLastUpdateTime(now);
                result.updateTransferTime(now - transferStartTime);
                result.updateBytesTransferred(bytesTransferred);
                publishProgress();
            }
        }
        out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
    }
}
