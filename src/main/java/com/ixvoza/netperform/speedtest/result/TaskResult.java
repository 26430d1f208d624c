package com.ixvoza.netperform.speedtest.result;

import com.ixvoza.netperform.speedtest.SpeedTestEnvironment;

/**
 * Base class for the results of the different tasks of a speed test.
 */
public abstract class TaskResult {
    /**
     * Both environments stay null until set, and the getters return that null.
     */
    private SpeedTestEnvironment environmentEnd;
    private SpeedTestEnvironment environmentStart;
    /**
     * The timestamp defaults to 0 and valid to false until a producer sets them, so an untouched
     * result reads as invalid at epoch 0.
     */
    private long timestamp;
    private boolean valid;

    /**
     * Get the results of a data transfer task.
     *
     * @return Results, or {@code null} if this is no data transfer result.
     */
    public DataTransferResult getDataTransferResult() {
        // Each typed accessor returns this, cast to its subclass, or null. For the three shown
        // subclasses, exactly one of the three accessors is non-null.
        return this instanceof DataTransferResult ? (DataTransferResult)this : null;
    }

    /**
     * Get the environment at the end of the task.
     *
     * @return Environment or {@code null} if not available.
     */
    public SpeedTestEnvironment getEnvironmentEnd() {
        return environmentEnd;
    }

    /**
     * Get the environment at the begin of the task.
     *
     * @return Environment or {@code null} if not available.
     */
    public SpeedTestEnvironment getEnvironmentStart() {
        return environmentStart;
    }

    /**
     * Get the results of a ping task.
     *
     * @return Results, or {@code null} if this is no ping result.
     */
    public PingResult getPingResult() {
        return this instanceof PingResult ? (PingResult)this : null;
    }

    /**
     * Get the timestamp.
     *
     * @return Timestamp in ms since epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Get the results of a website task.
     *
     * @return Results, or {@code null} if this is no website result.
     */
    public WebsiteResult getWebsiteResult() {
        return this instanceof WebsiteResult ? (WebsiteResult)this : null;
    }

    /**
     * Get state.
     *
     * @return True if result is valid.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Set the environment at the end of the task.
     *
     * @param environment Environment.
     */
    public void setEnvironmentEnd(SpeedTestEnvironment environment) {
        environmentEnd = environment;
    }

    /**
     * Set the environment at the begin of the task.
     *
     * @param environment Environment.
     */
    public void setEnvironmentStart(SpeedTestEnvironment environment) {
        environmentStart = environment;
    }

    /**
     * Set the timestamp when the result was created.
     *
     * @param timestamp Timestamp in ms since epoch.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Set state.
     *
     * @param isValid Valid state.
     */
    public void setValid(boolean isValid) {
        this.valid = isValid;
    }
}
