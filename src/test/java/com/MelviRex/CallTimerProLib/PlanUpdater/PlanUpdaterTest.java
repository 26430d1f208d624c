package com.MelviRex.CallTimerProLib.PlanUpdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CallLog;

import com.MelviRex.CallTimerProLib.ActMonthlyNotification;
import com.MelviRex.CallTimerProLib.CallTimer.EngineState;
import com.MelviRex.CallTimerProLib.CallTimer.TestCallLog;
import com.MelviRex.CallTimerProLib.NotificationJobService;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import obvovio.calltimer.FakeNetworkStats;
import obvovio.calltimer.TestSmsStore;
import obvovio.calltimer.activities.ConfigPlanActivityTest;
import obvovio.calltimer.activities.MainActivity;
import obvovio.calltimer.services.UsageNotificationService;

/** The plan updater, driven by the system's broadcasts and its alarms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeNetworkStats.class, FakeNetworkStats.Rows.class})
public class PlanUpdaterTest {

    private Application app;
    private CallLogDatabase db;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The database and the updater are process singletons: each test's app gets its own.
        EngineState.reset();
        ReflectionHelpers.setStaticField(DataUpdater.class, "instance", null);
        TestSmsStore.install();
        FakeNetworkStats.install();
        db = CallLogDatabase.open(app);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(500);
        network(ConnectivityManager.TYPE_MOBILE);
    }

    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void sms(long date, String address, int type) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("address", address);
        values.put("type", type);
        app.getContentResolver().insert(SmsReader.CONTENT_URI, values);
    }

    private long rule(long id, String name, int category, long limit, boolean unlimited) {
        ContentValues values = new ContentValues();
        values.put("rule_id", id);
        values.put("rule_nombre", name);
        values.put("rule_categoria", category);
        values.put("rule_limite", limit);
        values.put("rule_ilimitado", unlimited ? 1 : 0);
        values.put("rule_mostrar_consumo", 1);
        values.put("rule_last_alert", 80);
        return db.insert("rule", values);
    }

    private long single(String sql) {
        Cursor c = db.sqlite.rawQuery(sql, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** The next service started with the given class, as the system would start it. */
    private Intent started(Class<?> service) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(service.getSimpleName() + " started", intent);
        return intent;
    }

    private void run(Intent intent) {
        ServiceController<PlanUpdaterService> service = Robolectric.buildService(PlanUpdaterService.class, intent).create();
        service.get().onHandleIntent(intent);
        service.destroy();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        throw new AssertionError("no alarm for " + action);
    }

    private Intent broadcast(String action, String extra) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && intent.getBooleanExtra(extra, false)) return intent;
        }
        throw new AssertionError("no " + action + " with " + extra);
    }

    @Test
    public void bootDailyAlarmAndNetworkChangeBringSmsAndDataUpToDate() {
        long now = System.currentTimeMillis();
        sms(now - 2000, "5551234567", 2);
        sms(now - 1000, "5557654321", 1);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent boot = started(PlanUpdaterService.class);
        assertEquals(Intent.ACTION_BOOT_COMPLETED, boot.getAction());
        run(boot);
        assertEquals(2, single("select count(*) from sms_v3"));
        started(SmsService.class);
        ShadowAlarmManager.ScheduledAlarm daily = alarm("action_sched_new_date_intent");
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);

        // 3000 bytes more on mobile data, counted at the daily alarm
        ShadowTrafficStats.setTotalRxBytes(4000);
        shadowOf(alarms).fireAlarm(daily);
        run(started(PlanUpdaterService.class));
        assertEquals(3000, single("select sum(bytes) from data where network=1"));

        // on the switch to Wi-Fi the bytes since go to mobile, and the screens are told
        ShadowTrafficStats.setTotalTxBytes(1000);
        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(started(PlanUpdaterService.class));
        assertEquals(3500, single("select sum(bytes) from data where network=1"));
        broadcast("com.MelviRex.CallTimerProLib.UPDATE_USAGE", "data_table_updated");
    }

    @Test
    public void mainScreensFirstStartCopiesThePeriodsEarlierCallsOnceTheCallLogCanBeRead() {
        // The first-run work, sent once setup has set the plan and the call log
        // can be read. The free edition's setup asks for READ_CALL_LOG only later.
        TestCallLog.install();
        long now = System.currentTimeMillis();
        TestCallLog.add("5551234567", now - 120000, 240, CallLog.Calls.OUTGOING_TYPE);
        TestCallLog.add("5557654321", now - 60000, 75, CallLog.Calls.INCOMING_TYPE);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNoUpdaterStarted();
        Calendar billDay = Calendar.getInstance();
        billDay.add(Calendar.MINUTE, -10);
        Activity screen = ConfigPlanActivityTest.start();
        ConfigPlanActivityTest.type(screen, R.id.data_qty, "1");
        ConfigPlanActivityTest.pickBillDay(screen, billDay.get(Calendar.DAY_OF_MONTH));
        ConfigPlanActivityTest.click(screen, R.id.button_next);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNoUpdaterStarted();

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent first = started(PlanUpdaterService.class);
        assertEquals("action_update_first_time", first.getAction());
        run(first);
        assertEquals(2, single("select count(*) from calls_v2 where duration_answer in (240000, 75000)"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNoUpdaterStarted();
    }

    private void assertNoUpdaterStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(PlanUpdaterService.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void usageNotificationSchedulesThePeriodicJobThatUpdatesTheData() {
        Robolectric.buildService(UsageNotificationService.class).create().startCommand(0, 1);
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        assertEquals(NotificationJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        Robolectric.buildService(NotificationJobService.class).create().get().onStartJob(null);
        Intent update = started(PlanUpdaterService.class);
        assertEquals("action_update_data", update.getAction());
        run(update);
        assertEquals(1000, single("select o_c from o"));
    }

    @Test
    public void dateChangeOnThePeriodsFirstDayPostsTheMonthlySummary() {
        // The plan as first-run setup saves it: the current plan screen, billed today.
        Activity screen = ConfigPlanActivityTest.start();
        ConfigPlanActivityTest.type(screen, R.id.data_qty, "1");
        ConfigPlanActivityTest.pickBillDay(screen, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        ConfigPlanActivityTest.click(screen, R.id.button_next);
        rule(1, "Calls", 0, 100, false);
        rule(2, "SMS", 1, 50, false);
        rule(3, "Data", 2, 0, true);
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        String[][] calls = {{"5551234567", "120000"}, {"5551234567", "180000"}, {"5559999999", "60000"}};
        for (int i = 0; i < calls.length; i++) {
            ContentValues values = new ContentValues();
            values.put("date", twoDaysAgo + i);
            values.put("number", calls[i][0]);
            values.put("direction", 2);
            values.put("duration_answer", Long.parseLong(calls[i][1]));
            db.insert("calls_v2", values);
        }
        shadowOf(app.getPackageManager()).setPackagesForUid(10050, "com.top.app");
        FakeNetworkStats.add(10050, 4000, 1000);

        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        run(started(PlanUpdaterService.class));
        assertEquals(0, single("select rule_last_alert from rule where rule_id=1"));

        shadowOf(alarms).fireAlarm(alarm("action_fire_monthly_notification"));
        run(started(PlanUpdaterService.class));
        Notification summary = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        Intent[] stack = shadowOf(summary.contentIntent).getSavedIntents();
        Intent opens = stack[stack.length - 1];
        assertEquals(ActMonthlyNotification.class.getName(), opens.getComponent().getClassName());
        assertEquals("5551234567", opens.getStringExtra("k_last_top_contact"));
        assertEquals(5, opens.getLongExtra("k_last_top_contact_amount", 0));
        assertEquals("com.top.app", opens.getStringExtra("k_last_top_app"));
        // the stand-in reports its rows on mobile and on Wi-Fi alike: 5000 bytes on each
        assertEquals(10000, opens.getLongExtra("k_last_top_app_amount", 0));
        assertArrayEquals(new long[]{100, 50, -1}, opens.getLongArrayExtra("k_limits"));
        assertArrayEquals(new long[]{6, 0, 0}, opens.getLongArrayExtra("k_usages"));
        assertNotNull(opens.getStringExtra("k_daterange"));
    }
}
