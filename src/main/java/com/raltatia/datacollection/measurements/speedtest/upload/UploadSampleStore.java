package com.raltatia.datacollection.measurements.speedtest.upload;

import java.util.Random;

/**
 * The random bytes the upload threads send, and the report of a thread that ended on an error.
 */
public class UploadSampleStore {
    public UploadStep step;
    public byte[] sample = new byte[0];

    /**
     * Random bytes of the given size, made once and shared by every upload thread.
     */
    public synchronized byte[] sample(int size) {
        if (sample.length != size) {
            sample = new byte[size];
            new Random().nextBytes(sample);
        }
        return sample;
    }

    /**
     * Logs the error with the step's events; the step finishes once its threads have ended.
     */
    public void report(Exception e, long elapsed) {
        step.resultStore.logException(e, elapsed);
        UploadStep.scheduleFinish(step);
    }
}
