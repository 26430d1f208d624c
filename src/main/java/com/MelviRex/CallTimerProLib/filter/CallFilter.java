package com.MelviRex.CallTimerProLib.filter;

import android.content.Context;

/**
 * The corporate edition's call filter: bit 1 blocks a call, bit 2 lets it through unchecked. This
 * build holds no filter lists, so no call is blocked or waved through.
 */
public class CallFilter {

    public CallFilter(Context context) {
    }

    public int check(int usageType, int direction, String number) {
        return 0;
    }
}
