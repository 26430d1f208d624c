package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

/**
 * An alert of a rule: the percentage of its limit (1 to 100) at which the plan updater notifies.
 * Accept adds it to table alerta and tells the activity.
 */
public class PlanAlertDialog extends DialogFragment {

    public interface PlanAlertListener {
        void onAlertChanged();
    }

    public static PlanAlertDialog newInstance(long ruleId) {
        PlanAlertDialog dialog = new PlanAlertDialog();
        Bundle args = new Bundle();
        args.putLong("rule_id", ruleId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText percent = new EditText(getActivity());
        percent.setInputType(InputType.TYPE_CLASS_NUMBER);
        percent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        percent.setHint("%");
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Alert)
                .setView(percent)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = percent.getText().toString();
                        int value = text.length() == 0 ? 0 : Integer.parseInt(text);
                        if (value < 1 || value > 100) {
                            percent.setError("1 - 100");
                            return;
                        }
                        save(getArguments().getLong("rule_id"), value);
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    private void save(long ruleId, int value) {
        CallLogDatabase db = null;
        try {
            db = CallLogDatabase.open(getActivity());
            ContentValues values = new ContentValues();
            values.put("alt_rule_id", ruleId);
            values.put("alt_valor", value);
            db.insert("alerta", values);
            if (getActivity() instanceof PlanAlertListener) {
                ((PlanAlertListener) getActivity()).onAlertChanged();
            }
        } catch (DatabaseException e) {
            AppHelper.logException(e);
        } finally {
            if (db != null) db.close();
        }
    }
}
