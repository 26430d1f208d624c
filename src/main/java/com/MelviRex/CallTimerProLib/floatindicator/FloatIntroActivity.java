/*
 * Runs a two-page intro that ends by saving which launchable apps are chosen for the float
 * indicator. onCreate sets up a pager over two layouts and a button, then starts IntroAppLoadTask.
 * The button moves from page 0 to page 1; on page 1 it saves and leaves. The task builds and sorts
 * the app list off the UI thread and marks packages from DefaultSelection.packageNames as
 * selected. It hands the list to appInfos only in onPostExecute. The save writes the selected
 * package names under "sp_fialist", sets "sp_fifirst" to false and opens FloatMainActivity.
 */
package com.MelviRex.CallTimerProLib.floatindicator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.s;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class FloatIntroActivity extends android.support.v7.a.d {

    private PackageManager packageManager;

    private ViewPager pager;

    private IntroPagerAdapter adapter;

    private Button nextButton;

    /**
     * Layout ids of the pager pages, in page order; IntroPagerAdapter reports its length as the
     * page count, and the scroll callback treats its last index as the final page.
     */
    private int[] pageLayouts;

    private RecyclerView recyclerView;

    private AppListAdapter appListAdapter;

    /**
     * Stays null until IntroAppLoadTask's onPostExecute sets it, so null means the list is not
     * ready yet.
     */
    private ArrayList<AppInfo> appInfos;

    private HashSet<String> selectedPackages;
    /**
     * Filled on the background thread; ignoredPackages stays empty and is only handed to
     * AppListAdapter, while selectedPackages holds the defaults used to mark entries.
     */
    private HashSet<String> ignoredPackages;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_float_intro);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);

        LinearLayout progressBar = (LinearLayout) findViewById(R.id.app_selection_progressbar);
        pager = (ViewPager) findViewById(R.id.intro_indicators_view_pager);
        nextButton = (Button) findViewById(R.id.intro_indicators_next_button);
        recyclerView = (RecyclerView) findViewById(R.id.intro_recycler_view);
        adapter = new IntroPagerAdapter();
        // Two pages, so index 1 is both the last page and the one on which the button saves.
        pageLayouts = new int[]{R.layout.intro_indicators_1, R.layout.intro_indicators_2};

        pager.setAdapter(adapter);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pager.getCurrentItem()==0){
                    pager.setCurrentItem(1);
                }else{


                    // The loaded list is needed to know what to save, so a tap on page 1 while
                    // loading is ignored and the user stays on this screen.
                    if (appInfos == null){
                        return;
                    }
                    // Reads each AppInfo's selected flag as it stands at the tap; with nothing
                    // selected, an empty set is stored.
                    HashSet<String> set = new HashSet<String>();
                    for (AppInfo appInfo: appInfos){
                        if (appInfo.selected){
                            set.add(appInfo.packageName);
                        }
                    }

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    editor.putStringSet("sp_fialist", set);
                    editor.apply();
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("sp_fifirst", false).apply();

                    // finish removes the intro from the back stack, so Back from FloatMainActivity
                    // does not return here.
                    startActivity(new Intent(FloatIntroActivity.this, FloatMainActivity.class));
                    finish();
                }

            }
        });

        pager.a(new ViewPager.f() {
            @Override
            public void b(int i) {}

            @Override
            public void a(int i) {}

            @Override
            public void a(int position, float positionOffset) {
                // With two layouts the last index is 1: while position is 1 the button reads done
                // and a tap saves, while it is 0 the button reads next.
                if (position == pageLayouts.length-1){
                    nextButton.setText(getString(R.string.done));
                }else{
                    nextButton.setText(getString(R.string.next));
                }

            }
        });

        // The progress bar is passed as the task's only parameter and kept by the task so
        // onPostExecute can hide it.
        new IntroAppLoadTask().execute(progressBar);

    }

    /**
     * doInBackground loads apps, sorts them and builds the adapter off the UI thread;
     * onPostExecute, on the UI thread, publishes the list and attaches the adapter.
     */
    final class IntroAppLoadTask extends AsyncTask {

        private LinearLayout progressBar;

        /**
         * Carries the sorted list between the two phases, because the local list in doInBackground
         * shadows the activity's appInfos field.
         */
        private ArrayList<AppInfo> loadedApps;

        @Override
        protected Object doInBackground(Object[] params) {
            progressBar = (LinearLayout) params[0];
            packageManager = getPackageManager();
            List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            selectedPackages = new HashSet<>(DefaultSelection.packageNames);
            ArrayList<AppInfo> appInfos = new ArrayList<>();
            ignoredPackages = new HashSet<>();

            for (ApplicationInfo info: installedApps){
                // Only apps with a launch intent are listed; packages without one are skipped.
                if (packageManager.getLaunchIntentForPackage(info.packageName) != null) {
                    AppInfo appInfo = new AppInfo();
                    appInfo.label = info.loadLabel(packageManager).toString();
                    appInfo.packageName = info.packageName;
                    appInfo.icon = info.loadIcon(packageManager);
                    appInfo.selected = selectedPackages.contains(appInfo.packageName);
                    appInfos.add(appInfo);
                }
            }

            // Selected apps come first, then each group is ordered by label with the
            // case-sensitive String.compareTo: selected "Maps" precedes unselected "Camera", and
            // "Zoom" precedes "alarm" within a group.
            Collections.sort(appInfos, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    AppInfo app1 = (AppInfo) o1;
                    AppInfo app2 = (AppInfo) o2;

                    // Same selection, sort alphabetically by label
                    if(app1.selected == app2.selected){
                        return app1.label.compareTo(app2.label);

                        // App 2 not selected, app 1 should come first
                    }else if(app1.selected){
                        return -1;

                        // Otherwise app 2 selected, so it should come first
                    }else{
                        return 1;
                    }

                }
            });


            loadedApps = appInfos;
            appListAdapter = new AppListAdapter(FloatIntroActivity.this, appInfos, ignoredPackages);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute((Void) o);

            progressBar.setVisibility(View.GONE);
            // Publishing the list here, after the adapter is built, is what lets the button
            // handler save.
            appInfos = loadedApps;
            recyclerView.setAdapter(appListAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(FloatIntroActivity.this));
        }
    }

    @Override
    public void onBackPressed() {
        // Back on page 1 returns to page 0 instead of leaving; only on page 0 does the activity
        // close.
        if (pager.getCurrentItem()==0){
            super.onBackPressed();
        }else{
            pager.setCurrentItem(0);
        }

    }

    /**
     * The page objects are the inflated views themselves: the method taking a position inflates
     * pageLayouts[position] and adds it to the container, the identity check matches a view to
     * that returned object, and the removal method takes it out again.
     */
    private final class IntroPagerAdapter extends s {
        @Override
        public Object a(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View pageView = inflater.inflate(pageLayouts[position], container, false);

            container.addView(pageView);

            return pageView;
        }

        @Override
        public int c() {
            return pageLayouts.length;
        }

        @Override
        public boolean a(View view, Object o) {
            return view == o;
        }

        @Override
        public void a(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
