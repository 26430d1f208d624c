package com.MelviRex.CallTimerProLib.Utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.gary.NoTePases.R;

import obvovio.calltimer.AdFreeChecker;

/**
 * The older screens' shared helpers. The edition checks answer through the app's one paid/ad-free
 * gate, {@link AdFreeChecker}.
 */
public final class CallUtils {

    /** The corporate edition (call filters, limits that end calls); this build is not it. */
    private static boolean corporateEdition;

    private CallUtils() {
    }

    /** True in the paid edition. */
    public static boolean isPaidEdition(Context context) {
        return AdFreeChecker.isAdFree();
    }

    /** True when the free edition has been unlocked; the unlock is the same paid gate. */
    public static boolean isUnlocked(Context context) {
        return AdFreeChecker.isAdFree();
    }

    public static boolean isFreeVersion(Context context) {
        return !AdFreeChecker.isAdFree();
    }

    /** Ads load in the free edition only (through the ad stand-ins, which bring none). */
    public static boolean shouldLoadAds(Context context) {
        return isFreeVersion(context);
    }

    public static boolean areAdsEnabled(Context context) {
        return isFreeVersion(context);
    }

    public static boolean isCorporateMode(Context context) {
        return corporateEdition;
    }

    public static int getCallState(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
    }

    public static String callStateToString(int callState) {
        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                return "CALL_STATE_IDLE";
            case TelephonyManager.CALL_STATE_RINGING:
                return "CALL_STATE_RINGING";
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return "CALL_STATE_OFFHOOK";
            default:
                return "CALL_STATE_" + callState;
        }
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /** The dialable characters of a number (digits, +, * and #); "" for none. */
    public static String normalizeNumber(String number) {
        return number == null ? "" : PhoneNumberUtils.stripSeparators(number);
    }

    public static String normalizePhoneNumber(String number) {
        return normalizeNumber(number);
    }

    /** The caller type of a caller-ID lookup: 1 mobile, 2 landline, else unknown (""). */
    public static String getCallerTypeName(Context context, int callerType) {
        if (callerType == 1) {
            return context.getString(R.string.Mobile);
        }
        return callerType == 2 ? context.getString(R.string.Landline) : "";
    }

    public static String getNumberTypeName(Context context, int callerType) {
        return getCallerTypeName(context, callerType);
    }

    /** The selection with each ? replaced by its argument, for logs. */
    public static String formatSelection(String selection, String[] selectionArgs) {
        StringBuilder sb = new StringBuilder(selection);
        int from = 0;
        for (String arg : selectionArgs) {
            int i = sb.indexOf("?", from);
            if (i < 0) {
                break;
            }
            String quoted = "'" + arg + "'";
            sb.replace(i, i + 1, quoted);
            from = i + quoted.length();
        }
        return sb.toString();
    }

