/*
 * Builds per-day SMS usage on a background AsyncTask and offers helpers to narrow it. QueryTask
 * creates one empty UsageRecord per day in the range and folds stored call-detail records from
 * CoreMediator into them by day, direction and type. The list is then handed to the callback on
 * the main thread. pickSide, pickCounter and filterRecords select a direction, a location counter
 * and a date span from that result.
 */
package app.core;

import android.os.AsyncTask;

import app.datalimit.SmsLimit;
import app.datalimit.UsageLimit;
import com.tm.netperform.AsyncTaskRequest;
import com.tm.netperform.DateFormatter;
import com.ixvoza.netperform.data.DataRequest;

import java.util.ArrayList;
import java.util.List;

public class UsageQuery {
	
	private static class QueryTask extends AsyncTask<Object, Void, List<UsageRecord>>{
		
		private QueryCallback listener;
		private long startTime;
		private long endTime;
		
		QueryTask(QueryCallback listener, long startTime, long endTime){
			super();
			this.listener = listener;
			this.startTime = startTime;
			this.endTime = endTime;

		}
		
		@Override
		protected List<UsageRecord> doInBackground(Object[] params) {
			List<UsageRecord> result = new ArrayList<>();
			
			// Days start at the beginning of startTime's day and stop before endTime, so a range
			// from D 10:00 to D+2 00:00 yields days D and D+1.
			long timestamp = startTime;
			timestamp = DateFormatter.startOfDay(timestamp);
			while (timestamp < endTime) {
				UsageRecord usageRecord = new UsageRecord();
				usageRecord.timestamp = DateFormatter.startOfDay(timestamp);
				result.add(usageRecord);
				timestamp += 86400000L;
			}
			
			CoreMediator coreMediator = CoreMediator.getInstance();
			if(coreMediator != null) {
				CdrRecord[] records = coreMediator.getNeighbourCells();
				if (records != null && records.length > 0) {
					
					for (CdrRecord rec : records) {
						// Both ends are inclusive here, unlike in the day loop. A record at
						// exactly endTime on a day boundary finds no pre-made day, so mergeRecord
						// appends it as a new one.
						if (rec.timestamp >= startTime && rec.timestamp <= endTime) {
							mergeRecord(result, rec);
						}
					}
				}
			}
			return result;
		}

		private static void mergeRecord(List<UsageRecord> records, CdrRecord cdr){
			if(records.isEmpty()) {
				appendNewRecord(records, cdr);
			} else {
				UsageRecord record = findRecord(records, cdr.timestamp);
				if(record != null){
					accumulate(cdr, record);
				} else {
					appendNewRecord(records, cdr);
				}

			}
		}

		private static void appendNewRecord(List<UsageRecord> records, CdrRecord cdr) {
			UsageRecord newRec = new UsageRecord();
			newRec.timestamp = DateFormatter.startOfDay(cdr.timestamp);
			accumulate(cdr, newRec);
			records.add(newRec);
		}

		private static void accumulate(CdrRecord rec, UsageRecord rampActionRecord) {
			UsageCounters side;
			// direction 1 = incoming, otherwise outgoing
			if(rec.direction == 1){
				side = rampActionRecord.received;
			} else {
				side = rampActionRecord.sent;
			}

			long value = rec.getValue();

			// record types: 14 home, 15 work, 16 roaming, 3 without location
			switch(rec.type){
				// Every listed type adds to the roaming field, which acts as the total, and type
				// 16 also adds to nonRoamingBase. Types not listed, such as the error type 4, are
				// ignored.
				case 14: {
					side.home += value;
					side.roaming += value;
					break;
				}
				case 15: {
					side.work += value;
					side.roaming += value;
					break;
				}
				case 16: {
					side.nonRoamingBase += value;
					side.roaming += value;
					break;
				}
				case 3: {
					side.roaming += value;
					break;
				}
			}
		}

		private static UsageRecord findRecord(List<UsageRecord> records, long timestamp) {
			timestamp = DateFormatter.startOfDay(timestamp);
			for(UsageRecord rec: records){
				if(rec.timestamp == timestamp){
					return rec;
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute and onPostExecute run on the main thread, so both callbacks reach the
			// listener there. A null listener simply gets nothing.
			if(listener != null){
				listener.onQueryStarted();
			}
		}

		@Override
		protected void onPostExecute(List<UsageRecord> list) {
			deliverResult(list);
		}

		protected void deliverResult(List<UsageRecord> list) {
			super.onPostExecute(list);
			if (listener != null) {
				listener.onQueryFinished(list);
			}
		}
	}
	
	/**
	 * Values outside these five cases fall back to the total.
	 */
	public long pickCounter(final UsageCounters counters, final UsageLimit.LimitLocation location) {
		switch (location) {
		case TOTAL:
			return counters.getTotal();
		case ROAMING:
			return counters.getRoaming();
		case NON_ROAMING:
			return counters.getNonRoaming();
		case HOME:
			return counters.getHome();
		case WORK:
			return counters.getWork();
		}
		return counters.getTotal();
	}

	public UsageCounters pickSide(final UsageRecord record, final SmsLimit.SmsDirection direction) {
		
		// Any direction other than RECEIVED or SENT, null included, gets a fresh sum of both
		// sides. The two single-direction results are the record's own counters, so changing them
		// changes the record.
		final UsageCounters result = record.sent;
		final UsageCounters additional = record.received;
		
		if(direction == SmsLimit.SmsDirection.RECEIVED) {
			return additional;
		} else if (direction == SmsLimit.SmsDirection.SENT) {
			return result;
		} else {
			final UsageCounters sum = new UsageCounters();
			sum.add(result);
			sum.add(additional);
			return sum;
		}
		
	}
	
	/**
	 * Merges every record whose day start lies in [from, to], with both ends included. With no
	 * match, or with null records, an empty record with timestamp 0 is returned.
	 */
	public UsageRecord filterRecords(final List<UsageRecord> records, long from, long to) {
		final UsageRecord result = new UsageRecord();
		if(records != null) {
			for(UsageRecord rec: records) {
				if(rec.timestamp >= from && rec.timestamp <= to) {
					result.merge(rec);
				}
			}
		}
		return result;
	}

	public synchronized DataRequest startQuery(QueryCallback callback, long from, long to) {
		QueryTask task = new QueryTask(callback, from, to);
		// Runs on the shared thread pool, so concurrent queries do not wait for each other.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return new AsyncTaskRequest(task);
	}
	
	public static interface QueryCallback {
		public void onQueryStarted();

		public void onQueryFinished(List<UsageRecord> records);
	}
	
	public static class UsageRecord {
		long timestamp = 0L;
		UsageCounters received;
		UsageCounters sent;
		/**
		 * count starts at 1 and each merge adds one, so merging three records into a new
		 * UsageRecord leaves it at 4.
		 */
		long count = 1;
		
		public UsageRecord() {
			received = new UsageCounters();
			sent = new UsageCounters();
		}
		
		public void merge(final UsageRecord record) {
			if(timestamp == 0) {
				timestamp = record.timestamp;
			}
			
			received.add(record.received);
			sent.add(record.sent);
			count++;
		}
	}
}
