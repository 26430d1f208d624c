package com.MelviRex.CallTimerProLib.Utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;

import java.text.DateFormatSymbols;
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

    /** "from - to" in the user's short date format; "to" is exclusive. */
    public static String formatDateRange(Context context, long from, long to) {
        return DateUtils.formatDateRange(context, from, to - 1, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** {whole days after today left in the monthly period, days in the period}. */
    public static int[] getMonthDayCounts(int resetDay) {
        Calendar today = Calendar.getInstance();
        midnight(today);
        long[] period = getCurrentPeriod(today, resetDay > 0 ? resetDay : getDefaultResetDay());
        return new int[]{days(today.getTimeInMillis(), period[1]) - 1, days(period[0], period[1])};
    }

    /** Days left, today included, of a period that runs a number of days from its start date. */
    public static int getDayCount(PlanSettings settings) {
        Calendar today = Calendar.getInstance();
        midnight(today);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(settings.getResetStartTime());
        midnight(end);
        int length = Math.max(1, settings.getCycle_duration_days());
        while (end.getTimeInMillis() <= today.getTimeInMillis()) {
            end.add(Calendar.DAY_OF_MONTH, length);
        }
        return days(today.getTimeInMillis(), end.getTimeInMillis());
    }

    private static int days(long from, long to) {
        return (int) Math.round((to - from) / 86400000.0);
    }

    /** The short names of the days set in the mask, comma separated; bit n is day n from the week's first day. */
    public static String formatDayMask(Context context, int dayMask) {
        final String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        final int first = Calendar.getInstance().getFirstDayOfWeek();
        final StringBuilder text = new StringBuilder();
        for (int day = 0; day < 7; day++) {
            if ((dayMask & 1 << day) != 0) {
                if (text.length() > 0) text.append(", ");
                text.append(names[(first - 1 + day) % 7 + 1]);
            }
        }
        return text.toString();
    }
}
