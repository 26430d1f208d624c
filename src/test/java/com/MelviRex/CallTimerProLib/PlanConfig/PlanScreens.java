package com.MelviRex.CallTimerProLib.PlanConfig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.usage.PlanManager;
import com.MelviRex.CallTimerProLib.usage.UsageType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the plan-configuration tests share: waiting for the screens' background work, answering their dialogs. */
public final class PlanScreens {
    private PlanScreens() {
    }

    /** Runs the main looper until the condition holds (the screens read and write off the main thread). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    static AlertDialog dialog(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    static <T extends View> List<T> views(AlertDialog dialog, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    static void accept(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static long rule(CallLogDatabase db, long id, String name, int category, int priority, int owner) {
        ContentValues values = new ContentValues();
        values.put("rule_id", id);
        values.put("rule_nombre", name);
        values.put("rule_categoria", category);
        values.put("rule_prioridad", priority);
        values.put("rule_direccion", 3);
        values.put("rule_limite", 0);
        values.put("rule_ilimitado", 0);
        values.put("rule_mostrar_consumo", 1);
        values.put("rule_owner", owner);
        return db.insert("rule", values);
    }

    /** Outgoing calls (number, answered ms, ...) at the period's start; the usage of each call rule. */
    public static LongSparseArray<Long> callUsage(Context context, CallLogDatabase db, Object... numbersAndMs) {
        PlanManager calls = PlanManager.create(UsageType.CALL, context, null);
        long[] range = calls.getRange(PlanSettings.get(PlanSettings.getStore(context)));
        for (int i = 0; i < numbersAndMs.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("date", range[0] + i);
            values.put("number", (String) numbersAndMs[i]);
            values.put("direction", 2);
            values.put("duration_answer", (Integer) numbersAndMs[i + 1]);
            db.insert("calls_v2", values);
        }
        return calls.getUsageByRule(range, null);
    }

    static long count(CallLogDatabase db, String table, String selection, String... args) {
        Cursor cursor = db.query(table, null, selection, args, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    static String value(CallLogDatabase db, String table, String column, String selection, String... args) {
        Cursor cursor = db.query(table, new String[]{column}, selection, args, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
