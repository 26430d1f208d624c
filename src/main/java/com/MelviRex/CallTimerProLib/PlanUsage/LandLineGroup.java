/*
 * Matches numbers that the caller-id lookup classifies as land lines. The lookup is opened only
 * when the caller-id configuration is enabled. If the configuration is disabled or the lookup
 * fails to open, lookup stays null and every number gives false. Results, including negative ones,
 * are cached per input string.
 */
package com.MelviRex.CallTimerProLib.PlanUsage;

import android.content.Context;

import com.MelviRex.CallTimerProLib.callerid.CallerIdLookup;
import com.MelviRex.CallTimerProLib.callerid.CallerIdManager;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.util.AppHelper;

import java.util.HashMap;
import java.util.Map;

public class LandLineGroup extends PlanGroup {

	private Map<String, Boolean> cache = new HashMap<String, Boolean>();

	private CallerIdManager.PhoneConfigResult config;
	private CallerIdLookup lookup;

	public LandLineGroup(final Context c, final long ruleId, final long rulePk) {
		super(c, ruleId, rulePk);
		config = CallerIdManager.getConfig(context);
		if (config.isEnabled()) {
			try {
				lookup = CallerIdLookup.getInstance(c);
			} catch (DatabaseException e) {
                AppHelper.describe(e);
			}
		}
	}

	@Override
	public final boolean matches(String item) {
		boolean matches = false;
		// With no lookup, nothing is cached and false is returned directly.
		if (lookup != null) {
			final Boolean cachedResult = cache.get(item);
			if (cachedResult == null) {
				int[] result = lookup.getNumberInfo(item);
				if (result != null) {
					// The first entry holds the number type; 1 means land line
					matches = (result[0] == 1);
				}
				// A false result is also stored when getNumberInfo returns null, so that number is
				// not looked up again.
				cache.put(item, matches);
			} else {
				matches = cachedResult;
			}
		}
		return matches;
	}
	
	@Override
	public final void close() {
		super.close();
		if(lookup!=null) lookup.close();
	}
}
