package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.LocalPrefs;
import com.raltatia.datacollection.network.ThreadUtils;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.sending.MeasurementDispatcher;

/**
 * Records that the device boots or shuts down, runs the routine for it, and after a boot
 * schedules the upload again while the SDK is on.
 */
public class DeviceOnOffReceiver extends MonitorReceiver {
    @Override
    public String getReceiverName() {
        return "DeviceOnOffReceiver";
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void handleIntent(Intent intent) {
        boolean shutdown = Intent.ACTION_SHUTDOWN.equals(intent.getAction());
        LocalPrefs.LocalPrefsHolder.instance.getPreferences().edit()
                .putBoolean("is_device_shutting_down", shutdown).apply();
        if (!shutdown && !ThreadUtils.isDisabled()) {
            MeasurementDispatcher.scheduleNextSend(AppContextHolder.context);
        }
        RoutineService.trigger(shutdown ? ConnectionState.DEVICE_SHUTDOWN : ConnectionState.DEVICE_BOOT, null);
    }
}
