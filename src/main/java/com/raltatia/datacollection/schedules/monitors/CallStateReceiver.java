package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.routines.RoutineService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Raises CALL_STARTED when a call rings or goes off hook and CALL_ENDED when the phone is idle
 * again, each running the routine that records the call with its parameters.
 */
public class CallStateReceiver extends MonitorReceiver {
    public static final AtomicBoolean callActive = new AtomicBoolean(false);

    @Override
    public String getReceiverName() {
        return "CallStateReceiver";
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void handleIntent(Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()) || state == null) {
            return;
        }
        boolean active = !TelephonyManager.EXTRA_STATE_IDLE.equals(state);
        if (callActive.getAndSet(active) != active) {
            RoutineService.trigger(active ? ConnectionState.CALL_STARTED : ConnectionState.CALL_ENDED, null);
        }
    }
}
