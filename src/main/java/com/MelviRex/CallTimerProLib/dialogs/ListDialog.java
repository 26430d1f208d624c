package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import com.MelviRex.CallTimerProLib.PlanConfig.PrepaidDateFragment;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A list to pick one entry from (the hours of a period, the kinds of pattern, a rule's direction).
 * The picked position goes, with the dialog's action id, to the activity. With a "position"
 * argument the list shows that entry checked. Made with a moment ("time"), it lists its date and
 * time: each opens its picker, whose answer the activity hands back (setDate, setTime), and accept
 * hands the moment to the activity's {@link PrepaidDateFragment.Listener}.
 */
public class ListDialog extends DialogBase {
    public static final String TAG = "ListDialog";

    public interface ListDialogListener {
        void onListDialogItemClick(int id, int position);
    }

    /** The answer of the time picker a dated list opens. */
    public interface ListListener {
        void onTimeSet(int id, int hour, int minute);
    }

    public static ListDialog newInstance(int actionId, long time) {
        ListDialog dialog = new ListDialog();
        Bundle args = new Bundle();
        args.putInt("a_id", actionId);
        args.putLong("time", time);
        dialog.setArguments(args);
        return dialog;
    }

    public static ListDialog newInstance(int title, int actionId, ArrayList<String> items) {
        ListDialog dialog = new ListDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("a_id", actionId);
        args.putStringArrayList("pList", items);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args.containsKey("time")) return createDated();
        String[] items = args.getStringArrayList("pList").toArray(new String[0]);
        DialogInterface.OnClickListener picked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getActivity() instanceof ListDialogListener) {
                    ((ListDialogListener) getActivity()).onListDialogItemClick(getArguments().getInt("a_id"), which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getInt("title") != 0) builder.setTitle(args.getInt("title"));
        if (args.containsKey("position")) builder.setSingleChoiceItems(items, args.getInt("position"), picked);
        else builder.setItems(items, picked);
        return builder.create();
    }

    private Dialog createDated() {
        final int actionId = getArguments().getInt("a_id");
        String[] items = {getString(R.string.PrepaidDate), getString(R.string.PrepaidTime)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(formatTime())
                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar time = getTime();
                        if (which == 0) {
                            DatePickerDialog.newInstance(actionId, time.get(Calendar.YEAR), time.get(Calendar.MONTH),
                                    time.get(Calendar.DAY_OF_MONTH)).show(getParentFragmentManager(), "DatePickerDialog");
                        } else {
                            new android.app.TimePickerDialog(getActivity(), new android.app.TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(android.widget.TimePicker view, int hour, int minute) {
                                    if (getActivity() instanceof ListListener) {
                                        ((ListListener) getActivity()).onTimeSet(actionId, hour, minute);
                                    }
                                }
                            }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
                        }
                    }
                })
                .setPositiveButton(R.string.Accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() instanceof PrepaidDateFragment.Listener) {
                            ((PrepaidDateFragment.Listener) getActivity()).onPrepaidValueSet(getArguments().getLong("time"));
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
