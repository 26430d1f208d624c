/*
 * Keeps signal strength per transmission mode and derives a Quality of Network Connectivity
 * percentage from it. A logistic curve maps each dBm level to a weight between 0 and 1, and weight
 * times seconds and raw seconds are summed per mode. reinitialize rebuilds those sums from
 * histograms stored in the database over the last two days, and recordSample then adds each live
 * sample on top and notifies a listener with the new value. The live histograms are also turned
 * into SignalRecord rows by isReady, which handle then writes to the database after pruning
 * records older than five days.
 */
package app.signal;

import app.concurrent.Executors2;
import app.core.CoreMediator;
import app.net.info.Clock;

import com.tm.netperform.Database;
import com.tm.netperform.Logger;
import com.tm.netperform.ProbeTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Signal Strength Trace
 * Saves trace of signal strength and calculates Quality of network connectivity index (QoNC)
 */

public class SignalStrengthTrace implements ProbeTask {

    /**
     * Created on the first getInstance call; the constructor loads stored data and schedules a
     * recalculation.
     */
    private static SignalStrengthTrace instance;
    /**
     * Rows rebuilt by isReady from the live histograms and inserted by handle.
     */
    private List<SignalRecord> records;
    /**
     * Histograms per mode label restored from the database; only recalculateQoNC reads them.
     */
    private HashMap<String,SignalHistogram> persistedHistograms;
    /**
     * Histograms per mode label built from live samples since the last reinitialize or clearAll.
     */
    private HashMap<String,SignalHistogram> histograms;
    private HashMap<String,Double> slopes, offsets;     //contains the pairs <transmission mode, slope&offset-parameter for 'center the cumulative logstic distribution function'>
    /**
     * Per mode, the sum of logistic weight times seconds, which is the numerator of computeQoNC.
     */
    private HashMap<String,Double> weightedSignalSums;
    /**
     * Per mode, the total seconds, which is the denominator of computeQoNC; "off" counts toward it
     * while its weight is always zero.
     */
    private HashMap<String,Double> timeTotals;
    private static QoNCListener listener;

    /**
     * Constructor
     */
    private SignalStrengthTrace() {
        records = new ArrayList<>();

        slopes = new HashMap<String,Double>(5);
        slopes.put("mobile GSM",-0.20);
        slopes.put("mobile LTE",-0.17);
        slopes.put("wifi GSM",-0.20);
        slopes.put("wifi LTE",-0.17);
        slopes.put("off",0.0);

        offsets = new HashMap<String,Double>(5);
        offsets.put("mobile GSM",-19.0);
        offsets.put("mobile LTE",-18.0);
        offsets.put("wifi GSM",-19.0);
        offsets.put("wifi LTE",-18.0);
        offsets.put("off",0.0);

        persistedHistograms = new HashMap<>(3);
        histograms = new HashMap<>(3);

        // Sums are built before the first use of computeQoNC or recordSample, since both read
        // these maps.
        reinitialize();

        scheduleRecalculation();
    }

    /**
     * Deletes records older than 5 days
     * @param db Persistent data base
     */
    private void deleteOldRecords(Database db) {
        try {
            // 432000000 ms is small enough for int arithmetic.
            final long fiveDays = 5 * 24 * 60 * 60 * 1000;

            long end = Clock.now() - fiveDays;
            db.deleteBefore(end);
        } catch (Exception e) {
            CoreMediator.logException(e);
            Logger.error("RO.SignalStrengthTrace", e, "clear SignalStrengthTrace database");
        }
    }

