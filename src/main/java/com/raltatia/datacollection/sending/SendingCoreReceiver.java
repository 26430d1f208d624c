/*
 * Broadcast receiver that runs the core measurement send pass when an alarm it scheduled fires.
 * scheduleAlarm arms a one-shot RTC_WAKEUP alarm aimed at this receiver. handleIntent runs
 * MeasurementSender on the AsyncTask pool and then records that the first core reading was sent.
 */
package com.raltatia.datacollection.sending;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.raltatia.datacollection.network.LocalPrefs;
import com.raltatia.datacollection.schedules.monitors.MonitorReceiver;

public class SendingCoreReceiver extends MonitorReceiver {

    public static void scheduleAlarm(Context context, final long delayMillis) {
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so a new call replaces any alarm set earlier instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 20191009, new Intent(context, SendingCoreReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The trigger uses wall-clock time: a delayMillis of 3600000 fires about an hour from
            // now and wakes the device if it is asleep.
            final long triggerAt = System.currentTimeMillis() + delayMillis;
            try {
                // A SecurityException from the alarm service is ignored, and no new alarm is set.
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            } catch (SecurityException e) {
            }
        }
    }

    @Override
    public String getReceiverName() {
        return "SendingCoreReceiver";
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void handleIntent(Intent intent) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                MeasurementSender.sendPendingMeasurements();
                // The flag is written only after sendPendingMeasurements returns, whatever that
                // pass dispatched.
                LocalPrefs.LocalPrefsHolder.instance.getPreferences().edit()
                        .putBoolean("is_first_core_reading_sent", true)
                        .apply();
            }
        });
    }
}
