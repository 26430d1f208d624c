/*
 * TimerTask that clears SendingScheduler.lastSentTime and then cancels its own Timer, so a single
 * run also ends that timer's thread.
 */
package com.raltatia.datacollection.sending;

import java.util.Timer;
import java.util.TimerTask;

public final class ResetTimerTask extends TimerTask {
    public final Timer timer;

    public ResetTimerTask(Timer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        SendingScheduler.lastSentTime = 0;
        this.timer.cancel();
    }
}
