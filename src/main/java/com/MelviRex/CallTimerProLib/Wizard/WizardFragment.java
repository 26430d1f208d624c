package com.MelviRex.CallTimerProLib.Wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.MelviRex.CallTimerProLib.ActSelectFreeNumbers;
import com.MelviRex.CallTimerProLib.PlanConfig.PlanConfigurator;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.callerid.CallerIdManager;
import com.MelviRex.CallTimerProLib.dialogs.InputDialog;
import com.MelviRex.CallTimerProLib.dialogs.NoticeDialog;
import com.gary.NoTePases.R;

/**
 * The plan wizard's pages: whether the line has a plan with limits (then the plan's rules are set
 * up and their limits asked in {@link ActPlanLimits}), whether it has free numbers (picked in
 * {@link ActSelectFreeNumbers}), and the caller ID with the user's area code where the country's
 * number plan needs one. Its dialogs answer through the activity. Skip (unless "kdisskip") ends
 * the wizard at once.
 */
public class WizardFragment extends Fragment implements PlanConfigurator.Listener,
        InputDialog.NumberInputListener, NoticeDialog.DialogListener {

    /** What the user said about the line's plan; its log name goes with the wizard's exit event. */
    enum Plan {
        UNKNOWN("Sin definir"), WITH_LIMITS("Plan"), WITHOUT_LIMITS("Sin plan");

        private final String logName;

        Plan(String logName) {
            this.logName = logName;
        }

        String getLogName() {
            return logName;
        }
    }

    static final class State {
        Plan plan = Plan.UNKNOWN;
        /** 0 plan, 1 free numbers, 2 caller ID. */
        int page;
    }

    private static final int REQUEST_LIMITS = 1;

    final State state = new State();
    private TextView title;
    private TextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            state.plan = Plan.valueOf(savedInstanceState.getString("plan"));
            state.page = savedInstanceState.getInt("page");
        }
        View view = inflater.inflate(R.layout.frag_wizard_step, container, false);
        title = (TextView) view.findViewById(R.id.tvWizardTitle);
        text = (TextView) view.findViewById(R.id.tvWizardText);
        View skip = view.findViewById(R.id.btnWizardSkip);
        if (getArguments() != null && getArguments().getBoolean("kdisskip")) {
            skip.setVisibility(View.GONE);
        }
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                end();
            }
        });
        view.findViewById(R.id.btnWizardNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        showPage(state.page);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("plan", state.plan.name());
        outState.putInt("page", state.page);
    }

    private void showPage(int page) {
        state.page = page;
        int[][] texts = {{R.string.WizardPlanTitle, R.string.WizardPlanText},
                {R.string.WizardFreeNumbersTitle, R.string.WizardFreeNumbersText},
                {R.string.AdvancedCallerId, R.string.CallerIdIntro}};
        title.setText(texts[page][0]);
        text.setText(texts[page][1]);
    }

    private void next() {
        if (state.page == 0) {
            ask(R.string.WizardPlanTitle, R.string.WizardPlanText, R.id.action_confirm_user_has_plan);
        } else if (state.page == 1) {
            ask(R.string.WizardFreeNumbersTitle, R.string.WizardFreeNumbersText, R.id.action_confirm_user_has_free_numbers);
        } else if (CallerIdManager.getInstance(getActivity()).needsAreaCode()) {
            InputDialog.newInstance(R.string.EnterAreaCode, 3, 0, CallerIdManager.getInstance(getActivity()).getAreaCode(),
                    3, R.id.action_enable_call_identifier).show(getParentFragmentManager(), "LadaDialog");
        } else {
            enableCallIdentifier();
        }
    }

    private void ask(int titleRes, int messageRes, int action) {
        NoticeDialog.newInstance(getString(titleRes), getString(messageRes), getString(R.string.Yes),
                getString(R.string.No), action, false).show(getParentFragmentManager(), "NoticeDialog");
    }

    @Override
    public void onAction(int action) {
        if (action == R.id.action_confirm_user_has_plan) {
            state.plan = Plan.WITH_LIMITS;
            PlanConfigurator.configure(getActivity());
        } else if (action == R.id.action_confirm_user_has_free_numbers) {
            startActivity(new Intent(getActivity(), ActSelectFreeNumbers.class));
            showPage(2);
        }
    }

    @Override
    public void onCancel(int action) {
        if (action == R.id.action_confirm_user_has_plan) {
            state.plan = Plan.WITHOUT_LIMITS;
            showPage(1);
        } else if (action == R.id.action_confirm_user_has_free_numbers) {
            showPage(2);
        }
    }

    @Override
    public void onPlanConfigDone() {
        startActivityForResult(new Intent(getActivity(), ActPlanLimits.class), REQUEST_LIMITS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LIMITS && resultCode == Activity.RESULT_OK) {
            showPage(1);
        }
    }

    @Override
    public void onAreaCodeEntered(int id, String tel, InputDialog launcher) {
        if (id == R.id.action_enable_call_identifier) {
            if (CallUtils.saveAreaCode(getActivity(), tel, launcher)) {
                enableCallIdentifier();
            } else {
                Toast.makeText(getActivity(), R.string.InvalidAreaCode, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void enableCallIdentifier() {
        CallUtils.applyChanges(PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putBoolean("k_call_identifier", true));
        end();
    }

    private void end() {
        ((StepNavigator) getActivity()).showStep("FragWizard");
    }
}
