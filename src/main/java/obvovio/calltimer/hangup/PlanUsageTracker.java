/*
 * Computes how much of a mobile plan has been used in the current billing cycle. It reads plan
 * settings from the sp_my_sh_pr_86 preferences, outgoing calls from the call log, sent messages
 * from the SMS provider, and mobile traffic from NetworkStatsManager. getCycleStart and
 * getCycleEnd turn the stored plan type, cycle type and dates into a time window: every usage
 * query uses the start, and the data queries also use the end. getTotalDataUsage sums traffic per
 * uid, resolves app labels, fills the free-app groups read from JSON and adjusts the device total
 * by those groups. It also stores the total and any tethering usage in fields, which getUsageRatio
 * and getDeviceUsage then reuse.
 */
package obvovio.calltimer.hangup;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.gary.NoTePases.R;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import obvovio.calltimer.CallScreeningChecker;
import obvovio.calltimer.DataUnit;
import obvovio.calltimer.PermissionChecker;
import obvovio.calltimer.models.AppUsage;
import obvovio.calltimer.models.CallUsage;
import obvovio.calltimer.models.FreeAppsGroup;
import obvovio.calltimer.models.FreeAppsModel;
import obvovio.calltimer.models.HotspotUsage;
import obvovio.calltimer.models.PlanInfo;
import obvovio.calltimer.models.SmsUsage;
import obvovio.calltimer.models.TrafficUsage;

/**
 * getUsageRatio reuses cachedUsage once it is non-zero, and getDeviceUsage reuses deviceUsage once
 * it is set, so within one instance both can return figures from an earlier query.
 */
public class PlanUsageTracker {
    private Context context;
    private SharedPreferences prefs;
    /**
     * Set by getTotalDataUsage when it meets uid -5, or lazily by getDeviceUsage; neither path
     * ever resets it to null.
     */
    private HotspotUsage deviceUsage;
    /**
     * Holds the last total from a successful getTotalDataUsage; 0 counts as not yet computed, so a
     * genuine zero total makes getUsageRatio query again.
     */
    private long cachedUsage;
    /**
     * Read once here, so a later change to sp_pl_unl_da is not seen by getUsageRatio on this
     * instance, unlike isUnlimitedData.
     */
    private boolean unlimitedData;

    public PlanUsageTracker(Context context) {
        this.prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        this.context = context;
        // prefs must be assigned before this call, because isUnlimitedData reads the field.
        this.unlimitedData = isUnlimitedData();
        isHotspotTrackingOn();
    }

    /**
     * Rebuilds the free-app groups from the JSON array under sp_free_apps: each FreeAppsModel
     * becomes a group with its limit, its unlimited flag and one empty AppUsage per package. Usage
     * numbers are filled in later by applyAppInfo, and a missing key gives an empty list.
     */
    private ArrayList<FreeAppsGroup> getFreeAppGroups() {
        SharedPreferences prefs = context.getSharedPreferences("sp_my_sh_pr_86",
                Context.MODE_PRIVATE);
        final String json =
                prefs.getString("sp_free_apps", null);

        if (json != null) {
            FreeAppsModel[] groupsCopy = new Gson().fromJson(json, FreeAppsModel[].class);
            ArrayList<FreeAppsGroup> groups = new ArrayList<>();
            for (FreeAppsModel freeAppsModel : groupsCopy) {
                FreeAppsGroup group = new FreeAppsGroup();
                group.setDataLimit(freeAppsModel.getDataLimit());
                group.setUnlimitedData(freeAppsModel.isUnlimitedData());
                for (String packageName : freeAppsModel.getPackages()) {
                    AppUsage appUsage = new AppUsage();
                    appUsage.setPackageName(packageName);
                    group.addModel(appUsage);
                }
                groups.add(group);
            }
            return groups;
        } else return new ArrayList<>();
    }


