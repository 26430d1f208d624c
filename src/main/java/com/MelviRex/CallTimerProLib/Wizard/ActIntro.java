/*
 * First screen of the setup wizard: it picks a description from the SIM operator code and shows a
 * banner to users who have not paid. The start button and accepting the back-press confirmation
 * both open ActWizard and finish this activity, so the intro does not stay on the back stack.
 */
package com.MelviRex.CallTimerProLib.Wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.MelviRex.CallTimerProLib.CallTimerProApp;
import com.gary.NoTePases.R;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.rates.numbers.NumberClassifier;
import com.MelviRex.CallTimerProLib.dialogs.ActionDialog;
import com.MelviRex.CallTimerProLib.dialogs.ConfirmDialogFragment;

public class ActIntro extends FragmentActivity implements View.OnClickListener, ActionDialog.ActionListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_intro);

        // Start button
        findViewById(R.id.btnStart).setOnClickListener(this);

        // Description depends on the sim operator
        TextView tvDescription2 = (TextView) findViewById(R.id.tvDescription2);
        // Compared with full operator codes such as "732101".
        String simOperator = ((CallTimerProApp) getApplicationContext()).getSimOperator(false);
        // Mexican operators are checked first, Colombia matches only the exact code 732101, and
        // every other operator gets the world text.
        if (NumberClassifier.isMexicanCarrier((simOperator)) || NumberClassifier.isOtherMexicanCarrier((simOperator)))
            tvDescription2.setText(R.string.IntroDescription2mx);
        else if (simOperator.contentEquals("732101"))
            // Colombia
            tvDescription2.setText(R.string.IntroDescription2co);
        else
            tvDescription2.setText(R.string.IntroDescription2world);

        // Show ads unless ad-free or the ad container is already there
        if (!CallTimerProApp.isPaidUser(this, false) && findViewById(R.id.adContainerID) == null)
            CallUtils.showBanner(this, R.id.actIntro, R.string.BannerIntro);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving; acceptance arrives in onAction
        // with R.id.action_skip_intro.
        ConfirmDialogFragment.showDialog(getSupportFragmentManager(), this, R.string.WizardSkipIntro,
                ConfirmDialogFragment.DEFAULT_STYLE, R.string.Accept, R.string.Cancel,
                R.id.action_skip_intro);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnStart) {
            // Finishing here means going back from ActWizard does not return to the intro.
            startActivity(new Intent(this, ActWizard.class));
            finish();
        }
    }

    @Override
    public final void onAction(int actionType) {
        // Only R.id.action_skip_intro moves on; other action ids are ignored.
        if (actionType == R.id.action_skip_intro) {
            startActivity(new Intent(this, ActWizard.class));
            finish();
        }
    }

    @Override
    public final void onCancel(int actionType) {
        // Nothing to do
    }
}
