/*
 * Holds a timestamp and id with a signal strength and a count, set only through the constructor
 * and printed with a formatted date.
 */
package app.signal;

import com.tm.netperform.DateFormatter;

public class SignalRecord {

	private long timestamp = 0;
	private int id = 0;
	private int count = 0;
	private int strength = 0;

	public SignalRecord() {

	}

	/**
	 * The argument order puts strength before count.
	 */
	public SignalRecord(final long timestamp, final int id, final int strength, final int count) {
		this.timestamp = timestamp;
		this.id = id;
		this.count = count;
		this.strength = strength;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getId() {
		return id;
	}

	public int getCount() {
		return count;
	}

	public int getStrength() {
		return strength;
	}

	@Override
	public String toString() {
		return "Date: " + DateFormatter.formatDate(this.timestamp) + " id: " + this.id + " strength: " + this.strength + " count: " + this.count;
	}
}
