package com.MelviRex.CallTimerProLib.PlanUpdater;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.TrafficStats;

import com.MelviRex.CallTimerProLib.WidgetProvider.WidgetProviderBase;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.util.AppHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Logs the device's data use. The system's byte counters (received o_c, sent o_d in table o, as
 * last read; both restart at 0 with the phone) are read at each update, and the bytes moved since
 * the last reading are stored in the data table (date, network 1 mobile or 2 Wi-Fi, bytes) against
 * the network the phone was on meanwhile.
 */
public class DataUpdater {

	private static DataUpdater instance;

	private final Context context;

	private DataUpdater(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized DataUpdater getInstance(Context context) {
		if (instance == null)
			instance = new DataUpdater(context);
		return instance;
	}

	/** The phone was on no network: the reading moves on and nothing is counted. */
	public void update() {
		update(-1, false);
	}

	/**
	 * Counts the bytes since the last reading against the network; forced, a row is stored even
	 * when no byte moved (it marks the change of network or of day).
	 */
	public synchronized void update(int network, boolean force) {
		final long rx = TrafficStats.getTotalRxBytes();
		final long tx = TrafficStats.getTotalTxBytes();
		if (rx < 0 || tx < 0)
			return;
		CallLogDatabase db = null;
		try {
			db = CallLogDatabase.open(context);
			long lastRx = 0;
			long lastTx = 0;
			final Cursor offsets = db.query("o", new String[]{"o_c", "o_d"}, null, null, null, null, "1");
			final boolean known;
			try {
				known = offsets.moveToFirst();
				if (known) {
					lastRx = offsets.getLong(0);
					lastTx = offsets.getLong(1);
				}
			} finally {
				offsets.close();
			}
			final ContentValues reading = new ContentValues();
			reading.put("o_c", rx);
			reading.put("o_d", tx);
			if (!known) {
				// The first reading only sets where counting starts.
				db.insert("o", reading);
				return;
			}
			db.update("o", reading, null, null);
			// Counters below the last reading restarted with the phone: all they hold is new.
			final long bytes = (rx >= lastRx ? rx - lastRx : rx) + (tx >= lastTx ? tx - lastTx : tx);
			if ((network == 1 || network == 2) && (bytes > 0 || force)) {
				final ContentValues row = new ContentValues();
				row.put("date", System.currentTimeMillis());
				row.put("network", network);
				row.put("bytes", bytes);
				db.insert("data", row);
			}
		} catch (DatabaseException e) {
			AppHelper.reportException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/** Merges the rows of the given day into one per network, dated at the day's start. */
	public synchronized void closeDay(Calendar day) {
		final Calendar start = (Calendar) day.clone();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		final Calendar end = (Calendar) start.clone();
		end.add(Calendar.DAY_OF_MONTH, 1);
		final String[] range = {String.valueOf(start.getTimeInMillis()), String.valueOf(end.getTimeInMillis())};
		CallLogDatabase db = null;
		try {
			db = CallLogDatabase.open(context);
			db.sqlite.beginTransaction();
			try {
				final List<ContentValues> rows = new ArrayList<ContentValues>();
				final Cursor sums = db.query("data", new String[]{"network", "sum(bytes)"}, "date>=? and date<?", range,
						"network", null, null);
				try {
					while (sums.moveToNext()) {
						final ContentValues row = new ContentValues();
						row.put("date", start.getTimeInMillis());
						row.put("network", sums.getInt(0));
						row.put("bytes", sums.getLong(1));
						rows.add(row);
					}
				} finally {
					sums.close();
				}
				db.delete("data", "date>=? and date<?", range);
				for (ContentValues row : rows)
					db.insert("data", row);
				db.sqlite.setTransactionSuccessful();
			} finally {
				db.sqlite.endTransaction();
			}
		} catch (DatabaseException e) {
			AppHelper.reportException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/** Tells the screens and widgets that the mobile data in the log changed. */
	public static void requestRefresh(Context context) {
		final Intent intent = new Intent("com.MelviRex.CallTimerProLib.UPDATE_USAGE");
		intent.putExtra("data_table_updated", true);
		context.sendBroadcast(intent, "com.MelviRex.CallTimerProLib.permission.RECEIVE_INTENTS_FROM_CTP");
		WidgetProviderBase.updateWidgets(context);
	}
}
