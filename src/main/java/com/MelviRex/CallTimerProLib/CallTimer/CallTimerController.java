package com.MelviRex.CallTimerProLib.CallTimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hang-up mode 1: the call timer owns the hang-up. It ends the call, marks the network as the
 * timer's (networkOwner 0, so the redial waits for the connection), and while the airplane-mode
 * redial listens ("action_start_listening" to "action_stop_listening") it sends
 * "connection_detected" once the mobile connection is up.
 */
public class CallTimerController extends BroadcastReceiver {

    private static CallTimerController instance;

    private final Context context;
    /** 0: the timer cut the call; 1: the user's network, untouched. */
    public int networkOwner = 1;
    private boolean restOfCall;
    private boolean listening;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyIfConnected();
        }
    };

    private CallTimerController(Context context) {
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter("action_start_listening");
        filter.addAction("action_stop_listening");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, filter);
    }

    public static synchronized CallTimerController getInstance(Context context) {
        if (instance == null) {
            instance = new CallTimerController(context);
        }
        return instance;
    }

    public boolean isAirplaneModeOn() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** Whether the rest of the call goes on after the hang-up (false: it is cut). */
    public void setRestOfCall(boolean restOfCall) {
        this.restOfCall = restOfCall;
    }

    public void hangUp() {
        if (!restOfCall) {
            networkOwner = 0;
            CallTimerHelper.endCall(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("action_start_listening".equals(intent.getAction())) {
            if (!listening) {
                listening = true;
                this.context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            notifyIfConnected();
        } else {
            stopListening();
        }
    }

    private void notifyIfConnected() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (listening && !isAirplaneModeOn() && info != null && info.isConnected()) {
            networkOwner = 1;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("connection_detected"));
        }
    }

    private void stopListening() {
        if (listening) {
            listening = false;
            context.unregisterReceiver(connectivityReceiver);
        }
    }

    public void release() {
        stopListening();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        synchronized (CallTimerController.class) {
            instance = null;
        }
    }
}
