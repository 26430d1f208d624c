/*
 * Builds the main usage list: position 0 is a header summarising the data plan, followed by one
 * row per FreeAppsGroup and then one row per AppUsage. The constructor records whether hotspot
 * tracking is on and, if so, builds a live hotspot DataUsage. getItemViewType picks the header
 * kind from that flag, the ad-free status and call or SMS tracking. onCreateViewHolder inflates a
 * layout per type, and onBindViewHolder fills each row according to its holder class. Group rows
 * host two nested RecyclerViews, both given the group's free-apps list.
 */
package obvovio.calltimer.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gary.NoTePases.R;
import com.google.android.material.tabs.TabLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;

import obvovio.calltimer.AdFreeChecker;
import obvovio.calltimer.activities.LearnMoreActivity;
import obvovio.calltimer.hangup.PlanUsageTracker;
import obvovio.calltimer.models.AppUsage;
import obvovio.calltimer.models.CallUsage;
import obvovio.calltimer.models.DataUsage;
import obvovio.calltimer.models.FreeAppsGroup;
import obvovio.calltimer.models.HotspotUsage;
import obvovio.calltimer.models.SmsUsage;

public class UsageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and mapped to layouts in onCreateViewHolder; any
     * code not matched there gets the plain progress header.
     */
    private static final int ITEM_VIEW_TYPE_PROGRESS = 0;
    private static final int ITEM_VIEW_TYPE_APP = 1;
    private static final int ITEM_VIEW_TYPE_GROUP = 2;
    private static final int ITEM_VIEW_TYPE_CHART = 3;
    private static final int ITEM_VIEW_TYPE_FULL_PROGRESS = 4;

    private Context context;
    private DataUsage plan;
    /**
     * Hotspot usage shown on the second chart page. It is set only when monitoring is true, and
     * the chart header is chosen only then, so it is not read while null.
     */
    private DataUsage liveUsage;
    /**
     * Tracker consulted for plan status text, tracking flags and current call, SMS and hotspot
     * usage.
     */
    private PlanUsageTracker usageSource;
    private ArrayList<FreeAppsGroup> groups;
    private ArrayList<AppUsage> appUsages;
    private DecimalFormat formatter;
    /**
     * Taken once in the constructor, so it fixes the header type for this adapter's lifetime even
     * if tracking changes later.
     */
    private boolean monitoring;

    public UsageAdapter(Context context, DataUsage plan, ArrayList<FreeAppsGroup> groups, ArrayList<AppUsage> appUsages, PlanUsageTracker usageSource, boolean showZeroUsage) {
        this.context = context;
        this.groups = groups;
        this.plan = plan;
        this.appUsages = appUsages;

        formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);

        this.usageSource = usageSource;

        // get the instantaneous hotspot information in plan form
        monitoring = usageSource.isHotspotTrackingOn();
        // With showZeroUsage the chart starts from a zero usage instead of the device's current
        // hotspot figures. The last three DataUsage arguments follow the progress, percentage and
        // total order used in the else branch.
        if (monitoring) {
            if (showZeroUsage) {
                liveUsage = new DataUsage(false, 0, 0, 0);
            } else {
                HotspotUsage usage = usageSource.getDeviceUsage();
                liveUsage = new DataUsage(false, usage.getProgress(), usage.getPercentage(), usage.getTotalDataUsage());
            }
        }
    }

    @Override
    public int getItemCount() {
        // Group and app rows appear only when there is at least one app usage; otherwise only the
        // header shows, even if groups exist. For example, 2 groups and 3 apps give 6 rows: the
        // header at 0, groups at 1 and 2, and apps at 3 to 5.
        if (appUsages.size() > 0) {
            return 1 + groups.size() + appUsages.size();
        } else {
            return 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header choice is ordered. Hotspot monitoring wins and shows the chart pager.
        // Otherwise an ad-free user with call or SMS tracking gets the full header with call and
        // SMS bars, and everyone else gets the data-only header.
        if (position == 0) {
            if (monitoring) {
                return ITEM_VIEW_TYPE_CHART;

            } else if (AdFreeChecker.isAdFree()
                    && (usageSource.isCallTrackingActive(context) || usageSource.isSmsTrackingOn())) {
                return ITEM_VIEW_TYPE_FULL_PROGRESS;

            } else {
                return ITEM_VIEW_TYPE_PROGRESS;
            }
        } else if (position <= groups.size()) {
            return ITEM_VIEW_TYPE_GROUP;
        } else {
            return ITEM_VIEW_TYPE_APP;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows are dispatched on the holder's class, which onCreateViewHolder chose from the view
        // type. A holder not matched by the earlier branches falls to the last one and is treated
        // as an app row.
        if (holder instanceof FullProgressHolder) {
            FullProgressHolder pHolder = (FullProgressHolder) holder;

            pHolder.billDate.setText(usageSource.getPlanStatusText());
            pHolder.topText.setText(getCarrierName());

            // An unlimited plan shows total usage as the large centre text at 32sp with the
            // unlimited label below at 14sp. A capped plan shows the percentage in the centre and
            // the total below.
            if (plan.isUnlimited()) {
                pHolder.centerText.setText(plan.getTotalDataUsageFormatted());
                pHolder.centerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);

                pHolder.bottomText.setText(context.getString(R.string.frag_plan_data_unlimited));
                pHolder.bottomText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                pHolder.centerText.setText(plan.getPercentageFormatted());
                pHolder.bottomText.setText(plan.getTotalDataUsageFormatted());
            }

            // Without ad-free status, each tracked section shows placeholder text and a full bar,
            // and tapping it opens LearnMoreActivity; untracked sections are hidden.
            if (!AdFreeChecker.isAdFree()) {
                if (usageSource.isCallTrackingOn()) {
                    pHolder.callTopText.setText("- %");
                    pHolder.callBottomText.setText("- / -");
                    animateProgress(pHolder.callProgress, 100);
                    pHolder.callContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, LearnMoreActivity.class);
                            context.startActivity(intent);
                        }
                    });
                } else {
                    pHolder.callContainer.setVisibility(View.GONE);
                }
                if (usageSource.isSmsTrackingOn()) {
                    pHolder.smsTopText.setText("- %");
                    pHolder.smsBottomText.setText("- / -");
                    animateProgress(pHolder.smsProgress, 100);
                    pHolder.smsContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, LearnMoreActivity.class);
                            context.startActivity(intent);
                        }
                    });
                } else {
                    pHolder.smsContainer.setVisibility(View.GONE);
                }
            } else {
                // For ad-free users each section is made visible or hidden on every bind. When
                // visible, it takes its percentage, usage text and bar value from the tracker's
                // current CallUsage or SmsUsage.
                if (usageSource.isCallTrackingActive(context)) {
                    pHolder.callContainer.setVisibility(View.VISIBLE);
                    CallUsage callUsage = usageSource.getCallUsage();
                    pHolder.callTopText.setText(callUsage.getPercentageFormatted());
                    pHolder.callBottomText.setText(callUsage.getUsageFormatted());
                    animateProgress(pHolder.callProgress, callUsage.getProgress());
                } else {
                    pHolder.callContainer.setVisibility(View.GONE);
                }
                if (usageSource.isSmsTrackingOn()) {
                    pHolder.smsContainer.setVisibility(View.VISIBLE);
                    SmsUsage smsUsage = usageSource.getSmsUsage();
                    pHolder.smsTopText.setText(smsUsage.getPercentageFormatted());
                    pHolder.smsBottomText.setText(smsUsage.getUsageFormatted());
                    animateProgress(pHolder.smsProgress, smsUsage.getProgress());
                } else {
                    pHolder.smsContainer.setVisibility(View.GONE);
                }
            }

            // The main data bar animates from 0 to the plan's progress on every bind.
            animateProgress(pHolder.progressBar, plan.getProgress());
        } else if (holder instanceof ProgressHolder) {
            ProgressHolder pHolder = (ProgressHolder) holder;

            pHolder.billDate.setText(usageSource.getPlanStatusText());
            pHolder.topText.setText(getCarrierName());

            if (plan.isUnlimited()) {
                pHolder.centerText.setText(plan.getTotalDataUsageFormatted());
                pHolder.centerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);

                pHolder.bottomText.setText(context.getString(R.string.frag_plan_data_unlimited));
                pHolder.bottomText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                pHolder.centerText.setText(plan.getPercentageFormatted());
                pHolder.bottomText.setText(plan.getTotalDataUsageFormatted());
            }

            animateProgress(pHolder.progressBar, plan.getProgress());
        } else if (holder instanceof ChartHolder) {
            ChartHolder chartHolder = (ChartHolder) holder;
            chartHolder.billDate.setText(usageSource.getPlanStatusText());
            // A new pager adapter is built on each bind. The plan goes in at index 0 and liveUsage
            // at index 1, which ChartPagerAdapter lays out as the hotspot page.
            ChartPagerAdapter pagerAdapter = new ChartPagerAdapter(context);

            pagerAdapter.addPlan(plan);
            pagerAdapter.addPlan(liveUsage);

            chartHolder.pager.setAdapter(pagerAdapter);
            // Links the tabs to the pager, refreshing them when the pager's adapter changes, then
            // opens on the hotspot page at index 1.
            chartHolder.tabs.setupWithViewPager(chartHolder.pager, true);
            chartHolder.pager.setCurrentItem(1);
        } else if (holder instanceof GroupUsageHolder) {
            // Position 1 is the first group, so the groups index is position minus 1.
            FreeAppsGroup group = groups.get(position - 1);
            final AppIconsAdapter iconAdapter = new AppIconsAdapter(context, group.getFreeAppsList());
            final AppUsageAdapter usageAdapter = new AppUsageAdapter(context, group.getFreeAppsList());

            GroupUsageHolder gHolder = (GroupUsageHolder) holder;
            // Icons go in a two-column grid and the per-app usage in a single-column list, both
            // built from the same free-apps list.
            gHolder.iconList.setLayoutManager(new GridLayoutManager(context, 2));
            gHolder.iconList.setHasFixedSize(true);
            gHolder.iconList.setAdapter(iconAdapter);

            gHolder.appList.setLayoutManager(new LinearLayoutManager(context));
            gHolder.appList.setHasFixedSize(true);
            gHolder.appList.setAdapter(usageAdapter);

            gHolder.limitText.setText(group.getDataLimitFormated(context));
            gHolder.usageText.setText(group.getGroupUsageFormatted());
            gHolder.totalUsageText.setText(group.getTotalGroupUsageFormatted());
        } else {
            // App rows start after the header and all group rows; for example, with 2 groups,
            // position 4 maps to appUsages index 4 - 2 - 1 = 1.
            int relativePos = position - groups.size() - 1;
            AppUsage curApp = appUsages.get(relativePos);

            AppUsageHolder aHolder = (AppUsageHolder) holder;
            aHolder.icon.setImageDrawable(appUsages.get(relativePos).getIcon());
            aHolder.appName.setText(appUsages.get(relativePos).getAppName());
            aHolder.usage.setText(curApp.getTotalDataUsageFormatted());
            aHolder.usageUp.setText(curApp.getUpDataUsageFormatted());
            aHolder.usageDown.setText(curApp.getDownDataUsageFormatted());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder holder;

        // Each type gets its own layout and matching holder class, and that class is what
        // onBindViewHolder branches on.
        if (viewType == ITEM_VIEW_TYPE_APP) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usage_list_app, parent, false);
            holder = new AppUsageHolder(v);
        } else if (viewType == ITEM_VIEW_TYPE_GROUP) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usage_list_group, parent, false);
            holder = new GroupUsageHolder(v);
        } else if (viewType == ITEM_VIEW_TYPE_CHART) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usage_chart_pager, parent, false);
            holder = new ChartHolder(v);
        } else if (viewType == ITEM_VIEW_TYPE_FULL_PROGRESS) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_progress_full, parent, false);
            holder = new FullProgressHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_progress, parent, false);
            holder = new ProgressHolder(v);
        }

        return holder;
    }

    /**
     * Runs the bar's progress from 0 to endPoint over 1500 ms with a decelerating curve; the same
     * helper drives the data, call and SMS bars.
     */
    private void animateProgress(ProgressBar bar, int endPoint) {
        ObjectAnimator animation = ObjectAnimator.ofInt (bar, "progress", 0, endPoint);
        animation.setDuration (1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * Reads the network operator name from TelephonyManager and returns an empty string in place
     * of null, so setText always receives text.
     */
    private String getCarrierName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = tm.getNetworkOperatorName();
        return carrierName == null ? "" : carrierName;
    }

    class ProgressHolder extends RecyclerView.ViewHolder {
        TextView billDate;
        ProgressBar progressBar;
        TextView topText;
        TextView centerText;
        TextView bottomText;

        public ProgressHolder(View itemView) {
            super(itemView);

            billDate = (TextView) itemView.findViewById(R.id.bill_date);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            // The carrier name is written into the view with id top_bottom, the same view
            // ChartPagerAdapter uses for it.
            topText = (TextView) itemView.findViewById(R.id.top_bottom);
            centerText = (TextView) itemView.findViewById(R.id.center);
            bottomText = (TextView) itemView.findViewById(R.id.bottom);
        }
    }

    /** Shows call and sms progress as well */
    class FullProgressHolder extends RecyclerView.ViewHolder {
        TextView billDate;
        ProgressBar progressBar;
        TextView topText;
        TextView centerText;
        TextView bottomText;

        /**
         * Call and SMS sections are whole containers, so onBindViewHolder can hide either one with
         * GONE when its tracking is off.
         */
        ConstraintLayout callContainer;
        ProgressBar callProgress;
        TextView callTopText;
        TextView callBottomText;

        ConstraintLayout smsContainer;
        ProgressBar smsProgress;
        TextView smsTopText;
        TextView smsBottomText;

        public FullProgressHolder(View itemView) {
            super(itemView);

            billDate = (TextView) itemView.findViewById(R.id.bill_date);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            topText = (TextView) itemView.findViewById(R.id.top_bottom);
            centerText = (TextView) itemView.findViewById(R.id.center);
            bottomText = (TextView) itemView.findViewById(R.id.bottom);

            callContainer = (ConstraintLayout) itemView.findViewById(R.id.call_usage_container);
            callProgress = (ProgressBar) itemView.findViewById(R.id.call_usage_progressbar);
            callTopText = (TextView) itemView.findViewById(R.id.call_usage_top_text);
            callBottomText = (TextView) itemView.findViewById(R.id.call_usage_bottom_text);

            smsContainer = (ConstraintLayout) itemView.findViewById(R.id.sms_usage_container);
            smsProgress = (ProgressBar) itemView.findViewById(R.id.sms_usage_progressbar);
            smsTopText = (TextView) itemView.findViewById(R.id.sms_usage_top_text);
            smsBottomText = (TextView) itemView.findViewById(R.id.sms_usage_bottom_text);
        }
    }

    class AppUsageHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView appName;
        TextView usage;
        TextView usageUp;
        TextView usageDown;

        public AppUsageHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.item_icon);
            appName = (TextView) itemView.findViewById(R.id.item_app_name);
            usage = (TextView) itemView.findViewById(R.id.item_data_usage);
            usageUp = (TextView) itemView.findViewById(R.id.item_data_usage_up);
            usageDown = (TextView) itemView.findViewById(R.id.item_data_usage_dn);
        }
    }

    class GroupUsageHolder extends RecyclerView.ViewHolder {
        /**
         * Nested lists for the group's app icons and per-app usage; their layout managers and
         * adapters are set on each bind.
         */
        RecyclerView iconList;
        RecyclerView appList;
        TextView limitText;
        TextView usageText;
        TextView totalUsageText;

        public GroupUsageHolder(View itemView) {
            super(itemView);

            iconList = (RecyclerView) itemView.findViewById(R.id.recyclerview_icons);
            appList = (RecyclerView) itemView.findViewById(R.id.recyclerview_apps);
            limitText = (TextView) itemView.findViewById(R.id.textview_limit);
            usageText = (TextView) itemView.findViewById(R.id.textview_usage);
            totalUsageText = (TextView) itemView.findViewById(R.id.textview_total_usage);
        }
    }

    class ChartHolder extends RecyclerView.ViewHolder {
        TextView billDate;
        /**
         * Pager holding the plan and hotspot pages, plus the tabs tied to it in onBindViewHolder.
         */
        ViewPager pager;
        TabLayout tabs;

        public ChartHolder(View itemView) {
            super(itemView);

            billDate = (TextView) itemView.findViewById(R.id.bill_date);
            pager = (ViewPager) itemView.findViewById(R.id.view_pager);
            tabs = (TabLayout) itemView.findViewById(R.id.dots);
        }
    }
}
