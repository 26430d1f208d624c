package com.MelviRex.CallTimerProLib.PlanConfig;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.dialogs.InputDialog;
import com.MelviRex.CallTimerProLib.dialogs.ListDialog;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Page 2: how the operator rounds a call, as the charging block in seconds the call timer keeps
 * before the limit ("key_call_charging_block": 1 per second, 60 per minute, or a block typed in),
 * and the periodic alert during a call ("key_periodic_notifications", seconds; -1 off).
 */
public class RoundCallFragment extends PlanPage {
    private TextView mode, periodic;

    @Override
    void addRows() {
        mode = addRow(R.string.RoundCallMode, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialog d = ListDialog.newInstance(R.string.RoundCallMode, R.id.action_select_round_call_mode, new ArrayList<>(Arrays.asList(
                        getString(R.string.RoundPerSecond), getString(R.string.RoundPerMinute), getString(R.string.RoundChargingBlock))));
                d.getArguments().putInt("position", getMode());
                d.show(getParentFragmentManager(), "RoundCallDialog");
            }
        });
        periodic = addRow(R.string.PeriodicAlert, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog.newInstance(R.string.PeriodicAlert, 4, 0, Math.max(0, prefs.getInt("key_periodic_notifications", -1)), 4,
                        R.id.action_set_periodic_notifications).show(getParentFragmentManager(), "InputDialog");
            }
        });
    }

    private int getMode() {
        int block = prefs.getInt("key_call_charging_block", 60);
        return block == 1 ? 0 : block == 60 ? 1 : 2;
    }

    @Override
    void updateViews() {
        int block = prefs.getInt("key_call_charging_block", 60);
        mode.setText(getMode() == 2 ? getString(R.string.RoundChargingBlock) + ": " + block
                : getString(getMode() == 0 ? R.string.RoundPerSecond : R.string.RoundPerMinute));
        int seconds = prefs.getInt("key_periodic_notifications", -1);
        periodic.setText(seconds == -1 ? getString(R.string.Off) : String.valueOf(seconds));
    }

    void onRoundCallModeSelected(int id) {
        if (id == 2) {
            InputDialog.newInstance(R.string.RoundChargingBlock, 4, 0, prefs.getInt("key_call_charging_block", 60), 4,
                    R.id.action_set_charging_block).show(getParentFragmentManager(), "InputDialog");
        } else {
            CallUtils.applyChanges(prefs.edit().putInt("key_call_charging_block", id == 0 ? 1 : 60));
            updateViews();
        }
    }

    /** A charging block needs a value above 0; an empty periodic alert turns it off. */
    void onTextEntered(int actionId, String text, InputDialog dialog) {
        int value = parse(text);
        boolean block = actionId == R.id.action_set_charging_block;
        if (value == 0 || value < 0 && block) {
            Toast.makeText(getActivity(), R.string.InvalidValueEqualZero, Toast.LENGTH_SHORT).show();
            return;
        }
        CallUtils.applyChanges(prefs.edit().putInt(block ? "key_call_charging_block" : "key_periodic_notifications", value));
        updateViews();
        dialog.close(false);
    }
}
