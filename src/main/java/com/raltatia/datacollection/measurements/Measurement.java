package com.raltatia.datacollection.measurements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of every measurement: {@link #start} begins it, the result is read after
 * {@link #getTimeRequired()} ms, and {@link #finish()} lets the attached runners go.
 */
public abstract class Measurement implements CallbackMeasurement {
    public final List<DetachCallback> callbacks = new CopyOnWriteArrayList<>();

    public abstract void start(MeasurementContext context);

    public abstract MeasurementType getType();

    /**
     * Milliseconds the measurement needs after start before its result is read.
     */
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void attach(DetachCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void detach(DetachCallback callback) {
        callbacks.remove(callback);
    }

    public void finish() {
        for (DetachCallback callback : callbacks) {
            callback.detach();
        }
    }
}
