package obvovio.calltimer.hangup;

import android.animation.ObjectAnimator;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.gary.NoTePases.R;

import java.util.HashSet;
import java.util.Set;

import obvovio.calltimer.PermissionChecker;
import obvovio.calltimer.models.AppUsage;

/**
 * Polled every 200 ms by FloatIndicatorService. When an app has just come to the foreground, it
 * is in "sp_fialist" and the active network is mobile, a floating overlay shows the app's data use
 * in the current plan cycle for 3 seconds.
 */
public class UsageIndicator {

    private static final String TAG = "UsageIndicator";

    private static UsageIndicator instance;

    private final Context context;

    /** Kept between polls, so an app is reported only when the foreground package changes. */
    private String lastPackage;

    private UsageIndicator(Context context) {
        this.context = context.getApplicationContext();
    }

    public static UsageIndicator getInstance(Context context) {
        if (instance == null) {
            instance = new UsageIndicator(context);
        }
        return instance;
    }

    public void refresh() {
        String currentPkg = findNewForegroundPackage();
        if (currentPkg == null) {
            return;
        }
        // Updated before the list and network checks, so an untracked app still becomes the base
        // for the next comparison.
        lastPackage = currentPkg;
        // The tracked set is reread on every detection, so list edits apply without restarting
        // the service.
        SharedPreferences prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        Set<String> trackedApps = prefs.getStringSet("sp_fialist", new HashSet<String>());
        if (trackedApps.contains(currentPkg) && isMobileNetwork()) {
            showIndicator(currentPkg, prefs);
        }
    }

    /**
     * The package of the last move to the foreground in the past 3 s, if it differs from the last
     * one seen; null otherwise. Without usage access nothing is ever detected, but polling goes on.
     */
    private String findNewForegroundPackage() {
        if (!PermissionChecker.hasUsageAccess(context)) {
            return null;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = ((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE))
                .queryEvents(now - 3000L, now);
        String foregroundPkg = null;
        while (events.hasNextEvent()) {
            UsageEvents.Event event = new UsageEvents.Event();
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foregroundPkg = event.getPackageName();
            }
        }
        if (foregroundPkg == null || foregroundPkg.equals(lastPackage)) {
            return null;
        }
        return foregroundPkg;
    }

    /** With no active network, or a non-mobile one, nothing is shown. */
    private boolean isMobileNetwork() {
        ConnectivityManager connMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMngr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private void showIndicator(String pkg, SharedPreferences prefs) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final View view = LayoutInflater.from(context).inflate(R.layout.float_indicator_layout, null, false);

        ImageView icon = (ImageView) view.findViewById(R.id.float_indicator_app_icon);
        TextView usage = (TextView) view.findViewById(R.id.float_indicator_app_usage);
        final ProgressBar bar = (ProgressBar) view.findViewById(R.id.float_indicator_progress_bar);

        long pkgUsage = getDataForPackage(pkg);
        Drawable appIcon = null;
        try {
            appIcon = context.getPackageManager().getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Icon and usage text are set only when the icon loads; the overlay is still added
        // without them.
        if (appIcon != null) {
            icon.setImageDrawable(appIcon);
            // Colour the progress bar from the app icon's palette
            if (appIcon instanceof BitmapDrawable) {
                Palette.from(((BitmapDrawable) appIcon).getBitmap()).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        int color = palette.getVibrantColor(bar.getContext().getColor(R.color.colorAccent));
                        bar.setProgressTintList(ColorStateList.valueOf(color));
                    }
                });
            }
            AppUsage appUsage = new AppUsage();
            appUsage.setTotalDataUsage(pkgUsage);
            usage.setText(appUsage.getTotalDataUsageFormatted());
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The overlay sits at the top right, a quarter of the way down. For example, a 1920 px
        // tall display gives y = 480.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable and not touch-modal, so keys and touches outside the overlay reach the
        // app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.y = metrics.heightPixels / 4;

        try {
            // Any failure from here on, including adding the window, is logged, and polling
            // carries on.
            windowManager.addView(view, params);

            // Usage as a percentage of the plan's data limit; with no limit the bar stays at 0.
            long limit = prefs.getLong("sp_pl_raw_da", 0);
            ObjectAnimator animation = ObjectAnimator.ofInt(bar, "progress", 0,
                    limit > 0 ? (int) ((100 * pkgUsage) / limit) : 0);
            animation.setDuration(1500);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();

            // The overlay is removed 3000 ms after it is added.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    windowManager.removeView(view);
                }
            }, 3000);
        } catch (RuntimeException e) {
            Log.e(TAG, "showIndicator", e);
        }
    }

    /** Mobile bytes sent and received by the package's uid since the start of the plan cycle. */
    private long getDataForPackage(String pkg) {
        try {
            int uid = context.getPackageManager().getApplicationInfo(pkg, 0).uid;
            String subscriberId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            NetworkStatsManager nsm = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            long start = new PlanUsageTracker(context).getCycleStart();
            NetworkStats stats = nsm.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, subscriberId,
                    start, System.currentTimeMillis(), uid);
            long total = 0;
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                total += bucket.getRxBytes() + bucket.getTxBytes();
            }
            stats.close();
            return total;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log.e(TAG, "getDataForPackage", e);
            return 0;
        }
    }
}
