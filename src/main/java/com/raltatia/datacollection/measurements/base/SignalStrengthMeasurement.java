/*
 * Exposes signal readings kept in static storage shared by all instances: one default
 * SignalStrengthInfo and a map holding one info per TelephonyManager. getSignalInfo is the only
 * shown way entries are added. start does nothing, so results reflect whatever the shared objects
 * hold when read. Both result getters mark the measurement finished and return the shared objects
 * themselves, not copies.
 */
package com.raltatia.datacollection.measurements.base;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.phonestate.Monitor;
import com.raltatia.datacollection.measurements.phonestate.SignalStrengthMonitor;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.DependencyProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.measurements.interfaces.PerManagerProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SignalStrengthMeasurement extends Measurement
        implements DataProvider, DependencyProvider, PerManagerProvider {
    /**
     * Static and not final, so every instance returns this object, and reassigning it changes what
     * every getResult returns.
     */
    public static SignalStrengthInfo defaultSignalInfo = new SignalStrengthInfo();
    public static final Map<TelephonyManager, MeasurementResult> signalInfoByManager =
            new HashMap<>();

    /**
     * Creates and stores an info on the first lookup of a manager, so later calls with the same
     * manager return the same object.
     */
    public static SignalStrengthInfo getSignalInfo(TelephonyManager tm) {
        if (signalInfoByManager.containsKey(tm)) {
            return (SignalStrengthInfo) signalInfoByManager.get(tm);
        }

        SignalStrengthInfo info = new SignalStrengthInfo();
        signalInfoByManager.put(tm, info);
        return info;
    }

    @Override
    public Set<Monitor> getMonitors() {
        // Builds a new set on each call holding the signal-strength monitor singleton.
        Set<Monitor> monitors = new HashSet<>();
        monitors.add(SignalStrengthMonitor.SignalStrengthMonitorHolder.INSTANCE);

        return monitors;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.SIGNAL_STRENGTH;
    }

    @Override
    public Map<TelephonyManager, MeasurementResult> getResultsByManager() {
        // finish runs here too, so fetching the per-manager results also ends the measurement.
        finish();

        return signalInfoByManager;
    }

    @Override
    public MeasurementResult getResult() {
        finish();

        return defaultSignalInfo;
    }

    @Override
    public void start(MeasurementContext measurementContext) {
        // no-op
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

}
