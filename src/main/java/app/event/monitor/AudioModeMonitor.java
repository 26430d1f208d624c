/*
 * Polls a resource counter from DeviceInfo on a periodic task and reports each change of its count
 * to AudioModeListener listeners. onFirstListenerAdded gets the counter if it is still missing and
 * starts the task. Each tick runs updateAudioMode, which compares the count with lastMode and
 * notifies only on a difference. onLastListenerRemoved cancels the task and resets lastMode.
 */
package app.event.monitor;

import java.util.concurrent.TimeUnit;

import app.concurrent.Cancelable;
import app.concurrent.Executors2;
import app.platform.services.DeviceInfo;
import app.system.api.ResourceCounter;
import com.tm.netperform.Logger;

public class AudioModeMonitor extends ListenerObservable<AudioModeListener> {

    /**
     * Holds the last polled count. -2 is also the value used when no counter exists, so a missing
     * counter never causes a notification from the initial or reset state.
     */
    private int lastMode = -2;

    private ResourceCounter audioInfo;

    private Cancelable timer;

    AudioModeMonitor() {
        audioInfo = DeviceInfo.getResourceCounter();
    }

    /**
     * Checks the mode every 100 ms, the first time 100 ms after the first listener is added, until
     * the last listener is removed.
     */
    private void scheduleModeCheck() {
        timer = Executors2.getComputationExecutor()
                .schedulePeriodic(new Runnable() {
                    @Override
                    public void run() {
                        updateAudioMode();
                    }
                }, 100L, TimeUnit.MILLISECONDS);
    }

    private void updateAudioMode() {
        int mode;

        if(audioInfo == null) {
            mode = -2;
        } else {
            mode = audioInfo.getCount();
        }

        // Example: with lastMode 0 and a count of 3, listeners get 3 and 3 is stored; a later tick
        // that still reads 3 notifies nothing.
        if (mode != lastMode) {
            notifyAudioModeChanged(mode);
        }
        lastMode = mode;
    }

    @Override
    void onLastListenerRemoved() {
        if(timer != null) {
            timer.cancel();
        }
        // Resetting lets the first tick after listeners return report the current count again.
        lastMode = -2;
    }

    @Override
    void onFirstListenerAdded() {
        Logger.log(tag, "Register ROAudioManagerModeChangedListener");
        if (audioInfo == null) {
            audioInfo = DeviceInfo.getResourceCounter();
        }

        scheduleModeCheck();
    }

    protected void notifyAudioModeChanged(int audioMode) {
        for (AudioModeListener listener : getListeners()) {
            listener.onAudioModeChanged(audioMode);
        }
    }
}
