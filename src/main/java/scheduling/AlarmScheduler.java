package scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.core.CoreMediator;
import app.net.info.Clock;

import com.tm.netperform.ByteUtils;

/**
 * Scheduler used on SDK levels below 26 (see TaskScheduler.create). It pairs a platform alarm with
 * a broadcast receiver registered at runtime.
 */
public class AlarmScheduler extends TaskScheduler {

    private String actionName = null;

    private BroadcastReceiver alarmReceiver = null;

    private PendingIntent alarmPendingIntent = null;

    /**
     * The platform throws IllegalArgumentException for a receiver that is not registered.
     * Swallowing it lets cancel() be called more than once.
     */
    private void unregisterAlarmReceiver() {
        if (alarmReceiver != null) {
            try {
                CoreMediator.getContext().unregisterReceiver(alarmReceiver);
            } catch (IllegalArgumentException ex) {
                // Receiver can be non-registered receiver
            }
            alarmReceiver = null;
        }
    }

    /**
     * Computed once and cached. The receiver's filter and the alarm intent both use this value, so
     * they must stay identical.
     */
    private String getActionName() {
        if (actionName == null) {
            actionName = ByteUtils.prefixWithDeviceId("alarm.service.update");
        }
        return actionName;
    }

    @Override
    public void scheduleRepeating(final int alarmId, final long interval) {
        registerAlarmReceiver(interval);
        Clock.setAlarm(createAlarmIntent(true, alarmId), interval);
    }

    @Override
    public void schedule(final int alarmId, long delay) {
        registerAlarmReceiver(delay);
        Clock.setAlarm(createAlarmIntent(false, alarmId), delay);
    }

    @Override
    public void cancel() {
        if (alarmPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) CoreMediator.getContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(alarmPendingIntent);
            }
        }
        unregisterAlarmReceiver();
    }

    /**
     * The receiver is created and registered once until cancel(). The delay captured by that call is
     * the one used for every later re-arm, whatever later calls pass.
     */
    private void registerAlarmReceiver(final long delay) {
        if (alarmReceiver == null) {
            alarmReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // Intents with any other action are ignored. A missing alarm id extra reads as
                    // 0.
                    if (intent != null && intent.getAction().equals(getActionName())) {
                        int alarmId = intent.getIntExtra("EXTRA_ALARM_ID", 0);
                        notifyAlarmListeners(alarmId);
                        boolean isPeriodic = intent.getBooleanExtra("EXTRA_PERIODIC", false);
                        if (isPeriodic) {
                            Clock.setAlarm(createAlarmIntent(true, alarmId), delay);
                        }
                    }
                }
            };

            final IntentFilter filter = new IntentFilter();
            filter.addAction(getActionName());
            CoreMediator.getContext().registerReceiver(alarmReceiver, filter);
        }
    }

    /**
     * The PendingIntent is updated on every call with the given alarm id and extras, and kept in
     * the field so that cancel() can reach it.
     */
    private PendingIntent createAlarmIntent(boolean periodic, int alarmId) {
        // A broadcast with the receiver's action: the alarm reaches the receiver registered above.
        final Intent intent = new Intent(getActionName());
        intent.setPackage(CoreMediator.getContext().getPackageName());
        intent.putExtra("EXTRA_ALARM_ID", alarmId);
        if (periodic) {
            intent.putExtra("EXTRA_PERIODIC", true);
        }
        alarmPendingIntent = PendingIntent.getBroadcast(CoreMediator.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return alarmPendingIntent;
    }
}
