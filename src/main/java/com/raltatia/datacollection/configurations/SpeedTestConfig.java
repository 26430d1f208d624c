package com.raltatia.datacollection.configurations;

import java.util.List;

/**
 * The speed test's settings: its servers, and per run the bytes to move and the threads to use
 * (manual runs move more than those a routine starts).
 */
public class SpeedTestConfig {
    public int testId;
    public List<ServerConfig> servers;
    public int manualDownloadSize = 10 * 1024 * 1024;
    public int autoDownloadSize = 2 * 1024 * 1024;
    public int manualUploadSize = 5 * 1024 * 1024;
    public int autoUploadSize = 1024 * 1024;
    public int downloadThreadCount = 3;
    public int uploadThreadCount = 2;

    public static SpeedTestConfig fromConfig(Configuration configuration) {
        SpeedTestConfig config = new SpeedTestConfig();
        config.testId = configuration.getConfigRevision();
        config.servers = ServerConfig.parse(configuration.speedTestServers);
        return config;
    }
}
