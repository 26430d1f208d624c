package app.platform.services;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.system.api.SubscriptionProvider;

import java.util.List;

/**
 * {@link SubscriptionProvider} on the platform's SubscriptionManager (the default data SIM).
 */
@SuppressWarnings({"deprecation", "MissingPermission"})
class SubscriptionDataProvider implements SubscriptionProvider {

    private final SubscriptionManager manager;
    private final TelephonyManager telephony;

    SubscriptionDataProvider(Context context) {
        manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public List<SubscriptionInfo> getActiveSubscriptionInfoList() {
        return manager.getActiveSubscriptionInfoList();
    }

    @Override
    public void addSubscriptionsListener(SubscriptionManager.OnSubscriptionsChangedListener listener) {
        manager.addOnSubscriptionsChangedListener(listener);
    }

    @Override
    public int getSimCount() {
        return manager.getActiveSubscriptionInfoCount();
    }

    @Override
    public void removeSubscriptionsListener(SubscriptionManager.OnSubscriptionsChangedListener listener) {
        manager.removeOnSubscriptionsChangedListener(listener);
    }

    @Override
    public int getSlotIndex() {
        return SubscriptionManager.getSlotIndex(getSubscriptionId());
    }

    @Override
    public int getSubscriptionId() {
        return SubscriptionManager.getDefaultDataSubscriptionId();
    }

    @Override
    public int getPhoneCount() {
        return telephony.getPhoneCount();
    }

    @Override
    public String getSimOperator() {
        return telephony.getSimOperator();
    }
}
