package com.MelviRex.CallTimerProLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.MelviRex.CallTimerProLib.CallTimer.EngineState;
import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.PlanUsage.CompanyGroup;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.usage.PlanManager;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ported numbers (table d: number, the operator it moved to, the contact) are listed, taken out, and
 * decide which operator's rule a call counts against. The operators come from the number plan,
 * which is hidden in this build: the list to pick from is empty, so the test stores the number as
 * the screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class PortedNumbersTest {

    private long operatorCalls(Application app, CallLogDatabase db) {
        PlanManager manager = PlanManager.create(UsageType.CALL, app, null);
        return manager.getUsageByRule(manager.getRange(PlanSettings.get(PreferenceManager.getDefaultSharedPreferences(app))), null)
                .get(200, 0L);
    }

    @Test
    public void portedNumberIsListedCountedForItsOperatorAndTakenOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineState.reset();
        TestPhoneBook.install();
        TestPhoneBook.add(1, "Mum", "555 123 4567");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sp_pl_ty", 0).putInt("sp_pl_bi_da", 1).commit();
        CallLogDatabase db = CallLogDatabase.open(app);
        // A rule for the calls to operator 7, and the plan's catch-all.
        ContentValues rule = new ContentValues();
        rule.put("rule_id", 200);
        rule.put("rule_categoria", UsageType.CALL.ordinal());
        rule.put("rule_prioridad", 100);
        rule.put("rule_direccion", 3);
        rule.put("rule_roaming", 1);
        db.insert("rule", rule);
        ContentValues group = new ContentValues();
        group.put("t_b", 1);
        group.put("t_c", 200);
        group.put("t_d", CompanyGroup.class.getName());
        ContentValues operator = new ContentValues();
        operator.put("gval_grupo_id", db.insert("t", group));
        operator.put("gval_valor", "7");
        db.insert("grupo_valor", operator);
        ContentValues ported = new ContentValues();
        ported.put("b", "5551234567");
        ported.put("c", "7");
        ported.put("d", "Mum");
        db.insert("d", ported);
        ContentValues call = new ContentValues();
        call.put("date", PlanManager.create(UsageType.CALL, app, null)
                .getRange(PlanSettings.get(PreferenceManager.getDefaultSharedPreferences(app)))[0]);
        call.put("number", "5551234567");
        call.put("direction", 2);
        call.put("duration_answer", 90000);
        db.insert("calls_v2", call);
        assertEquals(2L, operatorCalls(app, db));

        ActPortabilidad screen = Robolectric.buildActivity(ActPortabilidad.class).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < 300 && list.getAdapter().getCount() < 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // "New operator": the ported number; "Original operator": the contacts.
        assertEquals(4, list.getAdapter().getCount());
        android.view.View portedRow = list.getAdapter().getView(1, null, list);
        assertEquals("Mum", ((TextView) portedRow.findViewById(R.id.tvText1)).getText().toString());
        assertEquals("5551234567", ((TextView) portedRow.findViewById(R.id.tvText2)).getText().toString());

        // A contact opens the operator list with the contact's name and number.
        list.getAdapter().getView(3, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment pick = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("PortabilidadDialog");
        assertEquals("5551234567", pick.getArguments().getString("epn"));
        assertEquals("Mum", pick.getArguments().getString("ecn"));
        assertTrue(((AlertDialog) pick.getDialog()).isShowing());
        assertEquals("Ported to", ((TextView) pick.getDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        portedRow.findViewById(R.id.cb).performClick();
        assertEquals(0L, operatorCalls(app, db));
        screen.onBackPressed();
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("e_por_num_mod", false));
    }
}
