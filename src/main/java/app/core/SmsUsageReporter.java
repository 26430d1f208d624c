/*
 * Turns new SMS activity since the last check into call-detail records. countNewMessages splits
 * the elapsed time at day boundaries, and countPeriod asks SmsCounter for sent, received and
 * failed counts in each slice. Records with a place-based type are stored in the database, and a
 * formatted copy is reported under the "sms" tag through CoreMediator. The last check time is kept
 * in memory and persisted in preferences, so each call counts only messages since the previous
 * one.
 */
package app.core;

import android.text.format.DateUtils;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.prefs.AppPrefs;
import app.radio.trace.CellInfoTracker;
import app.system.api.TelephonyProvider;
import app.traffic.LocationTraffic;
import com.tm.netperform.Database;
import com.tm.netperform.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public final class SmsUsageReporter implements InfoProvider {
	
	private final Database telephony;
	private final SmsCounter smsCounter;
	private final LocationTraffic subscriptionInfo;
	
	/**
	 * Starts from the persisted timestamp that countNewMessages writes back after every run.
	 */
	long lastCheckTime = AppPrefs.getLastSmsTs(Clock.now());
	
	public SmsUsageReporter(final Database store, LocationTraffic subscriptionInfo) {
		this(store, subscriptionInfo, new SmsCounter());
	}

	SmsUsageReporter(final Database store, LocationTraffic subscriptionInfo, final SmsCounter smsCounter) {
		this.telephony = store;
		this.subscriptionInfo = subscriptionInfo;
		this.smsCounter = smsCounter;
	}
	
	private LocationTraffic.Place currentPlace() {
		// SPENT_OUT is used when no LocationTraffic was given, and typeCode maps it to 3.
		LocationTraffic.Place result = LocationTraffic.Place.SPENT_OUT;
		if(this.subscriptionInfo != null) {
			result = this.subscriptionInfo.getPlace();
		}
		return result;
	}
	
	/**
	 * Returns null unless cell locations are enabled (flag.location.cell). A single SMS cell supplies the location.
	 * Otherwise it falls back to the telephony location data.
	 */
	private CellLocationInfo currentLocation() {
		CellLocationInfo locationInfo = null;
		
		if(CoreMediator.getFeatureFlags().getLocationCellEnabled()) {
			RoMonitor core = CoreMediator.getCore();
			if (core != null) {
				CellInfoTracker cellMonitor = core.getMobileTracker();
				if (cellMonitor != null) {
					final List<CellRecord> cells = cellMonitor.getCellsOfType(CellRecord.ServiceType.SMS);
					// Location is taken from an SMS cell only when exactly one is known. Zero or
					// several cells fall through to the telephony location.
					if (cells.size() == 1) {
						locationInfo = cells.get(0).getLocation();
					}
				}
			}

			if (locationInfo == null) {
				locationInfo = CoreMediator.getLocationData(DeviceInfo.getTelephonyProvider());
			}
		}
		return locationInfo;
	}
	
	public int countNewMessages() {
		// -1 signals no connection. lastCheckTime is left unchanged, so the skipped time is
		// counted on a later call.
		if(!CoreMediator.getConnectivity().isConnected()){
			return -1;
		}
		
		long now = Clock.now();
		
		long currentDay = DateFormatter.startOfDay(now);
		int result = 0;
		
		long timestamp = lastCheckTime;
		
		// Example: with the last check at day D 22:00 and now at D+2 10:00, the slices are D 22:00
		// to D+1 00:00 and D+1 to D+2. lastCheckTime then becomes D+2, and the final slice from
		// D+2 00:00 to now is counted with location. Past-day slices use place SPENT_OUT, so they
		// get type 3.
		if(currentDay > timestamp) {
			long dayBegin = DateFormatter.startOfDay(timestamp + DateUtils.DAY_IN_MILLIS);
			while(dayBegin <= currentDay) {
				result += countPeriod(timestamp, dayBegin, false);
				timestamp = dayBegin;
				dayBegin = timestamp + DateUtils.DAY_IN_MILLIS;
			}
			lastCheckTime = currentDay;
		}
		result += countPeriod(lastCheckTime, now, true);
		// The time is persisted only after all slices are counted and stored.
		lastCheckTime = now;
		
		AppPrefs.setLastSmsTs(lastCheckTime);
		
		return result;
	}

	private int countPeriod(long prevCheckTime, long nextCheckTime, boolean trackLocation) {
		int newSent = smsCounter.countSent(prevCheckTime, nextCheckTime);
		int newReceived = smsCounter.countReceived(prevCheckTime, nextCheckTime);
		int[] errors = smsCounter.countErrors(prevCheckTime, nextCheckTime);
		
		final LocationTraffic.Place place;
		if(trackLocation){
			place = currentPlace();
		} else {
			place = LocationTraffic.Place.SPENT_OUT;
		}
		
		// toAdd goes to the database with the place-based type code. allRecords goes to the report
		// with type 3 for sent and received, while error records appear in both lists. Each record
		// carries the slice start as its timestamp.
		List<CdrRecord> allRecords = new ArrayList<>();
		List<CdrRecord> toAdd = new ArrayList<CdrRecord>();

		// direction 0 = outgoing, 1 = incoming; type 3 = record without location
		if(newSent > 0) {
			CdrRecord record = createRecord(place, prevCheckTime, 0, newSent);
			toAdd.add(record);
			allRecords.add(new CdrRecord(prevCheckTime, 3, 0, newSent));
		}
		
		if(newReceived > 0) {
			toAdd.add(createRecord(place, prevCheckTime, 1, newReceived));
			allRecords.add(new CdrRecord(prevCheckTime, 3, 1, newReceived));
		}
		
		// errors holds pairs of error code and message count; type 4 = error record
		if(errors.length > 0) {
			for (int i = 0; i < errors.length; i += 2) {
				final int errorCode = errors[i];
				final int value = errors[i + 1];
				if (value > 0) {
					CdrRecord record = new CdrRecord(prevCheckTime, 4, errorCode, value);
					allRecords.add(record);
					toAdd.add(record);
				}
			}
		}
		
		pushRecords(toAdd.toArray(new CdrRecord[0]));
		reportRecords(allRecords);
		
		// Failed messages are stored but not included in the returned count.
		return newSent + newReceived;
	}
	
	private static CdrRecord createRecord(LocationTraffic.Place place, long checkTime, int direction, int count) {
		int type = typeCode(place);
		return new CdrRecord(checkTime, type, direction, count);
	}

	/**
	 * Codes 14, 15 and 16 match the cases that UsageQuery.accumulate sorts into the home, work and
	 * roaming counters. Any other place, SPENT_OUT included, gives 3.
	 */
	private static int typeCode(LocationTraffic.Place place) {
		final int type;
		switch (place) {
			case HOME:
				type = 14;
				break;
			case WORK:
				type = 15;
				break;
			case ROAMING:
				type = 16;
				break;
			default:
				type = 3;
		}
		return type;
	}
	
	private void pushRecords(final CdrRecord[] cdrs) {
		telephony.storeRecords(cdrs);
	}


	/**
	 * Builds one e{date#type#direction#value#networkOperator#callState} entry per record, appending
	 * |location when one is known. An empty list sends nothing.
	 */
	private void reportRecords(final List<CdrRecord> cdrs) {
		if (cdrs.size() == 0) {
			return;
		}
		final StringBuilder builder = new StringBuilder();

		// Operator and call state are read once, at reporting time, and repeated in every entry. A
		// null operator is written as an empty field.
		TelephonyProvider telephony = DeviceInfo.getTelephonyProvider();
		final String networkOperator = telephony.getNetworkOperator();
		final int callState = telephony.getCallState();

		CellLocationInfo location = currentLocation();

		for (final CdrRecord cdr : cdrs) {
			builder.append("e{").append(DateFormatter.formatDate(cdr.timestamp)).append("#").append(cdr.type).append("#").append(cdr.direction).append("#").append(cdr.value).append("#").append((networkOperator == null ? "" : networkOperator)).append("#").append(callState);
			if(location != null) {
				builder.append("|").append(location.toString());
			}
			builder.append("}");
		}

		final CoreMediator mediator = CoreMediator.getInstance();
		// All entries of one period are joined into a single string and set as the "sms" tag.
		mediator.setTag(getAppName(), builder.toString());
	}
	
	public CdrRecord[] getSmsRecords() {
		return telephony.getRecords();
	}
	
	@Override
	public String getAppName() {
		return "sms";
	}

	@Override
	public String getAppVersion() {
		return "v{4}";
	}

	@Override
	public TextSink getReportWriter() {
		return null;
	}

}
