package com.MelviRex.CallTimerProLib.Wizard;

import com.MelviRex.CallTimerProLib.listeners.OnReloadListener;

/**
 * Reloads the limits list once a limit was changed.
 */
public class RefreshLimitsTask implements Runnable {
    private final OnReloadListener listener;

    public RefreshLimitsTask(OnReloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onReload();
    }
}
