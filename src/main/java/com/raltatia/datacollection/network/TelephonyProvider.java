package com.raltatia.datacollection.network;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Gives the TelephonyManagers of the device's SIMs.
 */
public abstract class TelephonyProvider {
    public abstract List<TelephonyManager> getTelephonyManagers(Context context);

    public abstract SubscriptionManager getSubscriptionManager(Context context);

    public abstract SubscriptionInfo getActiveSubscription(Context context, TelephonyManager telephonyManager);

    /**
     * The default SIM's manager; null for a null context.
     */
    public TelephonyManager getDefaultTelephonyManager(Context context) {
        return context != null
                ? (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)
                : null;
    }
}
