/*
 * Queries NetworkStats summaries or details for a network type, subscriber and time range;
 * RemoteException is checked, so callers must catch or declare it.
 */
package app.system.api;

import android.app.usage.NetworkStats;
import android.os.RemoteException;

public interface NetworkStatsProvider {

    NetworkStats querySummary(int type, String subscriberId, long startTime, long endTime) throws SecurityException, RemoteException;

    NetworkStats queryDetails(int type, String subscriberId, long startTime, long endTime) throws SecurityException, RemoteException;
}
