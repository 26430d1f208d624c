/*
 * Runs one upload worker of a speed test. It waits at a barrier shared with its peers, opens a
 * connection, prepares a buffer, signals readiness, then writes the header and body while
 * reporting progress to the listener. Interruptions, and I/O, barrier or null-pointer failures,
 * are passed to the error reporter with the elapsed time instead of being thrown. The connection
 * and stream are released in every case, and a finished event is logged whatever the outcome.
 */
package com.raltatia.datacollection.measurements.speedtest.upload;

import com.raltatia.datacollection.measurements.EventParams;
import com.raltatia.datacollection.measurements.speedtest.DownloadTarget;
import com.raltatia.datacollection.measurements.speedtest.SpeedMeasurementResult;
import com.raltatia.datacollection.network.StreamUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.concurrent.BrokenBarrierException;

public class UploadRunnable implements Runnable {
    public final SpeedMeasurementResult listener;
    public final DownloadTarget connector;
    public final UploadStep uploader;

    public UploadRunnable(UploadStep uploader, DownloadTarget connector, SpeedMeasurementResult listener) {
        this.uploader = uploader;
        this.connector = connector;
        this.listener = listener;
    }

    @Override
    public void run() {
        String name = Thread.currentThread().getName();
        EventParams.EventParam[] params = {new EventParams.EventParam("THREAD_NAME", name)};
        HttpURLConnection connection = null;
        DataOutputStream write = null;
        try {
            // Blocks until all workers sharing the barrier arrive, so the uploads start together.
            // A broken barrier is caught by the second catch.
            UploadStep.barrier(uploader).await();
            UploadStep.logEvent(uploader, "THREAD_STARTED", params);
            connection = connector.openConnection();
            int bufferSize = 1024;
            // The buffer is 1,024 bytes by default, or 1,048,576 bytes (1 MiB) when the step asks
            // for a large buffer.
            if (uploader.isLargeBuffer()) {
                bufferSize = 1024 * 1024;
            }
            String msg3 = "    Buffer for [" + name + "] created: ";
            uploader.prepare(connector, connection, bufferSize);
            // Readiness is signalled after the connection is prepared and before the output stream
            // is opened.
            UploadStep.signalReady(uploader);
            write = uploader.openStream(connection);
            uploader.writeHeader(connector, write);
            uploader.writeBody(write, bufferSize, listener);
            UploadStep.finish(uploader, connector, connection);
        } catch (InterruptedException | InterruptedIOException e3) {
            String msg4 = "[UPLOAD] Uploading interrupted ID:" + name;
            uploader.errorReporter.report(e3, uploader.elapsed());
        } catch (NullPointerException | BrokenBarrierException | IOException e2) {
            uploader.errorReporter.report(e2, uploader.elapsed());
        } finally {
            // The connection is still null if the barrier or openConnection failed, hence the
            // check. The write stream may also still be null here.
            if(connection != null) connection.disconnect();
            StreamUtils.close(write);
        }
        String msg6 = "[UPLOAD] Uploading finished ID:" + name;
        UploadStep.logEvent(uploader, "THREAD_FINISHED", params);
    }
}