    /**
     * Sums the DURATION column of outgoing calls made since the cycle start; incoming, missed and
     * any other call types add nothing. The NUMBER sort order has no effect on the sum.
     */
    private long getOutgoingCallDuration() {

        String[] projection = new String[]{
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE,
        };

        long timeStart = getCycleStart();
        String sortOrder = CallLog.Calls.NUMBER + " asc";
        String selection;

        // Uses a strict greater-than, so a call stamped exactly at the cycle start is left out,
        // whereas getSmsSentCount uses >= and counts such a message.
        selection = CallLog.Calls.DATE + ">?";

        String[] selectionArgs = {String.valueOf(timeStart)};
        Cursor cur = context.getApplicationContext().getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);

        long total_duration = 0;
        // Checking the count first skips moveToFirst on an empty result, leaving the total at 0.
        int callCount = cur.getCount();

        if (callCount > 0) {
            cur.moveToFirst();

            do {
                long duration = cur.getLong(cur.getColumnIndex(CallLog.Calls.DURATION));
                int type = cur.getInt(cur.getColumnIndex(CallLog.Calls.TYPE));

                switch (type) {
                    case CallLog.Calls.INCOMING_TYPE:
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        total_duration = total_duration + duration;
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        break;
                }
            } while (cur.moveToNext());
        }
        cur.close();

