package com.MelviRex.CallTimerProLib.Logs;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;

/**
 * The records of a log page, the newest first: number (or app), date and amount of each.
 */
public class LogAdapter extends CursorAdapter {
    final FragLog log;
    private int page = -1;

    public LogAdapter(FragLog log) {
        super(log.getActivity(), null, 0);
        this.log = log;
    }

    /**
     * Shows the records of the page, read again each time: after a swipe, a changed setting or
     * plan, or (force) a record the log itself added or deleted.
     */
    public void setPage(int page, boolean force) {
        this.page = page;
        refresh();
    }

    public void refresh() {
        if (log.db == null || page < 0) {
            return;
        }
        changeCursor(query(log.rangeProvider.getRange(log.actLog.getChartType(), page)));
    }

    Cursor query(long[][] range) {
        UsageType type = log.getLogType();
        return log.db.query(log.getTableName(), new String[]{"date as _id", "date", ChartDataProvider.getKey(type) + " as key",
                        ChartDataProvider.getAmount(type) + " as total"},
                "date between ? and ?", new String[]{String.valueOf(range[0][0]), String.valueOf(range[1][0])},
                null, "date desc", null);
    }

    /** The record's date, its key in the log table. */
    public long getDate(int position) {
        return ((Cursor) getItem(position)).getLong(0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_complex_light_divider_no, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
        // A data record's key is its network: 1 mobile, 2 Wi-Fi.
        if (log.getLogType() == UsageType.DATA) {
            key = context.getString("1".equals(key) ? R.string.Mobile : R.string.WiFi);
        }
        ((TextView) view.findViewById(R.id.tvText1)).setText(key);
        ((TextView) view.findViewById(R.id.tvText2)).setText(describe(context, cursor));
    }

    String describe(Context context, Cursor cursor) {
        long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
        return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                + "  " + amount(context, cursor);
    }

    final String amount(Context context, Cursor cursor) {
        UsageType type = log.getLogType();
        long total = cursor.getLong(cursor.getColumnIndexOrThrow("total"));
        return type.formatAmount(total, 1) + " " + type.getUnitLabel(context, total);
    }
}
