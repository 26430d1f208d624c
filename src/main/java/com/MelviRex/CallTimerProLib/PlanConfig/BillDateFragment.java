package com.MelviRex.CallTimerProLib.PlanConfig;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.dialogs.InputDialog;
import com.MelviRex.CallTimerProLib.dialogs.NoticeDialog;
import com.gary.NoTePases.R;

/**
 * The bill day of a monthly (postpaid) plan, on the general page: a day from 1 to 31 makes the plan
 * monthly from that day ("sp_pl_ty" 0, "sp_pl_cy" 0, "sp_pl_bi_da"); a prepaid plan changes only
 * once the change is confirmed.
 */
public class BillDateFragment extends PlanPage {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PlanSettings.getStore(getActivity());
    }

    public interface Listener {
        void onBillDateSet();
    }

    private TextView billDay;
    private int pendingDay;

    @Override
    int getLayout() {
        return R.layout.frag_plan_child;
    }

    @Override
    void addRows() {
        billDay = addRow(R.string.BillDay, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog.newInstance(R.string.BillDay, 2, 0, prefs.getInt("sp_pl_bi_da", 0), 2, R.id.action_set_bill_date)
                        .show(getParentFragmentManager(), "InputDialog");
            }
        });
    }

    @Override
    void updateViews() {
        billDay.setText(prefs.getInt("sp_pl_ty", -1) == 0 ? String.valueOf(prefs.getInt("sp_pl_bi_da", 0)) : getString(R.string.Off));
    }

    void onTextEntered(int actionId, String text, InputDialog dialog) {
        int day = parse(text);
        if (day < 1 || day > 31) {
            Toast.makeText(getActivity(), R.string.frag_plan_invalid_billdate, Toast.LENGTH_SHORT).show();
            return;
        }
        dialog.close(false);
        pendingDay = day;
        if (prefs.getInt("sp_pl_ty", -1) == 1) {
            NoticeDialog.newInstance(getString(R.string.Postpaid), getString(R.string.PostpaidModeDialogContent),
                    getString(R.string.Accept), getString(R.string.Cancel), R.id.action_change_to_plan_modo, false)
                    .show(getParentFragmentManager(), "TextDialog");
        } else {
            save();
        }
    }

    void onPositiveClick(int actionId) {
        save();
    }

    void onNegativeClick(int actionId) {
        pendingDay = 0;
    }

    private void save() {
        if (pendingDay == 0) return;
        CallUtils.applyChanges(prefs.edit().putInt("sp_pl_ty", 0).putInt("sp_pl_cy", 0).putInt("sp_pl_bi_da", pendingDay));
        pendingDay = 0;
        ((Listener) getActivity()).onBillDateSet();
    }
}
