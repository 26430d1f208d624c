package com.raltatia.datacollection.configurations;

import com.raltatia.datacollection.AppContextHolder;

/**
 * The SDK's settings: the upload server the app names, the rest at their defaults.
 */
public class Configuration {
    public final String serverUrl;

    /**
     * The speed-test servers, "name=url" pairs separated by commas (see ServerConfig.parse).
     */
    public String speedTestServers = AppContextHolder.setting("raltatia_speedtest_servers");

    public Configuration(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Base URL of the upload server, e.g. "http://127.0.0.1:8080".
     */
    public String getServerUrl() {
        return serverUrl;
    }

    public String getCohortId() {
        return "";
    }

    public String getConfigHash() {
        return "";
    }

    public int getReportConfigId() {
        return 0;
    }

    public int getConfigRevision() {
        return 0;
    }

    public boolean isCoreEnabled() {
        return true;
    }

    public boolean isSpeedCellEnabled() {
        return false;
    }

    public boolean isSpeedWifiEnabled() {
        return false;
    }

    public boolean isRandomOffsetEnabled() {
        return true;
    }

    /**
     * 2 opens the daily send window without an end; any other mode keeps it open 16 hours.
     */
    public int getSendingWindowMode() {
        return 0;
    }

    /**
     * Video session timeouts in ms: preparing, first frame, one stall, whole session.
     */
    public int getFirstVideoTimeout() {
        return 10000;
    }

    public int getSecondVideoTimeout() {
        return 10000;
    }

    public int getThirdVideoTimeout() {
        return 15000;
    }

    public int getFourthVideoTimeout() {
        return 60000;
    }

    public boolean isFiveGEnabled() {
        return true;
    }

    /**
     * Location through the fused location client (true) or through GoogleApiClient (false).
     */
    public boolean isFusedLocationEnabled() {
        return false;
    }

    /**
     * A fix younger than this (ms) counts as a recent location.
     */
    public long getRecentLocationThreshold() {
        return 30 * 60 * 1000L;
    }

    /**
     * A fix younger than this (ms) ends a location measurement at once.
     */
    public long getLocationMaxAge() {
        return 60 * 1000L;
    }

    public long getLocationInterval() {
        return 60 * 1000L;
    }

    public long getLocationFastestInterval() {
        return 10 * 1000L;
    }

    /**
     * 0 delivers each fix at once.
     */
    public long getLocationMaxWaitTime() {
        return 0;
    }

    public long getLocationExpiration() {
        return 60 * 1000L;
    }

    public int getLocationNumUpdates() {
        return 1;
    }
}
