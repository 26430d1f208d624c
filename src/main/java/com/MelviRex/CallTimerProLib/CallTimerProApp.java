/*
 * Sets up the app process and caches device lookups. onCreate creates the notification channel,
 * gets the AppHelper crash reporter and an analytics tracker, and wraps the existing default
 * uncaught-exception handler so that crashes thrown from the ads package are dropped and all
 * others are passed on to it. It then starts the NetPerform library and kills the process in
 * debuggable builds if that fails. The getters cache the SIM country code, the SIM operator and
 * the paid state, reading stored preferences first and then the phone or edition.
 */
package com.MelviRex.CallTimerProLib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.util.AppHelper;
import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ixvoza.netperform.NetPerformContext;

import app.core.CoreMediator;
import obvovio.calltimer.services.UsageNotificationService;

public class CallTimerProApp extends Application {

    public static boolean trackingEnabled = true;
    /**
     * Created in onCreate; getTracker returns null before that.
     */
    private static Tracker tracker;
    /**
     * null means the value has not been worked out yet; isPaidUser fills it and reuses it until a
     * hard refresh.
     */
    private static Boolean isPaid;
    private String countryIso;
    private String simOperator;
    private AppHelper crashReporter;

    @Override
    public void onCreate() {
        super.onCreate();
        // the older screens' notifications post to the app's one channel (required from Android 8)
        UsageNotificationService.createChannel(this);
        crashReporter = AppHelper.getInstance(this);
        tracker = GoogleAnalytics.getInstance(this).newTracker("");
        tracker.enableExceptionReporting(true);
        // Taken before the replacement below, so the new handler can pass crashes on to it.
        final Thread.UncaughtExceptionHandler defaultHandler =
            Thread.getDefaultUncaughtExceptionHandler();
        // When the current default handler is the analytics ExceptionReporter, it gets a parser
        // returning the full stack trace string from AppHelper.
        if (defaultHandler instanceof ExceptionReporter) {
            ExceptionReporter exceptionReporter =
                (ExceptionReporter) defaultHandler;
            exceptionReporter.setExceptionParser(new ExceptionParser() {
                @Override
                public final String getDescription(String crashMessage, Throwable exception) {
                    return AppHelper.getStackTraceString(exception);
                }
            });
        }

        // Crashes coming from the ads library are swallowed
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public final void uncaughtException(Thread thread, Throwable throwable) {
                String error = AppHelper.getStackTraceString(throwable);
                // Matching is on the frame that threw, so only crashes thrown inside that
                // package are dropped.
                StackTraceElement[] trace = throwable.getStackTrace();
                if (trace.length == 0
                    || !trace[0].getClassName().startsWith("com.google.android.gms.ads")) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });
        try {
            NetPerformContext netPerform =
                new NetPerformContext(getApplicationContext(),
                    "rocore_android_2016112701_tm_corelib_403.cfg");

            //Check if it is @Debug build
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                netPerform.enableDeveloperLogging(true);
            }

            CoreMediator appCore = CoreMediator.getInstance();
            // A missing core instance is treated like any other start-up failure and goes to the
            // catch below.
            if (appCore == null) {
                throw new Exception(
                    "Invalid ROContext, RO-CoreLib could not be initialized.");
            }

            // Checks the service and permission declarations, then takes up the session
            netPerform.init();
        } catch (Exception e) {
            // In a non-debuggable build the failure is only printed and the app keeps running.
            e.printStackTrace();
            //If debug build kill the process
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * Returns the cached country code unless a refresh is asked for or the cached value is empty,
     * so an empty result brings a new lookup on every call. A value stored under "ksimco" wins
     * over the SIM's own country code, and a missing SIM value becomes "", so this never returns
     * null.
     */
    public final String getCountryIso(boolean hardRefresh) {
        if (hardRefresh || TextUtils.isEmpty(countryIso)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            countryIso = prefs.getString("ksimco", "");
            if (TextUtils.isEmpty(countryIso)) {
                TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                countryIso = telephonyManager.getSimCountryIso();
                if (TextUtils.isEmpty(countryIso)) {
                    countryIso = "";
                } else {
                    countryIso = countryIso.trim();
                }
            }
            StringBuilder debug = new StringBuilder("getCountryIso ");
            debug.append(countryIso);
        }
        return countryIso;
    }

    /**
     * Caches the same way as getCountryIso, using the "ksimop" preference. The SIM is asked only
     * when its state is READY and nothing is stored; with no stored value and no ready SIM, the
     * result is the preference default.
     */
    public final String getSimOperator(boolean hardRefresh) {
        if (hardRefresh || TextUtils.isEmpty(simOperator)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            simOperator = prefs.getString("ksimop", "");
            TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY
                && TextUtils.isEmpty(simOperator)) {

                simOperator = telephonyManager.getSimOperator();
                if (TextUtils.isEmpty(simOperator)) {
                    simOperator = "";
                } else {
                    simOperator = simOperator.trim();
                }
            }
            StringBuilder debug = new StringBuilder("sim operator ");
            debug.append(simOperator);
        }
        return simOperator;
    }

    /**
     * Static, so any context can ask. Paid edition or unlock status gives true; otherwise the
     * stored "is_app_paid" flag decides, with false as the default. The answer is shared across
     * the process and is only recomputed on a hard refresh.
     */
    public static boolean isPaidUser(Context context, boolean hardRefresh) {
        if (isPaid == null || hardRefresh) {
            if (CallUtils.isPaidEdition(context)
                || CallUtils.isUnlocked(context)) {
                isPaid = true;
            } else {
                isPaid = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("is_app_paid", false);
            }
        }
        return isPaid;
    }

    public static Tracker getTracker() {
        return tracker;
    }
}
