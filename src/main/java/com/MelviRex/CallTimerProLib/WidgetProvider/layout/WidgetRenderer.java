package com.MelviRex.CallTimerProLib.WidgetProvider.layout;

import android.content.Context;
import android.widget.RemoteViews;

import com.MelviRex.CallTimerProLib.usage.UsageCalculator;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;

/**
 * The layouts of a widget (container, days-left row, rule item, separator) and the binding of a
 * rule's usage into an item.
 */
public class WidgetRenderer {

	private static final int[] ICONS = {R.drawable.widget_call, R.drawable.widget_sms, R.drawable.widget_data};

	private final Context context;

	public WidgetRenderer(Context context) {
		this.context = context;
	}

	public int getWidgetLayout() {
		return R.layout.widget_container;
	}

	public int getRowLayout() {
		return R.layout.widget_days_row;
	}

	public int getItemLayout() {
		return R.layout.widget_item;
	}

	public int getFooterLayout() {
		return R.layout.widget_footer;
	}

	/** Shows the rule's name, its usage and, when it has one, its limit. */
	public void render(RemoteViews views, int ruleId, int category, boolean unlimited, long limit,
			UsageCalculator.UsageResult result, String name) {
		views.setImageViewResource(R.id.ivWidgetIcon, ICONS[category % ICONS.length]);
		views.setTextViewText(R.id.tvWidgetName, name);
		views.setTextViewText(R.id.tvWidgetUsage, result.value + " " + result.unit);
		final UsageType type = UsageType.values()[category];
		views.setTextViewText(R.id.tvWidgetLimit, unlimited ? context.getString(R.string.WidgetUnlimited)
				: limit == 0 ? context.getString(R.string.noSet)
				: type.formatAmount(limit, 0) + " " + type.getUnitLabel(context, limit));
	}
}
