package com.raltatia.datacollection.network;

/**
 * Reads the network in use now.
 */
public interface NetworkSource {
    NetworkInfo2 read();
}
