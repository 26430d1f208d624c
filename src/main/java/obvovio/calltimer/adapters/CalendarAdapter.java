/*
 * Shows a fixed strip of day numbers 1 to 31, highlights one of them and reports the chosen day to
 * an ItemSelectListener. selectedIndex is zero-based, while the constructor argument and
 * getSelectedDay are one-based. A click moves the highlight by asking RecyclerView to rebind the
 * old row and the new row.
 */
package obvovio.calltimer.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import obvovio.calltimer.listeners.ItemSelectListener;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.DayHolder> {
    private String[] days;
    private int selectedIndex;
    private ItemSelectListener listener;

    public CalendarAdapter(ItemSelectListener listener, int currentDay) {
        days = new String[31];
        selectedIndex = 0;
        for (int i = 0; i < 31; i++) {
            days[i] = String.valueOf(i + 1);
        }
        this.listener = listener;
        // Converts the one-based day to an index, so currentDay 15 selects position 14; this
        // overwrites the 0 assigned above.
        selectedIndex = currentDay - 1;
    }

    @Override
    public int getItemCount() {
        return days.length;
    }

    @Override
    public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_item, parent, false);
        return new DayHolder(v);
    }

    @Override
    public void onBindViewHolder(DayHolder holder, int position) {
        holder.dayText.setText(days[position]);
        // Background and text colour are set in both branches so a recycled row never keeps an old
        // highlight.
        if (selectedIndex == position) {
            holder.itemView.setBackgroundResource(R.color.colorPrimary);
            holder.dayText.setTextColor(Color.WHITE);
        } else {
            holder.itemView.setBackgroundResource(R.color.transparent);
            holder.dayText.setTextColor(Color.DKGRAY);
        }
    }

    public int getSelectedDay() {
        return selectedIndex + 1;
    }

    public class DayHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView dayText;

        public DayHolder(View itemView) {
            super(itemView);
            dayText = (TextView) itemView.findViewById(R.id.item_calendar_number);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the holder has no current adapter position, so the click is
            // ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // The old row is notified before selectedIndex changes, so it is redrawn without the
            // highlight; the new row is then redrawn with it, and the listener receives the
            // one-based day.
            notifyItemChanged(selectedIndex);
            selectedIndex = getAdapterPosition();
            notifyItemChanged(selectedIndex);
            listener.onItemSelected(getSelectedDay());
        }
    }
}
