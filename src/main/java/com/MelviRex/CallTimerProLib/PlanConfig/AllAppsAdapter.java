package com.MelviRex.CallTimerProLib.PlanConfig;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.List;

/** The phone's launchable apps; a row adds its app to the free-apps group. */
final class AllAppsAdapter extends BaseAdapter implements View.OnClickListener {

    static final class App {
        final String label;
        final String packageName;
        final Drawable icon;

        App(String label, String packageName, Drawable icon) {
            this.label = label;
            this.packageName = packageName;
            this.icon = icon;
        }
    }

    private final ActFreeAppsGroup group;
    private List<App> apps = new ArrayList<App>();

    AllAppsAdapter(ActFreeAppsGroup group) {
        this.group = group;
    }

    void setData(List<App> apps) {
        this.apps = apps == null ? new ArrayList<App>() : apps;
        notifyDataSetChanged();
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
            view = group.getLayoutInflater().inflate(R.layout.row_complex_light_iv, parent, false);
            view.setOnClickListener(this);
        }
        App app = apps.get(position);
        ((TextView) view.findViewById(R.id.tvText1)).setText(app.label);
        ((TextView) view.findViewById(R.id.tvText2)).setText(app.packageName);
        ((ImageView) view.findViewById(R.id.ivPhoto)).setImageDrawable(app.icon);
        view.setTag(app);
        return view;
    }

    @Override
    public void onClick(View view) {
        App app = (App) view.getTag();
        ActFreeAppsGroup.addGroupValue(group, app.packageName, app.label);
    }
}
