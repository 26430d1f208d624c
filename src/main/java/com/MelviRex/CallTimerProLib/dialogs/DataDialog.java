package com.MelviRex.CallTimerProLib.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

/**
 * Picks a date (month 0-11).
 */
public class DataDialog extends RecordDialog implements DatePickerDialog.OnDateSetListener {

    public interface DataListener {
        void onDataSet(int action, int year, int month, int day);
    }

    public static DataDialog newInstance(int action, int year, int month, int day) {
        DataDialog dialog = new DataDialog();
        Bundle args = new Bundle();
        args.putInt("action", action);
        args.putIntArray("date", new int[]{year, month, day});
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] date = getArguments().getIntArray("date");
        return new DatePickerDialog(getActivity(), this, date[0], date[1], date[2]);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ((DataListener) listener()).onDataSet(getArguments().getInt("action"), year, month, day);
    }
}
