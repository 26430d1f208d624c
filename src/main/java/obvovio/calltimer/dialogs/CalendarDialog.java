/*
 * Shows a day-picker dialog: a title with the chosen day above a seven-column grid of days filled
 * by CalendarAdapter. newInstance stores the starting day in the fragment arguments. onCreate
 * takes the target fragment as the ValueListener, and onCreateDialog builds the view, the adapter
 * and the OK and CANCEL buttons. Selections reported through onItemSelected only change the title.
 * The listener hears of a day only when OK is pressed, and it gets the adapter's getSelectedDay.
 */
package obvovio.calltimer.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import obvovio.calltimer.adapters.CalendarAdapter;
import obvovio.calltimer.listeners.ItemSelectListener;
import obvovio.calltimer.listeners.ValueListener;

public class CalendarDialog extends DialogFragment
    implements ItemSelectListener {
    /**
     * to handle callbacks.
     */
    private ValueListener callback;
    /**
     * show the selected day.
     */
    private TextView titleView;
    /**
     * to show month days.
     */
    private RecyclerView recyclerView;

    /**
     * create a fragment instance and set parameters.
     *
     * @param currentDate current calendar date
     * @return dialog fragment instance
     */
    public static CalendarDialog newInstance(int currentDate) {
        // The key written here must match the one read back in onCreateDialog, and fragment
        // arguments are kept when the fragment is re-created.
        Bundle bundle = new Bundle();
        bundle.putInt("currentDate", currentDate);
        CalendarDialog dialog = new CalendarDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onItemSelected(int day) {
        // titleView is assigned only in onCreateDialog, so this callback relies on the dialog
        // having been built first.
        titleView.setText(String.valueOf(day));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The cast throws ClassCastException if the object returned by getTargetFragment() does not implement
        // ValueListener.
        callback = (ValueListener) getTargetFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.calendar_view, null);

        Bundle arguments = getArguments();
        // Day 1 is used only when no arguments were set; a bundle that lacks the key yields 0 from
        // getInt instead.
        int currentDay = 1;
        if (arguments != null) {
            currentDay = arguments.getInt("currentDate");
        }

        titleView = (TextView) view.findViewById(R.id.calendar_title);
        titleView.setText(String.valueOf(currentDay));

        recyclerView = (RecyclerView) view.findViewById(R.id.calendar_recycler);
        // The adapter gets this dialog as its ItemSelectListener along with the starting day; it
        // is final so the OK handler can read its selected day.
        final CalendarAdapter adapter = new CalendarAdapter(this, currentDay);
        // Seven columns lay the days out one week per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 7));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK reports a value; CANCEL dismisses without calling the listener.
                callback.onValueChanged(adapter.getSelectedDay());
                dismiss();
            }
        });
        return builder.create();
    }

}
