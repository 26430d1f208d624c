package com.MelviRex.CallTimerProLib.PlanUsage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.preference.PreferenceManager;

import androidx.collection.LongSparseArray;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.CallTimer.EngineState;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.usage.PlanManager;
import com.MelviRex.CallTimerProLib.usage.UsageType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import obvovio.calltimer.FakeNetworkStats;

/** Plan groups decide which rule a call or an app's data counts against, within the period. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeNetworkStats.class, FakeNetworkStats.Rows.class})
public class PlanGroupsTest {

    private Application app;
    private CallLogDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        EngineState.reset();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sp_pl_ty", 0).putInt("sp_pl_bi_da", 1).commit();
        db = CallLogDatabase.open(app);
    }

    private long rule(String name, UsageType type, int priority, int direction) {
        ContentValues values = new ContentValues();
        values.put("rule_nombre", name);
        values.put("rule_categoria", type.ordinal());
        values.put("rule_prioridad", priority);
        values.put("rule_direccion", direction);
        values.put("rule_roaming", 1);
        return db.insert("rule", values);
    }

    private void group(long ruleId, Class<? extends PlanGroup> type, String... items) {
        ContentValues values = new ContentValues();
        values.put("t_b", 1);
        values.put("t_c", ruleId);
        values.put("t_d", type.getName());
        long groupId = db.insert("t", values);
        for (String item : items) {
            values = new ContentValues();
            values.put("gval_grupo_id", groupId);
            values.put("gval_valor", item);
            db.insert("grupo_valor", values);
        }
    }

    private void call(long date, String number, int direction, long durationMs) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("number", number);
        values.put("direction", direction);
        values.put("duration_answer", durationMs);
        db.insert("calls_v2", values);
    }

    private LongSparseArray<Long> usage(UsageType type) {
        PlanManager manager = PlanManager.create(type, app, null);
        return manager.getUsageByRule(manager.getRange(PlanSettings.get(PreferenceManager.getDefaultSharedPreferences(app))), null);
    }

    @Test
    public void numberGroupsTakeTheirCallsAheadOfTheAllCallsRule() {
        long family = rule("Family", UsageType.CALL, 1, 2);
        group(family, PhoneNumberGroup.class, "555-123-4567");
        group(family, RegexGroup.class, "33.*");
        long all = rule("All", UsageType.CALL, 2, 3);
        long start = PlanManager.create(UsageType.CALL, app, null)
                .getRange(PlanSettings.get(PreferenceManager.getDefaultSharedPreferences(app)))[0];

        call(start, "5551234567", 2, 120000);          // the family number, outgoing: 2 min to Family
        call(start + 1000, "3312345678", 2, 1000);     // matches the pattern: 1 min to Family
        call(start + 2000, "5551234567", 1, 60000);    // incoming, Family is outgoing only: 1 min to All
        call(start + 3000, "5559999999", 2, 61000);    // any other number: 2 min to All
        call(start - 1000, "5559999999", 2, 600000);   // last period: not counted

        LongSparseArray<Long> usage = usage(UsageType.CALL);
        assertEquals(3L, (long) usage.get(family));
        assertEquals(3L, (long) usage.get(all));
    }

    @Test
    public void freeAppsGroupLeavesItsAppsMobileDataOutOfTheDataRule() throws Exception {
        FakeNetworkStats.install();
        long data = rule("Data", UsageType.DATA, 1, 3);
        group(data, FreeAppsGroup.class, "com.free.app");
        long start = PlanManager.create(UsageType.DATA, app, null)
                .getRange(PlanSettings.get(PreferenceManager.getDefaultSharedPreferences(app)))[0];
        for (long[] row : new long[][]{{start, 1, 1000}, {start + 1, 2, 5000}, {start - 1, 1, 9000}}) {
            ContentValues values = new ContentValues();
            values.put("date", row[0]);
            values.put("network", row[1]);
            values.put("bytes", row[2]);
            db.insert("data", values);
        }
        shadowOf(app.getPackageManager()).setPackagesForUid(10050, "com.free.app");
        shadowOf(app.getPackageManager()).setPackagesForUid(10051, "com.paid.app");
        FakeNetworkStats.add(10050, 200, 100);
        FakeNetworkStats.add(10051, 400, 0);

        assertEquals(700L, (long) usage(UsageType.DATA).get(data));
    }
}
