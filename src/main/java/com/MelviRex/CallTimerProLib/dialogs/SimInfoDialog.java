package com.MelviRex.CallTimerProLib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.gary.NoTePases.R;

/**
 * Sets the SIM's country (ISO code) and carrier (operator code) that the app works with in place of
 * the SIM's own ("ksimco", "ksimop"); empty fields give the SIM back its say. The activity hears
 * when they are set.
 */
public class SimInfoDialog extends DialogFragment {

    public interface SimInfoListener {
        void onSimInfoDialogResult(boolean setPlan);
    }

    public static SimInfoDialog newInstance() {
        return new SimInfoDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_sim_info, null);
        final EditText country = (EditText) view.findViewById(R.id.etSimCountry);
        final EditText carrier = (EditText) view.findViewById(R.id.etSimCarrier);
        country.setText(prefs.getString("ksimco", ""));
        carrier.setText(prefs.getString("ksimop", ""));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.SimInfo)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CallUtils.applyChanges(prefs.edit()
                                .putString("ksimco", country.getText().toString().trim().toLowerCase(java.util.Locale.US))
                                .putString("ksimop", carrier.getText().toString().trim()));
                        report(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void report(boolean setPlan) {
        if (getActivity() instanceof SimInfoListener) {
            ((SimInfoListener) getActivity()).onSimInfoDialogResult(setPlan);
        }
    }
}
