package com.MelviRex.CallTimerProLib.listeners;

/**
 * Told which action a list row or a dialog carried out (its action id).
 */
public interface OnActionListener {
    void onActionSelected(int action);
}
