package obvovio.calltimer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.gary.NoTePases.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import obvovio.calltimer.FakeNetworkStats;
import obvovio.calltimer.TestSupport;
import obvovio.calltimer.activities.ToolNotificationActivity;

/** The ongoing usage notification and its switch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeNetworkStats.class, FakeNetworkStats.Rows.class})
public class UsageNotificationTest {

    private Application app;
    private SharedPreferences prefs;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        FakeNetworkStats.install();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestSupport.usageAccess(app, true);
    }

    @Test
    public void showsDataUsedAndDaysLeftAndComesBackEveryMinute() {
        // Postpaid, billed on the 1st: the next bill date is next month.
        prefs.edit().putInt("sp_pl_ty", 0).putInt("sp_pl_cy", 0).putInt("sp_pl_bi_da", 1)
                .putLong("sp_pl_raw_da", 2000000000L).apply();
        FakeNetworkStats.add(10001, 1000000000L, 500000000L);

        UsageNotificationService service = Robolectric.buildService(UsageNotificationService.class)
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("ch_id_pe", notification.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("ch_id_pe"));
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("1.5 GB used", ((TextView) view.findViewById(R.id.notification_data_usage_text)).getText().toString());
        assertEquals(75, ((ProgressBar) view.findViewById(R.id.notification_data_usage_bar)).getProgress());
        Calendar today = Calendar.getInstance();
        int daysLeft = today.getActualMaximum(Calendar.DAY_OF_MONTH) - today.get(Calendar.DAY_OF_MONTH) + 1;
        String expected = daysLeft == 1 ? "Bill date is tomorrow" : "Bill date in " + daysLeft + " days";
        assertEquals(expected, ((TextView) view.findViewById(R.id.notification_days_text)).getText().toString());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        assertTrue(shadowOf(alarm.operation).isForegroundService());
        assertEquals(UsageNotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void switchTurnsItOff() {
        ToolNotificationActivity tool = Robolectric.buildActivity(ToolNotificationActivity.class).setup().get();
        Switch mainSwitch = tool.findViewById(R.id.main_switch);
        assertTrue(mainSwitch.isChecked());
        mainSwitch.performClick();
        assertEquals(UsageNotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The minute alarm fires once more: the service stops itself and is not armed again.
        ServiceController<UsageNotificationService> controller =
                Robolectric.buildService(UsageNotificationService.class).create().startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
