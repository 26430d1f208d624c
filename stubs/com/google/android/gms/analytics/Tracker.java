/*
 * Stand-in for Google Analytics' Tracker: exception reporting puts an ExceptionReporter in front of
 * the thread's default handler, as the library does; no hits are sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Map;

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

    /** A hit (the plan updater's timing) is dropped: no hits are sent. */
    public void send(Map<String, String> hit) {
    }
}
