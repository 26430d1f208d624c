/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which the app's start uses for
 * its crash reports. Only the members the app calls; it keeps no data and sends no hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(context);
    }
}
