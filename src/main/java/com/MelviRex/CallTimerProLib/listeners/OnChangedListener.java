package com.MelviRex.CallTimerProLib.listeners;

/**
 * Told that what a screen shows was changed elsewhere.
 */
public interface OnChangedListener {
    void onChanged();
}
