package com.raltatia.datacollection.measurements;

/**
 * One run of a measurement: what triggered it, whether its result is stored, and when it began.
 */
public class MeasurementContext {
    public static MeasurementContext empty;

    public Measurement measurement;
    public final String label;
    public final String trigger;
    public final boolean shouldStore;
    public final long timestamp = System.currentTimeMillis();

    public MeasurementContext(String trigger, MeasurementType type, boolean shouldStore) {
        this.trigger = trigger;
        this.label = type.name();
        this.shouldStore = shouldStore;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return label;
    }
}
