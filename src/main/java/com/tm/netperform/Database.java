package com.tm.netperform;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.net.info.Clock;
import app.qos.QosCounters;
import app.radio.trace.RatSample;
import app.signal.SignalHistogram;
import app.signal.SignalRecord;
import app.traffic.data.DataUsageReader.UsageBucket;
import app.traffic.data.UidTraceEntries;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * The SDK's SQLite store (the config's core.db.name, ro_core.db): what the parts keep across
 * restarts. The ProbeTasks write into it (handle), the parts read it back when they start.
 */
public class Database extends SQLiteOpenHelper {

    private static final long DAY = 24L * 60L * 60L * 1000L;

    /** The signal trace's record ids, as SignalStrengthTrace.isReady numbers the modes. */
    private static final String[] SIGNAL_MODES = {"off", "mobile GSM", "mobile LTE", "wifi GSM", "wifi LTE"};

    public Database(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE rat_trace (ts INTEGER, rat INTEGER, connected INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE qos_days (day INTEGER PRIMARY KEY, in_service INTEGER, emergency_only INTEGER,"
                + " out_of_service INTEGER, power_off INTEGER, stored INTEGER)");
        db.execSQL("CREATE TABLE signal_trace (ts INTEGER, id INTEGER, strength INTEGER, count INTEGER)");
        createTrafficTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // --- time per radio technology (RatTrace) ---

    /** The entries of the last days (today and the days before it), oldest first. */
    public List<RatSample> getRatEntries(int days) {
        List<RatSample> entries = new ArrayList<>();
        long since = DateFormatter.startOfDay(Clock.now()) - (days - 1) * DAY;
        try (Cursor c = getReadableDatabase().query("rat_trace", new String[]{"ts", "rat", "connected", "duration"},
                "ts >= ?", new String[]{String.valueOf(since)}, null, null, "ts")) {
            while (c.moveToNext()) {
                RatSample sample = new RatSample();
                sample.timestamp = c.getLong(0);
                sample.radioType = c.getInt(1);
                sample.connected = c.getInt(2) != 0;
                sample.duration = c.getLong(3);
                entries.add(sample);
            }
        }
        return entries;
    }

    /**
     * Stores the entries, each replacing the stored one of its day, technology and connected
     * flag, and drops those older than the days to keep; whether anything was stored.
     */
    public boolean storeRatEntries(List<RatSample> entries, int keepDays) {
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (RatSample sample : entries) {
                String[] key = {String.valueOf(sample.timestamp), String.valueOf(sample.radioType),
                        sample.connected ? "1" : "0"};
                db.delete("rat_trace", "ts = ? AND rat = ? AND connected = ?", key);
                ContentValues values = new ContentValues();
                values.put("ts", sample.timestamp);
                values.put("rat", sample.radioType);
                values.put("connected", sample.connected ? 1 : 0);
                values.put("duration", sample.duration);
                db.insert("rat_trace", null, values);
            }
            db.delete("rat_trace", "ts < ?",
                    new String[]{String.valueOf(DateFormatter.startOfDay(Clock.now()) - keepDays * DAY)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    // --- time in service per day (QosTracker) ---

    /**
     * Stores the day's bucket (day of the year) and drops buckets not stored in the last days to
     * keep; whether the day is over (today is another day of the year).
     */
    public boolean isStale(QosCounters bucket, int day, int keepDays) {
        long now = Clock.now();
        ContentValues values = new ContentValues();
        values.put("day", day);
        values.put("in_service", bucket.getFirstService());
        values.put("emergency_only", bucket.getLastService());
        values.put("out_of_service", bucket.getNoService());
        values.put("power_off", bucket.getPowerOff());
        values.put("stored", now);
        SQLiteDatabase db = getWritableDatabase();
        db.insertWithOnConflict("qos_days", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.delete("qos_days", "stored < ?", new String[]{String.valueOf(now - keepDays * DAY)});
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        return today.get(Calendar.DAY_OF_YEAR) != day;
    }

    /** The stored daily buckets, by day of the year. */
    public void load(TreeMap<Integer, QosCounters> buckets) {
        try (Cursor c = getReadableDatabase().query("qos_days",
                new String[]{"day", "in_service", "emergency_only", "out_of_service", "power_off"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                QosCounters bucket = new QosCounters();
                bucket.setFirstService(c.getInt(1));
                bucket.setLastService(c.getInt(2));
                bucket.setNoService(c.getInt(3));
                bucket.setPowerOff(c.getInt(4));
                buckets.put(c.getInt(0), bucket);
            }
        }
    }

    // --- signal levels per transmission mode (SignalStrengthTrace) ---

    public void deleteBefore(long time) {
        getWritableDatabase().delete("signal_trace", "ts < ?", new String[]{String.valueOf(time)});
    }

    public void insertRecords(List<SignalRecord> records) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (SignalRecord record : records) {
                ContentValues values = new ContentValues();
                values.put("ts", record.getTimestamp());
                values.put("id", record.getId());
                values.put("strength", record.getStrength());
                values.put("count", record.getCount());
                db.insert("signal_trace", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The seconds per dBm of each mode stored since the given time, as one histogram a mode. */
    public void restoreHistograms(HashMap<String, SignalHistogram> histograms, long since) {
        try (Cursor c = getReadableDatabase().query("signal_trace", new String[]{"id", "strength", "count", "ts"},
                "ts >= ?", new String[]{String.valueOf(since)}, null, null, "ts")) {
            while (c.moveToNext()) {
                int id = c.getInt(0);
                String mode = id >= 0 && id < SIGNAL_MODES.length ? SIGNAL_MODES[id] : "off";
                SignalHistogram histogram = histograms.get(mode);
                if (histogram == null) {
                    histogram = new SignalHistogram();
                    histograms.put(mode, histogram);
                }
                histogram.addCount(c.getInt(1), c.getInt(2), c.getLong(3));
            }
        }
    }

    // --- connection-setup measurements (ConnSetupTest) ---

    private SQLiteDatabase connSetupTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS conn_setup (ts INTEGER, operator TEXT, cell_id INTEGER, rssi INTEGER,"
                + " location_key INTEGER, network_type INTEGER, latency INTEGER, loss INTEGER, radio_type INTEGER)");
        return db;
    }

    public void insert(app.core.NetworkMetrics metrics) {
        ContentValues values = new ContentValues();
        values.put("ts", metrics.time);
        values.put("operator", metrics.operator);
        values.put("cell_id", metrics.cellId);
        values.put("rssi", metrics.rssi);
        values.put("location_key", metrics.locationKey);
        values.put("network_type", metrics.networkType);
        values.put("latency", metrics.latency);
        values.put("loss", metrics.loss);
        values.put("radio_type", metrics.radioType);
        connSetupTable().insert("conn_setup", null, values);
    }

    /** Keeps the newest measurements only, at most the given number. */
    public void trimTo(int count) {
        connSetupTable().delete("conn_setup", "rowid NOT IN (SELECT rowid FROM conn_setup ORDER BY ts DESC LIMIT ?)",
                new String[]{String.valueOf(count)});
    }

    // --- traffic per uid (LegacyTrafficRecorder, UidTraceEntries) and the per-app
    // usage records the NetworkStats recorder merges ---

    /** The kind of network a usage record was counted on. */
    public enum NetworkType { WIFI, MOBILE }

    /** A trace entry and an aggregate of UidTraceEntries.persist, bound in column order. */
    public SQLiteStatement entryInsert;
    public SQLiteStatement aggregateInsert;

    private static void createTrafficTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE TraceUids (uid INTEGER PRIMARY KEY, package TEXT, name TEXT, hidden INTEGER,"
                + " has_package INTEGER, has_label INTEGER, tethered INTEGER)");
        db.execSQL("CREATE TABLE TraceEntries (uid TEXT, start INTEGER, stop INTEGER, startrxbytes INTEGER,"
                + " stoprxbytes INTEGER, starttxbytes INTEGER, stoptxbytes INTEGER, type TEXT, usagetime INTEGER,"
                + " transfercounter TEXT, lasttransfer TEXT)");
        db.execSQL("CREATE TABLE TraceAggregations (_id INTEGER PRIMARY KEY, uid TEXT, period_type INTEGER,"
                + " period INTEGER, fg_rx INTEGER, fg_tx INTEGER, bg_rx INTEGER, bg_tx INTEGER)");
        db.execSQL("CREATE TABLE usage_records (network INTEGER, uid INTEGER, start INTEGER, end INTEGER,"
                + " rx INTEGER, tx INTEGER, roaming INTEGER, state INTEGER)");
        db.execSQL("CREATE TABLE day_traffic (place INTEGER, day INTEGER, wifi_rx INTEGER, wifi_tx INTEGER,"
                + " mobile_rx INTEGER, mobile_tx INTEGER, PRIMARY KEY (place, day))");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        entryInsert = db.compileStatement("INSERT INTO TraceEntries VALUES (?,?,?,?,?,?,?,?,?,?,?)");
        aggregateInsert = db.compileStatement("INSERT INTO TraceAggregations (uid, period_type, period,"
                + " fg_rx, fg_tx, bg_rx, bg_tx) VALUES (?,?,?,?,?,?,?)");
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having,
                orderBy, limit);
    }

    /** The names and flags of a uid's trace. */
    public void insertUid(int uid, String packageName, String appName, boolean hidden,
                          boolean hasPackageName, boolean hasAppLabel, boolean tethered) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("package", packageName);
        values.put("name", appName);
        values.put("hidden", hidden ? 1 : 0);
        values.put("has_package", hasPackageName ? 1 : 0);
        values.put("has_label", hasAppLabel ? 1 : 0);
        values.put("tethered", tethered ? 1 : 0);
        getWritableDatabase().insertWithOnConflict("TraceUids", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Gives the trace its stored names and flags; its uid. */
    public int readUid(UidTraceEntries trace, int version) {
        try (Cursor cursor = query("TraceUids", null, "uid = ?",
                new String[]{String.valueOf(trace.getUid())}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                trace.setNames(cursor.getString(1), cursor.getString(2));
                trace.isHidden = cursor.getInt(3) != 0;
                trace.hasPackageName = cursor.getInt(4) != 0;
                trace.hasAppLabel = cursor.getInt(5) != 0;
                trace.isTethered = cursor.getInt(6) != 0;
            }
        }
        return trace.getUid();
    }

    /** The usage records stored for the next merge, on the given network. */
    public List<UsageBucket> getStoredRecords(NetworkType network) {
        List<UsageBucket> records = new ArrayList<>();
        try (Cursor cursor = query("usage_records", new String[]{"uid", "start", "end", "rx", "tx", "roaming", "state"},
                "network = ?", new String[]{String.valueOf(network.ordinal())}, null, null, null, null)) {
            while (cursor.moveToNext()) {
                records.add(new UsageBucket(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2),
                        cursor.getLong(3), cursor.getLong(4), cursor.getInt(5), cursor.getInt(6)));
            }
        }
        return records;
    }

    /** Keeps the records in place of those stored for the network. */
    public void storeRecords(List<UsageBucket> records, NetworkType network) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("usage_records", "network = ?", new String[]{String.valueOf(network.ordinal())});
            for (UsageBucket record : records) {
                ContentValues values = new ContentValues();
                values.put("network", network.ordinal());
                values.put("uid", record.getUid());
                values.put("start", record.getStartTime());
                values.put("end", record.getEndTime());
                values.put("rx", record.getRxBytes());
                values.put("tx", record.getTxBytes());
                values.put("roaming", record.getRoaming());
                values.put("state", record.getState());
                db.insert("usage_records", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // --- SMS records (SmsUsageReporter, read by UsageQuery) ---

    private SQLiteDatabase smsTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS sms_cdr (ts INTEGER, type INTEGER, direction INTEGER, value INTEGER)");
        return db;
    }

    public void storeRecords(app.core.CdrRecord[] records) {
        SQLiteDatabase db = smsTable();
        db.beginTransaction();
        try {
            for (app.core.CdrRecord record : records) {
                ContentValues values = new ContentValues();
                values.put("ts", record.timestamp);
                values.put("type", record.type);
                values.put("direction", record.direction);
                values.put("value", record.value);
                db.insert("sms_cdr", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public app.core.CdrRecord[] getRecords() {
        List<app.core.CdrRecord> records = new ArrayList<>();
        try (Cursor c = smsTable().query("sms_cdr", new String[]{"ts", "type", "direction", "value"},
                null, null, null, null, "ts")) {
            while (c.moveToNext()) {
                records.add(new app.core.CdrRecord(c.getLong(0), c.getInt(1), c.getInt(2), c.getInt(3)));
            }
        }
        return records.toArray(new app.core.CdrRecord[0]);
    }

    // --- traffic per day: the device's (DailyTrafficStore, place -1) and per place
    // (LocationTraffic's histories) ---

    /** The device's traffic per day of the year, in place of the stored days. */
    public void serialize(TreeMap<Integer, app.radio.trace.TrafficCounters> days) {
        storeDays(-1, days);
    }

    public void deserialize(java.util.concurrent.ConcurrentSkipListMap<Integer, app.radio.trace.TrafficCounters> days) {
        readDays(-1, days);
    }

    /** A place's traffic per day of the year, in place of its stored days. */
    public void save(TreeMap<Integer, app.radio.trace.TrafficCounters> days, app.traffic.LocationTraffic.Place place) {
        storeDays(place.ordinal(), days);
    }

    public void restore(TreeMap<Integer, app.radio.trace.TrafficCounters> days, app.traffic.LocationTraffic.Place place) {
        readDays(place.ordinal(), days);
    }

    private void storeDays(int place, java.util.Map<Integer, app.radio.trace.TrafficCounters> days) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("day_traffic", "place = ?", new String[]{String.valueOf(place)});
            for (java.util.Map.Entry<Integer, app.radio.trace.TrafficCounters> day : days.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("place", place);
                values.put("day", day.getKey());
                values.put("wifi_rx", day.getValue().wifiRx);
                values.put("wifi_tx", day.getValue().wifiTx);
                values.put("mobile_rx", day.getValue().mobileRx);
                values.put("mobile_tx", day.getValue().mobileTx);
                db.insert("day_traffic", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void readDays(int place, java.util.Map<Integer, app.radio.trace.TrafficCounters> days) {
        try (Cursor cursor = query("day_traffic", new String[]{"day", "wifi_rx", "wifi_tx", "mobile_rx", "mobile_tx"},
                "place = ?", new String[]{String.valueOf(place)}, null, null, null, null)) {
            while (cursor.moveToNext()) {
                app.radio.trace.TrafficCounters counters = new app.radio.trace.TrafficCounters();
                counters.wifiRx = cursor.getLong(1);
                counters.wifiTx = cursor.getLong(2);
                counters.mobileRx = cursor.getLong(3);
                counters.mobileTx = cursor.getLong(4);
                days.put(cursor.getInt(0), counters);
            }
        }
    }

    /** Keeps the call and SMS records of the last days only (UsageReporter, once a day). */
    public void setPeriod(int days) {
        long oldest = app.net.info.Clock.now() - days * 86400000L;
        smsTable().delete("sms_cdr", "ts < ?", new String[] {String.valueOf(oldest)});
    }

    // --- speed-test history (speedtest.history.HistoryStore) ---

    private static final String[] SPEEDTEST_COLUMNS = {"start_time", "result_code", "dl", "ul", "icmp", "http",
            "lat", "lon", "web", "ssid", "wifi", "cell_tech", "method"};

    private SQLiteDatabase speedTestTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS speedtest (start_time INTEGER, result_code INTEGER, dl INTEGER, ul INTEGER,"
                + " icmp REAL, http REAL, lat REAL, lon REAL, web INTEGER, ssid TEXT, wifi INTEGER, cell_tech INTEGER, method INTEGER)");
        return db;
    }

    /** Stores the result and keeps the newest ones only, as many as the config's core.st.dbsize. */
    public void addSpeedTestResult(speedtest.history.SpeedTestResult result) {
        insertSpeedTestResult(result);
        app.core.CoreConfig config = app.core.CoreMediator.getAppSettings();
        int keep = config == null ? 100 : config.getConnSettings().getDbSize();
        speedTestTable().delete("speedtest", "rowid NOT IN (SELECT rowid FROM speedtest ORDER BY start_time DESC LIMIT ?)",
                new String[]{String.valueOf(keep)});
    }

    public void insertSpeedTestResult(speedtest.history.SpeedTestResult result) {
        ContentValues values = new ContentValues();
        values.put("start_time", result.getStartTime());
        values.put("result_code", result.getResultCode());
        values.put("dl", result.getConnectionCount());
        values.put("ul", result.getThreadCount());
        values.put("icmp", result.getThroughputPrimary());
        values.put("http", result.getThroughputSecondary());
        values.put("lat", result.getPeakSpeed());
        values.put("lon", result.getAverageSpeed());
        values.put("web", result.getErrorCode());
        values.put("ssid", result.getSampleLabel());
        values.put("wifi", result.getSampleCount());
        values.put("cell_tech", result.getSampleFailures());
        values.put("method", result.getCalculationMethod().toInteger());
        speedTestTable().insert("speedtest", null, values);
    }

    public void addSpeedTestResultsInTransaction(List<speedtest.history.SpeedTestResult> results) {
        SQLiteDatabase db = speedTestTable();
        db.beginTransaction();
        try {
            for (speedtest.history.SpeedTestResult result : results) {
                insertSpeedTestResult(result);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the stored results of the given tests (matched by their start time). */
    public void deleteSpeedTestResults(List<speedtest.history.SpeedTestResult> results) {
        SQLiteDatabase db = speedTestTable();
        for (speedtest.history.SpeedTestResult result : results) {
            db.delete("speedtest", "start_time = ?", new String[]{String.valueOf(result.getStartTime())});
        }
    }

    public void clearSpeedTestResults() {
        speedTestTable().delete("speedtest", null, null);
    }

    /** The stored results with the given result code, newest first. */
    public speedtest.history.SpeedTestResult[] getSpeedTestResults(int resultCode) {
        List<speedtest.history.SpeedTestResult> results = new ArrayList<>();
        try (Cursor c = speedTestTable().query("speedtest", SPEEDTEST_COLUMNS, "result_code = ?",
                new String[]{String.valueOf(resultCode)}, null, null, "start_time DESC")) {
            while (c.moveToNext()) {
                speedtest.history.SpeedTestResult result = new speedtest.history.SpeedTestResult(c.getLong(0));
                result.setResultCode(c.getInt(1));
                result.setConnectionCount(c.getInt(2));
                result.setThreadCount(c.getInt(3));
                result.setThroughputPrimary(c.getDouble(4));
                result.setThroughputSecondary(c.getDouble(5));
                result.setPeakSpeed(c.getDouble(6));
                result.setAverageSpeed(c.getDouble(7));
                result.setErrorCode(c.getInt(8));
                app.speedtest.engine.NetworkSnapshot network = new app.speedtest.engine.NetworkSnapshot();
                network.setSsid(c.getString(9));
                network.setWifi(c.getInt(10));
                network.setCellTech(c.getInt(11));
                result.setSampleStats(network);
                result.setCalculationMethod(com.ixvoza.netperform.speedtest.ThroughputCalculationMethod.fromInteger(c.getInt(12)));
                results.add(result);
            }
        }
        return results.toArray(new speedtest.history.SpeedTestResult[0]);
    }
}
