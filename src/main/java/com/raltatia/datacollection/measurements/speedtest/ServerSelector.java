package com.raltatia.datacollection.measurements.speedtest;

import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.configurations.ServerConfig;
import com.raltatia.datacollection.configurations.SpeedTestConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Picks the server with the lowest measured latency. Without any latency the status is UNKNOWN;
 * when even the best server answers slower than MAX_LATENCY_MS it is MAX_LATENCY_THRESHOLD.
 */
public class ServerSelector {
    public static final long MAX_LATENCY_MS = 1000;

    public final SpeedTestConfig config;
    public final List<String> serverNames = new ArrayList<>();
    public final Random random = new Random();
    public ConfigurationManager.ServerStatus serverStatus = ConfigurationManager.ServerStatus.UNKNOWN;
    public String serverName = "invalid-server-name";

    public ServerSelector(SpeedTestConfig config, Map<String, Long> latencyResults) {
        this.config = config;
        long best = Long.MAX_VALUE;
        for (ServerConfig server : config.servers) {
            serverNames.add(server.name);
            Long latency = latencyResults.get(server.name);
            if (latency != null && latency < best) {
                best = latency;
                serverName = server.name;
            }
        }
        if (best != Long.MAX_VALUE) {
            serverStatus = best > MAX_LATENCY_MS
                    ? ConfigurationManager.ServerStatus.MAX_LATENCY_THRESHOLD
                    : ConfigurationManager.ServerStatus.OK;
        }
    }

    /**
     * The first configured server of the list, the default when latency cannot decide.
     */
    public String selectServer(List<String> names) {
        return names.isEmpty() ? "invalid-server-name" : names.get(0);
    }

    /**
     * The named server's endpoint for the transfer, e.g. "http://127.0.0.1:8081/download"; empty
     * for a name that is not configured.
     */
    public String buildUrl(String name, SpeedTestStep.Type type) {
        for (ServerConfig server : config.servers) {
            if (server.name.equals(name)) {
                return server.url + (type == SpeedTestStep.Type.DOWNLOAD ? "/download" : "/upload");
            }
        }
        return "";
    }
}
