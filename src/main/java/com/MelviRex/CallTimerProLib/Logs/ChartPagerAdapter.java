package com.MelviRex.CallTimerProLib.Logs;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.MelviRex.CallTimerProLib.Charts.ChartFragment;
import com.MelviRex.CallTimerProLib.usage.UsageType;

import java.lang.ref.WeakReference;

/**
 * The chart pages of a log: 100 pages, the last one (99) holding now. The pages made so far are
 * kept weakly by position so that the log can refresh them.
 */
public class ChartPagerAdapter extends FragmentStatePagerAdapter {
    final SparseArray<WeakReference<Fragment>> fragments = new SparseArray<WeakReference<Fragment>>();
    final String tag;
    private final Context context;
    private final ChartDataProvider rangeProvider;
    private final UsageType type;

    public ChartPagerAdapter(Context context, ChartDataProvider rangeProvider, UsageType type) {
        super(((FragmentActivity) context).getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.rangeProvider = rangeProvider;
        this.type = type;
        tag = "ChartPagerAdapter " + type.getName();
    }

    @Override
    public Fragment getItem(int position) {
        return ChartFragment.newInstance(position, type);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, new WeakReference<Fragment>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return 100;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        long[][] range = rangeProvider.getRange(((ActLogInterface) context).getChartType(), position);
        return DateUtils.formatDateRange(context, range[0][0], range[1][0] - 1,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
