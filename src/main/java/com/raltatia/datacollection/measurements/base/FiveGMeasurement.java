/*
 * Samples 5G-related telephony state over a measurement window through two detectors, a
 * CellStateListener and a DataStateListener. When the config flag is on and a default
 * TelephonyManager exists, start launches a dedicated HandlerThread and posts StartListeningTask
 * to it. getResult then posts StopListeningTask, which stops owner.listener with LISTEN_NONE,
 * quits the thread, and keeps the detector reporting the longest network name. PhoneStateMonitor
 * passes each service-state and signal-strength callback to every detector. With the flag off,
 * start stores an EmptyPhoneStateListener and that is what the result wraps.
 */
package com.raltatia.datacollection.measurements.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.network.SubscriptionTelephonyProvider;

import java.util.Arrays;
import java.util.List;

public class FiveGMeasurement extends Measurement implements DataProvider {

    /**
     * Fixed-size list made once per instance; PhoneStateMonitor feeds it and getResult chooses
     * from it.
     */
    public transient List<TelephonyStateListener> detectors =
        Arrays.asList(
            new CellStateListener(),
            new DataStateListener()
        );
    public transient TelephonyManager telephonyManager;
    public boolean enabled;
    public transient TelephonyStateListener detector;
    public transient PhoneStateMonitor listener;
    public transient Handler handler;
    public transient HandlerThread thread;

    @Override
    public void start(MeasurementContext instruction) {
        String message = "perform() called with: instruction = [" + instruction + "]";

        // Re-read on every start; getResult branches on the value stored here, so start must run
        // before getResult.
        enabled =
            ConfigurationManager.getInstance().config.isFiveGEnabled();

        if (enabled) {
            telephonyManager = SubscriptionTelephonyProvider.Holder.INSTANCE.getDefaultTelephonyManager(AppContextHolder.context);

            if (telephonyManager != null) {
                // A fresh thread and handler are created on each enabled start; StartListeningTask
                // and StopListeningTask both run on it.
                thread = new HandlerThread("5G measurement");
                thread.start();

                handler = new Handler(thread.getLooper());
                handler.post(new StartListeningTask(this, telephonyManager));
            }
        } else {
            detector = new EmptyPhoneStateListener();
        }
    }

    @Override
    public MeasurementResult getResult() {
        finish();

        if (enabled) {
            if (telephonyManager != null) {
                // The stop task is posted before quitSafely, which still runs messages already
                // due, so the listener is removed before the looper ends.
                if (handler != null && thread.isAlive()) {
                    handler.post(new StopListeningTask(this));
                }

                // Quitting lets the handler thread end; its looper stops taking new messages.
                if (thread != null) {
                    thread.quitSafely();
                }
            }

            // When the flag is on but there is no TelephonyManager, nothing was started, yet a
            // detector is still chosen from this list.
            List<TelephonyStateListener> detectors = this.detectors;

            // Starts from an empty listener and takes any detector whose name is at least as long.
            // Ties go to the later entry: if both names are empty, DataStateListener wins. Each
            // getNetworkName must be non-null, or length() throws.
            TelephonyStateListener result = new EmptyPhoneStateListener();

            for (TelephonyStateListener listener : detectors) {
                String listenerNetworkName = listener.getNetworkName();
                String resultNetworkName = result.getNetworkName();
                if (listenerNetworkName.length() >= resultNetworkName.length()) {
                    result = listener;
                }
            }

            detector = result;
        }

        // Wraps whichever detector was chosen here or set by start when the flag is off.
        return new FiveGResult(detector);
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.FIVE_G_FIELDS;
    }

    @Override
    public int getTimeRequired() {
        // Reports 0 as the time this measurement needs.
        return 0;
    }

    /**
     * Fans each telephony callback out to every entry in detectors, so the detectors all see the
     * same sequence of events.
     */
    public class PhoneStateMonitor extends PhoneStateListener {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            for (TelephonyStateListener detector : detectors) {
                detector.onServiceStateChanged(serviceState);
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            for (TelephonyStateListener detector : detectors) {
                detector.onSignalStrengthChanged(signalStrength);
            }
        }
    }
}
