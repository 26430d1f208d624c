package com.raltatia.datacollection.measurements.speedtest;

/**
 * Told the result so far and the stage whenever a speed test moves on.
 */
public interface SpeedTestProgressListener {
    void onProgress(SpeedMeasurementResult result, SpeedTestState state);
}
