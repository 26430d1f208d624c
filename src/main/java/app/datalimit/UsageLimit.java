/*
 * Common base for data, voice and SMS limits. It holds the type, location, billing period, period
 * start, day count, an id, a warning percentage and the warning and limit-reached flags. getEndTs
 * derives the period's last millisecond from startTs and period, and the manager uses that both to
 * filter usage and to roll periods over. fromJson and toJson map these fields to short JSON keys,
 * with enums stored as ordinals; subclasses call super before adding their own keys.
 */
package app.datalimit;

import app.core.CoreMediator;

import com.tm.netperform.DateFormatter;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UsageLimit implements Cloneable {

	public static enum LimitType {
		DATA, VOICE, SMS
	}

	public enum Period {
		NUMBER_OF_DAYS, MONTH, WEEK, DISABLED
	}

	public enum LimitLocation {
		TOTAL,
		NON_ROAMING, ROAMING,
		HOME, WORK
	}

	LimitType type;

	private LimitLocation location = LimitLocation.NON_ROAMING;
	private Period period = Period.MONTH;

	private long startTs;
	private int numDays;
	private long randomId = 0;

	private int warnPercent = -1;
	
	/**
	 * Package-visible so UsageLimitManager can set and clear them directly; they are persisted so
	 * that a crossing already notified is not notified again after a reload.
	 */
	boolean warnReached = false;
	boolean limitReached = false;

	/**
	 * Rebuilt by each toJson call and read by LimitStorage when saving; it is null until the first
	 * toJson.
	 */
	JSONObject json;
	
	public abstract void reset();

	/**
	 * @return true if the limit is 0.
	 */
	public abstract boolean isExhausted();

	public UsageLimit() {
		// A random id for each new instance; fromJson overwrites it with the stored id, which
		// defaults to 0.
		randomId = new Random().nextLong();
	}
	
	public long getStartTs() {
		return this.startTs;
	}

	public long getEndTs() {
		// Example: for MONTH starting Mar 1, adding a month gives Apr 1 and subtracting a day
		// gives Mar 31, then the time is set to 23:59:59.999. WEEK from Mar 1 ends Mar 7.
		// NUMBER_OF_DAYS and DISABLED use numDays - 1, so numDays 1 ends on the start day itself.
		Calendar endDate = Calendar.getInstance();
		endDate.setTimeInMillis(startTs);
		if (this.period == Period.MONTH) {
			endDate.add(Calendar.MONTH, 1);
			endDate.add(Calendar.DAY_OF_YEAR, -1);
		} else if (this.period == Period.WEEK) {
			endDate.add(Calendar.DAY_OF_YEAR, 6);
		} else {
			endDate.add(Calendar.DAY_OF_YEAR, numDays - 1);
		}

		endDate.set(Calendar.HOUR_OF_DAY, 23);
		endDate.set(Calendar.MINUTE, 59);
		endDate.set(Calendar.SECOND, 59);
		endDate.set(Calendar.MILLISECOND, 999);
		return endDate.getTimeInMillis();
	}
	
	public void setStartTs(long startTs) {
		this.startTs = DateFormatter.startOfDay(startTs);
	}

	public long getRandomId() {
		return this.randomId;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	void fromJson(JSONObject json) {
		if (json != null) {
			type = LimitType.values()[json.optInt("type", 0)];
			location = LimitLocation.values()[json.optInt("loc", 0)];
			period = Period.values()[json.optInt("bs", 0)];
			startTs = json.optLong("startts", 0);
			numDays = json.optInt("numday");
			randomId = json.optLong("id", 0);
			warnPercent = json.optInt("warnperc");
			warnReached = json.optInt("warnreached", 0) == 1;
			limitReached = json.optInt("limitreached", 0) == 1;
		}
	}

	void toJson() {
		json = new JSONObject();

		try {
			json.put("type", type.ordinal());
			json.put("loc", location.ordinal());
			json.put("bs", period.ordinal());
			json.put("startts", startTs);
			json.put("numday", numDays);
			json.put("id", randomId);
			json.put("warnperc", warnPercent);
			json.put("warnreached", warnReached ? 1:0);
			json.put("limitreached", limitReached ? 1:0);
		} catch (JSONException e) {
			CoreMediator.logException(e);
		}
	}

	public LimitLocation getLocation() {
		return location;
	}

	public int getWarnPercent() {
		return warnPercent;
	}

	public Period getPeriod() {
		return this.period;
	}

}
