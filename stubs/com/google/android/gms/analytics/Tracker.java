/*
 * Stand-in for Google Analytics' Tracker: exception reporting puts an ExceptionReporter in front of
 * the thread's default handler, as the library does; no hits are sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class Tracker {

    private final Context context;

    Tracker(Context context) {
        this.context = context;
    }

    public void enableExceptionReporting(boolean enable) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (enable && !(current instanceof ExceptionReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(this, current, context));
        }
    }
}
