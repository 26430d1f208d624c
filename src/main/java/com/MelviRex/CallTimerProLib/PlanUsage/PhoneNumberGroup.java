/*
 * Matches a number against the rule map's keys with PhoneNumberUtils.compare, which allows for
 * formatting differences, and stops at the first hit. Each result is cached per input string, so
 * the linear scan runs once per distinct number.
 */
package com.MelviRex.CallTimerProLib.PlanUsage;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PhoneNumberGroup extends PlanGroup {

	private Set<String> numbers;
	private Map<String, Boolean> cache = new HashMap<String, Boolean>();

	public PhoneNumberGroup(Context c, long ruleId, long rulePk) {
		super(c, ruleId, rulePk);
		final Map<String, Integer> rules = getRules();
		numbers = rules.keySet();
	}

	@Override
	public final boolean matches(final String number) {
		boolean result;
		if (numbers == null)
			result = false;
		else {
			Boolean cachedResult = cache.get(number);
			if (cachedResult == null) {
				result = false;
				// Order of the set does not affect the result, since any single match gives true.
				for (String ruleNumber : numbers) {
					if (PhoneNumberUtils.compare(number, ruleNumber)) {
						result = true;
						break;
					}
				}
				cache.put(number, result);
			} else {
				result = cache.get(number);
			}
		}
		return result;
	}
}
