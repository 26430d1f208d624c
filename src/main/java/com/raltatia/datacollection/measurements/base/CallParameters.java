package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.device.DeviceCapabilities;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.SubscriptionTelephonyProvider;

/**
 * The parameters of a call on the default SIM when it is recorded: the call state
 * (TelephonyManager CALL_STATE_*), the voice network type (with the phone-state permission) and
 * the latest signal strength that the signal monitor received.
 */
public class CallParameters implements MeasurementResult {

    public static CallParameters getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        TelephonyManager telephonyManager = SubscriptionTelephonyProvider.Holder.INSTANCE
                .getDefaultTelephonyManager(AppContextHolder.context);
        boolean canRead = DeviceCapabilities.LocationAvailabilityHolder.INSTANCE.canReadPhoneState();
        ContentValuesHelper.put(values, "CALL_STATE", telephonyManager != null ? telephonyManager.getCallState() : null);
        ContentValuesHelper.put(values, "CALL_NETWORK_TYPE",
                telephonyManager != null && canRead ? telephonyManager.getVoiceNetworkType() : null);
        return SignalStrengthMeasurement.defaultSignalInfo.toContentValues(values);
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    public static final class Holder {
        public static final CallParameters INSTANCE = new CallParameters();
    }
}
