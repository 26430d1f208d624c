package com.tm.netperform;

import app.radio.trace.TrafficCounters;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps traffic counters distributed
 * over a selected time range into day sized TreeMap buckets.
 *
 */
public class DailyBucketMapper {

    /**
     * Gets a map of day based buckets that represent the distribution of user data over the queried time range.
     * @param data queried {@link app.radio.trace.TrafficCounters}
     * @param from start date
     * @param to end date
     * @return map of day based buckets
     */
    public static TreeMap<Long, TrafficCounters> dailyBuckets(final Map<Integer, TrafficCounters> data, final long from, final long to){
        final TreeMap<Long, TrafficCounters> bucketsMap = new TreeMap<>();
        long startDate = DateFormatter.startOfDay(from);
        final Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startDate);
        while(startDate < to) {
            TrafficCounters od = data.get(startCal.get(Calendar.DAY_OF_YEAR));

            if(od == null) {
                od = new TrafficCounters();
            }
            bucketsMap.put(startCal.getTimeInMillis(), od);
            startCal.add(Calendar.DAY_OF_YEAR, 1);
            startDate = startCal.getTimeInMillis();
        }
        return bucketsMap;
    }

}
