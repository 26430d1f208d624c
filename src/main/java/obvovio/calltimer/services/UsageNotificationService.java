package obvovio.calltimer.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.gary.NoTePases.R;

import java.util.Locale;

import com.MelviRex.CallTimerProLib.NotificationJobService;

import obvovio.calltimer.DataUnit;
import obvovio.calltimer.PermissionChecker;
import obvovio.calltimer.activities.SplashActivity;
import obvovio.calltimer.hangup.PlanUsageTracker;

/**
 * Shows the data usage notification if opted in.
 */

public class UsageNotificationService extends Service {

    private String usageText;
    private int usageProgress;
    private String daysText;
    private SharedPreferences prefs;



    public UsageNotificationService() {
    }

    @Override
    public void onCreate() {
    	// Fields start empty with progress 0 so a notification can be posted at once, putting the
    	// service in the foreground before usage has loaded.
    	super.onCreate();
        usageText = "";
        usageProgress = 0;
        daysText = "";
        showNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Preferences are read again on every start, so a change to the opt-in takes effect by the
        // next one-minute alarm.
        prefs = getApplicationContext().getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        final boolean showNotification = prefs.getBoolean("sp_tool_not_act", true);
        final boolean p = PermissionChecker.canTrackUsage(this);
        if (showNotification) {
            if (p) {
                new UsageLoadTask().execute();
            }
        } else {
            // Switched off: the notification goes and the alarm is not armed again.
            stopSelf();
            return START_NOT_STICKY;
        }
        // note; refresh notification after 1 min while it is on..
        scheduleUpdate();
        // The plan data is brought up to date by a periodic job as well (the system stretches the
        // period to its minimum, 15 minutes from Android 7).
        ComponentName serviceComponent = new ComponentName(this, NotificationJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        builder.setPeriodic(60000L);
        ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
        return START_STICKY;
    }

    /**
     * Load usage in background, and repost the notification afterwards.
     */
    private class UsageLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread and only writes the fields; showNotification reads them
            // afterwards in onPostExecute on the main thread.
            Context c = UsageNotificationService.this;
            boolean p = PermissionChecker.hasPhonePermission(c);
            if (p) {
                PlanUsageTracker planUsageTracker = new PlanUsageTracker(c.getApplicationContext());
                String plan = planUsageTracker.getPlan();
                // The cast drops the fraction, e.g. 42.9 percent shows as 42 on the 0 to 100 bar.
                usageProgress = (int)planUsageTracker.getUsageRatio();
                DataUnit usage = planUsageTracker.getUsage();
                planUsageTracker.getRemaining();
                usageText = c.getString(R.string.UsageUsed, String.format(Locale.US, "%s %s", plan, usage));
                daysText = planUsageTracker.getDaysText();
            }
            else
            {
                // Without phone permission only the text changes; progress and days text keep
                // whatever the last successful load set.
                usageText = c.getString(R.string.error_phone_permission_not_granted);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nullstring) {
            // Called on Main UI Thread, so
            // notification works !
            showNotification();
        }
    }




    /**
     * Shows the usage notification and keeps the service in the foreground.
     */
    private void showNotification() {
        Log.d("UsageNotificationServic", "showNotification: ");
        Context c = this;

        Intent notificationIntent = new Intent(c, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_calltimer_notification);


        RemoteViews contentView = new RemoteViews(c.getPackageName(), R.layout.notification_data_usage);
        contentView.setImageViewResource(R.id.notification_data_usage_icon, R.mipmap.ic_launcher);
        contentView.setProgressBar(R.id.notification_data_usage_bar, 100, usageProgress, false);
        contentView.setTextViewText(R.id.notification_data_usage_text, usageText);
        contentView.setTextViewText(R.id.notification_days_text, daysText);


        createChannel(c);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, "ch_id_pe");

        builder.setSmallIcon(R.drawable.ic_calltimer_notification);
        builder.setLargeIcon(icon);
        builder.setContentIntent(contentIntent);

        builder.setOngoing(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setContent(contentView);

        startForeground(86, builder.build());
    }

    /**
     * The channel both foreground notifications post to; creating an existing channel again
     * changes nothing.
     */
    public static void createChannel(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ch_id_pe",
                    c.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            c.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    private static final long updateIntervalMS = 60 * 1000; // 1 min

    /**
     * Schedules this service to be started again in 1 minute.
     */
    private void scheduleUpdate() {

        Context c = this;
        Intent intent = new Intent(c, UsageNotificationService.class);
        // The fixed request code 86 with the same intent gives an equal PendingIntent each time,
        // so each new alarm replaces the pending one instead of adding another.
        // From API 26 on, a service started from the background must be a foreground service.
        PendingIntent restartIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(c, 86, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getService(c, 86, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);

        // From API 19 on, set() may be deferred and batched, so setExact keeps the one-minute
        // spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Time since boot ignores wall-clock changes, and the alarm wakes the device; e.g. at
            // 500,000 ms it fires at 560,000 ms.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + updateIntervalMS, restartIntent);
        }
        else
        {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + updateIntervalMS, restartIntent);
        }

    }

}
