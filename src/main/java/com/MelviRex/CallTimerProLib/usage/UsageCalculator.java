package com.MelviRex.CallTimerProLib.usage;

import android.content.Context;
import android.database.Cursor;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.util.AppHelper;

/**
 * Usage of a plan rule between two times, from the matched logs: calls in started minutes per call
 * of the rule's direction (1 incoming, 2 outgoing, else both), SMS in messages.
 */
public class UsageCalculator {

    final Context context;

    public UsageCalculator(Context context) {
        this.context = context;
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
}
