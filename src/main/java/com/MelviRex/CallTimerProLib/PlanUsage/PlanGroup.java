package com.MelviRex.CallTimerProLib.PlanUsage;

import android.content.Context;
import android.database.Cursor;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.util.AppHelper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A group of a rule (a row of table t): its values (numbers, patterns, companies, apps) are the
 * grupo_valor rows with gval_grupo_id = t_a. A rule counts a call, an SMS or an app's data when one
 * of its groups matches it. The group's class name is stored in t_d and RuleUsage creates it with
 * the constructor (Context, t_a, t_c).
 */
public abstract class PlanGroup {

	protected final Context context;
	/** t_a: the key of the group's values in grupo_valor. */
	public final Long groupId;
	/** t_c: the rule_id of the rule the group belongs to. */
	protected final long rulePk;
	private CallLogDatabase database;
	private Map<String, Integer> rules;

	public PlanGroup(Context context, long ruleId, long rulePk) {
		this.context = context;
		this.groupId = ruleId;
		this.rulePk = rulePk;
	}

	/** Whether the number, pattern subject or package name belongs to the group. */
	public abstract boolean matches(String item);

	/** The group's values (gval_valor) ordered by gval_data_1, or null when the database fails. */
	protected final Cursor queryRules(long groupId) {
		try {
			if (database == null)
				database = CallLogDatabase.getInstance(context);
			return database.query("grupo_valor", new String[]{"gval_valor", "gval_data_1"},
					"gval_grupo_id=?", new String[]{String.valueOf(groupId)}, null, "gval_data_1 asc", null);
		} catch (DatabaseException e) {
			AppHelper.describe(e);
			return null;
		}
	}

	/** Each value of the group with its position in the list. */
	public final Map<String, Integer> getRules() {
		if (rules == null) {
			rules = new LinkedHashMap<String, Integer>();
			final Cursor cursor = queryRules(groupId);
			if (cursor != null) {
				try {
					final int column = cursor.getColumnIndexOrThrow("gval_valor");
					while (cursor.moveToNext())
						rules.put(cursor.getString(column), cursor.getPosition());
				} finally {
					cursor.close();
				}
			}
		}
		return rules;
	}

	public final Collection<String> getItems() {
		return getRules().keySet();
	}

	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}
}
