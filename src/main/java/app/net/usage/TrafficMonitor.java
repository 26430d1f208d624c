/*
 * Samples the device's total byte counters on each tick and, when they have moved, records a
 * TrafficSample with the current data network, signal reading, screen state and data state. Each
 * sample goes two ways: to SessionTracker, which groups samples into sessions and analyzes them,
 * and to a local window list from which peak downlink or uplink throughput is reported to the
 * registry. Callers drive it with periodicSample or sampleIfActive and close it with
 * finishSession, while tick counters decide when sessions are flushed. Network and signal fields
 * come from cell listener callbacks registered in the constructor.
 */
package app.net.usage;

import android.net.TrafficStats;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.core.CoreMediator;
import app.core.InfoProvider;
import app.event.monitor.CellInfoListener;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;
import app.signal.CellSignalInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Samples the total network byte counters and hands the samples to the session analysis
 */
public class TrafficMonitor implements InfoProvider, CellInfoListener {
    /**
     * Sessions from this tracker are tagged with the name returned by getAppName.
     */
    private SessionTracker analyzer = new SessionTracker(getAppName());
    private SessionManager history = null;
    private List<TrafficSample> samples = new ArrayList<>();
    // the last network found that supports data
    private CellLocationInfo currentNetwork = null;
    /**
     * Counts every sampling attempt since the last reset, idle ones included.
     */
    private int ticksSinceReport = 0;
    /**
     * Counts ticks with unchanged counters; periodicSample flushes after more than four.
     */
    private int idleTicks = 0;
    public boolean collecting = true;
    /**
     * Starts at 0, so the first sampling run always records a sample.
     */
    private long lastRxBytes = 0;
    private long lastTxBytes = 0;
    private CellSignalInfo lastRadio = null;
    private Boolean dataState = null;

    public TrafficMonitor() {
        this.history = new SessionManager();
        CoreMediator.getInstance().getRequestCache().addListener(this);
    }

    public static boolean isEnabled() {
        return CoreMediator.getFeatureFlags().getAppsBgTputEnabled();
    }


    private void flushSession() {
        analyzer.flushSession();
    }

    private void reportSession() {
        // The history is neither built nor stored while the feature flag is off.
        if (!isEnabled()) return;
        StringBuilder sb = new StringBuilder();
        history.appendTo(sb);
        CoreMediator.getInstance().setTag(getAppName(), sb.toString());
    }

    private void sampleTraffic() {
        collecting = false;
        ticksSinceReport++;
        long rxBytes = TrafficStats.getTotalRxBytes();
        long txBytes = TrafficStats.getTotalTxBytes();
        // no traffic since the last sample
        if (rxBytes == lastRxBytes && txBytes == lastTxBytes) {
            // An unchanged counter pair counts as idle and records no sample, so the stored
            // counters stay as they were.
            idleTicks++;
            return;
        }
        TrafficSample sample = new TrafficSample();
        sample.timestamp = Clock.now();
        sample.rxBytes = rxBytes;
        sample.txBytes = txBytes;
        sample.mobileNetwork = NetworkHelper.isMobileNetwork(false);
        sample.cell = currentNetwork;
        // Without a known data network the operator name is empty.
        sample.app = currentNetwork != null ? currentNetwork.getNetwork().getOperatorName() : "";
        sample.screenOn = DeviceInfo.getPowerProvider().isInteractive();
        // Empty text and 0 when no radio reading with data support has arrived.
        sample.signalLog = (lastRadio != null) ? lastRadio.toLogString() : "";
        sample.signalTimestamp = (lastRadio != null) ? lastRadio.getTimestamp() : 0;
        sample.radioCode = (currentNetwork != null) ? currentNetwork.getRadioTypeCode() : 0;
        sample.signalLevel = DeviceInfo.getResourceCounter().getCount();
        sample.dataState = dataState;
        // The same sample object is shared by the session tracker and the local window.
        analyzer.addSample(sample);
        samples.add(sample);
        analyzeWindow();
        // prepare the next sampling run
        lastRxBytes = rxBytes;
        lastTxBytes = txBytes;
    }

