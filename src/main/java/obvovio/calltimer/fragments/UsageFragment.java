/*
 * Builds the mobile data usage screen: per-app totals for the current range, apps grouped under
 * free-data plans, and the share of the plan used. UsageLoadTask runs queryUsage off the main
 * thread. queryUsage reads NetworkStatsManager buckets, merges them by uid, sorts them, resolves
 * names and icons, and moves apps that belong to a free group into that group. onPostExecute then
 * attaches the resulting UsageAdapter. Without usage access, showEmptyState attaches an empty
 * adapter instead, and a swipe refresh makes the same choice again.
 */
package obvovio.calltimer.fragments;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gary.NoTePases.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import obvovio.calltimer.DividerDecoration;
import obvovio.calltimer.PermissionChecker;
import obvovio.calltimer.adapters.UsageAdapter;
import obvovio.calltimer.hangup.PlanUsageTracker;
import obvovio.calltimer.models.AppUsage;
import obvovio.calltimer.models.DataUsage;
import obvovio.calltimer.models.FreeAppsGroup;
import obvovio.calltimer.models.FreeAppsModel;
import obvovio.calltimer.models.TrafficUsage;

public class UsageFragment extends Fragment {
    private PackageManager packageManager;
    /**
     * Holds the apps that match no free group, in sorted order. It is rebuilt on each query.
     */
    private ArrayList<AppUsage> appUsageList;
    /**
     * Holds the free app groups loaded from preferences. Apps that match a group entry have their
     * usage copied into that entry.
     */
    private ArrayList<FreeAppsGroup> groupList;
    private RecyclerView recyclerView;
    private UsageAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View progressContainer;

    private PlanUsageTracker settingsStore;
    private Context context;

    /**
     * Read once in onCreate. When true, the comparator puts the tethering uid ahead of every other
     * uid.
     */
    private boolean showTethering;


    /**
     * Parses the JSON array stored under sp_free_apps into groups. Each group keeps its model's
     * data limit, unlimited flag and package names, and its usage stays unset until applyToFreeApp
     * fills it. A missing key gives an empty list.
     */
    private ArrayList<FreeAppsGroup> loadFreeApps() {
        String json = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).getString("sp_free_apps", null);

