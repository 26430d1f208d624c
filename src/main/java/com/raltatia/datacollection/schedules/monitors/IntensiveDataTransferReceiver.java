package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.routines.RoutineService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Flags whether an intensive data transfer is going on: the app broadcasts {@link #ACTION_ON} when
 * one begins and {@link #ACTION_OFF} when it ends. Each change runs the routine for its event.
 */
public class IntensiveDataTransferReceiver extends MonitorReceiver {
    public static final String ACTION_ON = "com.raltatia.datacollection.INTENSIVE_DATA_TRANSFER_ON";
    public static final String ACTION_OFF = "com.raltatia.datacollection.INTENSIVE_DATA_TRANSFER_OFF";
    public static final AtomicBoolean intensiveTransferActive = new AtomicBoolean(false);

    @Override
    public String getReceiverName() {
        return "IntensiveDataTransferReceiver";
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void handleIntent(Intent intent) {
        boolean on = ACTION_ON.equals(intent.getAction());
        if (!on && !ACTION_OFF.equals(intent.getAction())) {
            return;
        }
        if (intensiveTransferActive.getAndSet(on) != on) {
            RoutineService.trigger(on ? ConnectionState.INTENSIVE_DATA_TRANSFER_ON
                    : ConnectionState.INTENSIVE_DATA_TRANSFER_OFF, null);
        }
    }
}
