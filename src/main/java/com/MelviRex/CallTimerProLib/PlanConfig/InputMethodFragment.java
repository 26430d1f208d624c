package com.MelviRex.CallTimerProLib.PlanConfig;

import android.view.View;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.dialogs.ListDialog;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Page 3: what the call timer does when a call reaches the plan's limit: hang up only, or hang up
 * and notify ("notaftcallimit").
 */
public class InputMethodFragment extends PlanPage {
    private TextView notice;

    @Override
    void addRows() {
        notice = addRow(R.string.LimitNotice, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialog d = ListDialog.newInstance(R.string.LimitNotice, R.id.action_select_input_method, new ArrayList<>(Arrays.asList(
                        getString(R.string.LimitNoticeNone), getString(R.string.LimitNoticeNotify))));
                d.getArguments().putInt("position", prefs.getBoolean("notaftcallimit", false) ? 1 : 0);
                d.show(getParentFragmentManager(), "LimitNoticeDialog");
            }
        });
    }

    @Override
    void updateViews() {
        notice.setText(prefs.getBoolean("notaftcallimit", false) ? R.string.LimitNoticeNotify : R.string.LimitNoticeNone);
    }

    void onInputMethodSelected(int id) {
        CallUtils.applyChanges(prefs.edit().putBoolean("notaftcallimit", id == 1));
        updateViews();
    }
}
