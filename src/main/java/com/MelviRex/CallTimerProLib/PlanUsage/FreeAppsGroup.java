/*
 * Matches an item when it is one of the keys of the rule map returned by getRules, which is read
 * once in the constructor.
 */
package com.MelviRex.CallTimerProLib.PlanUsage;

import android.content.Context;

import java.util.Map;
import java.util.Set;

public class FreeAppsGroup extends PlanGroup {

	private Set<String> freeApps;

	public FreeAppsGroup(final Context context, long ruleId, long rulePk) {
		super(context, ruleId, rulePk);
		final Map<String, Integer> rules = getRules();
		freeApps = rules.keySet();
	}

	@Override
	public final boolean matches(String item) {
		return freeApps.contains(item);
	}
}
