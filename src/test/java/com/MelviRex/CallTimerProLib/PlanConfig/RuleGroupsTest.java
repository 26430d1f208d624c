package com.MelviRex.CallTimerProLib.PlanConfig;

import static com.MelviRex.CallTimerProLib.PlanConfig.PlanScreens.accept;
import static com.MelviRex.CallTimerProLib.PlanConfig.PlanScreens.count;
import static com.MelviRex.CallTimerProLib.PlanConfig.PlanScreens.dialog;
import static com.MelviRex.CallTimerProLib.PlanConfig.PlanScreens.rule;
import static com.MelviRex.CallTimerProLib.PlanConfig.PlanScreens.value;
import static com.MelviRex.CallTimerProLib.PlanConfig.PlanScreens.views;
import static com.MelviRex.CallTimerProLib.PlanConfig.PlanScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;

import com.MelviRex.CallTimerProLib.CallTimer.EngineState;
import com.MelviRex.CallTimerProLib.PlanUsage.FreeAppsGroup;
import com.MelviRex.CallTimerProLib.PlanUsage.PhoneNumberGroup;
import com.MelviRex.CallTimerProLib.PlanUsage.RegexGroup;
import com.MelviRex.CallTimerProLib.TestPhoneBook;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.usage.PlanManager;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import obvovio.calltimer.FakeNetworkStats;
import obvovio.calltimer.TestSupport;

