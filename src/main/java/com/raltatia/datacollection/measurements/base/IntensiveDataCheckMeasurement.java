package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

/**
 * Creates only an empty IntensiveDataTransferResult. The transfer state is read from a shared flag
 * each time getState is called, not captured here.
 */
public class IntensiveDataCheckMeasurement extends Measurement implements DataProvider {
    public IntensiveDataTransferResult result = null;

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public MeasurementResult getResult() {
        finish();
        IntensiveDataTransferResult intensiveDataTransferResult = this.result;
        // null until start has run.
        return intensiveDataTransferResult;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CHECK_INTENSIVE_DATA_TRANSFER;
    }

    @Override
    public void start(MeasurementContext measurementContext) {
        String message = "perform() called with: instruction = [" + measurementContext + "]";
        this.result = new IntensiveDataTransferResult();
    }
}
