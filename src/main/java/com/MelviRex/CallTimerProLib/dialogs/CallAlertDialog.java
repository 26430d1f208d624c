package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.gary.NoTePases.R;

/**
 * Picks the minutes and seconds into a call at which its alert sounds. The activity that shows it
 * gets the time through {@link OnCallAlertSetListener}; the call direction stays in the arguments
 * ("direction") for it to read.
 */
public class CallAlertDialog extends DialogFragment {

    public interface OnCallAlertSetListener {
        void onCallAlertSet(int minutes, int seconds);
    }

    public static CallAlertDialog newInstance(int titleRes, int minutes, int seconds, int direction) {
        CallAlertDialog dialog = new CallAlertDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("minutes", minutes);
        args.putInt("seconds", seconds);
        args.putInt("direction", direction);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final NumberPicker minutes = picker(0, 120, args.getInt("minutes"));
        final NumberPicker seconds = picker(0, 59, args.getInt("seconds"));
        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(minutes, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(seconds, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setView(layout)
                .setPositiveButton(R.string.Accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnCallAlertSetListener) getActivity()).onCallAlertSet(minutes.getValue(), seconds.getValue());
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    private NumberPicker picker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }
}
