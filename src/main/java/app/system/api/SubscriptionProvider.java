/*
 * Abstracts subscription and SIM queries: the active subscription list, a listener for
 * subscription changes, SIM and phone counts, the current slot and subscription ids, and the SIM
 * operator.
 */
package app.system.api;

import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

public interface SubscriptionProvider {
    List<SubscriptionInfo> getActiveSubscriptionInfoList();

    void addSubscriptionsListener(SubscriptionManager.OnSubscriptionsChangedListener listener);

    int getSimCount();

    void removeSubscriptionsListener(SubscriptionManager.OnSubscriptionsChangedListener listener);

    int getSlotIndex();

    int getSubscriptionId();

    int getPhoneCount();

    String getSimOperator();
}
