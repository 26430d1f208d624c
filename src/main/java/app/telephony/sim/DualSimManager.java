/*
 * Tracks the device's SIM subscriptions and whether more than one SIM is present, refreshing on
 * every service update and screen-on event it registers for at construction. updateSubscriptions
 * branches by API level: at 21 it only infers dualSim from the network operator name; above 21 it
 * reads the SIM count and, when dual, rebuilds the list from the active SubscriptionInfo entries
 * and flags the default voice, SMS and data SIMs. The lookups and hasService scan the latest list,
 * and appendTo serializes a summary. The list is tagged through CoreMediator only when a rebuild
 * differs from the previous one.
 */
package app.telephony.sim;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import app.cell.CellRecord;
import app.core.CoreMediator;
import app.event.monitor.DisplayStateListener;
import app.event.monitor.DisplayStateObservable;
import app.event.monitor.ServiceListener;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.system.api.SubscriptionProvider;
import app.system.api.TelephonyProvider;

import java.util.ArrayList;
import java.util.List;

public class DualSimManager implements ServiceListener, DisplayStateListener {

    /**
     * Static, and overwritten by every constructor; while it is -1, before any instance exists,
     * updateSubscriptions returns early and isDualSimCapable returns false.
     */
    private static int apiLevel = -1;
    private boolean dualSim = false;
    private String operator = "";
    /**
     * Cleared and refilled in place by updateSubscriptions and returned directly by
     * getSubscriptions, so holders of the reference see later rebuilds.
     */
    private List<IccSubscription> subscriptions = new ArrayList<>();
    /**
     * Null until the first non-empty rebuild, so that rebuild always logs, because isSameList
     * returns false on null.
     */
    private List<IccSubscription> previousSubscriptions = null;

    public DualSimManager() {
        apiLevel = DeviceInfo.getSdkVersion();
        // Registers this instance in both listener roles; onUpdate and onDisplayStateOn each
        // rebuild the subscriptions.
        CoreMediator.getInstance().getRequestCache().addListener((ServiceListener) this);
        CoreMediator.getInstance().getRequestCache().addListener((DisplayStateListener) this);
    }

    /**
     * Sets one "SubInf" tag per subscription using describe, which is format at index 0.
     */
    private void logSubscriptions() {
        if (null == subscriptions) {
            return;
        }
        for (IccSubscription s : subscriptions) {
            CoreMediator.getInstance().setTag("SubInf", s.describe());
        }
    }

    public boolean isDualSim() {
        return dualSim;
    }

    /**
     * Requires an API level above 21; on API 21 dualSim can be true from the operator-name check,
     * yet this still returns false.
     */
    public boolean isDualSimCapable() {
        return apiLevel > 21 && dualSim;
    }

    public List<IccSubscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Returns the first subscription flagged as data default, or null when the list is empty or
     * none is flagged; the voice and SMS getters below scan the same way.
     */
    public SimSubscription getDataSubscription() {
        if (null == subscriptions || subscriptions.isEmpty()) {
            return null;
        }
        for (SimSubscription s : subscriptions) {
            if (s.isDataDefault()) {
                return s;
            }
        }
        return null;
    }

    public SimSubscription getVoiceSubscription() {
        if (null == subscriptions || subscriptions.isEmpty()) {
            return null;
        }
        for (SimSubscription s : subscriptions) {
            if (s.isVoiceDefault()) {
                return s;
            }
        }
        return null;
    }

    public SimSubscription getSmsSubscription() {
        if (null == subscriptions || subscriptions.isEmpty()) {
            return null;
        }
        for (SimSubscription s : subscriptions) {
            if (s.isSmsDefault()) {
                return s;
            }
        }
        return null;
    }

