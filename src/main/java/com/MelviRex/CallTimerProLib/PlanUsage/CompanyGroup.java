/*
 * Decides whether a phone number belongs to a company rule. All values stored for the rule are
 * joined into one regular expression. Each queried number is first normalized with help from the
 * call log database and the caller-id lookup, and is then matched whole against that expression.
 * Results are cached per raw number. If either resource fails to open, initialized stays false and
 * every number is reported as not matching. close releases both resources.
 */
package com.MelviRex.CallTimerProLib.PlanUsage;

import android.content.Context;
import android.database.Cursor;

import com.MelviRex.CallTimerProLib.Utils.NumberNormalizer;
import com.MelviRex.CallTimerProLib.callerid.CallerIdLookup;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.util.AppHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompanyGroup extends PlanGroup {

	/**
	 * Keyed by the raw input rather than the normalized form, so each distinct number is
	 * normalized and matched only once; entries are never removed.
	 */
	private Map<String, Boolean> cache = new HashMap<String, Boolean>();
	private Pattern pattern;
	private CallLogDatabase dbHelper;
	private NumberNormalizer normalizer;
	private CallerIdLookup lookup;
	public boolean initialized;

	public CompanyGroup(final Context c, final long ruleId, final long rulePk) {
		super(c, ruleId, rulePk);
		try {
			dbHelper = CallLogDatabase.getInstance(c);
			lookup = CallerIdLookup.getInstance(c);
			initialized = true;
		} catch (DatabaseException e) {
            AppHelper.describe(e);
			initialized = false;
			if (dbHelper != null)
				dbHelper.close();
			if (lookup != null)
				lookup.close();
		}
		pattern = buildPattern(ruleId);
		normalizer = new NumberNormalizer(c);
	}

	@Override
	public final boolean matches(final String number) {
		if (!initialized)
			return false;
		// The cache stores false results as well, so a miss (null) always means the number has not
		// been seen yet.
		Boolean matches = cache.get(number);
		if (matches == null) {
			final String normalizedNumber = normalizer.normalize(number, true,
					dbHelper, lookup);
			final Matcher matcher = pattern.matcher(normalizedNumber);
			matches = matcher.matches();
			cache.put(number, matches);
		}
		return matches;
	}

	@Override
	public final void close() {
		super.close();
		if (dbHelper != null)
			dbHelper.close();
		if (lookup != null)
			lookup.close();
	}

	/**
	 * Appends each row's gval_valor followed by "|" and then removes the trailing bar, so values
	 * "12.*" and "34.*" become "12.*|34.*". The values are used as regex syntax, not quoted. When
	 * the cursor is null or empty, a fixed literal pattern is used so that pattern is never null.
	 */
	private Pattern buildPattern(long ruleId) {
		Pattern result;
		final Cursor rules = queryRules(ruleId);
		if (rules != null) {
			try {
				if (rules.moveToFirst()) {
					final StringBuilder patternSb = new StringBuilder();
					final int valColumn = rules
							.getColumnIndexOrThrow("gval_valor");
					do {
						patternSb.append(rules.getString(valColumn)).append("|");
					} while (rules.moveToNext());
					// The do-while loop has run at least once here, so the builder ends with a "|"
					// that can be removed.
					patternSb.setLength(patternSb.length() - 1);
					result = Pattern.compile(patternSb.toString());
				} else {
					result = Pattern.compile("@dummyPattern");
				}
			} finally {
				// The cursor is closed even if compiling the joined pattern throws.
				rules.close();
			}
		} else {
			result = Pattern.compile("@dummyPattern");
		}
		return result;
	}
}
