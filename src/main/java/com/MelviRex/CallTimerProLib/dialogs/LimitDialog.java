package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import obvovio.calltimer.DataUnit;

/**
 * A rule's limit: minutes of calls, messages, or data in MB or GB (kept in bytes), or unlimited.
 * Accept writes rule_limite and rule_ilimitado of the rule and tells the activity.
 */
public class LimitDialog extends DialogFragment {

    public interface LimitDialogListener {
        void onLimitChanged();
    }

    public static LimitDialog newInstance(String title, long ruleId, int category, long limit, boolean unlimited) {
        LimitDialog dialog = new LimitDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putLong("rule_id", ruleId);
        args.putInt("rule_categoria", category);
        args.putLong("rule_limite", limit);
        args.putBoolean("rule_ilimitado", unlimited);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final UsageType type = UsageType.values()[args.getInt("rule_categoria")];
        final long limit = args.getLong("rule_limite");
        final EditText amount = new EditText(getActivity());
        final Spinner unit = new Spinner(getActivity());
        final CheckBox unlimited = new CheckBox(getActivity());
        unlimited.setText(R.string.Unlimited);
        unlimited.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                amount.setEnabled(!checked);
            }
        });
        unlimited.setChecked(args.getBoolean("rule_ilimitado"));
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(amount);
        if (type == UsageType.DATA) {
            amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            unit.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                    new String[]{DataUnit.MB.name(), DataUnit.GB.name()}));
            unit.setSelection(limit >= DataUnit.GB.getBytes() ? 1 : 0);
            layout.addView(unit);
        } else {
            amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (limit > 0) amount.setText(type.formatAmount(limit, type == UsageType.DATA ? 2 : 0));
        layout.addView(unlimited);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long value = 0;
                        if (!unlimited.isChecked()) {
                            try {
                                double typed = Double.parseDouble(amount.getText().toString());
                                value = type != UsageType.DATA ? (long) typed : Math.round(typed
                                        * (unit.getSelectedItemPosition() == 1 ? DataUnit.GB : DataUnit.MB).getBytes());
                            } catch (NumberFormatException e) {
                                value = 0;
                            }
                            if (value <= 0) {
                                amount.setError(getString(R.string.InvalidValueEqualZero));
                                return;
                            }
                        }
                        save(args.getLong("rule_id"), value, unlimited.isChecked());
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    private void save(long ruleId, long limit, boolean unlimited) {
        CallLogDatabase db = null;
        try {
            db = CallLogDatabase.open(getActivity());
            ContentValues values = new ContentValues();
            values.put("rule_limite", limit);
            values.put("rule_ilimitado", unlimited ? 1 : 0);
            db.update("rule", values, "rule_id=?", new String[]{String.valueOf(ruleId)});
            if (getActivity() instanceof LimitDialogListener) {
                ((LimitDialogListener) getActivity()).onLimitChanged();
            }
        } catch (DatabaseException e) {
            AppHelper.logException(e);
        } finally {
            if (db != null) db.close();
        }
    }
}
