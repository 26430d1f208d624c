/*
 * Keeps in-memory lists of data, voice and SMS limits, loaded from LimitStorage by refreshLists,
 * and checks usage against them. Each check is throttled to once per 30 seconds per kind and
 * requests the last 40 days of usage from a source specific to that kind. Its callback rolls over
 * ended periods, filters usage to each limit's own period, then updates the warning and limit
 * flags and notifies the registry on new crossings. Lists are saved back only when a flag or a
 * period changed.
 */
package app.datalimit;

import app.core.CoreMediator;
import app.core.UsageCounters;
import app.core.UsageQuery;
import usage.stats.UsageLoader;
import usage.stats.UsageTotals;
import app.net.info.Clock;
import app.radio.trace.TrafficCounters;
import app.traffic.data.TrafficHistoryProvider;

import com.tm.netperform.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class UsageLimitManager {

	// data
	List<DataLimit> dataLimits = new ArrayList<DataLimit>();
	private long lastDataCheck = 0;

	// voice
	List<VoiceLimit> voiceLimits = new ArrayList<VoiceLimit>();
	private long lastVoiceCheck = 0;

	// sms
	List<SmsLimit> smsLimits = new ArrayList<SmsLimit>();
	private long lastSmsCheck = 0;

	LimitStorage storage = new LimitStorage();

	/**
	 * Replaces the lists wholesale; callbacks read the list fields when results arrive, so they
	 * see whatever list is current at that time.
	 */
	public void refreshLists() {
		dataLimits = storage.loadDataLimits();
		voiceLimits = storage.loadVoiceLimits();
		smsLimits = storage.loadSmsLimits();
	}

	public void checkAll() {
		checkDataLimitsIfDue();
		checkVoiceLimitsIfDue();
		checkSmsLimitsIfDue();
	}

	///////////////////////////////////////////////////////////
	// SMS
	///////////////////////////////////////////////////////////

	public void checkSmsLimitsIfDue() {
		long ts = Clock.now();
		// Math.abs also lets a check through when the clock moved back by more than 30 000 ms.
		if (Math.abs(ts - lastSmsCheck) > 30000L) {
			evaluateSmsLimits();
			lastSmsCheck = ts;
		}
	}

	public void evaluateSmsLimits() {
		if (!smsLimits.isEmpty()) {
			final UsageQuery query = new UsageQuery();
			UsageQuery.QueryCallback cb = new UsageQuery.QueryCallback() {
				@Override
				public void onQueryStarted() {
				}

				@Override
				public void onQueryFinished(List<UsageQuery.UsageRecord> records) {
					boolean changed = false;
					for (SmsLimit limit : smsLimits) {
						if ( limit == null
							|| limit.getPeriod() == UsageLimit.Period.DISABLED )
							continue;

						// check period
						changed |= resetIfPeriodEnded(limit);

						final SmsLimit.SmsDirection dir = limit.getDirection();
						final UsageLimit.LimitLocation loc = limit.getLocation();
						// Usage is restricted to this limit's own period, computed after any
						// rollover, so a new period counts from its first day.
						UsageQuery.UsageRecord rec =
								query.filterRecords(records,
										limit.getStartTs(), limit.getEndTs());
						final UsageCounters counters = query.pickSide(rec, dir);
						long usage = query.pickCounter(counters, loc);
						// The comparison base is the remaining amount, limit minus offset, not the
						// raw limit.
						long totalSms = limit.getRemaining();
						// update warning
						changed |= updateWarning(limit, usage, totalSms);
						// update limit
						changed |= updateLimit(limit, usage, totalSms);
					}
					// Storage is written only when a period rolled over or a flag flipped.
					if (changed) {
						storage.saveSmsLimits(smsLimits);
					}
				}
			};

			// The window runs 40 × 86 400 000 ms back from the end of today; each limit then keeps
			// only its own period from these records, so a period reaching back further than 40
			// days is only partly covered.
			long now = DateFormatter.endOfDay(Clock.now());
			query.startQuery(cb, now - 40 * 86400000L, now);
		}
	}

	public List<SmsLimit> getSmsLimits() {
		return smsLimits;
	}

	///////////////////////////////////////////////////////////
	// VOICE
	///////////////////////////////////////////////////////////

	public void checkVoiceLimitsIfDue() {
		long ts = Clock.now();
		if (Math.abs(ts - lastVoiceCheck) > 30000L) {
			evaluateVoiceLimits();
			lastVoiceCheck = ts;
		}
	}

	public void evaluateVoiceLimits() {
		// Does nothing when no voice limits exist, which also keeps voiceLimits.get(0) below from
		// failing.
		if (!voiceLimits.isEmpty()) {
			final UsageLoader loader = new UsageLoader();

			UsageLoader.LoadListener cb = new UsageLoader.LoadListener() {
				@Override
				public void onStarted() {
				}

				@Override
				public void onLoaded(List<UsageLoader.UsageBucket> usage) {
					boolean changed = false;
					for (VoiceLimit limit : voiceLimits) {
						if ( limit == null
							|| limit.getPeriod() == UsageLimit.Period.DISABLED )
							continue;

						// check period
						changed |= resetIfPeriodEnded(limit);

						final VoiceLimit.VoiceDirection dir = limit.getDirection();
						final UsageLimit.LimitLocation loc = limit.getLocation();
						UsageLoader.UsageBucket bucket = loader.mergeRange(usage,
								limit.getStartTs(), limit.getEndTs()
						);
						UsageTotals totals = loader.pickDirection(bucket, dir);
						// The selected total is divided by 60 with integer division before the
						// comparison, e.g. 150 gives 2, so the limit is counted in units 60 times
						// larger than what select returns.
						long usageDuration = loader.select(totals, loc) / 60;
						long totalDuration = limit.getRemaining();
						// update warning
						changed |= updateWarning(limit, usageDuration, totalDuration);
						// update limit
						changed |= updateLimit(limit, usageDuration, totalDuration);
					}
					if (changed) {
						storage.saveVoiceLimits(voiceLimits);
					}
				}
			};

			// Same 40-day window as the SMS check.
			long now = DateFormatter.endOfDay(Clock.now());
			// first item is used to get tariff parameters
			loader.load(cb, now - 40 * 86400000L, now, voiceLimits.get(0).getTariff());
		}
	}

	public List<VoiceLimit> getVoiceLimits() {
		return voiceLimits;
	}

	///////////////////////////////////////////////////////////
	// DATA
	///////////////////////////////////////////////////////////

	public void checkDataLimitsIfDue() {
		long ts = Clock.now();
		if (Math.abs(ts - lastDataCheck) > 30000L) {
			evaluateDataLimits();
			lastDataCheck = ts;
		}
	}

	public void evaluateDataLimits() {
		if (!dataLimits.isEmpty()) {
			final TrafficHistoryProvider history = TrafficHistoryProvider.getInstance();

			TrafficHistoryProvider.TrafficListCallback cb =
					new TrafficHistoryProvider.TrafficListCallback() {

						@Override
						public void onStart() {}

						@Override
						public void onResult(List<TrafficHistoryProvider.TrafficRecord> records) {
							boolean changed = false;
							for (DataLimit limit : dataLimits) {
								if ( limit == null
									|| limit.getPeriod() == UsageLimit.Period.DISABLED )
									continue;

								// check period
								changed |= resetIfPeriodEnded(limit);

								final DataLimit.DataDirection dir = limit.getDirection();
								// check connection
								final DataLimit.DataConnection cons = limit.getConnection();
								// check location
								final UsageLimit.LimitLocation loc = limit.getLocation();
								// compute usage
								TrafficHistoryProvider.TrafficRecord rec =
										history.filterRecords(records,
												limit.getStartTs(), limit.getEndTs()
										);
								// Location picks the counter set first, then direction and
								// connection pick the byte count from it.
								final TrafficCounters counters =
										history.selectTotals(rec, loc);
								long usage = history.selectBytes(counters, dir, cons);
								long totalBytes = limit.getRemaining();
								// update warning
								changed |= updateWarning(limit, usage, totalBytes);
								// update limit
								changed |= updateLimit(limit, usage, totalBytes);
							}
							if (changed) {
								storage.saveDataLimits(dataLimits);
							}
						}
					};

			long now = DateFormatter.endOfDay(Clock.now());
			// get all data
			history.requestTrafficList(cb, now - 40 * 86400000L, now);
		}
	}

	public List<DataLimit> getDataLimits() {
		return dataLimits;
	}

	/**
	 * Advances at most one period per call by moving startTs to the day after endTs. Example:
	 * MONTH from Mar 1 ends Mar 31 23:59:59.999; adding one day gives Apr 1 23:59:59.999, which
	 * setStartTs passes through DateFormatter.startOfDay. Both flags clear and the subclass reset
	 * zeroes the offset, so getRemaining returns the full limit again.
	 */
	boolean resetIfPeriodEnded(UsageLimit limit) {
		long now = Clock.now();
		long endTs = limit.getEndTs();
		if (now >= limit.getEndTs()) {
			limit.setStartTs(endTs + 1 * 86400000L/*oneDay*/);
			limit.limitReached = false;
			limit.warnReached = false;
			limit.reset();
			return true;
		}
		return false;
	}

	/**
	 * Sets warnReached and notifies once when usage reaches warnPercent of the remaining amount.
	 * It clears the flag when usage is positive but below that threshold again. Example:
	 * warnPercent 80 and total 1000 give a threshold of 800; usage 850 fires, and a later usage of
	 * 500 clears the flag. Zero usage never clears it, and a warnPercent of 0 or -1 disables both
	 * branches.
	 */
	boolean updateWarning(UsageLimit limit, long usage, long total) {
		if ( !limit.warnReached && !limit.isExhausted()
			&& limit.getWarnPercent() > 0
			&& usage >= ((limit.getWarnPercent() * total) / 100) ) {
			// notify listeners
			notifyWarning(limit);
			// update limit warn flag
			limit.warnReached = true;
			// mark as changed so it gets stored
			return true;
		}
		if ( limit.warnReached && limit.getWarnPercent() > 0
			&& total > 0 && usage > 0
			&& usage < ((total * limit.getWarnPercent()) / 100) ) {
			limit.warnReached = false;
			return true;
		}
		return false;
	}

	private void notifyWarning(UsageLimit limit) {
		CoreMediator.getRegistry().onWarning(limit);
	}

	/**
	 * Notifies once and sets limitReached when usage reaches the remaining total. The flag clears
	 * only when positive usage falls below a positive total. Example: with total 500, usage 500
	 * fires; usage 0 never clears the flag. A limit of 0 never fires because isExhausted is true.
	 */
	boolean updateLimit(UsageLimit limit, long usage, long total) {
		if (!limit.limitReached && !limit.isExhausted()) {
			if (usage >= total) {
				// notify listeners
				notifyLimitReached(limit);
				// update limit reached flag
				limit.limitReached = true;
				// mark as changed so it gets stored
				return true;
			}
		}
		if ( limit.limitReached && total > 0
			&& (usage > 0 && usage < total) ) {
			limit.limitReached = false;
			return true;
		}
		return false;
	}

	private void notifyLimitReached(UsageLimit limit) {
		CoreMediator.getRegistry().onLimitReached(limit);
	}
}
