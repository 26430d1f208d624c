/*
 * Samples the traffic counters until its thread is interrupted. Each time it sends the sink the
 * total change since the first sample, then sleeps for params.timeout.
 */
package com.raltatia.datacollection.network;

import java.util.Locale;

public class DownloadLoop implements Runnable {

    public final TransferParams params;

    public DownloadLoop(TransferParams params) {
        this.params = params;
    }

    @Override
    public void run() {
        TrafficSample source = params.source.snapshot();
        while (!Thread.currentThread().isInterrupted()) {
            // the change is always measured against the first sample
            TrafficSample fresh = params.source.snapshot();
            TrafficSample change = ThreadUtils.diff(source, fresh);

            // Byte counts become mebibytes by dividing by 1,048,576; for example, 3,145,728 bytes
            // gives 3.00.
            double downMB = change.downloadedBytes / (1024d * 1024d);
            double upMb = change.uploadedBytes / (1024d * 1024d);
            final String msg = String.format(Locale.US, "[DOWNLOAD] %.02f MB - [UPLOAD] %.02f MB", downMB, upMb);

            params.sink.record(change);

            ThreadUtils.sleep(params.timeout);
        }
    }
}
