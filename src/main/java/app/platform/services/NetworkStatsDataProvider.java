package app.platform.services;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.os.RemoteException;

import app.system.api.NetworkStatsProvider;

/**
 * {@link NetworkStatsProvider} on the platform's NetworkStatsManager (usage access granted by the
 * user).
 */
class NetworkStatsDataProvider implements NetworkStatsProvider {

    private final NetworkStatsManager manager;

    NetworkStatsDataProvider(Context context) {
        manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
    }

    @Override
    public NetworkStats querySummary(int type, String subscriberId, long startTime, long endTime)
            throws SecurityException, RemoteException {
        return manager.querySummary(type, subscriberId, startTime, endTime);
    }

    @Override
    public NetworkStats queryDetails(int type, String subscriberId, long startTime, long endTime)
            throws SecurityException, RemoteException {
        return manager.queryDetails(type, subscriberId, startTime, endTime);
    }
}
