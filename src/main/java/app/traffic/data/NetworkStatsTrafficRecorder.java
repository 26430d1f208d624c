/*
 * Per-app traffic recorder for API level 24 and later. It delegates the recorder lifecycle and the
 * daily totals to a LegacyTrafficRecorder. Its own task is appendReport, which queries per-app
 * buckets for mobile and Wi-Fi since the last saved query times. It merges previously stored
 * records into the result, appends and stores fresh aggregates, and optionally adds hourly total
 * buckets taken from the legacy recorder's traces. Query start times live in BaselineCounters,
 * which mirrors them into AppPrefs so the next report resumes where this one ended.
 */
package app.traffic.data;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;

import app.core.CoreMediator;
import app.flags.FeatureFlags;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.prefs.AppPrefs;
import app.radio.trace.TrafficCounters;
import app.traffic.data.DataUsageReader.DisplayBucket;
import app.traffic.data.DataUsageReader.UsageBucket;

import com.tm.netperform.Database;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
@TargetApi(24)
public class NetworkStatsTrafficRecorder implements TrafficRecorder {

    private LegacyTrafficRecorder legacyRecorder;
    private final Database settings;

    private final BaselineCounters baseline;
    private final DataUsageReader usageReader;

    /**
     * The first two flags enable the per-app queries. The last two enable the hourly totals taken
     * from legacy traces. All four stay false when no FeatureFlags are available.
     */
    private boolean mobileEnabled;
    private boolean wifiEnabled;
    private boolean mobileHourly;
    private boolean wifiHourly;

    public NetworkStatsTrafficRecorder(Context context, Database settings) {
        this(context, new LegacyTrafficRecorder(), settings);
    }

