/*
 * Returns telephony service state that ServiceStateMonitor, named by getMonitors as the only
 * dependency, is to gather. start does nothing. Both result methods call finish and hand back
 * static objects, so every instance shares the same state and per-manager map and sees later
 * changes to them.
 */
package com.raltatia.datacollection.measurements.base;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.DependencyProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.measurements.interfaces.PerManagerProvider;
import com.raltatia.datacollection.measurements.phonestate.Monitor;
import com.raltatia.datacollection.measurements.phonestate.ServiceStateMonitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServiceStateMeasurement extends Measurement implements DataProvider, DependencyProvider, PerManagerProvider {
    /**
     * Static and shared by all instances; getResult returns this very object, so callers see later
     * writes to it.
     */
    public static ServiceStateValues state = new ServiceStateValues();
    /**
     * One result per TelephonyManager; getResultsByManager returns this map itself.
     */
    public static final Map<TelephonyManager, MeasurementResult> cellStates = new HashMap<TelephonyManager, MeasurementResult>();

    public ServiceStateMeasurement() {

    }

    @Override
    public void start(MeasurementContext context) {

    }

    @Override
    public MeasurementResult getResult() {
        finish();
        return state;
    }

    @Override
    public Set<Monitor> getMonitors() {
        Set<Monitor> eventTypes = new HashSet<Monitor>();
        eventTypes.add(ServiceStateMonitor.ServiceStateMonitorHolder.INSTANCE);
        return eventTypes;
    }

    @Override
    public Map<TelephonyManager, MeasurementResult> getResultsByManager() {
        // finish runs here as well as in getResult, so a caller that uses both methods calls
        // finish twice.
        finish();
        return cellStates;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.SERVICE_STATE;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }
}
