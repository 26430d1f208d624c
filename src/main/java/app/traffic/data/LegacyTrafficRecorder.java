package app.traffic.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.util.SparseArray;

import app.core.CoreMediator;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;
import app.radio.trace.TrafficCounters;

import com.tm.netperform.Database;
import com.tm.netperform.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Per-uid and device traffic from TrafficStats. Each refresh takes one reading: the device trace
 * (uid 1) gets the bytes since the last reading, an app's trace the uid's counters. A change of
 * network, of screen state or of the hour, or five minutes, starts new entries and closes the
 * ones before (closed entries go into the report). Traces are kept in the Database tables
 * TraceEntries and TraceAggregations. Before API 24 it is the recorder; from API 24
 * NetworkStatsTrafficRecorder keeps one for the device's hourly totals.
 */
class LegacyTrafficRecorder implements TrafficRecorder {

    private static final String TAG = "RO.DataTrace";
    private static final int TOTAL_UID = 1;

    private final SparseArray<UidTraceEntries> traces = new SparseArray<>();
    private final ArrayList<Integer> appUids = new ArrayList<>();
    private boolean appsMobile = true;
    private boolean appsWifi = true;
    private boolean totalMobile = true;
    private boolean totalWifi = true;
    private boolean enabled = true;
    private Database settings;
    private long lastRx = -1;
    private long lastTx = -1;

    void setAppsMobileEnabled(boolean enabled) {
        appsMobile = enabled;
    }

    void setAppsWifiEnabled(boolean enabled) {
        appsWifi = enabled;
    }

    void setTotalMobileEnabled(boolean enabled) {
        totalMobile = enabled;
    }

    void setTotalWifiEnabled(boolean enabled) {
        totalWifi = enabled;
    }

    /** The device trace, the traces stored in the database, then the first reading. */
    synchronized void initialize() {
        traces.put(TOTAL_UID, new UidTraceEntries(TOTAL_UID, "total"));
        settings = CoreMediator.getState();
        if (settings != null) {
            restore();
        }
        refresh();
    }

    private void restore() {
        try (android.database.Cursor uids = settings.query("TraceUids", new String[]{"uid"},
                null, null, null, null, null, null)) {
            while (uids.moveToNext()) {
                UidTraceEntries trace = new UidTraceEntries(uids.getInt(0));
                trace.restore(settings, 1);
                traces.put(trace.getUid(), trace);
            }
        } catch (Exception e) {
            Logger.error(TAG, e, "restore");
        }
    }

    SparseArray<UidTraceEntries> getTraces() {
        return traces;
    }

    synchronized List<UidTraceEntries> getUidEntries() {
        List<UidTraceEntries> list = new ArrayList<>(traces.size());
        for (int i = 0; i < traces.size(); i++) {
            list.add(traces.valueAt(i));
        }
        return list;
    }

    /** One reading of the device's and the apps' counters. */
    synchronized void refresh() {
        if (!enabled) {
            return;
        }
        long now = Clock.now();
        boolean mobile = NetworkHelper.isMobileNetworkConnected();
        boolean background = !DeviceInfo.getPowerProvider().isInteractive();
        long rx = TrafficStats.getTotalRxBytes();
        long tx = TrafficStats.getTotalTxBytes();
        if (lastRx < 0) {
            lastRx = rx;
            lastTx = tx;
        }
        int state = 0;
        if (mobile ? totalMobile : totalWifi) {
            UidTraceEntries total = traces.get(TOTAL_UID);
            state = total.updateEntry(now, mobile, rx - lastRx, tx - lastTx, background, 0, null);
            closeEarlierEntries(total, state);
        }
        lastRx = rx;
        lastTx = tx;
        if (mobile ? appsMobile : appsWifi) {
            for (int uid : appUids) {
                UidTraceEntries trace = traces.get(uid);
                closeEarlierEntries(trace, trace.updateEntry(now, mobile, TrafficStats.getUidRxBytes(uid),
                        TrafficStats.getUidTxBytes(uid), background, state, null));
            }
        }
    }

    /** A state change started a new entry: the ones before it are complete. */
    private static void closeEarlierEntries(UidTraceEntries trace, int state) {
        if (state == 0) {
            return;
        }
        List<TrafficSnapshot> entries = trace.getEntries();
        synchronized (entries) {
            for (int i = 0; i < entries.size() - 1; i++) {
                entries.get(i).setScreenOn(true);
            }
        }
    }

    /** The "trace" blocks of the device and of each app with data, in the report. */
    @Override
    public synchronized void appendReport(StringBuilder builder) {
        refresh();
        for (UidTraceEntries trace : getUidEntries()) {
            if (trace.hasRecentData()) {
                trace.appendServerData(builder, 1, DeviceInfo.getPackageProvider());
            }
        }
    }

    /** The apps whose traffic is recorded (the device's is always). */
    @Override
    public synchronized void refreshUids(ArrayList<Integer> uids, long startTime, boolean enabled) {
        for (int uid : uids) {
            if (traces.get(uid) == null) {
                UidTraceEntries trace = new UidTraceEntries(uid);
                trace.updateLabels(CoreMediator.getContext());
                traces.put(uid, trace);
            }
            if (enabled && !appUids.contains(uid)) {
                appUids.add(uid);
            } else if (!enabled) {
                appUids.remove(Integer.valueOf(uid));
            }
        }
    }

    @Override
    public void flush() {
        if (settings != null) {
            handle(settings);
        }
    }

    @Override
    public void setSettings(Database settings) {
        this.settings = settings;
    }

    /** Type 0 is the mobile, 1 the Wi-Fi device total. */
    @Override
    public void setSourceEnabled(int type, boolean enabled) {
        if (type == 0) {
            totalMobile = enabled;
        } else {
            totalWifi = enabled;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public TrafficCounters getTrafficForDate(Calendar date) {
        return traces.get(TOTAL_UID).getDayTotals(date);
    }

    @Override
    public synchronized void release() {
        flush();
        traces.clear();
        appUids.clear();
    }

    /** The Wi-Fi bytes of the device. */
    @Override
    public long getRxBytes() {
        return TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
    }

    @Override
    public long getTxBytes() {
        return TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();
    }

    @Override
    public String getName() {
        return "AppData";
    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public void start() {
        refresh();
    }

    /** Stores the traces in the database, in place of the stored ones. */
    @Override
    public synchronized void handle(Database database) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("TraceUids", null, null);
            db.delete("TraceEntries", null, null);
            db.delete("TraceAggregations", null, null);
            for (UidTraceEntries trace : getUidEntries()) {
                trace.persist(database);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
