/*
 * Builds the collector with a DataUsageTracker on Android M and later, otherwise with the given
 * TrafficRecorder.
 */
package app.wifi;

import android.os.Build;

import app.traffic.data.TrafficRecorder;

public class WifiCollectorFactory {
	public static WifiCollector create(TrafficRecorder tarffic) {
		return WifiCollector.attachDataUsage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new DataUsageTracker() : tarffic);
	}
}
