/*
 * Shows and edits weekly time periods that are kept as rows of the "time_intervals" table. Adding
 * a period runs a chain of dialogs: the menu opens a day picker, onDaySelected opens a start-hour
 * list, and the start choice opens an end-hour list. The end choice writes one row for each chosen
 * day, offset by that day's milliseconds from the start of the week. dayMask, startHour and
 * endHour carry the choices between these callbacks and are saved across recreation. loadPeriods
 * folds rows that share the same hours into one TimePeriod with a day bitmask, and a row's
 * checkbox deletes every row of that period.
 */
package com.MelviRex.CallTimerProLib;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.TimeUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.dialogs.DayPickerDialog;
import com.MelviRex.CallTimerProLib.dialogs.ListDialog;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActTimePeriods extends androidx.appcompat.app.AppCompatActivity implements DayPickerDialog.DayPickerListener,
                                                 ListDialog.ListDialogListener {

    /**
     * Holds the list that loadPeriods returns; the list is replaced as a whole after each insert
     * or delete.
     */
    private PeriodAdapter adapter;
    /**
     * Bit n set means day n was picked in the day dialog; each set bit becomes one inserted row.
     */
    private int dayMask = 0;
    private int startHour = 0;
    /**
     * Exclusive end hour, where 24 is midnight at the end of the day; it is reset to 24 for each
     * new period, so the start list offers 00:00 to 23:00.
     */
    private int endHour = 24;

    /**
     * Set once any row is inserted or deleted, and handed back to the caller by onBackPressed.
     */
    private boolean callSettingsChanged = false;

    /**
     * Builds "HH:00" labels for every hour from start to end inclusive, so the list has end -
     * start + 1 entries and index i stands for hour start + i. For example, (9, 24) gives "09:00"
     * to "24:00", 16 entries. A range outside 0..24, or one where start is after end, throws.
     */
    private static ArrayList<String> buildHourLabels(int start, int end) {
        if (start < 0 || end > 24 || start > end) {
            throw new IllegalArgumentException("Start " + start + " end  " + end);
        }
        int size = end - start;
        ArrayList<String> entries = new ArrayList<String>(size);
        for (int i = 0; i <= size; i++) {
            entries.add(i, String.format("%02d:00", i + start));
        }
        return entries;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_fastscroll_disabled_linearlayout);
        ListView list = (ListView) findViewById(android.R.id.list);
        adapter = new PeriodAdapter(getLayoutInflater(), loadPeriods());
        list.setAdapter(adapter);
        // Restores an add that was in progress, so the dialog callbacks still see the earlier
        // choices after recreation; the adapter is loaded from the database either way.
        if (savedInstanceState != null) {
            dayMask = savedInstanceState.getInt("code");
            startHour = savedInstanceState.getInt("start");
            endHour = savedInstanceState.getInt("end");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CallUtils.showBanner(this, R.id.llListView, R.string.BannerTimePeriods);
    }

    @Override
    public void onStart() {
        super.onStart();
        CallUtils.sendAnalyticsEvent("Excluir periodos", null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("code", dayMask);
        outState.putInt("start", startHour);
        outState.putInt("end", endHour);
    }

    @Override
    public void onBackPressed() {
        // Both the back key and the Up button end here, so the caller gets RESULT_OK with the
        // change flag on either path.
        Intent result = new Intent("a_setcha");
        result.putExtra("extra_call_settings_changed", callSettingsChanged);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_menu, menu);
        menu.findItem(R.id.menu_add).setTitle(R.string.AddTimePeriod);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;
        int menuId = item.getItemId();
        if (menuId == R.id.menu_add) {
            // Resets the shared choices before a new add starts, so picks from an earlier add
            // don't leak into it.
            dayMask = 0;
            startHour = 0;
            endHour = 24;
            DayPickerDialog.newInstance(dayMask).show(getSupportFragmentManager(), "DayPickerDialog");
        } else if (menuId == android.R.id.home) {
            onBackPressed();
        } else {
            bResult = super.onOptionsItemSelected(item);
        }
        return bResult;
    }

    @Override
    public final void onListDialogItemClick(int buttonId, int index) {
        // The start dialog is built from hour 0, so the index is the hour itself.
        if (buttonId == R.id.action_select_start_time) {
            startHour = index;
            // End choices begin one hour after the start, so an end can never equal or precede it.
            ListDialog startDialog = ListDialog
                    .newInstance(R.string.EndTime, R.id.action_select_end_time,
                            buildHourLabels(startHour + 1, 24));
            startDialog.show(getSupportFragmentManager(), "EndTimeDialog");
        } else if (buttonId == R.id.action_select_end_time) {
            // The flag is set before the write is tried, so it stays set even if the insert fails.
            callSettingsChanged = true;
            // The end list starts at startHour + 1, hence the + 1: with start 9, index 8 is the
            // label "18:00" and endHour becomes 18.
            endHour = startHour + index + 1;
            CallLogDatabase db = null;
            try {
                db = CallLogDatabase.open(this);
                List<ContentValues> values = new ArrayList<ContentValues>();
                // Each set bit yields one row measured from the start of the week. Day 2 with
                // 09:00-18:00 stores start 2*86400000 + 9*3600000 = 205200000 and end 237600000.
                // An end hour of 24 lands exactly on the next day's start.
                for (int day = 0; day < 7; day++) {
                    if ((1 << day & dayMask) != 0) {
                        long dayMillis = 86400000L * day;
                        String start = String.valueOf(startHour * 60 * 60 * 1000L + dayMillis);
                        String end = String.valueOf(dayMillis + endHour * 60 * 60 * 1000L);
                        ContentValues value = new ContentValues();
                        value.put("group_name", "1");
                        value.put("start", start);
                        value.put("end", end);
                        values.add(value);
                    }
                }
                db.insertAll("time_intervals", values, 5);

                // Re-reads the table instead of patching the list, so the new rows merge with
                // existing periods that have the same hours.
                List<TimePeriod> periods = loadPeriods();
                adapter.periods = periods;
                adapter.notifyDataSetChanged();
            } catch (DatabaseException dbe) {
                AppHelper.getInstance(this);
                AppHelper.logException(dbe);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    @Override
    public final void onDaySelected(int days) {
        dayMask = days;
        ListDialog startDialog = ListDialog
                .newInstance(R.string.StartTime, R.id.action_select_start_time,
                        buildHourLabels(0, endHour - 1));
        startDialog.show(getSupportFragmentManager(), "StartTimeDialog");
    }

    /**
     * Reads every row and builds a TimePeriod from it. When a period with the same hours is
     * already in the list, the row's day is added to that period instead, and the list keeps
     * first-seen order. On a null cursor or a database error it returns what was collected so far,
     * which may be an empty list.
     */
    private List<TimePeriod> loadPeriods() {
        CallLogDatabase db = null;
        List<TimePeriod> periods = new ArrayList<TimePeriod>();
        try {
            db = CallLogDatabase.open(this);
            final Cursor timeIntervals =
                    db.query("time_intervals", null, null, null, null, null, null);
            if (timeIntervals != null) {
                try {
                    if (timeIntervals.moveToFirst()) {
                        int startIndex = timeIntervals.getColumnIndexOrThrow("start");
                        int endIndex = timeIntervals.getColumnIndexOrThrow("end");
                        do {
                            long start = timeIntervals.getLong(startIndex);
                            long end = timeIntervals.getLong(endIndex);
                            TimePeriod period = new TimePeriod(start, end);
                            int index = periods.indexOf(period);
                            if (index == -1) {
                                periods.add(period);
                            } else {
                                // indexOf relies on TimePeriod.equals, which matches on hours
                                // only.
                                periods.get(index).addRange(start, end);
                            }
                        } while (timeIntervals.moveToNext());
                    }
                } finally {
                    // The cursor is closed in its own finally, before the outer finally closes the
                    // database.
                    timeIntervals.close();
                }
            }
        } catch (DatabaseException dbe) {
            AppHelper.getInstance(this);
            AppHelper.logException(dbe);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return periods;
    }

    /**
     * Adapter over the merged periods. The row and its checkbox share one click listener, and the
     * checkbox tag holds the row position.
     */
    private final class PeriodAdapter extends BaseAdapter implements View.OnClickListener {

        List<TimePeriod> periods;
        LayoutInflater inflater;

        PeriodAdapter(LayoutInflater inflater, List<TimePeriod> periods) {
            this.periods = periods;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return periods.size();
        }

        private TimePeriod getPeriod(int pos) {
            return periods.get(pos);
        }

        @Override
        public Object getItem(int pos) {
            return getPeriod(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RowHolder holder;
            if (view == null) {
                // A new row gets its holder and listeners once; a recycled row reuses them and
                // only has its text and position rebound.
                view = inflater.inflate(R.layout.row_complex_light_v, parent, false);
                holder = new RowHolder();
                holder.title = (TextView) view.findViewById(R.id.tvText1);
                holder.subtitle = (TextView) view.findViewById(R.id.tvText2);
                holder.checkBox = view.findViewById(R.id.cb);
                holder.checkBox.setOnClickListener(this);

                view.setTag(holder);
                view.setOnClickListener(this);
                view.setBackgroundResource(R.drawable.background_states);
            } else {
                holder = (RowHolder) view.getTag();
            }
            TimePeriod period = getPeriod(position);
            holder.title.setText(period.getDaysText());
            holder.subtitle.setText(period.getTimeText());
            // Refreshed on every bind because recycled rows move between positions.
            holder.checkBox.setTag(position);
            return view;
        }

        @Override
        public final void onClick(View view) {
            // Only the checkbox deletes; a click on the row itself does nothing here.
            if (view.getId() == R.id.cb) {
                TimePeriod period = getPeriod((Integer) view.getTag());
                int dayMask = period.dayMask;
                long start = period.startMillis;
                long end = period.endMillis;
                CallLogDatabase db = null;
                try {
                    db = CallLogDatabase.open(ActTimePeriods.this);
                    // Rows are matched on group, start and end exactly as the insert loop writes
                    // them.
                    String whereClause = String.format("%s=? and %s=? and %s=?", "group_name",
                            "start", "end");
                    // Rebuilds each day's stored values from the time-of-day hours: day 2 with
                    // 09:00-18:00 deletes the row with start 205200000 and end 237600000.
                    for (int day = 0; day < 7; day++) {
                        if ((1 << day & dayMask) != 0) {
                            callSettingsChanged = true;
                            long dayMillis = 86400000L * day;
                            db.delete("time_intervals", whereClause,
                                    new String[]{"1", String.valueOf(start + dayMillis),
                                                 String.valueOf(dayMillis + end)});
                        }
                    }
                    // Reloads from the database so the list shows what is left.
                    periods = loadPeriods();
                    notifyDataSetChanged();
                } catch (DatabaseException dbe) {
                    AppHelper.getInstance(ActTimePeriods.this);
                    AppHelper.logException(dbe);
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }

        private final class RowHolder {

            TextView title;
            TextView subtitle;
            View checkBox;
        }
    }

    /**
     * One set of hours together with the days it applies to. startMillis and endMillis are
     * milliseconds into a day, and endMillis is never 0.
     */
    private final class TimePeriod {

        long startMillis;
        long endMillis;
        int dayMask = 0;

        TimePeriod(long start, long end) {
            // Reduces stored week offsets to a time of day. End 259200000 (day 2 up to 24:00) is 0
            // after the modulo, so it becomes 86400000 and reads as 24:00.
            startMillis = start % 86400000L;
            endMillis = end % 86400000L;
            if (endMillis == 0) {
                endMillis = 86400000L;
            }
            addRange(start, end);
        }

        // Marks the weekday in which the middle of the range falls
        final void addRange(long start, long end) {
            // With start 172800000 and end 259200000, the midpoint 216000000 divides down to 2, so
            // bit 2 is set. Using the midpoint keeps an end on the next day's boundary from
            // counting as the next day.
            dayMask |= 1 << (int) ((start + end) / 2L / 86400000L);
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof TimePeriod) {
                TimePeriod other = (TimePeriod) o;
                return other.startMillis == startMillis && other.endMillis == endMillis;
            }
            return false;
        }

        final String getDaysText() {
            return TimeUtils.formatDayMask(ActTimePeriods.this, dayMask);
        }

        final String getTimeText() {
            // Gives whole hours only, since periods are created on hour boundaries; an end of
            // 86400000 gives 24.
            long start = startMillis / 60 / 60 / 1000L;
            long end = endMillis / 60 / 60 / 1000L;
            end = end == 0 ? 24 : end;
            return String.format(Locale.US, "%02d:00 - %02d:00", start, end);
        }

        @Override
        public final String toString() {
            return getDaysText() + " " + getTimeText();
        }
    }
}
