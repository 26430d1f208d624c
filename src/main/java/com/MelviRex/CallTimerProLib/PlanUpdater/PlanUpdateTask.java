package com.MelviRex.CallTimerProLib.PlanUpdater;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.WidgetProvider.WidgetProviderBase;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.usage.PlanManager;
import com.MelviRex.CallTimerProLib.usage.UsageCalculator;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

/**
 * After new usage of one kind is logged: each limited rule of that kind is measured over the
 * current period and, when its use passes one of its alerts (table alerta, percent of the limit)
 * above the last one given (rule_last_alert), the user is told and the alert is kept; then the
 * widgets are redrawn.
 */
public class PlanUpdateTask {

	private final UsageType type;

	public PlanUpdateTask(UsageType type) {
		this.type = type;
	}

	public void execute(Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final long[] period = PlanManager.create(type, context, preferences).getRange(PlanSettings.fromPreferences(PlanSettings.getStore(context)));
		final UsageCalculator calculator = new UsageCalculator(context);
		CallLogDatabase db = null;
		try {
			db = CallLogDatabase.open(context);
			final Cursor rules = db.query("rule", new String[]{"rule_id", "rule_nombre", "rule_limite", "rule_last_alert"},
					"rule_categoria=? and rule_ilimitado=0 and rule_limite>0", new String[]{String.valueOf(type.ordinal())},
					null, null, null);
			try {
				while (rules.moveToNext()) {
					final long ruleId = rules.getLong(0);
					final long percent = calculator.getUsage(ruleId, type.ordinal(), period[0], period[1]) * 100 / rules.getLong(2);
					final Cursor alert = db.query("alerta", new String[]{"alt_valor"}, "alt_rule_id=? and alt_valor<=? and alt_valor>?",
							new String[]{String.valueOf(ruleId), String.valueOf(percent), String.valueOf(rules.getLong(3))},
							null, "alt_valor desc", "1");
					try {
						if (alert.moveToFirst()) {
							final int reached = alert.getInt(0);
							CallUtils.showLimitNotification(context, (int) ruleId,
									context.getString(R.string.RuleAlertText, rules.getString(1), reached));
							final ContentValues values = new ContentValues();
							values.put("rule_last_alert", reached);
							db.update("rule", values, "rule_id=?", new String[]{String.valueOf(ruleId)});
						}
					} finally {
						alert.close();
					}
				}
			} finally {
				rules.close();
			}
		} catch (DatabaseException e) {
			AppHelper.reportException(e);
		} finally {
			if (db != null)
				db.close();
		}
		WidgetProviderBase.updateWidgets(context);
	}
}
