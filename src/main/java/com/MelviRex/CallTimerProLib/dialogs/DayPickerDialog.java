package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.MelviRex.CallTimerProLib.Utils.TimeUtils;
import com.gary.NoTePases.R;

/**
 * The days of the week a period applies to (bit n: day n from the week's first day). Accept hands
 * the days to the activity when at least one is picked.
 */
public class DayPickerDialog extends DialogFragment {

    public interface DayPickerListener {
        void onDaySelected(int days);
    }

    public static DayPickerDialog newInstance(int dayMask) {
        DayPickerDialog dialog = new DayPickerDialog();
        Bundle args = new Bundle();
        args.putInt("days", dayMask);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int[] days = {getArguments().getInt("days")};
        String[] names = new String[7];
        boolean[] checked = new boolean[7];
        for (int day = 0; day < 7; day++) {
            names[day] = TimeUtils.formatDayMask(getActivity(), 1 << day);
            checked[day] = (days[0] & 1 << day) != 0;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.AddTimePeriod)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        days[0] = isChecked ? days[0] | 1 << which : days[0] & ~(1 << which);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (days[0] != 0 && getActivity() instanceof DayPickerListener) {
                            ((DayPickerListener) getActivity()).onDaySelected(days[0]);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
