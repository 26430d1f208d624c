package com.raltatia.datacollection.measurements.speedtest;

/**
 * Told when a test (a speed test or a video session) has finished.
 */
public interface SpeedTestListener2 {
    void onFinished();
}
