package com.MelviRex.CallTimerProLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.MelviRex.CallTimerProLib.CallTimer.EngineState;
import com.MelviRex.CallTimerProLib.PlanConfig.PlanScreens;
import com.MelviRex.CallTimerProLib.PlanUsage.FreeAppsGroup;
import com.MelviRex.CallTimerProLib.PlanUsage.FreeNumberGroup;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import obvovio.calltimer.TestSupport;

/** Numbers excluded from the plan per category, read back by the plan groups; apps excluded from the data rule. */
@RunWith(RobolectricTestRunner.class)
public class ExcludeFromPlanTest {

    private static ListView open(Application app, UsageType category, int rows) throws Exception {
        ActExcludeFromPlan screen = Robolectric.buildActivity(ActExcludeFromPlan.class,
                new Intent(app, ActExcludeFromPlan.class).putExtra("k_plan_cat", category.ordinal())).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        waitFor(list, rows);
        return list;
    }

    private static void waitFor(ListView list, int rows) throws Exception {
        for (int i = 0; i < 300 && list.getAdapter().getCount() != rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
    }

    @Test
    public void excludedNumbersAndAppsAreSavedAndReadBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineState.reset();
        TestPhoneBook.install();
        TestPhoneBook.add(1, "Mum", "555 123 4567");
        TestPhoneBook.add(2, "Dad", "555 777 8888");

        // Calls: the sections "free numbers" (none yet) and "all numbers" (the contacts, by name).
        ListView calls = open(app, UsageType.CALL, 4);
        calls.getAdapter().getView(3, null, calls).performClick();
        waitFor(calls, 5);
        assertEquals(Collections.singleton("5551234567"), FreeNumberGroup.loadExcludedNumbers(app, UsageType.CALL.ordinal()));
        calls.getAdapter().getView(3, null, calls).performClick();
        waitFor(calls, 6);
        // Taken out again from the free numbers.
        calls.getAdapter().getView(1, null, calls).findViewById(R.id.cb).performClick();
        waitFor(calls, 5);
        assertEquals(Collections.singleton("5557778888"), FreeNumberGroup.loadExcludedNumbers(app, UsageType.CALL.ordinal()));
        ActExcludeFromPlan screen = (ActExcludeFromPlan) calls.getContext();
        screen.onBackPressed();
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("e_info_changed", false));

        // SMS: their own list.
        ListView sms = open(app, UsageType.SMS, 2);
        sms.getAdapter().getView(0, null, sms).performClick();
        for (int i = 0; i < 300 && FreeNumberGroup.loadExcludedNumbers(app, UsageType.SMS.ordinal()).isEmpty(); i++) Thread.sleep(10);
        assertEquals(Collections.singleton("5557778888"), FreeNumberGroup.loadExcludedNumbers(app, UsageType.SMS.ordinal()));

        // Data: an app put in the data rule's free-apps group.
        CallLogDatabase db = CallLogDatabase.open(app);
        ContentValues rule = new ContentValues();
        rule.put("rule_id", 3);
        rule.put("rule_categoria", UsageType.DATA.ordinal());
        rule.put("rule_prioridad", 1000);
        db.insert("rule", rule);
        ContentValues group = new ContentValues();
        group.put("t_b", 1);
        group.put("t_c", 3);
        group.put("t_d", FreeAppsGroup.class.getName());
        long groupId = db.insert("t", group);
        TestSupport.installLauncherApp(app, "com.video.app", "Video", 10050);
        ListView apps = open(app, UsageType.DATA, 2); // the launchable apps: this one and Video
        for (int i = 0; i < 2; i++) {
            android.view.View row = apps.getAdapter().getView(i, null, apps);
            if (((android.widget.TextView) row.findViewById(R.id.tvText2)).getText().toString().equals("com.video.app")) row.performClick();
        }
        assertTrue(new FreeAppsGroup(app, groupId, 3).matches("com.video.app"));
    }

    @Test
    public void anExcludedNumbersCallsCountNowhere() throws Exception {
        // A number taken out on this screen leaves the plan's usage.
        Application app = RuntimeEnvironment.getApplication();
        EngineState.reset();
        TestPhoneBook.install();
        TestPhoneBook.add(1, "Mum", "555 123 4567");
        ListView calls = open(app, UsageType.CALL, 3);
        calls.getAdapter().getView(2, null, calls).performClick();
        waitFor(calls, 4);
        PlanScreens.rule(CallLogDatabase.open(app), 1, "Calls", UsageType.CALL.ordinal(), 1000, 0);
        assertEquals(1L, (long) PlanScreens.callUsage(app, CallLogDatabase.open(app), "5551234567", 120000, "5559999999", 60000).get(1));
    }
}
