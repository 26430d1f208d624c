/*
 * Holds the traffic source, sink, sampling interval and an optional thread used by a download
 * loop. The constructor always replaces the default timeout of 30.
 */
package com.raltatia.datacollection.network;

public class TransferParams {

    public TrafficSource source;
    public TransferSink sink;
    public Thread thread;
    public long timeout = 30L;

    public TransferParams(TrafficSource source, TransferSink sink, long timeoutMs) {
        this.source = source;
        this.sink = sink;
        this.timeout = timeoutMs;
    }

}
