package com.MelviRex.CallTimerProLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.MelviRex.CallTimerProLib.PlanUsage.PhoneNumberGroup;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Free numbers: contacts picked from the list and through the search, their alert, hang-up and
 * redial set and saved for the call timer (table l) and the free-calls group.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectFreeNumbersTest {

    /** Runs the main looper until the condition holds (the screens load contacts off the main thread). */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** Sets the dialog's number pickers and accepts it. */
    private static void answer(FragmentActivity activity, String tag, int... values) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        List<NumberPicker> pickers = new ArrayList<NumberPicker>();
        collect(alert.getWindow().getDecorView(), pickers);
        for (int i = 0; i < values.length; i++) {
            pickers.get(i).setValue(values[i]);
        }
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, List<NumberPicker> pickers) {
        if (view instanceof NumberPicker) {
            pickers.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), pickers);
            }
        }
    }

    private static String row(Activity activity, int rowId) {
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.tvText2)).getText().toString();
    }

    @Test
    public void pickedNumbersGetTheirAlertsSaved() throws Exception {
        TestPhoneBook.install();
        TestPhoneBook.add(1, "Anna Smith", "600111222");
        TestPhoneBook.add(3, "Joanne Lee", "600333444");
        Robolectric.setupContentProvider(SearchProvider.class, "com.MelviRex.CallTimerProLib.SearchProvider");
        CallLogDatabase db = CallLogDatabase.open(RuntimeEnvironment.getApplication());
        // The database stays open across the tests of a run: start without rules and groups.
        db.delete("l", null, null);
        db.delete("t", null, null);
        db.delete("grupo_valor", null, null);
        ContentValues group = new ContentValues();
        group.put("t_b", 1);
        group.put("t_c", 6);
        group.put("t_d", PhoneNumberGroup.class.getName());
        long groupId = db.insert("t", group);

        ActivityController<ActSelectFreeNumbers> controller = Robolectric.buildActivity(ActSelectFreeNumbers.class).setup();
        final ActSelectFreeNumbers select = controller.get();
        final ListView list = (ListView) select.findViewById(android.R.id.list);
        final ListAdapter adapter = list.getAdapter();
        // Headers "Selected numbers" and "All numbers", then the two contacts.
        waitFor(() -> adapter.getCount() == 4);
        adapter.getView(2, null, list).performClick();

        // The search suggests Joanne for "oan"; picking the suggestion sends its phone row.
        Cursor suggestions = select.getContentResolver().query(Uri.parse("content://com.MelviRex.CallTimerProLib.SearchProvider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/oan"), null, " ?", new String[]{"oan"}, null);
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        String picked = suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(picked)));
        waitFor(() -> adapter.getCount() == 6);

        select.findViewById(R.id.tvAccept).performClick();
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(ActFreeNumbersAlerts.class.getName(), next.getComponent().getClassName());
        String[] numbers = next.getStringArrayExtra("epn");
        assertEquals(2, numbers.length);
        assertEquals("600111222", numbers[0]);
        assertEquals("600333444", numbers[1]);

        ActFreeNumbersAlerts alerts = Robolectric.buildActivity(ActFreeNumbersAlerts.class, next).setup().get();
        // Outgoing: the alert is on at 4:30 by default; hang up 5 s after it and redial.
        alerts.findViewById(R.id.outCallHangUp).performClick();
        answer(alerts, "HangupDelayDialog", 5);
        alerts.findViewById(R.id.outCallRedial).performClick();
        // Incoming: an alert at 2:00 and hang-up at the alert.
        alerts.findViewById(R.id.inCallAlert).performClick();
        answer(alerts, "CallAlertDialog", 2, 0);
        alerts.findViewById(R.id.inCallHangUp).performClick();
        answer(alerts, "HangupDelayDialog", 0);
        assertEquals("2 minutes", row(alerts, R.id.inCallAlert));
        // Auto answer cannot be done from Android 5: the screen says so.
        alerts.findViewById(R.id.inCallAutoAnswer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alerts.getSupportFragmentManager().findFragmentByTag("TextDialog"));

        alerts.findViewById(R.id.frag_free_numbers_alerts_save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(alerts).getResultCode());
        Cursor saved = db.query("l", new String[]{"l_f", "l_g", "l_k", "l_l", "l_h", "l_d", "l_e", "l_i", "l_j", "l_c"},
                "l_a=?", new String[]{"600333444"}, null, null, null);
        assertTrue(saved.moveToFirst());
        assertEquals("1 270 1 5 1 1 120 1 0", saved.getInt(0) + " " + saved.getInt(1) + " " + saved.getInt(2) + " " + saved.getInt(3)
                + " " + saved.getInt(4) + " " + saved.getInt(5) + " " + saved.getInt(6) + " " + saved.getInt(7) + " " + saved.getInt(8));
        assertEquals("Joanne Lee", saved.getString(9));
        saved.close();
        Cursor free = db.query("grupo_valor", new String[]{"gval_valor"}, "gval_grupo_id=?", new String[]{String.valueOf(groupId)},
                null, "gval_valor", null);
        assertEquals(2, free.getCount());
        free.close();

        // Opened for one number, the screen reads its settings back.
        Intent one = new Intent(RuntimeEnvironment.getApplication(), ActFreeNumbersAlerts.class).putExtra("epn", new String[]{"600333444"});
        ActFreeNumbersAlerts again = Robolectric.buildActivity(ActFreeNumbersAlerts.class, one).setup().get();
        assertEquals("2 minutes", row(again, R.id.inCallAlert));
        assertEquals("5 seconds " + again.getString(R.string.HangUpDelayed), row(again, R.id.outCallHangUp));
        assertEquals(again.getString(R.string.EnabledMasculine), row(again, R.id.freeCalls));

        shadowOf(select).receiveResult(next, Activity.RESULT_OK, new Intent());
        assertTrue(select.isFinishing());
    }

    @Test
    public void freeCallsOffTakesTheNumberOutOfTheFreeCallsGroupOnly() throws Exception {
        TestPhoneBook.install();
        CallLogDatabase db = CallLogDatabase.open(RuntimeEnvironment.getApplication());
        db.delete("l", null, null);
        db.delete("t", null, null);
        db.delete("grupo_valor", null, null);
        long free = numberGroup(db, 6, "600333444");
        long other = numberGroup(db, 7, "600333444");

        Intent one = new Intent(RuntimeEnvironment.getApplication(), ActFreeNumbersAlerts.class).putExtra("epn", new String[]{"600333444"});
        ActFreeNumbersAlerts alerts = Robolectric.buildActivity(ActFreeNumbersAlerts.class, one).setup().get();
        alerts.findViewById(R.id.freeCalls).performClick();
        alerts.findViewById(R.id.frag_free_numbers_alerts_save_button).performClick();

        assertEquals(0, db.query("grupo_valor", null, "gval_grupo_id=?", new String[]{String.valueOf(free)}, null, null, null).getCount());
        assertEquals(1, db.query("grupo_valor", null, "gval_grupo_id=?", new String[]{String.valueOf(other)}, null, null, null).getCount());
    }

    private static long numberGroup(CallLogDatabase db, int ruleId, String number) {
        ContentValues group = new ContentValues();
        group.put("t_b", 1);
        group.put("t_c", ruleId);
        group.put("t_d", PhoneNumberGroup.class.getName());
        long groupId = db.insert("t", group);
        ContentValues value = new ContentValues();
        value.put("gval_grupo_id", groupId);
        value.put("gval_valor", number);
        db.insert("grupo_valor", value);
        return groupId;
    }
}
