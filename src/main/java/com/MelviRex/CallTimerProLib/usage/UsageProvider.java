package com.MelviRex.CallTimerProLib.usage;

import android.content.Context;
import android.database.Cursor;

import com.MelviRex.CallTimerProLib.Logs.UsageLog;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged usage of calls (started minutes of answered calls, calls_v2) or SMS (messages,
 * sms_v3) per number.
 */
public class UsageProvider {

    protected final Context context;
    private final UsageType type;

    UsageProvider(Context context, UsageType type) {
        this.context = context;
        this.type = type;
    }

    /** The numbers with the most usage from "from" (inclusive) to "to" (exclusive), most first. */
    public List<UsageLog.UsageEntry> getTopEntries(long from, long to, int count) {
        final List<UsageLog.UsageEntry> entries = new ArrayList<>();
        final boolean sms = type == UsageType.SMS;
        CallLogDatabase db = null;
        try {
            db = CallLogDatabase.open(context);
            final Cursor c = db.query(sms ? "sms_v3" : "calls_v2",
                    new String[]{"number", sms ? "sum(amount)" : "sum((duration_answer + 59999) / 60000)"},
                    "date>=? and date<?", new String[]{String.valueOf(from), String.valueOf(to)},
                    "number", "2 desc", String.valueOf(count));
            try {
                while (c.moveToNext()) {
                    entries.add(new UsageLog.UsageEntry(c.getString(0), c.getLong(1)));
                }
            } finally {
                c.close();
            }
        } catch (DatabaseException e) {
            AppHelper.logException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return entries;
    }
}
