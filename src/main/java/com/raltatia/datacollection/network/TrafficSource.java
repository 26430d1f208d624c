package com.raltatia.datacollection.network;

/**
 * Reads the traffic counters now.
 */
public interface TrafficSource {
    TrafficSample snapshot();
}
