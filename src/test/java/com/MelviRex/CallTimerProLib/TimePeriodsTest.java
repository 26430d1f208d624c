package com.MelviRex.CallTimerProLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.MelviRex.CallTimerProLib.CallTimer.EngineState;
import com.MelviRex.CallTimerProLib.Utils.TimeUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Time periods (e.g. free nights): days and hours through three dialogs, one row per day. */
@RunWith(RobolectricTestRunner.class)
public class TimePeriodsTest {

    private static AlertDialog dialog(ActTimePeriods screen, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Days (bits from the week's first day), then the start hour, then the end hour. */
    private static void addPeriod(ActTimePeriods screen, int dayMask, int startHour, int endHour) {
        shadowOf(screen).clickMenuItem(R.id.menu_add);
        AlertDialog days = dialog(screen, "DayPickerDialog");
        for (int day = 0; day < 7; day++) {
            if ((dayMask & 1 << day) != 0) shadowOf(days.getListView()).performItemClick(day);
        }
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(dialog(screen, "StartTimeDialog").getListView()).performItemClick(startHour);
        shadowOf(dialog(screen, "EndTimeDialog").getListView()).performItemClick(endHour - startHour - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String entry(ListView list, int position) {
        android.view.View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tvText1)).getText() + " " + ((TextView) row.findViewById(R.id.tvText2)).getText();
    }

    private static int rows(CallLogDatabase db) {
        android.database.Cursor cursor = db.query("time_intervals", null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void periodsAreStoredPerDayAndListedByTheirHours() throws Exception {
        EngineState.reset();
        CallLogDatabase db = CallLogDatabase.open(RuntimeEnvironment.getApplication());
        ActTimePeriods screen = Robolectric.buildActivity(ActTimePeriods.class).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);

        // Free nights on the first two days of the week, 22:00 to midnight: a row per day.
        addPeriod(screen, 0b11, 22, 24);
        assertEquals(2, rows(db));
        android.database.Cursor second = db.query("time_intervals", new String[]{"start", "end"}, null, null, null, "start", null);
        second.moveToLast();
        assertEquals(86400000L + 22 * 3600000L, second.getLong(0));
        assertEquals(2 * 86400000L, second.getLong(1));
        second.close();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(TimeUtils.formatDayMask(screen, 0b11) + " 22:00 - 24:00", entry(list, 0));

        // The same hours on a third day join the entry; the same day and hours again add no row.
        addPeriod(screen, 0b101, 22, 24);
        assertEquals(3, rows(db));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(TimeUtils.formatDayMask(screen, 0b111) + " 22:00 - 24:00", entry(list, 0));
        // Overlapping hours that are not the same make an entry of their own.
        addPeriod(screen, 0b1, 21, 23);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(TimeUtils.formatDayMask(screen, 0b1) + " 21:00 - 23:00", entry(list, 1));

        // Deleting an entry deletes the rows of all its days.
        list.getAdapter().getView(0, null, list).findViewById(R.id.cb).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, rows(db));
        screen.onBackPressed();
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("extra_call_settings_changed", false));
    }
}
