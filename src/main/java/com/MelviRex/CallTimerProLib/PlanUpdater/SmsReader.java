package com.MelviRex.CallTimerProLib.PlanUpdater;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the phone's received and sent SMS into the app's SMS log (sms_v3: date, number, type 1
 * received or 2 sent, amount of messages, roaming), from the newest one already copied on.
 */
public class SmsReader {

	public static final Uri CONTENT_URI = Uri.parse("content://sms");

	private final Context context;

	public SmsReader(Context context) {
		this.context = context;
	}

	/**
	 * Copies the new messages; with notify, a copy that added rows is announced with UPDATE_USAGE.
	 * The SIM slot and handler are the caller's; the phone's SMS store is read whole.
	 *
	 * @return whether rows were added
	 */
	public boolean updateFromSms(int simSlot, boolean notify, Handler handler) {
		CallLogDatabase db = null;
		try {
			db = CallLogDatabase.open(context);
			long last = 0;
			final Cursor newest = db.query("sms_v3", new String[]{"max(date)"}, null, null, null, null, null);
			try {
				if (newest.moveToFirst())
					last = newest.getLong(0);
			} finally {
				newest.close();
			}
			final Cursor sms = context.getContentResolver().query(CONTENT_URI,
					new String[]{"date", "address", "type"}, "date>? and type in (1,2)",
					new String[]{String.valueOf(last)}, "date asc");
			if (sms == null)
				return false;
			final List<ContentValues> rows = new ArrayList<ContentValues>();
			final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final int roaming = telephony != null && telephony.isNetworkRoaming() ? 1 : 0;
			try {
				while (sms.moveToNext()) {
					final ContentValues values = new ContentValues();
					values.put("date", sms.getLong(0));
					values.put("number", CallUtils.normalizeNumber(sms.getString(1)));
					values.put("type", sms.getInt(2));
					values.put("amount", 1);
					values.put("is_roaming", roaming);
					rows.add(values);
				}
			} finally {
				sms.close();
			}
			if (rows.isEmpty())
				return false;
			db.insertAll("sms_v3", rows, SQLiteDatabase.CONFLICT_IGNORE);
			if (notify) {
				context.sendBroadcast(new Intent("com.MelviRex.CallTimerProLib.UPDATE_USAGE").putExtra("sms_table_updated", true),
						"com.MelviRex.CallTimerProLib.permission.RECEIVE_INTENTS_FROM_CTP");
			}
			return true;
		} catch (DatabaseException e) {
			AppHelper.reportException(e);
			return false;
		} catch (SecurityException e) {
			// Without READ_SMS there is nothing to copy.
			AppHelper.describe(e);
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}
}
