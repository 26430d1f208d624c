/*
 * Runs a periodic connection setup check. onTrigger samples wifi, mobile, roaming, data mode and
 * service state, and uses the elapsed time and any scheduled task to decide whether a check is
 * due. A due check either starts a background download through launchTest or finishes at once with
 * an empty result. finishTest records a post-check state, builds a tagged summary from the events
 * collected by addEvent, and stores a NetworkMetrics row. The fields carry state between these
 * calls, so preState, serviceState and the network flags read in finishTest come from the last
 * onTrigger that ran a check.
 */
package app.core;

import android.location.Location;
import android.telephony.ServiceState;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.encoding.EventFormatter;
import app.event.monitor.CellInfoListener;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;
import app.prefs.AppPrefs;
import app.system.api.TelephonyProvider;
import app.net.NetworkTypes;
import app.signal.CellSignalInfo;
import app.video.test.SingleDownloadTask;
import com.tm.schedule.ScheduledTask;
import com.tm.netperform.ByteUtils;
import com.tm.netperform.Database;
import com.tm.netperform.Logger;
import com.tm.speedtest.model.TransferResult;
import com.tm.util.NetworkStateProbe;

import java.util.TreeMap;

public final class ConnSetupTest implements InfoProvider, CellInfoListener {
    /**
     * Latest cell signal info that supports the DATA service type. launchTest clears it, and
     * addEvent and reportMeasurement read it; when it is null, reportMeasurement stores an rssi of
     * -1.
     */
    private CellSignalInfo pendingTest = null;
    /**
     * dataRoaming, wifiActive and mobileActive each hold 1 or 0, as sampled by the latest
     * onTrigger call.
     */
    private int dataRoaming;
    /**
     * Time base for the interval check: onTrigger compares its now argument against this value and
     * resets it whenever a check runs.
     */
    private long startTime;
    /**
     * Uptime at the last check. deltaTick is the uptime gap between the last two checks, and
     * sinceLast is the matching gap in onTrigger's time base; both are reported in the tt{...}
     * section.
     */
    private long baseTick;
    private long sinceLast;
    private long deltaTick;
    private String target = null;
    private boolean dataMode = false;
    /**
     * preState and postState use the same codes: 0 is wifi, 1 is mobile (mobile wins when both are
     * up) and 2 is neither. -1 is used when the service state is 1 (out of service) and overrides
     * all the others.
     */
    private int preState;
    private int wifiActive;
    private int mobileActive;
    private int serviceState;
    private int postState;
    /**
     * Event strings keyed by Clock.now() at capture time and kept sorted by the TreeMap. A second
     * event in the same millisecond replaces the first. appendPendingEvents flushes and clears the
     * map.
     */
    private TreeMap<Long, String> pendingEvents = new TreeMap<>();
    private final RoMonitor host;
    private final String prefix;

    ConnSetupTest(RoMonitor monitor) {
        this.host = monitor;
        // Backdated by half the default interval (3,600,000 / 2 = 1,800,000 ms), so the first
        // check needs only half the usual wait once onTrigger measures from this value.
        this.startTime = Clock.elapsedRealtime() - (long)(this.getIntervalMs() / 2);
        this.baseTick = Clock.uptime() - (long)(this.getIntervalMs() / 2);
        // Built once here, so a later change to the configured URL does not change what
        // getAppVersion reports. For example, a URL u gives v{10}url{u}.
        this.prefix = "v{" + "10" + "}" + "url{" + this.getTargetUrl() + "}";
    }

    private void appendLocationCells(StringBuilder sink) {
        ServiceState serviceState = CoreMediator.getInstance().getServiceState();
        // Cell text is added only when a service state is known and its state is not 0 (in
        // service).
        if(serviceState != null && serviceState.getState() != 0) {
            sink.append("lcells{");
            sink.append(this.host.getSignalText());
            sink.append("}");
        }

    }

    private void appendNetwork(StringBuilder sink) {
        sink.append(CoreMediator.getInstance().getPolicy().getReport());
    }

    private void appendDeviceId(StringBuilder sink) {
        sink.append(AppPrefs.getOrCreateRandomId2());
    }

    private void appendDataMode(StringBuilder sink) {
        sink.append("dm{");
        sink.append(this.dataMode?"1":"0");
        sink.append("}");
        sink.append("ldm{");
        // ldm is the data mode the probe recorded earlier, while dm is the value sampled at the
        // last onTrigger.
        sink.append(!NetworkStateProbe.wasDataModeActive()?"0":"1");
        sink.append("}");
    }

