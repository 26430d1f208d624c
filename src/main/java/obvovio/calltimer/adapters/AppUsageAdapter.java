/*
 * Lists every AppUsage entry as a row showing the app's display name and its formatted total data
 * usage. If an entry has no name, the label is looked up from the PackageManager by package name
 * each time the row is bound. If the package cannot be found, the raw package name is shown
 * instead. The looked-up name is only put on screen and is never written back to the model, so the
 * same lookup repeats whenever the row is rebound.
 */
package obvovio.calltimer.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import java.util.ArrayList;

import obvovio.calltimer.models.AppUsage;

public class AppUsageAdapter extends RecyclerView.Adapter<AppUsageAdapter.AppUsageViewHolder> {

    private ArrayList<AppUsage> appUsages;
    private Context context;

    public AppUsageAdapter(Context context, ArrayList<AppUsage> appUsages) {
        this.appUsages = appUsages;
        this.context = context;
    }


    @Override
    public void onBindViewHolder(AppUsageViewHolder holder, int position) {

        String appName = appUsages.get(holder.getAdapterPosition()).getAppName();
        final String packageName = appUsages.get(holder.getAdapterPosition()).getPackageName();

        // Both a null name and an empty name "" trigger the lookup, so a blank stored name never
        // reaches the TextView.
        if (appName == null || appName.isEmpty()) {
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, and that case is caught below.
                appName = context.getPackageManager()
                        .getApplicationLabel(context.getPackageManager().
                                getApplicationInfo(packageName, 0)).toString();

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // The package name is the fallback text, so a row for an uninstalled app still
                // shows something that identifies it.
                appName = packageName;
            }
        }
        holder.appName.setText(appName);
        holder.usage.setText(appUsages.get(holder.getAdapterPosition()).getTotalDataUsageFormatted());

    }

    @Override
    public int getItemCount() {
        return appUsages.size();
    }

    @Override
    public AppUsageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group_app, parent, false);
        return new AppUsageViewHolder(v);
    }

    class AppUsageViewHolder extends RecyclerView.ViewHolder {

        TextView appName, usage;

        public AppUsageViewHolder(View itemView) {
            super(itemView);
            appName = (TextView) itemView.findViewById(R.id.group_app_name);
            usage = (TextView) itemView.findViewById(R.id.group_app_usage);

        }

    }
}
