/*
 * Treats each key of the rule map as a regular expression. The constructor compiles each key on
 * its own, logs and skips any key that fails, and joins the remaining keys with "|" into one
 * pattern. matches requires the whole number to match and caches each result per input. When there
 * are no keys or no valid key, pattern stays null and every number gives false.
 */
package com.MelviRex.CallTimerProLib.PlanUsage;

import android.content.Context;

import com.MelviRex.util.AppHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexGroup extends PlanGroup {

	@SuppressWarnings("unused")
	private static String TAG = "RegexGroup";
	private Pattern pattern;
	private Map<String, Boolean> cache = new HashMap<String, Boolean>();

	public RegexGroup(Context c, long ruleId, long rulePk) {
		super(c, ruleId, rulePk);
		try {
			final Map<String, Integer> rules = getRules();
			final Set<String> numbers = rules.keySet();
			if (!numbers.isEmpty()) {
				final StringBuilder patternStr = new StringBuilder();
				Iterator<String> keyIterator = numbers.iterator();
				// Keys "1.*", "(" and "2.*" produce "1.*|2.*": the invalid middle key is skipped,
				// and a bar is added only before the second and later valid keys.
				boolean anyValid = false;
				while (keyIterator.hasNext()) {
					final String key = keyIterator.next();
					try {
						Pattern.compile(key);
					} catch (PatternSyntaxException e) {
						AppHelper.describe(e);
						continue;
					}
					if (anyValid)
						patternStr.append("|");
					patternStr.append(key);
					anyValid = true;
				}
				// pattern stays null unless at least one key compiled, which matches() treats as
				// no match.
				if (anyValid)
					pattern = Pattern.compile(patternStr.toString());
			}
		} catch (PatternSyntaxException e) {
            // Any PatternSyntaxException raised while compiling the joined string is logged, and
            // pattern is left null.
            AppHelper.describe(e);
		}
	}

	@Override
	public final boolean matches(final String number) {
		boolean result;
		if (pattern == null)
			result = false;
		else {
			Boolean cachedResult = cache.get(number);
			if (cachedResult == null) {
				final Matcher matcher = pattern.matcher(number);
				result = matcher.matches();
				cache.put(number, result);
			} else {
				result = cache.get(number);
			}
		}
		return result;
	}
}