    private void appendPrePost(StringBuilder sink) {
        sink.append("atpre{");
        sink.append(this.preState);
        sink.append("}");
        sink.append("atpost{");
        sink.append(this.postState);
        sink.append("}");
    }

    // Appends the recorded events, skipping any within one second of the previous one.
    private void appendPendingEvents(StringBuilder sink) {
        if(this.pendingEvents != null) {
            long lastKey = 0;

            // Distance is measured from the last appended key, not the last key seen. For example,
            // keys 10000, 10800 and 11500 append the first and third entries, because 800 is
            // within one second and 1500 is not. Since lastKey starts at 0, a first key of 1000 or
            // less is also skipped.
            for (long key : pendingEvents.keySet()) {
                long key2 = key;

                if ((key2 - lastKey) > 1000L) {
                    lastKey = key2;

                    String value = pendingEvents.get(key2);
                    sink.append(value);
                }
            }

            // Cleared after each flush, so the next summary holds only events from its own check.
            pendingEvents.clear();
        }
    }

    public void launchTest(long now) {
        if(host.handler != null) {
            // Drops any queued message 322 on the host handler before a new download starts.
            host.handler.removeMessages(322);
        }

        // Registered for the duration of the check; finishTest removes it.
        CoreMediator.getInstance().getRequestCache().addListener(this);
        // Cleared so that only cell info arriving during this check is reported with it.
        this.pendingTest = null;
        // Tracking mode 3 is used when the task matching the current networks forces location.
        // Otherwise the configured location mode applies, if one is set.
        if(hasTask(Clock.now(), this.mobileActive, this.wifiActive)) {
            CoreMediator.instance.startCellTracking(3);
        } else if(CoreMediator.getFeatureFlags().hasConntestLocationMode()) {
            CoreMediator.instance.startCellTracking(CoreMediator.getFeatureFlags().getConntestLocationMode());
        }

        // The download runs on its own thread and receives host.handler and the start time.
        // launchTest returns without waiting for it.
        SingleDownloadTask dlt = new SingleDownloadTask(host.handler, this.getTargetUrl(), now);
        (new Thread(dlt)).start();
    }

    @Override
    public String getAppVersion() {
        return this.prefix;
    }

    private boolean isWifiTestEnabled() {
        return CoreMediator.getFeatureFlags().getConntestMobileEnabled();
    }

    private boolean isRoamTestEnabled() {
        return CoreMediator.getFeatureFlags().getConntestRoamEnabled();
    }

    private String getTargetUrl() {
        return CoreMediator.getAppSettings().getConnTestUrl();
    }

    @Override
    public String getAppName() {
        return "ConnSetups";
    }

    @Override
    public TextSink getReportWriter() {
        return null;
    }

    @Override
    public void onDisplayStateOn(CellSignalInfo cellInfo) {
        try {
            // Cell info without DATA support is ignored and the previous value stays in place. Any
            // exception is logged instead of reaching the caller.
            if(cellInfo.supportsType(CellRecord.ServiceType.DATA)) {
                this.pendingTest = cellInfo;
            }
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }

    }

    @Override
    public void onCellInfoChanged(CellRecord cellRecord) {
    }

    @Override
    public void onIdleModeChanged(CellLocationInfo e) {
    }

    private void reportMeasurement(TransferResult res, long now) {
        TelephonyProvider ts = DeviceInfo.getTelephonyProvider();
        CellLocationInfo ci = null;

        // Cell location is looked up only when the feature flag allows it; otherwise operator is
        // empty and cellId is 0.
        if (CoreMediator.getFeatureFlags().getLocationCellEnabled()) {
            ci = CoreMediator.getLocationData(ts);
        }

        Location loc = CoreMediator.getLocation();
        int signalStrength = -1;
        long locationKey;

        // Only locations younger than two minutes are used.
        if(loc != null && Clock.now() - loc.getTime() < 120000L) {
            double latitude = loc.getLatitude();
            double acc = loc.getLongitude();
            float locAcc = loc.getAccuracy();
            locationKey = ByteUtils.coordsKey(latitude, acc);
            boolean locValid = false;
            if(loc.hasAccuracy()) {
                locValid = (double)locAcc > 0.;
            }

            String locType = loc.getProvider();
        } else {
            // 0 marks a missing or stale location.
            locationKey = 0;
        }

        CellSignalInfo sis = this.pendingTest;
        if(sis != null) {
            signalStrength = sis.getDbm();
        }

        NetworkMetrics nm = new NetworkMetrics();
        nm.time = now;
        nm.operator = ci == null?"":ci.getNetwork().getOperatorCode();
        nm.cellId = ci == null?0:ci.getRadioTypeCode();
        nm.cellInfo = ci;
        nm.rssi = signalStrength;
        nm.locationKey = locationKey;
        nm.networkType = res.getNetworkType();
        res.getNetworkType();
        nm.latency = res.getLatency();
        nm.loss = res.getLoss();
        res.getStartTime();
        res.getEndTime();
        // Radio type is the wifi code when the check began on wifi; otherwise it is the current
        // mobile network type.
        nm.radioType = this.preState == 0? NetworkTypes.RadioType.WIFI.getCode(): NetworkTypes.getNetworkType();
        Database db = CoreMediator.getState();
        // Without a database the metrics are dropped; otherwise each insert is followed by
        // trimTo(60).
        if(db != null) {
            db.insert(nm);
            db.trimTo(60);
        }
    }

