package app.wifi;

import android.annotation.TargetApi;
import android.os.Build;

import app.net.info.Clock;
import app.traffic.data.DataUsageReader;

/**
 * Each read first asks DataUsageReader for the span from the first read to now, so the counts are
 * running totals and an rx read and the tx read after it cover the same span. A null answer keeps
 * the previous bucket.
 */
public class DataUsageTracker implements DataUsage {
	private long startTime = -1;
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
		if (startTime >= 0) {
			final DataUsageReader.UsageBucket wu = tracker.getTotalUsage(startTime, now);
			if (wu != null)
				usage = wu;
		} else
			startTime = now;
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
