package com.MelviRex.CallTimerProLib.Charts;

import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.MelviRex.CallTimerProLib.Logs.ActLogInterface;
import com.MelviRex.CallTimerProLib.Logs.ChartDataProvider;
import com.MelviRex.CallTimerProLib.Logs.ChartType;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.util.AppHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One page of a log's chart pager: the most used numbers (or apps) of the page's period as a pie,
 * or the usage of each bar of the page as bars.
 */
public class ChartFragment extends Fragment {
    private ActLogInterface actLog;
    private View chart;

    public static ChartFragment newInstance(int page, UsageType type) {
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();
        args.putInt("e_pp", page);
        args.putInt("e_pcat", type.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        actLog = (ActLogInterface) getActivity();
        FrameLayout frame = new FrameLayout(getActivity());
        chart = actLog.getChartType() == ChartType.TOP_USED ? new PieChartView(getActivity()) : new BarGraphView(getActivity());
        frame.addView(chart, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshPage(getArguments().getInt("e_pp"));
        return frame;
    }

    public void refreshPage(int page) {
        if (chart == null) {
            return;
        }
        UsageType type = UsageType.values()[getArguments().getInt("e_pcat")];
        ChartType chartType = actLog.getChartType();
        ChartDataProvider provider = new ChartDataProvider(actLog.getPlan());
        long[][] range = provider.getRange(chartType, page);
        CallLogDatabase db = null;
        try {
            db = CallLogDatabase.open(getActivity());
            if (chartType == ChartType.TOP_USED) {
                // At most ten slices, the most used first.
                List<Long> values = new ArrayList<Long>();
                Cursor c = provider.queryTopUsed(db, type, range);
                try {
                    while (c.moveToNext() && values.size() < PieChartView.colorPairs.length) {
                        values.add(c.getLong(c.getColumnIndexOrThrow("total")));
                    }
                } finally {
                    c.close();
                }
                long[] slices = new long[values.size()];
                for (int i = 0; i < slices.length; i++) {
                    slices[i] = values.get(i);
                }
                ((PieChartView) chart).setValues(slices);
                chart.invalidate();
            } else {
                long[] usage = provider.getUsage(db, type, range);
                Bar[] bars = new Bar[usage.length - 1];
                String[] labels = new String[bars.length];
                for (int i = 1; i < usage.length; i++) {
                    bars[i - 1] = new Bar(usage[i]);
                    labels[i - 1] = chartType == ChartType.DAY ? String.valueOf(dayOfMonth(range[0][i]))
                            : DateUtils.formatDateTime(getActivity(), range[0][i],
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_MONTH);
                }
                ((BarGraphView) chart).setBars(bars, labels);
            }
        } catch (DatabaseException e) {
            AppHelper.logException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private static int dayOfMonth(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