    public void finishTest(long now, TransferResult res) {
        try {
            Logger.log("RO.ConnSetups", "Stop connection test");
            // The envPost event and the post state are captured before logSummary so that both
            // appear in the summary. An exception at any step is logged and skips the steps after
            // it.
            this.addEvent("envPost", now);
            this.updatePostState();
            CoreMediator.getInstance().getRequestCache().removeListener(this);
            this.logSummary(res, now);
            this.reportMeasurement(res, now);
            this.notifyComplete(res);
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }

    }

    private void notifyComplete(TransferResult res) {
        // Job holder code 3 is triggered only for a zero latency while mobile data is connected;
        // failures on wifi alone do not trigger it.
        if(res.getLatency() == 0 && NetworkHelper.isMobileNetworkConnected()) {
            IncidentManager ic = this.host.getJobHolder();
            if(ic != null) {
                ic.trigger(3);
            }
        }

    }

    private void logSummary(TransferResult res, long now) {
        StringBuilder sb = new StringBuilder();
        // Sections follow in a fixed order inside conn{v{2}...}, and appendPendingEvents also
        // empties the event map. The result is stored as a tag under the name from getAppName.
        sb.append("conn{v{2}");
        sb.append(res.getSummary());
        this.appendPrePost(sb);
        this.appendPendingEvents(sb);
        this.appendNetwork(sb);
        this.appendDeviceId(sb);
        this.appendLocationCells(sb);
        this.appendDataPlanState(sb);
        this.appendTasks(sb, now);
        this.appendDataMode(sb);
        sb.append("}");
        CoreMediator instance = CoreMediator.instance;
        instance.setTag(this.getAppName(), sb.toString());
    }

    private void appendTasks(StringBuilder sb, long now) {
        // Uses the now passed to finishTest for the lookup. For example, a task with id 7,
        // interval 900000 and forceLocation set gives tsk{7#900000#3600000#1}; the third value is
        // always the fixed default interval.
        ScheduledTask ph = findTask(now, this.mobileActive, this.wifiActive);
        if(ph != null) {
            sb.append("tsk{");
            sb.append(ph.id);
            sb.append("#");
            sb.append(ph.interval);
            sb.append("#");
            sb.append(this.getIntervalMs());
            sb.append("#");
            sb.append(ph.forceLocation?"1":"0");
            sb.append("}");
        }

    }

    private void appendDataPlanState(StringBuilder sb) {
        sb.append("dp{");
        // dp is 1 only when the event dispatcher is ACTIVE.
        sb.append(CoreMediator.getEventDispatcher().getState() == StateMachine.State.ACTIVE?"1":"0");
        sb.append("}");
        if(this.target != null) {
            sb.append("tg{");
            sb.append(this.target);
            sb.append("}");
        }

        sb.append("tt{");
        // sinceLast and deltaTick are set by the last onTrigger that ran a check, so both are 0
        // before any check.
        sb.append(this.sinceLast);
        sb.append("|");
        sb.append(this.deltaTick);
        sb.append("}");
    }

