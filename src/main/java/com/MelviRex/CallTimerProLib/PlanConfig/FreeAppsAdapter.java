package com.MelviRex.CallTimerProLib.PlanConfig;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.gary.NoTePases.R;

/** The apps of a free-apps group (package in gval_valor, label in gval_data_1); a row's button takes the app out. */
final class FreeAppsAdapter extends CursorAdapter implements View.OnClickListener {
    private final ActFreeAppsGroup group;

    FreeAppsAdapter(ActFreeAppsGroup group, Context context) {
        super(context, null, 0);
        this.group = group;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = group.getLayoutInflater().inflate(R.layout.row_complex_light_iv_v, parent, false);
        view.findViewById(R.id.cb).setOnClickListener(this);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String packageName = cursor.getString(cursor.getColumnIndexOrThrow("gval_valor"));
        ((TextView) view.findViewById(R.id.tvText1)).setText(cursor.getString(cursor.getColumnIndexOrThrow("gval_data_1")));
        ((TextView) view.findViewById(R.id.tvText2)).setText(packageName);
        ((ImageView) view.findViewById(R.id.ivPhoto)).setImageDrawable(
                CallUtils.getAppIcon(context, context.getPackageManager(), packageName));
        view.findViewById(R.id.cb).setTag(packageName);
    }

    @Override
    public void onClick(View v) {
        group.appDatabase.delete("grupo_valor", "gval_grupo_id=? and gval_valor=?",
                new String[]{String.valueOf(group.groupId), (String) v.getTag()});
        changeCursor(group.queryGroupValues());
        ActFreeAppsGroup.markRulesChanged(group);
    }
}