        return total_duration;
    }

    private long now() {
        return System.currentTimeMillis();
    }


    /**
     * For prepaid (sp_pl_ty 1) returns the stored sp_pl_en_da time; for postpaid (0) returns now,
     * so data queries run from the cycle start to the present; any other plan type gives 0.
     */
    private long getCycleEnd() {
        SharedPreferences prefs = context.getSharedPreferences("sp_my_sh_pr_86",
                Context.MODE_PRIVATE);
        int planType = prefs.getInt("sp_pl_ty", -1);
        long endTime = 0;

        //Prepaid
        if (planType == 1) {
            endTime = prefs.getLong("sp_pl_en_da", 0);
        }
        //Postpaid
        else if (planType == 0) {
            endTime = now();
        }

        return endTime;
    }

    public boolean isHotspotTrackingOn() {
        return prefs.getBoolean("sp_pl_hs_st", false);
    }

    /**
     * Falls back to day 1 of the month when no bill day is stored.
     */
    private int getBillDate() {
        return prefs.getInt("sp_pl_bi_da", 1);
    }


    /**
     * Counts the rows in the sent-SMS provider dated at or after the cycle start; each row counts
     * as one message, whatever its length.
     */
    private int getSmsSentCount() {

        Uri mms = Uri.parse("content://sms/sent");
        Cursor c = context.getApplicationContext().getContentResolver().query(
                mms,
                null,
                "date >=?",
                new String[]{String.valueOf(getCycleStart())},
                null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Returns 0 without querying when PermissionChecker denies access. The per-app pass that
     * follows runs only for its side effects on the free-app groups and deviceUsage; the returned
     * figure comes from the device-wide summary.
     */
    private long getTotalDataUsage() {
        if (!PermissionChecker.hasPermission(context)) return 0;

        PackageManager pacMag = context.getPackageManager();
        ArrayList<FreeAppsGroup> freeAppGroups = getFreeAppGroups();
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String subscriberId;
        subscriberId = tManager.getSubscriberId();
        NetworkStatsManager nsm = null;
        long totalDataUsageAPI_23 = 0;
        nsm = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        int NetworkType = ConnectivityManager.TYPE_MOBILE;

        long endTime = getCycleEnd();
        long startTime = getCycleStart();

        HashMap<Integer, TrafficUsage> trafficUsageHashMap = new HashMap<>();
        try {
            // The summary can hold several buckets for the same uid within the window, so they are
            // folded into one running TrafficUsage per uid.
            NetworkStats networkStatsSummary = nsm.querySummary(NetworkType, subscriberId, startTime, endTime);
            do {
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                networkStatsSummary.getNextBucket(bucket);
                int uid = bucket.getUid();
                // Keeps uids from 10000 up to 19999, plus uid 0 and uid -5; the code below labels
                // 0 as Android OS and -5 as tethering, and all other uids are dropped.
                if ((uid >= 10000 && uid < 20000) || uid == 0 || uid == -5) {

                    long bytesDownloaded = bucket.getRxBytes();
                    long bytesUploaded = bucket.getTxBytes();

                    //add up total usage to totalUsage
                    long totalUsage = bytesDownloaded + bytesUploaded;
                    TrafficUsage trafficUsage = new TrafficUsage(totalUsage, bytesDownloaded, bytesUploaded);

                    // Example: two buckets of 3 MB and 2 MB for uid 10123 end up as one 5 MB
                    // entry.
                    if (trafficUsageHashMap.containsKey(uid)) {
                        TrafficUsage value = trafficUsageHashMap.get(uid);
                        value.addUsage(totalUsage, bytesDownloaded, bytesUploaded);
                        trafficUsageHashMap.put(uid, value);
                    } else {
                        trafficUsageHashMap.put(uid, trafficUsage);
                    }
                }
            } while (networkStatsSummary.hasNextBucket());
            networkStatsSummary.close();

            //sort the map
            TreeMap<Integer, TrafficUsage> sortedUsage = sortByUsage(trafficUsageHashMap);

            for (Map.Entry<Integer, TrafficUsage> entry : sortedUsage.entrySet()) {
                AppUsage appUsage = new AppUsage();
                String packageName = null;
                String name;
                int key = entry.getKey();
                // Gives a package name, or for a shared uid a name with a ":uid" suffix; null
                // means no package owns the uid.
                name = pacMag.getNameForUid(key);
                // An unnamed uid gets a fixed label, which then serves as both the display label
                // and the name used for group matching.
                if (name == null) {
                    if (key == 0) packageName = "Android OS";
                    else if (key == -5) packageName = "Tethering & portable hotspot";
                    else {
                        packageName = "Name not found";
                }
                    name = packageName;
                }

                long uploadDataUsage = entry.getValue().getTxUsage();
                long downloadDataUsage = entry.getValue().getRxUsage();
                long totalDataUsage = entry.getValue().getTotalUsage();
                // Keeping only the part before ':' turns a shared-uid name into one usable for the
                // label lookup and for matching against group package names.
                name = name.split(":")[0];
                if (name.equalsIgnoreCase("com.google.uid.shared"))
                    packageName = "Google Play Services";
                // packageName holds the display label at this point; it is looked up only if no
                // fixed label or override was set, and falls back to the raw name when the package
                // isn't installed.
                if (packageName == null) {
                    try {
                        ApplicationInfo appInfo = pacMag.getApplicationInfo(name, 0);
                        packageName = pacMag.getApplicationLabel(appInfo).toString();

                    } catch (PackageManager.NameNotFoundException e) {
                        packageName = name;
                    }
                }
                // The package identifier goes to setPackageName and the readable label to
                // setAppName.
                appUsage.setPackageName(name);
                appUsage.setAppName(packageName);
                appUsage.setUploadDataUsage(uploadDataUsage);
                appUsage.setDownloadDataUsage(downloadDataUsage);
                appUsage.setTotalDataUsage(totalDataUsage);
                // Copies this app's figures into every free-app group entry with the same package
                // name.
                applyAppInfo(name, appUsage, freeAppGroups);

                // Stores tethering usage in deviceUsage as a side effect, so a later
                // getDeviceUsage call returns it without querying again.
                if (key == -5) {
                    deviceUsage = new HotspotUsage(context);
                    deviceUsage.copyInfoValues(appUsage);
                }
            }

            // Takes the total for the whole device over the same window and subscriber as the
            // per-uid summary.
            NetworkStats.Bucket bucket = nsm.querySummaryForDevice(NetworkType, subscriberId, startTime,
                    endTime);
            long rxBytes = bucket.getRxBytes();
            long txBytes = bucket.getTxBytes();
            totalDataUsageAPI_23 = rxBytes + txBytes;
            // Swaps the summed getGroupUsage of the groups for their summed getTotalGroupUsage.
            // Example: a 10,000 MB device total, 3,000 MB of group usage and a 1,000 MB group
            // total give 8,000 MB.
            totalDataUsageAPI_23 = totalDataUsageAPI_23 - sumGroupUsage(freeAppGroups) +
                    sumTotalGroupUsage(freeAppGroups);
            // Reached only when the queries succeed, so a failed call leaves the earlier cached
            // value in place.
            cachedUsage = totalDataUsageAPI_23;
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        return totalDataUsageAPI_23;
    }


    /**
     * Adds up getTotalGroupUsage over all groups; an empty list gives 0, the same as the loop
     * would.
     */
    private long sumTotalGroupUsage(ArrayList<FreeAppsGroup> freeAppsGroups) {
        if (freeAppsGroups.isEmpty()) return 0;
        long sum = 0;
        for (FreeAppsGroup freeAppsGroup : freeAppsGroups) {
            sum += freeAppsGroup.getTotalGroupUsage();
        }
        return sum;
    }


    /**
     * Matching uses exact string equality on the package name. An app listed in several groups
     * updates each of them, and an unlisted app changes nothing.
     */
    private void applyAppInfo(String name, AppUsage appUsage,
                              ArrayList<FreeAppsGroup> freeAppGroups) {
        for (FreeAppsGroup freeAppsGroup : freeAppGroups) {
            for (AppUsage appUsage1 : freeAppsGroup.getFreeAppsList()) {
                if (appUsage1.getPackageName().equals(name)) {
                    appUsage1.copyInfoValues(appUsage);
                }
            }
        }
    }

    /**
     * Adds up getGroupUsage over all groups; this is the amount that getTotalDataUsage subtracts
     * from the device total.
     */
    private long sumGroupUsage(ArrayList<FreeAppsGroup> freeAppGroups) {
        if (freeAppGroups.isEmpty()) return 0;
        long sum = 0;
        for (FreeAppsGroup freeAppsGroup : freeAppGroups) {
            sum += freeAppsGroup.getGroupUsage();
        }
        return sum;
    }

    /**
     * Needs both the sp_pl_call_st flag and the call-screening permission for the given context;
     * isCallTrackingOn checks only the flag.
     */
    public boolean isCallTrackingActive(Context context) {
        boolean isCallTrackingOn = prefs.getBoolean("sp_pl_call_st", false);
        return isCallTrackingOn && CallScreeningChecker.hasPermission(context);
    }

    public boolean isCallTrackingOn() {
        return prefs.getBoolean("sp_pl_call_st", false);
    }

    /**
     * Queries the call log on every call, even when tracking is off; the stored limit defaults to
     * 0.
     */
    public CallUsage getCallUsage() {
        boolean isTracking = prefs.getBoolean("sp_pl_call_st", false);
        long callLimitMS = prefs.getLong("sp_pl_call_lm", 0);
        long usedCallDuration = getOutgoingCallDuration();
        return new CallUsage(isTracking, callLimitMS, usedCallDuration);
    }

    public boolean isSmsTrackingOn() {
        return prefs.getBoolean("sp_pl_sms_st", false);
    }

    /**
     * Counts sent messages on every call, whether or not tracking is on; the stored limit defaults
     * to 0.
     */
    public SmsUsage getSmsUsage() {
        boolean isTracking = prefs.getBoolean("sp_pl_sms_st", false);
        int limit = prefs.getInt("sp_pl_sms_lm", 0);
        int usage = getSmsSentCount();
        return new SmsUsage(isTracking, limit, usage);
    }

    /**
     * With sp_pl_unl_da set, the data amount and unit are reported as 0 instead of their stored
     * values. Unset keys read as -1 here, unlike getBillDate, which defaults to 1.
     */
    public PlanInfo getPlanSettings() {
        PlanInfo planInfo = new PlanInfo();

        int planType = prefs.getInt("sp_pl_ty", -1);
        boolean unlimitedData = prefs.getBoolean("sp_pl_unl_da", false);
        float dataAmount = unlimitedData ? 0 : prefs.getFloat("sp_pl_da_am", -1);
        int dataUnit = unlimitedData ? 0 : prefs.getInt("sp_pl_da_un", -1);
        int cycle_type = prefs.getInt("sp_pl_cy", -1);
        boolean hotspotTracking = prefs.getBoolean("sp_pl_hs_st", false);
        boolean callTracking = prefs.getBoolean("sp_pl_call_st", false);
        long callLimit = prefs.getLong("sp_pl_call_lm", 0);
        boolean smsTracking = prefs.getBoolean("sp_pl_sms_st", false);
        int smsLimit = prefs.getInt("sp_pl_sms_lm", 0);

        planInfo.setPlan_type(planType);
        planInfo.setDataAmount(dataAmount);
        planInfo.setDataUnit(dataUnit);
        planInfo.setCycle_type(cycle_type);


        // Postpaid supports two cycle types: 0 uses a monthly bill day, 3 uses a start date plus a
        // duration in days; other cycle types add no dates.
        if (planType == 0) {
            if (cycle_type == 0) {
                int postpaidBillday = prefs.getInt("sp_pl_bi_da", -1);
                planInfo.setPostpaidBilldate(postpaidBillday);

            } else if (cycle_type == 3) {
                long startDate = prefs.getLong("sp_pl_st_da", -1);
                int assignedDateRange = prefs.getInt("sp_pl_cy_du", -1);
                planInfo.setStart_date(startDate);
                planInfo.setCycle_duration_days(assignedDateRange);
            }
        } else if (planType == 1) {
            long planStartDate = prefs.getLong("sp_pl_st_da",
                    -1);
            long planEndDate = prefs.getLong("sp_pl_en_da",
                    -1);
            int prepaidCycleDuration = prefs.getInt("sp_pl_cy_du", 0);
            planInfo.setStart_date(planStartDate);
            planInfo.setEnd_date(planEndDate);
            planInfo.setCycle_duration_days(prepaidCycleDuration);
        }

        // The limits are set only when their tracking flag is on, so otherwise PlanInfo keeps its
        // own defaults.
        if (hotspotTracking) {
            planInfo.setHotspot_limit_bytes(prefs.getLong("sp_pl_hs_lm", 0));
        }

        if (callTracking) {
            planInfo.setCall_usage_limit(callLimit);
        }

        if (smsTracking) {
            planInfo.setSms_usage_limit(smsLimit);
        }

        return planInfo;
    }

    /**
     * Picks a string resource from getDaysLeft. Prepaid separates more than one day, one day,
     * zero, and the -1 that getDaysLeft returns once the end has passed. Postpaid with cycle type
     * 3 shows the tomorrow text at 0 days, other postpaid cycles at 1. Example: prepaid with 5
     * days left formats prepaid_title_days_left with 5.
     */
    public String getPlanStatusText() {
        int daysLeft = getDaysLeft();
        if (getPlanType() == 1) {
            if (daysLeft > 1) {
                return String.format(Locale.US, context.getString(R.string.prepaid_title_days_left),
                        daysLeft);
            } else if (daysLeft == 1) {
                return context.getString(R.string.prepaid_title_tomorrow);
            } else if (daysLeft == 0) {
                return context.getString(R.string.prepaid_title_today);
            } else return  context.getString(R.string.prepaid_title_expired);
        } else if (getCycleType() == 3) {
            if (daysLeft == 0) {
                return context.getString(R.string.BillDateTomorrow);
            }

            return String.format(Locale.US, context.getString(R.string.BillDateInXdays),
                    daysLeft);
        } else if (daysLeft == 1) {
            return context.getString(R.string.BillDateTomorrow);
        } else
            return String.format(Locale.US, context.getString(R.string.BillDateInXdays),
                    daysLeft);
    }

    /**
     * Returns -1 when a cycle-type-3 or prepaid end already lies in the past, and 0 for an unknown
     * plan or cycle type. Day counts are truncated by toDays, so 14.5 days left reads as 14.
     */
    public int getDaysLeft() {
        Calendar cal = Calendar.getInstance();
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        int planType = prefs.getInt("sp_pl_ty", -1);
        int cycleType = prefs.getInt("sp_pl_cy", -1);
        long daysLeft = -1;

        if (planType == 0) {
            if (cycleType == 3) {
                Calendar cal2 = Calendar.getInstance();
                long now = cal2.getTimeInMillis();
                long given = prefs.getLong("sp_pl_st_da", -1);
                int cycleDuration = prefs.getInt("sp_pl_cy_du", -1);
                cal2.setTimeInMillis(given);

                // The long cast keeps the multiplication from overflowing: 30 days is
                // 2,592,000,000 ms, above the int maximum of 2,147,483,647. Example: a start 45
                // days ago with a duration of 30 gives n = 1.
                int n = (int) ((now - given) / ((long) cycleDuration * 24 * 60 * 60 * 1000));
                if (n > 0) {  // n says: How many times was cycleDuration days repeated since given?
                    int advanceBy = n * cycleDuration;
                    cal2.add(Calendar.DAY_OF_YEAR, advanceBy);
                    //millis of the most recent cycle-window start
                    long cycleStart = cal2.getTimeInMillis();
                }

                // This adds one more cycle and subtract the current time
                // to find out how many millis left in this current cycle
                // and convert it to days
                cal2.add(Calendar.DAY_OF_YEAR, cycleDuration);
                // Continuing the example, the window start moves forward 30 days and one more
                // cycle puts the end 15 days from now, so 15 is returned.
                long inMillis = cal2.getTimeInMillis() - now;
                if (inMillis > 0) daysLeft = TimeUnit.MILLISECONDS.toDays(inMillis);
            } else if (cycleType == 0) {
                //Postpaid
                int billingDay = getBillDate();
                // Example: bill day 20 on the 12th gives 8 days.
                if (currentDay < billingDay) {
                    daysLeft = billingDay - currentDay;
                } else {
                    // calculate total ms left to next cycle (after one month)
                    long now = cal.getTimeInMillis();
                    // Otherwise the next bill day falls in the following month, at the current
                    // time of day. Example: bill day 5 on the 20th of a 30-day month gives 15.
                    cal.add(Calendar.MONTH, 1);
                    cal.set(Calendar.DAY_OF_MONTH, billingDay);
                    long future2 = cal.getTimeInMillis();
                    // ms left
                    long diff = future2 - now;
                    // convert the ml left to days
                    daysLeft = TimeUnit.MILLISECONDS.toDays(diff);
                }
            } else {
                // Postpaid with any cycle type other than 0 or 3 reports 0 days.
                daysLeft = 0;
            }
        } else if (planType == 1) {
            //prepaid
            long inMillis = getCycleEnd() - now();
            // A prepaid plan whose end has passed keeps daysLeft at -1.
            if (inMillis > 0) daysLeft = TimeUnit.MILLISECONDS.toDays(inMillis);
        } else {
            // With no known plan type, 0 days are reported.
            daysLeft = 0;
        }
        return (int) daysLeft;
    }

    /**
     * Divides a fresh getTotalDataUsage result by the byte count of the DataUnit built from a
     * second query, so every call runs two full NetworkStats queries.
     */
    public float getUsagePercent() {
        DataUnit dataUnit = getFormattedUsage();
        long usage = dataUnit.getBytes();
        long totalUsage = getTotalDataUsage();
        return ((float) totalUsage / usage);
    }

    /**
     * Rounds to at most two fraction digits using the default locale's format; for example,
     * 0.12345 becomes "0.12" in a US locale.
     */
    public String getUsagePercentText() {
        float percent = getUsagePercent();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format(percent);
    }

    /**
     * Each call runs the full data query again; no cached total is used here.
     */
    public DataUnit getFormattedUsage() {
        return DataUnit.forBytes(getTotalDataUsage());
    }

    /** The data used this cycle as a number in its unit (getUsage), e.g. "1.5" for 1.5 GB. */
    public String getPlan() {
        // Returns exactly the text of getUsagePercentText.
        return getUsagePercentText();
    }

    /** The unit the data used this cycle is shown in. */
    public DataUnit getUsage() {
        // Returns the same DataUnit as getFormattedUsage, through another full data query.
        return getFormattedUsage();
    }

    /** Bytes left of the plan's data limit this cycle, 0 once it is used up. */
    public long getRemaining() {
        // sp_pl_raw_da is read as a byte count. Example: 5,000,000,000 stored and 1,200,000,000
        // used leave 3,800,000,000; an unset key reads as 0, so the result is 0.
        return Math.max(0, prefs.getLong("sp_pl_raw_da", 0) - getTotalDataUsage());
    }

    /** The days left in the cycle, as the plan status shows them. */
    public String getDaysText() {
        return getPlanStatusText();
    }

    /**
     * Sums only tethering buckets (uid -5) over the cycle window, and only when deviceUsage is not
     * already set.
     */
    public HotspotUsage getDeviceUsage() {
        if (deviceUsage == null) {
            NetworkStatsManager nsm = null;
            nsm = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            int NetworkType = ConnectivityManager.TYPE_MOBILE;
            TrafficUsage hotspotUsage = null;

            //get subscriberid and pass that to query summary
            TelephonyManager tManager = ((TelephonyManager) context.getSystemService(Context
                    .TELEPHONY_SERVICE));
            String subscriberId = tManager.getSubscriberId();

            long startTime = getCycleStart();
            long endTime = getCycleEnd();

            try {
                NetworkStats networkStatsSummary = nsm.querySummary(NetworkType, subscriberId, startTime,
                        endTime);
                do {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    networkStatsSummary.getNextBucket(bucket);
                    int uid = bucket.getUid();
                    //only return hot spot usage
                    if (uid == -5) {
                        long bytesDownloaded = bucket.getRxBytes();
                        long bytesUploaded = bucket.getTxBytes();

                        //add up total usage to totalUsage
                        long totalUsage = bytesDownloaded + bytesUploaded;
                        // The first matching bucket creates the total and later ones add to it, so
                        // hotspotUsage stays null when no tethering bucket exists.
                        if (hotspotUsage == null) {
                            hotspotUsage = new TrafficUsage(totalUsage, bytesDownloaded, bytesUploaded);
                        } else {
                            hotspotUsage.addUsage(totalUsage, bytesDownloaded, bytesUploaded);
                        }
                    }

                } while (networkStatsSummary.hasNextBucket());
                networkStatsSummary.close();
            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
            }

            // A HotspotUsage is created and cached even after a failed query; it then holds zeros,
            // and later calls keep returning it.
            deviceUsage = new HotspotUsage(context);
            if (hotspotUsage != null) {
                deviceUsage.setUploadDataUsage(hotspotUsage.getTxUsage());
                deviceUsage.setDownloadDataUsage(hotspotUsage.getRxUsage());
                deviceUsage.setTotalDataUsage(hotspotUsage.getTotalUsage());
            } else {
                deviceUsage.setUploadDataUsage(0);
                deviceUsage.setDownloadDataUsage(0);
                deviceUsage.setTotalDataUsage(0);
            }
        }
        return deviceUsage;
    }


    /**
     * Defaults to 0, postpaid, when unset, whereas the other readers of sp_pl_ty default to -1 and
     * fall into their fallback branch.
     */
    public int getPlanType() {
        return prefs.getInt("sp_pl_ty", 0);
    }

    /**
     * Returns -1 when no cycle type is stored, which matches no branch in getDaysLeft or
     * getCycleStart.
     */
    public int getCycleType() {
        return prefs.getInt("sp_pl_cy", -1);
    }


    /**
     * Prepaid returns the stored start. Postpaid cycle type 0 returns the latest bill day at
     * midnight, and type 3 returns the start of the current rolling window. Any other setup
     * returns 0, so the queries then reach back to the epoch.
     */
    public long getCycleStart() {
        SharedPreferences prefs = context.getSharedPreferences("sp_my_sh_pr_86",
                Context.MODE_PRIVATE);
        int planType = prefs.getInt("sp_pl_ty", -1);
        int cycleType = prefs.getInt("sp_pl_cy", -1);
        long cycleStartTime = 0;

        //Prepaid
        if (planType == 1) {
            cycleStartTime = prefs.getLong("sp_pl_st_da", 0);
        }
        //Postpaid
        else if (planType == 0) {
            if (cycleType == 0) {
                int billDay = prefs.getInt("sp_pl_bi_da", 1);

                Calendar calendar = Calendar.getInstance();
                int today = calendar.get(Calendar.DAY_OF_MONTH);
                // Before this month's bill day, the cycle began in the previous month; for
                // example, on the 10th with bill day 15 the start is the 15th of last month.
                if (today < billDay) {
                    calendar.add(Calendar.MONTH, -1);
                }
                //make sure bill date is not over this month's maximum date
                int maximum = calendar.getActualMaximum(Calendar.DATE);
                if (billDay > maximum)
                    billDay = maximum;
                calendar.set(Calendar.DAY_OF_MONTH, billDay);
                // Clearing the time fields starts the cycle at local midnight of the bill day.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                cycleStartTime = calendar.getTimeInMillis();
            } else if (cycleType == 3) {
                Calendar cal = Calendar.getInstance();
                long now = cal.getTimeInMillis();
                long given = prefs.getLong("sp_pl_st_da", -1);
                // Until one full cycle has passed, n is 0 and the stored start date is used as is.
                cycleStartTime = given;
                int cycleDuration = prefs.getInt("sp_pl_cy_du", -1);
                cal.setTimeInMillis(given);

                // The same whole-cycle count as in getDaysLeft. Example: a duration of 7 with 20
                // days elapsed gives n = 2, so the start moves 14 days past the stored date.
                int n = (int) ((now - given) / ((long) cycleDuration * 24 * 60 * 60 * 1000));
                if (n > 0) {  // n says: How many times was cycleDuration days repeated since given?
                    int advanceBy = n * cycleDuration;
                    cal.add(Calendar.DAY_OF_YEAR, advanceBy);
                    //millis of the most recent cycle-window start
                    cycleStartTime = cal.getTimeInMillis();
                }
            }
        }
        return cycleStartTime;
    }

    /**
     * Returns the usage as a percentage of sp_pl_raw_da, and 100 straight away for unlimited
     * plans. Example: 2,500,000,000 bytes used of 10,000,000,000 gives 25.0.
     */
    public double getUsageRatio() {
            if (unlimitedData) return 100;
            // A cached total of 0 triggers a full query, which also fills cachedUsage for the next
            // call.
            long totalDataUsage = cachedUsage == 0 ? getTotalDataUsage() : cachedUsage;

            SharedPreferences prefs = context.getSharedPreferences("sp_my_sh_pr_86",
                    Context.MODE_PRIVATE);
            long value = prefs.getLong("sp_pl_raw_da", 0);
            int unitIndex = prefs.getInt("sp_pl_da_un", -1);
            DataUnit dataUnit = DataUnit.GB;
            if (unitIndex == 0) dataUnit = DataUnit.MB;
            else if (unitIndex == 1) dataUnit = DataUnit.GB;
            long limit = dataUnit.getBytes();

            // A stored limit of 0 returns 0 instead of dividing by zero.
            if (value == 0)
                return value;
            return (double) (totalDataUsage * 100) / (value);
    }

    /**
     * Reads the preference afresh on every call, unlike the unlimitedData field set in the
     * constructor.
     */
    public boolean isUnlimitedData() {
        return prefs.getBoolean("sp_pl_unl_da", false);
    }

    /**
     * The comparator reads totals from the same map that putAll copies from, so every key it
     * compares can be found.
     */
    private TreeMap<Integer, TrafficUsage> sortByUsage(Map<Integer, TrafficUsage> unsortedMap) {
        PlanUsageTracker.UsageComparator comparator = new PlanUsageTracker.UsageComparator(unsortedMap);

        TreeMap<Integer, TrafficUsage> sortedUsage =
                new TreeMap<>(comparator);
        sortedUsage.putAll(unsortedMap);
        return sortedUsage;
    }

    /**
     * Orders uids by descending total usage; equal totals also give -1, so tied uids are both
     * kept, in an order that depends on insertion.
     */
    class UsageComparator implements Comparator<Integer> {

        Map<Integer, TrafficUsage> map;

        public UsageComparator(Map<Integer, TrafficUsage> map) {
            this.map = map;
        }

        // Note: this comparator imposes orderings that are inconsistent with equals.
        @Override
        public int compare(Integer key1, Integer key2) {
            // map.get must find both keys, which holds because the map given here is the one whose
            // entries are inserted.
            if (map.get(key1).getTotalUsage() >= map.get(key2).getTotalUsage()) {
                return -1;
            } else {
                return 1;
            }
        } // returning 0 would merge keys
    }
}
