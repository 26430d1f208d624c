/*
 * Lists apps with an icon, name and checkbox for choosing which package names go into the caller's
 * HashSet, which is changed in place. onBindViewHolder fills a row from its AppItem and sets two
 * click handlers, on the checkbox and on the whole row. Both handlers keep the checkbox, the
 * AppItem's checked flag and the set in agreement. Unlike AppToggleAdapter it shows no toast and
 * uses its own row layout.
 */
package obvovio.calltimer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import obvovio.calltimer.models.AppItem;

public class FreeAppSelectAdapter extends RecyclerView.Adapter<FreeAppSelectAdapter.SelectRowHolder> {

    private List<AppItem> apps;

    private HashSet<String> selected;

    private LayoutInflater inflater;

    public FreeAppSelectAdapter(Context context, ArrayList<AppItem> apps, HashSet<String> selected) {
        this.apps = apps;
        this.selected = selected;
        context.getApplicationContext();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public SelectRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_select_free_app, parent, false);
        return new SelectRowHolder(v);
    }

    @Override
    public void onBindViewHolder(SelectRowHolder holder, int position) {
        final AppItem app = apps.get(position);

        holder.icon.setImageDrawable(app.getIcon());
        holder.name.setText(app.getAppName());
        // Bound from the AppItem each time, so a recycled row reflects the app now shown in it.
        holder.checkBox.setChecked(app.isChecked());

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled before onClick runs, so its current state is
                // the new choice to record.
                CheckBox box = (CheckBox) v;
                app.setChecked(box.isChecked());
                if (box.isChecked()) {
                    selected.add(app.getPackageName());
                } else {
                    selected.remove(app.getPackageName());
                }
            }
        });

        // click anywhere to toggle checkbox
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row clicks flip the box by hand. A checked box becomes unchecked and its package
                // name is removed from the set; an unchecked box becomes checked and its name is
                // added.
                CheckBox box = v.findViewById(R.id.row_checkbox);
                boolean checked = box.isChecked();
                box.setChecked(!checked);
                app.setChecked(!checked);
                if (!checked) {
                    selected.add(app.getPackageName());
                } else {
                    selected.remove(app.getPackageName());
                }
            }
        });
    }

    class SelectRowHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        CheckBox checkBox;

        public SelectRowHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.row_avatar);
            name = (TextView) itemView.findViewById(R.id.row_text);
            checkBox = (CheckBox) itemView.findViewById(R.id.row_checkbox);
        }
    }
}
