package com.raltatia.datacollection.routines;

import android.content.ContentValues;

import com.raltatia.datacollection.executor.MeasurementRunner;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.DependencyProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.measurements.phonestate.Monitor;
import com.raltatia.datacollection.measurements.speedtest.SpeedTest2;
import com.raltatia.datacollection.network.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the routine: starts every registered measurement (and the monitors it depends on), waits the longest time one of them needs,
 * then stores their results in the measurement database.
 */
public class RoutineManager {
    public final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Runs the routine unless one is running; returns the number of results stored, or -1 when
     * a routine was running and this one did not run.
     */
    public int run(String trigger) {
        if (!running.compareAndSet(false, true)) {
            return -1;
        }
        int stored = 0;
        try {
            List<MeasurementContext> runs = new ArrayList<>();
            int timeRequired = 0;
            for (MeasurementType type : MeasurementType.values()) {
                Measurement measurement = type.getMeasurement();
                if (measurement == null || type == MeasurementType.EMPTY || type == MeasurementType.CORE) {
                    continue;
                }
                // a routine that a location event triggered takes no new fix, so it raises no
                // location event of its own
                if (type == MeasurementType.LOCATION && trigger.contains("LOCATION")) {
                    continue;
                }
                if (type == MeasurementType.SPEED && !((SpeedTest2) measurement).isEnabled(trigger)) {
                    continue;
                }
                if (measurement instanceof DependencyProvider) {
                    for (Monitor monitor : ((DependencyProvider) measurement).getMonitors()) {
                        monitor.start();
                    }
                }
                MeasurementContext context = new MeasurementContext(trigger, type, true);
                context.measurement = measurement;
                new MeasurementRunner(context).run();
                runs.add(context);
                timeRequired = Math.max(timeRequired, measurement.getTimeRequired());
            }
            ThreadUtils.sleep(timeRequired);
            for (MeasurementContext context : runs) {
                // the location measurement reads its result itself (timer or recent fix), and each
                // reading raises its location events, so its result is taken as it stands
                MeasurementResult result = context.measurement instanceof LocationMeasurement
                        ? ((LocationMeasurement) context.measurement).locationState
                        : ((DataProvider) context.measurement).getResult();
                if (result != null && context.shouldStore) {
                    MeasurementDatabase.getInstance().store(context, context.measurement.getType(),
                            result.toContentValues(new ContentValues()));
                    stored++;
                }
            }
        } finally {
            running.set(false);
        }
        return stored;
    }

    /**
     * Stops the monitors and drops the measurements' state so the next routine starts afresh.
     */
    public void reset() {
        for (MeasurementType type : MeasurementType.values()) {
            if (type.measurement instanceof DependencyProvider) {
                for (Monitor monitor : ((DependencyProvider) type.measurement).getMonitors()) {
                    monitor.stop();
                }
            }
            type.measurement = null;
        }
        running.set(false);
    }

    public static final class RoutineManagerHolder {
        public static final RoutineManager instance = new RoutineManager();
    }
}
