package com.MelviRex.CallTimerProLib.features;

import android.content.Context;

/**
 * Whether an outgoing call's connection is reported by the off-hook state alone. Off: the call
 * timer also reads the service state 3.5 s after dialling.
 */
public class FeatureGate {

    private static final FeatureGate INSTANCE = new FeatureGate();

    public static FeatureGate getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return false;
    }
}
