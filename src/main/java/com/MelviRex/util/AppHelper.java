package com.MelviRex.util;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;
import android.widget.Toast;

import com.gary.NoTePases.R;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's shared helper, one instance per process over the application context.
 */
public class AppHelper {

    private static AppHelper instance;

    private final Context context;

    private AppHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AppHelper(context);
        }
        return instance;
    }

    public static AppHelper init(Context context) {
        return getInstance(context);
    }

    /** Logs the throwable and returns its stack trace. */
    public static String report(Throwable throwable) {
        String trace = getStackTraceString(throwable);
        Log.e("AppHelper", trace);
        return trace;
    }

    public static String logException(Throwable throwable) {
        return report(throwable);
    }

    public static String handleException(Throwable throwable) {
        return report(throwable);
    }

    public static String reportError(Throwable throwable) {
        return report(throwable);
    }

    public static String reportException(Throwable throwable) {
        return report(throwable);
    }

    public static String logError(Throwable throwable) {
        return report(throwable);
    }

    public static String describe(Throwable throwable) {
        return report(throwable);
    }

    public static void logWarning(String message) {
        Log.w("AppHelper", message);
    }

    /** Tells the user that the operation failed. */
    public static void notifyError(Context context) {
        Toast.makeText(context, R.string.UnexpectedError, Toast.LENGTH_LONG).show();
    }

    public static String dumpCursor(Cursor cursor) {
        return DatabaseUtils.dumpCursorToString(cursor);
    }

    public static String cursorToString(Cursor cursor) {
        return dumpCursor(cursor);
    }

    /** The throwable's full stack trace, causes included, as one string. */
    public static String getStackTraceString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
