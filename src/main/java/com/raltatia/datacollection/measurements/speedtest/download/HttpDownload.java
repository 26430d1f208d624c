/*
 * Wraps a ServerConfig as a DownloadTarget. Each openConnection call returns a fresh, unconnected
 * HttpURLConnection with a 2 s connect timeout, a 1 s read timeout and identity encoding. A
 * malformed URL leaves url null, and openConnection then catches the resulting
 * NullPointerException and returns null.
 */
package com.raltatia.datacollection.measurements.speedtest.download;

import com.raltatia.datacollection.configurations.ServerConfig;
import com.raltatia.datacollection.measurements.speedtest.DownloadTarget;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownload implements DownloadTarget {

    public ServerConfig serverConfig;

    public URL url;

    /**
     * A read that stalls longer than this throws, which ends that worker through its catch.
     */
    private static final int READ_TIMEOUT_MS = 1000;

    private static final int CONNECT_TIMEOUT_MS = 2000;

    @Override
    public String getUrl() {
        return this.serverConfig.url;
    }

    @Override
    public String getServerName() {
        return this.serverConfig.name;
    }

    public HttpDownload(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;

        try {
            this.url = new URL(this.serverConfig.getUrl());
        } catch (MalformedURLException ignored) {
        }
        new StringBuilder("HTTP download from: ").append(serverConfig.getName());
    }

    @Override
    public HttpURLConnection openConnection() {
        HttpURLConnection openConnect = null;
        try {
            URLConnection urlConnection = this.url.openConnection();
            openConnect = (HttpURLConnection) urlConnection;
            openConnect.setConnectTimeout(CONNECT_TIMEOUT_MS);
            openConnect.setReadTimeout(READ_TIMEOUT_MS);
            // Asks the server for an uncompressed body, so bytes read equal the payload bytes
            // received.
            openConnect.setRequestProperty("Accept-Encoding", "identity");
        } catch (IOException | NullPointerException | IllegalStateException ignored) {
        }
        return openConnect;
    }
}
