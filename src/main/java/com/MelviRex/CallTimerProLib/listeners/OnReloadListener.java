package com.MelviRex.CallTimerProLib.listeners;

/**
 * Reads its data again.
 */
public interface OnReloadListener {
    void onReload();
}
