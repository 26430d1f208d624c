package com.MelviRex.CallTimerProLib.Utils;

import android.content.Context;

import obvovio.calltimer.AdFreeChecker;

/**
 * The older screens' shared helpers. The edition checks answer through the app's one paid/ad-free
 * gate, {@link AdFreeChecker}.
 */
public final class CallUtils {

    private CallUtils() {
    }

    /** True in the paid edition. */
    public static boolean isPaidEdition(Context context) {
        return AdFreeChecker.isAdFree();
    }

    /** True when the free edition has been unlocked; the unlock is the same paid gate. */
    public static boolean isUnlocked(Context context) {
        return AdFreeChecker.isAdFree();
    }
}
