/*
 * Measurement that returns the shared CallParameters object and declares a dependency on the
 * signal-strength monitor singleton. start only fetches CallParameters.getInstance(), so getResult
 * returns null if start has not run. getResult also calls finish before returning. The object is
 * returned as is, not copied.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.phonestate.Monitor;
import com.raltatia.datacollection.measurements.phonestate.SignalStrengthMonitor;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.DependencyProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

import java.util.HashSet;
import java.util.Set;

public class CallParametersMeasurement extends Measurement
        implements DataProvider, DependencyProvider {
    public CallParameters callParameters;

    @Override
    public Set<Monitor> getMonitors() {
        // Builds a new set on each call, so callers can change it without affecting other callers.
        Set<Monitor> monitors = new HashSet<>();
        monitors.add(SignalStrengthMonitor.SignalStrengthMonitorHolder.INSTANCE);

        return monitors;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CALL_PARAMETERS;
    }

    @Override
    public MeasurementResult getResult() {
        finish();

        return callParameters;
    }

    @Override
    public void start(MeasurementContext measurementContext) {
        callParameters = CallParameters.getInstance();
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }
}
