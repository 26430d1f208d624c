package com.MelviRex.CallTimerProLib.PlanConfig;

import static com.MelviRex.CallTimerProLib.PlanConfig.PlanScreens.accept;
import static com.MelviRex.CallTimerProLib.PlanConfig.PlanScreens.callUsage;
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

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;

import com.MelviRex.CallTimerProLib.CallTimer.EngineState;
import com.MelviRex.CallTimerProLib.PlanUsage.PhoneNumberGroup;
import com.MelviRex.CallTimerProLib.PlanUsage.RegexGroup;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of a plan: created, configured, renamed, listed by priority and deleted. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private CallLogDatabase db;

    @Before
    public void setUp() throws Exception {
        EngineState.reset();
        db = CallLogDatabase.open(RuntimeEnvironment.getApplication());
    }

    private static String row(Activity activity, int rowId) {
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.tvText2)).getText().toString();
    }

    private static String name(ListAdapter adapter, ListView list, int position) {
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.tvText1)).getText().toString();
    }

    private ActRules openRules(int category) {
        return Robolectric.buildActivity(ActRules.class,
                new Intent(RuntimeEnvironment.getApplication(), ActRules.class).putExtra("rule_categoria", category)).setup().get();
    }

    private static AlertDialog newRuleDialog(ActRules rules) {
        shadowOf(rules).clickMenuItem(R.id.menu_add);
        return dialog(rules, "ComplexEditTextDialog");
    }

    @Test
    public void callRuleIsCreatedConfiguredRenamedAndDeleted() throws Exception {
        rule(db, 1, "Calls plan", UsageType.CALL.ordinal(), 1000, 0);
        rule(db, 6, "Free calls", UsageType.CALL.ordinal(), 5, 0);
        final ActRules rules = openRules(UsageType.CALL.ordinal());
        final ListView list = (ListView) rules.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // An empty name is refused: the dialog stays and no rule is written.
        AlertDialog create = newRuleDialog(rules);
        accept(create);
        assertTrue(create.isShowing());
        assertEquals(2, count(db, "rule", null));

        views(create, EditText.class).get(0).setText("Family");
        views(create, EditText.class).get(1).setText("Fam");
        accept(create);
        assertFalse(create.isShowing());
        assertEquals("Family", value(db, "rule", "rule_nombre", "rule_id=100"));
        assertEquals("100", value(db, "rule", "rule_prioridad", "rule_id=100"));
        assertEquals(2, count(db, "t", "t_c=100"));
        assertEquals(2, count(db, "alerta", "alt_rule_id=100"));
        Intent open = shadowOf(rules).getNextStartedActivity();
        assertEquals(ActRuleConfig.class.getName(), open.getComponent().getClassName());
        // Listed by priority: the free calls (5), the new rule (100), the plan (1000).
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Family", name(list.getAdapter(), list, 1));

        final ActRuleConfig config = Robolectric.buildActivity(ActRuleConfig.class, open).setup().get();
        assertEquals("Family", config.getSupportActionBar().getTitle().toString());
        assertEquals("Not set", row(config, R.id.rlRuleLimit));
        waitFor(() -> row(config, R.id.rlRuleAlerts).equals("100% and 85%"));

        // A limit of 300 minutes.
        config.findViewById(R.id.rlRuleLimit).performClick();
        AlertDialog limit = dialog(config, "PlanLimitDialog");
        views(limit, EditText.class).get(0).setText("300");
        accept(limit);
        waitFor(() -> row(config, R.id.rlRuleLimit).equals("300 min"));
        assertEquals("0", value(db, "rule", "rule_ilimitado", "rule_id=100"));

        // New call rules count outgoing calls; incoming only now (the direction dialog answers with its action id).
        assertEquals("Output", row(config, R.id.rlRuleDirection));
        config.findViewById(R.id.rlRuleDirection).performClick();
        AlertDialog direction = dialog(config, "DirectionDialog");
        shadowOf(direction.getListView()).performItemClick(0);
        waitFor(() -> "1".equals(value(db, "rule", "rule_direccion", "rule_id=100")));
        waitFor(() -> row(config, R.id.rlRuleDirection).equals("Input"));

        // Counted in roaming too, usage not shown, the alerts removed.
        config.findViewById(R.id.rlRuleRoaming).performClick();
        waitFor(() -> "2".equals(value(db, "rule", "rule_roaming", "rule_id=100")));
        config.findViewById(R.id.rlRuleShowUsage).performClick();
        waitFor(() -> "0".equals(value(db, "rule", "rule_mostrar_consumo", "rule_id=100")));
        config.findViewById(R.id.rlRuleAlerts).performClick();
        waitFor(() -> count(db, "alerta", "alt_rule_id=100") == 0);
        waitFor(() -> row(config, R.id.rlRuleAlerts).equals("Disabled")
                && !((CheckBox) config.findViewById(R.id.rlRuleAlerts).findViewById(R.id.cb)).isChecked());
        // An alert at 90 %.
        config.findViewById(R.id.rlRuleAlerts).performClick();
        AlertDialog alert = dialog(config, "PlanAlertDialog");
        views(alert, EditText.class).get(0).setText("90");
        accept(alert);
        waitFor(() -> row(config, R.id.rlRuleAlerts).equals("90%"));

        // Renamed; an empty name is refused here too.
        shadowOf(config).clickMenuItem(R.id.menu_edit_rule_name);
        AlertDialog rename = dialog(config, "ComplexEditTextDialog");
        accept(rename);
        assertTrue(rename.isShowing());
        views(rename, EditText.class).get(0).setText("Family plan");
        accept(rename);
        waitFor(() -> "Family plan".equals(value(db, "rule", "rule_nombre", "rule_id=100")));
        assertEquals("Family plan", config.getSupportActionBar().getTitle().toString());

        config.onBackPressed();
        Intent result = shadowOf(config).getResultIntent();
        assertTrue(result.getBooleanExtra("a_pln_rls_changed", false));

        // Deleted with its alerts, its groups and their values.
        shadowOf(rules).receiveResult(open, Activity.RESULT_OK, result);
        waitFor(() -> name(list.getAdapter(), list, 1).equals("Family plan"));
        list.getAdapter().getView(1, null, list).findViewById(R.id.cb).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(0, count(db, "rule", "rule_id=100"));
        assertEquals(0, count(db, "alerta", "alt_rule_id=100"));
        assertEquals(0, count(db, "t", "t_c=100"));
    }

    @Test
    public void dataRuleLimitIsKeptInBytesFromTheLimitsScreen() throws Exception {
        rule(db, 3, "Data plan", UsageType.DATA.ordinal(), 1000, 0);
        final ActRuleLimits limits = Robolectric.buildActivity(ActRuleLimits.class,
                new Intent(RuntimeEnvironment.getApplication(), ActRuleLimits.class)
                        .putExtra("rule_categoria", UsageType.DATA.ordinal())).setup().get();
        final ListView list = (ListView) limits.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        android.view.View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.rlRuleLimit).performClick();
        AlertDialog limit = dialog(limits, "PlanLimitDialog");
        views(limit, EditText.class).get(0).setText("1.5");
        views(limit, Spinner.class).get(0).setSelection(1);
        accept(limit);
        waitFor(() -> "1500000000".equals(value(db, "rule", "rule_limite", "rule_id=3")));

        // Unlimited.
        row.findViewById(R.id.rlRuleLimit).performClick();
        limit = dialog(limits, "PlanLimitDialog");
        views(limit, CheckBox.class).get(0).setChecked(true);
        accept(limit);
        waitFor(() -> "1".equals(value(db, "rule", "rule_ilimitado", "rule_id=3")));
        waitFor(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rlRuleLimit)
                .findViewById(R.id.tvText2)).getText().toString().equals("Unlimited"));
    }

    @Test
    public void newRulePriorityFollowsTheHighestBelowTheCatchAll() throws Exception {
        rule(db, 1, "Calls plan", UsageType.CALL.ordinal(), 1000, 0);
        rule(db, 140, "Work", UsageType.CALL.ordinal(), 120, 1);
        rule(db, 3, "Data plan", UsageType.DATA.ordinal(), 1000, 0);

        AlertDialog create = newRuleDialog(openRules(UsageType.CALL.ordinal()));
        views(create, EditText.class).get(0).setText("Friends");
        accept(create);
        // One above the highest priority under 1000; the id one above the highest.
        assertEquals("121", value(db, "rule", "rule_prioridad", "rule_nombre='Friends'"));
        assertEquals("141", value(db, "rule", "rule_id", "rule_nombre='Friends'"));
        assertEquals(PhoneNumberGroup.class.getName(), value(db, "t", "t_d", "t_c=141 and t_a=(select min(t_a) from t where t_c=141)"));
        assertEquals(1, count(db, "t", "t_c=141 and t_d=?", RegexGroup.class.getName()));

        // A category with only its catch-all (1000), as the wizard's plan leaves it, starts at 100.
        create = newRuleDialog(openRules(UsageType.DATA.ordinal()));
        views(create, EditText.class).get(0).setText("Video");
        accept(create);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100", value(db, "rule", "rule_prioridad", "rule_nombre='Video'"));
    }

    @Test
    public void ruleAddedToTheWizardsPlanTakesItsNumbersCallsBeforeTheCatchAll() throws Exception {
        // The wizard's plan, then a rule with a number group, then calls.
        ActRules rules = openRules(UsageType.CALL.ordinal());
        PlanConfigurator.configure(rules);
        waitFor(() -> count(db, "rule", null) == 3);
        AlertDialog create = newRuleDialog(rules);
        views(create, EditText.class).get(0).setText("Family");
        accept(create);
        ContentValues number = new ContentValues();
        number.put("gval_grupo_id", value(db, "t", "t_a", "t_c=100 and t_d=?", PhoneNumberGroup.class.getName()));
        number.put("gval_valor", "5551234567");
        db.insert("grupo_valor", number);
        LongSparseArray<Long> usage = callUsage(rules, db, "5551234567", 180000, "5559999999", 360000);
        assertEquals(3L, (long) usage.get(100));
        assertEquals(6L, (long) usage.get(1));
    }

    @Test
    public void manualPlanSetsTheMainLimitsAndOpensTheGroupsAndRules() throws Exception {
        rule(db, 1, "Calls plan", UsageType.CALL.ordinal(), 1000, 0);
        rule(db, 3, "Data plan", UsageType.DATA.ordinal(), 1000, 0);
        android.content.ContentValues group = new android.content.ContentValues();
        group.put("t_b", 1);
        group.put("t_c", 3);
        group.put("t_d", com.MelviRex.CallTimerProLib.PlanUsage.FreeAppsGroup.class.getName());
        long apps = db.insert("t", group);
        android.content.ContentValues app = new android.content.ContentValues();
        app.put("gval_grupo_id", apps);
        app.put("gval_valor", "com.video.app");
        db.insert("grupo_valor", app);

        final ActManualPlanConfig plan = Robolectric.buildActivity(ActManualPlanConfig.class).setup().get();
        final ListView list = (ListView) plan.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("1 apps", row(plan, R.id.freeGroup));
        // The calls rule (category order): 500 minutes.
        list.getAdapter().getView(0, null, list).performClick();
        AlertDialog limit = dialog(plan, "PlanLimitDialog");
        views(limit, EditText.class).get(0).setText("500");
        accept(limit);
        waitFor(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvText2)).getText().toString()
                .equals("Calls plan 500 min"));

        plan.findViewById(R.id.freeGroup).performClick();
        Intent freeApps = shadowOf(plan).getNextStartedActivity();
        assertEquals(ActFreeAppsGroup.class.getName(), freeApps.getComponent().getClassName());
        assertEquals(apps, freeApps.getLongExtra("egpoid", 0));
        shadowOf(plan).clickMenuItem(R.id.menu_data_advanced);
        assertEquals(UsageType.DATA.ordinal(), shadowOf(plan).getNextStartedActivity().getIntExtra("rule_categoria", -1));
        plan.findViewById(R.id.tvAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(plan).getResultCode());
    }

    @Test
    public void planLimitsListSetsARuleLimit() throws Exception {
        rule(db, 1, "Calls plan", UsageType.CALL.ordinal(), 1000, 0);
        rule(db, 3, "Data plan", UsageType.DATA.ordinal(), 1000, 0);
        final ActPlanLimits limits = Robolectric.buildActivity(ActPlanLimits.class,
                new Intent(RuntimeEnvironment.getApplication(), ActPlanLimits.class)
                        .putExtra("rule_categoria", UsageType.CALL.ordinal())).setup().get();
        final ListView list = (ListView) limits.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).performClick();
        AlertDialog limit = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        views(limit, EditText.class).get(0).setText("250");
        accept(limit);
        assertEquals("250", value(db, "rule", "rule_limite", "rule_id=1"));
        waitFor(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvText2)).getText().toString()
                .equals("250 min"));
        limits.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(limits).getResultCode());
    }
}
