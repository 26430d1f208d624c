package com.raltatia.datacollection.measurements.speedtest;

/**
 * The stages of a speed test, in run order. A stage in which a step failed is marked failed until
 * the next run resets the marks.
 */
public enum SpeedTestState {
    NOT_STARTED,
    PING_RUNNING,
    DL_PREPARING,
    DL_STARTED,
    DL_RUNNING,
    UL_PREPARING,
    UL_STARTED,
    UL_RUNNING,
    JUST_COMPLETED,
    ALREADY_COMPLETED;

    public volatile boolean failed;

    /**
     * The following stage; the last stays where it is.
     */
    public SpeedTestState next() {
        SpeedTestState[] states = values();
        return states[Math.min(ordinal() + 1, states.length - 1)];
    }

    public void setFailed() {
        failed = true;
    }

    public static void reset() {
        for (SpeedTestState state : values()) {
            state.failed = false;
        }
    }
}
