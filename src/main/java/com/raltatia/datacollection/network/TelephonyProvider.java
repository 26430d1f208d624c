package com.raltatia.datacollection.network;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.deviceinfo.DeviceInfo;

import java.util.List;

/**
 * Gives the TelephonyManagers of the device's SIMs.
 */
public abstract class TelephonyProvider {
    public abstract List<TelephonyManager> getTelephonyManagers(Context context);

    public abstract SubscriptionManager getSubscriptionManager(Context context);

    public abstract SubscriptionInfo getActiveSubscription(Context context, TelephonyManager telephonyManager);

    /**
     * The default SIM's manager, as DeviceInfo looks it up; null for a null context.
     */
    public TelephonyManager getDefaultTelephonyManager(Context context) {
        return DeviceInfo.getInstance().getTelephonyManager(context);
    }
}