    /** An exact wake-up alarm at an elapsedRealtime time. */
    public static void setExactAlarm(AlarmManager alarmManager, long triggerAtElapsed, PendingIntent operation) {
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtElapsed, operation);
    }

    public static void showNotification(Context context, String title, String text, int id) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch_id_pe")
                .setSmallIcon(R.drawable.ic_stat_notify_calltimer)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    public static void showLimitNotification(Context context, int id, String text) {
        showNotification(context, context.getString(R.string.appName), text, id);
    }

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static void applyChanges(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static boolean commitEditor(SharedPreferences.Editor editor) {
        return editor.commit();
    }

    public static void log(String message) {
        Log.d("CallUtils", message);
    }

    public static void logError(String message) {
        Log.e("CallUtils", message);
    }

    /** Analytics is a service this build has no part of: the event is only logged. */
    public static void sendAnalyticsEvent(String screen, Intent intent) {
        log("screen " + screen);
    }

    /** An analytics event: category, action and label (to the log; no analytics service is built). */
    public static void logEvent(String category, String action, String label) {
        log("event " + category + " / " + action + " / " + label);
    }

    /** The app's icon, or the default one when it is not installed. */
    public static Drawable getAppIcon(Context context, PackageManager pm, String packageName) {
        try {
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return pm.getDefaultActivityIcon();
        }
    }

    public static boolean commit(SharedPreferences.Editor editor) {
        return commitEditor(editor);
    }

    /** The order the rules are read in: their priority. */
    public static String getRuleOrderBy() {
        return "rule_prioridad asc";
    }

    /** The app's label; the package name when it is not installed. */
    public static String getAppLabel(Context context, PackageManager pm, String packageName) {
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /** The free edition's banner in the container view (through {@link AdLoader}). */
    public static void showBanner(Activity activity, int containerId, int adUnitRes) {
        AdLoader.loadBanner(activity, containerId, adUnitRes);
    }

    /** The same banner; the content view above it stays as it is. */
    public static void loadBanner(Activity activity, int containerId, View content, int adUnitRes) {
        AdLoader.loadBanner(activity, containerId, adUnitRes);
    }

    /** 1 mobile, 2 Wi-Fi, 0 any other kind of network. */
    public static int normalizeNetworkType(int connectivityType) {
        switch (connectivityType) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return 1;
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            default:
                return 0;
        }
    }

    /** The call-timer service runs all the time (and takes the app's events) in the corporate edition. */
    public static boolean usingCallTimerService(Context context) {
        return isCorporateMode(context);
    }

    public static void launchCallTimerService(Context context) {
        context.startService(new Intent().setClassName(context, "com.MelviRex.CallTimerProLib.CallTimer.CallTimerService"));
    }

    /** 2 in the paid edition, 1 in the free one. */
    public static int getAppType(Context context) {
        return isPaidEdition(context) ? 2 : 1;
    }

    /** The slot of the SIM that sends SMS; 0 where the system cannot tell. */
    public static int getSimSlot(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Math.max(0, SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultSmsSubscriptionId()));
        }
        return 0;
    }

    /** True when the app was installed from Google Play. */
    public static boolean isGooglePlayVersion(Context context) {
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    /** True when the device speaks Spanish. */
    public static boolean isSpanish(Context context) {
        return "es".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    /** The store page of a package, marked with the app and the campaign that sent the user there. */
    public static String buildStoreUrlTemplate(String packageName, String source, String campaign) {
        return "market://details?id=" + packageName + "&utm_source=" + source + "&utm_campaign=" + campaign;
    }

    /**
     * The country the user chose for the SIM ("ksimco") is the one the number plan (the current
     * screens' numbering, "sp_cou_iso") works with.
     */
    public static void refreshSimInfo(Context context) {
        String country = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("ksimco", "");
        if (!android.text.TextUtils.isEmpty(country)) {
            context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit().putString("sp_cou_iso", country).apply();
        }
    }

    /** Drops the number plan's data (company and place of each number); it is built again by the plan updater. */
    public static void resetCompanyInfo(Context context, Runnable done) {
        context.deleteDatabase("pnn.db");
        if (done != null) {
            done.run();
        }
    }

    /**
     * Runs the task once the number plan's update ends (the plan updater's local broadcast
     * "action_update_nnp_tables").
     */
    public static void runWhenPlanUpdateDone(Context context, final Runnable task) {
        final androidx.localbroadcastmanager.content.LocalBroadcastManager manager =
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                manager.unregisterReceiver(this);
                task.run();
            }
        }, new android.content.IntentFilter("action_update_nnp_tables"));
    }

    /**
     * Stores the user's area code for the caller ID when the number plan of the user's country
     * takes it as one (digits, no leading 0, the prefix that the plan splits off a number starting
     * with it), and closes the dialog it came from. False, and nothing stored, otherwise.
     */
    public static boolean saveAreaCode(Context context, String areaCode,
                                       com.MelviRex.CallTimerProLib.dialogs.InputDialog dialog) {
        obvovio.calltimer.Numbering.NumberingFactory.BaseNumbering numbering =
                obvovio.calltimer.Numbering.NumberingFactory.createNumbering(context);
        if (areaCode == null || !areaCode.matches("[1-9][0-9]{0,4}") || !numbering.isEnabled() || !numbering.isAreaCodeBased()) {
            return false;
        }
        String number = (areaCode + "0000000000").substring(0, 10);
        if (!java.util.Arrays.asList(numbering.splitNumber(number)).contains(areaCode)) {
            return false;
        }
        context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit()
                .putInt("sp_tl_cl_id_cd", Integer.parseInt(areaCode)).apply();
        if (dialog != null) {
            dialog.close(false);
        }
        return true;
    }

    /** The resolver of the carriers' names of the number plan. */
    public static com.MelviRex.names.NameResolver getNameResolver(Context context)
            throws com.MelviRex.CallTimerProLib.Utils.lookup.NumberLookup.LookupException {
        return new com.MelviRex.names.NameResolver();
    }

    /** A carrier's name for display: each word capitalized ("telcel" gives "Telcel"). */
    public static String formatCompanyName(String name) {
        StringBuilder text = new StringBuilder(name.toLowerCase(java.util.Locale.getDefault()));
        for (int i = 0; i < text.length(); i++) {
            if (i == 0 || text.charAt(i - 1) == ' ') text.setCharAt(i, Character.toUpperCase(text.charAt(i)));
        }
        return text.toString();
    }
}
