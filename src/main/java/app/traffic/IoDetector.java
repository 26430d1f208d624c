/*
 * Collects proximity, light, signal-strength and network samples during a ten-second window and
 * hands a summary to a registered handler. triggerDetection posts message 1 to a handler on the
 * computation executor's looper. handleMessage then clears the sample list, registers the sensor
 * and telephony listeners and schedules message 2 with the same action string. Message 2
 * unregisters them, copies the samples, builds the report and sends it to the handler stored for
 * that action. Sensor and signal callbacks update the latest readings and append a Sample each
 * time, and the list's contents are touched only inside lock. A report is delivered only if
 * addListener was called earlier with the same action string.
 */
package app.traffic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.concurrent.Executors2;
import app.core.CoreMediator;
import app.event.monitor.CellInfoListener;
import app.event.monitor.TelephonyObservers;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.signal.CellSignalInfo;
import app.system.api.ConnectivityProvider;
import app.system.api.SensorProvider;

import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class IoDetector implements SensorEventListener, Handler.Callback, CellInfoListener {
    private final Object lock = new Object();
    /**
     * Per-sensor throttle compared against SensorEvent.timestamp, which is in nanoseconds. An
     * event arriving 200 ms or less after the last accepted event of the same type leaves the
     * stored reading unchanged.
     */
    private long minIntervalNanos = 200000000; // 200 ms
    /**
     * Written by sensor and signal callbacks and read by the handler thread. Elements are added,
     * cleared and copied only inside lock.
     */
    private List<Sample> samples = new ArrayList(10);
    private Handler handler;
    /**
     * Latest accepted readings, truncated to int. registerSensors sets a reading to -9999 when the
     * matching sensor is absent.
     */
    int proxValue;
    int lightValue;
    /**
     * Copied into each Sample together with signalStrength. -1 means there was no active network
     * when the last signal callback ran.
     */
    private int networkType = -1;
    private int signalStrength = 99;
    boolean signalLocked;
    private int proxEvents;
    private int lightEvents;
    private long lastProxTime;
    private long lastLightTime;
    Sensor proximitySensor;
    Sensor lightSensor;
    /**
     * Proximity maximum range from the last registerSensors call, or -9999 without a proximity
     * sensor. It is reported unchanged as the last summary field.
     */
    int maxRange;
    ConnectivityProvider networkProvider;
    /**
     * Keyed by the action string passed to triggerDetection. The second map holds the message code
     * (what) used when posting the report to that key's handler.
     */
    ConcurrentHashMap<String, Handler> listeners = new ConcurrentHashMap();
    ConcurrentHashMap<String, Integer> listenerIntervals = new ConcurrentHashMap();

    public IoDetector(Context context) {
        // All detection messages run on this one looper, so the start and stop steps of a window
        // never run at the same time.
        this.handler = new Handler(Executors2.getComputationExecutor().getHandler().getLooper(), this);
        this.proxValue = 0;
        this.lightValue = 0;
        this.signalLocked = false;
        this.maxRange = 0;
        this.networkProvider = DeviceInfo.getConnectivityProvider();
        context = CoreMediator.getContext();
    }


    /**
     * Wraps the summary as io{v{1}det{...}}. For example, the summary "0,1000,0,0,0,500,5" gives
     * io{v{1}det{0,1000,0,0,0,500,5}}. buildSummary returns an empty string rather than null, so
     * the report from handleMessage always contains det{}, possibly empty.
     */
    private StringBuilder buildReport(String optDetection) {
        StringBuilder sb = new StringBuilder();
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        df.applyPattern("##.###");
        sb.append("io{");
        sb.append("v{1}");
        if(optDetection != null)
        {
            sb.append("det{");
            sb.append(optDetection);
            sb.append("}");
        }
        sb.append("}");
        return sb;
    }

    private int currentState() {
        // The policy status is stored as the cellState of each Sample and summed without time
        // weighting in the summary.
        return CoreMediator.getInstance().getPolicy().getStatus();
    }

    /**
     * Both maps are written together, so a handler found later always has a code. A second call
     * with the same toNotify replaces the earlier handler and code. A null key or handler is
     * ignored without logging.
     */
    public void addListener(String toNotify, Handler handler, int code) {
        if (toNotify != null && handler != null) {
            listeners.put(toNotify, handler);
            listenerIntervals.put(toNotify, code);
            Logger.log("IODetector", "added listener: " + toNotify);
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        try {
            // Any exception thrown in either branch, including one from these lookups, is logged
            // and the message is dropped.
            SensorProvider manager = DeviceInfo.getSensorProvider();
            TelephonyObservers teleRequestCache = CoreMediator.getInstance().getRequestCache();
            switch (msg.what) {
                case 1: {
                    // Starting a window discards the samples of any earlier window.
                    synchronized (lock) {
                        if (samples == null) {
                            samples = new ArrayList(10);
                        } else {
                            samples.clear();
                        }
                    }
                    registerSensors(manager);
                    teleRequestCache.addListener((CellInfoListener) this);
                    // stop the detection after 10 seconds
                    Message nMsg = handler.obtainMessage(2);
                    // The action string travels with the stop message, so the report reaches the
                    // listener registered for the action that started this window.
                    nMsg.obj = msg.obj;
                    handler.sendMessageDelayed(nMsg, 10000L);
                    break;
                }
                case 2: {
                    // Unregistering first stops new samples from arriving before the copy is
                    // taken.
                    manager.unregisterSensorListener((SensorEventListener) this);
                    teleRequestCache.removeListener((CellInfoListener) this);
                    // The summary is computed from a deep copy, so it runs outside lock.
                    ArrayList<Sample> list = copySamples();
                    StringBuilder ioReport = buildReport(buildSummary(list));
                    String reason = (String) msg.obj;
                    // With no handler registered for this action, the report is dropped.
                    Handler handler = listeners.get(reason);
                    if (handler != null) {
                        Message message = handler.obtainMessage(listenerIntervals.get(reason));
                        message.obj = ioReport;
                        handler.sendMessage(message);
                    }
                }
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
        // Returning false lets the Handler go on to its own handleMessage after this callback.
        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            SensorType type = SensorType.UNKNOWN;
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // Each type is throttled on its own, so a proximity event does not delay the next
                // light event.
                if (event.timestamp - lastProxTime > this.minIntervalNanos) {
                    proxValue = (int) event.values[0];
                    lastProxTime = event.timestamp;
                    type = SensorType.PROX;
                    proxEvents++;
                }
            } else if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                if (event.timestamp - lastLightTime > minIntervalNanos) {
                    lightValue = (int) event.values[0];
                    lastLightTime = event.timestamp;
                    type = SensorType.LIGHT;
                    lightEvents++;
                }
            }
            // Runs for every event, throttled or not. A throttled light event therefore still
            // appends a Sample, holding the previous readings with a new time.
            recordSample();
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }


    public void triggerDetection(String action) {
        // Processing happens later on the handler thread. The action string becomes the key used
        // to find the report's listener.
        Message msg = handler.obtainMessage(1);
        msg.obj = action;
        handler.sendMessage(msg);
        Logger.log("IODetector", action + " triggered IO detection");
    }

    /**
     * Deep-copies each Sample under lock. Returns null only if samples is null, and buildSummary
     * turns that into an empty summary.
     */
    private ArrayList<Sample> copySamples() {
        if (samples == null) {
            return null;
        } else {
            ArrayList<Sample> copy = null;
            synchronized (lock) {
                copy = new ArrayList(samples.size());
                for (Sample s : samples) {
                    copy.add(new Sample(s));
                }
            }
            return copy;
        }
    }

    /**
     * signalLocked drops re-entrant calls. The finally block clears it on every exit of the call
     * that set it, including the early return. A null signal records no sample.
     */
    @Override
    public void onDisplayStateOn(CellSignalInfo signalStrength) {
        if (signalStrength == null) {
            signalLocked = false;
        } else {
            boolean acquired = false;
            try {
                if (!signalLocked) {
                    signalLocked = true;
                    acquired = true;
                    this.signalStrength = signalStrength.getDbm();
                    NetworkInfo info = networkProvider.getActiveNetworkInfo();
                    this.networkType = (info == null) ? -1 : info.getType();
                    recordSample();
                    return;
                } else {
                    Logger.log("IODetector", "onSignalStrengthsChanged already locked");
                }
            } catch (Exception e) {
                CoreMediator.logException(e);
                Logger.log("IODetector", "onSignalStrengthChanged listener exception");
            } finally {
                if (acquired) {
                    signalLocked = false;
                }
            }
        }
    }


    private void registerSensors(SensorProvider sensorManager) {
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor != null) {
            sensorManager.registerSensorListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            // Resetting the last time lets the first event of this window pass the 200 ms check.
            // Until that event arrives, the reading holds the sensor's maximum range.
            lastProxTime = 0L;
            proxValue = (int) proximitySensor.getMaximumRange();
            maxRange = (int) proximitySensor.getMaximumRange();
        } else {
            // -9999 marks a missing sensor in the samples and, through maxRange, in the summary.
            proxValue = -9999;
            maxRange = -9999;
        }
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            sensorManager.registerSensorListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            // lightValue keeps its earlier value here, which is 0 or the last reading of a
            // previous window, until a new light event is accepted.
            lastLightTime = 0;
            lightSensor.getMaximumRange();
        } else {
            lightValue = -9999;
        }
    }

    private void recordSample() {
        // Each sample holds all current readings, whichever callback triggered it.
        long time = Clock.now();
        Sample sample = new Sample(time, this.proxValue, this.lightValue, this.signalStrength, this.networkType, currentState());
        synchronized (lock) {
            samples.add(sample);
        }
    }


    /**
     * Snapshot of one moment with no setters. copySamples uses the copy constructor.
     */
    private class Sample {
        private long time;
        private int proximity;
        private int light;
        private int signal;
        private int network;
        private int cellState;

        public Sample(long time, int proximity, int light, int signal, int network, int cellState) {
            this.time = time;
            this.proximity = proximity;
            this.light = light;
            this.signal = signal;
            this.network = network;
            this.cellState = cellState;
        }

        public long getTime() {
            return time;
        }

        public int getProximity() {
            return proximity;
        }

        public int getLight() {
            return light;
        }

        public int getSignal() {
            return signal;
        }

        public int getNetwork() {
            return network;
        }

        public int getCellState() {
            return cellState;
        }

        @Override
        public String toString() {
            // Pipe-separated fields in constructor order, with the time formatted as a date.
            return DateFormatter.formatDate(time) + " | " + proximity + " | " + light + " | " + signal + " | " + network + " | " + cellState;
        }

        public Sample(Sample org) {
            this.time = org.getTime();
            this.proximity = org.getProximity();
            this.light = org.getLight();
            this.signal = org.getSignal();
            this.network = org.getNetwork();
            this.cellState = org.getCellState();
        }
    }

    // Sums the values of each sample weighted by the time until the next sample.
    private String buildSummary(List<Sample> list) {
        String summary = "";
        if (list != null) {
            // An empty list gives an empty summary. A single sample gives zeros in the first six
            // fields, because the loop starts at index 1.
            if (list.size() < 1) {
                return summary;
            }
            Sample prev = list.get(0);
            long lastTime = prev.getTime();
            int lastProx = prev.getProximity();
            int lastLight = prev.getLight();
            int lastSignal = prev.getSignal();
            int lastNetwork = prev.getNetwork();
            int lastCellState = prev.getCellState();
            // The last field comes from the proximity maximum range, not from the samples.
            double proxSum = this.maxRange;
            // Slots in order: intervals that start on network type 1
            // (ConnectivityManager.TYPE_WIFI), time-weighted proximity, light and signal, the
            // unweighted sum of cellState per interval, total duration, and maxRange.
            int[] totals = new int[]{0, 0, 0, 0, 0, 0, 0};
            for (int i = 1; i < list.size(); ++i) {
                Sample smp = list.get(i);
                // A sample's values hold until the next sample, so the last sample adds nothing.
                // For example, prox 5 at t=0, 0 at t=200 and 5 at t=500 give totals[1] = 5*200 +
                // 0*300 = 1000 and totals[5] = 500.
                int duration = (int) (smp.getTime() - lastTime);
                totals[0] = totals[0] + ((lastNetwork == 1) ? 1 : 0);
                totals[1] = totals[1] + lastProx * duration;
                totals[2] = totals[2] + lastLight * duration;
                totals[3] = totals[3] + lastSignal * duration;
                totals[4] = totals[4] + lastCellState;
                totals[5] = totals[5] + duration;
                lastTime = smp.getTime();
                lastProx = smp.getProximity();
                lastLight = smp.getLight();
                lastSignal = smp.getSignal();
                lastNetwork = smp.getNetwork();
                lastCellState = smp.getCellState();
            }
            totals[6] = (int) proxSum;
            // Values are joined with commas in slot order.
            summary = String.format("%d", totals[0]) + "," + String.format("%d", totals[1])
                    + "," + String.format("%d", totals[2])
                    + "," + String.format("%d", totals[3])
                    + "," + String.format("%d", totals[4])
                    + "," + String.format("%d", totals[5])
                    + "," + String.format("%d", totals[6]);

            return summary;
        } else {
            return "";
        }
    }

    @Override
    public void onCellInfoChanged(CellRecord cellInfo) {

    }

    @Override
    public void onIdleModeChanged(CellLocationInfo cell) {

    }

    private enum SensorType {
        UNKNOWN(-1),
        PROX(0),
        LIGHT(1),
        GYRO(2),
        ACC(3),
        ROT(4),
        MAGN(5),
        SIG(6),
        WIFI(7),
        BtnLoc(8),
        BtnMob(9);
        SensorType(int i){ }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
