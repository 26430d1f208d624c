package com.MelviRex.CallTimerProLib.PlanConfig;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.dialogs.InputDialog;
import com.gary.NoTePases.R;

/**
 * Page 4: the day the data plan starts when it is not the plan's bill day ("sp_pl_da_bi_da", which
 * {@link PlanSettings#getResetDay} gives for data; empty or 0 follows the bill day).
 */
public class DataBillFragment extends PlanPage {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PlanSettings.getStore(getActivity());
    }

    private TextView day;

    @Override
    void addRows() {
        day = addRow(R.string.DataBillDay, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog.newInstance(R.string.DataBillDay, 2, 0, prefs.getInt("sp_pl_da_bi_da", 0), 2, R.id.action_set_data_bill_date)
                        .show(getParentFragmentManager(), "InputDialog");
            }
        });
    }

    @Override
    void updateViews() {
        int dataDay = prefs.getInt("sp_pl_da_bi_da", 0);
        day.setText(dataDay > 0 ? String.valueOf(dataDay) : getString(R.string.Off));
    }

    void onTextEntered(int actionId, String text, InputDialog dialog) {
        int value = parse(text);
        if (value > 31) {
            Toast.makeText(getActivity(), R.string.frag_plan_invalid_billdate, Toast.LENGTH_SHORT).show();
            return;
        }
        if (value > 0) CallUtils.applyChanges(prefs.edit().putInt("sp_pl_da_bi_da", value));
        else CallUtils.applyChanges(prefs.edit().remove("sp_pl_da_bi_da"));
        activity.ebdcChanged = true;
        updateViews();
        dialog.close(false);
    }
}
