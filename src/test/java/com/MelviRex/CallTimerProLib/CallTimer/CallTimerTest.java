package com.MelviRex.CallTimerProLib.CallTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.Manifest;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.ActAdvancedSettings;
import com.MelviRex.CallTimerProLib.ActFreeNumbersAlerts;
import com.MelviRex.CallTimerProLib.DialogAct.ActAirPlaneRedialDialog;
import com.MelviRex.CallTimerProLib.DialogAct.ActCountDownRedialDialog;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.hangupdialog.HangUpDialogService;
import com.gary.NoTePases.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

/**
 * The call timer driven by the broadcasts the system sends (PHONE_STATE, NEW_OUTGOING_CALL): the
 * per-number rule's alert, the periodic alert, the auto hang-up through the end-call path, the
 * redial, the post-call summary after the call-log match, and the secret codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTimerTest.EndCallRecorder.class)
public class CallTimerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private ServiceController<CallTimerService> service;
    private int startId;

    /** The end-call path as the telecom service receives it. */
    @Implements(TelecomManager.class)
    public static class EndCallRecorder extends ShadowTelecomManager {
        static int endedCalls;

        @Implementation
        @Override
        public boolean endCall() {
            endedCalls++;
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        EngineState.reset();
        ReflectionHelpers.setStaticField(Class.forName(CallTimerService.class.getName() + "$CallStateStore"), "instance", null);
        EndCallRecorder.endedCalls = 0;
        service = Robolectric.buildService(CallTimerService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        setCorporate(false);
    }

    private static void setCorporate(boolean corporate) throws ReflectiveOperationException {
        Field field = CallUtils.class.getDeclaredField("corporateEdition");
        field.setAccessible(true);
        field.set(null, corporate);
    }

    /** A per-number rule row of table l; "-1" is any number. */
    private void rule(String number, String... columnsAndValues) throws Exception {
        ContentValues values = new ContentValues();
        values.put("l_a", number);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], Integer.parseInt(columnsAndValues[i + 1]));
        }
        CallLogDatabase.open(app).insert("l", values);
    }

    /** Delivers a broadcast to the app's receivers and runs the service commands it starts. */
    private void deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        run();
    }

    private void run() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (name.equals(CallTimerService.class.getName())) {
                    service.withIntent(started).startCommand(0, ++startId);
                } else if (name.equals(CallLogService.class.getName())) {
                    Robolectric.buildIntentService(CallLogService.class, started).create().handleIntent();
                } else if (name.equals(HangUpDialogService.class.getName())) {
                    Robolectric.buildService(HangUpDialogService.class, started).create().startCommand(0, 1);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
        }
    }

    private void phoneState(int state, String extraState, String number) {
        shadowOf(telephony).setCallState(state);
        deliver(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private void dial(String number) {
        deliver(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    }

    /** The pending alarm whose intent has the action, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    private void fire(String action) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
        alarms.fireAlarm(alarm);
        run();
    }

    private String notificationTitle() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.notification_calltimer_active);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void incomingCallIsTimedByItsNumbersRule() throws Exception {
        // The row for this number wins over the any-number row, whatever their order.
        rule("-1", "l_d", "1", "l_e", "60");
        rule("5512345678", "l_d", "1", "l_e", "30");
        long now = SystemClock.elapsedRealtime();

        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "5512345678");

        assertEquals(now + 30000, alarm("action_hangup_alarm").triggerAtTime);
        assertEquals("0' 30'' ", notificationTitle());
        assertTrue(shadowOf(service.get()).isLastForegroundNotificationAttached());
        // Android 8+ shows a foreground notification only on a channel the app created
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(nm.getActiveNotifications()[0].getNotification().getChannelId()));

        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(alarm("action_hangup_alarm"));
        // The call log is matched 5 s after the hang-up, and the post-call summary shows the call.
        assertEquals(now + 5000, alarm("action_update_log").triggerAtTime);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        TestCallLog.install();
        TestCallLog.add("5512345678", System.currentTimeMillis() + 1000, 42, CallLog.Calls.INCOMING_TYPE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("k_call_identifier", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        fire("action_update_log");
        TextView duration = ShadowDialog.getLatestDialog().findViewById(R.id.hang_up_dialog_view_duration);
        assertEquals("00:00:42", duration.getText().toString());
    }

    @Test
    public void currentPostCallSummaryFollowsTheToolsSwitch() throws Exception {
        // The end of a matched call also reaches the current screens' summary.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        TestCallLog.install();
        for (boolean on : new boolean[]{false, true}) {
            app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit().putBoolean("sp_hang_up_dialog_2", on).commit();
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 600000);
            phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "5512345678");
            phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
            TestCallLog.add("5512345678", System.currentTimeMillis() + 1000, 42, CallLog.Calls.INCOMING_TYPE);
            fire("action_update_log");
            assertEquals(on, ShadowDialog.getLatestDialog() != null);
        }
        assertEquals("5512345678", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hang_up_dialog_view_contact_name)).getText().toString());
        assertEquals("00:00:42", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hang_up_dialog_view_duration)).getText().toString());
    }

    @Test
    public void outgoingCallOverItsLimitIsHungUpAndRedialed() throws Exception {
        rule("-1", "l_f", "1", "l_g", "90", "l_k", "1", "l_l", "2", "l_h", "1");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("key_periodic_notifications", 60).putInt("keyRedialDelay", 5).commit();
        long now = SystemClock.elapsedRealtime();

        dial("5512345678");
        assertEquals(now + 90000, alarm("action_hangup_alarm").triggerAtTime);
        assertEquals(now + 60000, alarm("action_periodic_alert").triggerAtTime);
        assertEquals("1' 30'' (Hang up & Redial)", notificationTitle());

        fire("action_hangup_alarm");
        assertEquals(0, EndCallRecorder.endedCalls);
        assertEquals(now + 2000, alarm("action_hangup_after_delay").triggerAtTime);
        fire("action_hangup_after_delay");
        assertEquals(1, EndCallRecorder.endedCalls);
        // The periodic alert rings and comes again every minute while the call lasts.
        SystemClock.setCurrentTimeMillis(now + 60000);
        fire("action_periodic_alert");
        assertEquals(now + 120000, alarm("action_periodic_alert").triggerAtTime);

        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        Intent redial = shadowOf(app).getNextStartedActivity();
        assertEquals(ActCountDownRedialDialog.class.getName(), redial.getComponent().getClassName());
        assertEquals("5512345678", redial.getStringExtra("dialog_redial_number"));
        assertEquals(5, redial.getIntExtra("e_time", -1));
    }

    @Test
    public void hangUpModeOneRedialsThroughTheAirplaneModeDialog() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("hangupMode_int", 1).commit();
        service = Robolectric.buildService(CallTimerService.class).create();
        rule("-1", "l_f", "1", "l_g", "90", "l_k", "1", "l_h", "1");
        dial("5512345678");
        fire("action_hangup_alarm");
        fire("action_hangup_after_delay");
        assertEquals(1, EndCallRecorder.endedCalls);
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(ActAirPlaneRedialDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void numberSavedOnTheFreeNumbersScreenGetsItsRule() throws Exception {
        // The screen's outgoing alert (on, 4:30 by default) beats the any-number row.
        rule("-1", "l_f", "1", "l_g", "60");
        Intent screen = new Intent(app, ActFreeNumbersAlerts.class).putExtra("epn", new String[]{"5512345678"});
        Robolectric.buildActivity(ActFreeNumbersAlerts.class, screen).setup().get()
                .findViewById(R.id.frag_free_numbers_alerts_save_button).performClick();
        long now = SystemClock.elapsedRealtime();
        dial("5512345678");
        assertEquals(now + 270000, alarm("action_hangup_alarm").triggerAtTime);
    }

    @Test
    public void zeroRedialDelayCallsAgainWithoutTheDialog() throws Exception {
        rule("-1", "l_f", "1", "l_g", "90", "l_k", "1", "l_h", "1");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("keyRedialDelay", 0).commit();
        dial("5512345678");
        fire("action_hangup_alarm");
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5512345678", call.getDataString());
    }

    @Test
    public void timerIsOffOnTheDaysLeftOutOfTheMask() throws Exception {
        int today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("daysEnabledCallTimer", 127 & ~(1 << (today - 1))).commit();
        rule("-1", "l_f", "1", "l_g", "90");
        dial("5512345678");
        assertNull(alarm("action_hangup_alarm"));
    }

    @Test
    public void hangUpAlarmDoesNothingOnceTheCallIsOver() throws Exception {
        rule("-1", "l_f", "1", "l_g", "90", "l_k", "1");
        dial("5550000");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        fire("action_hangup_alarm");
        assertNull(alarm("action_hangup_after_delay"));
        assertEquals(0, EndCallRecorder.endedCalls);
    }

    @Test
    public void secretCodesEndTheCallAndOpenTheSettings() throws Exception {
        dial("#2871");
        assertEquals(1, EndCallRecorder.endedCalls);
        assertEquals(ActAdvancedSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);

        // The second code needs the corporate edition and its debug flag.
        dial("#2872");
        assertEquals(1, EndCallRecorder.endedCalls);
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        setCorporate(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sp_ctp_emp_debug", true).commit();
        dial("#2872");
        assertEquals(2, EndCallRecorder.endedCalls);
        assertEquals("com.MelviRex.CallTimerProLib.OPEN_ACT_ADVANCED_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }
}
