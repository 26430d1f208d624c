package com.tm.netperform;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time stamps as the SDK writes them into its messages (UTC).
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    /** A date and time in a message block, for example 20181212112806. */
    public static String formatDate(long time) {
        return format("yyyyMMddHHmmss", time);
    }

    /** A JSON time stamp, for example 2018-12-12T11:28:06.123Z. */
    public static String formatTimestamp(long time) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", time);
    }

    /** Midnight (local time) of the day the time lies in. */
    public static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** A platform time stamp in ns (e.g. CellInfo.getTimeStamp) in ms. */
    public static long nanosToMillis(long nanos) {
        return nanos / 1000000L;
    }

    /** The day (local time) a time lies in, as year * 1000 + day of the year. */
    public static int getDayKey(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    /** The day of the year (local time) a time lies in, 1 to 366. */
    public static int dayOfYear(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /** The hour of the day (local time) a time lies in, 0 to 23. */
    public static int hourOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
}
