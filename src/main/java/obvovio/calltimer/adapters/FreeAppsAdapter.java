/*
 * Displays a read-only list of app package names, looking up each name's icon and label through
 * the PackageManager when its row binds. A package that cannot be found still gets a row, with a
 * default Android icon and its raw package name as the text.
 */
package obvovio.calltimer.adapters;

import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import java.util.ArrayList;

public class FreeAppsAdapter extends RecyclerView.Adapter<FreeAppsAdapter.AppIconHolder> {
    private ArrayList<String> packageNames;
    private PackageManager packageManager;

    public FreeAppsAdapter(ArrayList<String> packageNames, PackageManager packageManager) {
        this.packageNames = packageNames;
        this.packageManager = packageManager;
    }

    @Override
    public void onBindViewHolder(AppIconHolder holder, int position) {
        // Icon and label are looked up separately, so each has its own fallback when
        // NameNotFoundException is thrown.
        try {
            holder.icon.setImageDrawable(packageManager.getApplicationIcon(packageNames.get(position)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            holder.icon.setImageResource(R.drawable.ic_default_android);
        }
        String name;
        try {
            // The label comes from the ApplicationInfo fetched with flags 0; if the package cannot
            // be found, the package name itself is shown.
            name = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageNames.get(position), 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            name = packageNames.get(position);
        }
        holder.name.setText(name);
    }

    @Override
    public int getItemCount() {
        return packageNames.size();
    }

    @Override
    public AppIconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_config_free_app, parent, false);
        return new AppIconHolder(v);
    }

    class AppIconHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        public AppIconHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.app_imageview);
            name = (TextView) itemView.findViewById(R.id.app_name);

            // this is a static list, make no change on click
        }
    }
}
