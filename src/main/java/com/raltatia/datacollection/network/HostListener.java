package com.raltatia.datacollection.network;

/**
 * Told the address a server's host name resolved to, or that it did not resolve.
 */
public interface HostListener {
    void onHostDetected(String ip, String host, String macAddress);

    void onHostError();
}
