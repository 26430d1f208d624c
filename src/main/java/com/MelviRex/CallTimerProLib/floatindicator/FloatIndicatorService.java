/*
 * Keeps polling which app is in the foreground. When a newly foregrounded app is in the user's
 * "sp_fialist" set while the active network is mobile, it pops up a small overlay with that app's
 * icon, its data usage and a progress bar measured against the data plan limit. onStartCommand
 * builds a Runnable that re-posts itself on a Handler every 200 ms and returns START_STICKY.
 * Foreground detection and per-app state live in the shared ForegroundTracker.instance, which is
 * created on the first poll. Its lastPackage is compared through hasPackageChanged, so only a
 * switch produces a package. RemoveViewTask removes each overlay three seconds after it is added.
 */
package com.MelviRex.CallTimerProLib.floatindicator;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.e.b$a_2$1;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.Logs.CallLog;
import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.Usage.CallUsageCalculator;
import com.MelviRex.CallTimerProLib.usage.PlanManager;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.CallTimerProLib.Utils.TimeUtils;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class FloatIndicatorService extends Service {

	private final String TAG = "FloatIndicatorService";
	private AppHelper trackerHelper;

	Handler handler;
	private Runnable pollRunnable;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		trackerHelper = AppHelper.getInstance(getApplicationContext());
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		super.onCreate();
	}

	@Override
	@SuppressWarnings({"deprecation", "unchecked"})
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler = new Handler();
		pollRunnable = new Runnable() {

			@Override
			public void run() {
				Context context = getApplicationContext();
				// The tracker singleton is created with the application context on first use and
				// reused by later polls.
				if (ForegroundTracker.instance == null) {
					ForegroundTracker.instance = new ForegroundTracker(context);
				}
				ForegroundTracker tracker = ForegroundTracker.instance;
				Context trackerContext = tracker.context;

				// Find the package that has just come to the foreground, if any
				String[] foregroundApps;
				// On Lollipop and later the usage-events API needs the usage-access app op;
				// without it the poll yields no package and no overlay.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					AppOpsManager appOps = (AppOpsManager) trackerContext
							.getSystemService(Context.APP_OPS_SERVICE);
					boolean usageAccess = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
							android.os.Process.myUid(), trackerContext.getPackageName()) == AppOpsManager.MODE_ALLOWED;
					if (!usageAccess) {
						foregroundApps = new String[0];
					} else {
						// A null lastPackage is compared as an empty string.
						String lastPkg = tracker.lastPackage != null ? tracker.lastPackage : "";
						long now = System.currentTimeMillis();
						UsageEvents events = ((UsageStatsManager) trackerContext
								.getSystemService(Context.USAGE_STATS_SERVICE))
								.queryEvents(now - 3000L, now);
						String foregroundPkg = null;
						while (events.hasNextEvent()) {
							UsageEvents.Event event = new UsageEvents.Event();
							events.getNextEvent(event);
							if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
								foregroundPkg = event.getPackageName();
							}
						}
						if (foregroundPkg == null) {
							foregroundApps = new String[0];
						} else if (!ForegroundTracker.hasPackageChanged(lastPkg, foregroundPkg)) {
							foregroundApps = new String[0];
						} else {
							foregroundApps = new String[]{foregroundPkg};
						}
					}
				} else {
					String lastPkg = tracker.lastPackage != null ? tracker.lastPackage : "";
					ActivityManager activityManager = (ActivityManager) trackerContext
							.getSystemService(Context.ACTIVITY_SERVICE);
					// Before Lollipop, the top activity of the most recent running task is taken
					// instead.
					String topPkg = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
					boolean changed = ForegroundTracker.hasPackageChanged(lastPkg, topPkg);
					if (topPkg != null && changed) {
						foregroundApps = new String[]{topPkg};
					} else {
						foregroundApps = new String[0];
					}
				}

				// foregroundApps holds at most one package; an empty array means there is nothing
				// to show on this poll.
				if (foregroundApps.length > 0) {
					tracker.lastPackage = foregroundApps[0];
					String currentPkg = tracker.lastPackage;
					// The tracked set is read again from the default preferences at each app
					// switch, so edits to the list apply on the next switch.
					tracker.trackedApps = (HashSet<String>) PreferenceManager
							.getDefaultSharedPreferences(trackerContext)
							.getStringSet("sp_fialist", new HashSet<String>());
					boolean selectedPkg = tracker.trackedApps.contains(currentPkg);
					ConnectivityManager connMngr = (ConnectivityManager) trackerContext
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = connMngr
							.getActiveNetworkInfo();
					// Only TYPE_MOBILE counts; Wi-Fi or no active network shows nothing.
					boolean isMobileNetwork = (activeNetwork != null && activeNetwork
							.getType() == ConnectivityManager.TYPE_MOBILE);

					if (selectedPkg && isMobileNetwork) {

						String pkg =currentPkg;

						WindowManager mWindowManager = (WindowManager) trackerContext
								.getSystemService(Context.WINDOW_SERVICE);
						LayoutInflater mInflater = (LayoutInflater) trackerContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						View view = mInflater.inflate(
								R.layout.float_indicator_layout, null, false);

						ImageView icon = (ImageView) view
								.findViewById(R.id.float_indicator_app_icon);
						TextView usage = (TextView) view
								.findViewById(R.id.float_indicator_app_usage);
						ProgressBar bar = (ProgressBar) view.findViewById(R.id.float_indicator_progress_bar);

						long pkgUsage = tracker.getDataForPackage(pkg);
						Drawable appIconDrawable = null;
						if (pkg != null) {
							try {
								appIconDrawable = trackerContext
										.getPackageManager()
										.getApplicationIcon(pkg);
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						}

						// Without an icon the overlay still appears, but the icon and usage text
						// keep their layout defaults.
						if (appIconDrawable != null) {

							icon.setImageDrawable(appIconDrawable);
							// Colour the progress bar from the app icon's palette
							if (appIconDrawable instanceof BitmapDrawable) {
							android.support.v7.e.b.a_2 palette = android.support.v7.e.b
									.a(((BitmapDrawable) appIconDrawable).getBitmap());
							PaletteCallback callback = new PaletteCallback(tracker, bar);
							android.support.v4.e.a_2.a(new b$a_2$1(palette, callback),
									new Bitmap[]{palette.b_3});
							}
							usage.setText(UsageType.DATA.formatValue(pkgUsage,0)
									+ " "
									+ UsageType.DATA.formatUnit(trackerContext, pkgUsage));
						}

						Display display = mWindowManager.getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics();
						display.getMetrics(metrics);
						int height = metrics.heightPixels;
						// The overlay sits at the top right, a quarter of the screen height down;
						// for example, a screen 1920 px tall gives y = 480.
						int dialogY = height / 4;

						// Not-focusable and not-touch-modal flags let key input and touches
						// outside the overlay go to the app underneath.
						WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.WRAP_CONTENT,
								WindowManager.LayoutParams.WRAP_CONTENT,
								WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
										| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
								PixelFormat.TRANSPARENT);
						mParams.gravity = Gravity.TOP | Gravity.RIGHT;
						mParams.y = dialogY;

						try {
							mWindowManager.addView(view, mParams);

							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(trackerContext);
							Calendar referenceCalendar = Calendar.getInstance();
							int monthStartDay = PlanSettings
									.getInstance(prefs)
									.getStartDay(UsageType.DATA);
							// Index 0 of the arrays from getPeriodStart and getPeriodEnd gives
							// both ends of the period that is queried.
							int currentMonthSelected = 0;
							long startTime = TimeUtils.getPeriodStart(referenceCalendar, monthStartDay)[currentMonthSelected];
							long endTime = TimeUtils.getPeriodEnd(referenceCalendar, monthStartDay)[currentMonthSelected];

							// Get data used

							ArrayList<Integer> types = new ArrayList<Integer>();
							types.add(3);
							CallUsageCalculator dataLimit=(CallUsageCalculator) PlanManager.getCalculator(UsageType.DATA, trackerContext, prefs);

							List<CallLog.Entry> d = dataLimit.getEntries(types, startTime,
									endTime, 1, true);

							// The first returned entry supplies the plan limit; with no entry the
							// limit is -1 and the bar animates to 0.
							CallLog.Entry selectedDataPlan = (d.size()>0)?d.get(0):null;
							long limit=selectedDataPlan!=null?selectedDataPlan.limit:-1;

							ObjectAnimator animation = ObjectAnimator.ofInt(
									bar,
									"progress", 0, limit > 0 ? (int) ((100 * pkgUsage) / limit) : 0);
							animation.setDuration(1500);
							animation.setInterpolator(new DecelerateInterpolator());
							animation.start();

							// Removal is posted on a fresh Handler three seconds after the view is
							// added, while the bar animation takes 1.5 s.
							new Handler().postDelayed(new RemoveViewTask(
									tracker, view), 3000);

						} catch (WindowManager.BadTokenException e) {
							AppHelper.logException(e);
						} catch (Exception e) {
							AppHelper.logException(e);
						}

					}

				}

				// Re-posting at the end keeps the poll running every 200 ms, whether or not an
				// overlay was shown.
				handler.postDelayed(this, 200L);

			}

		};

		handler.post(pollRunnable);

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

		// On Jelly Bean through KitKat, removing the task schedules a restart of this service two
		// seconds later through AlarmManager, with the action "action_reset_service".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(this, FloatIndicatorService.class);
			intent.setAction("action_reset_service");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmService.set(
					AlarmManager.RTC,
					System.currentTimeMillis() + 2000L,
					PendingIntent.getService(this, 1,
							intent, 0));
		}
	}
	@Override
	public void onDestroy() {

		handler.removeMessages(0);
		super.onDestroy();
	}

}
