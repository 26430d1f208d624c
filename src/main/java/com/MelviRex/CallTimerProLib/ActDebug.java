/*
 * Debug settings screen that shows current values and opens a handler or dialog for each row. The
 * values come from the default SharedPreferences and from the application's SIM lookups. onCreate
 * must assign preferences and the value TextViews before updateSimInfo and showDelay run, because
 * both read those fields. Clicks either start work elsewhere (licence check, data usage test) or
 * open a dialog. Those dialogs report back through onSimInfoDialogResult and onAreaCodeEntered,
 * which rewrite the shown values. The two caller id delays are ints stored under kadcaidoutde and
 * kadcaidinde and shown in milliseconds, with 1000 when nothing is saved.
 */
package com.MelviRex.CallTimerProLib;

import com.gary.NoTePases.R;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.DataUsageTester;
import com.MelviRex.CallTimerProLib.Utils.licensing.LicenceChecker;
import com.MelviRex.CallTimerProLib.dialogs.ActionDialog;
import com.MelviRex.CallTimerProLib.dialogs.InputDialog;
import com.MelviRex.CallTimerProLib.dialogs.SimInfoDialog;

import java.util.Locale;

public class ActDebug extends AppCompatActivity implements View.OnClickListener, InputDialog.NumberInputListener, SimInfoDialog.SimInfoListener,
        ActionDialog.ActionListener {

    private SharedPreferences preferences;
    private TextView simInfoValue;
    private TextView outputDelayValue;
    private TextView inputDelayValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_debug);

        // Must be assigned before the showDelay calls below, which read this field.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // License validation
        TextView tvValidateLicence = (TextView) findViewById(R.id.validateLicence);
        tvValidateLicence.setText(R.string.LicenseValidation);
        tvValidateLicence.setOnClickListener(this);

        // Sim country and carrier
        RelativeLayout llSimCountryAndCarrier = (RelativeLayout) findViewById(R.id.simCountryAndCarrier);
        ((TextView) llSimCountryAndCarrier.findViewById(R.id.tvText1)).setText(R.string.SimInfo);
        simInfoValue = ((TextView) llSimCountryAndCarrier.findViewById(R.id.tvText2));
        llSimCountryAndCarrier.setOnClickListener(this);
        // Passes false as showToast for the first display; onSimInfoDialogResult later refreshes
        // with true.
        updateSimInfo(false);
        
        // Data usage test
        TextView tvTestDataUsage = (TextView) findViewById(R.id.testDataUsage);
        tvTestDataUsage.setText(R.string.DataUsageTest);
        tvTestDataUsage.setOnClickListener(this);

        // Advanced caller id category
        ((TextView) findViewById(R.id.advancedCallerIdCat)).setText(R.string.AdvancedCallerId);

        // Advanced caller id output delay
        RelativeLayout llOutput = (RelativeLayout) findViewById(R.id.delayOutput);
        ((TextView) llOutput.findViewById(R.id.tvText1)).setText(getString(R.string.AdvancedCallerIdDelay,
                getString(R.string.Output).toLowerCase(Locale.US)));
        outputDelayValue = (TextView) llOutput.findViewById(R.id.tvText2);
        llOutput.setOnClickListener(this);
        // Shows the stored output delay, or "1000 ms" when none has been saved yet.
        showDelay(outputDelayValue, "kadcaidoutde");

        // Advanced caller id input delay
        RelativeLayout llInput = (RelativeLayout) findViewById(R.id.delayInput);
        ((TextView) llInput.findViewById(R.id.tvText1)).setText(getString(R.string.AdvancedCallerIdDelay,
                getString(R.string.Input).toLowerCase(Locale.US)));
        inputDelayValue = (TextView) llInput.findViewById(R.id.tvText2);
        llInput.setOnClickListener(this);
        showDelay(inputDelayValue, "kadcaidinde");

        // Set action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_ab_config);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.validateLicence) {
            // Validate license
            ProgressDialog pd = ProgressDialog.show(this, "", getString(R.string.PleaseWait), true);
            LicenceValidationTask cb = new LicenceValidationTask(this, pd);
            LicenceChecker.getInstance().validate(this, cb);
        }
        else if (id == R.id.simCountryAndCarrier) {
            // Sim info dialog
            SimInfoDialog dialog = SimInfoDialog.newInstance();
            // The dialog's result comes back through onSimInfoDialogResult, which this activity
            // implements.
            dialog.show(getSupportFragmentManager(), "SimInfoDialog");
        }
        else if (id == R.id.delayOutput || id == R.id.delayInput) {
            // Set advanced caller id delay
            Bundle args = new Bundle();
            args.putInt("title", R.string.TimeMs);
            // a_id carries the clicked row id, and onAreaCodeEntered acts only when delayType is one
            // of these two ids.
            args.putInt("max_length", 4);
            args.putInt("ems", 4);
            args.putInt("a_id", id);
            InputDialog delayDialog = new InputDialog();
            delayDialog.setArguments(args);
            delayDialog.show(getSupportFragmentManager(), "AdvancedCallerIdDelay");
        }
        else if (id == R.id.testDataUsage) {
            // A new tester is created and started on every click.
            new DataUsageTester(this).start();
        }
    }

    /**
     * Joins the country ISO and SIM operator from CallTimerProApp with one space, so country "mx"
     * and operator "334020" show as "mx 334020".
     */
    private void updateSimInfo(boolean showToast) {
        String simCountry = ((CallTimerProApp) getApplicationContext()).getCountryIso(showToast);
        String simCarrier = ((CallTimerProApp) getApplicationContext()).getSimOperator(showToast);
        simInfoValue.setText(simCountry + " " + simCarrier);
    }

    /**
     * Appends " ms" to the int stored under key; a missing key gives 1000, shown as "1000 ms".
     */
    private void showDelay(TextView textView, String key) {
        textView.setText(preferences.getInt(key, 1000) + " ms");
    }

    @Override
    public final void onSimInfoDialogResult(boolean showToast) {
        // Refreshes the SIM row only when the dialog reports true; a false result leaves the shown
        // text as it was.
        if (showToast)
            updateSimInfo(true);
    }

    @Override
    public final void onAreaCodeEntered(int delayType, String delay, InputDialog dialog) {
        if (delayType == R.id.delayOutput || delayType == R.id.delayInput) {
            // Empty input shows a toast and returns without closing the dialog, so the user can
            // enter a value again.
            if (TextUtils.isEmpty(delay)) {
                Toast.makeText(this, R.string.InvalidValue, Toast.LENGTH_SHORT).show();
            }
            else {
                String key;
                TextView tv;
                // The clicked row picks both the preference key and the TextView to refresh;
                // because of the outer check, any id other than delayOutput here is delayInput.
                if (delayType == R.id.delayOutput) {
                    key = "kadcaidoutde";
                    tv = outputDelayValue;
                }
                else {
                    key = "kadcaidinde";
                    tv = inputDelayValue;
                }
                // Saves the parsed value, then showDelay rereads it from preferences, so entering
                // "250" on the output row stores 250 under kadcaidoutde and shows "250 ms".
                CallUtils.commitEditor(preferences.edit().putInt(key, Integer.parseInt(delay)));
                showDelay(tv, key);
                // The dialog is closed only after a successful save.
                dialog.close(false);
            }
        }
    }

    // Not needed here
    @Override
    public final void onAction(int actionType) {}

    @Override
    public final void onCancel(int actionType) {}
}
