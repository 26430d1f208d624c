package com.MelviRex.CallTimerProLib.Logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * The chart pages' time ranges for each chart type: page 99 holds now, the page before it the
 * period before, the day bars split a period into its days, the period bars are six periods.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartDataProviderTest {

    private static PlanSettings monthly(int billDay) {
        PlanSettings plan = new PlanSettings();
        plan.setPlan_type(0);
        plan.setCycle_type(1);
        plan.setPostpaidBilldate(billDay);
        return plan;
    }

    private static int day(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void topUsedPagesAreConsecutiveBillingPeriods() {
        ChartDataProvider provider = new ChartDataProvider(monthly(15));
        long[][] current = provider.getRange(ChartType.TOP_USED, 99);
        long[][] previous = provider.getRange(ChartType.TOP_USED, 98);
        long now = System.currentTimeMillis();
        assertTrue(current[0][0] <= now && now < current[1][0]);
        assertEquals(current[0][0], previous[1][0]);
        assertEquals(15, day(current[0][0]));
        assertEquals(15, day(previous[0][0]));
    }

    @Test
    public void dayBarsSplitThePeriodIntoDays() {
        long[][] range = new ChartDataProvider(monthly(1)).getRange(ChartType.DAY, 99);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(range[0][0]);
        assertEquals(start.getActualMaximum(Calendar.DAY_OF_MONTH) + 1, range[0].length);
        assertEquals(range[0][0], range[0][1]);
        assertEquals(range[1][0], range[1][range[1].length - 1]);
        for (int i = 1; i < range[0].length - 1; i++) {
            assertEquals(range[1][i], range[0][i + 1]);
            assertEquals(i, day(range[0][i]));
        }
    }

    @Test
    public void periodBarsAreSixPeriodsEndingWithTheCurrentOne() {
        ChartDataProvider provider = new ChartDataProvider(monthly(20));
        long[][] range = provider.getRange(ChartType.MONTH, 99);
        long[][] older = provider.getRange(ChartType.MONTH, 98);
        assertEquals(7, range[0].length);
        assertEquals(provider.getRange(ChartType.TOP_USED, 99)[0][0], range[0][6]);
        assertEquals(provider.getRange(ChartType.TOP_USED, 94)[0][0], range[0][1]);
        assertEquals(range[0][0], older[1][0]);
    }

    @Test
    public void aPlanFromAStartDateRunsInStepsOfItsLength() {
        PlanSettings plan = new PlanSettings();
        plan.setPlan_type(1);
        plan.setCycle_duration_days(10);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -25);
        plan.setStart_date(start.getTimeInMillis());
        long[][] range = new ChartDataProvider(plan).getRange(ChartType.TOP_USED, 99);
        start.add(Calendar.DAY_OF_MONTH, 20);
        assertEquals(start.getTimeInMillis(), range[0][0]);
        start.add(Calendar.DAY_OF_MONTH, 10);
        assertEquals(start.getTimeInMillis(), range[1][0]);
    }
}
