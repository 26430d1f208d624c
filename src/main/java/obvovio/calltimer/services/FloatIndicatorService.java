package obvovio.calltimer.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.gary.NoTePases.R;

import obvovio.calltimer.activities.SplashActivity;
import obvovio.calltimer.hangup.UsageIndicator;

/**
 * FloatIndicatorService periodically refreshes the usage indicator.
 * On Android O and later it runs as a foreground service.
 */
public class FloatIndicatorService extends Service {

    private Handler handler;
    private Runnable pollTask;


    /**
     * On API 26 and later a service started from the background must call startForeground shortly
     * after it starts, so the notification is posted here before any polling begins.
     */
    @Override
    public void onCreate() {
        IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        // make sure we are the foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification();
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopPolling();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startPolling();

        // try to keep the service running (until explicitly stopped)
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ------------------------------------------------------------------------------------------
    //                                     PRIVATE METHODS
    // ------------------------------------------------------------------------------------------

    /**
     * Start timer that will ask UsageIndicator to refresh its views.
     */
    private void startPolling() {
        // A new start replaces the running loop instead of adding another.
        stopPolling();
        // periodic update
        handler = new Handler();
        // A Handler built without a Looper binds to the calling thread, and onStartCommand runs on
        // the main thread, so refresh is always called there.
        pollTask = new Runnable() {
            @Override
            public void run() {
                UsageIndicator.getInstance(getApplicationContext()).refresh();
                // repeat (5x per second)
                handler.postDelayed(this, 200);
            }
        };
        // start polling
        handler.post(pollTask);
    }


    /**
     * The null check covers onDestroy running before any onStartCommand has created the handler.
     */
    private void stopPolling() {
        if (handler != null)
            handler.removeMessages(0);
    }



    /**
     * Creates the notification and puts the service in the foreground.
     */
    private void showForegroundNotification() {
        Context c = this;

        Intent notificationIntent = new Intent(c, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String contentTitle = getString(R.string.notification_float_title);
        String contentText  = getString(R.string.notification_float_text);

        PendingIntent intent = PendingIntent.getActivity(c, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id is shared with UsageNotificationService; on API 26 and later that channel
        // must already exist for the notification to appear.
        UsageNotificationService.createChannel(c);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, "ch_id_pe");

        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.ic_data_usage);
        builder.setContentIntent(intent);
        builder.setPriority(Notification.PRIORITY_MIN);  // set priority here ...

        Notification n = builder.build();

	    // Id 87 differs from the 86 used by UsageNotificationService, so the two foreground
	    // notifications do not replace each other.
	    startForeground(87, n);
    }

}
