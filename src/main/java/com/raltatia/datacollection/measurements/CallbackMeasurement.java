package com.raltatia.datacollection.measurements;

/**
 * A measurement that a runner attaches to and that detaches the runner when it finishes.
 */
public interface CallbackMeasurement {
    void attach(DetachCallback callback);

    void detach(DetachCallback callback);
}
