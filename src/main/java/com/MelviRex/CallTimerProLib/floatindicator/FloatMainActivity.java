/*
 * Main screen of the float indicator. A switch turns FloatIndicatorService on or off and stores
 * that state under "sp_fnactive", which defaults to on. A list shows launchable apps, with the
 * selection kept under "sp_fialist" in default shared preferences. MainAppLoadTask copies the
 * stored set into selectedPackages and gives that set to AppListAdapter, and onStop writes the
 * same set back. onResume checks overlay and usage-access permission and, when either is missing,
 * shows a dialog leading to the matching settings screen; onPause dismisses it.
 */
package com.MelviRex.CallTimerProLib.floatindicator;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class FloatMainActivity extends android.support.v7.a.d {

    private final String tag = "FloatMainActivity";

    private Switch enableSwitch;

    private RecyclerView recyclerView;

    private AppListAdapter appListAdapter;

    private PackageManager packageManager;

    private AppHelper settingsHelper;

    /**
     * Assigned in the load task; onStop skips saving while it is null, so stopping before the load
     * leaves the stored list as it was.
     */
    private HashSet<String> selectedPackages;

    /**
     * Last dialog shown by onResume, kept so onPause can dismiss it.
     */
    private AlertDialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_float_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        settingsHelper = AppHelper.getInstance(this);

        enableSwitch = (Switch) findViewById(R.id.float_main_switch);
        recyclerView = (RecyclerView) findViewById(R.id.app_selection_recycler_view);
        packageManager = getPackageManager();

        LinearLayout progressBar = (LinearLayout) findViewById(R.id.app_selection_progressbar);

        // Shows checked when "sp_fnactive" has never been written.
        enableSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sp_fnactive", true));
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The service is started or stopped at once, and the choice is stored so the
                // switch and onStop agree with it next time.
                if (isChecked){
                    Context appContext = getApplicationContext();
                    Intent intent = new Intent(appContext, FloatIndicatorService.class);
                    appContext.startService(intent);
                }else{
                    Context context = getApplicationContext();
                    Intent stopIntent = new Intent(context, FloatIndicatorService.class);
                    context.stopService(stopIntent);
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putBoolean("sp_fnactive", isChecked);
                editor.apply();

            }
        });

        new MainAppLoadTask().execute(progressBar);
    }

    private final class MainAppLoadTask extends AsyncTask{

        private LinearLayout progressBar;

        @Override
        protected Object doInBackground(Object[] params) {
            progressBar = (LinearLayout) params[0];

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FloatMainActivity.this);

            List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            // A copy: onStop writes it back under "sp_fialist", and a changed stored instance
            // would be seen as no change and not saved.
            selectedPackages = new HashSet<String>(prefs.getStringSet("sp_fialist", new HashSet<String>()));


            ArrayList<AppInfo> appInfos = new ArrayList<>();
            // When nothing is stored, the lookup is skipped and each entry keeps the selected
            // value it is created with.
            boolean emptySet = selectedPackages.isEmpty();


            for (ApplicationInfo info: installedApps){
                if (packageManager.getLaunchIntentForPackage(info.packageName) != null) {
                    AppInfo appInfo = new AppInfo();

                    appInfo.label = info.loadLabel(packageManager).toString();
                    appInfo.packageName = info.packageName;
                    appInfo.icon = info.loadIcon(packageManager);

                    if (!emptySet){
                        appInfo.selected = selectedPackages.contains(appInfo.packageName);
                    }
                    appInfos.add(appInfo);
                }
            }

            // Uses AppInfo's own natural ordering, not the selected-first comparator of the intro.
            Collections.sort(appInfos);

            // The adapter gets the same selectedPackages instance that onStop saves, so whatever
            // it holds at stop time is what is stored.
            appListAdapter = new AppListAdapter(FloatMainActivity.this, appInfos, selectedPackages);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute((Void) o);

            progressBar.setVisibility(View.GONE);
            recyclerView.setAdapter(appListAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(FloatMainActivity.this));

            // Adds the item decoration to the list
            RecyclerView list = recyclerView;
            AppListDecoration decoration = new AppListDecoration(FloatMainActivity.this);
            if (list.l != null) {
                list.l.a("Cannot add item decoration during a scroll  or layout");
            }
            if (list.n_3.isEmpty()) {
                // Only the first decoration needs this, so the view's draw pass is not skipped
                // once decorations exist.
                list.setWillNotDraw(false);
            }
            list.n_3.add(decoration);
            list.k();
            // Lays the list out again with the new decoration in place.
            list.requestLayout();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        // OverlayPermission.isGranted decides the overlay half; usage access is checked below.
        final boolean canDrawOverlays = OverlayPermission.isGranted(FloatMainActivity.this);
        boolean canAccessUsageStats = true;
        // Before Lollipop the check is skipped and usage access counts as granted; from Lollipop
        // on only MODE_ALLOWED counts, so MODE_DEFAULT or MODE_IGNORED leads to the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), getPackageName());
            canAccessUsageStats = mode == AppOpsManager.MODE_ALLOWED;
        }
        // Final copy so the positive-button listener can capture it, since canAccessUsageStats is
        // reassigned and cannot be captured.
        final boolean canAccessPermissions = canAccessUsageStats;

        // Runs on every resume, so coming back from a settings screen rechecks both and shows the
        // dialog again until both are granted.
        if (!canDrawOverlays || !canAccessPermissions){
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_permissions_view, null);
            ImageView drawImageview = (ImageView) dialogView.findViewById(R.id.dialog_permission_overlay_image);
            ImageView accessImageview = (ImageView) dialogView.findViewById(R.id.dialog_permission_usagestats_image);
            drawImageview.setImageResource(canDrawOverlays ? R.drawable.ic_check: R.drawable.ic_close);
            accessImageview.setImageResource(canAccessPermissions ? R.drawable.ic_check: R.drawable.ic_close);
            AlertDialog.Builder builder = new AlertDialog.Builder(FloatMainActivity.this);
            builder.setView(dialogView);
            builder.setNegativeButton(R.string.dialog_negative_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Usage access is handled first: with both missing, the first tap opens usage
                    // access, and only the dialog shown after returning leads to the overlay
                    // screen.
                    if (!canAccessPermissions){
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.android.settings","com.android.settings.Settings$UsageAccessSettingsActivity"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        FloatMainActivity.this.startActivityForResult(intent, 0);
                    }else{
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        FloatMainActivity.this.startActivity(settingsIntent);
                    }
                }
            });
            permissionDialog = builder.show();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // onResume shows a fresh dialog each time, so dismissing here keeps them from piling up.
        if (permissionDialog != null){
            permissionDialog.dismiss();
        }


    }

    @Override
    protected void onStop() {
        super.onStop();

        Context appContext = getApplicationContext();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // The list, once loaded, is saved on every stop, not only when it changes.
        if (selectedPackages != null) {
            editor.putStringSet("sp_fialist", selectedPackages);
        }
        editor.apply();


        // Starts the service on each stop while the switch is on, so a service already running
        // just receives another start.
        if (enableSwitch.isChecked()){
            Intent intent = new Intent(appContext, FloatIndicatorService.class);
            appContext.startService(intent);
        }
    }
}
