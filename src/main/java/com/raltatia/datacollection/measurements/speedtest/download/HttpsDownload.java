/*
 * The same target as HttpDownload, except that the connection is cast to HttpsURLConnection. A
 * non-HTTPS connection raises ClassCastException to the caller, and a null from the superclass is
 * returned as null.
 */
package com.raltatia.datacollection.measurements.speedtest.download;

import com.raltatia.datacollection.configurations.ServerConfig;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public class HttpsDownload extends HttpDownload {

    public HttpsDownload(ServerConfig serverConfig) {
        super(serverConfig);
        new StringBuilder("HTTPS download from: ").append(serverConfig.getName());
    }

    @Override
    public HttpURLConnection openConnection() {
        HttpsURLConnection httpsConnection = (HttpsURLConnection) super.openConnection();
        return httpsConnection;
    }
}