    public void reportSubscriptions() {
        logSubscriptions();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public synchronized void updateSubscriptions() {
        // Levels 20 and below return at once, so dualSim, operator and the list keep their
        // previous values.
        if (apiLevel <= 20) {
            return;
        }
        try {
            // On API 21, dual SIM is inferred from a non-empty network operator name other than
            // "unknown" (any case). The subscription list is left untouched.
            if (apiLevel == 21) {
                TelephonyProvider provider = DeviceInfo.getTelephonyProvider();
                operator = provider.getNetworkOperatorName();
                dualSim = operator != null && operator.length() > 0 && !operator.toLowerCase().equals("unknown");
            }
            if (apiLevel > 21) {
                SubscriptionProvider provider = DeviceInfo.getSubscriptionProvider();
                operator = provider.getSimOperator();
                // On a single-SIM device dualSim becomes false, but the existing list is not
                // cleared.
                dualSim = provider.getSimCount() > 1;
                if (dualSim) {
                    // Each subscription is flagged by comparing its subscriptionId with the
                    // default voice, SMS and data subscriptions.
                    int deviceVoiceSubscription = apiLevel > 23 ? SubscriptionManager.getDefaultVoiceSubscriptionId() : SubscriptionManager.INVALID_SUBSCRIPTION_ID;
                    int deviceSmsSubscription = SubscriptionManager.getDefaultSmsSubscriptionId();
                    int deviceDataSubscription = apiLevel > 23 ? SubscriptionManager.getDefaultDataSubscriptionId() : SubscriptionManager.INVALID_SUBSCRIPTION_ID;
                    List<SubscriptionInfo> subscriptionInfoList = provider.getActiveSubscriptionInfoList();
                    // A null or empty active list leaves both subscriptions and
                    // previousSubscriptions untouched.
                    if (subscriptionInfoList != null && !subscriptionInfoList.isEmpty()) {
                        subscriptions.clear();
                        // Every entry from one rebuild shares this one timestamp.
                        long timestamp = Clock.now();
                        // Passed to fillSubscription to decide whether the full device id and
                        // subscriber id are stored.
                        boolean approveIdCollect = CoreMediator.isUserOnlyMode();
                        for (SubscriptionInfo si : subscriptionInfoList) {
                            SimSubscription s = new IccSubscription(si, timestamp);
                            s.dataDefault = s.subscriptionId == deviceDataSubscription;
                            s.voiceDefault = s.subscriptionId == deviceVoiceSubscription;
                            s.smsDefault = s.subscriptionId == deviceSmsSubscription;
                            fillSubscription(s, approveIdCollect);
                            fillIccId(s);
                            subscriptions.add((IccSubscription) s);
                        }
                        // IccSubscription.equals includes the default flags, so moving the data,
                        // voice or SMS default to another SIM also triggers logging.
                        if (!isSameList(previousSubscriptions, subscriptions)) {
                            logSubscriptions();
                        }
                        // Takes a copy, because subscriptions is cleared and refilled in place on
                        // the next call.
                        previousSubscriptions = new ArrayList<>(subscriptions);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so listener callbacks do not propagate them.
            CoreMediator.logException(e);
        }
    }

    @Override
    public void onUpdate() {
        updateSubscriptions();
    }

    /**
     * True if any subscription holds the default for the requested service; ServiceResolver treats
     * false as meaning voice or SMS goes to every matching SIM.
     */
    public boolean hasService(CellRecord.ServiceType networkType) {
        if (!subscriptions.isEmpty()) {
            for (SimSubscription subscription : subscriptions) {
                if (networkType == CellRecord.ServiceType.DATA && subscription.isDataDefault()) {
                    return true;
                }
                if (networkType == CellRecord.ServiceType.VOICE && subscription.isVoiceDefault()) {
                    return true;
                }
                if (networkType == CellRecord.ServiceType.SMS && subscription.isSmsDefault()) {
                    return true;
                }
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void fillSubscription(SimSubscription simSubscription, boolean allowFillIdentifiers) {
        try {
            // Runs only above API 22; otherwise deviceIdPrefix, deviceId and simId keep their
            // empty defaults.
            if (apiLevel > 22) {
                TelephonyProvider simManager = DeviceInfo.getTelephonyProvider();
                if (simManager != null) {
                    String deviceIdShort = simManager.getDeviceIdForSlot(simSubscription.simSlot);
                    // Stores the first eight characters as a prefix; a null or empty id gives an
                    // empty prefix.
                    simSubscription.deviceIdPrefix = deviceIdShort != null && deviceIdShort.length() > 0 ? deviceIdShort.substring(0, 8) : "";
                    // The full identifiers are stored only when the caller's flag allows it; the
                    // prefix is stored either way.
                    if (allowFillIdentifiers) {
                        simSubscription.deviceId = deviceIdShort;
                        simSubscription.simId = simManager.getSubscriberIdForSubscription(simSubscription.subscriptionId);
                    }
                }
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    // stores the id without its last six characters
    private void fillIccId(SimSubscription simSubscription) {
        try {
            TelephonyProvider simManager = DeviceInfo.getTelephonyProvider();
            if (simManager != null) {
                String simCardId = simManager.getSubscriberIdForSubscription(simSubscription.subscriptionId);
                // An id of six characters or fewer leaves iccIdTrimmed empty; a 20-character id
                // keeps its first 14.
                if (simCardId != null && simCardId.length() > 6) {
                    simSubscription.iccIdTrimmed = simCardId.substring(0, simCardId.length() - 6);
                }
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Writes brace-delimited fields: format version 1, dualSim as 1 or 0, the operator string,
     * then one format(i) block per subscription, only when dualSim is set and the list is
     * non-empty. For example, a single SIM with operator X gives dualSIMInf{v{1}ds{0}dst{X}}.
     */
    public void appendTo(StringBuilder out) {
        if (null == out) {
            return;
        }
        out.append("dualSIMInf{");
        {
            out.append("v{");
            out.append(1);
            out.append("}");

            out.append("ds{");
            out.append(dualSim ? 1 : 0);
            out.append("}");

            out.append("dst{");
            out.append(operator);
            out.append("}");

            if (dualSim && !subscriptions.isEmpty()) {
                for (int i = 0; i < subscriptions.size(); i++) {
                    SimSubscription subscription = subscriptions.get(i);
                    out.append(subscription.format(i));
                }
            }
        }
        out.append("}");
    }

    @Override
    public void onDisplayStateOn(DisplayStateObservable.DisplayState state) {
        updateSubscriptions();
    }

    @Override
    public void onDisplayStateOff(DisplayStateObservable.DisplayState state) {
    }

    /**
     * Returns false if either list is null; otherwise equal size plus containsAll, so the same
     * entries in a different order count as the same.
     */
    private boolean isSameList(List<IccSubscription> arrSubscription, List<IccSubscription> subscriptions) {
        if (null == subscriptions || null == arrSubscription) {
            return false;
        }
        return subscriptions.size() == arrSubscription.size() && subscriptions.containsAll(arrSubscription);
    }
}
