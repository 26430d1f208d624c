/*
 * Settings screen for the floating indicator: a switch turns FloatIndicatorService on or off, and
 * a list chooses the apps it covers. The switch state lives in "sp_fnactive" and the chosen
 * packages in "sp_fialist". A background task loads launchable apps, marks the stored ones as
 * checked and fills the list. Each resume rechecks the overlay and usage-access permissions and
 * shows a dialog if either is missing; each stop writes the switch and selection back and, when
 * enabled, starts the service in the foreground.
 */
package obvovio.calltimer.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import obvovio.calltimer.DividerDecoration;
import obvovio.calltimer.PermissionChecker;
import obvovio.calltimer.adapters.AppToggleAdapter;
import obvovio.calltimer.models.AppItem;
import obvovio.calltimer.services.FloatIndicatorService;

public class FloatMainActivity extends AppCompatActivity {

	private Switch enableSwitch;

	private PackageManager packageManager;

	private RecyclerView appRecyclerView;

	private AppToggleAdapter appAdapter;
	
	/**
	 * Loaded from "sp_fialist" in the background task and shared with AppToggleAdapter; it stays
	 * null until that task runs, and saveSelection checks for that.
	 */
	private HashSet<String> checkedPackages;

	/**
	 * Kept so onPause can dismiss the dialog shown by the latest onResume.
	 */
	private AlertDialog permissionDialog;

	private void startIndicatorService() {
		Intent i = new Intent(FloatMainActivity.this, FloatIndicatorService.class);
		startService(i);
	}

	private void stopIndicatorService() {
		Intent i = new Intent(FloatMainActivity.this, FloatIndicatorService.class);
		stopService(i);
	}

	private boolean isFloatEnabled() {
		SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE);
		// Counts as enabled when the flag has never been written.
		return prefs.getBoolean("sp_fnactive", true);
	}

	private void saveSelection() {
		// Save apps to shared preferences
		SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// If the activity stops before the loader has created the set, the stored list is left as
		// it was rather than cleared.
		if (checkedPackages != null) {
			editor.putStringSet("sp_fialist", checkedPackages);
		}
		editor.apply();

		if (enableSwitch.isChecked()) {
			// Start service
			// onStop runs as the app may go to the background, where only a foreground service
			// may be started on API 26 and later.
			Intent i = new Intent(FloatMainActivity.this, FloatIndicatorService.class);
			ContextCompat.startForegroundService(FloatMainActivity.this, i);
		}
	}

	private void persistSwitchState() {
		setEnabledPreference(enableSwitch.isChecked());
	}

	private void checkPermissions() {
		boolean overlayGranted = PermissionChecker.canDrawOverlays(this);
		boolean usageStatGranted = PermissionChecker.hasUsageStatsAccess(this);

		// The dialog appears when at least one of the two permissions is missing, and it shows the
		// state of both.
		if (!overlayGranted || !usageStatGranted) {
			showPermissionDialog(overlayGranted, usageStatGranted);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_float_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		enableSwitch = (Switch) findViewById(R.id.float_main_switch);

		appRecyclerView = (RecyclerView) findViewById(R.id.app_selection_recycler_view);

		packageManager = getPackageManager();

		final LinearLayout progressBar = (LinearLayout) findViewById(R.id.app_selection_progressbar);

		// The stored state is set before the listener is attached, so restoring it does not start
		// or stop the service.
		enableSwitch.setChecked(isFloatEnabled());

		enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Toggle float
				if (isChecked) {
					startIndicatorService();
				} else {
					stopIndicatorService();
				}

				// Stored at each change, and again through persistSwitchState in onStop.
				setEnabledPreference(isChecked);
			}
		});


		new AppListLoadTask().execute(progressBar);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// After the user returns from Settings, onResume builds a new dialog from the current
		// permission state instead of leaving the old one on screen.
		if (permissionDialog != null) {
			permissionDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkPermissions();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The switch state is saved first; saveSelection then writes the app list and, if the
		// switch is on, starts the service.
		persistSwitchState();
		saveSelection();
	}

	private boolean isNonLaunchable(ApplicationInfo info) {
		// Follows the same rule as FloatIntroActivity: packages that have no launch intent are not
		// listed.
		return packageManager.getLaunchIntentForPackage(info.packageName) == null;
	}

	private void setEnabledPreference(boolean enabled) {
		SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE);
		prefs.edit().putBoolean("sp_fnactive", enabled).apply();
	}

	private void showPermissionDialog(boolean overlayGranted, boolean usageStatGranted) {
		LayoutInflater layoutInflater = getLayoutInflater();
		View customView = layoutInflater.inflate(R.layout.dialog_permissions_view, null);

		ImageView overlayImageView = (ImageView) customView.findViewById(R.id.dialog_permission_overlay_image);
		ImageView usageStatImageView = (ImageView) customView.findViewById(R.id.dialog_permission_usagestats_image);

		// Each row shows a check icon for a granted permission and a close icon for a missing one.
		overlayImageView.setImageResource(overlayGranted ? R.drawable.ic_check : R.drawable.ic_close);
		usageStatImageView.setImageResource(usageStatGranted ? R.drawable.ic_check : R.drawable.ic_close);


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(customView);
		builder.setNegativeButton(R.string.dialog_negative_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Usage access is requested first, and the overlay settings open only once usage
				// access is granted, so a user missing both goes through the dialog twice.
				if (!usageStatGranted) {
					Intent intent = new Intent();
					// Tries the Settings app's usage-access screen by component name, and falls
					// back to the generic ACTION_USAGE_ACCESS_SETTINGS screen when that component
					// is not found.
					intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity"));

					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivityForResult(intent, 0);
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
					}
				} else {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					startActivity(intent);
				}
			}
		});


		permissionDialog = builder.show();
	}


	private class AppListLoadTask extends AsyncTask<LinearLayout, Void, Void> {

		private LinearLayout progressView;

		@Override
		protected Void doInBackground(LinearLayout... params) {
			progressView = params[0];

			SharedPreferences storage = getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE);

			// Get all Apps
			List<ApplicationInfo> systemApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

			// Get all selected Apps
			checkedPackages = new HashSet<String>(storage.getStringSet("sp_fialist", new HashSet<String>()));

			ArrayList<AppItem> apps = new ArrayList<AppItem>();

			// An empty stored set means no saved selection, so setChecked is skipped and each item
			// keeps the checked state AppItem starts with.
			boolean checkedPackagesEmpty = checkedPackages.isEmpty();

			for (ApplicationInfo ai : systemApps) {
				if (isNonLaunchable(ai)) {
					continue;
				}

				AppItem app = new AppItem();
				app.setAppName(ai.loadLabel(packageManager).toString());
				app.setPackageName(ai.packageName);
				app.setIcon(ai.loadIcon(packageManager));

				if (!checkedPackagesEmpty) {
					app.setChecked(checkedPackages.contains(app.getPackageName()));
				}

				apps.add(app);
			}

			// The order comes from AppItem's own comparison, unlike the intro's checked-first
			// comparator.
			Collections.sort(apps);

			appAdapter = new AppToggleAdapter(FloatMainActivity.this, apps, checkedPackages);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Hide loader
			progressView.setVisibility(View.GONE);

			appRecyclerView.setAdapter(appAdapter);
			appRecyclerView.setLayoutManager(new LinearLayoutManager(FloatMainActivity.this));
			// The divider uses a left-margin drawable and is added once, since the task is started
			// only from onCreate.
			appRecyclerView.addItemDecoration(new DividerDecoration(FloatMainActivity.this, R.drawable.divider_left_margin));
		}

	}

}
