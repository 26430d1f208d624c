package com.MelviRex.CallTimerProLib.usage;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.MelviRex.CallTimerProLib.Logs.UsageLog;
import com.MelviRex.util.AppHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data each app used, from the system's network statistics. Network types are masks of 1
 * (mobile) and 2 (Wi-Fi), as the updater numbers networks; 3 is both.
 */
public class DataUsageProvider extends UsageProvider {

    DataUsageProvider(Context context) {
        super(context, UsageType.DATA);
    }

    /**
     * The apps with the most data from "from" to "to" on the networks given, most first; with
     * appsOnly, the system's own traffic (uids without a package) is left out.
     */
    public List<UsageLog.UsageEntry> getTopEntries(List<Integer> networkTypes, long from, long to, int count, boolean appsOnly) {
        int mask = 0;
        for (Integer networkType : networkTypes) {
            mask |= networkType;
        }
        final List<UsageLog.UsageEntry> entries = new ArrayList<>();
        for (Map.Entry<String, Long> app : getUsageByPackage(mask, from, to).entrySet()) {
            if (!appsOnly || app.getKey().indexOf('.') > 0) {
                entries.add(new UsageLog.UsageEntry(app.getKey(), app.getValue()));
            }
        }
        Collections.sort(entries, (a, b) -> Long.compare(b.amount, a.amount));
        return entries.size() > count ? entries.subList(0, count) : entries;
    }

    /** Bytes per package name (the uid's number when no package has it) on the networks of the mask. */
    Map<String, Long> getUsageByPackage(int networkMask, long from, long to) {
        final Map<String, Long> usage = new HashMap<>();
        final NetworkStatsManager manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        if (manager == null) {
            return usage;
        }
        final int[] networks = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        for (int i = 0; i < networks.length; i++) {
            if ((networkMask & (1 << i)) == 0) {
                continue;
            }
            try {
                final NetworkStats stats = manager.querySummary(networks[i], null, from, to);
                final NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                while (stats.hasNextBucket() && stats.getNextBucket(bucket)) {
                    final String[] packages = context.getPackageManager().getPackagesForUid(bucket.getUid());
                    final String key = packages != null && packages.length > 0 ? packages[0] : String.valueOf(bucket.getUid());
                    final Long bytes = usage.get(key);
                    usage.put(key, (bytes != null ? bytes : 0) + bucket.getRxBytes() + bucket.getTxBytes());
                }
                stats.close();
            } catch (Exception e) {
                // No usage access (SecurityException) or no statistics (RemoteException).
                AppHelper.logException(e);
            }
        }
        return usage;
    }
}
