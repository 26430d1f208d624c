package com.raltatia.datacollection.network;

/**
 * Reads the current network; polled by {@link PollerController}.
 */
public interface NetworkSource {
    NetworkInfo2 read();
}
