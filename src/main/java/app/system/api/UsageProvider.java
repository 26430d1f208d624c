/*
 * Queries UsageStats for an interval and time range, and network summaries as UsageEvent lists.
 */
package app.system.api;

import android.app.usage.UsageStats;

import app.radio.trace.UsageEvent;

import java.util.List;

public interface UsageProvider {

    List<UsageStats> queryUsageStats(int interval, long beginTime, long endTime);

    List<UsageEvent> queryNetworkSummaries(long offset, long runningSince);
}
