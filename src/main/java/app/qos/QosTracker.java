/*
 * Measures how long the phone spends in each radio service state and keeps per-day totals.
 * onServiceState books the monotonic time since the previous event to the state that was active,
 * with preference writes throttled to about once a minute; computeServiceTime splits an interval
 * that crosses midnight so the earlier share is filed in a daily bucket. Buckets are keyed by day
 * of year in a TreeMap, pruned to about sixty days at endOfDay, and read by getOnlinePercentage
 * and appendReport. serialize reports the change since its previous call, using the qos_connect
 * baselines kept in preferences.
 */
package app.qos;

import android.os.Environment;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import app.core.CoreMediator;
import app.core.IncidentManager;
import app.core.RoMonitor;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.system.api.TelephonyProvider;
import app.prefs.AppPrefs;
import app.prefs.PrefsEditor;

import com.tm.netperform.ByteUtils;
import com.tm.netperform.Database;
import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;
import com.tm.netperform.ProbeTask;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class QosTracker implements ProbeTask {

    /**
     * Wall-clock time of the last day rollover, persisted as qos.last_db_store; its day of year is
     * the key updateBucket writes under.
     */
    private final Calendar lastStore;
    /**
     * Day of year mapped to that day's totals; keys wrap at year end, which is why pruneBuckets
     * and bucketKeys handle ranges running from high keys back to low ones.
     */
    private final TreeMap<Integer, QosCounters> dailyBuckets;
    private final TelephonyProvider netState;
    /**
     * Wall-clock time of the last booked event, compared with now to detect that midnight has
     * passed.
     */
    private final Calendar dayStart;
    private final Calendar scratchCalendar;
    /**
     * Bucket for the day being closed; it is null until a day change is seen, and isReady reports
     * false while it is null.
     */
    private QosCounters currentBucket;
    private int lastDay;
    /**
     * Running millisecond totals for the current day, mirrored in the qos.* preferences so they
     * survive a restart.
     */
    private long inServiceMs;
    private long emergencyOnlyMs;
    private long outOfServiceMs;
    private long powerOffMs;
    /**
     * Android service state code (0 in service, 1 out of service, 2 emergency only, 3 power off),
     * or -1 while timing is paused.
     */
    private int serviceState;
    /**
     * Monotonic elapsedRealtime of the last booking; durations are measured against it, so
     * wall-clock changes do not distort them.
     */
    private long lastServiceTick;
    /**
     * Wall-clock time of the last counter write to preferences, used by storeCounters to throttle
     * writes.
     */
    private long lastTick;

    public QosTracker() {
        dayStart = new GregorianCalendar();
        lastStore = new GregorianCalendar();
        scratchCalendar = new GregorianCalendar();
        dailyBuckets = new TreeMap<>();
        currentBucket = null;
        lastDay = -1;
        lastTick = 0;
        netState = DeviceInfo.getTelephonyProvider();
        // Counters resume from preferences, but timing restarts now, so time while the process was
        // not running is not booked.
        inServiceMs = AppPrefs.getLong2("qos.inservice", 0);
        emergencyOnlyMs = AppPrefs.getLong2("qos.emergencyonly", 0);
        outOfServiceMs = AppPrefs.getLong2("qos.outofservice", 0);
        powerOffMs = AppPrefs.getLong2("qos.poweroff", 0);
        lastServiceTick = Clock.elapsedRealtime();
        // With no stored value, the last rollover time defaults to now.
        lastStore.setTimeInMillis(AppPrefs.getLong2("qos.last_db_store", Clock.now()));
        // This is -1 when no service state is known, which makes the first onServiceState call
        // only start timing.
        serviceState = netState.getServiceState().getStateOr(-1);
        lastTick = Clock.now();
    }

    /**
     * Writes the four totals only if more than 60000 ms of wall clock (either direction) passed
     * since the last write, or if all four are zero, so a reset is written at once. Example: calls
     * at t and t+30000 write once; a call at t+61000 writes again. Failures are logged, not
     * thrown.
     */
    private void storeCounters(long timestamp, long inService, long emergencyOnly, long outOfService, long powerOff) {
        try {
            if (Math.abs(timestamp - lastTick) > 60000 || inService == 0 && emergencyOnly == 0 && outOfService == 0 && powerOff == 0) {
                lastTick = timestamp;
                PrefsEditor editor = new PrefsEditor();
                editor.putLong("qos.inservice", inService);
                editor.putLong("qos.emergencyonly", emergencyOnly);
                editor.putLong("qos.outofservice", outOfService);
                editor.putLong("qos.poweroff", powerOff);
                editor.applyChanges();
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Runs just before the day's counters are zeroed and stores each qos_connect baseline minus
     * the day's total. serialize subtracts that baseline from the new day's counters, so it
     * carries on from where the closing day left off. Example: baseline 5000, day total 8000 gives
     * -3000; at 2000 ms the next day serialize reports (2000 + 3000) / 1000 = 5 s.
     */
    private void storeConnectCounters() {
        try {
            long last_inServiceMs = AppPrefs.getLong2("qos_connect.inservice", 0);
            long last_emergencyOnlyMs = AppPrefs.getLong2("qos_connect.emergencyonly", 0);
            long last_outOfServiceMs = AppPrefs.getLong2("qos_connect.outofservice", 0);
            long last_powerOffMs = AppPrefs.getLong2("qos_connect.poweroff", 0);
            long inServiceMs2 = -(inServiceMs - last_inServiceMs);
            long emergencyOnlyMs2 = -(emergencyOnlyMs - last_emergencyOnlyMs);
            long outOfServiceMs2 = -(outOfServiceMs - last_outOfServiceMs);
            long powerOffMs2 = -(powerOffMs - last_powerOffMs);
            PrefsEditor editor = new PrefsEditor();
            editor.putLong("qos_connect.inservice", inServiceMs2);
            editor.putLong("qos_connect.emergencyonly", emergencyOnlyMs2);
            editor.putLong("qos_connect.outofservice", outOfServiceMs2);
            editor.putLong("qos_connect.poweroff", powerOffMs2);
            editor.applyChanges();
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Copies the running totals as whole seconds into currentBucket, creating it if needed, and
     * stores it under lastStore's day of year, replacing any bucket already there. Example:
     * inServiceMs 90500 gives firstService 90.
     */
    private void updateBucket() {
        if (currentBucket == null) {
            currentBucket = new QosCounters();
        }
        currentBucket.setFirstService((int) (inServiceMs / 1000));
        currentBucket.setLastService((int) (emergencyOnlyMs / 1000));
        currentBucket.setNoService((int) (outOfServiceMs / 1000));
        currentBucket.setPowerOff((int) (powerOffMs / 1000));
        int currentDay = lastStore.get(Calendar.DAY_OF_YEAR);
        if (dailyBuckets.containsKey(currentDay)) {
            dailyBuckets.remove(currentDay);
            dailyBuckets.put(currentDay, currentBucket);
            return;
        }
        dailyBuckets.put(currentDay, currentBucket);
    }

    /**
     * Starts a new day: it zeroes the totals, records now as the last store time in preferences
     * and in lastStore, then writes the zeros. The all-zero case of storeCounters lets that write
     * bypass the one-minute throttle.
     */
    private void resetCounters() {
        inServiceMs = 0;
        emergencyOnlyMs = 0;
        outOfServiceMs = 0;
        powerOffMs = 0;
        long curTime = Clock.now();
        try {
            PrefsEditor editor = new PrefsEditor();
            editor.putLong("qos.last_db_store", curTime);
            editor.applyChanges();
            lastStore.setTimeInMillis(curTime);
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
        storeCounters(curTime, 0, 0, 0, 0);
    }

    /**
     * Keeps about the 60 days before today and drops today's key and later ones. Example: on day
     * 100, keys below 40 and from 100 up are removed, leaving 40..99; on day 30, keys 30..334 go,
     * keeping 0..29 and the previous year's tail from 335.
     */
    private void pruneBuckets() {
        scratchCalendar.setTimeInMillis(Clock.now());
        int currentDoy = scratchCalendar.get(Calendar.DAY_OF_YEAR);
        // Keys are collected first because removing from the map while iterating one of its views
        // would throw ConcurrentModificationException.
        Set<Integer> keysToRemove = new HashSet<>();
        if (currentDoy > 60) {
            keysToRemove.addAll(dailyBuckets.headMap(Integer.valueOf(currentDoy - 60)).keySet());
            keysToRemove.addAll(dailyBuckets.tailMap(Integer.valueOf(currentDoy)).keySet());
        } else {
            keysToRemove.addAll(dailyBuckets.subMap(Integer.valueOf(currentDoy), Integer.valueOf((currentDoy + 365) - 60)).keySet());
        }
        for (Integer key : keysToRemove) {
            dailyBuckets.remove(key);
        }
    }

    /**
     * Order matters: storeConnectCounters must read the day's totals before resetCounters zeroes
     * them, and clearing currentBucket keeps isReady false until the next day change builds a
     * bucket.
     */
    private void endOfDay() {
        currentBucket = null;
        storeConnectCounters();
        resetCounters();
        pruneBuckets();
    }

    /**
     * Returns {day of year 30 days ago, today's day of year}. The start is greater than the end
     * when the window crosses New Year; for example, on 10 January in a non-leap year the start is
     * 345.
     */
    private int[] getDayRange() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Clock.now());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int endDay = cal.get(Calendar.DAY_OF_YEAR);
        cal.add(Calendar.DAY_OF_YEAR, -30);
        int startDay = cal.get(Calendar.DAY_OF_YEAR);
        return new int[]{startDay, endDay};
    }

    /**
     * Percentage of in-service time over the last 30 days' buckets (today's key excluded) plus
     * today's live totals. Power-off time is left out of the denominator, and null means no time
     * is recorded. Example: one bucket with FS 3000 s and NS 1000 s, plus 1000 s in service today,
     * gives (3000000 + 1000000) * 100 / 5000000 = 80.0.
     */
    public Double getOnlinePercentage() {
        long totalTime = 0;
        long onlineTime = 0;
        for (Integer dayKey : bucketKeys(dailyBuckets)) {
            QosCounters bucket = dailyBuckets.get(dayKey);
            totalTime += (bucket.firstService + bucket.lastService + bucket.noService) * 1000;
            onlineTime += bucket.firstService * 1000;
        }
        long totalTime2 = emergencyOnlyMs + inServiceMs + outOfServiceMs + totalTime;
        if (totalTime2 <= 0) {
            return null;
        }
        return Double.valueOf(((onlineTime + inServiceMs) * 100.0d) / ((double) totalTime2));
    }

    /**
     * Discards all history: it zeroes and persists the totals at once, empties the buckets and
     * restarts timing from now. The qos_connect baselines are left as they are.
     */
    public void resetAll() {
        inServiceMs = 0;
        emergencyOnlyMs = 0;
        outOfServiceMs = 0;
        powerOffMs = 0;
        PrefsEditor editor = new PrefsEditor();
        editor.putLong("qos.inservice", inServiceMs);
        editor.putLong("qos.emergencyonly", emergencyOnlyMs);
        editor.putLong("qos.outofservice", outOfServiceMs);
        editor.putLong("qos.poweroff", powerOffMs);
        editor.applyChanges();
        dailyBuckets.clear();
        lastServiceTick = Clock.elapsedRealtime();
        dayStart.setTimeInMillis(Clock.now());
        lastStore.setTimeInMillis(Clock.now());
    }

    /**
     * It also latches lastDay from lastStore; handle passes that day to the staleness check.
     */
    @Override
    public boolean isReady() {
        if (currentBucket == null) {
            return false;
        }
        lastDay = lastStore.get(Calendar.DAY_OF_YEAR);
        return true;
    }

    /**
     * Books time up to now, then emits the change since the previous serialize as
     * qos{in#emergency#out#poweroff#state} in seconds and stores the current totals as new
     * baselines, so each interval is reported once. Example: baseline 10000 ms and total 25500 ms
     * give 15. The closing brace is added in finally, so the braces stay balanced even if
     * preference access fails.
     */
    public StringBuilder serialize() {
        snapshotState();
        StringBuilder sb = new StringBuilder();
        sb.append("qos{");
        try {
            long last_inServiceMs = AppPrefs.getLong2("qos_connect.inservice", 0);
            long last_emergencyOnlyMs = AppPrefs.getLong2("qos_connect.emergencyonly", 0);
            long last_outOfServiceMs = AppPrefs.getLong2("qos_connect.outofservice", 0);
            long last_powerOffMs = AppPrefs.getLong2("qos_connect.poweroff", 0);
            int inServiceSec = (int) ((inServiceMs - last_inServiceMs) / 1000);
            int emergencyOnlySec = (int) ((emergencyOnlyMs - last_emergencyOnlyMs) / 1000);
            int outOfServiceSec = (int) ((outOfServiceMs - last_outOfServiceMs) / 1000);
            int powerOffSec = (int) ((powerOffMs - last_powerOffMs) / 1000);
            PrefsEditor editor = new PrefsEditor();
            editor.putLong("qos_connect.inservice", inServiceMs);
            editor.putLong("qos_connect.emergencyonly", emergencyOnlyMs);
            editor.putLong("qos_connect.outofservice", outOfServiceMs);
            editor.putLong("qos_connect.poweroff", powerOffMs);
            editor.applyChanges();
            sb.append(inServiceSec);
            sb.append("#");
            sb.append(emergencyOnlySec);
            sb.append("#");
            sb.append(outOfServiceSec);
            sb.append("#");
            sb.append(powerOffSec);
            sb.append('#');
            sb.append(serviceState);
        } catch (Exception e) {
            CoreMediator.logException(e);
        } finally {
            sb.append("}");
        }
        return sb;
    }

    @Override
    public void start() {
        currentBucket = null;
    }

    @Override
    public void handle(Database database) throws Exception {
        if (currentBucket != null && database.isStale(currentBucket, lastDay, 60)) {
            endOfDay();
        }
    }

    /**
     * A load failure is only logged, and tracking continues with the buckets in memory.
     */
    public void restore(Database database) {
        try {
            database.load(dailyBuckets);
        } catch (Exception e) {
            Logger.error("RO.QOS", e, "restore from database: QOS.deserialize");
        }
    }

    // On a day change the elapsed time is split at midnight: the previous day's share
    // is booked to the current state and stored, today's share is returned.
    private long computeServiceTime(long timestamp) {
        scratchCalendar.setTimeInMillis(Clock.now());
        // When the event is on the same day as the last one, the whole monotonic interval belongs
        // to today.
        if (dayStart.get(Calendar.DAY_OF_YEAR) == scratchCalendar.get(Calendar.DAY_OF_YEAR)) {
            return timestamp - lastServiceTick;
        }
        // Wall-clock milliseconds since today's midnight, to the second.
        long millisSinceMidnight = (scratchCalendar.get(Calendar.HOUR_OF_DAY) * 3600000) + (scratchCalendar.get(Calendar.MINUTE) * 60000) + (scratchCalendar.get(Calendar.SECOND) * 1000);
        long sinceDayStart = scratchCalendar.getTimeInMillis() - dayStart.getTimeInMillis();
        long previousDayMillis = 0;
        long elapsed;
        long currentDayMillis;
        // A negative wall-clock span means the clock moved backwards; nothing then goes to the
        // previous day.
        if (sinceDayStart < 0) {
            elapsed = timestamp - lastServiceTick;
            currentDayMillis = elapsed;
        } else {
            elapsed = timestamp - lastServiceTick;
            // The monotonic interval is shared in proportion to the wall-clock time before
            // midnight. Example: last event at 22:00, now 02:00 and 4 h elapsed give sinceDayStart
            // 4 h and 2 h since midnight, so 2 h go to yesterday and 2 h to today.
            previousDayMillis = (sinceDayStart - millisSinceMidnight) * elapsed / sinceDayStart;
            currentDayMillis = elapsed - previousDayMillis;
        }
        Logger.log("RO.QOS", "New day started");
        appendToLog("New day started;" + elapsed + ";" + previousDayMillis + ";" + currentDayMillis + "\n");
        // A state code outside 0..3 books nothing.
        switch (serviceState) {
            case 0:
                inServiceMs += previousDayMillis;
                break;
            case 1:
                outOfServiceMs += previousDayMillis;
                break;
            case 2:
                emergencyOnlyMs += previousDayMillis;
                break;
            case 3:
                powerOffMs += previousDayMillis;
                break;
        }
        // Files the totals, now including the earlier day's share, under lastStore's day of year.
        updateBucket();
        return currentDayMillis;
    }

    /**
     * Feeds the current state back into onServiceState, which books the time since the last event
     * without changing state; serialize and appendReport call this first so their figures include
     * time up to now.
     */
    public void snapshotState() {
        ServiceState wrapper = new ServiceState();
        wrapper.setState(serviceState);
        onServiceState(wrapper);
    }

    /**
     * Books the time since the previous event to the state that was active, and only then replaces
     * serviceState, so each interval is credited to the state it was spent in.
     */
    public void onServiceState(ServiceState newState) {
        try {
            // Without a ready SIM (state 5) timing stops; -1 makes the next event restart
            // timing without booking the gap.
            if (netState.getSimState() != TelephonyManager.SIM_STATE_READY) {
                serviceState = -1;
                return;
            }
            // On the first event after a pause, timing only restarts. If the day changed since the
            // last store, the totals are filed under that earlier day and dayStart is set to now,
            // so no midnight split follows.
            if (serviceState == -1) {
                serviceState = newState.getState();
                lastServiceTick = Clock.elapsedRealtime();
                scratchCalendar.setTimeInMillis(Clock.now());
                if (lastStore.get(Calendar.DAY_OF_YEAR) != scratchCalendar.get(Calendar.DAY_OF_YEAR)) {
                    updateBucket();
                    dayStart.setTimeInMillis(Clock.now());
                    return;
                }
                return;
            }
            long timestamp = Clock.elapsedRealtime();
            // Today's part of the interval; any share before midnight was already booked inside
            // computeServiceTime.
            long unserviceMillis = computeServiceTime(timestamp);
            switch (serviceState) {
                case 0:
                    inServiceMs += unserviceMillis;
                    break;
                case 1:
                    outOfServiceMs += unserviceMillis;
                    break;
                case 2:
                    emergencyOnlyMs += unserviceMillis;
                    break;
                case 3:
                    powerOffMs += unserviceMillis;
                    break;
            }
            // Persisted subject to the one-minute throttle in storeCounters.
            storeCounters(Clock.now(), inServiceMs, emergencyOnlyMs, outOfServiceMs, powerOffMs);
            onServiceTransition(serviceState, newState.getState());
            serviceState = newState.getState();
            // The next interval starts at this event, and dayStart records its wall-clock date for
            // the next midnight check.
            lastServiceTick = timestamp;
            dayStart.setTimeInMillis(Clock.now());
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Only a return to service (0) from out of service (1) or emergency only (2) sets the job
     * holder status to 0; nothing happens when the core or its job holder is absent.
     */
    private void onServiceTransition(int oldState, int newState) {
        IncidentManager jobHolder;
        if ((oldState == 1 || oldState == 2) && newState == 0) {
            RoMonitor core = CoreMediator.getCore();
            if (core != null && (jobHolder = core.getJobHolder()) != null) {
                jobHolder.setStatus(0);
            }
        }
    }

    /**
     * Appends a timestamped line to qos.log in the rotm folder of external storage, but only when
     * that file already exists. Streams are closed on both paths; an Exception is logged, while
     * another Throwable is rethrown after closing.
     */
    private static void appendToLog(String message) {
        FileOutputStream out = null;
        PrintWriter pw = null;
        try {
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/rotm/qos.log");
            if (file.exists()) {
                out = new FileOutputStream(file, true);
                pw = new PrintWriter(out);
                pw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS   ;; ").format(Long.valueOf(Clock.now())) + message);
                pw.flush();
                ByteUtils.closeQuietly(out);
                ByteUtils.closeQuietly(pw);
                return;
            }
            ByteUtils.closeQuietly((Closeable) null);
            ByteUtils.closeQuietly((Closeable) null);
        } catch (Exception e) {
            CoreMediator.logException(e);
            ByteUtils.closeQuietly(out);
            ByteUtils.closeQuietly(pw);
        } catch (Throwable th) {
            ByteUtils.closeQuietly(out);
            ByteUtils.closeQuietly(pw);
            throw th;
        }
    }

    /**
     * Appends yesterday's bucket, if one exists, as QOS{v{2}e{date#FS#LS#NS#PowerOff}}, dated
     * 23:00 of that day. Yesterday is found by taking 24 hours off now and reading its day of
     * year; with no bucket for that day, nothing is appended.
     */
    public void appendReport(StringBuilder result) {
        snapshotState();
        long lastDayTs = Clock.now() - DateUtils.DAY_IN_MILLIS;
        scratchCalendar.setTimeInMillis(lastDayTs);
        int lastDoy = scratchCalendar.get(Calendar.DAY_OF_YEAR);
        // This local lastDay shadows the field of the same name.
        QosCounters lastDay = dailyBuckets.get(lastDoy);
        if (lastDay != null) {
            result.append("QOS{v{2}");
            scratchCalendar.set(Calendar.HOUR_OF_DAY, 23);
            scratchCalendar.set(Calendar.MINUTE, 0);
            scratchCalendar.set(Calendar.SECOND, 0);
            scratchCalendar.set(Calendar.MILLISECOND, 0);
            result.append("e{");
            result.append(DateFormatter.formatDate(scratchCalendar.getTimeInMillis()));
            result.append("#");
            result.append(lastDay.getFirstService());
            result.append("#");
            result.append(lastDay.getLastService());
            result.append("#");
            result.append(lastDay.getNoService());
            result.append("#");
            result.append(lastDay.getPowerOff());
            result.append("}}");
        }
    }

    /**
     * Selects bucket keys from 30 days ago up to but not including today. Without a year wrap,
     * this is one subMap view; across New Year it joins keys below today with keys from the start
     * day up. Example: on day 10 with start 345, it takes keys 0..9 and 345 upward.
     */
    private Set<Integer> bucketKeys(TreeMap<Integer, ?> map) {
        int[] rng = getDayRange();
        int rangeStart = rng[0];
        int rangeEnd = rng[1];
        if (rangeStart <= rangeEnd) {
            return map.subMap(Integer.valueOf(rangeStart), Integer.valueOf(rangeEnd)).keySet();
        }
        Set<Integer> keys = new HashSet<>();
        keys.addAll(map.headMap(Integer.valueOf(rangeEnd)).keySet());
        keys.addAll(map.tailMap(Integer.valueOf(rangeStart)).keySet());
        return keys;
    }

    @Override
    public String getName() {
        return "RO.QOS";
    }
}
