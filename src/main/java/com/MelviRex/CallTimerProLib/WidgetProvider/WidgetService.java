/*
 * Rebuilds home-screen widgets on a worker thread. For each widget id in the intent, it reads that
 * widget's entries from table "c" and draws one row per entry, up to the provider's level. Entry
 * 1000 becomes a calendar row, other entries become rule usage rows, and footers go between rows.
 * Each row gets a click broadcast aimed at the provider. The provider class named in the intent is
 * instantiated by reflection to get its level and span. One database handle and one
 * UsageCalculator serve all widget ids, so per-category usage is computed at most once per intent.
 */
package com.MelviRex.CallTimerProLib.WidgetProvider;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.collection.LongSparseArray;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.TimeUtils;
import com.MelviRex.CallTimerProLib.WidgetProvider.layout.WidgetRenderer;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.usage.PlanManager;
import com.MelviRex.CallTimerProLib.usage.UsageCalculator;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.util.Locale;

public class WidgetService extends IntentService {

    private AppHelper appHelper;

    public WidgetService() {
        super("WidgetService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If the process dies while onHandleIntent is running, the system delivers the same intent
        // again.
        setIntentRedelivery(true);
        appHelper=AppHelper.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent carries the widget ids to redraw and the fully qualified name of the provider
        // class.
        final int[] allWidgetIds = intent.getIntArrayExtra("e_ap_wi_ids");
        final String widgetProviderClass = intent.getStringExtra("e_wi_cl");
        final Class<?> providerClass;
        final WidgetProviderBase provider;
        // Needs a public no-argument constructor. Any failure, including a class that is not a
        // WidgetProviderBase, is logged and the whole intent is dropped.
        try {
            providerClass = Class.forName(widgetProviderClass);
            provider = (WidgetProviderBase) providerClass.newInstance();
        } catch (Exception e) {
            CallUtils.log(AppHelper.describe(e));
            return;
        }

        // The level caps how many entries are drawn for each widget.
        final int widgetViewLevel = provider.getLevel();

        final SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(this);
        final PlanSettings planSettings = PlanSettings.fromPreferences(PlanSettings.getStore(this));

        // Read from the default preferences, with 0 when unset, and passed to every calculate
        // call.
        final int mobileplanId = cfg.getInt("k_usa_dis_ord", 0);
        CallLogDatabase dbHelper = null;
        try {
            dbHelper = CallLogDatabase.getInstance(this);
            final WidgetRenderer widgetRenderer = WidgetProviderBase.createRenderer(this);
            // A single calculator is shared across all widget ids, so its usageCache carries over
            // from one widget to the next.
            final UsageCalculator calculator = new UsageCalculator(this);
            for(final int widgetId : allWidgetIds) {
                // Selects this widget's entries, ordered by d descending and then a ascending.
                // When there are more entries than the level allows, only the first ones in this
                // order are drawn.
                final Cursor data = dbHelper.query("c", null, "b=?",
                        new String[]{String.valueOf(widgetId)}, null,
                        String.format(Locale.US, "%s desc, %s asc",
                                "d", "a"), null);
                if (data == null)
                    continue;
                try {
                    // A widget with no stored entries is left as it is, and every widget id with
                    // its entry count and latest d is dumped for diagnosis.
                    if (!data.moveToFirst()) {
                        new StringBuilder("No se encontr\u00f3 widgetId= ").append(widgetId).append(" en nuestra BD");
                        final Cursor widgetsIds = dbHelper.query("c", new String[]{
                                        "b wdt_id", "count(*) as count",
                                        "d wdt_date"}, null, null, "b",
                                "d desc", null);
                        if (widgetsIds != null)
                            try {
                                AppHelper.dumpCursor(widgetsIds);
                            } finally {
                                widgetsIds.close();
                            }
                    } else {
                        // Column "c" of this table holds the rule id that each entry displays.
                        final int rule_id_column_index = data.getColumnIndexOrThrow("c");
                        final RemoteViews views = new RemoteViews(this.getPackageName(), widgetRenderer.getWidgetLayout());
                        // The container is cleared so that rebuilt rows replace the old ones
                        // instead of adding to them.
                        views.removeAllViews(R.id.llWidgetContainer);
                        do {
                            // With level 2 and three entries, positions 0 and 1 are drawn, then
                            // position 2 logs and stops the loop. The rows already drawn are still
                            // pushed to the widget.
                            if (data.getPosition() >= widgetViewLevel) {
                                CallUtils.log("---Error al actualizar widget, tama\u00f1o de widget=" + widgetViewLevel + " y cursor="
                                        + data.getCount() + "---\n" + AppHelper.dumpCursor(data));
                                break;
                            }
                            final int ruleId = data.getInt(rule_id_column_index);
                            // Rule id 1000 stands for the calendar entry
                            if (ruleId == 1000) {
                                final RemoteViews remoteViews = new RemoteViews(this.getPackageName(), widgetRenderer.getRowLayout());
                                views.addView(R.id.llWidgetContainer, remoteViews);
                                // Period type 0 shows the not-set text. Type 1 shows the first
                                // value of getMonthDayCounts for the period plus 1. Any other type
                                // shows getDayCount.
                                if (planSettings.getPeriodType() == 0)
                                    remoteViews.setTextViewText(R.id.tvDays, getString(R.string.noSet));
                                else
                                    remoteViews.setTextViewText(R.id.tvDays, String.valueOf(planSettings.getPeriodType() == 1
                                            ? TimeUtils.getMonthDayCounts(planSettings.getPeriod((UsageType) null))[0] + 1
                                            : TimeUtils.getDayCount(planSettings)));
                                // The request code is the rule id and FLAG_UPDATE_CURRENT is set,
                                // so broadcasts with the same rule id and target share one
                                // PendingIntent whose extras are refreshed.
                                final Intent calendarIntent = new Intent(this, providerClass);
                                calendarIntent.setAction("a_w_clicked");
                                calendarIntent.putExtra("c", 1000);
                                // The calendar click is attached to llCalendar on the outer views,
                                // not to the row views.
                                views.setOnClickPendingIntent(R.id.llCalendar, PendingIntent.getBroadcast(this,
                                        ruleId, calendarIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                            } else {
                                Cursor ruleQuery = null;
                                try {
                                    // If the rule row is missing, nothing is drawn for this entry,
                                    // but the footer check below still runs.
                                    ruleQuery = dbHelper.query("rule", null, "rule_id=?",
                                            new String[]{String.valueOf(ruleId)},
                                            null, null, null);
                                    if (ruleQuery != null)
                                        if (ruleQuery.moveToFirst()) {
                                            final int plan_limit_column_index = ruleQuery.getColumnIndexOrThrow("rule_limite");
                                            final int plan_unlimited_column_index = ruleQuery.getColumnIndexOrThrow("rule_ilimitado");
                                            final int plan_category_column_index = ruleQuery.getColumnIndexOrThrow("rule_categoria");
                                            final int plan_widget_name_column_index = ruleQuery.getColumnIndexOrThrow("rule_widget_nombre");
                                            final long planLimit = ruleQuery.getLong(plan_limit_column_index);
                                            final boolean planUnlimited = ruleQuery.getInt(plan_unlimited_column_index) > 0;
                                            final int category = ruleQuery.getInt(plan_category_column_index);
                                            final String ruleWidgetName = ruleQuery.getString(plan_widget_name_column_index);
                                            // Usage per rule is computed once per category and cached
                                            LongSparseArray<Long> ruleUsages = calculator.usageCache.get(category);
                                            if (ruleUsages == null) {
                                                final PlanManager planManager = PlanManager.create(calculator.usageTypes[category],
                                                        calculator.context, calculator.preferences);
                                                ruleUsages = planManager.getUsageByRule(planManager.getRange(planSettings), null);
                                                calculator.usageCache.put(category, ruleUsages);
                                            }
                                            final Long ruleUsage = ruleUsages.get(ruleId);
                                            final long usage;
                                            // A rule with no recorded usage in the range is
                                            // counted as 0.
                                            if (ruleUsage != null)
                                                usage = ruleUsage;
                                            else {
                                                AppHelper.getInstance(calculator.context);
                                                usage = 0L;
                                            }
                                            // The provider's span is passed through; only
                                            // WidgetProvider1 here overrides it, with 2.
                                            final UsageCalculator.UsageResult result = calculator.calculate(planSettings, usage, planLimit,
                                                    planUnlimited, category, mobileplanId, provider.getSpan(), false);
                                            final RemoteViews remoteViews = new RemoteViews(this.getPackageName(), widgetRenderer.getItemLayout());
                                            widgetRenderer.render(remoteViews, ruleId, category, planUnlimited, planLimit, result, ruleWidgetName);
                                            // Targets the same class that was loaded from the
                                            // intent extra, with the rule id and category as
                                            // extras for the click handler.
                                            final Intent showOptionsIntent = new Intent(this, provider.getClass());
                                            showOptionsIntent.setAction("a_w_clicked");
                                            showOptionsIntent.putExtra("c", ruleId);
                                            showOptionsIntent.putExtra("rule_categoria", category);
                                            final PendingIntent optionsIntent = PendingIntent.getBroadcast(this,
                                                    ruleId, showOptionsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            remoteViews.setOnClickPendingIntent(R.id.rlWidgetElement, optionsIntent);
                                            views.addView(R.id.llWidgetContainer, remoteViews);
                                        }
                                } finally {
                                    if (ruleQuery != null) ruleQuery.close();
                                }
                            }
                            // A footer separates rows and is never added after the last drawn
                            // row.
                            if (!data.isLast() && data.getPosition() < widgetViewLevel - 1) {
                                final RemoteViews remoteViews = new RemoteViews(this.getPackageName(), widgetRenderer.getFooterLayout());
                                views.addView(R.id.llWidgetContainer, remoteViews);
                            }
                        } while (data.moveToNext());
                        final AppWidgetManager awm = AppWidgetManager.getInstance(this);
                        // The built views replace the widget's whole layout in a single update,
                        // after all rows are added.
                        awm.updateAppWidget(widgetId, views);
                    }
                } finally {
                    // Each widget's cursor is closed even if building its rows throws.
                    data.close();
                }
            }
        } catch (DatabaseException e) {
            CallUtils.log(AppHelper.describe(e));
        } finally {
            // The shared handle is closed once per intent, after every widget has been handled.
            if (dbHelper != null)
                dbHelper.close();
        }
    }
}
