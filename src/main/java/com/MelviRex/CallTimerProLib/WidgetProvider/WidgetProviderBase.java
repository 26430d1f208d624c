package com.MelviRex.CallTimerProLib.WidgetProvider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.MelviRex.CallTimerProLib.WidgetProvider.layout.WidgetRenderer;

import obvovio.calltimer.activities.MainActivity;

/**
 * The home-screen widgets: WidgetProvider1..4 show 1 to 4 rows (getLevel). WidgetService draws
 * them from the rows their settings screen stored in table "c"; a click on a row comes back here
 * as "a_w_clicked" and opens the app's main screen.
 */
public abstract class WidgetProviderBase extends AppWidgetProvider {

	private static final Class<?>[] PROVIDERS = {WidgetProvider1.class, WidgetProvider2.class,
			WidgetProvider3.class, WidgetProvider4.class};

	/** The most rows the widget shows. */
	abstract int getLevel();

	/** The span handed to UsageCalculator.calculate for the usage text. */
	protected int getSpan() {
		return 4;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		startUpdate(context, getClass(), appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("a_w_clicked".equals(intent.getAction())) {
			context.startActivity(new Intent(context, MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		} else {
			super.onReceive(context, intent);
		}
	}

	/** Redraws every placed widget of the four sizes. */
	public static void updateWidgets(Context context) {
		final AppWidgetManager manager = AppWidgetManager.getInstance(context);
		for (Class<?> provider : PROVIDERS) {
			final int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
			if (ids != null && ids.length > 0)
				startUpdate(context, provider, ids);
		}
	}

	static void startUpdate(Context context, Class<?> provider, int[] appWidgetIds) {
		context.startService(new Intent(context, WidgetService.class)
				.putExtra("e_ap_wi_ids", appWidgetIds)
				.putExtra("e_wi_cl", provider.getName()));
	}

	public static WidgetRenderer createRenderer(Context context) {
		return new WidgetRenderer(context);
	}
}
