/*
 * Abstract alarm scheduler holding the listener list for its implementations. create picks
 * AlarmScheduler below API 26 and JobServiceScheduler from API 26. Implementations call
 * notifyAlarmListeners with the alarm id when an alarm or job fires.
 */
package scheduling;

import android.os.Build;

import app.platform.services.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class TaskScheduler {

    public static TaskScheduler create() {
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.O) {
            return new AlarmScheduler();
        } else {
            return new JobServiceScheduler();
        }
    }

    /**
     * The lock is static, so all scheduler instances serialize listener changes and notifications
     * through one monitor, though each instance keeps its own list.
     */
    private static final Object lock = new Object();

    private List<AlarmListener> alarmListeners = new ArrayList<>();

    public interface AlarmListener {
        void onAlarmFired(int alarmId);
    }

    public abstract void schedule(int alarmId, long delay);

    public abstract void scheduleRepeating(int alarmId, long interval);

    public abstract void cancel();

    public void addAlarmListener(AlarmListener listener) {
        synchronized (lock) {
            if (!alarmListeners.contains(listener)) {
                alarmListeners.add(listener);
            }
        }
    }

    /**
     * Listeners are called while the lock is held, so a listener that blocks delays
     * addAlarmListener and notifications on every instance.
     */
    void notifyAlarmListeners(int alarmId) {
        synchronized (lock) {
            if (!alarmListeners.isEmpty()) {
                for (AlarmListener listener : alarmListeners) {
                    listener.onAlarmFired(alarmId);
                }
            }
        }
    }
}
