package com.MelviRex.CallTimerProLib.CallTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.widget.TextView;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.hangupdialog.HangUpDialogService;
import com.gary.NoTePases.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

import obvovio.calltimer.TestContacts;

/**
 * After a call: the call-log service matches the calls the timer saw start with the system log,
 * stores them in calls_v2, and the post-call summary shows the contact, the duration and the
 * period's plan minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class PostCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CallLogObserver observer;

    @Before
    public void setUp() throws Exception {
        EngineState.reset();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        TestCallLog.install();
        TestContacts.install();
        observer = CallLogObserver.getInstance(app, null);
    }

    /** Runs the log update the timer schedules at hang-up, and the broadcasts it sends. */
    private void updateLog(long hangUpTime) {
        Intent update = new Intent("action_update_log", null, app, CallLogService.class);
        update.putExtra("e_on_ch_ti", hangUpTime);
        Robolectric.buildIntentService(CallLogService.class, update).create().handleIntent();
    }

    private long storedCalls(String selection) throws Exception {
        CallLogDatabase db = CallLogDatabase.open(app);
        Cursor c = db.query("calls_v2", new String[]{"count(*)"}, selection, null, null, null, null);
        c.moveToFirst();
        long count = c.getLong(0);
        c.close();
        return count;
    }

    @Test
    public void matchedCallShowsTheSummaryWithPlanMinutes() throws Exception {
        long start = System.currentTimeMillis() - 120000;
        ContentValues rule = new ContentValues();
        rule.put("rule_id", 1);
        rule.put("rule_categoria", 0);
        rule.put("rule_direccion", 2);
        CallLogDatabase.open(app).insert("rule", rule);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("k_call_identifier", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        TestContacts.ROW.put("_id", "7");
        TestContacts.ROW.put("display_name", "Ana");
        observer.addCall("5512345678", start, 2, 41);
        TestCallLog.add("55 1234 5678", start + 3000, 61, CallLog.Calls.OUTGOING_TYPE);

        updateLog(start + 70000);

        assertEquals(0, observer.getPendingCalls().length());
        assertEquals(1, storedCalls("number='5512345678' and duration_answer=61000 and direction=2"));
        Intent summary = shadowOf(app).getBroadcastIntents().get(0);
        Intent started = new Intent(app, HangUpDialogService.class).putExtras(summary.getExtras());
        Robolectric.buildService(HangUpDialogService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ana", text(dialog, R.id.hang_up_dialog_view_contact_name));
        // The dial-to-hang-up span (70 s) is plausible for a 61 s answer, so it is shown.
        assertEquals("00:01:10", text(dialog, R.id.hang_up_dialog_view_duration));
        // 61 s count as two started minutes of the outgoing-calls rule.
        assertEquals("2 min", text(dialog, R.id.hang_up_dialog_view_min_usage));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void logRowsMatchOnlyInsideTheirDirectionsWindow() throws Exception {
        long start = System.currentTimeMillis() - 60000;
        // An incoming call matches a log row 12 s off its start (window 13 s); an outgoing one
        // does not (window 10 s) and stays pending.
        observer.addCall("111", start, 1, 1);
        observer.addCall("222", start + 1, 2, 2);
        TestCallLog.add("111", start + 12000, 20, CallLog.Calls.INCOMING_TYPE);
        TestCallLog.add("222", start + 12001, 20, CallLog.Calls.OUTGOING_TYPE);

        updateLog(start + 40000);

        assertEquals(1, storedCalls("number='111'"));
        assertEquals(0, storedCalls("number='222'"));
        assertEquals(1, observer.getPendingCalls().length());
        // A call never found in the log is dropped a day after its start.
        updateLog(start + 86400002L);
        assertEquals(0, observer.getPendingCalls().length());
    }

    @Test
    public void summaryNeedsTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("k_call_identifier", true).commit();
        Intent started = new Intent(app, HangUpDialogService.class).putExtra("phoneNumber", "1").putExtra("durationDialMs", 1000L);
        Robolectric.buildService(HangUpDialogService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void summaryNotShownReleasesTheReceiversWakeLock() {
        ShadowSettings.setCanDrawOverlays(false);
        WakefulBroadcastReceiver.startWakefulService(app, new Intent(app, HangUpDialogService.class).putExtra("phoneNumber", "1"));
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(HangUpDialogService.class, started).create().startCommand(0, 1);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
