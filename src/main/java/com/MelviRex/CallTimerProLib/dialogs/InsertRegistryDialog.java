package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.gary.NoTePases.R;

import java.util.Calendar;

/**
 * Enters a record for a log: date and time, then for a call or SMS the number, direction, duration
 * in seconds (a call) or number of messages (SMS) and roaming, for data the network and the amount
 * in MB or GB (handed on in MB). The date, time, direction, network and unit are picked in their
 * own dialogs, whose answers the log hands back here (setValues, setUnit, onSelected).
 */
public class InsertRegistryDialog extends RecordDialog implements SelectDialog.SelectListener {
    private final Calendar date = Calendar.getInstance();
    private int direction = 2;
    private int network = 1;
    private int unitFactor = 1;
    private Button networkButton;
    private Button unitButton;
    private Button dateButton;
    private Button timeButton;
    private Button directionButton;
    private EditText number;
    private EditText duration;
    private CheckBox roaming;

    /** Shows the dialog for the log fragment, under the tag the log looks it up by. */
    public static void show(Fragment log, int action) {
        InsertRegistryDialog dialog = new InsertRegistryDialog();
        Bundle args = new Bundle();
        args.putInt("action", action);
        dialog.setArguments(args);
        dialog.setTargetFragment(log, 0);
        dialog.show(log.getParentFragmentManager(), "InsertRegistryDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int action = getArguments().getInt("action");
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        dateButton = new Button(getActivity());
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChild(DataDialog.newInstance(R.id.action_pick_date, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                        date.get(Calendar.DAY_OF_MONTH)), "DataDialog");
            }
        });
        timeButton = new Button(getActivity());
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChild(EntryDialog.newInstance(R.id.action_pick_time, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE)),
                        "EntryDialog");
            }
        });
        number = new EditText(getActivity());
        number.setHint(R.string.Number);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        directionButton = new Button(getActivity());
        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChild(SelectDialog.newInstance(R.id.action_select_sms_call_direction, R.string.Direction,
                        new String[]{getString(R.string.Incoming), getString(R.string.Outgoing)}), "SelectDialog");
            }
        });
        duration = new EditText(getActivity());
        duration.setHint(action == R.id.action_insert_call ? R.string.DurationSeconds : R.string.Messages);
        duration.setInputType(InputType.TYPE_CLASS_NUMBER);
        roaming = new CheckBox(getActivity());
        roaming.setText(R.string.Roaming);
        networkButton = new Button(getActivity());
        networkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChild(SelectDialog.newInstance(R.id.action_select_data_net_type, R.string.Network,
                        new String[]{getString(R.string.Mobile), getString(R.string.WiFi)}), "SelectDialog");
            }
        });
        unitButton = new Button(getActivity());
        unitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChild(SelectDialog.newInstance(R.id.action_select_data_unit, R.string.Unit, new String[]{"MB", "GB"}), "SelectDialog");
            }
        });
        form.addView(dateButton);
        form.addView(timeButton);
        if (action == R.id.action_insert_data) {
            duration.setHint(R.string.Amount);
            form.addView(networkButton);
            form.addView(duration);
            form.addView(unitButton);
        } else {
            form.addView(number);
            form.addView(directionButton);
            form.addView(duration);
            form.addView(roaming);
        }
        showValues();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.AddRecord)
                .setView(form)
                .setPositiveButton(R.string.Accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String amount = duration.getText().toString();
                        int value;
                        try {
                            value = amount.length() == 0 ? 0 : Integer.parseInt(amount);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // A call's duration is kept in milliseconds; data goes on in MB on its network.
                        if (action == R.id.action_insert_call) {
                            value *= 1000;
                        } else if (action == R.id.action_insert_data) {
                            value *= unitFactor;
                        }
                        ((RecordListener) listener()).onInsertRecord(action, date.getTimeInMillis(),
                                action == R.id.action_insert_data ? network : direction,
                                roaming.isChecked() ? 1 : 0, number.getText().toString(), value);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    private void showChild(RecordDialog dialog, String tag) {
        dialog.setTargetFragment(getTargetFragment(), 0);
        dialog.show(getParentFragmentManager(), tag);
    }

    private void showValues() {
        dateButton.setText(DateUtils.formatDateTime(getActivity(), date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
        timeButton.setText(DateUtils.formatDateTime(getActivity(), date.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
        directionButton.setText(direction == 1 ? R.string.Incoming : R.string.Outgoing);
        networkButton.setText(network == 1 ? R.string.Mobile : R.string.WiFi);
        unitButton.setText(unitFactor == 1 ? "MB" : "GB");
    }

    public void setValues(int year, int month, int day) {
        date.set(year, month, day);
        showValues();
    }

    public void setUnit(int hour, int minute) {
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, minute);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        showValues();
    }

    @Override
    public void onSelected(int action, int position) {
        if (action == R.id.action_select_sms_call_direction) {
            direction = position + 1;
        } else if (action == R.id.action_select_data_net_type) {
            network = position + 1;
        } else if (action == R.id.action_select_data_unit) {
            unitFactor = position == 0 ? 1 : 1000;
        }
        showValues();
    }
}
