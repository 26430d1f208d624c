package com.MelviRex.CallTimerProLib.Logs;

import android.content.Context;
import android.database.Cursor;

/**
 * The numbers (or apps) of a billing period with their summed usage, the most used first.
 */
public class TopUsedLogAdapter extends LogAdapter {

    public TopUsedLogAdapter(FragLog log) {
        super(log);
    }

    @Override
    Cursor query(long[][] range) {
        return log.rangeProvider.queryTopUsed(log.db, log.getLogType(), range);
    }

    @Override
    String describe(Context context, Cursor cursor) {
        return amount(context, cursor);
    }
}
