package com.raltatia.datacollection.measurements.speedtest;

import java.net.HttpURLConnection;

/**
 * A server URL that a transfer thread opens its connection to.
 */
public interface DownloadTarget {
    String getUrl();

    String getServerName();

    HttpURLConnection openConnection();
}
