package com.raltatia.datacollection.executor;

import com.raltatia.datacollection.measurements.CallbackMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.Measurement;

/**
 * Takes a single {@link Measurement} and executes it. It attaches the detach callback
 * ({@link DetachTask}) which will help the measurement return control.
 */
public class MeasurementRunner implements Runnable {

    public final MeasurementContext measurement;

    public MeasurementRunner(MeasurementContext measurement) {
        this.measurement = measurement;
    }

    @Override
    public void run() {
        String msg = "[run] Thread name: " + Thread.currentThread().getName();
        MeasurementContext context = this.measurement;

        Measurement m = context.measurement;
        String label = context.label;
        context.measurement.getType();

        // let the measurement detach itself
        Measurement m1 = this.measurement.measurement;
        // Precondition: the measurement must be a CallbackMeasurement, or the cast throws before
        // start is reached.
        CallbackMeasurement eventLogger = (CallbackMeasurement) m1;
        // Attached before start so the measurement can detach itself while or after it runs.
        eventLogger.attach(new DetachTask(this, m1));

        // Runs on the thread that called run.
        m.start(context);
    }

}
