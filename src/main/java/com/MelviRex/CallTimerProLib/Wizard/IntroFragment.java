package com.MelviRex.CallTimerProLib.Wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gary.NoTePases.R;

/**
 * The wizard's first step: what it sets up; Start moves on.
 */
public class IntroFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_wizard_step, container, false);
        ((TextView) view.findViewById(R.id.tvWizardTitle)).setText(R.string.WizardIntroTitle);
        ((TextView) view.findViewById(R.id.tvWizardText)).setText(R.string.WizardIntroText);
        view.findViewById(R.id.btnWizardSkip).setVisibility(View.GONE);
        TextView start = (TextView) view.findViewById(R.id.btnWizardNext);
        start.setText(R.string.WizardStart);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StepNavigator) getActivity()).showStep("FragIntro");
            }
        });
        return view;
    }
}
