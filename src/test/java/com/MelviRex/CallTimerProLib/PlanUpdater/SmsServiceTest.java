package com.MelviRex.CallTimerProLib.PlanUpdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.MelviRex.CallTimerProLib.CallTimer.EngineState;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.concurrent.BackgroundExecutor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import obvovio.calltimer.TestSmsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** An SMS arriving in the phone's store while SmsService observes it. */
@RunWith(RobolectricTestRunner.class)
public class SmsServiceTest {

    private long single(CallLogDatabase db, String sql) {
        Cursor c = db.sqlite.rawQuery(sql, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void arrivingSmsIsLoggedAndRaisesItsRulesAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineState.reset();
        TestSmsStore.install();
        CallLogDatabase db = CallLogDatabase.open(app);
        ContentValues rule = new ContentValues();
        rule.put("rule_id", 2);
        rule.put("rule_nombre", "SMS");
        rule.put("rule_categoria", 1);
        rule.put("rule_limite", 2);
        rule.put("rule_ilimitado", 0);
        rule.put("rule_last_alert", 0);
        db.insert("rule", rule);
        ContentValues alert = new ContentValues();
        alert.put("alt_rule_id", 2);
        alert.put("alt_valor", 50);
        db.insert("alerta", alert);
        ServiceController<SmsService> service = Robolectric.buildService(SmsService.class).create();

        ContentValues sms = new ContentValues();
        sms.put("date", System.currentTimeMillis());
        sms.put("address", "5551234567");
        sms.put("type", 2);
        app.getContentResolver().insert(SmsReader.CONTENT_URI, sms);
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        BackgroundExecutor.getInstance().execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertEquals(1, single(db, "select count(*) from sms_v3"));
        // one message of a limit of two reaches the rule's 50 % alert
        assertEquals(50, single(db, "select rule_last_alert from rule where rule_id=2"));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
        boolean told = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            told |= "com.MelviRex.CallTimerProLib.UPDATE_USAGE".equals(intent.getAction())
                    && intent.getBooleanExtra("sms_table_updated", false);
        }
        assertTrue(told);
        service.destroy();
    }
}