    /**
     * Computes the download and upload throughput of this network usage window, registers the
     * maximum value in the registry and keeps only the last sample for continuation in the next
     * window
     */
    private void analyzeWindow() {
        if (samples.size() < 2) return;
        TrafficSample first = samples.get(0);
        TrafficSample last = samples.get(samples.size() - 1);
        // A sample without a timestamp makes the window unusable, so the whole window is dropped.
        if (first.timestamp == 0) {
            samples.clear();
            return;
        }
        // only windows longer than 20 seconds are evaluated
        if (last.timestamp - first.timestamp > 20000) {
            // Slot 0 has no earlier sample and stays 0. Each other slot holds the rate of the step
            // ending there in one direction only, bytes times 8 over ms in kbit/s: 1000000 bytes
            // received in 2000 ms gives 4000.
            int[] downlinkRates = new int[samples.size()];
            int[] uplinkRates = new int[samples.size()];
            for (int index = samples.size() - 1; index > 0; index--) {
                TrafficSample sample = samples.get(index);
                TrafficSample before = samples.get(index - 1);
                long duration = sample.timestamp - before.timestamp;
                if (duration <= 0) continue;
                boolean download = (sample.rxBytes - before.rxBytes) >
                        (sample.txBytes - before.txBytes);
                if (download) {
                    downlinkRates[index] = (int) ((sample.rxBytes - before.rxBytes) * 8 / duration);
                } else {
                    uplinkRates[index] = (int) ((sample.txBytes - before.txBytes) * 8 / duration);
                }
            }
            // After sorting, the last element is the maximum, or 0 when no step went that way.
            Arrays.sort(downlinkRates);
            Arrays.sort(uplinkRates);
            long maxDownlink = downlinkRates[downlinkRates.length - 1];
            long maxUplink = uplinkRates[uplinkRates.length - 1];
            boolean download = (last.rxBytes - first.rxBytes) >
                    (last.txBytes - first.txBytes);
            // The downlink peak is reported only when the whole window received more than it sent;
            // otherwise a positive uplink peak is reported.
            if (maxDownlink > 0 && download) {
                reportDownlinkRate(maxDownlink);
            } else if (maxUplink > 0) {
                reportUplinkRate(maxUplink);
            }
            // preserve only the last sample for the next window
            samples.clear();
            // The last sample begins the next window, so the step between two windows is still
            // measured.
            samples.add(last);
        }
    }

    public void setDataState(Boolean state) {
        this.dataState = state;
    }

    public void resetCounters() {
        if (!isEnabled()) return;
        // Also refreshes the running-process list that later per-uid snapshots read, and all of it
        // happens only while the feature is enabled.
        collecting = false;
        ticksSinceReport = 0;
        idleTicks = 0;
        history.reset();
        analyzer.refreshUsage();
    }

    public void finishSession() {
        try {
            // A failure in any of the following steps is logged instead of thrown.
            this.collecting = true;
            history.flush();
            flushSession();
            reportSession();
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }
    }

    public boolean sampleIfActive() {
        // Reaching 30 ticks, or having no data network, closes the session and returns false;
        // otherwise one sample is taken and true is returned.
        if (ticksSinceReport >= 30 || currentNetwork == null) {
            finishSession();
            return false;
        }
        sampleTraffic();
        // Pending history entries are committed after each sample.
        if (history.hasPending()) {
            history.commitPending();
        }
        return true;
    }

    /**
     * Takes a sample, or hands the collected samples to the analysis after 20 ticks or when
     * more than four idle ticks occurred
     */
    public void periodicSample() {
        if (ticksSinceReport < 20) {
            sampleTraffic();
        } else {
            flushSession();
            ticksSinceReport = 0;
        }
        // flush after more than four ticks without traffic
        if (idleTicks > 4) {
            // This check runs after either branch above, so an idle streak also resets the tick
            // count.
            flushSession();
            ticksSinceReport = 0;
            idleTicks = 0;
        }
    }

    @Override
    public void onIdleModeChanged(CellLocationInfo cell) {
        // Cells without data service leave the previous network in place.
        if (cell.hasNetworkType(CellRecord.ServiceType.DATA)) {
            this.currentNetwork = cell;
        }
    }

    @Override
    public void onCellInfoChanged(CellRecord cellInfo) {
        // ignored
    }

    @Override
    public void onDisplayStateOn(CellSignalInfo cellInfo) {
        // Only readings that support data replace the last radio reading.
        if (cellInfo.supportsType(CellRecord.ServiceType.DATA)) {
            lastRadio = cellInfo;
        }
    }

    @Override
    public String getAppName() {
        return "BGT";
    }

    @Override
    public String getAppVersion() {
        // Yields the text version{11}.
        return "version{" + 11 + "}";
    }

    @Override
    public InfoProvider.TextSink getReportWriter() {
        return null;
    }

    private static void reportDownlinkRate(long rate) {
        CoreMediator.getRegistry().setDownlinkRate(rate);
    }

    public void resetTicks() {
        ticksSinceReport = 0;
        idleTicks = 0;
    }

    private static void reportUplinkRate(long rate) {
        CoreMediator.getRegistry().setUplinkRate(rate);
    }
}
