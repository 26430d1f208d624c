/*
 * Shows groups of free apps. Each group row holds a nested vertical list of the group's packages
 * and a text showing the group's data limit. Rows are not deleted here: tapping a row's delete
 * icon only reports that row's position to the ProgressListener. addGroup, removeGroup and
 * insertGroup change the shared list and also notify a rebind of every row after the change, so
 * the positions captured for delete clicks stay current.
 */
package obvovio.calltimer.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import java.util.ArrayList;

import obvovio.calltimer.listeners.ProgressListener;
import obvovio.calltimer.models.FreeAppsModel;

public class FreeAppsGroupAdapter extends RecyclerView.Adapter<FreeAppsGroupAdapter.GroupViewHolder> {

    private Context context;
    private ArrayList<FreeAppsModel> groups;
    private ProgressListener listener;

    public FreeAppsGroupAdapter(Context context, ArrayList<FreeAppsModel> models, ProgressListener listener) {
        this.context = context;
        this.groups = models;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(GroupViewHolder viewHolder, int pos) {
        // Captured once at bind and reported by the delete click, which is why the list-editing
        // methods rebind all later rows to refresh this value.
        final int adapterPosition = viewHolder.getAdapterPosition();
        FreeAppsModel model = groups.get(pos);
        // A fresh LayoutManager and inner adapter are created on every bind, fully replacing the
        // nested list of a reused row.
        viewHolder.groupRecycler.setLayoutManager(new LinearLayoutManager(context));
        FreeAppsAdapter iconsAdapter = new FreeAppsAdapter(model.getPackages(), context.getPackageManager());
        viewHolder.groupRecycler.setAdapter(iconsAdapter);
        viewHolder.groupLimit.setText(model.getDataLimitFormated(context));

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("onClick: ", "position: " + adapterPosition);
                listener.onProgress(adapterPosition);
            }
        });
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_config_free_apps_group, parent, false);
        return new GroupViewHolder(v);
    }


    /**
     * Add a group at the end of the list
     *
     * @param freeAppsModel Group
     */
    public void addGroup(FreeAppsModel freeAppsModel) {
        int itemsSize = groups.size();
        groups.add(freeAppsModel); //Add item to the end of the list
        notifyItemInserted(itemsSize);
        // After an append the size grew by one, so this rebinds just the new row, e.g. a size of 3
        // gives a range of (3, 1).
        notifyItemRangeChanged(itemsSize, groups.size() - itemsSize);
    }

    /**
     * Remove a group at position
     *
     * @param position position int
     */
    public void removeGroup(int position) {
        Log.d("FreeAppsGroupAdapter", "removeItem: " + position);
        groups.remove(position);
        notifyItemRemoved(position);
        // Removing index 1 from 4 groups leaves 3, so the range is (1, 2) and the former rows 2
        // and 3 capture their new positions 1 and 2.
        notifyItemRangeChanged(position, groups.size() - position);
    }

    /**
     * Insert a Group model at position
     *
     * @param groupModel Group Model
     * @param position   position integer
     */
    public void insertGroup(FreeAppsModel groupModel, int position) {
        groups.add(position, groupModel);
        notifyItemInserted(position);
        // Inserting at 2 into 5 groups gives 6, so rows 2 through 5 rebind with a range of (2, 4).
        notifyItemRangeChanged(position, groups.size() - position);
    }


    class GroupViewHolder extends RecyclerView.ViewHolder {

        RecyclerView groupRecycler;
        TextView groupLimit;
        ImageView deleteButton;

        public GroupViewHolder(View itemView) {
            super(itemView);
            groupRecycler = (RecyclerView) itemView.findViewById(R.id.group_recycler);
            groupLimit = (TextView) itemView.findViewById(R.id.group_limit);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete_group);
        }

    }
}
