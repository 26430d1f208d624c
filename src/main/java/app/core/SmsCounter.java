/*
 * Counts SMS messages in a time window by querying the SMS content provider. Sent and received
 * messages are counted in message parts, and failed messages are returned as pairs of error code
 * and count. Every method returns early when connectivity reports no connection.
 */
package app.core;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

class SmsCounter {

	private static final Uri SMS_URI = Uri.parse("content://sms");
	
	/**
	 * Shared by all instances. It stays null until the first countErrors call checks the
	 * provider's columns, and is then fixed for the process, including false when that check got
	 * no cursor.
	 */
	private static Boolean hasTypeColumn = null;
	
	// counts message parts, one part per started 160 characters
	private static int countSms(long previous, long current, final int type) {
		// -1 means not connected, which is distinct from 0 for no messages found.
		if (!CoreMediator.getConnectivity().isConnected()) {
			return -1;
		}
			int result = 0;

			try {
				ContentResolver verifier = CoreMediator.getContext().getContentResolver();

				String selection = "type = " + type + " AND date >= " + previous + " AND date < " + current;
				Cursor cursor = verifier.query(SMS_URI, new String[] { "ifnull(length(body), 0)" }, selection, null, null);

				if(cursor == null) {
					return result;
				}
				// Counting starts at one part per row and then adds extra parts. For example, a
				// 350-character body gives shift 190, plus 190/160 = 1, plus 1 for the remainder
				// 30, so 3 parts in all.
				result = cursor.getCount();
				if (result > 0) {
					if(cursor.moveToFirst()) {
						do {
							int length = cursor.getInt(0);
							int shift = length - 160;
							if(shift > 0) {
								result += shift / 160;
								if(shift % 160 > 0) {
									result += 1;
								}
							}
						} while(cursor.moveToNext());
					}
				}
				cursor.close();
			} catch (Exception ex) {
				CoreMediator.logException(ex);
			}
			return result;
		}
	
	int countReceived(long previous, long current) {
		return countSms(previous, current, 1);
	}

	int countSent(long previous, long current) {
		return countSms(previous, current, 2);
	}
	
	int[] countErrors(long previous, long current) {
		if(!CoreMediator.getConnectivity().isConnected()) {
			// Returns an empty array when not connected or on any failure. Otherwise errors holds
			// code and count pairs, so its length is twice the row count.
			return new int[0];
		}
		int[] errors = {};
				
		try {
			final ContentResolver verifier = CoreMediator.getContext().getContentResolver();
			
			final String[] projection = new String[] {"error_code", "COUNT(*)"};
			// failed messages (type 5) grouped by error code
			final String selection = "type = 5) AND (date >= " + previous + " AND date < " + current + ") GROUP BY (error_code";
			
			if(hasTypeColumn == null) {
				Cursor colCursor = verifier.query(SMS_URI, null, null, null, null);
				if(colCursor == null) {
					hasTypeColumn = false;
					return errors;
				}
				String[] cols = colCursor.getColumnNames();
				colCursor.close();
				if(cols == null) {
					hasTypeColumn = false;
				} else {
					int score = 0;
					for(String col : cols) {
						if(col != null) {
							if(col.equals("type") || col.equals("date") || col.equals("error_code")) {
								score++;
							}
						}
					}
					// Error counting runs only if the type, date and error_code columns were all
					// seen.
					hasTypeColumn = score >= 3;
				}
			}
			
			Cursor cursor = null;
			if(hasTypeColumn) {
				cursor = verifier.query(SMS_URI, projection, selection, null, null);
			}			
			if(cursor == null) {
				return errors;
			}
			int rowCount = cursor.getCount();
			if(rowCount > 0) {
				if (cursor.moveToFirst()) {
					int counter = 0;
					errors = new int[rowCount * 2];
					do {
						errors[counter] = cursor.getInt(0);
						errors[counter + 1] = cursor.getInt(1);
						counter += 2;
					} while(cursor.moveToNext());
				}
			}			
			cursor.close();
		} catch (Exception ex) {
			CoreMediator.logException(ex);
		}		
		return errors;
	}
	
}
