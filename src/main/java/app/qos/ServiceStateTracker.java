/*
 * Records episodes of lost mobile service and reports them once service returns. Each
 * service-state event is matched against the previous state: some transitions add FSL or LNS
 * entries to buffer at once, using the cell data cached by onIdleModeChanged, while others
 * schedule an entry that is completed 10 seconds later on the computation executor. On return to
 * service, a loss longer than two minutes is flushed as the Ser tag and may start cell tracking; a
 * shorter one is discarded and episode is bumped so pending delayed entries are dropped. The event
 * path and the delayed path both lock this object.
 */
package app.qos;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.concurrent.Executors2;
import app.core.CoreMediator;
import app.core.InfoProvider;
import app.event.monitor.CellInfoListener;
import app.event.monitor.ServiceStateListener;
import app.flags.FeatureFlags;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;
import app.system.api.TelephonyProvider;
import app.signal.CellSignalInfo;
import app.wifi.WifiCollector;

import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;

import java.util.concurrent.TimeUnit;

public class ServiceStateTracker implements InfoProvider, CellInfoListener, ServiceStateListener {

    /**
     * Entries of the current episode; emptied when the episode is flushed as a tag or discarded.
     */
    private final StringBuilder buffer;
    private final TelephonyProvider netState;
    private final WifiCollector qosSource;
    /**
     * Cell key, roaming flag, time and cell info from the last valid idle-mode update; until one
     * arrives, cellKey is appended as "null".
     */
    private String cellKey;
    private CellLocationInfo reportInfo;
    private long timestamp;
    private boolean roaming;
    /**
     * State before the current event: 0 in service, 1 out of service, 2 emergency only, or -1
     * after the SIM was not ready.
     */
    private int lastServiceState;
    /**
     * elapsedRealtime when service was left (0 to 1, or 0 to 2); 0 means no loss start is known.
     */
    private long lastChangeTime;
    /**
     * Bumped when a short episode is discarded; delayed flushes compare it with the value they
     * captured and skip if it changed.
     */
    private int episode;

    public ServiceStateTracker(WifiCollector qosTracker) {
        qosSource = qosTracker;
        netState = DeviceInfo.getTelephonyProvider();
        buffer = new StringBuilder(1000);
        reportInfo = new CellLocationInfo();
        // Defaults to 0 (in service) when no state is known, so the first loss event is
        // recognised.
        lastServiceState = netState.getServiceState().getStateOr(0);
        CoreMediator.getInstance().getRequestCache().addListener((CellInfoListener) this);
        CoreMediator.getInstance().getRequestCache().addListener((ServiceStateListener) this);
    }

