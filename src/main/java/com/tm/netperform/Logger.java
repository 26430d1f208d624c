package com.tm.netperform;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * The SDK's internal log: debug lines and caught errors go to the Android log under the given tag.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(Class<?> source, String message) {
        log(source.getSimpleName(), message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, Throwable error) {
        Log.e(tag, String.valueOf(error.getMessage()), error);
    }

    public static void error(String tag, Throwable error, String message) {
        Log.e(tag, message, error);
    }

    /** Rows of a CSV trace: the header line, then each row's values joined by commas. */
    public static void logRows(String tag, String header, List<String[]> rows) {
        log(tag, header);
        for (String[] row : rows) {
            log(tag, TextUtils.join(",", row));
        }
    }
}
