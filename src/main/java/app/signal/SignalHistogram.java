package app.signal;

import app.net.info.Clock;

import com.tm.netperform.DateFormatter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Histogram of time spent per dbm value
 * 
 */
public class SignalHistogram {

	/**
	 * Maps dBm to seconds. Unavailable readings are counted under key -1.
	 */
	HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>(32);
	private long _lastUpdate;

	/**
	 * Unlike recordElement, this skips the day check.
	 */
	public void addCount(int key, int count, long time) {
		final Integer testCount = counts.get(key);
		_lastUpdate = time;

		if (testCount != null) {
			counts.put(key, testCount + count);
		} else {
			counts.put(key, count);
		}
	}

	/** Day key of the period this histogram covers. **/
	private int periodKey = DateFormatter.getDayKey(Clock.now());

	/**
	 * Track seconds per dbm.
	 * 
	 * @param element
	 *            data snapshot
	 */
	public void recordElement(final SignalHistogramElement element) {
		if (element != null && element.getSignal() != null) {

			// Elements that end on a day other than the one the histogram was created on are
			// dropped. The histogram never moves to a new day.
			if (hasPeriodChanged(element.getEndTime())) {
				return;
			}

			Integer dbm = element.getSignal().getDbm();
			// Maps the 99 sentinel to -1.
			if (element.getSignal().isUnavailable()) {
				dbm = -1;
			}

			final Integer currentCount = counts.get(dbm);
			_lastUpdate = element.getEndTime();
			final int duration = element.getDurationSeconds();
			if (currentCount != null) {
				counts.put(dbm, currentCount + duration);
			} else {
				counts.put(dbm, duration);
			}
		}
	}

	/**
	 * Append contents of histogram
	 * 
	 * @param sb
	 *            builder
	 */
	void appendDetails(final StringBuilder sb) {
		sb.append("dt{").append(DateFormatter.formatTimestamp(_lastUpdate)).append("}");
		// HashMap order is unspecified, so e{} entries come out in no fixed order.
		final Iterator<Map.Entry<Integer, Integer>> countsIterator = counts.entrySet().iterator();
		while (countsIterator.hasNext()) {
			final Map.Entry<Integer, Integer> currentEntry = countsIterator.next();
			sb.append("e{").append(currentEntry.getKey()).append("|").append(currentEntry.getValue()).append("}");
		}
	}

	/**
	 * Determine quality from histogram data - whether more than 95% of all
	 * samples are at the same level.
	 * <ul>
	 * <li>2 if null histogram
	 * <li>3 if total less than 5 minutes
	 * <li>5 if one level dominates and total greater than 30 mins
	 * <li>0 if one level dominates otherwise
	 * <li>1 if no level dominates
	 * </ul>
	 * 
	 * @return quality level
	 */
	int getQualityLevel() {
		int quality = 2;
		if (counts != null) {
			double count = 0;
			final Collection<Integer> values = counts.values();
			for (final Integer val : values) {
				count += val;
			}
			// Under 300 seconds in total, quality is 3 whatever the spread.
			if (count < (5 * 60)) {
				quality = 3;
			} else {
				for (final Integer val : values) {
					// Dominating means over 95%. For example, 1950 of 2000 s is 97.5%, and because
					// 2000 > 1800 the quality is 5. The loop stops at the first dominating level.
					if (count > 0 && ((val * 100.0) / count) > 95) {
						if (count > (30 * 60)) {
							quality = 5;
						} else {
							quality = 0;
						}
						break;
					}
					quality = 1;
				}
			}
		}
		return quality;
	}

	boolean hasPeriodChanged(long time) {
		return periodKey != (DateFormatter.getDayKey(time));
	}
}
