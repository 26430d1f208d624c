package com.MelviRex.CallTimerProLib.Logs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A log reads its records again only when the change broadcast names its own kind of usage (or the
 * plan); the SMS log lists the page's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class LogFiltersTest {

    private static int records(ActLog log) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ((ViewGroup) log.findViewById(R.id.flLogContainer)).getChildAt(0);
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static void sms(CallLogDatabase db, long date) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("number", "600111222");
        values.put("type", 2);
        values.put("amount", 1);
        db.insert("sms_v3", values);
    }

    @Test
    public void onlyAChangeOfItsOwnKindRefreshesALog() throws Exception {
        CallLogDatabase db = CallLogDatabase.open(RuntimeEnvironment.getApplication());
        // The database stays open across the tests of a run: start without messages.
        db.delete("sms_v3", null, null);
        long now = System.currentTimeMillis();
        sms(db, now - 1000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActLog.class).putExtra("e_pcat", 1).putExtra("e_chart", 1);
        ActLog log = Robolectric.buildActivity(ActLog.class, intent).setup().get();
        assertEquals(1, records(log));

        sms(db, now - 2000);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(log);
        broadcasts.sendBroadcast(new Intent("a_setcha").putExtra("extra_call_settings_changed", true));
        assertEquals(1, records(log));
        broadcasts.sendBroadcast(new Intent("a_setcha").putExtra("extra_sms_settings_changed", true));
        assertEquals(2, records(log));
        sms(db, now - 3000);
        broadcasts.sendBroadcast(new Intent("a_setcha").putExtra("ebdc", true));
        assertEquals(3, records(log));
    }
}