        if (json != null) {
            Gson gson = new Gson();
            FreeAppsModel[] freeAppsList = gson.fromJson(json, FreeAppsModel[].class);

            ArrayList<FreeAppsGroup> mList = new ArrayList<>();
            for (FreeAppsModel model : freeAppsList) {
                FreeAppsGroup group = new FreeAppsGroup();
                group.setDataLimit(model.getDataLimit());
                group.setUnlimitedData(model.isUnlimitedData());

                for (String packageName : model.getPackages()) {
                    AppUsage appUsage = new AppUsage();
                    appUsage.setPackageName(packageName);
                    group.addModel(appUsage);
                }

                mList.add(group);
            }
            return mList;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Return current time in millisecond.
     */
    private long currentTime() {
        return System.currentTimeMillis();
    }



    /**
     * Plan type 1 returns the long stored under sp_pl_en_da, or 0 if that is unset. Type 0 returns
     * the current time. Any other or missing type returns 0. queryUsage uses the result as the end
     * of its query range.
     */
    private long getPlanStartTime() {
        SharedPreferences preferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        int planType = preferences.getInt("sp_pl_ty", -1);
        long planStartTime = 0;
        if (planType == 1) {
            planStartTime = preferences.getLong("sp_pl_en_da", 0);
        } else if (planType == 0) {
            planStartTime = currentTime();
        }
        return planStartTime;
    }

    /**
     * Adds getTotalGroupUsage across all groups. queryUsage adds this back after subtracting
     * getFreeGroupUsage from the device total.
     */
    private long getTotalFreeUsage() {
        if (groupList.isEmpty()) {
            return 0;
        }

        long totalDataUsed = 0;

        for (FreeAppsGroup model : groupList) {
            totalDataUsed += model.getTotalGroupUsage();
        }

        return totalDataUsed;
    }

    /**
     * Adds getGroupUsage across all groups; queryUsage subtracts this amount from the device
     * total.
     */
    private long getFreeGroupUsage() {
        if (groupList.isEmpty()) {
            return 0;
        }

        long totalDataUsed = 0;

        for (FreeAppsGroup model : groupList) {
            totalDataUsed += model.getGroupUsage();
        }

        return totalDataUsed;
    }

    public static UsageFragment newInstance() {
        Bundle bundle = new Bundle();
        UsageFragment fragment = new UsageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void queryUsage() {
        packageManager = context.getPackageManager();
        appUsageList = new ArrayList<>();
        groupList = new ArrayList<>();

        // Get network stats manager instance.
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Passed to both stats queries, so the buckets cover this subscriber's mobile traffic.
        final String subscriberId = telephonyManager.getSubscriberId();
        NetworkStatsManager networkStatsManager = (NetworkStatsManager)
                context.getSystemService(Context.NETWORK_STATS_SERVICE);

        long startTime = settingsStore.getCycleStart();
        long endTime = getPlanStartTime();

        // Create map to store traffic usage by app
        Map<Integer, TrafficUsage> usageMap = new HashMap<>();

        // Groups are loaded before the buckets are read, because applyToFreeApp in the loop below
        // matches against them.
        groupList = loadFreeApps();

        NetworkStats networkStats;
        NetworkStats.Bucket bucket;
        DataUsage dataUsage;
        try {
            networkStats = networkStatsManager.querySummary(
                    ConnectivityManager.TYPE_MOBILE, subscriberId, startTime, endTime);

            while (networkStats.hasNextBucket()) {
                // A new Bucket is created on each pass, because getNextBucket fills the object it
                // is given.
                bucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(bucket);

                int uid = bucket.getUid();

                // Keep app, system and tethering uids only
                if ((uid >= 10000 && uid < 20000) || uid == 0 || uid == NetworkStats.Bucket.UID_TETHERING) {
                    long usage = bucket.getTxBytes() + bucket.getRxBytes();
                    long tx = bucket.getTxBytes();
                    long rx = bucket.getRxBytes();

                    TrafficUsage trafficUsage = new TrafficUsage(usage, rx, tx);

                    // Update hashmap to add all traffic data from same uid (apps with shared uid)
                    if (usageMap.containsKey(uid)) {
                        TrafficUsage usg = usageMap.get(uid);
                        usg.addUsage(usage, rx, tx);
                        usageMap.put(uid, usg);
                    } else {
                        // Add data usage for the first time
                        usageMap.put(uid, trafficUsage);

                    }
                }

            }
            networkStats.close();

            // Sort hashmap in descending order
            usageMap = sortByUsage(usageMap);

            // Use the sorted hashmap to add usage data into recyclerview
            for (Map.Entry<Integer, TrafficUsage> entry : usageMap.entrySet()) {
                AppUsage appUsage = new AppUsage();
                Drawable appIcon = null;
                String packageName = null;
                String appName = null;

                int uid = entry.getKey();
                appName = packageManager.getNameForUid(uid);

                // A null name is handled by uid. Uid 0 gets a fixed "Android OS" label. The
                // tethering uid gets its own entry and skips free-app matching. Any other uid gets
                // a placeholder label.
                if (appName == null) {
                    if (uid == 0) {
                        appName = "Android OS";
                        packageName = "Android OS";
                    } else if (uid == NetworkStats.Bucket.UID_TETHERING) {
                        long upload = entry.getValue().getTxUsage();
                        long download = entry.getValue().getRxUsage();
                        long appTotalUsage = entry.getValue().getTotalUsage();

                        appIcon = context.getDrawable(R.drawable.ic_hotspot);
                        // Set all values for this app
                        appUsage.setIcon(appIcon);
                        appUsage.setUid(uid);
                        appUsage.setAppName("Tethering & portable hotspot");
                        appUsage.setUploadDataUsage(upload);
                        appUsage.setDownloadDataUsage(download);
                        appUsage.setTotalDataUsage(appTotalUsage);

                        appUsageList.add(appUsage);
                        // Tethering skips the name, icon and free-group steps below and always
                        // goes into the main list.
                        continue;
                    } else {
                        packageName = "Name not found";
                        appName = "Name not found";
                    }
                }

                long upload = entry.getValue().getTxUsage();
                long download = entry.getValue().getRxUsage();
                long appTotalUsage = entry.getValue().getTotalUsage();

                // Keeps only the text before the first colon, e.g. "pkg:10123" becomes "pkg". That
                // part is used for the label, icon and free-group lookups.
                String pkgStr = appName.split(":")[0];

                // Setting packageName here makes the branch below use this fixed label instead of
                // a label lookup.
                if (pkgStr.equalsIgnoreCase("com.google.uid.shared")) {
                    packageName = "Google Play Services";
                }

                // packageName is still null only for uids that resolved to a name. Those look up
                // the app label and fall back to the raw package string.
                if (packageName == null) {
                    try {
                        ApplicationInfo info = packageManager.getApplicationInfo(pkgStr, 0);
                        appName = packageManager.getApplicationLabel(info).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        appName = pkgStr;
                    }
                } else {
                    appName = packageName;
                }

                // The icon lookup uses pkgStr, so placeholder and fixed labels fall back to the
                // default icon.
                try {
                    appIcon = packageManager.getApplicationIcon(pkgStr);
                } catch (PackageManager.NameNotFoundException e) {
                    appIcon = context.getDrawable(R.drawable.ic_default_android);
                }

                // Set all values for this app
                appUsage.setIcon(appIcon);
                appUsage.setUid(uid);
                appUsage.setAppName(appName);
                appUsage.setUploadDataUsage(upload);
                appUsage.setDownloadDataUsage(download);
                appUsage.setTotalDataUsage(appTotalUsage);

                // An app that belongs to a free group has its values copied into that group's
                // entry. It is left out of appUsageList, so it appears only under the group.
                if (!applyToFreeApp(pkgStr, appUsage)) {
                    appUsageList.add(appUsage);
                }
            }

            // Calculate total usage by the device by adding rx and tx network
            bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE,
                    subscriberId, startTime, endTime);
            long usage = bucket.getTxBytes() + bucket.getRxBytes();
            // Example: a device total of 5000 bytes, a group usage of 1200 and a total group usage
            // of 200 give 5000 - 1200 + 200 = 4000.
            long modifiedUsage = usage - getFreeGroupUsage();
            modifiedUsage += getTotalFreeUsage();

            // The percentage is stored both truncated to an int and as the full double.
            Double usagePercent = usagePercent(modifiedUsage);
            dataUsage = new DataUsage(
                    settingsStore.isUnlimitedData(),
                    usagePercent.intValue(),
                    usagePercent,
                    modifiedUsage
            );
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();

            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.query_summary_error, Toast.LENGTH_LONG).show();
                }
            });

            // groupList is not reset here, so the groups still reach the adapter with whatever
            // usage was applied before the failure.
            dataUsage = new DataUsage(false, 0, 0.00, 0);
            appUsageList = new ArrayList<>();
        }

        adapter = new UsageAdapter(context, dataUsage, groupList, appUsageList, settingsStore, false);
    }

    /**
     * Runs on the main thread. It passes true as the last UsageAdapter argument, where queryUsage
     * passes false. It also stops the refresh spinner and hides the progress view, as
     * onPostExecute does.
     */
    private void showEmptyState() {
        DataUsage dataUsage = new DataUsage(false, 0, 0.00, 0);
        appUsageList = new ArrayList<>();
        groupList = new ArrayList<>();
        adapter = new UsageAdapter(context, dataUsage, groupList, appUsageList, settingsStore, true);
        progressContainer.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_usage, container, false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        //Setting the listener to swipe view
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!PermissionChecker.hasUsageAccess(context)) {
                    showEmptyState();
                } else {
                    new UsageLoadTask().execute();
                }
            }
        });

        progressContainer = view.findViewById(R.id.progressbar_container);

        // Recyclerview
        recyclerView = (RecyclerView) view.findViewById(R.id.main_recycler);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        DividerDecoration dividerDecoration = new DividerDecoration(context, R.drawable.divider_left_margin);
        recyclerView.addItemDecoration(dividerDecoration);

        // Load usage data and display in recyclerview
        if (!PermissionChecker.hasUsageAccess(context)) {
            showEmptyState();
        } else {
            new UsageLoadTask().execute();
        }

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets context and the plan tracker before onCreateView starts any load that reads them.
        context = getActivity();
        settingsStore = new PlanUsageTracker(context);
        // Read only here, so a change to the hotspot tracking setting takes effect when the
        // fragment is created again.
        showTethering = settingsStore.isHotspotTrackingOn();
    }

    /**
     * Matches the exact package name against group entries in order and stops at the first match.
     * A package listed in two groups fills only the first one.
     */
    private boolean applyToFreeApp(String pkg, AppUsage usage) {
        for (FreeAppsGroup model : groupList) {
            List<AppUsage> canApply = model.getFreeAppsList();
            for (AppUsage appUsage : canApply) {
                if (appUsage.getPackageName().equals(pkg)) {
                    appUsage.copyInfoValues(usage);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The comparator reads usage values from the unsorted source map, and that map is not used
     * again after this call.
     */
    private TreeMap<Integer, TrafficUsage> sortByUsage(Map<Integer, TrafficUsage> usage) {
        Comparator<Integer> comparator = new UsageComparator(usage);
        // TreeMap is a map sorted by its keys.
        // The comparator is used to sort the TreeMap by keys.
        TreeMap<Integer, TrafficUsage> result = new TreeMap<>(comparator);
        result.putAll(usage);

        return result;
    }

    /**
     * A missing or zero plan size returns 0 instead of dividing. For example, 4000 bytes used of a
     * 10000-byte plan gives 40.0.
     */
    private double usagePercent(long totalUsage) {
        SharedPreferences preferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        long dataPlanRaw = preferences.getLong("sp_pl_raw_da", 0);

        if (dataPlanRaw == 0) {
            return dataPlanRaw;
        } else {
            return  (double) (totalUsage * 100) / dataPlanRaw;
        }
    }

    /**
     * Never returns 0, so the TreeMap never treats two uids as the same key. For equal totals, the
     * first argument is placed ahead of the second.
     */
    class UsageComparator implements Comparator<Integer> {
        Map<Integer, TrafficUsage> map;
        public UsageComparator(Map<Integer, TrafficUsage> map) {
            this.map = map;
        }

        // Note: This comparator imposes orderings that are
        // inconsistent with equals.    
        public int compare(Integer a, Integer b) {
            if (showTethering && a == NetworkStats.Bucket.UID_TETHERING) {
                return -1;
            } else if (showTethering && b == NetworkStats.Bucket.UID_TETHERING) {
                return 1;
            } else if (map.get(a).getTotalUsage() >= map.get(b).getTotalUsage()) {
                return -1;
            } else {
                return 1;
            } // returning 0 would merge keys
        }
    }

    /**
     * doInBackground always returns true, and onPostExecute ignores that value. onPostExecute
     * attaches whatever adapter queryUsage built, then stops the spinner and hides the progress
     * view.
     */
    private class UsageLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            queryUsage();
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            recyclerView.setAdapter(adapter);
            swipeRefresh.setRefreshing(false);
            progressContainer.setVisibility(View.GONE);
        }
    }
}
