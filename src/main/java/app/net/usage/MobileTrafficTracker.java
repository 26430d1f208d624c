package app.net.usage;

import android.net.TrafficStats;
import android.util.Pair;
import android.util.SparseArray;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.core.CoreMediator;
import app.event.monitor.CellInfoListener;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;
import app.signal.CellSignalInfo;

import com.tm.netperform.CellState;
import com.tm.netperform.DateFormatter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Stack;

/**
 * Keeps track of mobile traffic per network state and hour of day
 */
public class MobileTrafficTracker implements CellInfoListener {
    // traffic per network key, the SparseArray has indexes for the hours of day 0 to 23
    HashMap<CellState, SparseArray<HourTraffic>> usageByProcess = new HashMap<>();
    /**
     * Holds earlier days' usage, each paired with the time of the last call on that day. A day is
     * pushed on a day change and popped newest first when reporting.
     */
    Stack<Pair<Long, HashMap<CellState, SparseArray<HourTraffic>>>> dailyHistory = new Stack<>();
    // the key of the current network which is also a key into the 'usageByProcess' map
    CellState currentKey;
    long lastRxBytes = 0;
    long lastTxBytes = 0;
    private GregorianCalendar nowCalendar;
    private GregorianCalendar lastSampleCalendar;

    public MobileTrafficTracker() {
        nowCalendar = new GregorianCalendar();
        lastSampleCalendar = new GregorianCalendar();
        // Baseline counters, so the first recordTraffic counts only traffic since construction.
        lastRxBytes = TrafficStats.getMobileRxBytes();
        lastTxBytes = TrafficStats.getMobileTxBytes();
        currentKey = new CellState();
        CoreMediator.getInstance().getRequestCache().addListener(this);
    }

    @Override
    public void onCellInfoChanged(CellRecord cellInfo) {
        // ignored
    }

    @Override
    public void onIdleModeChanged(CellLocationInfo cell) {
        try {
            // cell key is used for tracking traffic of different networks
            if (!cell.hasNetworkType(CellRecord.ServiceType.DATA)) return;
            boolean roaming = NetworkHelper.isCurrentlyRoaming();
            // Only data-capable cells change the key. The key object is updated in place, which is
            // why getUsageFor stores copies in the map.
            currentKey.update(cell, roaming);
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }
    }

    @Override
    public void onDisplayStateOn(CellSignalInfo radio) {
        // ignored
    }

    /**
     * Adds the mobile bytes since the previous call to the current key and hour of day. The
     * baseline and last-call time move on every call, even without traffic, so idle periods are
     * never added later.
     */
    public void recordTraffic(int hour) {
        try {
            long rxNow = TrafficStats.getMobileRxBytes();
            long txNow = TrafficStats.getMobileTxBytes();
            long rxBytes = rxNow - lastRxBytes;
            long txBytes = txNow - lastTxBytes;

            nowCalendar.setTimeInMillis(Clock.now());
            // Compares the day of year of now with that of the previous call. On a change, the
            // current map moves to history before this traffic is added, so the traffic lands
            // in the new day.
            rollDayIfNeeded();
            if (rxBytes > 0 || txBytes > 0) {
                SparseArray<HourTraffic> processUsage = getUsageFor(currentKey);
                Integer key = nowCalendar.get(Calendar.HOUR_OF_DAY);
                HourTraffic byHour = processUsage.get(key);
                if (byHour == null) {
                    byHour = new HourTraffic();
                    processUsage.put(key, byHour);
                }
                byHour.rxBytes += rxBytes;
                byHour.txBytes += txBytes;
            }
            lastRxBytes = rxNow;
            lastTxBytes = txNow;
            lastSampleCalendar.setTimeInMillis(Clock.now());
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }
    }

    public void appendReport(StringBuilder sb) {
        // Writes nothing when the current day has no usage; stacked earlier days then wait for a
        // later report.
        if (sb == null || usageByProcess.size() == 0) return;
        // Format version 3: the current day comes first, then earlier days newest first.
        sb.append("BGCT{v{").append(3).append("}");
        sb.append("e{");
        sb.append("dt{");
        sb.append(DateFormatter.formatDate(Clock.now()));
        sb.append("}");
        appendHourly(sb, usageByProcess);
        sb.append("}");
        // then each earlier day as one segment with its own date
        while (!dailyHistory.isEmpty()) {
            Pair<Long, HashMap<CellState, SparseArray<HourTraffic>>> entry = dailyHistory.pop();
            sb.append("e{");
            sb.append("dt{");
            sb.append(DateFormatter.formatDate(entry.first));
            sb.append("}");
            appendHourly(sb, entry.second);
            sb.append("}");
        }
        sb.append("}");
        // empty the current usage collection after reporting
        usageByProcess.clear();
    }

    private void rollDayIfNeeded() {
        int nowDate = nowCalendar.get(Calendar.DAY_OF_YEAR);
        int lastSampleDate = lastSampleCalendar.get(Calendar.DAY_OF_YEAR);
        if (nowDate != lastSampleDate) {
            // keep track of this one day of the usage
            long lastSampleTs = lastSampleCalendar.getTimeInMillis();
            Pair<Long, HashMap<CellState, SparseArray<HourTraffic>>> oneDay =
                    new Pair<>(lastSampleTs, usageByProcess);
            dailyHistory.push(oneDay);
            usageByProcess = new HashMap<>();
        }
    }

    /**
     * Returns the hourly usage for the given key, adding a copy of the key with an empty array
     * if it is not tracked yet
     *
     * @param key a CellState data class instance used as the key for the map
     */
    private SparseArray<HourTraffic> getUsageFor(CellState key) {
        SparseArray<HourTraffic> processUsage = usageByProcess.get(key);
        if (processUsage != null) return processUsage;

        // The stored key must be a copy, because onIdleModeChanged mutates currentKey in place and
        // would otherwise change a key already in the map.
        CellState keyCopy = new CellState();
        keyCopy.copyFrom(key);
        processUsage = new SparseArray<>();
        usageByProcess.put(keyCopy, processUsage);
        return processUsage;
    }

    /**
     * Appends, for each hour of the day, the traffic of the key with the highest usage at that hour.
     */
    private void appendHourly(StringBuilder sb, HashMap<CellState, SparseArray<HourTraffic>> trafficGroups) {
        for (int hour = 0; hour < 24; hour++) {
            HourTraffic maxPerHour = null;
            CellState maxKey = null;
            // traverse all the usage sets of this day
            for (CellState key : trafficGroups.keySet()) {
                SparseArray<HourTraffic> hourly = trafficGroups.get(key);
                HourTraffic current = hourly.get(hour);
                // The first non-null entry is taken as is. A later one replaces it only when
                // isHigherThan returns true, so on ties the key met earlier in map iteration wins.
                if ((maxPerHour == null && current != null) ||
                        (current != null && current.isHigherThan(maxPerHour))) {
                    maxPerHour = current;
                    maxKey = key;
                }
            }
            // add the top traffic stats at this hour
            if (maxPerHour != null && maxKey != null) {
                sb.append("e{");
                sb.append("h{");
                sb.append(hour);
                sb.append("}");
                sb.append("t{");
                sb.append(maxPerHour.rxBytes);
                sb.append("#");
                sb.append(maxPerHour.txBytes);
                sb.append("}");
                sb.append("c{");
                sb.append(maxKey.toString());
                sb.append("}");
                sb.append("}");
            }
        }
    }
}
