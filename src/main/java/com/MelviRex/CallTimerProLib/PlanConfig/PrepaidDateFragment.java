package com.MelviRex.CallTimerProLib.PlanConfig;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.dialogs.ListDialog;
import com.gary.NoTePases.R;

/**
 * The start of a prepaid plan, on the general page: the date and time picked in a dated
 * {@link ListDialog} make the plan prepaid from then ("sp_pl_ty" 1, "sp_pl_st_da"). The mode
 * selector is 1 while a change from another plan type to prepaid waits for its confirmation.
 */
public class PrepaidDateFragment extends PlanPage {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PlanSettings.getStore(getActivity());
    }

    public interface Listener {
        void onPrepaidDateSet();

        void onPrepaidValueSet(long value);
    }

    /** The plan mode a picked start asks for: 1 a change to prepaid, 0 none. */
    static final class ModeSelector {
        private long value;

        long getValue() {
            return value;
        }

        void setValue(long value) {
            this.value = value;
        }
    }

    final ModeSelector modeSelector = new ModeSelector();
    long prepaidValue;
    private TextView start;

    @Override
    int getLayout() {
        return R.layout.frag_plan_child;
    }

    @Override
    void addRows() {
        start = addRow(R.string.PrepaidStart, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean prepaid = prefs.getInt("sp_pl_ty", -1) == 1;
                modeSelector.setValue(prepaid ? 0 : 1);
                long time = prepaid ? prefs.getLong("sp_pl_st_da", 0) : System.currentTimeMillis();
                ListDialog.newInstance(R.id.action_set_prepaid_start, time).show(getParentFragmentManager(), ListDialog.TAG);
            }
        });
    }

    @Override
    void updateViews() {
        long time = prefs.getLong("sp_pl_st_da", 0);
        start.setText(prefs.getInt("sp_pl_ty", -1) == 1
                ? DateFormat.getMediumDateFormat(getActivity()).format(time) + " " + DateFormat.getTimeFormat(getActivity()).format(time)
                : getString(R.string.Off));
    }

    void savePrepaidValue() {
        if (prepaidValue > 0) {
            CallUtils.applyChanges(prefs.edit().putInt("sp_pl_ty", 1).putLong("sp_pl_st_da", prepaidValue));
        }
        modeSelector.setValue(0);
        prepaidValue = 0;
        ((Listener) getActivity()).onPrepaidDateSet();
    }
}
