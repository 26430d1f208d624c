package com.MelviRex.CallTimerProLib.Utils;

import java.util.Calendar;

/**
 * Period maths of the older screens: monthly periods that start on a given day of the month.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static int getDefaultResetDay() {
        return 1;
    }

    /** {start, end} of the monthly period holding the calendar's time; a reset day past a month's end falls on its last day. */
    public static long[] getCurrentPeriod(Calendar calendar, int resetDay) {
        Calendar start = (Calendar) calendar.clone();
        if (start.get(Calendar.DAY_OF_MONTH) < Math.min(resetDay, start.getActualMaximum(Calendar.DAY_OF_MONTH))) {
            start.add(Calendar.MONTH, -1);
        }
        setPeriodDay(start, resetDay);
        Calendar end = (Calendar) start.clone();
        end.set(Calendar.DAY_OF_MONTH, 1);
        end.add(Calendar.MONTH, 1);
        setPeriodDay(end, resetDay);
        return new long[]{start.getTimeInMillis(), end.getTimeInMillis()};
    }

    /** {start, end} of the period after the current one. */
    public static long[] getNextPeriod(Calendar calendar, int resetDay) {
        Calendar next = (Calendar) calendar.clone();
        next.setTimeInMillis(getCurrentPeriod(calendar, resetDay)[1]);
        return getCurrentPeriod(next, resetDay);
    }

    /** The start (local midnight of the week's first day) of the week holding the time. */
    public static long getWeek(Calendar calendar, long time) {
        Calendar week = (Calendar) calendar.clone();
        week.setTimeInMillis(time);
        week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
        if (week.getTimeInMillis() > time) {
            week.add(Calendar.WEEK_OF_YEAR, -1);
        }
        midnight(week);
        return week.getTimeInMillis();
    }

    private static void setPeriodDay(Calendar calendar, int resetDay) {
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(resetDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        midnight(calendar);
    }

    private static void midnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
