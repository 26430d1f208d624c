/*
 * Supplies ViewPager pages, one per DataUsage added with addPlan, each showing a progress bar and
 * usage texts. Position 1 is laid out as a hotspot page and every other position as a carrier plan
 * page. Plans have to be added before the pager reads getCount; UsageAdapter adds its plan and
 * then its live hotspot usage before calling setAdapter. Each page view is itself the key object,
 * which is why isViewFromObject compares by identity and destroyItem removes that same view.
 */
package obvovio.calltimer.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.gary.NoTePases.R;

import java.util.ArrayList;

import obvovio.calltimer.models.DataUsage;

public class ChartPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<DataUsage> plans;

    public ChartPagerAdapter(Context context) {
        this.context = context;
        plans = new ArrayList<>();
    }

    private String getCarrierName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }

    public void addPlan(DataUsage usage) {
        plans.add(usage);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        DataUsage plan = plans.get(position);
        View v = LayoutInflater.from(context).inflate(R.layout.item_usage_chart, container, false);

        TextView topTopText = (TextView) v.findViewById(R.id.top_top);
        TextView topBottomText = (TextView) v.findViewById(R.id.top_bottom);
        TextView topCenterText = (TextView) v.findViewById(R.id.top_center);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        TextView centerText = (TextView) v.findViewById(R.id.center);
        TextView bottomText = (TextView) v.findViewById(R.id.bottom);

        // Page 1 shows a fixed hotspot title with percentage and total and no carrier name. The
        // other pages show the carrier name. For an unlimited plan they put the total in the
        // centre at 32sp with the unlimited label below at 14sp; otherwise they show percentage
        // and total.
        if (position == 1) {
            topCenterText.setText(R.string.item_chart_hotspot_title);
            centerText.setText(plan.getPercentageFormatted());
            bottomText.setText(plan.getTotalDataUsageFormatted());
        } else {
            topTopText.setText(R.string.used);
            String carrierName = getCarrierName();
            topBottomText.setText(carrierName == null ? "" : carrierName);
            if (plan.isUnlimited()) {
                centerText.setText(plan.getTotalDataUsageFormatted());
                centerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);

                bottomText.setText(context.getString(R.string.frag_plan_data_unlimited));
                bottomText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                centerText.setText(plan.getPercentageFormatted());
                bottomText.setText(plan.getTotalDataUsageFormatted());
            }
        }

        // The bar restarts from 0 each time this page is created.
        animateProgress(progressBar, plan.getProgress());

        container.addView(v);
        return v;
    }

    private void animateProgress(ProgressBar bar, int endPoint) {
        // Animates the bar's progress property from 0 to endPoint over 1500 ms, slowing as it
        // nears the end.
        ObjectAnimator animation = ObjectAnimator.ofInt (bar, "progress", 0, endPoint);
        animation.setDuration (1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
