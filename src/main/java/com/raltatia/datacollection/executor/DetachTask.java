/*
 * Callback object handed to a measurement; calling detach() passes this same object back to that
 * measurement's own detach method.
 */
package com.raltatia.datacollection.executor;

import com.raltatia.datacollection.measurements.CallbackMeasurement;
import com.raltatia.datacollection.measurements.DetachCallback;
import com.raltatia.datacollection.measurements.Measurement;

public class DetachTask implements DetachCallback {
    public final Measurement measurement;

    public DetachTask(MeasurementRunner runner, Measurement measurement) {
        this.measurement = measurement;
    }

    @Override
    public void detach() {
        // The cast throws ClassCastException unless the stored measurement is a
        // CallbackMeasurement.
        CallbackMeasurement callbackMeasurement = (CallbackMeasurement) measurement;
        callbackMeasurement.detach(this);
    }
}
