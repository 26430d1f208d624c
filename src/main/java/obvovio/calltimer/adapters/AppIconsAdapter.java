/*
 * Shows at most four app icons, one per AppUsage entry, in a RecyclerView. When a row is bound it
 * uses the icon stored on the entry. If that icon is null, it asks the PackageManager for the icon
 * of the entry's package name. If that package cannot be found, it shows a bundled default
 * drawable instead.
 */
package obvovio.calltimer.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import java.util.ArrayList;

import obvovio.calltimer.models.AppUsage;

public class AppIconsAdapter extends RecyclerView.Adapter<AppIconsAdapter.AppIconViewHolder> {

    private Context context;
    private ArrayList<AppUsage> appUsages;

    public AppIconsAdapter(Context context, ArrayList<AppUsage> appUsages) {
        this.context = context;
        this.appUsages = appUsages;
    }

    @Override
    public void onBindViewHolder(AppIconViewHolder holder, int position) {
        Drawable icon = appUsages.get(holder.getAdapterPosition()).getIcon();
        if (icon == null) {
            try {

                // The looked-up icon is not stored back on the entry, so the lookup runs again
                // every time this row is bound.
                icon = context.getPackageManager().
                        getApplicationIcon(appUsages.get(holder.getAdapterPosition()).getPackageName());

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                icon = context.getDrawable(R.drawable.ic_default_android); //If no icon set an android icon
            }
        }
        holder.icon.setImageDrawable(icon);

    }

    @Override
    public int getItemCount() {
        // Caps the row count at four, so a six-entry list shows its first four icons and a
        // three-entry list shows all three.
        return appUsages.size() <= 4 ? appUsages.size() : 4;
    }

    @Override
    public AppIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group_icon, parent, false);
        return new AppIconViewHolder(v);
    }

    class AppIconViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;

        public AppIconViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.group_icon);
        }

    }
}
