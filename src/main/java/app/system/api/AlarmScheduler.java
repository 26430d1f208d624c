/*
 * Abstracts alarm operations keyed by a PendingIntent: one exact trigger, cancellation and
 * repeating schedules.
 */
package app.system.api;

import android.app.PendingIntent;

public interface AlarmScheduler {
    void setExact(int type, long triggerAtTime, PendingIntent operation);

    void cancelAlarm(PendingIntent operation);

    void scheduleRepeating(PendingIntent operation, long triggerAtTime);
}
