package app.wifi;

import android.annotation.TargetApi;
import android.os.Build;

import app.net.info.Clock;
import app.traffic.data.DataUsageReader;

/**
 * Each read first asks DataUsageReader for the span since the previous read. A null answer keeps
 * the previous bucket.
 */
public class DataUsageTracker implements DataUsage {
	private long lastSampleTime = -1;
	private DataUsageReader.UsageBucket usage = DataUsageReader.UsageBucket.createEmpty();
	private DataUsageReader tracker;

	DataUsageTracker() {
		tracker = new DataUsageReader();
		sample();
	}

	/**
	 * The first call only records the start time.
	 */
	private void sample() {
		final long now = Clock.now();
		if (lastSampleTime >= 0) {
			final DataUsageReader.UsageBucket wu = tracker.getTotalUsage(lastSampleTime, now);
			if (wu != null)
				usage = wu;
		}
		lastSampleTime = now;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public long getRxBytes() {
		sample();
		return usage.getRxBytes();
	}

	@Override
	public long getTxBytes() {
		sample();
		return usage.getTxBytes();
	}

}
