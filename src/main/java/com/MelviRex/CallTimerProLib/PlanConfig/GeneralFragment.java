package com.MelviRex.CallTimerProLib.PlanConfig;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.MelviRex.CallTimerProLib.ActPortabilidad;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.dialogs.InputDialog;
import com.MelviRex.CallTimerProLib.dialogs.ListDialog;
import com.MelviRex.CallTimerProLib.dialogs.NoticeDialog;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Page 1: the plan's period (the bill day and the prepaid start, as child fragments), the usage
 * the widgets show ("k_usa_dis_ord"), how many months of logs are kept ("sp_save_plan_logs"), the
 * caller ID (its area code) and the ported numbers, which need it.
 */
public class GeneralFragment extends PlanPage {
    private TextView usageOrder, saveLogs, callerId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.flBillDate, new BillDateFragment(), "BillDateFragment")
                    .add(R.id.flPrepaidDate, new PrepaidDateFragment(), "PrepaidDateFragment")
                    .commit();
            if (getArguments() != null && getArguments().getBoolean("espdialog")) {
                NoticeDialog.newInstance(getString(R.string.PlanProTitle), getString(R.string.PlanProContent), getString(R.string.Accept),
                        getString(R.string.Cancel), R.id.action_download_ctp_pro_plan_pro, false)
                        .show(getChildFragmentManager(), "EspDialog");
            }
        }
    }

    @Override
    void addRows() {
        usageOrder = addRow(R.string.UsageShown, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialog d = ListDialog.newInstance(R.string.UsageShown, R.id.action_select_usage_order, new ArrayList<>(Arrays.asList(
                        getString(R.string.UsageShownUsed), getString(R.string.UsageShownLeft))));
                d.getArguments().putInt("position", prefs.getInt("k_usa_dis_ord", 0));
                d.show(getChildFragmentManager(), "UsageOrderDialog");
            }
        });
        saveLogs = addRow(R.string.SaveLogPeriod, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog.newInstance(R.string.SaveLogPeriod, 2, 0, prefs.getInt("sp_save_plan_logs", 3), 2,
                        R.id.action_set_save_log_period).show(getChildFragmentManager(), "InputDialog");
            }
        });
        callerId = addRow(R.string.AdvancedCallerId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askAreaCode(R.id.action_enable_call_identifier);
            }
        });
        addRow(R.string.PortedNumbers, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.getBoolean("k_call_identifier", false)) startActivity(new Intent(getActivity(), ActPortabilidad.class));
                else askAreaCode(R.id.action_start_portabilidad_act);
            }
        });
    }

    private void askAreaCode(int actionId) {
        InputDialog.newInstance(R.string.EnterAreaCode, 3, 0, 0, 3, actionId).show(getChildFragmentManager(), "LadaDialog");
    }

    @Override
    void updateViews() {
        usageOrder.setText(prefs.getInt("k_usa_dis_ord", 0) == 1 ? R.string.UsageShownLeft : R.string.UsageShownUsed);
        saveLogs.setText(String.valueOf(prefs.getInt("sp_save_plan_logs", 3)));
        callerId.setText(prefs.getBoolean("k_call_identifier", false) ? R.string.Yes : R.string.No);
    }

    void onListItemSelected(int actionId, int id) {
        if (actionId == R.id.action_select_usage_order) {
            CallUtils.applyChanges(prefs.edit().putInt("k_usa_dis_ord", id));
            updateViews();
        }
    }

    /** The area code that turns the caller ID on; the ported numbers open once it is on. */
    void onTextEntered(int actionId, String text, InputDialog dialog) {
        if (!CallUtils.saveAreaCode(getActivity(), text, dialog)) {
            Toast.makeText(getActivity(), R.string.InvalidAreaCode, Toast.LENGTH_SHORT).show();
            return;
        }
        CallUtils.applyChanges(prefs.edit().putBoolean("k_call_identifier", true));
        updateViews();
        if (actionId == R.id.action_start_portabilidad_act) startActivity(new Intent(getActivity(), ActPortabilidad.class));
    }

    void onNeutralClick(int actionId) {
        updateViews();
    }
}
