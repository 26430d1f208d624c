package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Picks a time of day.
 */
public class EntryDialog extends RecordDialog implements TimePickerDialog.OnTimeSetListener {

    public interface EntryListener {
        void onEntrySet(int action, int hour, int minute);
    }

    public static EntryDialog newInstance(int action, int hour, int minute) {
        EntryDialog dialog = new EntryDialog();
        Bundle args = new Bundle();
        args.putInt("action", action);
        args.putIntArray("time", new int[]{hour, minute});
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] time = getArguments().getIntArray("time");
        return new TimePickerDialog(getActivity(), this, time[0], time[1], DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        ((EntryListener) listener()).onEntrySet(getArguments().getInt("action"), hour, minute);
    }
}