    /**
     * Starts cell tracking in the location mode from the feature flags when one is configured;
     * failures are only logged.
     */
    private void uploadPending() {
        try {
            FeatureFlags flags = CoreMediator.getFeatureFlags();
            if (flags.hasFsslossLocationMode()) {
                CoreMediator.getInstance().startCellTracking(flags.getFsslossLocationMode());
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Writes a complete entry prefix{dt{now}c{cellKey|roaming|cellTime|info|callState}wifi} using
     * the cell data cached at this moment.
     */
    private void appendEntry(StringBuilder entry, String prefix) {
        entry.append(prefix);
        entry.append("{");
        entry.append("dt{");
        entry.append(DateFormatter.formatDate(Clock.now()));
        entry.append("}");
        entry.append("c{");
        entry.append(cellKey);
        entry.append("|");
        if (roaming) {
            entry.append("1|");
        } else {
            entry.append("0|");
        }
        entry.append(DateFormatter.formatDate(timestamp));
        entry.append("|");
        entry.append(reportInfo.toString());
        entry.append("|");
        entry.append(String.valueOf(netState.getCallState()));
        entry.append("}");
        StringBuilder wifiEntry = qosSource.buildReport();
        if (wifiEntry != null) {
            entry.append(wifiEntry);
        }
        entry.append("}");
    }

    /**
     * Builds the head of the entry now (prefix, current date and Wi-Fi report) but adds the cell
     * part 10 seconds later, from whatever onIdleModeChanged has cached by then. The captured
     * episode value lets a discarded episode cancel the pending append.
     */
    private void scheduleFlush(final String prefix, final boolean discard) {
        final StringBuilder entry = new StringBuilder();
        entry.append(prefix);
        entry.append("{");
        entry.append("dt{");
        entry.append(DateFormatter.formatDate(Clock.now()));
        entry.append("}");
        StringBuilder wifiEntry = qosSource.buildReport();
        if (wifiEntry != null) {
            entry.append(wifiEntry);
        }
        final int episodeId = episode;
        Executors2.getComputationExecutor().scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                // Locks the same monitor as onServiceStateChanged, so both never change buffer at
                // once.
                synchronized (ServiceStateTracker.this) {
                    if (episodeId == episode) {
                        ServiceStateTracker.this.appendAndFlush(entry, discard);
                    }
                }
            }
        }, 10L, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void onServiceStateChanged(ServiceState serviceState) {
        try {
            Logger.log("RO.FSLoss", "new serviceState:  " + serviceState.getState() + "  mlast_ServiceState:" + lastServiceState);
            // Without a ready SIM (state 5) the episode is abandoned: -1 matches no transition
            // pair below, so the next event only records its state.
            if (netState.getSimState() != TelephonyManager.SIM_STATE_READY) {
                lastServiceState = -1;
                lastChangeTime = 0L;
                return;
            }
            Logger.log("RO.FSLoss", "FSLoss initiated serviceState:  " + serviceState.getState() + "  mlast_ServiceState:" + lastServiceState);
            // A change from in service to out of service starts an episode: the start time is
            // recorded and an FSL entry is added.
            if (serviceState.getState() == 1 && lastServiceState == 0) {
                lastChangeTime = Clock.elapsedRealtime();
                appendEntry(buffer, "FSL");
                Logger.log("RO.FSLoss", "added FSL");
            } else {
                // A change from out of service to emergency only gives an LNS entry completed
                // after 10 s; lastChangeTime is kept.
                if (serviceState.getState() == 2 && lastServiceState == 1) {
                    scheduleFlush("LNS", false);
                    Logger.log("RO.FSLoss", "add LNS delayed");
                } else {
                    // A change from emergency only back to out of service adds FSL without
                    // restarting the clock.
                    if (serviceState.getState() == 1 && lastServiceState == 2) {
                        appendEntry(buffer, "FSL");
                        Logger.log("RO.FSLoss", "added FSL");
                    } else {
                        // A change from in service to emergency only starts an episode with an LNS
                        // entry.
                        if (serviceState.getState() == 2 && lastServiceState == 0) {
                            appendEntry(buffer, "LNS");
                            lastChangeTime = Clock.elapsedRealtime();
                            Logger.log("RO.FSLoss", "added LNS");
                        } else {
                            if (serviceState.getState() == 0 && (lastServiceState == 1 || lastServiceState == 2)) {
                                Logger.log("RO.FSLoss", "add FS delayed");
                                // Losses longer than 120000 ms are flushed with an FS entry after
                                // 10 s and may start cell tracking. Example: service lost at 0 ms
                                // and back at 150000 ms is flushed; back at 90000 ms is discarded.
                                // A lastChangeTime of 0, when no start was seen, also discards.
                                if (lastChangeTime != 0L && Clock.elapsedRealtime() - lastChangeTime > 120000L) {
                                    scheduleFlush("FS", true);
                                    uploadPending();
                                } else {
                                    buffer.delete(0, buffer.length());
                                    // Cancels the delayed flushes scheduled during this episode.
                                    episode++;
                                }
                                lastChangeTime = 0L;
                            }
                        }
                    }
                }
            }
            // Recorded for every event, including ones that match no transition.
            lastServiceState = serviceState.getState();
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    @Override
    public void onCellInfoChanged(CellRecord record) {
    }

    /**
     * Caches cell details for later entries; invalid cell info is ignored, so the previous values
     * stay.
     */
    @Override
    public void onIdleModeChanged(CellLocationInfo cellInfo) {
        try {
            if (cellInfo.isValid()) {
                reportInfo = cellInfo;
                cellKey = cellInfo.getNetwork().getFormattedCode();
                roaming = NetworkHelper.isCurrentlyRoaming();
                timestamp = Clock.now();
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Completes a delayed entry with the cell state at run time, closes it and adds it to buffer;
     * with discard set, the whole buffer is published as the tag under getAppName() and then
     * emptied.
     */
    private synchronized void appendAndFlush(StringBuilder entry, boolean discard) {
        entry.append("c{");
        appendState(entry);
        entry.append("}");
        entry.append("}");
        buffer.append(entry);
        if (discard) {
            CoreMediator.getInstance().setTag(getAppName(), buffer.toString());
            buffer.delete(0, buffer.length());
            Logger.log("RO.FSLoss", "flushed Storage: " + buffer.toString());
        }
    }

    /**
     * Writes cellKey|roaming (1 or 0)|cell time|cell info|call state, the same fields appendEntry
     * puts in its c{...} group.
     */
    private void appendState(StringBuilder entry) {
        entry.append(cellKey);
        entry.append("|");
        if (roaming) {
            entry.append("1|");
        } else {
            entry.append("0|");
        }
        entry.append(DateFormatter.formatDate(timestamp));
        entry.append("|");
        entry.append(reportInfo.toString());
        entry.append("|");
        entry.append(String.valueOf(netState.getCallState()));
    }

    public String getStateText() {
        StringBuilder entry = new StringBuilder();
        appendState(entry);
        return entry.toString();
    }

    @Override
    public void onDisplayStateOn(CellSignalInfo signalInfo) {
    }

    @Override
    public InfoProvider.TextSink getReportWriter() {
        return null;
    }

    @Override
    public String getAppName() {
        return "Ser";
    }

    @Override
    public String getAppVersion() {
        return "v{1}";
    }
}
