package com.MelviRex.CallTimerProLib.Wizard;

/**
 * The wizard's host: moves on from the step with the given tag.
 */
public interface StepNavigator {
    void showStep(String nextStep);
}
