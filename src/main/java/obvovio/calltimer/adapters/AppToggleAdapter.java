/*
 * Lists apps as rows with an icon, a name and a checkbox, and keeps the caller's HashSet of
 * package names in step with what the user ticks. onBindViewHolder fills each row from its AppItem
 * and attaches two click handlers, one on the checkbox and one on the whole row. Both handlers
 * update the checkbox, the AppItem's checked flag and the shared set, then show a short toast
 * naming the app. The set is the same object the caller passed in, so the caller reads the
 * selection straight from it.
 */
package obvovio.calltimer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import obvovio.calltimer.models.AppItem;

public class AppToggleAdapter extends RecyclerView.Adapter<AppToggleAdapter.ToggleRowHolder> {

    private List<AppItem> apps;

    /**
     * Package names of checked apps. This is the caller's own set, changed in place; adding a name
     * already present or removing one that is absent leaves it unchanged.
     */
    private HashSet<String> selected;

    /**
     * Application context taken from the one passed in, used to build the toasts and their text.
     */
    private Context context;

    private LayoutInflater inflater;

    public AppToggleAdapter(Context context, ArrayList<AppItem> apps, HashSet<String> selected) {
        this.apps = apps;
        this.selected = selected;
        this.context = context.getApplicationContext();
        // The inflater uses the passed context, not the application one, so rows inflate with that
        // context's theme.
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public ToggleRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.list_avatar_single_line_item, parent, false);
        return new ToggleRowHolder(v);
    }

    @Override
    public void onBindViewHolder(ToggleRowHolder holder, int position) {
        final AppItem app = apps.get(position);

        holder.icon.setImageDrawable(app.getIcon());
        holder.name.setText(app.getAppName());
        // Checkbox state is read from the AppItem on every bind, so a recycled row shows the new
        // app's state rather than the previous one's.
        holder.checkBox.setChecked(app.isChecked());

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CheckBox has already flipped itself before this listener runs, so
                // isChecked() here is the new state to record.
                CheckBox box = (CheckBox) v;
                app.setChecked(box.isChecked());
                if (box.isChecked()) {
                    selected.add(app.getPackageName());
                    showEnabledToast(app.getAppName());
                } else {
                    selected.remove(app.getPackageName());
                    showDisabledToast(app.getAppName());
                }
            }
        });

        // click anywhere to toggle checkbox
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row click does not toggle the checkbox on its own, so the handler reads the
                // current state and writes the opposite to both the box and the AppItem; for
                // example, an unchecked row becomes checked and its package name is added.
                CheckBox box = v.findViewById(R.id.row_checkbox);
                boolean checked = box.isChecked();
                box.setChecked(!checked);
                app.setChecked(!checked);
                if (!checked) {
                    selected.add(app.getPackageName());
                    showEnabledToast(app.getAppName());
                } else {
                    selected.remove(app.getPackageName());
                    showDisabledToast(app.getAppName());
                }
            }
        });
    }

    private void showEnabledToast(String name) {
        Toast.makeText(context, name + " " + context.getString(R.string.toast_enabled), Toast.LENGTH_SHORT).show();
    }

    private void showDisabledToast(String name) {
        Toast.makeText(context, name + " " + context.getString(R.string.toast_disabled), Toast.LENGTH_SHORT).show();
    }

    class ToggleRowHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        CheckBox checkBox;

        public ToggleRowHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.row_avatar);
            name = (TextView) itemView.findViewById(R.id.row_text);
            checkBox = (CheckBox) itemView.findViewById(R.id.row_checkbox);
        }
    }
}
