/*
 * Uses two monitors. The object's own monitor orders the worker's three field writes against
 * toContentValues, so a reader sees a reading, a network type and a time from the same update.
 * lock orders submitting work against shutdownExecutor. LTE values are read through reflection
 * over several getter names, and only when the network type recorded with the reading is LTE.
 * After shutdownExecutor, the next updateSignal starts a new worker.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;
import com.raltatia.datacollection.models.events.ConnectionState;
import com.raltatia.datacollection.network.ContentValuesHelper;
import com.raltatia.datacollection.network.FieldDefinition;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Holds the latest reading and network type for one manager. updateSignal writes them on a worker
 * thread and toContentValues reads them.
 */
public class SignalStrengthInfo implements MeasurementResult {

    /**
     * Null until the first queued update runs. While it is null, every signal field and
     * SIGNAL_TIME are written as null.
     */
    public SignalStrength signalStrength;
    /**
     * Read from the manager on the worker thread when the update runs, not when the reading
     * arrived.
     */
    public int networkType;
    /**
     * When the reading arrived (System.currentTimeMillis()), written as SIGNAL_TIME.
     */
    public long time;
    /**
     * Created lazily in updateSignal and replaced after a shutdown.
     */
    public ExecutorService executor;
    /**
     * Guards submitting against shutting down; field reads and writes use the object's own monitor
     * instead.
     */
    public final Object lock = new Object();

    @Override
    public ConnectionState getState() {
        return ConnectionState.EMPTY;
    }

    /**
     * Marked synchronized to pair with the worker's synchronized block on this same object.
     */
    @Override
    public synchronized ContentValues toContentValues(ContentValues cv) {
        for (SignalStrengthField signalStrengthField : SignalStrengthField.values()) {
            String name = signalStrengthField.getName();

            // Declared as Integer, so every signal field is written as an Integer or as null.
            Integer value = null;

            if (signalStrength != null) {
                switch (signalStrengthField) {
                    case CDMA_DBM:
                        value = signalStrength.getCdmaDbm();
                        break;
                    case CDMA_ECIO:
                        value = signalStrength.getCdmaEcio();
                        break;
                    case EVDO_DBM:
                        value = signalStrength.getEvdoDbm();
                        break;
                    case EVDO_ECIO:
                        value = signalStrength.getEvdoEcio();
                        break;
                    case EVDO_SNR:
                        value = signalStrength.getEvdoSnr();
                        break;
                    case GSM_BIT_ERROR_RATE:
                        value = signalStrength.getGsmBitErrorRate();
                        break;
                    case GSM_SIGNAL_STRENGTH:
                        value = signalStrength.getGsmSignalStrength();
                        break;
                    case LTE_RSRP:
                        // LTE fields stay null unless the recorded type is LTE. On a UMTS network,
                        // for example, the four LTE keys are null while the CDMA, EVDO and GSM
                        // getters are still read.
                        if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                            // Names are tried in order and the first that resolves wins. With a
                            // null default, the key stays null when no name resolves.
                            value = invokeFirstAvailable(
                                    new String[]{"getLteRsrp", "getHtcLteRsrp", "getLteRSRP"},
                                    signalStrength, null);
                        }
                        break;
                    case LTE_RSRQ:
                        if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                            value = invokeFirstAvailable(
                                    new String[]{"getLteRsrq", "getHtcLteRsrq", "getLteRSRQ"},
                                    signalStrength, null);
                        }
                        break;
                    case LTE_RSSNR:
                        if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                            value = invokeFirstAvailable(
                                    new String[]{"getLteRssnr", "getLteSnr", "getLteRSSNR"},
                                    signalStrength, null);
                        }
                        break;
                    case LTE_CQI:
                        if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                            value = invokeFirstAvailable(
                                    new String[]{"getLteCqi", "getltecqi"},
                                    signalStrength, null);
                        }
                        break;
                }
            }

            ContentValuesHelper.put(cv, name, value);
        }
        // Written after the field loop; the time is stored only when a reading exists.
        ContentValuesHelper.put(cv, "SIGNAL_TIME", signalStrength != null ? time : null);

        return cv;
    }

    /**
     * Waits up to 5 seconds for queued updates, then forces a stop and waits up to 5 seconds more.
     * An interrupt during the wait forces the stop at once. Holding lock keeps updateSignal from
     * submitting in the meantime.
     */
    public void shutdownExecutor() {
        synchronized (lock) {
            if (executor != null) {
                executor.shutdown();
                try {
                    if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                        executor.shutdownNow();
                        executor.awaitTermination(5, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ie) {
                    executor.shutdownNow();
                }
            }
        }
    }

    public enum SignalStrengthField implements FieldDefinition {
        CDMA_DBM(3000000, Integer.class),
        CDMA_ECIO(3000000, Integer.class),
        EVDO_DBM(3000000, Integer.class),
        EVDO_ECIO(3000000, Integer.class),
        EVDO_SNR(3000000, Integer.class),
        GSM_BIT_ERROR_RATE(3000000, Integer.class),
        GSM_SIGNAL_STRENGTH(3000000, Integer.class),
        LTE_RSRP(3000000, Integer.class),
        LTE_RSRQ(3000000, Integer.class),
        LTE_RSSNR(3000000, Integer.class),
        /**
         * LTE_CQI carries a higher minimum version than the other constants.
         */
        LTE_CQI(3012000, Integer.class),
        ;
        public final Class type;
        public final int minVersion;

        SignalStrengthField(int minVersion, Class type) {
            this.type = type;
            this.minVersion = minVersion;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getMinVersion() {
            return minVersion;
        }
    }

    // Tries each getter name in turn and returns the first value obtained
    public final Integer invokeFirstAvailable(String[] getterCandidates, Object object,
            Integer defaultValue) {
        // Looks each name up as a public no-argument method on SignalStrength. Only the four
        // caught exception kinds move on to the next name; any other exception reaches the caller.
        for (String methodName : getterCandidates) {
            Method getterCandidate = null;
            try {
                getterCandidate = Class.forName("android.telephony.SignalStrength")
                        .getMethod(methodName);
                return (Integer) getterCandidate.invoke(object);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException
                    | ClassNotFoundException ignored) {
            }
        }
        return defaultValue;
    }

    /**
     * Creates a single-thread executor on first use or after a shutdown. Each update runs later, in
     * order of arrival, so the fields change asynchronously.
     */
    public void updateSignal(final SignalStrength signalStrength, final TelephonyManager
            telephonyManager) {
        // This check runs outside lock. A shut-down executor is replaced, so updates resume after
        // shutdownExecutor.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        // Captured on the calling thread, so time records when the reading arrived, not when the
        // worker applied it.
        final long arrived = System.currentTimeMillis();
        synchronized (lock) {
            // Checked under lock, so a concurrent shutdownExecutor cannot shut the executor down
            // between this check and the submit.
            if (!executor.isShutdown()) {
                Callable<Object> runnable = new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // Locks the outer object, the same monitor toContentValues holds, so the
                        // three writes become visible together.
                        synchronized (SignalStrengthInfo.this) {
                            networkType = telephonyManager.getNetworkType();
                            SignalStrengthInfo.this.signalStrength = signalStrength;
                            SignalStrengthInfo.this.time = arrived;
                        }
                        return null;
                    }
                };
                // The returned Future is dropped, so an exception inside call is not reported
                // here.
                executor.submit(runnable);
            }
        }
    }
}
