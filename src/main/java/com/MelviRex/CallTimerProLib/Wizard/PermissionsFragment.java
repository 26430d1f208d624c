package com.MelviRex.CallTimerProLib.Wizard;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gary.NoTePases.R;

/**
 * The wizard's permissions step: contacts, calls and SMS, which the plan's usage is read from.
 * Whatever the answer, the wizard moves on from here.
 */
public class PermissionsFragment extends Fragment {
    public static final String TAG = "FragPermissions";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_wizard_step, container, false);
        ((TextView) view.findViewById(R.id.tvWizardTitle)).setText(R.string.WizardPermissionsTitle);
        ((TextView) view.findViewById(R.id.tvWizardText)).setText(R.string.WizardPermissionsText);
        view.findViewById(R.id.btnWizardSkip).setVisibility(View.GONE);
        TextView allow = (TextView) view.findViewById(R.id.btnWizardNext);
        allow.setText(R.string.WizardAllow);
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS}, 1);
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ((StepNavigator) getActivity()).showStep(TAG);
    }
}