    public void onTrigger(long now, String targetName) {
        // target is recorded on every call, even when no check is due.
        this.target = targetName;
        long elapsed = now - this.startTime;
        long tick = Clock.now();
        this.wifiActive = NetworkHelper.isWifiConnected()? 1: 0;
        this.mobileActive = NetworkHelper.isMobileNetwork(true)? 1: 0;
        this.dataRoaming = NetworkHelper.isCurrentlyRoaming()? 1: 0;
        boolean wasDataMode = this.dataMode;
        this.dataMode = NetworkStateProbe.isDataModeActive();
        // On API 24 or higher, a switch out of data mode forces a check regardless of elapsed
        // time.
        boolean changed = DeviceInfo.getSdkVersion() >= 24 && wasDataMode && !this.dataMode;
        // Example: with no task, taskElapsed gives 3,600,000, so a check runs once now is at least
        // one hour past startTime.
        if(changed || elapsed >= taskElapsed(this, tick, this.mobileActive, this.wifiActive)) {
            // The timer resets even when the check turns out to be disabled below, so a disabled
            // check also waits a full interval.
            this.startTime = now;
            this.sinceLast = elapsed;
            long ticksNow = Clock.uptime();
            this.deltaTick = ticksNow - this.baseTick;
            this.baseTick = ticksNow;
            ServiceState ss = CoreMediator.getInstance().getServiceState();
            this.serviceState = 0;
            if(ss != null) {
                this.serviceState = ss.getState();
            }

            this.preState = 2;
            boolean enabled = true;
            boolean forceLocation = false;
            // Each active network must have its flag enabled: wifi is gated by isCellTestEnabled
            // and mobile by isWifiTestEnabled. When both are up, both flags must hold.
            if(this.wifiActive > 0) {
                enabled = enabled & this.isCellTestEnabled();
                this.preState = 0;
            }

            if(this.mobileActive > 0) {
                enabled &= this.isWifiTestEnabled();
                this.preState = 1;
            }

            if(this.serviceState == 1) {
                this.preState = -1;
            }

            // Roaming without wifi while the roam flag is off blocks the download, and such a
            // check is finished with an empty result.
            if(this.wifiActive == 0 && this.dataRoaming > 0 && !this.isRoamTestEnabled()) {
                forceLocation = true;
            }

            if(enabled) {
                this.addEvent("envPre", tick);
                // The download runs only when in service, with a network active, outside data
                // mode, and not blocked by roaming. Every other enabled case is finished at once
                // with an empty TransferResult.
                if(this.serviceState == 0 && (this.mobileActive > 0 || this.wifiActive > 0) && !this.dataMode && !forceLocation) {
                    this.launchTest(tick);
                } else {
                    this.finishTest(tick, new TransferResult());
                }
            }

        }
    }

    private void addEvent(String descr, long now) {
        StringBuilder sb = new StringBuilder();
        Location ps = CoreMediator.getLocation();
        EventFormatter.append(sb, descr, now, this.pendingTest, ps);
        // Keyed by Clock.now(), not by the passed time, so the order follows capture time.
        this.pendingEvents.put(Clock.now(), sb.toString());
    }

    // A mobile connection takes precedence over wifi when looking up the task.
    private static ScheduledTask findTask(long ticks, int mobile, int wifi) {
        ScheduledTask ph = null;
        if(wifi > 0 && CoreMediator.instance.getRuleStore().getWifiTask(ticks) instanceof ScheduledTask) {
            ph = CoreMediator.instance.getRuleStore().getWifiTask(ticks);
        }

        // When mobile is active, its lookup replaces any wifi task, even when the mobile lookup
        // yields null.
        if(mobile > 0) {
            ph = CoreMediator.instance.getRuleStore().getMobileTask(ticks) instanceof ScheduledTask? CoreMediator.instance.getRuleStore().getMobileTask(ticks): null;
        }

        return ph;
    }

    private static boolean hasTask(long ticks, int mobile, int wifi) {
        ScheduledTask ph = findTask(ticks, mobile, wifi);
        // True only for a matching task that forces location.
        return ph != null && ph.forceLocation;
    }

    private static long taskElapsed(ConnSetupTest view, long ticks, int mobile, int wifi) {
        long intMillis = (long)view.getIntervalMs();
        ScheduledTask ph = findTask(ticks, mobile, wifi);
        // A task without an interval keeps the default.
        if(ph != null && ph.hasInterval) {
            intMillis = ph.interval;
        }

        return intMillis;
    }

    private int getIntervalMs() {
        // Default check interval in milliseconds (one hour).
        return 3600000;
    }

    private void updatePostState() {
        // Uses isMobileNetworkConnected, whereas onTrigger sampled isMobileNetwork(true). The -1
        // case uses the serviceState captured at trigger time, not a fresh read.
        boolean wifiActive = NetworkHelper.isWifiConnected();
        boolean mobileActive = NetworkHelper.isMobileNetworkConnected();
        this.postState = 2;
        if(wifiActive) {
            this.postState = 0;
        }

        if(mobileActive) {
            this.postState = 1;
        }

        if(this.serviceState == 1) {
            this.postState = -1;
        }

    }

    private boolean isCellTestEnabled() {
        return CoreMediator.getFeatureFlags().getConntestWifiEnabled();
    }
}
