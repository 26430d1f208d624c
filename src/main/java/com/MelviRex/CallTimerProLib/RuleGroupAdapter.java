package com.MelviRex.CallTimerProLib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gary.NoTePases.R;

import java.util.List;

/** The launchable apps, checked when in the group; a row puts its app in the group or takes it out. */
final class RuleGroupAdapter extends BaseAdapter implements View.OnClickListener {
    private final ActExcludeFromPlan screen;
    private final RuleGroup group;
    private final List<ResolveInfo> apps;

    RuleGroupAdapter(Context context, ActExcludeFromPlan screen, RuleGroup group) {
        this.screen = screen;
        this.group = group;
        apps = context.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        java.util.Collections.sort(apps, new ResolveInfo.DisplayNameComparator(context.getPackageManager()));
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = screen.inflater.inflate(R.layout.row_complex_light_iv_cb, parent, false);
            view.setOnClickListener(this);
        }
        PackageManager pm = screen.getPackageManager();
        ResolveInfo app = apps.get(position);
        String packageName = app.activityInfo.packageName;
        ((TextView) view.findViewById(R.id.tvText1)).setText(app.loadLabel(pm));
        ((TextView) view.findViewById(R.id.tvText2)).setText(packageName);
        ((ImageView) view.findViewById(R.id.ivPhoto)).setImageDrawable(app.loadIcon(pm));
        ((CompoundButton) view.findViewById(R.id.cb)).setChecked(group.values.contains(packageName));
        view.setTag(app);
        return view;
    }

    @Override
    public void onClick(View view) {
        ResolveInfo app = (ResolveInfo) view.getTag();
        String packageName = app.activityInfo.packageName;
        if (group.values.remove(packageName)) {
            screen.dbHelper.delete("grupo_valor", "gval_grupo_id=? and gval_valor=?", new String[]{group.id, packageName});
        } else {
            ContentValues values = new ContentValues();
            values.put("gval_grupo_id", group.id);
            values.put("gval_valor", packageName);
            values.put("gval_data_1", app.loadLabel(screen.getPackageManager()).toString());
            screen.dbHelper.insert("grupo_valor", values);
            group.values.add(packageName);
        }
        screen.infoChanged = true;
        notifyDataSetChanged();
    }
}
