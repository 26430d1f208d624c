package app.core;

import app.net.NetworkTypes;

/**
 * Accumulates byte counts per network generation and reports each generation's share of the sum as
 * a percentage.
 */
public class NetworkTimeTotals {
	private long total = 0L;
	private long time2g = 0L;
	private long time3g = 0L;
	private long time4g = 0L;
    private long timeWifi = 0L;

    public void addBytes(NetworkTypes.CellGeneration generation, long bytes){
		// UNKNOWN bytes are dropped before reaching the total, so the shares of the four known
		// kinds add up to about 100.
		if(generation == NetworkTypes.CellGeneration.UNKNOWN) {
			return;
		}
		total += bytes;
		
		switch (generation) {
			case CLASS_2G:
				time2g += bytes;
				break;
			case CLASS_3G:
				time3g += bytes;
				break;
			case CLASS_4G:
				time4g += bytes;
				break;
            case CLASS_WIFI:
                timeWifi += bytes;
                break;
		}
    }

	public double getWifiShare() {
		return percentOf(timeWifi);
	}

	public double get3gShare() {
		return percentOf(time3g);
	}

	public double get4gShare() {
		return percentOf(time4g);
	}

	public double get2gShare() {
		return percentOf(time2g);
	}

	/**
	 * Returns -1 while nothing has been counted. For example, 300 Wi-Fi bytes and 100 4G bytes
	 * give 75.0 for Wi-Fi, after rounding by NumberUtils.round.
	 */
	private double percentOf(double value) {
		double result = -1.0;
		if(total > 0) {
			result = value * 100/ total;
			result = NumberUtils.round(result);
		}
		return result;
	}
}
