/*
 * Keeps per-day traffic totals for one place, keyed by day of year, and saves them through the
 * ProbeTask cycle. record adds deltas into the bucket for the day. isReady prunes old days and
 * deep-copies the map into snapshot, start clears the snapshot, and handle saves the snapshot
 * under the place. Keys carry no year, so the same date in different years shares one bucket.
 */
package app.traffic;

import app.net.info.Clock;
import app.radio.trace.TrafficCounters;

import com.tm.netperform.Database;
import com.tm.netperform.DailyBucketMapper;
import com.tm.netperform.ProbeTask;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TrafficHistory implements ProbeTask {
    private TreeMap<Integer, TrafficCounters> byDay;
    private TreeMap<Integer, TrafficCounters> snapshot;
    private final LocationTraffic.Place place;
    private final Calendar calendar = new GregorianCalendar();

    TrafficHistory(LocationTraffic.Place place) {
        this.byDay = new TreeMap();
        this.snapshot = new TreeMap();
        this.place = place;
    }

    public void record(long ts, TrafficCounters delta) {
        calendar.setTimeInMillis(ts);
        Integer day = calendar.get(Calendar.DAY_OF_YEAR);
        TrafficCounters current = byDay.get(day);
        // The first delta of a day goes into a fresh bucket, so the caller's object is never
        // stored and the caller can keep using it.
        if (current == null) {
            current = new TrafficCounters();
            current.add(delta);
            byDay.put(day, current);
        } else {
            current.add(delta);
        }
    }

    public void clear() {
        byDay.clear();
    }

    public void prune() {
        Calendar cal = calendar;
        cal.setTimeInMillis(Clock.now());
        // With today on day 100, past is 40 and future is 130, so keys below 40 and from 130 up
        // are removed. With today on day 20, after a 365-day year, past is 325 and future is 50,
        // so keys 50 through 324 are removed.
        cal.add(Calendar.DAY_OF_YEAR, -60);
        int past = cal.get(Calendar.DAY_OF_YEAR);
        cal.add(Calendar.DAY_OF_YEAR, 90);
        int future = cal.get(Calendar.DAY_OF_YEAR);
        Set<Integer> keysToRemove = new HashSet();
        // Drop the days outside the range from 60 days back to 30 days ahead, which may wrap around the year end.
        if (past <= 0 || future <= past) {
            Map<Integer, TrafficCounters> inWindow = byDay.subMap(future, past);
            keysToRemove.addAll(inWindow.keySet());
        } else {
            Map<Integer, TrafficCounters> secondHalf = byDay.headMap(past);
            keysToRemove.addAll(secondHalf.keySet());
            Map<Integer, TrafficCounters> firstHalf = byDay.tailMap(future);
            keysToRemove.addAll(firstHalf.keySet());
        }
        for (Integer i : keysToRemove) {
            byDay.remove(i);
        }
    }

    @Override
    public boolean isReady() {
        prune();
        // The snapshot holds copies, so records made after isReady don't change what handle saves.
        snapshot.clear();
        for (Integer i : byDay.keySet()) {
            TrafficCounters selected = new TrafficCounters();
            selected.copyFrom(byDay.get(i));
            snapshot.put(i, selected);
        }
        return true;
    }

    @Override
    public void start() {
        snapshot.clear();
    }

    @Override
    public void handle(Database database) {
        database.save(snapshot, this.place);
    }

    public TreeMap<Integer, TrafficCounters> getByDay() {
        // Returns the live map, not a copy; restoreState passes it to Database.restore.
        return byDay;
    }

    public TreeMap<Long, TrafficCounters> getRange(long start, long end) {
        return DailyBucketMapper.dailyBuckets(byDay, start, end);
    }

    @Override
    public String getName() {
        return "RO.LocationTraffic";
    }
}
