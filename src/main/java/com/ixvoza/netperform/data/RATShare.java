/*
 * Immutable record of a share of time on 2G, 3G, 4G and wifi, with a timestamp, either for one day
 * or averaged. Values are stored as given, with no range checks, and the mobile share is the sum
 * of the three cellular figures.
 */
package com.ixvoza.netperform.data;

public class RATShare {

	private final double percentage2G;
	private final double percentage3G;
	private final double percentage4G;
	private final double percentageWifi;
	private final long timestamp;

	RATShare(long timestamp, double percentage2G, double percentage3G, double percentage4G, double percentageWifi) {
		this.timestamp = timestamp;
		this.percentage2G = percentage2G;
		this.percentage3G = percentage3G;
		this.percentage4G = percentage4G;
		this.percentageWifi = percentageWifi;
	}

	public double getPercentage2G() {
		return percentage2G;
	}

	public double getPercentage3G() {
		return percentage3G;
	}

	public double getPercentage4G() {
		return percentage4G;
	}

	public double getPercentageMobile() {
		return percentage2G + percentage3G + percentage4G;
	}

	public double getPercentageWifi() {
		return percentageWifi;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * True when the summed mobile share or the wifi share is above zero; averageRATShare leaves
	 * out shares where this is false.
	 */
	public boolean hasData() {
		return getPercentageMobile() > 0 || getPercentageWifi() > 0;
	}
}
