package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

/** Picks a date; the activity gets it, with the dialog's action id, through {@link DatePickerListener}. */
public class DatePickerDialog extends DialogFragment {

    public interface DatePickerListener {
        void onDateSet(int id, int year, int monthOfYear, int dayOfMonth);
    }

    public static DatePickerDialog newInstance(int actionId, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        Bundle args = new Bundle();
        args.putIntArray("date", new int[]{actionId, year, monthOfYear, dayOfMonth});
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int[] date = getArguments().getIntArray("date");
        return new android.app.DatePickerDialog(getActivity(), new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (getActivity() instanceof DatePickerListener) {
                    ((DatePickerListener) getActivity()).onDateSet(date[0], year, month, dayOfMonth);
                }
            }
        }, date[1], date[2], date[3]);
    }
}
