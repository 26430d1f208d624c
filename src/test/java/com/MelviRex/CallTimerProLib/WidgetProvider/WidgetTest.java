package com.MelviRex.CallTimerProLib.WidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.CallTimer.EngineState;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.gary.NoTePases.R;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import obvovio.calltimer.activities.MainActivity;

/** A two-row widget: placed, configured in its settings screen, drawn, clicked. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void configuredWidgetShowsDaysLeftAndRuleUsageAndOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineState.reset();
        // A monthly plan that starts on the 1st; rule 1 counts every call.
        PlanSettings.getStore(app).edit().putInt("sp_pl_ty", 0).putInt("sp_pl_cy", 1)
                .putInt("sp_pl_bi_da", 1).commit();
        CallLogDatabase db = CallLogDatabase.open(app);
        ContentValues rule = new ContentValues();
        rule.put("rule_nombre", "Calls");
        rule.put("rule_categoria", 0);
        rule.put("rule_prioridad", 1);
        rule.put("rule_limite", 100);
        rule.put("rule_ilimitado", 0);
        rule.put("rule_widget_nombre", "Minutes");
        long ruleId = db.insert("rule", rule);
        long today = LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (long[] call : new long[][]{{today + 1000, 61000}, {today + 5000, 30000}}) {
            ContentValues values = new ContentValues();
            values.put("date", call[0]);
            values.put("number", "5551234");
            values.put("direction", 2);
            values.put("duration_answer", call[1]);
            db.insert("calls_v2", values);
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int widgetId = widgets.createWidget(WidgetProvider2.class, R.layout.widget_container);

        ActivityController<ActWidgetSettings2> settings = Robolectric.buildActivity(ActWidgetSettings2.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        ListView list = settings.get().findViewById(R.id.lvWidgetRules);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        settings.get().findViewById(R.id.btnWidgetAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
        Cursor rows = db.query("c", new String[]{"c"}, "b=?", new String[]{String.valueOf(widgetId)}, null, "a asc", null);
        assertEquals(2, rows.getCount());
        rows.close();

        Intent update = shadowOf(app).getNextStartedService();
        while (update != null && !WidgetService.class.getName().equals(update.getComponent().getClassName())) {
            update = shadowOf(app).getNextStartedService();
        }
        WidgetService service = Robolectric.buildService(WidgetService.class, update).create().get();
        service.onHandleIntent(update);

        View view = widgets.getViewFor(widgetId);
        long daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.now().withDayOfMonth(1).plusMonths(1));
        assertEquals(String.valueOf(daysLeft), ((TextView) view.findViewById(R.id.tvDays)).getText().toString());
        assertEquals("Minutes", ((TextView) view.findViewById(R.id.tvWidgetName)).getText().toString());
        assertEquals("3 " + app.getString(R.string.Minutes), ((TextView) view.findViewById(R.id.tvWidgetUsage)).getText().toString());

        view.findViewById(R.id.rlWidgetElement).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void picksSurviveARotationOfTheSettingsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider2.class, R.layout.widget_container);
        ActivityController<ActWidgetSettings2> settings = Robolectric.buildActivity(ActWidgetSettings2.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        shadowOf((ListView) settings.get().findViewById(R.id.lvWidgetRules)).performItemClick(0);
        settings.recreate();
        settings.get().findViewById(R.id.btnWidgetAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
        Cursor rows = CallLogDatabase.open(app).query("c", new String[]{"c"}, "b=?", new String[]{String.valueOf(widgetId)}, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }
}
