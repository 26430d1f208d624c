package com.raltatia.datacollection.configurations;

import com.raltatia.datacollection.AppContextHolder;

public class ConfigurationManager {
    public Configuration config;
    public ConfigurationValues values;

    public ConfigurationManager() {
        setConfig(new Configuration(AppContextHolder.setting("raltatia_server_url")));
    }

    public static ConfigurationManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Configuration getConfig() {
        return config;
    }

    public void setConfig(Configuration config) {
        this.config = config;
        this.values = new ConfigurationValues(config);
    }

    public static final class InstanceHolder {
        public static final ConfigurationManager INSTANCE = new ConfigurationManager();
    }

    /**
     * How the speed test's server was chosen.
     */
    public enum ServerStatus {
        OK,
        MAX_LATENCY_THRESHOLD,
        UNKNOWN
    }
}
