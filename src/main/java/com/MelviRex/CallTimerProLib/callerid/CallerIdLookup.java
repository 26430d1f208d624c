package com.MelviRex.CallTimerProLib.callerid;

import android.content.Context;

import com.MelviRex.CallTimerProLib.Utils.lookup.NumberLookup.LookupException;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;

import obvovio.calltimer.AreaCodeValidator;
import obvovio.calltimer.Numbering.DbNotOpenedException;
import obvovio.calltimer.Numbering.NumberDatabase;

/**
 * Caller ID of a number from the number plan of the user's country, through the app's
 * {@link AreaCodeValidator#lookupNumberInfo}.
 */
public class CallerIdLookup {

    private final Context context;

    private CallerIdLookup(Context context) {
        this.context = context;
    }

    public static CallerIdLookup open(Context context) throws LookupException {
        return new CallerIdLookup(context);
    }

    /**
     * {caller type, city, state, company}; the plan gives a company and a place (the city), not the
     * type (0, unknown) or a state. Null when the plan knows nothing of the number.
     */
    public String[] lookup(String number, CallLogDatabase db) {
        String[] info = AreaCodeValidator.lookupNumberInfo(context, number);
        if (info[0] == null && info[1] == null) {
            return null;
        }
        return new String[]{"0", info[1], null, info[0]};
    }

    private NumberDatabase planDatabase;

    /**
     * A table of the number plan (e.g. its companies, "k"); null when the plan cannot be read (its
     * data and key are hidden and not part of this build).
     */
    public android.database.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                         String groupBy, String orderBy) {
        try {
            if (planDatabase == null) planDatabase = NumberDatabase.getInstance(context);
            return planDatabase.query(table, columns, selection, selectionArgs, groupBy, orderBy);
        } catch (DbNotOpenedException e) {
            return null;
        }
    }

    public void close() {
        if (planDatabase != null) planDatabase.close();
        planDatabase = null;
    }

    public void stop() {
        close();
    }

    public static CallerIdLookup getInstance(Context context) throws DatabaseException {
        return new CallerIdLookup(context);
    }

    /** {caller type} of the number (1 land line), or null when the plan knows nothing of it. */
    public int[] getNumberInfo(String number) {
        String[] info = lookup(number, null);
        return info == null ? null : new int[]{Integer.parseInt(info[0])};
    }
}
