package com.ixvoza.netperform.data;

/**
 * One battery state of the data API: time, level of scale and charging status.
 */
public class BatteryUsageInfo {

    private long timestamp;
    private int level;
    private int status;
    private int scale;

    public BatteryUsageInfo setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public BatteryUsageInfo setLevel(int level) {
        this.level = level;
        return this;
    }

    public BatteryUsageInfo setStatus(int status) {
        this.status = status;
        return this;
    }

    public BatteryUsageInfo setScale(int scale) {
        this.scale = scale;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLevel() {
        return level;
    }

    public int getStatus() {
        return status;
    }

    public int getScale() {
        return scale;
    }
}
