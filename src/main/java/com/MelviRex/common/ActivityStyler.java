package com.MelviRex.common;

import android.app.Activity;

/**
 * Gives a small window over other apps (number info) the look of a floating dialog; called before
 * the window is set up.
 */
public final class ActivityStyler {

    private ActivityStyler() {
    }

    public static void apply(Activity activity) {
        activity.setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
    }
}
