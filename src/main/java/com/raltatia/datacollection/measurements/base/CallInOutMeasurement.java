/*
 * Reads whether a call is active on the default telephony manager and keeps one entry per
 * available manager. start builds a fresh CallState, rebuilds managerStates from the provider's
 * manager list, and then sets callActive from the default manager's call state. getResult marks
 * the measurement finished and returns that state. Both methods read the shared application
 * context through AppContextHolder.
 */
package com.raltatia.datacollection.measurements.base;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.measurements.interfaces.PerManagerProvider;
import com.raltatia.datacollection.network.SubscriptionTelephonyProvider;
import com.raltatia.datacollection.network.TelephonyProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides in/out-bound call info
 */
public class CallInOutMeasurement extends Measurement
        implements DataProvider, PerManagerProvider {
    public CallState callState;
    /**
     * Keyed by TelephonyManager instance, and cleared and refilled on each start.
     */
    public final Map<TelephonyManager, MeasurementResult> managerStates = new HashMap<>();

    /**
     * Marked transient, so Java serialization leaves it out.
     */
    public transient TelephonyProvider telephonyHelper = SubscriptionTelephonyProvider.Holder.INSTANCE;

    @Override
    public MeasurementType getType() {
        return MeasurementType.CALL_IN_OUT;
    }

    @Override
    public Map<TelephonyManager, MeasurementResult> getResultsByManager() {
        return managerStates;
    }

    @Override
    public MeasurementResult getResult() {
        // start never leaves callState null, so this fallback applies only when getResult runs
        // without a prior start while the map holds entries. In that case the default manager's
        // entry is cast to CallState.
        if (callState == null && !managerStates.isEmpty()) {
            TelephonyManager tm = telephonyHelper
                    .getDefaultTelephonyManager(AppContextHolder.context);
            callState = (CallState) managerStates.get(tm);
        }

        // finish runs before the return on every call, including repeated calls.
        finish();

        return callState;
    }

    @Override
    public void start(MeasurementContext measurementContext) {
        // A new object is made on each start, so results already returned to callers keep their
        // values.
        callState = new CallState();
        managerStates.clear();
        for (TelephonyManager tm : telephonyHelper
                .getTelephonyManagers(AppContextHolder.context)) {
            managerStates.put(tm, new PerManagerState(tm));
        }

        TelephonyManager tm = telephonyHelper
                .getDefaultTelephonyManager(AppContextHolder.context);
        // With no default manager, callActive stays null and getState reports EMPTY.
        if (tm != null) {
            int state = tm.getCallState();
            // Idle maps to false and off-hook or ringing to true; any other value leaves
            // callActive null.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                callState.callActive = false;
            }

            if (state == TelephonyManager.CALL_STATE_OFFHOOK || state
                    == TelephonyManager.CALL_STATE_RINGING) {
                callState.callActive = true;
            }
        }
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }
}
