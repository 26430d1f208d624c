package app.traffic.data;

import static org.junit.Assert.assertEquals;

import app.radio.trace.TrafficCounters;
import app.traffic.data.DataUsageReader.UsageBucket;

import com.tm.netperform.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;

/** The rules the traffic history rests on: merging a new query with the stored one, day sums. */
@RunWith(RobolectricTestRunner.class)
public class TrafficRulesTest {

    @Test
    public void aNewQueryKeepsOnlyWhatCameAfterTheStoredOne() {
        // stored: the summary up to 1000 of app 10001; new: the summaries from 500, and a bucket of its own
        List<UsageBucket> stored = Arrays.asList(new UsageBucket(10001, 500, 1000, 300, 30, 0, 1));
        List<UsageBucket> fresh = new ArrayList<>(Arrays.asList(
                new UsageBucket(10001, 500, 2000, 800, 80, 0, 1),
                new UsageBucket(10002, 500, 2000, 50, 5, 0, 1),
                new UsageBucket(10001, 1500, 1800, 7, 7, 0, 1)));

        List<UsageBucket> merged = RecordMerger.mergeRecords(fresh, stored, 500, 1000);

        assertEquals(Arrays.asList(
                new UsageBucket(10001, 1500, 1800, 7, 7, 0, 1),
                // the share after the stored summary
                new UsageBucket(10001, 1000, 2000, 500, 50, 0, 1),
                // an app the stored query did not have: from the stored query's end
                new UsageBucket(10002, 1000, 2000, 50, 5, 0, 1)), merged);
    }

    private static TrafficCounters mobile(long rx) {
        TrafficCounters day = new TrafficCounters();
        day.mobileRx = rx;
        return day;
    }

    @Test
    public void aRangeOverTheYearsEndSumsTheStoredDaysOnBothSides() {
        Database database = new Database(RuntimeEnvironment.getApplication(), "rules.db");
        TreeMap<Integer, TrafficCounters> days = new TreeMap<>();
        days.put(358, mobile(1));   // 24 Dec (2025)
        days.put(362, mobile(10));  // 28 Dec
        days.put(2, mobile(100));   // 2 Jan
        days.put(20, mobile(1000)); // 20 Jan
        database.serialize(days);
        DailyTrafficStore store = new DailyTrafficStore(null);
        store.restoreFromStorage(database);

        long from = new GregorianCalendar(2025, 11, 26).getTimeInMillis();
        long to = new GregorianCalendar(2026, 0, 5).getTimeInMillis();
        assertEquals(110, store.sumRange(from, to).mobileRx);
        long jan = new GregorianCalendar(2026, 0, 1).getTimeInMillis();
        assertEquals(1100, store.sumRange(jan, new GregorianCalendar(2026, 0, 20).getTimeInMillis()).mobileRx);
    }
}
