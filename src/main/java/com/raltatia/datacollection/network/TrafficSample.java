package com.raltatia.datacollection.network;

/**
 * Bytes moved, counted from some start.
 */
public class TrafficSample {
    public final long downloadedBytes;
    public final long uploadedBytes;

    public TrafficSample(long downloadedBytes, long uploadedBytes) {
        this.downloadedBytes = downloadedBytes;
        this.uploadedBytes = uploadedBytes;
    }
}
