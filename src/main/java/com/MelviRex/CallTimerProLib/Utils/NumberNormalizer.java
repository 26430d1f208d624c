package com.MelviRex.CallTimerProLib.Utils;

import android.content.Context;
import android.database.Cursor;

import com.MelviRex.CallTimerProLib.callerid.CallerIdLookup;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;

/**
 * Brings a phone number to the national form the rules compare, and finds the company that serves
 * it: a number the user marked as ported (table d: b number, c company) keeps the company chosen
 * there, any other one gets the company of its numbering block.
 */
public class NumberNormalizer {

	private CallLogDatabase database;
	private CallerIdLookup lookup;

	public NumberNormalizer(Context context) {
	}

	public NumberNormalizer(CallLogDatabase database, CallerIdLookup lookup, Context context) {
		this.database = database;
		this.lookup = lookup;
	}

	/**
	 * The company that serves the number: with ported true the one the user chose for it first,
	 * else the one of its numbering block; "" when none is known.
	 */
	public String lookupCompany(String number, boolean ported) {
		final String normalized = CallUtils.normalizeNumber(number);
		final String company = normalize(normalized, true, ported ? database : null, lookup);
		return company.equals(normalized) ? "" : company;
	}

	/**
	 * The normalized number or, with company true, the key of the company that serves it (the
	 * normalized number when none is known).
	 */
	public String normalize(String number, boolean company, CallLogDatabase database, CallerIdLookup lookup) {
		final String normalized = CallUtils.normalizeNumber(number);
		if (!company)
			return normalized;
		if (database != null) {
			final Cursor ported = database.query("d", new String[]{"c"}, "b=?", new String[]{normalized}, null, null, "1");
			if (ported != null) {
				try {
					if (ported.moveToFirst())
						return ported.getString(0);
				} finally {
					ported.close();
				}
			}
		}
		if (lookup != null) {
			final String[] info = lookup.lookup(normalized, database);
			if (info != null && info[3] != null)
				return info[3];
		}
		return normalized;
	}
}
