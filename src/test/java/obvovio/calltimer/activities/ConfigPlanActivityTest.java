package obvovio.calltimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import obvovio.calltimer.PaidEdition;
import obvovio.calltimer.TestSupport;
import obvovio.calltimer.hangup.PlanUsageTracker;
import obvovio.calltimer.models.FreeAppsModel;

@RunWith(RobolectricTestRunner.class)
public class ConfigPlanActivityTest {

    @After
    public void freeEdition() throws Exception {
        PaidEdition.set(false);
    }

    @Test
    public void postpaidMonthlyPlanWithBillDayIsSavedAndReadBack() {
        Activity activity = start();
        type(activity, R.id.data_qty, "1.5");
        pickPopupItem(activity, R.id.data_unit_container, 1); // GB
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        pickBillDay(activity, today);
        assertEquals(String.valueOf(today), text(activity, R.id.postpaid_bill_date));
        click(activity, R.id.hotspot_checkbox);
        type(activity, R.id.hotspot_limit, "2");
        click(activity, R.id.button_next);

        assertSavedAndFinished(activity);
        SharedPreferences prefs = prefs();
        assertEquals(0, prefs.getInt("sp_pl_ty", -1));
        assertEquals(0, prefs.getInt("sp_pl_cy", -1));
        assertEquals(today, prefs.getInt("sp_pl_bi_da", -1));
        assertEquals(1, prefs.getInt("sp_pl_da_un", -1));
        // A fractional amount is stored in the next smaller unit: 1.5 GB = 1500 MB.
        assertEquals(1_500_000_000L, prefs.getLong("sp_pl_raw_da", -1));
        assertTrue(prefs.getBoolean("sp_pl_hs_st", false));
        assertEquals(2_000_000L, prefs.getLong("sp_pl_hs_lm", -1));

        PlanUsageTracker tracker = new PlanUsageTracker(activity);
        assertEquals(midnight(0), tracker.getCycleStart());
        int daysLeft = tracker.getDaysLeft();
        assertTrue("days left " + daysLeft, daysLeft >= 27 && daysLeft <= 31);
        assertEquals(activity.getString(R.string.BillDateInXdays, daysLeft), tracker.getPlanStatusText());
    }

    @Test
    public void anUnchangedResaveKeepsAFractionalAmount() {
        prefs().edit().putBoolean("sp_cfg_cpt", true).putInt("sp_pl_ty", 0).putInt("sp_pl_cy", 0)
                .putInt("sp_pl_bi_da", 5).putFloat("sp_pl_da_am", 2.75f).putInt("sp_pl_da_un", 1).commit();
        Activity activity = start();
        click(activity, R.id.button_next);
        assertEquals(2.75f, prefs().getFloat("sp_pl_da_am", -1), 0);
        assertEquals(2_750_000_000L, prefs().getLong("sp_pl_raw_da", -1));
    }

    @Test
    public void postpaidCustomCycleIsSavedAndReadBack() {
        Activity activity = start();
        pickPopupItem(activity, R.id.bill_cycle_container, 1); // custom
        click(activity, R.id.postpaid_custom_start_date_container);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -10);
        picker.getDatePicker().updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        type(activity, R.id.postpaid_custom_duration, "7");
        click(activity, R.id.checkbox_unlimited);
        click(activity, R.id.button_next);

        assertSavedAndFinished(activity);
        SharedPreferences prefs = prefs();
        assertEquals(3, prefs.getInt("sp_pl_cy", -1));
        assertEquals(7, prefs.getInt("sp_pl_cy_du", -1));
        assertTime(midnight(-10), prefs.getLong("sp_pl_st_da", -1));
        assertTrue(prefs.getBoolean("sp_pl_unl_da", false));

