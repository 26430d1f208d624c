/*
 * Walks every sendable measurement type and hands each type's current result to the shared
 * MeasurementDispatcher in STANDARD mode, together with the current configuration values. The list
 * of types is built on the first pass and cached in SendingState. A volatile flag there is true
 * while the pass runs. SendingCoreReceiver and SendingCoreService both run this pass off the main
 * thread.
 */
package com.raltatia.datacollection.sending;

import android.database.sqlite.SQLiteException;

import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.configurations.ConfigurationValues;
import com.raltatia.datacollection.exceptions.ExceptionSaver;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.core.CoreMeasurement;
import com.raltatia.datacollection.measurements.core.CoreMeasurementResult;
import com.raltatia.datacollection.network.LocalPrefs;

import java.util.ArrayList;
import java.util.List;

public class MeasurementSender {

    public static void sendPendingMeasurements() {
        // sending stays true from here until the loop over all types completes.
        SendState.sending = true;

        if (SendState.pendingTypes == null) {
            SendState.pendingTypes = new ArrayList<>();
            for (MeasurementType type : MeasurementType.values()) {
                // Keeps only types whose measurement class is a CoreMeasurement, leaving out EMPTY
                // and DAILY.
                if (type != MeasurementType.EMPTY && type != MeasurementType.DAILY && CoreMeasurement.class
                        .isAssignableFrom(type.getMeasurementClass())) {
                    SendState.pendingTypes.add(type);
                }
            }
        }

        for (MeasurementType type : SendState.pendingTypes) {
            CoreMeasurement measurement = (CoreMeasurement) type.getMeasurement();

            // An SQLiteException at any step for one type is swallowed, so the remaining types are
            // still dispatched.
            try {
                // A new ExceptionSaver is attached to the shared dispatcher for each type, before
                // that type is dispatched.
                ExceptionSaver exceptionSaver = ExceptionSaver.create(LocalPrefs.LocalPrefsHolder.instance);
                MeasurementDispatcher dispatcherHolder = MeasurementDispatcher.DispatcherHolder.instance;

                dispatcherHolder.exceptionSaver = exceptionSaver;
                CoreMeasurementResult paramsHolder = (CoreMeasurementResult) measurement.getResult();
                MeasurementDispatcher.SendMode crisk = MeasurementDispatcher.SendMode.STANDARD;
                ConfigurationManager configManager = ConfigurationManager.getInstance();
                ConfigurationValues configValues = configManager.values;

                dispatcherHolder.dispatch(type, measurement, paramsHolder, crisk, configValues);
            } catch (SQLiteException sqle) {
            }
        }
        SendState.sending = false;
    }

    public static class SendState {
        /**
         * Built on the first pass and reused on every later pass.
         */
        public static List<MeasurementType> pendingTypes;
        public static volatile boolean sending;
    }
}
