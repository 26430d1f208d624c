package com.MelviRex.CallTimerProLib.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.util.AppHelper;

/**
 * Usage of a plan rule between two times, from the matched logs: calls in started minutes per call
 * of the rule's direction (1 incoming, 2 outgoing, else both), SMS in messages.
 */
public class UsageCalculator {

    public final Context context;
    /** Usage per rule_id, by category, for callers that draw several rules of one kind. */
    public final SparseArray<LongSparseArray<Long>> usageCache = new SparseArray<>();
    /** The kinds by category (ordinal). */
    public final UsageType[] usageTypes = UsageType.values();
    public final SharedPreferences preferences;

    public UsageCalculator(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** 0 when the rule does not exist or the database cannot be read. */
    public long getUsage(long ruleId, int category, long from, long to) {
        CallLogDatabase db = null;
        try {
            db = CallLogDatabase.open(context);
            Cursor rule = db.query("rule", new String[]{"rule_direccion"}, "rule_id=? and rule_categoria=?",
                    new String[]{String.valueOf(ruleId), String.valueOf(category)}, null, null, null);
            int direction;
            try {
                if (!rule.moveToFirst()) {
                    return 0;
                }
                direction = rule.getInt(0);
            } finally {
                rule.close();
            }
            if (category == UsageType.DATA.ordinal()) {
                // Data is the mobile bytes of the data log, whatever the rule's direction.
                Cursor data = db.query("data", new String[]{"sum(bytes)"}, "network=1 and date >= ? and date < ?",
                        new String[]{String.valueOf(from), String.valueOf(to)}, null, null, null);
                try {
                    return data.moveToFirst() ? data.getLong(0) : 0;
                } finally {
                    data.close();
                }
            }
            boolean sms = category == UsageType.SMS.ordinal();
            String sum = sms ? "count(*)" : "sum((duration_answer + 59999) / 60000)";
            String directionColumn = sms ? "type" : "direction";
            String selection = "date >= ? and date < ?" + (direction == 1 || direction == 2 ? " and " + directionColumn + "=" + direction : "");
            Cursor c = db.query(sms ? "sms_v3" : "calls_v2", new String[]{sum}, selection,
                    new String[]{String.valueOf(from), String.valueOf(to)}, null, null, null);
            try {
                return c.moveToFirst() ? c.getLong(0) : 0;
            } finally {
                c.close();
            }
        } catch (DatabaseException e) {
            AppHelper.logException(e);
            return 0;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * A rule's usage as text, {value, unit}. The span is the width in cells of the view that shows
     * it: two cells or less show whole numbers, wider ones two decimals of data. The settings,
     * limit, display order and flag are the callers' context and change nothing.
     */
    public UsageResult calculate(PlanSettings settings, long usage, long limit, boolean unlimited, int category,
                                 int display, int span, boolean flag) {
        UsageType type = usageTypes[category];
        return new UsageResult(type.formatAmount(usage, span > 2 ? 2 : 0), type.getUnitLabel(context, usage));
    }

    public static class UsageResult {
        public final String value;
        public final String unit;

        UsageResult(String value, String unit) {
            this.value = value;
            this.unit = unit;
        }
    }
}
