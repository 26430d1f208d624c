package com.MelviRex.CallTimerProLib.Logs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The call log of the current billing period: its records listed newest first, a record added
 * and one deleted through the log's dialogs, the day bars and, with the "most used" filter, the
 * numbers by usage and their pie; the data log's bytes by network. The charts are drawn to
 * target/screens/log-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class LogsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void screenshot(ActLog activity, String name) throws Exception {
        idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/log-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The numbers of the log's rows, top to bottom. */
    private static List<String> rows(ActLog activity) {
        idle();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.flLogContainer)).getChildAt(0);
        List<String> rows = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tvText1)).getText() + " " + ((TextView) row.findViewById(R.id.tvText2)).getText());
        }
        return rows;
    }

    private static void call(CallLogDatabase db, long date, String number, long durationMs) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("number", number);
        values.put("direction", 2);
        values.put("duration_answer", durationMs);
        values.put("duration_dial", durationMs);
        db.insert("calls_v2", values);
    }

    private static AlertDialog dialog(ActLog activity, String tag) {
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void find(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    @Test
    public void callLogListsAddsDeletesAndCharts() throws Exception {
        // The period began at least five days ago: the seeded calls (days 1 to 3) are older than the one added.
        Calendar fiveDaysAgo = Calendar.getInstance();
        fiveDaysAgo.add(Calendar.DAY_OF_MONTH, -5);
        int billDay = fiveDaysAgo.get(Calendar.DAY_OF_MONTH) > 28 ? 1 : fiveDaysAgo.get(Calendar.DAY_OF_MONTH);
        RuntimeEnvironment.getApplication().getSharedPreferences("sp_my_sh_pr_86", 0).edit()
                .putInt("sp_pl_ty", 0).putInt("sp_pl_cy", 1).putInt("sp_pl_bi_da", billDay).commit();
        long[][] period = new ChartDataProvider(PlanSettings.load(RuntimeEnvironment.getApplication()
                .getSharedPreferences("sp_my_sh_pr_86", 0))).getRange(ChartType.DAY, 99);
        long start = period[0][0];
        CallLogDatabase db = CallLogDatabase.open(RuntimeEnvironment.getApplication());
        // The database stays open across the tests of a run: start without calls.
        db.delete("calls_v2", null, null);
        call(db, start + 3600000, "600111222", 120000);
        call(db, start + 93600000, "600555666", 60000);
        call(db, start + 183600000, "600111222", 170000);
        call(db, start - 3600000, "600999999", 60000);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActLog.class).putExtra("e_pcat", 0).putExtra("e_chart", 1);
        ActLog log = Robolectric.buildActivity(ActLog.class, intent).setup().get();
        List<String> rows = rows(log);
        assertEquals(3, rows.size());
        assertEquals("600111222", rows.get(0).split(" ")[0]);
        assertEquals("600555666", rows.get(1).split(" ")[0]);
        screenshot(log, "day-bars");

        // Add a call of 90 s (two started minutes) from the add-record dialog.
        shadowOf(log).clickMenuItem(R.id.menu_add);
        AlertDialog add = dialog(log, "InsertRegistryDialog");
        List<View> edits = new ArrayList<View>();
        find(add.getWindow().getDecorView(), EditText.class, edits);
        ((EditText) edits.get(0)).setText("600777888");
        ((EditText) edits.get(1)).setText("90");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rows = rows(log);
        assertEquals(4, rows.size());
        assertEquals("600777888", rows.get(0).split(" ")[0]);

        // Tap the oldest record and confirm its deletion.
        ListView list = (ListView) ((ViewGroup) log.findViewById(R.id.flLogContainer)).getChildAt(0);
        list.performItemClick(null, 4, 0);
        dialog(log, "DeleteEntryDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rows = rows(log);
        assertEquals(3, rows.size());
        assertEquals("600555666", rows.get(2).split(" ")[0]);

        // The "most used" filter opens the log again with the numbers by usage and their pie.
        ListView filters = (ListView) log.findViewById(R.id.lvFilters);
        filters.performItemClick(null, 0, 0);
        Intent topUsed = shadowOf(log).getNextStartedActivity();
        assertEquals(0, topUsed.getIntExtra("e_chart", -1));
        ActLog top = Robolectric.buildActivity(ActLog.class, topUsed).setup().get();
        rows = rows(top);
        assertEquals(3, rows.size());
        assertEquals("600111222 3 min", rows.get(0));
        assertEquals("600777888 2 min", rows.get(1));
        screenshot(top, "top-used-pie");
        idle();
    }

    @Test
    public void dataLogSumsThePeriodsBytesByNetwork() throws Exception {
        CallLogDatabase db = CallLogDatabase.open(RuntimeEnvironment.getApplication());
        db.delete("data", null, null);
        long now = System.currentTimeMillis();
        long[][] bytes = {{1, 200000000}, {2, 1000000000}, {2, 500000000}};
        for (int i = 0; i < bytes.length; i++) {
            ContentValues values = new ContentValues();
            values.put("date", now - 1000 * (i + 1));
            values.put("network", bytes[i][0]);
            values.put("bytes", bytes[i][1]);
            db.insert("data", values);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActLog.class).putExtra("e_pcat", 2).putExtra("e_chart", 0);
        List<String> rows = rows(Robolectric.buildActivity(ActLog.class, intent).setup().get());
        assertEquals(2, rows.size());
        assertEquals("Wi-Fi 1.5 GB", rows.get(0));
        assertEquals("Mobile 200.0 MB", rows.get(1));
    }
}
