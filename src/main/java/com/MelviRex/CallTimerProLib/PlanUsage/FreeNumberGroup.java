/*
 * A NumberGroup whose members are the numbers excluded for its category, loaded once when the
 * group is built. containsNumber checks a number against that set with PhoneNumberUtils.compare
 * and remembers each answer in numberCache. loadExcludedNumbers gets the database and reads the
 * rows that match the category. Calls take phone_number from table "e" where exclude=1, and every
 * category then reads exclude_numbers rows of the matching type. The database is closed
 * afterwards. If it cannot be opened, the set is empty and the group matches no number.
 */
package com.MelviRex.CallTimerProLib.PlanUsage;

import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.util.AppHelper;
import com.MelviRex.CallTimerProLib.usage.UsageType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FreeNumberGroup extends NumberGroup {

	private Set<String> excludedNumbers;
	/**
	 * Keyed by the exact string passed in, and holds both hits and misses. It is never cleared, so
	 * later edits to the exclusion lists are not seen by this instance.
	 */
	private Map<String, Boolean> numberCache = new HashMap<String, Boolean>();

	public FreeNumberGroup(CallLogDatabase database, Context context, long groudID, String name, int category,
			long limit, boolean isUnlimited, long initialCount, boolean calculate, int priority,
			long erabiliak, boolean enabled, int daytype) {

		super(database, context, groudID, name, category, limit, isUnlimited, initialCount, calculate, priority, erabiliak, enabled, daytype);

		this.excludedNumbers = loadExcludedNumbers(context, category);

	}

	@Override
	public boolean containsNumber(String phoneNumber) {

		// With no excluded numbers the method returns false without touching the cache.
		if (excludedNumbers.isEmpty())
			return false;

		Boolean inGroup = numberCache.get(phoneNumber);

		if (inGroup == null) {
			// Linear scan using PhoneNumberUtils.compare, which ignores formatting, so a match
			// does not need identical strings.
			for (String number : excludedNumbers) {
				if (PhoneNumberUtils.compare(phoneNumber, number)) {
					numberCache.put(phoneNumber, true);
					return true;
				}
			}
			// Misses are cached too, so a repeated lookup of the same string skips the scan.
			numberCache.put(phoneNumber, false);
			return false;
		} else {
			return inGroup;
		}

	}

	/**
	 * Carga los números excluidos de las estadísticas
	 *
	 * @param context
	 * @param category
	 *            Categoría de llamada
	 * @return Conjunto de números de teléfono excluidos de las estadísticas
	 */
	public static Set<String> loadExcludedNumbers(Context context, int category) {

		// Si la categoría es SMS el type debe ser 2
		final int SMS_TYPE = 2;

		// Si la categoría es llamadas el type debe ser 1
		final int CALL_TYPE = 1;

		final Set<String> excludedNumbers = new HashSet<String>();

		CallLogDatabase database = null;
		try {
			// On failure the error is described and an empty set is returned.
			database = CallLogDatabase.getInstance(context);
		} catch (DatabaseException e) {
			AppHelper.describe(e);
		}

		if (database != null) {
			try {

				// Stays -1 for categories other than CALL and SMS, and the second query then
				// filters on type "-1".
				int type = -1;
				// Only the call category also reads the "e" table.
				if (category == UsageType.CALL.ordinal()) {
					type = CALL_TYPE;

					final String selection = "exclude=?";

					final String[] columns = new String[] { "phone_number" };
					final String[] selectionArgs = new String[] { "1" };
					Cursor exclude = database
							.query("e", columns, selection, selectionArgs,
									null, null, null);

					if (exclude != null) {
						try {
							if (exclude.moveToFirst()) {
								final int column_index = exclude.getColumnIndexOrThrow("phone_number");
								do {
									excludedNumbers.add(exclude.getString(column_index));
								} while (exclude.moveToNext());
							}
						} finally {
							exclude.close();
						}
					}

				} else if (category == UsageType.SMS.ordinal()) {
					type = SMS_TYPE;
				}

				// This query runs for every category, adding exclude_numbers rows whose type
				// equals the value chosen above.
				final String selection2 = String.format(Locale.US, "%s=?",
						"type");

				final String[] columns2 = new String[] { "number" };
				final String[] selectionArgs2 = new String[] { String
						.valueOf(type) };

				Cursor exclude2 = database
						.query("exclude_numbers", columns2, selection2, selectionArgs2,
								null, null, null);
				if (exclude2 != null) {
					try {
						if (exclude2.moveToFirst()) {
							final int column_index2 = exclude2.getColumnIndexOrThrow("number");
							do {
								excludedNumbers.add(exclude2.getString(column_index2));
							} while (exclude2.moveToNext());
						}
					} finally {
						exclude2.close();
					}
				}

			} finally {
				// Closed in finally, so the database is released even if a query throws.
				database.close();
			}

		}

		return excludedNumbers;
	}

}
