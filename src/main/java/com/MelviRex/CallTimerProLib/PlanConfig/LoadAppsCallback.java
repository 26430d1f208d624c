package com.MelviRex.CallTimerProLib.PlanConfig;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Reads the group's apps and the launchable apps off the main thread, then fills both lists and closes the progress. */
final class LoadAppsCallback implements Runnable {
    private final ActFreeAppsGroup group;
    private final ProgressDialog progress;

    LoadAppsCallback(ActFreeAppsGroup group, ProgressDialog progress) {
        this.group = group;
        this.progress = progress;
    }

    @Override
    public void run() {
        final Cursor groupValues = group.queryGroupValues();
        PackageManager pm = group.getPackageManager();
        final List<AllAppsAdapter.App> apps = new ArrayList<AllAppsAdapter.App>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            String packageName = info.activityInfo.packageName;
            if (!packageName.equals(group.getPackageName())) {
                apps.add(new AllAppsAdapter.App(info.loadLabel(pm).toString(), packageName, info.loadIcon(pm)));
            }
        }
        Collections.sort(apps, new Comparator<AllAppsAdapter.App>() {
            @Override
            public int compare(AllAppsAdapter.App a, AllAppsAdapter.App b) {
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        group.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (group.isFinishing()) {
                    groupValues.close();
                } else {
                    group.freeAppsAdapter.changeCursor(groupValues);
                    group.allAppsAdapter.setData(apps);
                }
                progress.dismiss();
            }
        });
    }
}
