package com.MelviRex.CallTimerProLib.PlanConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.MelviRex.CallTimerProLib.Logs.ActLog;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The older plan configuration pager, opened from the call log's menu as the log opens it: a value
 * set on each page is stored where the call timer and the plan read it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanConfigPagerTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<ActPlanConfig> openFromCallLog() {
        Intent log = new Intent(RuntimeEnvironment.getApplication(), ActLog.class).putExtra("e_pcat", 0).putExtra("e_chart", 1);
        ActivityController<ActLog> actLog = Robolectric.buildActivity(ActLog.class, log).setup();
        idle();
        assertTrue(shadowOf(actLog.get()).clickMenuItem(R.id.menu_config));
        Intent started = shadowOf(actLog.get()).getNextStartedActivity();
        // The log's broadcast receiver outlives the test otherwise.
        actLog.pause().stop().destroy();
        assertEquals(ActPlanConfig.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ActPlanConfig.class, started).setup();
    }

    private static Fragment page(ActPlanConfig config, int index) {
        ViewPager pager = (ViewPager) config.findViewById(R.id.pagerConfig);
        pager.setCurrentItem(index);
        idle();
        return ((PlanPagerAdapter) pager.getAdapter()).getFragment(index);
    }

    /** Clicks the row with the title; gives its value line. */
    private static TextView click(Fragment page, int title) {
        View row = find(page.getView(), page.getString(title));
        assertNotNull(row);
        row.performClick();
        idle();
        return (TextView) row.findViewById(R.id.tvText2);
    }

    /** A row: a child of a page's row list whose first line is the title. */
    private static View find(View view, String title) {
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            TextView text = view.getId() == R.id.llPage ? (TextView) child.findViewById(R.id.tvText1) : null;
            if (text != null && title.contentEquals(text.getText())) return child;
            View found = find(child, title);
            if (found != null) return found;
        }
        return null;
    }

    private static AlertDialog dialog(FragmentManager fm, String tag) {
        idle();
        return (AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    private static void pick(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void type(AlertDialog dialog, String text) {
        ((EditText) PlanScreens.views(dialog, EditText.class).get(0)).setText(text);
        PlanScreens.accept(dialog);
    }

    @Test
    public void eachPageStoresWhatTheEngineAndThePlanRead() {
        ActivityController<ActPlanConfig> controller = openFromCallLog();
        ActPlanConfig config = controller.get();
        idle();
        ViewPager pager = (ViewPager) config.findViewById(R.id.pagerConfig);
        assertEquals(2, pager.getCurrentItem());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(config);
        FragmentManager fm = config.getSupportFragmentManager();

        Fragment round = page(config, 2);
        click(round, R.string.RoundCallMode);
        pick(dialog(fm, "RoundCallDialog"), 0);
        assertEquals(1, prefs.getInt("key_call_charging_block", 60));
        TextView periodic = click(round, R.string.PeriodicAlert);
        type(dialog(fm, "InputDialog"), "90");
        assertEquals(90, prefs.getInt("key_periodic_notifications", -1));
        assertEquals("90", periodic.getText().toString());

        Fragment hangup = page(config, 0);
        click(hangup, R.string.HangupMode);
        pick(dialog(fm, "HangupModeDialog"), 1);
        assertEquals(1, prefs.getInt("hangupMode_int", 0));
        click(hangup, R.string.RedialDelay);
        AlertDialog redial = dialog(fm, "RedialDelayDialog");
        PlanScreens.views(redial, NumberPicker.class).get(0).setValue(0);
        PlanScreens.accept(redial);
        assertEquals(0, prefs.getInt("keyRedialDelay", 3));

        Fragment general = page(config, 1);
        Fragment billDate = general.getChildFragmentManager().findFragmentByTag("BillDateFragment");
        TextView billDay = click(billDate, R.string.BillDay);
        type(dialog(general.getChildFragmentManager(), "InputDialog"), "15");
        assertEquals("15", billDay.getText().toString());
        click(general, R.string.SaveLogPeriod);
        type(dialog(general.getChildFragmentManager(), "InputDialog"), "6");
        assertEquals(6, prefs.getInt("sp_save_plan_logs", 3));

        click(page(config, 3), R.string.LimitNotice);
        pick(dialog(fm, "LimitNoticeDialog"), 1);
        assertTrue(prefs.getBoolean("notaftcallimit", false));

        click(page(config, 4), R.string.DataBillDay);
        type(dialog(fm, "InputDialog"), "20");

        PlanSettings plan = PlanSettings.load(PlanSettings.getStore(config));
        assertEquals(1, plan.getResetType());
        assertEquals(15, plan.getResetDay(UsageType.CALL));
        assertEquals(20, plan.getResetDay(UsageType.DATA));
        controller.pause().stop().destroy();
    }

    /**
     * A bill day lies between 1 and 31 (the dialog stays open on another); a prepaid plan becomes a
     * monthly one only once the change is confirmed, and a prepaid start likewise.
     */
    @Test
    public void billDayBoundsAndPlanTypeChangesAreConfirmed() {
        SharedPreferences prefs = PlanSettings.getStore(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("sp_pl_ty", 1).putLong("sp_pl_st_da", 1000L).putInt("sp_pl_bi_da", 5).commit();
        ActivityController<ActPlanConfig> controller = Robolectric.buildActivity(ActPlanConfig.class,
                new Intent(RuntimeEnvironment.getApplication(), ActPlanConfig.class)).setup();
        ActPlanConfig config = controller.get();
        idle();
        Fragment general = page(config, 1);
        FragmentManager child = general.getChildFragmentManager();
        Fragment billDate = child.findFragmentByTag("BillDateFragment");

        click(billDate, R.string.BillDay);
        AlertDialog input = dialog(child, "InputDialog");
        for (String day : new String[]{"32", "0", ""}) {
            type(input, day);
            assertTrue(input.isShowing());
        }
        type(input, "31");
        assertFalse(input.isShowing());
        AlertDialog notice = dialog(child, "TextDialog");
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, prefs.getInt("sp_pl_ty", -1));
        assertEquals(5, prefs.getInt("sp_pl_bi_da", 0));

        click(billDate, R.string.BillDay);
        type(dialog(child, "InputDialog"), "31");
        PlanScreens.accept(dialog(child, "TextDialog"));
        assertEquals(0, prefs.getInt("sp_pl_ty", -1));
        assertEquals(31, PlanSettings.load(prefs).getResetDay(UsageType.CALL));

        // Back to prepaid: the start's date and time come from their pickers and wait for the confirmation.
        Fragment prepaid = child.findFragmentByTag("PrepaidDateFragment");
        click(prepaid, R.string.PrepaidStart);
        pick(dialog(child, "ListDialog"), 0);
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ((DialogFragment) child.findFragmentByTag("DatePickerDialog")).getDialog();
        date.updateDate(2026, 0, 10);
        date.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        pick(dialog(child, "ListDialog"), 1);
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(android.app.TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        PlanScreens.accept(dialog(child, "ListDialog"));
        AlertDialog confirm = dialog(child, "TextDialog");
        assertEquals(0, prefs.getInt("sp_pl_ty", -1));
        PlanScreens.accept(confirm);
        PlanSettings plan = PlanSettings.load(prefs);
        assertEquals(2, plan.getResetType());
        java.util.Calendar start = java.util.Calendar.getInstance();
        start.setTimeInMillis(plan.getResetStartTime());
        assertEquals(10, start.get(java.util.Calendar.DAY_OF_MONTH));
        assertEquals(18, start.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(java.util.Calendar.MINUTE));
        controller.pause().stop().destroy();
    }
}
