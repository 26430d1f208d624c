package app.event.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import app.core.CoreMediator;
import app.core.power.IdleState;
import app.core.power.PowerSaveState;
import app.platform.services.DeviceInfo;
import app.system.api.PowerProvider;
import com.tm.netperform.Logger;

/**
 * Implementation to send power information if observers are connected
 *
 */
public class PowerStateReceiver extends BroadcastMonitor<PowerStateListener> {
    /**
     * Interface for power information
     */
    private PowerProvider powerInfo;

    /**
     * Instantiate power state receiver to collect power information from the framework
     *
     * @param context the context
     */
    PowerStateReceiver(Context context) {
        super(context);
        // The provider may be null. Every update method checks it before reading.
        powerInfo = DeviceInfo.getPowerProvider();
    }

    /**
     * Check if power save mode is active
     */
    private void updatePowerSaveState() {
        // Power save state is read only on Lollipop and later. Otherwise, or without a provider,
        // no notification is sent.
        if(powerInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (powerInfo.isPowerSaveMode())
                notifyPowerSaveChanged(PowerSaveState.ACTIVE);
            else
                notifyPowerSaveChanged(PowerSaveState.INACTIVE);
        }
    }

    /**
     * Check if SDK version allows to get power information from the framework
     */
    private void updateIdleState() {
        // Doze state needs API 23. Doze on is reported as IdleState.ACTIVE and off as INACTIVE.
        if(powerInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (powerInfo.isDeviceIdleMode())
                notifyIdleModeChanged(IdleState.ACTIVE);
            else
                notifyIdleModeChanged(IdleState.INACTIVE);
        }
    }

    /**
     * Check if the device is idle or low power mode is on
     */
    private void updateLightIdleState() {
        // Light idle needs API 24. Low power mode on maps to ACTIVE and off to INACTIVE.
        if (powerInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (powerInfo.isLowPowerMode()) {
                notifyIdleModeChanged(IdleState.ACTIVE);
            } else {
                notifyIdleModeChanged(IdleState.INACTIVE);
            }
        }
    }

    /**
     * Android's broadcast receiver for device power management events
     *
     * @param context the context
     * @param intent the intent that was sent by Android framework
     */
    @Override
    public void handleBroadcast(Context context, Intent intent) {
        if (intent == null)
            return;

        try {
            // The action checks are independent and at most one matches per intent. A null action
            // throws here, and the catch below logs it.
            if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                updateIdleState();
            }

            // Matched by its literal action string, which must stay equal to the one added to the
            // filter.
            if (intent.getAction().equals("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED")) {
                updateLightIdleState();
            }

            if (intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                updatePowerSaveState();
            }
        } catch (Exception ex) {
            // Logged, not rethrown, so a failed read does not escape the broadcast callback.
            CoreMediator.logException(ex);
        }
    }

    /**
     * Indicates no observers are connected - unregister receivers
     */
    @Override
    void onLastListenerRemoved() {
        Logger.log(tag, "Unregister ROPowerManagerChangedListener");

        unregisterReceiver();
    }

    /**
     * Observer is connected - register receiver for device idle and power save changes
     */
    @Override
    void onFirstListenerAdded() {
        Logger.log(tag, "Register ROPowerManagerChangedListener");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        // Must stay identical to the literal compared in handleBroadcast, or light idle changes are
        // never handled.
        intentFilter.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        registerReceiver(intentFilter);
    }

    /**
     * Notify power listeners that device idle mode has changed
     *
     * @param v the new mode
     */
    protected void notifyIdleModeChanged(IdleState v) {
        for(PowerStateListener listener : getListeners()) {
            listener.onIdleModeChanged(v);
        }
    }

    /**
     * Notify power listeners that power save mode has changed
     *
     * @param v the new mode
     */
    protected void notifyPowerSaveChanged(PowerSaveState v) {
        for(PowerStateListener listener : getListeners()) {
            listener.onPowerSaveChanged(v);
        }
    }
}
