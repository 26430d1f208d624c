/*
 * Tracks the phone's service state on a dedicated HandlerThread and reports changes to an optional
 * StateListener. start() creates the thread and posts ListenStartTask, which registers a
 * ServiceStateListener; that listener hands each ServiceState to the subclass's
 * handleServiceState. handleState takes ServiceState2 values, reports the first one after start
 * through onStateChanged and later differing ones through onStateUpdated. stop() posts
 * ListenStopTask and then quits the thread.
 */
package com.raltatia.datacollection.network;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NetworkStateDetector {
    public final TelephonyProvider telephonyProvider;
    public PhoneStateListener phoneStateListener;
    public TelephonyManager telephonyManager;
    public HandlerThread handlerThread;
    public Handler handler;
    /**
     * Set back to true by each start(), so the first state after a restart is delivered even if it
     * equals the previous one.
     */
    public AtomicBoolean firstUpdate = new AtomicBoolean(true);
    public StateListener listener;
    public ServiceState2 lastState;

    public NetworkStateDetector(TelephonyProvider telephonyProvider) {
        this(telephonyProvider, null);
    }

    public NetworkStateDetector(TelephonyProvider telephonyProvider, StateListener listener) {
        this.telephonyProvider = telephonyProvider;
        this.listener = listener;
    }

    public void start(Context context) {
        String logMessage = "start() called with: context = [" + context + "]";
        firstUpdate.set(true);
        this.telephonyManager = telephonyProvider.getDefaultTelephonyManager(context);
        handlerThread = new HandlerThread("network-state-detector");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        TelephonyManager finalTelephonyManager = this.telephonyManager;
        // Registration happens on the handler thread, so the listener's callbacks arrive on that
        // thread's looper rather than on the caller's.
        handler.post(new ListenStartTask(this, finalTelephonyManager));
    }

    public void stop() {
        TelephonyManager finalTelephonyManager = this.telephonyManager;
        // The unregister task is posted only while the thread is alive. quitSafely below still
        // lets this already-queued task run before the looper stops.
        if (handler != null && this.handlerThread.isAlive()) {
            handler.post(new ListenStopTask(this, finalTelephonyManager));
        }
        HandlerThread finalHandlerThread = this.handlerThread;
        if (finalHandlerThread != null) {
            finalHandlerThread.quitSafely();
        }
    }

    public void handleState(ServiceState2 newState) {
        // getAndSet checks and clears the first-update flag in one atomic step.
        if (firstUpdate.getAndSet(false)) {
            lastState = newState;
            if (listener != null) {
                listener.onStateChanged(lastState);
            }
        } else {
            // Later states are passed on only when equals reports a difference from lastState, so
            // repeated identical states produce no callback.
            if (!lastState.equals(newState)) {
                lastState = newState;
                if (listener != null) {
                    listener.onStateUpdated(lastState);
                }
            }
        }
    }

    /**
     * Receives each raw ServiceState from ServiceStateListener on the handler thread.
     */
    public abstract void handleServiceState(ServiceState newState);

    /**
     * Bridges the platform callback to the detector it was built with. ListenStartTask creates it
     * on the handler thread.
     */
    public static class ServiceStateListener extends PhoneStateListener {

        public NetworkStateDetector detector;

        public ServiceStateListener(NetworkStateDetector detector) {
            this.detector = detector;
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);

            detector.handleServiceState(serviceState);
        }
    }
}