        // Ten days after the start of a 7-day cycle, the second cycle began 3 days ago and ends
        // in 4 days (3 whole days from now).
        PlanUsageTracker tracker = new PlanUsageTracker(activity);
        assertTime(midnight(-3), tracker.getCycleStart());
        assertEquals(3, tracker.getDaysLeft());
        assertEquals(activity.getString(R.string.BillDateInXdays, 3), tracker.getPlanStatusText());
        assertEquals(100, tracker.getUsageRatio(), 0);
    }

    @Test
    public void prepaidPlanIsSavedAndReadBack() {
        Activity activity = start();
        pickPopupItem(activity, R.id.plan_type_container, 1); // prepaid
        assertEquals(View.VISIBLE, activity.findViewById(R.id.prepaid_layout).getVisibility());
        click(activity, R.id.start_time_container);
        android.app.TimePickerDialog timePicker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 30);
        timePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07:30", text(activity, R.id.prepaid_start_time));
        type(activity, R.id.prepaid_duration, "30");
        type(activity, R.id.data_qty, "500");
        click(activity, R.id.button_next);

        assertSavedAndFinished(activity);
        SharedPreferences prefs = prefs();
        assertEquals(1, prefs.getInt("sp_pl_ty", -1));
        assertEquals(30, prefs.getInt("sp_pl_cy_du", -1));
        assertEquals(500_000_000L, prefs.getLong("sp_pl_raw_da", -1));
        assertTime(midnight(0) + 7 * 3_600_000L + 30 * 60_000L, prefs.getLong("sp_pl_st_da", -1));
        // The plan ends at midnight after the last of its 30 days.
        assertTime(midnight(31), prefs.getLong("sp_pl_en_da", -1));

        PlanUsageTracker tracker = new PlanUsageTracker(activity);
        assertEquals(prefs.getLong("sp_pl_st_da", -1), tracker.getCycleStart());
        assertEquals(30, tracker.getDaysLeft());
        assertEquals(activity.getString(R.string.prepaid_title_days_left, 30), tracker.getPlanStatusText());
    }

    @Test
    public void aLoneDecimalPointAsDataLimitIsRefused() {
        Activity activity = start();
        type(activity, R.id.data_qty, ".");
        click(activity, R.id.button_next);
        assertEquals(activity.getString(R.string.frag_plan_invalid_data_amount), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEmptyDataLimitOrAMissingBillDayIsRefused() {
        Activity activity = start();
        click(activity, R.id.button_next);
        assertEquals(activity.getString(R.string.frag_plan_invalid_data_amount), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(prefs().contains("sp_cfg_cpt"));

        // A stored monthly plan without a bill day loads it as -1.
        prefs().edit().putBoolean("sp_cfg_cpt", true).putInt("sp_pl_ty", 0).putInt("sp_pl_cy", 0)
                .putFloat("sp_pl_da_am", 5).putInt("sp_pl_da_un", 1).commit();
        activity = start();
        assertEquals("5", text(activity, R.id.data_qty));
        click(activity, R.id.button_next);
        assertEquals(activity.getString(R.string.frag_plan_invalid_billdate), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void callAndSmsLimitsLeadTheFreeEditionToLearnMore() {
        Activity activity = start();
        for (int checkbox : new int[]{R.id.call_limit_checkbox, R.id.sms_limit_checkbox}) {
            click(activity, checkbox);
            assertFalse(((android.widget.CheckBox) activity.findViewById(checkbox)).isChecked());
            assertEquals(LearnMoreActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void callAndSmsLimitsAreSavedInThePaidEditionAndShownAgain() throws Exception {
        PaidEdition.set(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.READ_SMS);
        Activity activity = start();
        type(activity, R.id.data_qty, "1");
        click(activity, R.id.call_limit_checkbox);
        type(activity, R.id.call_limit, "90");
        click(activity, R.id.sms_limit_checkbox);
        type(activity, R.id.sms_limit, "100");
        click(activity, R.id.button_next);

        assertSavedAndFinished(activity);
        assertTrue(prefs().getBoolean("sp_pl_call_st", false));
        assertEquals(5400L, prefs().getLong("sp_pl_call_lm", -1)); // 90 minutes in seconds
        assertTrue(prefs().getBoolean("sp_pl_sms_st", false));
        assertEquals(100, prefs().getInt("sp_pl_sms_lm", -1));

        activity = start();
        assertEquals("90", text(activity, R.id.call_limit));
        assertEquals("100", text(activity, R.id.sms_limit));
    }

    @Test
    public void freeAppGroupIsAddedThroughThePickerListedSavedAndDeleted() {
        TestSupport.installLauncherApp(RuntimeEnvironment.getApplication(), "com.example.chat", "Chat", 10060);
        Activity activity = start();
        click(activity, R.id.free_apps_container);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FreeAppsConfigActivity.class.getName(), request.getComponent().getClassName());

        Activity picker = Robolectric.buildActivity(FreeAppsConfigActivity.class, request).setup().get();
        idle();
        rowWithText(picker.findViewById(R.id.free_apps_recycler), R.id.row_text, "Chat").performClick();
        type(picker, R.id.group_limit_qty, "500");
        click(picker, R.id.button_save);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        RecyclerView groups = activity.findViewById(R.id.recycler_free_apps);
        assertEquals("500MB", ((TextView) rowWithText(groups, R.id.group_limit, "500MB").findViewById(R.id.group_limit)).getText().toString());
        type(activity, R.id.data_qty, "1");
        click(activity, R.id.button_next);
        FreeAppsModel[] saved = new Gson().fromJson(prefs().getString("sp_free_apps", null), FreeAppsModel[].class);
        assertEquals(1, saved.length);
        assertEquals(Collections.singletonList("com.example.chat"), saved[0].getPackages());
        assertEquals(500_000_000L, saved[0].getDataLimit());

        activity = start();
        groups = activity.findViewById(R.id.recycler_free_apps);
        assertEquals(1, groups.getAdapter().getItemCount());
        groups.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_group).performClick();
        idle();
        assertEquals(0, groups.getAdapter().getItemCount());
        click(activity, R.id.button_next);
        assertFalse(prefs().contains("sp_free_apps"));
    }

    private static View rowWithText(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** Picks the postpaid bill day in the screen's calendar dialog. */
    public static void pickBillDay(Activity activity, int day) {
        click(activity, R.id.bill_date_container);
        Dialog calendar = ShadowDialog.getLatestDialog();
        RecyclerView days = calendar.findViewById(R.id.calendar_recycler);
        days.findViewHolderForAdapterPosition(day - 1).itemView.performClick();
        ((androidx.appcompat.app.AlertDialog) calendar).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static Activity start() {
        Activity activity = Robolectric.buildActivity(ConfigPlanActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
    }

    /** Opens the drop-down of a container and picks the item at position. */
    static void pickPopupItem(Activity activity, int containerId, int position) {
        click(activity, containerId);
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews();
        ListView list = TestSupport.findList(windows.get(windows.size() - 1));
        list.performItemClick(null, position, position);
        idle();
    }

    private static void assertSavedAndFinished(Activity activity) {
        assertTrue(prefs().getBoolean("sp_cfg_cpt", false));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Saved times keep the milliseconds of the moment they were saved. */
    private static void assertTime(long expected, long actual) {
        assertEquals(expected / 1000, actual / 1000);
    }

    private static long midnight(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, daysFromToday);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