/** The groups of a rule, edited on their screens, decide which calls and which apps' data the rule counts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeNetworkStats.class, FakeNetworkStats.Rows.class})
public class RuleGroupsTest {

    private Application app;
    private CallLogDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        EngineState.reset();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sp_pl_ty", 0).putInt("sp_pl_bi_da", 1).commit();
        db = CallLogDatabase.open(app);
    }

    private long group(long ruleId, Class<?> type) {
        ContentValues values = new ContentValues();
        values.put("t_b", 1);
        values.put("t_c", ruleId);
        values.put("t_d", type.getName());
        return db.insert("t", values);
    }

    private LongSparseArray<Long> usage(UsageType type) {
        PlanManager manager = PlanManager.create(type, app, null);
        return manager.getUsageByRule(manager.getRange(PlanSettings.get(PreferenceManager.getDefaultSharedPreferences(app))), null);
    }

    private long periodStart(UsageType type) {
        return PlanManager.create(type, app, null).getRange(PlanSettings.get(PreferenceManager.getDefaultSharedPreferences(app)))[0];
    }

    private void call(long date, String number, long durationMs) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("number", number);
        values.put("direction", 2);
        values.put("duration_answer", durationMs);
        db.insert("calls_v2", values);
    }

    @Test
    public void numberAndPatternGroupsDecideWhichCallsTheRuleCounts() throws Exception {
        TestPhoneBook.install();
        TestPhoneBook.add(1, "Dad", "555 777 8888");
        rule(db, 1, "Calls plan", UsageType.CALL.ordinal(), 1000, 0);
        rule(db, 100, "Family", UsageType.CALL.ordinal(), 100, 1);
        final long numbers = group(100, PhoneNumberGroup.class);
        final long patterns = group(100, RegexGroup.class);

        // The rule's screen opens its number group.
        ActRuleConfig config = Robolectric.buildActivity(ActRuleConfig.class,
                new Intent(app, ActRuleConfig.class).putExtra("rule_id", 100L)).setup().get();
        config.findViewById(R.id.rlPhoneNumberGroup).performClick();
        Intent open = shadowOf(config).getNextStartedActivity();
        assertEquals(ActPhoneNumberGroup.class.getName(), open.getComponent().getClassName());
        assertEquals(numbers, open.getLongExtra("egpoid", 0));

        // A number typed in, one picked from the contacts, one taken out again.
        final ActPhoneNumberGroup numberScreen = Robolectric.buildActivity(ActPhoneNumberGroup.class, open).setup().get();
        final ListView list = (ListView) numberScreen.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 3); // two headers, the contact
        shadowOf(numberScreen).clickMenuItem(R.id.menu_add);
        AlertDialog add = dialog(numberScreen, "ComplexEditTextDialog");
        views(add, EditText.class).get(0).setText("Mum");
        views(add, EditText.class).get(1).setText("5551234567");
        accept(add);
        assertFalse(add.isShowing());
        waitFor(() -> list.getAdapter().getCount() == 4);
        list.getAdapter().getView(3, null, list).performClick();
        assertEquals(1, count(db, "grupo_valor", "gval_grupo_id=? and gval_valor=?", String.valueOf(numbers), "5557778888"));
        waitFor(() -> list.getAdapter().getCount() == 5);
        // Sorted by name: Dad, Mum. Dad is taken out.
        list.getAdapter().getView(1, null, list).findViewById(R.id.cb).performClick();
        assertEquals(0, count(db, "grupo_valor", "gval_valor='5557778888'"));
        numberScreen.onBackPressed();
        assertTrue(shadowOf(numberScreen).getResultIntent().getBooleanExtra("a_pln_rls_changed", false));

        // A pattern "starts with 33"; a regular expression that does not compile is refused.
        ActRegexGroup patternScreen = Robolectric.buildActivity(ActRegexGroup.class,
                new Intent(app, ActRegexGroup.class).putExtra("egpoid", patterns)).setup().get();
        shadowOf(patternScreen).clickMenuItem(R.id.menu_add);
        shadowOf(dialog(patternScreen, "SearchPatterOptionsDialog").getListView()).performItemClick(0);
        AlertDialog pattern = dialog(patternScreen, "ComplexEditTextDialog");
        views(pattern, EditText.class).get(0).setText("Mobiles");
        views(pattern, EditText.class).get(1).setText("33");
        accept(pattern);
        assertEquals("\\Q33\\E.*", value(db, "grupo_valor", "gval_valor", "gval_grupo_id=?", String.valueOf(patterns)));
        shadowOf(patternScreen).clickMenuItem(R.id.menu_add);
        shadowOf(dialog(patternScreen, "SearchPatterOptionsDialog").getListView()).performItemClick(3);
        pattern = dialog(patternScreen, "ComplexEditTextDialog");
        views(pattern, EditText.class).get(0).setText("Broken");
        views(pattern, EditText.class).get(1).setText("(33");
        accept(pattern);
        assertTrue(pattern.isShowing());
        assertEquals("The pattern is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(db, "grupo_valor", "gval_grupo_id=?", String.valueOf(patterns)));

        long start = periodStart(UsageType.CALL);
        call(start, "5551234567", 120000);      // Mum: 2 min to Family
        call(start + 1000, "3312345678", 1000); // starts with 33: 1 min to Family
        call(start + 2000, "4433123456", 61000); // 33 inside, not at the start: 2 min to the plan
        call(start + 3000, "5557778888", 60000); // Dad, taken out: 1 min to the plan
        LongSparseArray<Long> usage = usage(UsageType.CALL);
        assertEquals(3L, (long) usage.get(100));
        assertEquals(3L, (long) usage.get(1));
    }

    @Test
    public void freeAppsGroupLeavesThePickedAppOutOfTheDataRule() throws Exception {
        FakeNetworkStats.install();
        TestSupport.installLauncherApp(app, "com.video.app", "Video", 10050);
        TestSupport.installLauncherApp(app, "com.maps.app", "Maps", 10051);
        rule(db, 3, "Data plan", UsageType.DATA.ordinal(), 1000, 0);
        long apps = group(3, FreeAppsGroup.class);

        final ActFreeAppsGroup screen = Robolectric.buildActivity(ActFreeAppsGroup.class,
                new Intent(app, ActFreeAppsGroup.class).putExtra("egpoid", apps)).setup().get();
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 4); // two headers, Maps, Video
        list.getAdapter().getView(3, null, list).performClick();
        assertEquals("Video", value(db, "grupo_valor", "gval_data_1", "gval_valor='com.video.app'"));
        waitFor(() -> list.getAdapter().getCount() == 5);

        ContentValues mobile = new ContentValues();
        mobile.put("date", periodStart(UsageType.DATA));
        mobile.put("network", 1);
        mobile.put("bytes", 10000);
        db.insert("data", mobile);
        FakeNetworkStats.add(10050, 2000, 1000);
        FakeNetworkStats.add(10051, 400, 100);
        assertEquals(7000L, (long) usage(UsageType.DATA).get(3));

        // Taken out of the group again, its data counts.
        list.getAdapter().getView(1, null, list).findViewById(R.id.cb).performClick();
        assertEquals(0, count(db, "grupo_valor", "gval_grupo_id=?", String.valueOf(apps)));
        assertEquals(10000L, (long) usage(UsageType.DATA).get(3));
    }
}
