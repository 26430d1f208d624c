package com.MelviRex.CallTimerProLib.PlanConfig;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.ActSelectFreeNumbers;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.TimeUtils;
import com.MelviRex.CallTimerProLib.dialogs.DayPickerDialog;
import com.MelviRex.CallTimerProLib.dialogs.ListDialog;
import com.MelviRex.CallTimerProLib.dialogs.NoticeDialog;
import com.MelviRex.CallTimerProLib.dialogs.ValuePickerDialog;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Page 0: how the call timer hangs up (end the call, or airplane mode: "hangupMode_int"), the
 * redial delay ("keyRedialDelay", seconds), the days it runs ("daysEnabledCallTimer", bit n for
 * Calendar day n + 1) and the way to the free numbers.
 */
public class HangupFragment extends PlanPage {
    private TextView mode, redialDelay, days;

    @Override
    void addRows() {
        mode = addRow(R.string.HangupMode, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialog d = ListDialog.newInstance(R.string.HangupMode, R.id.action_select_hangup_mode, new ArrayList<>(Arrays.asList(
                        getString(R.string.HangupModeEndCall), getString(R.string.HangupModeAirplane))));
                d.getArguments().putInt("position", prefs.getInt("hangupMode_int", 0));
                d.show(getParentFragmentManager(), "HangupModeDialog");
            }
        });
        redialDelay = addRow(R.string.RedialDelay, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValuePickerDialog.RedialDelay.newInstance(prefs.getInt("keyRedialDelay", 3))
                        .show(getParentFragmentManager(), "RedialDelayDialog");
            }
        });
        days = addRow(R.string.CallTimerDays, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DayPickerDialog.newInstance(toWeekMask(prefs.getInt("daysEnabledCallTimer", 127)))
                        .show(getParentFragmentManager(), "DaysDialog");
            }
        });
        addRow(R.string.AddFreeNumbers, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoticeDialog.newInstance(getString(R.string.AddFreeNumbers), getString(R.string.AddFreeNumbersContent),
                        getString(R.string.Yes), getString(R.string.No), R.id.addFreeNumbers, false)
                        .show(getParentFragmentManager(), "FreeNumbersDialog");
            }
        });
    }

    @Override
    void updateViews() {
        mode.setText(prefs.getInt("hangupMode_int", 0) == 1 ? R.string.HangupModeAirplane : R.string.HangupModeEndCall);
        redialDelay.setText(String.valueOf(prefs.getInt("keyRedialDelay", 3)));
        days.setText(TimeUtils.formatDayMask(getActivity(), toWeekMask(prefs.getInt("daysEnabledCallTimer", 127))));
    }

    /** The engine's mask (bit n: Calendar day n + 1) as the day picker's (bit n: day n from the week's first day). */
    private static int toWeekMask(int calendarMask) {
        int first = Calendar.getInstance().getFirstDayOfWeek() - 1;
        int mask = 0;
        for (int day = 0; day < 7; day++) {
            if ((calendarMask & 1 << (first + day) % 7) != 0) mask |= 1 << day;
        }
        return mask;
    }

    void onListItemSelected(int actionId, int id) {
        if (actionId == R.id.action_select_hangup_mode) {
            CallUtils.applyChanges(prefs.edit().putInt("hangupMode_int", id));
            updateViews();
        }
    }

    /** The days the call timer runs, as the day picker gives them. */
    void onChoiceMade(int weekMask) {
        int first = Calendar.getInstance().getFirstDayOfWeek() - 1;
        int mask = 0;
        for (int day = 0; day < 7; day++) {
            if ((weekMask & 1 << day) != 0) mask |= 1 << (first + day) % 7;
        }
        CallUtils.applyChanges(prefs.edit().putInt("daysEnabledCallTimer", mask));
        updateViews();
    }

    void onNumberSet(int id, int viewId, float number) {
        if (id == R.id.action_set_redial_delay) {
            CallUtils.applyChanges(prefs.edit().putInt("keyRedialDelay", (int) number));
            updateViews();
        }
    }

    void onDialogClosed() {
        updateViews();
    }

    void onPositiveClick(int actionId) {
        startActivity(new Intent(getActivity(), ActSelectFreeNumbers.class));
    }
}