    /**
     * Zeroes minute, second and millisecond but keeps the hour, so 10:25:13.400 becomes
     * 10:00:00.000.
     */
    private static void resetToHour(Calendar cal) {
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private void loadSettings() {
        FeatureFlags flags = CoreMediator.getFeatureFlags();
        if(flags != null) {
            mobileEnabled = flags.isDataAppsMobileEnabled();
            wifiEnabled = flags.isDataAppsWifiEnabled();
            mobileHourly = flags.isDataTotalMobileEnabled();
            wifiHourly = flags.isDataTotalWifiEnabled();
        }
    }

    @Override
    public TrafficCounters getTrafficForDate(Calendar date) {
        return legacyRecorder.getTrafficForDate(date);
    }

    @Override
    public boolean isReady() {
        return legacyRecorder.isReady();
    }

    @Override
    public void start() {
        legacyRecorder.start();
    }

    NetworkStatsTrafficRecorder(Context context,
                                LegacyTrafficRecorder legacyRecorder,
                                Database settings) {

        this.baseline = new BaselineCounters();
        this.usageReader = new DataUsageReader();

        this.mobileEnabled = false;
        this.wifiEnabled = false;
        this.mobileHourly = false;
        this.wifiHourly = false;
        this.legacyRecorder = legacyRecorder;
        this.settings = settings;

        loadSettings();

        // Per-app recording in the legacy recorder is switched off because this class queries
        // per-app data itself. Only its totals follow the hourly flags.
        this.legacyRecorder.setAppsMobileEnabled(false);
        this.legacyRecorder.setAppsWifiEnabled(false);
        this.legacyRecorder.setTotalMobileEnabled(mobileHourly);
        this.legacyRecorder.setTotalWifiEnabled(wifiHourly);
        this.legacyRecorder.initialize();
    }

    /**
     * Both collectors move their start baselines forward. The time baseline is only set to now
     * after the JSON is written, so both collectors' merge steps still see the previous report's
     * time.
     */
    @Override
    public synchronized void appendReport(StringBuilder builder) {

        long now = Clock.now();
        long startMob = baseline.getRxBaseline();
        long startWifi = baseline.getTxBaseline();
        String subscriberId = DeviceInfo.getTelephonyProvider().getSubscriberId();

        List<UsageBucket> mob = collectMobileUsage(startMob, now, subscriberId);
        List<UsageBucket> wifi = collectWifiUsage(startWifi, now);

        AppDataWriter writer = new AppDataWriter();

        writer.setMobileQuery(startMob, now, subscriberId, mob)
                .setWifiQuery(startWifi, now, wifi);

        builder.append(writer.toJson().toString());

        baseline.setTimeBaseline(now);
    }

    /**
     * Fetches device buckets from the Wi-Fi baseline and moves the baseline to their latest end
     * time before fetching aggregates from there. It merges stored records between the old start
     * and the previous report time, then appends the new aggregates and stores them for the next
     * report.
     */
    private List<UsageBucket> collectWifiUsage(long from, long to) {

        List<UsageBucket> wifi;

        if (wifiEnabled) {

            wifi = usageReader.getDeviceBuckets(from, to);

            long newFrom = maxTimestamp(wifi, Clock.now());

            baseline.setTxBaseline(newFrom);

            RecordMerger.mergeRecords(wifi, settings.getStoredRecords(Database.NetworkType.WIFI), from, baseline.getTimeBaseline());

            List<UsageBucket> aggregated = usageReader.getAggregatedSummary(newFrom, to);

            wifi.addAll(aggregated);

            settings.storeRecords(aggregated, Database.NetworkType.WIFI);

        } else {
            wifi = new ArrayList<>();
        }

        if (wifiHourly) {
            addHourlyBuckets(from, to, 1, wifi);
        }
        return wifi;
    }

    /**
     * Same steps as the Wi-Fi path, but with package buckets and aggregates filtered by subscriber
     * id and kept under the MOBILE record type.
     */
    private List<UsageBucket> collectMobileUsage(long from, long to, String subscriberId) {

        List<UsageBucket> mob;

        if (mobileEnabled) {

            mob = usageReader.getPackageBuckets(from, to, subscriberId);

            long newFrom = maxTimestamp(mob, Clock.now());

            baseline.setRxBaseline(newFrom);

            RecordMerger.mergeRecords(mob, settings.getStoredRecords(Database.NetworkType.MOBILE), from, baseline.getTimeBaseline());

            List<UsageBucket> aggregated = usageReader.getAggregatedPackageUsage(newFrom, to, subscriberId);

            mob.addAll(aggregated);
            settings.storeRecords(aggregated, Database.NetworkType.MOBILE);

        } else {
            mob = new ArrayList<>();
        }

        if (mobileHourly) {
            addHourlyBuckets(from, to, 0, mob);
        }
        return mob;
    }

    /**
     * Adds one hourly bucket per matching trace entry; type 0 is mobile, 1 is WiFi.
     */
    void addHourlyBuckets(
            long from,
            long to,
            int type,
            List<UsageBucket> out
    ) {
        // Refreshes the legacy recorder before reading its traces. The snapshots come from entry 1
        // of its trace map and are copied so that matched ones can be removed.
        legacyRecorder.refresh();

        UidTraceEntries traces = (UidTraceEntries) legacyRecorder.getTraces().get(1);

        List<TrafficSnapshot> pending = new ArrayList<>(traces.getEntries());

        Calendar start = GregorianCalendar.getInstance();
        start.setTimeInMillis(from);
        resetToHour(start);

        Calendar end = GregorianCalendar.getInstance();
        end.setTimeInMillis(to);
        // The range runs from the start of from's hour to the start of the hour after to. For
        // example, 10:25 to 12:40 covers the hours 10, 11 and 12.
        end.add(Calendar.HOUR_OF_DAY,1);
        resetToHour(end);

        long hourMs = 60 * 60 * 1000;

        while (start.getTimeInMillis() < end.getTimeInMillis()) {

            long from2 = start.getTimeInMillis();
            long to2 = from2 + hourMs;

            Iterator<TrafficSnapshot> it = pending.iterator();

            while (it.hasNext()) {

                TrafficSnapshot s = it.next();

                if (!matchesBucket(s, type, from2, to2)) {
                    continue;
                }

                out.add(
                        new DisplayBucket(
                                1,
                                from2,
                                to2,
                                s.getRxBytes(),
                                s.getTxBytes(),
                                s.isBackground()
                        )
                );

                // Both ends of an hour are inclusive, so a snapshot exactly on a boundary matches
                // two hours. Removing it here keeps it in the earlier hour only.
                it.remove();
            }

            start.add(Calendar.HOUR_OF_DAY, 1);
        }
    }

    /**
     * Matches snapshots taken with the screen on, on the requested network (0 mobile, 1 not
     * mobile), whose timestamp lies in the closed range from to to.
     */
    private boolean matchesBucket(
            TrafficSnapshot s,
            int type,
            long from,
            long to
    ) {
        return s.timestamp >= from
                && s.timestamp <= to
                && s.isScreenOn()
                && ((type == 0 && s.mobile)
                || (type == 1 && !s.mobile));
    }

    /**
     * Latest bucket end time, or now when the list is empty. For example, end times 500 and 800
     * give 800. This value becomes the next query start.
     */
    long maxTimestamp(List<UsageBucket> buckets, long now) {

        long res = -1;

        for (UsageBucket b : buckets) {
            if (b.getEndTime() > res) {
                res = b.getEndTime();
            }
        }

        return res != -1 ? res : now;
    }

    public List<TrafficTotals> getAppTraffic(long startTs, long endTs) {
        String subscriberId = DeviceInfo.getTelephonyProvider().getSubscriberId();
        List<UsageBucket> app = usageReader.getPackageSummaryBuckets(startTs, endTs, subscriberId);
        List<UsageBucket> device = usageReader.getSummaryBuckets(startTs, endTs);
        return mergeTraffic(app, device);
    }

    /**
     * Adds each bucket's Rx/Tx to the totals found for its uid, creating them when absent. Primary
     * buckets fill the primary sums and secondary buckets fill the secondary sums.
     */
    private List<TrafficTotals> mergeTraffic(
            List<UsageBucket> primary,
            List<UsageBucket> secondary) {

        Map<Integer, TrafficTotals> totals = new HashMap<>((int) (primary.size() * 1.2));

        for (UsageBucket b : primary) {

            TrafficTotals t = totals.get(b.getUid());

            if (t == null) {
                t = new TrafficTotals(b.getUid(), false, false);
                totals.put(t.getKind(), t);
            }

            t.addPrimaryRx(b.getRxBytes());
            t.addPrimaryTx(b.getTxBytes());
        }

        for (UsageBucket b : secondary) {

            TrafficTotals t = totals.get(b.getUid());

            if (t == null) {
                t = new TrafficTotals(b.getUid(), false, false);
                totals.put(t.getKind(), t);
            }

            t.addSecondaryRx(b.getRxBytes());
            t.addSecondaryTx(b.getTxBytes());
        }

        return new ArrayList<TrafficTotals>(totals.values());
    }

    @Override
    public void flush() {
        legacyRecorder.flush();
    }

    @Override
    public void refreshUids(ArrayList<Integer> list, long time, boolean force) {
        legacyRecorder.refreshUids(list, time, force);
    }

    @Override
    public void setSettings(Database instance) {
        legacyRecorder.setSettings(instance);
    }

    @Override
    public void setSourceEnabled(int type, boolean yes) {
        legacyRecorder.setSourceEnabled(type, yes);
    }

    @Override
    public void setEnabled(boolean yes) {
        legacyRecorder.setEnabled(yes);
    }

    @Override
    public long getRxBytes() {
        return 0;
    }

    @Override
    public String getName() {
        return "AppData";
    }

    @Override
    public long getTxBytes() {
        return 0;
    }

    @Override
    public void release() {
        legacyRecorder.release();
    }

    @Override
    public void handle(Database i) throws Exception {
        legacyRecorder.handle(i);
    }

    /**
     * Query timestamps kept in memory and persisted in the preferences.
     */
    private class BaselineCounters {

        private long rxBaseline;
        private long txBaseline;
        private long timeBaseline;

        BaselineCounters() {
            loadBaselines();
        }

        private void loadBaselines() {
            long now = Clock.now();
            rxBaseline = AppPrefs.getAppUsageMobileQueryTs(now);
            txBaseline = AppPrefs.getAppUsageWifiQueryTs(now);
            timeBaseline = AppPrefs.getAppUsageQueryTs(now);
        }

        long getRxBaseline() {
            return rxBaseline;
        }

        long getTxBaseline() {
            return txBaseline;
        }

        long getTimeBaseline() {
            return timeBaseline;
        }

        void setRxBaseline(long ts) {
            AppPrefs.setAppUsageMobileQueryTs(ts);
            rxBaseline = ts;
        }

        void setTxBaseline(long ts) {
            AppPrefs.setAppUsageWifiQueryTs(ts);
            txBaseline = ts;
        }

        void setTimeBaseline(long ts) {
            AppPrefs.setAppUsageQueryTs(ts);
            timeBaseline = ts;
        }
    }
}
