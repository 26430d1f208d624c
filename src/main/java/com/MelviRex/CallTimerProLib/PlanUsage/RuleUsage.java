package com.MelviRex.CallTimerProLib.PlanUsage;

import android.content.Context;
import android.database.Cursor;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule read from its row of table "rule", with the groups (table t) that decide what it counts.
 */
public class RuleUsage {

	public final String planId;
	/** rule_categoria: the UsageType ordinal. */
	public final int period;
	public final UsageType type;
	public final boolean unlimited;
	public final long limit;
	/** 1 incoming, 2 outgoing, any other value both. */
	public final int direction;
	/** 1 counted in roaming too, 2 not. */
	public final int roaming;
	public final boolean showUsage;
	public final List<PlanGroup> groups = new ArrayList<PlanGroup>();

	public RuleUsage(Context context, Cursor rule) {
		final long ruleId = rule.getLong(rule.getColumnIndexOrThrow("rule_id"));
		planId = rule.getString(rule.getColumnIndexOrThrow("rule_nombre"));
		period = rule.getInt(rule.getColumnIndexOrThrow("rule_categoria"));
		type = UsageType.values()[period];
		unlimited = rule.getInt(rule.getColumnIndexOrThrow("rule_ilimitado")) == 1;
		limit = rule.getLong(rule.getColumnIndexOrThrow("rule_limite"));
		direction = rule.getInt(rule.getColumnIndexOrThrow("rule_direccion"));
		roaming = rule.getInt(rule.getColumnIndexOrThrow("rule_roaming"));
		showUsage = rule.getInt(rule.getColumnIndexOrThrow("rule_mostrar_consumo")) == 1;
		CallLogDatabase database = null;
		try {
			database = CallLogDatabase.getInstance(context);
			final Cursor cursor = database.query("t", new String[]{"t_a", "t_d"}, "t_c=?",
					new String[]{String.valueOf(ruleId)}, null, "t_a asc", null);
			try {
				while (cursor.moveToNext()) {
					try {
						groups.add((PlanGroup) Class.forName(cursor.getString(1))
								.getConstructor(Context.class, long.class, long.class)
								.newInstance(context, cursor.getLong(0), ruleId));
					} catch (ReflectiveOperationException e) {
						// A stored class name that no longer exists leaves the rule without that group.
						AppHelper.describe(e);
					}
				}
			} finally {
				cursor.close();
			}
		} catch (DatabaseException e) {
			AppHelper.describe(e);
		} finally {
			if (database != null)
				database.close();
		}
	}

	public void close() {
		for (PlanGroup group : groups)
			group.close();
	}
}
