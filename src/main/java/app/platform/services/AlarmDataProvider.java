package app.platform.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import app.system.api.AlarmScheduler;

/**
 * {@link AlarmScheduler} on the platform's AlarmManager.
 */
class AlarmDataProvider implements AlarmScheduler {

    private final AlarmManager alarmManager;

    AlarmDataProvider(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void setExact(int type, long triggerAtTime, PendingIntent operation) {
        alarmManager.setExact(type, triggerAtTime, operation);
    }

    @Override
    public void cancelAlarm(PendingIntent operation) {
        alarmManager.cancel(operation);
    }

    /** A daily alarm from triggerAtTime (wall clock) on. */
    @Override
    public void scheduleRepeating(PendingIntent operation, long triggerAtTime) {
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, AlarmManager.INTERVAL_DAY, operation);
    }
}