    /**
     * Setup Recalculation
     */
    private void scheduleRecalculation () {
        // Runs reinitialize on the computation executor after a two-hour delay.
        Executors2.getComputationExecutor().scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                reinitialize();
            }
        }, 2L, TimeUnit.HOURS);
    }

    /**
     * Fetches persisted histograms for network to calculate QoNC
     */
    private synchronized void reinitialize() {
        persistedHistograms.clear();
        histograms.clear();

        // Histograms are restored before the sums are reset, and only the modes found there are
        // recomputed; the others stay at zero.
        restoreFromDatabase(CoreMediator.getState());

        weightedSignalSums = new HashMap<String,Double>(5);
        weightedSignalSums.put("mobile GSM", 0.0);
        weightedSignalSums.put("mobile LTE", 0.0);
        weightedSignalSums.put("wifi GSM", 0.0);
        weightedSignalSums.put("wifi LTE", 0.0);
        weightedSignalSums.put("off", 0.0);

        timeTotals = new HashMap<String,Double>(5);
        timeTotals.put("mobile GSM", 0.0);
        timeTotals.put("mobile LTE", 0.0);
        timeTotals.put("wifi GSM", 0.0);
        timeTotals.put("wifi LTE", 0.0);
        timeTotals.put("off", 0.0);

        recalculateQoNC();
    }

    /**
     * Recalculates QoNC from current histograms
     */
    private void recalculateQoNC() {
        if ((persistedHistograms == null) || (persistedHistograms.isEmpty())) {
            return;
        }

        String transmissionMode;
        double slopeTmp, offsetTmp, timeTotal;
        Set<String> histoCollector = persistedHistograms.keySet();

        if (histoCollector != null) {
            for (String histoName : histoCollector) {
                //Calculate the total time for which signal strength was available
                Logger.log("RO.SignalStrengthTrace", "Full histogram on service state: " + histoName);
                // Each restored name is used as a key into slopes and offsets, so it has to be one
                // of the five mode labels; unboxing an entry that is missing would throw.
                transmissionMode=histoName;

                slopeTmp = slopes.get(transmissionMode);
                offsetTmp = offsets.get(transmissionMode);
                timeTotal = 0.0;
                double qoncSum=0.0;

                Set <Integer> signalLevelCollector = persistedHistograms.get(histoName).counts.keySet();
                if (signalLevelCollector != null) {
                    for (Integer level : signalLevelCollector) {
                        int time = persistedHistograms.get(histoName).counts.get(level);
                        timeTotal=timeTotal + time;

                        double qoncMult;
                        if (transmissionMode.equals("off")){
                            qoncMult=0.0;
                        }
                        else {
                            // For example, 60 s at -100 dBm on mobile LTE adds about 0.731 × 60 ≈
                            // 43.9.
                            qoncMult=logisticWeight(level.intValue(), slopeTmp, offsetTmp) * time;
                        }
                        qoncSum=qoncSum + qoncMult;

                        Logger.log("RO.SignalStrengthTrace", "SignalLevel " + level + " [dBm] occurs " + time + " [s].");
                    }
                }

                // These values replace the zeros set in reinitialize for this mode; live samples
                // are added on top of them later.
                weightedSignalSums.put(transmissionMode, qoncSum);
                timeTotals.put(transmissionMode, timeTotal);
            }
        }
    }

    /**
     * Computes total quality of network connectivity value
     * @return total quality of network connectivity value (percentage)
     */
    public Double computeQoNC() {
        Double qonc = 0.0;
        Double totalTime=0.0;

        Set<String> collector=timeTotals.keySet();

        if (collector != null) {
            for (String transmissionMode : collector) {
                Logger.log("RO.SignalStrengthTrace", "Transmission mode: " + transmissionMode +  "|| QoNC: " + weightedSignalSums.get(transmissionMode) + "|| Time: " + timeTotals.get(transmissionMode));
                qonc = qonc+weightedSignalSums.get(transmissionMode);
                totalTime=totalTime+timeTotals.get(transmissionMode);
            }
        }

        Double result;
        // For example, a weighted sum of 43.9 over 60 s gives about 73.1 percent.
        if (totalTime > 1e-5) {    //To avoid dividing by zero
            double dq = qonc * 100 / (totalTime);

            result = Double.valueOf(dq);
        } else {      //When totalTime <= 1e-5
            result = 0.0;
        }

        // Also true with no data at all, because every total is then 0.0, so an empty trace
        // reports -99 rather than 0.
        if ((totalTime.doubleValue() == timeTotals.get("off").doubleValue()) && (qonc == 0)) {      //Only time without connection recorded: qonc = -99
            result = -99.0;
        }

        return result;
    }

    @Override
    public boolean isReady() {
        // Rebuilds the rows from the live histograms on every call and always reports ready; every
        // row carries the current time.
        records.clear();

        int typeInt;

        Set <String> collector = histograms.keySet();
        if (collector != null) {
            for (String transmissionMode : collector) {
                switch (transmissionMode) {
                    case "mobile GSM":
                        typeInt = 1;
                        break;

                    case "mobile LTE":
                        typeInt = 2;
                        break;

                    case "wifi GSM":
                        typeInt = 3;
                        break;

                    case "wifi LTE":
                        typeInt = 4;
                        break;
                    // "off" and any other label are stored as type 0.
                    default:  //when transmission mode is not chosen
                        typeInt = 0;

                        break;
                }

                Set<Integer> signalLevelCollector = histograms.get(transmissionMode).counts.keySet();
                if (signalLevelCollector != null) {
                    for (Integer level : signalLevelCollector) {
                        int time = histograms.get(transmissionMode).counts.get(level);

                        SignalRecord r = new SignalRecord(Clock.now(), typeInt, level, time);
                        records.add(r);
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void start() {
        records.clear();
    }

    /**
     * Lazily creates the shared instance on first call.
     */
    public static SignalStrengthTrace getInstance() {
        if (instance == null) {
            instance = new SignalStrengthTrace();
        }

        return instance;
    }

    synchronized void recordSample(SignalHistogramElement histogramElement) {
        if (histogramElement == null) {
            return;
        }

        CellSignalInfo signal = histogramElement.getSignal();

        if (signal == null) {
            return;
        }

        double slope, offset;
        String recordType = histogramElement.getNetworkLabel();      //type of network used

        // Samples whose network label has no slope and offset entry are dropped completely,
        // without touching any sum or histogram.
        if ((slopes.containsKey(recordType)) && (offsets.containsKey(recordType))) {
            int timeSpent = histogramElement.getDurationSeconds();
            int dbm = signal.getDbm();
            slope = slopes.get(recordType);
            offset = offsets.get(recordType);

            accumulate(recordType, timeSpent, dbm, slope, offset);

            SignalHistogram histogram = histograms.get(recordType);
            if (histogram == null) {
                histogram = new SignalHistogram();
                // The histogram is keyed by dBm and given timestamp 0.
                histogram.addCount(dbm, timeSpent, 0);
                histograms.put(recordType, histogram);
            } else {
                histogram.addCount(dbm, timeSpent, 0);
            }

            if (listener != null) {
                // The listener receives the total over all modes, not just this sample's mode.
                listener.onQoNCUpdated(computeQoNC());
            }
        }
    }

    /**
     * Empties only the rows and live histograms; the QoNC sums and restored histograms keep their
     * values.
     */
    public void clearAll() {
        records.clear();
        if (histograms != null) {
            histograms.clear();
        }
    }

    @Override
    public void handle(Database sink) throws Exception {
        if (records.size() > 0) {
            // Pruning and insertion happen only when isReady produced at least one row.
            deleteOldRecords(sink);
            sink.insertRecords(records);
        }
    }

    @Override
    public String getName() {
        return "RO.SignalStrengthTrace";
    }

    private void accumulate(String recordType, double timeSpent, int dbm, double slope, double offset) {
        Double currentSum = weightedSignalSums.get(recordType);
        // "off" time only adds to timeTotals, which lowers the total QoNC percentage.
        if ((currentSum != null) && (!recordType.equals("off"))) {
            weightedSignalSums.put(recordType, (currentSum + logisticWeight(dbm, slope, offset) * timeSpent));
        }

        Double currentTime = timeTotals.get(recordType);
        if (currentTime != null) {
            timeTotals.put(recordType, (currentTime + timeSpent));
        }
    }

    /**
     * Returns 1 / (e^(a·dbm + b) + 1); with the negative slopes, stronger signals give weights
     * closer to 1. For mobile LTE (a = -0.17, b = -18), -100 dBm gives e^-1 ≈ 0.368 and a weight
     * of about 0.731, while -110 dBm gives e^0.7 ≈ 2.01 and a weight of about 0.332.
     */
    private double logisticWeight (int dbm, double a, double b) {
        //EXPLANATION for APPLICATION SCENARIO:
            //Quality of network connectivity (QoNC) is the value consisting of
            //the time of the connection to particular service (mobile or WiFi, GSM or LTE)
            //and how network is able to deliver that contents (signal strength of that particular service)
        //QoNC [percent] = SUM(weightSignalLevelSum(particular service)) / SUM(timeTotal(particular service)) * 100 [percent]
            //a,b are parameters (slope, offset) for center the cumulative logistic distribution function

        return 1.0 / (Math.exp(a * dbm + b) * 1.0 + 1.0);
    }

    private void restoreFromDatabase(Database db) {
        try {
            // only histograms of the last two days are restored
            final long needRecalculation = 2 * 24 * 60 * 60 * 1000;

            // Loads into persistedHistograms the histograms stored since two days (172800000 ms)
            // before now; on failure the exception is logged and the map stays empty.
            db.restoreHistograms(persistedHistograms, (Clock.now() - needRecalculation));
        } catch (Exception e) {
            CoreMediator.logException(e);
            Logger.error("RO.SignalStrengthTrace", e, "restore from database: SignalStrengthTrace");
        }
    }

    /**
     * The callback that recordSample uses to pass the value computed by computeQoNC after every
     * accepted sample.
     */
    public interface QoNCListener {
        void onQoNCUpdated(Double quality);
    }
}
