package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * A dialog that holds a moment ("time" argument, ms) whose date and time the date and time pickers
 * it opens set; its title shows the moment.
 */
public abstract class DialogBase extends DialogFragment {

    final Calendar getTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getArguments().getLong("time"));
        return calendar;
    }

    private void setTime(Calendar calendar) {
        getArguments().putLong("time", calendar.getTimeInMillis());
        Dialog dialog = getDialog();
        if (dialog != null) dialog.setTitle(formatTime());
    }

    final String formatTime() {
        return DateFormat.getMediumDateFormat(getActivity()).format(getTime().getTime()) + " "
                + DateFormat.getTimeFormat(getActivity()).format(getTime().getTime());
    }

    public void setDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = getTime();
        calendar.set(year, monthOfYear, dayOfMonth);
        setTime(calendar);
    }

    public void setTime(int hour, int minute) {
        Calendar calendar = getTime();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        setTime(calendar);
    }
}
