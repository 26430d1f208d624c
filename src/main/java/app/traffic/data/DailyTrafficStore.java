/*
 * Keeps one set of Wi-Fi and mobile traffic totals per day of year in a sorted concurrent map and
 * runs as a probe task. recordToday pulls today's and yesterday's totals from the recorder, and
 * each store also prunes keys to a window around the current day. isReady refreshes the map and
 * copies it into a second map; handle serializes that copy and start empties it. Keys carry no
 * year, so two years' days with the same number share one entry.
 */
package app.traffic.data;

import app.net.info.Clock;
import app.radio.trace.TrafficCounters;
import com.tm.netperform.DailyBucketMapper;
import com.tm.netperform.Database;
import com.tm.netperform.Logger;
import com.tm.netperform.ProbeTask;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class DailyTrafficStore implements ProbeTask {
  private final Calendar calendar = new GregorianCalendar();
  private final TrafficRecorder totalsSource;
  /**
   * Live day-of-year totals that recordToday, sumRange and restoreFromStorage read or fill.
   */
  private final ConcurrentSkipListMap<Integer, TrafficCounters> dailyTotals = new ConcurrentSkipListMap<>();
  /**
   * Copy taken by isReady; handle writes this, not the live map.
   */
  private TreeMap<Integer, TrafficCounters> dailyBuckets = new TreeMap<>();

  public DailyTrafficStore(TrafficRecorder totalsSource) {
    this.totalsSource = totalsSource;
  }

  // Drops day-of-year keys outside the range from 60 days back to 30 days ahead.
  private void pruneOldEntries() {
    this.calendar.setTimeInMillis(Clock.now());
    this.calendar.add(Calendar.DAY_OF_YEAR, -60);
    int startDay = this.calendar.get(Calendar.DAY_OF_YEAR);
    this.calendar.add(Calendar.DAY_OF_YEAR, 90);
    int endDay = this.calendar.get(Calendar.DAY_OF_YEAR);
    Set keysToRemove = new HashSet<>();
    // Example: on day 100 startDay is 40 and endDay 130, so keys below 40 and from 130 up are
    // dropped. On day 20 after a 365-day year, startDay is 325 and endDay 50, the window wraps,
    // and keys 50 through 324 are dropped.
    if(startDay > 0 && endDay > startDay) {
      keysToRemove.addAll(this.dailyTotals.headMap(Integer.valueOf(startDay)).keySet());
      keysToRemove.addAll(this.dailyTotals.tailMap(Integer.valueOf(endDay)).keySet());
    } else {
      keysToRemove.addAll(this.dailyTotals.subMap(Integer.valueOf(endDay), Integer.valueOf(startDay)).keySet());
    }

    Iterator iterator = keysToRemove.iterator();

    while(iterator.hasNext()) {
      Integer dayToRemove = (Integer)iterator.next();
      this.dailyTotals.remove(dayToRemove);
    }

  }

  /**
   * Replaces any entry for the key, then prunes, so every insert also trims the window.
   */
  private void storeDay(Integer dayKey, long wifiRx, long wifiTx, long mobileRx, long mobileTx) {
    TrafficCounters dayTraffic = new TrafficCounters();
    dayTraffic.wifiRx = wifiRx;
    dayTraffic.wifiTx = wifiTx;
    dayTraffic.mobileRx = mobileRx;
    dayTraffic.mobileTx = mobileTx;
    this.dailyTotals.put(dayKey, dayTraffic);
    this.pruneOldEntries();
  }

  /**
   * Synchronized so callers do not interleave on the shared calendar. Yesterday is stored again on
   * each call, replacing its entry with the recorder's current figure.
   */
  public synchronized void recordToday() {
    this.calendar.setTimeInMillis(Clock.now());
    TrafficCounters todayTotal = this.totalsSource.getTrafficForDate(this.calendar);
    this.storeDay(Integer.valueOf(this.calendar.get(Calendar.DAY_OF_YEAR)), todayTotal.wifiRx, todayTotal.wifiTx, todayTotal.mobileRx, todayTotal.mobileTx);
    // Reset from the clock because pruning in the first storeDay moved the shared calendar.
    this.calendar.setTimeInMillis(Clock.now());
    this.calendar.add(Calendar.DAY_OF_YEAR, -1);
    TrafficCounters yesterdayTotal = this.totalsSource.getTrafficForDate(this.calendar);
    this.storeDay(Integer.valueOf(this.calendar.get(Calendar.DAY_OF_YEAR)), yesterdayTotal.wifiRx, yesterdayTotal.wifiTx, yesterdayTotal.mobileRx, yesterdayTotal.mobileTx);
  }

  TreeMap<Long, TrafficCounters> getDailyRange(long intervalStart, long intervalEnd) {
    return DailyBucketMapper.dailyBuckets(this.dailyTotals, intervalStart, intervalEnd);
  }

  public void clear() {
    this.dailyTotals.clear();
  }

  @Override
  public boolean isReady() {
    this.recordToday();
    this.dailyBuckets.clear();
    // Each day is copied into a new object, so later changes to the live map do not alter what
    // handle writes.
    synchronized(this.dailyTotals) {
      Iterator keys = this.dailyTotals.keySet().iterator();

      while(keys.hasNext()) {
        Integer dayKey = (Integer)keys.next();
        TrafficCounters dayTraffic = new TrafficCounters();
        dayTraffic.copyFrom(this.dailyTotals.get(dayKey));
        this.dailyBuckets.put(dayKey, dayTraffic);
      }

      return true;
    }
  }

  @Override
  public String getName() {
    return "RO.TotalTraffic";
  }

  @Override
  public void start() {
    // handle writes an empty map from here until isReady runs again.
    this.dailyBuckets.clear();
  }

  @Override
  public void handle(Database database) {
    database.serialize(this.dailyBuckets);
  }

  public TrafficCounters sumRange(long startTime, long endTime) {
    TrafficCounters result = new TrafficCounters();
    // Days are matched by day of year, both ends inclusive; with no match the result is returned
    // as constructed.
    Set keysToSum = dayKeysInRange(this.dailyTotals, startTime, endTime, new GregorianCalendar());
    if(keysToSum != null) {
      for (Object aKeysToSum : keysToSum) {
        Integer dayKey = (Integer) aKeysToSum;
        TrafficCounters dayTraffic = this.dailyTotals.get(dayKey);
        result.add(dayTraffic);
      }
    }

    return result;
  }

  private static Set dayKeysInRange(ConcurrentSkipListMap map, long startTime, long endTime, Calendar calendar) {
    calendar.setTimeInMillis(startTime);
    int startDay = calendar.get(Calendar.DAY_OF_YEAR);
    calendar.setTimeInMillis(endTime);
    int endDay = calendar.get(Calendar.DAY_OF_YEAR);
    return dayKeysBetween(map, startDay, endDay);
  }

  private static Set dayKeysBetween(ConcurrentSkipListMap map, int startDay, int endDay) {
    Object result;
    // subMap's upper bound is exclusive, hence endDay + 1. Otherwise the span crosses the year
    // end: start 360 and end 5 take keys up to 5 plus keys from 360.
    if(startDay <= endDay) {
      result = map.subMap(Integer.valueOf(startDay), Integer.valueOf(endDay + 1)).keySet();
    } else {
      result = new HashSet();
      ((Set)result).addAll(map.headMap(Integer.valueOf(endDay + 1)).keySet());
      ((Set)result).addAll(map.tailMap(Integer.valueOf(startDay)).keySet());
    }

    return (Set)result;
  }

  public void restoreFromStorage(Database database) {
    try {
      database.deserialize(this.dailyTotals);
    } catch (Exception e) {
      // Failures are logged and not rethrown.
      Logger.error("RO.TotalTraffic", e, "restore from database: TotalTraffic.deserialize");
    }

  }
}
