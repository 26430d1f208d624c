package com.raltatia.datacollection.measurements.speedtest;

import android.content.Context;

import com.raltatia.datacollection.configurations.ServerConfig;
import com.raltatia.datacollection.configurations.SpeedTestConfig;
import com.raltatia.datacollection.network.StreamUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The latency step: asks each configured server's "/latency" endpoint a few times on its own
 * thread and keeps the fastest answer per server. It completes when at least one server answered
 * and fails when none did.
 */
public class SpeedTestStartStep extends SpeedTestStep {
    public static final int PINGS = 3;
    public static final int TIMEOUT_MS = 2000;

    public final int testId;

    public SpeedTestStartStep(int testId, int serverCount, SpeedTestConfig config) {
        super(0, serverCount, config);
        this.testId = testId;
    }

    @Override
    public void start(final SpeedMeasurementResult result, Context context) {
        this.result = result;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (ServerConfig server : config.servers) {
                    long best = ping(server.url + "/latency");
                    for (int i = 1; i < PINGS && best >= 0; i++) {
                        long latency = ping(server.url + "/latency");
                        if (latency >= 0 && latency < best) {
                            best = latency;
                        }
                    }
                    if (best >= 0) {
                        result.latencyResults.put(server.name, best);
                        if (result.latency < 0 || best < result.latency) {
                            result.latency = best;
                        }
                    }
                }
                if (callback != null) {
                    if (result.latencyResults.isEmpty()) {
                        callback.onTestFailed(result);
                    } else {
                        callback.onTestComplete(result);
                    }
                }
            }
        });
        thread.setName("LATENCY-THREAD");
        addThread(thread);
        thread.start();
    }

    /**
     * Milliseconds until the server's answer arrived, or -1 when it did not answer in time.
     */
    public static long ping(String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            long start = System.currentTimeMillis();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            in = connection.getInputStream();
            in.read();
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? System.currentTimeMillis() - start : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            StreamUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
