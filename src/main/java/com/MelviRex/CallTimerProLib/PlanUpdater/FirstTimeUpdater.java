package com.MelviRex.CallTimerProLib.PlanUpdater;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.TimeUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.usage.PlanManager;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.util.AppHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The updater's first run: the data counters are read once, so that only data used from now on
 * counts, and the answered calls of the current call period already in the phone's call log are
 * copied into the app's call log (calls_v2), so that the period's usage starts complete.
 */
public class FirstTimeUpdater implements Runnable {

	private final Context context;

	public FirstTimeUpdater(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		DataUpdater.getInstance(context).update();
		final Calendar calendar = Calendar.getInstance();
		final long start = PlanManager.create(UsageType.CALL, context, null).getRange(PlanSettings.fromPreferences(
				PlanSettings.getStore(context)))[0];
		final List<ContentValues> rows = new ArrayList<ContentValues>();
		Cursor calls = null;
		try {
			calls = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[]{CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION},
					CallLog.Calls.DATE + ">=? and " + CallLog.Calls.TYPE + " in (1,2) and " + CallLog.Calls.DURATION + ">0",
					new String[]{String.valueOf(start)}, CallLog.Calls.DATE + " asc");
			while (calls != null && calls.moveToNext()) {
				final long date = calls.getLong(0);
				final long duration = calls.getLong(3) * 1000;
				final ContentValues values = new ContentValues();
				values.put("date", date);
				values.put("date_week", TimeUtils.getWeek(calendar, date));
				values.put("date_end", date + duration);
				values.put("number", CallUtils.normalizeNumber(calls.getString(1)));
				values.put("direction", calls.getInt(2));
				values.put("duration_answer", duration);
				values.put("duration_dial", 0);
				rows.add(values);
			}
		} catch (SecurityException e) {
			// Without READ_CALL_LOG the log starts empty.
			AppHelper.describe(e);
		} finally {
			if (calls != null)
				calls.close();
		}
		if (rows.isEmpty())
			return;
		CallLogDatabase db = null;
		try {
			db = CallLogDatabase.open(context);
			db.insertAll("calls_v2", rows, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (DatabaseException e) {
			AppHelper.reportException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}
}
