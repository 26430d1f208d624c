package com.MelviRex.util;

import android.content.Context;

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

    /** The throwable's full stack trace, causes included, as one string. */
    public static String getStackTraceString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
