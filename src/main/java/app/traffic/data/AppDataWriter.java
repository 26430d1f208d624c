/*
 * Builds the "AppUsage" JSON report from mobile and Wi-Fi usage buckets. A caller sets both query
 * ranges and bucket lists through the chaining setters before toJson(). toJson then writes a
 * version 1 header and one query object per network. Mobile is type 0 and carries the subscription
 * id; Wi-Fi is type 1. In each query, buckets are grouped by uid and matched against the
 * installed-package list for names and labels. Fixed entries for total traffic (uid 1) and the
 * special uids -4 and -5 are always added.
 */
package app.traffic.data;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;

import app.core.CoreMediator;
import json.JsonObject;
import app.platform.services.DeviceInfo;
import app.traffic.data.DataUsageReader.UsageBucket;
import app.packages.PackageInfos;

import com.tm.netperform.Logger;
import com.tm.netperform.TrafficTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
class AppDataWriter {

    private long mobileStart;
    private long mobileEnd;
    private String subscriptionId;

    private long totalStart;
    private long totalEnd;

    /**
     * Both lists must be set before toJson(), because groupByUid iterates them directly.
     */
    private List<UsageBucket> mobileBuckets;
    private List<UsageBucket> totalBuckets;


    private JsonObject buildWifiQuery(long start, long end, List<UsageBucket> app) {
        JsonObject query = new JsonObject();
        query.putLong("type", 1L);
        query.putTimestamp("startTs", start);
        query.putTimestamp("endTs", end);
        query.putObject("apps", buildAppsArray(app));
        return query;
    }

    /**
     * Stores the Wi-Fi range and buckets for toJson(). It returns this so the mobile setter can be
     * chained.
     */
    AppDataWriter setWifiQuery(long from, long until, List<UsageBucket> total) {
        this.totalStart = from;
        this.totalEnd = until;
        this.totalBuckets = total;
        return this;
    }

    private  JsonObject buildMobileQuery(long start, long end, String id, List<UsageBucket> app) {
        JsonObject query = new JsonObject();
        query.putLong("type", 0L);
        query.put("subscriptionId", id);
        query.putTimestamp("startTs", start);
        query.putTimestamp("endTs", end);
        query.putObject("apps", buildAppsArray(app));
        return query;
    }


    AppDataWriter setMobileQuery(long from, long to, String id, List<UsageBucket> total) {
        this.mobileStart = from;
        this.mobileEnd = to;
        this.subscriptionId = id;
        this.mobileBuckets = total;
        return this;
    }

    /**
     * Writes the mobile query before the Wi-Fi query under the same "query" key.
     */
    JsonObject toJson() {
        JsonObject root = new JsonObject();
        JsonObject info = new JsonObject();
        info.putLong("version", 1L);
        JsonObject queries = new JsonObject();
        queries.putObject("query", buildMobileQuery(mobileStart, mobileEnd, subscriptionId, mobileBuckets));
        queries.putObject("query", buildWifiQuery(totalStart, totalEnd, totalBuckets));
        info.putObject("queries", queries);
        root.putObject("AppUsage", info);
        return root;
    }

    /**
     * Emits one "app" object for each uid in names. A uid that has buckets but matches no package
     * in the task list is left out. A special entry with no buckets gets null from apps.get.
     */
    private JsonObject buildAppsArray(List<UsageBucket> app) {
        JsonObject array = new JsonObject();
        Map<Integer, List<UsageBucket>> apps = groupByUid(app);
        Map<Integer, AppInfo> names = buildAppInfoMap(apps.keySet());
        addSpecialUids(names);
        for (Integer i : names.keySet()) {
            JsonObject appObj = buildAppEntry(names.get(i), apps.get(i));
            array.putObject("app", appObj);
        }
        return array;
    }

    // Entries for total traffic (1) and the special uids -4 and -5
    private void addSpecialUids(Map<Integer, AppInfo> names) {
        AppInfo total = new AppInfo(1, "Total Traffic", "Total Traffic");
        names.put(1, total);
        AppInfo system = new AppInfo(-4,
                TrafficTypes.uidName(-4),
                TrafficTypes.labelForUid(null, -4));
        names.put(-4, system);
        AppInfo unknown = new AppInfo(-5,
                TrafficTypes.uidName(-5),
                TrafficTypes.labelForUid(null, -5));
        names.put(-5, unknown);
    }

    /**
     * A known system uid gets its fixed name instead of a package-manager label. A lookup failure
     * is logged and gives "". A null package also gives "".
     */
    private static String resolveAppLabel(PackageInfos.PackageData include) {

        if (include == null) {
            return "";
        }

        String caption = "";

        try {
            caption = TrafficTypes.isKnownSystemUid(include.uid)
                    ? TrafficTypes.uidName(include.uid)
                    : DeviceInfo.getPackageProvider().getAppInfoEntry(include.packageName, PackageManager.GET_META_DATA).label;
        } catch (Exception ex) {
            Logger.error("AppDataWriter", ex);
        }

        return caption;
    }


    private JsonObject buildAppEntry(AppInfo info, List<UsageBucket> buckets) {
        JsonObject entry = new JsonObject();
        entry.putLong("uid", info.uid);
        entry.put("name", info.name);
        entry.put("package", info.packageName);
        entry.putConvertibles("buckets", buckets);
        return entry;
    }


    /**
     * Keeps only packages from CoreMediator's task list whose uid has buckets. When two packages
     * share a uid, the later one overwrites the earlier.
     */
    private Map<Integer, AppInfo> buildAppInfoMap(Set<Integer> uids) {

        Map<Integer, AppInfo> res = new HashMap<>();

        for (PackageInfos.PackageData d : CoreMediator.getInstance().getTaskList()) {

            int uid = d.uid;

            if (uids.contains(uid)) {
                res.put(uid, AppInfo.fromUsage(d));
            }
        }

        return res;
    }

    /**
     * Buckets keep their input order within each uid's list.
     */
    static HashMap<Integer, List<UsageBucket>> groupByUid(List<UsageBucket> buckets) {
        HashMap<Integer, List<UsageBucket>> res = new HashMap<>();

        for (UsageBucket b : buckets) {
            if (!res.containsKey(b.getUid())) {
                res.put(b.getUid(), new ArrayList<UsageBucket>());
            }
            res.get(b.getUid()).add(b);
        }

        return res;
    }

    private static class AppInfo {

        int uid;
        String name;
        String packageName;

        AppInfo(int uid, String name, String packageName) {
            this.uid = uid;
            this.name = name;
            this.packageName = packageName;
        }

        private static AppInfo fromUsage(PackageInfos.PackageData d) {
            return new AppInfo(d.uid, AppDataWriter.resolveAppLabel(d), d.packageName);
        }
    }
}
