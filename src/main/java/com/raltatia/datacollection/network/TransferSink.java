package com.raltatia.datacollection.network;

/**
 * Receives the traffic moved since sampling began.
 */
public interface TransferSink {
    void record(TrafficSample sample);
}
