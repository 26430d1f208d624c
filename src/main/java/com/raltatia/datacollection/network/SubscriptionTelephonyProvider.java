/*
 * Finds the telephony managers and subscription info for the device's active SIMs.
 * getTelephonyManagers starts with the default manager and adds one for each active subscription
 * that does not look like the default SIM. getActiveSubscription finds the subscription that
 * matches a given manager. On API 29 and above, SIMs are matched through the readings compared in
 * isSameSim; below that, by subscriber ID or SIM serial number. A missing manager, missing
 * phone-state access, or an empty subscription list ends each search early with whatever has been
 * found so far.
 */
package com.raltatia.datacollection.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.CellDataContext;
import com.raltatia.datacollection.device.DeviceCapabilities;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionTelephonyProvider extends TelephonyProvider {
    public final DeviceCapabilities settings;
    public final CellDataContext cellDataContext;

    public SubscriptionTelephonyProvider(DeviceCapabilities settings, CellDataContext cellDataContext) {
        this.settings = settings;
        this.cellDataContext = cellDataContext;
    }

    @Override
    @SuppressLint("MissingPermission")
    public List<TelephonyManager> getTelephonyManagers(Context context) {
        TelephonyManager defaultManager = getDefaultTelephonyManager(context);
        if (defaultManager == null) {
            return new ArrayList<>();
        }

        String defaultManagerSubscriptionId = null;
        List<TelephonyManager> managers = new ArrayList<>();
        managers.add(defaultManager);

        // Without phone-state access only the default manager is returned, so once a default
        // exists the list always has at least one entry.
        if (!settings.canReadPhoneState()) {
            return managers;
        }

        // Below API 29, the default's subscriber ID is what filters out duplicates. If it is null
        // or empty that filter cannot work, so only the default is returned.
        if (Build.VERSION.SDK_INT < 29) {
            defaultManagerSubscriptionId = defaultManager.getSubscriberId();
            if (defaultManagerSubscriptionId == null || defaultManagerSubscriptionId.isEmpty()) {
                return managers;
            }
        }

        SubscriptionManager subscriptionManager = getSubscriptionManager(context);
        if (subscriptionManager == null) {
            return managers;
        }

        List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
        if (subscriptionInfos == null || subscriptionInfos.isEmpty()) {
            return managers;
        }

        for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {
            TelephonyManager manager = null;

            if (subscriptionInfo != null) {
                // Null entries in the subscription list are skipped.
                manager = defaultManager.createForSubscriptionId(subscriptionInfo.getSubscriptionId());
            }

            if (manager == null) {
                continue;
            }

            // The default SIM also appears among the active subscriptions and is filtered out here
            // so it is not listed twice. On API 29 and above this depends on isSameSim, which also
            // drops a different SIM whose readings all happen to match.
            if (Build.VERSION.SDK_INT >= 29) {
                if (!isSameSim(defaultManager, manager)) {
                    managers.add(manager);
                }
            } else {
                // defaultManagerSubscriptionId is non-null here, because the API check above
                // returned early when it was null or empty.
                if (!defaultManagerSubscriptionId.equals(manager.getSubscriberId())) {
                    managers.add(manager);
                }
            }
        }

        return managers;
    }

    @Override
    public SubscriptionManager getSubscriptionManager(Context context) {
        return (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

    @Override
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public SubscriptionInfo getActiveSubscription(Context context, TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return null;
        }

        if (!settings.canReadPhoneState()) {
            return null;
        }

        SubscriptionManager subscriptionManager = getSubscriptionManager(context);
        if (subscriptionManager == null) {
            return null;
        }

        List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
        if (subscriptionInfoList == null) {
            return null;
        }

        // Returns the first subscription that matches the given manager, or null if none does.
        for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
            if (Build.VERSION.SDK_INT >= 29) {
                TelephonyManager regionMatchManager = null;

                if (subscriptionInfo != null) {
                    regionMatchManager = telephonyManager.createForSubscriptionId(subscriptionInfo.getSubscriptionId());
                }

                if (regionMatchManager == null) {
                    continue;
                }

                if (!isSameSim(telephonyManager, regionMatchManager)) {
                    continue;
                }
            } else {
                // Below API 29, the manager's SIM serial number is matched against the
                // subscription's ICCID. A null serial skips every entry, so the method returns
                // null.
                String simSerialNumber = telephonyManager.getSimSerialNumber();

                if (simSerialNumber == null || !simSerialNumber.equals(subscriptionInfo.getIccId())) {
                    continue;
                }
            }

            return subscriptionInfo;
        }

        return null;
    }


    @SuppressLint("MissingPermission")
    public boolean isSameSim(TelephonyManager defaultManager, TelephonyManager secondarySimManager) {
        if (!defaultManager.getSimCountryIso().equals(secondarySimManager.getSimCountryIso())) {
            return false;
        }

        if (!defaultManager.getSimOperator().equals(secondarySimManager.getSimOperator())) {
            return false;
        }

        if (!defaultManager.getSimOperatorName().equals(secondarySimManager.getSimOperatorName())) {
            return false;
        }

        if (defaultManager.getDataActivity() != secondarySimManager.getDataActivity()) {
            return false;
        }

        if (defaultManager.getSimState() != secondarySimManager.getSimState()) {
            return false;
        }

        if (defaultManager.getDataNetworkType() != secondarySimManager.getDataNetworkType()) {
            return false;
        }

        if (defaultManager.getDataState() != secondarySimManager.getDataState()) {
            return false;
        }

        if (!defaultManager.getNetworkCountryIso().equals(secondarySimManager.getNetworkCountryIso())) {
            return false;
        }

        if (!defaultManager.getNetworkOperator().equals(secondarySimManager.getNetworkOperator())) {
            return false;
        }

        if (defaultManager.getNetworkType() != secondarySimManager.getNetworkType()) {
            return false;
        }

        return defaultManager.getVoiceNetworkType() == secondarySimManager.getVoiceNetworkType();
    }

    /**
     * Holder idiom: the shared provider is built on first access from the shared
     * DeviceCapabilities instance and a new CellDataContext.
     */
    public static final class Holder {
        public static final SubscriptionTelephonyProvider INSTANCE = new SubscriptionTelephonyProvider(
                DeviceCapabilities.LocationAvailabilityHolder.INSTANCE, new CellDataContext());
    }
}
