/*
 * A settings screen that fills each row's labels from shared preferences or the application object
 * and routes every tap to onClick. The licence row shows a blocking progress dialog until
 * LicenceChecker calls back. The SIM row opens SimInfoDialog, whose result refreshes the SIM
 * label. The two period rows share one InputDialog, which carries the row id back to
 * onAreaCodeEntered; the seconds typed there are stored as milliseconds and shown again through
 * showUpdatePeriod. The numbering-plan row clears company info and starts PlanUpdaterService, and
 * the roaming row flips a boolean preference in place. onCreate must run first, because it sets
 * the preferences and the label fields that the later callbacks use.
 */
package com.MelviRex.CallTimerProLib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.MelviRex.CallTimerProLib.PlanUpdater.PlanUpdaterService;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.DataUsageTester;
import com.MelviRex.CallTimerProLib.Utils.licensing.LicenceChecker;
import com.MelviRex.CallTimerProLib.dialogs.InputDialog;
import com.MelviRex.CallTimerProLib.dialogs.NoticeDialog;
import com.MelviRex.CallTimerProLib.dialogs.SimInfoDialog;
import com.gary.NoTePases.R;

/**
 * Settings screen whose rows all route clicks to onClick. Typed periods come back through
 * onAreaCodeEntered and the SIM dialog result through onSimInfoDialogResult.
 */
public class ActAdvancedSettings extends AppCompatActivity implements View.OnClickListener, InputDialog.NumberInputListener, SimInfoDialog.SimInfoListener, NoticeDialog.DialogListener {
    /**
     * Default shared preferences, assigned in onCreate; the click and dialog callbacks read and
     * write the period and roaming keys through it.
     */
    private SharedPreferences prefs;
    /**
     * Kept as fields so onAreaCodeEntered can relabel the right row without looking the view up
     * again.
     */
    private TextView mobileUpdateText;
    private TextView wifiUpdateText;
    /**
     * Second text line of the SIM row; updateSimInfo writes country and carrier into it.
     */
    private TextView simInfoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_advanced_settings);
        // Must be set before the period and roaming rows below read their stored values.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // License validation
        TextView validateLicence = (TextView) findViewById(R.id.validateLicence);
        validateLicence.setText(R.string.LicenseValidation);
        validateLicence.setOnClickListener(this);

        RelativeLayout simRL = (RelativeLayout) findViewById(R.id.simCountryAndCarrier);
        TextView tv = (TextView) simRL.findViewById(R.id.tvText1);
        tv.setText(R.string.SimInfo);
        // Assigned before updateSimInfo(false) on the next lines, because that method writes to
        // this view.
        simInfoText = (TextView) simRL.findViewById(R.id.tvText2);
        simRL.setOnClickListener(this);
        updateSimInfo(false);

        // Data usage test
        TextView testDataUsage = (TextView) findViewById(R.id.testDataUsage);
        testDataUsage.setText(R.string.DataUsageTest);
        testDataUsage.setOnClickListener(this);

        // Update period mobile
        RelativeLayout mobileDataRL = (RelativeLayout) findViewById(R.id.mobileDataUpdatePeriod);
        tv = (TextView) mobileDataRL.findViewById(R.id.tvText1);
        tv.setText(R.string.UpdateMobileDataUsage);
        // Periods are stored in milliseconds. The default 120000 ms shows as 120 s, and the key
        // must match the one written in onAreaCodeEntered.
        long updatePeriod = prefs.getLong("k_damouppe", 120000L);
        mobileUpdateText = (TextView) mobileDataRL.findViewById(R.id.tvText2);
        showUpdatePeriod(mobileUpdateText, updatePeriod);
        mobileDataRL.setOnClickListener(this);

        // Update period wifi
        RelativeLayout wifiRL = (RelativeLayout) findViewById(R.id.wiFiUpdatePeriod);
        tv = (TextView) wifiRL.findViewById(R.id.tvText1);
        tv.setText(R.string.UpdateWiFiUsage);
        // The Wi-Fi period defaults to 300000 ms, which shows as 300 s.
        updatePeriod = prefs.getLong("k_dawiuppe", 300000L);
        wifiUpdateText = (TextView) wifiRL.findViewById(R.id.tvText2);
        showUpdatePeriod(wifiUpdateText, updatePeriod);
        wifiRL.setOnClickListener(this);

        // NNP reset
        TextView nnpReset = (TextView) findViewById(R.id.numberingNationaPlan);
        nnpReset.setText(R.string.ResetCompanyInfo);
        nnpReset.setOnClickListener(this);

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.detectRoaming);
        tv = (TextView) rl.findViewById(R.id.tvText1);
        tv.setText(R.string.DetectRoaming);
        // Roaming detection counts as enabled when the key is absent; onClick uses the same
        // default when it toggles.
        boolean enabled = prefs.getBoolean("kdetroafrocar", true);
        setToggleState(rl, enabled);
        rl.setOnClickListener(this);
    }

    /**
     * Reads the country ISO and the operator from the application object, passing init through,
     * and joins them with a space. It then calls CallUtils.refreshSimInfo. onCreate passes false,
     * and a confirmed SIM dialog passes true.
     */
    private void updateSimInfo(boolean init) {
        String countryStr = ((CallTimerProApp) getApplicationContext()).getCountryIso(init);
        String carrierStr = ((CallTimerProApp) getApplicationContext()).getSimOperator(init);
        simInfoText.setText(countryStr + " " + carrierStr);
        CallUtils.refreshSimInfo(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The parent intent carries ext_tab 1, so the parent screen opens on that tab.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.putExtra("ext_tab", 1);
            // If the parent belongs to another task, a synthetic back stack is built. If this
            // screen is the task root, the parent is started and this screen finished, so Back
            // does not come back here. Otherwise navigateUpTo returns to the existing parent.
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                if (isTaskRoot()) {
                    startActivity(upIntent);
                    finish();
                } else NavUtils.navigateUpTo(this, upIntent);
            }
            result = true;
        } else result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.validateLicence) {
            final Activity act = this;
            // An indeterminate progress dialog that only the licence callbacks below dismiss.
            // runOnUiThread makes the toast and the dismiss run on the main thread, whichever
            // thread the checker reports on.
            final ProgressDialog dialog = ProgressDialog.show(act, "", getString(R.string.PleaseWait), true);
            LicenceChecker.LicenseListener callback = new LicenceChecker.LicenseListener(){
                @Override public void onLicenseValid() {
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(act, "OK :) !!!", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });
                }
                @Override public void onLicenseInvalid() {
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(act, R.string.InvalidLicense, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });
                }
            };
            LicenceChecker.getInstance().validate(this, callback);
        } else if (viewId == R.id.simCountryAndCarrier) {
            SimInfoDialog.newInstance().show(getSupportFragmentManager(), "SimInfoDialog");
        } else if (viewId == R.id.testDataUsage) {
            DataUsageTester dataTest = new DataUsageTester(this);
            dataTest.start();
        } else if (viewId == R.id.numberingNationaPlan) {
            // Reset NNP info
            CallUtils.resetCompanyInfo(this, null);
            Intent intent = new Intent(this, PlanUpdaterService.class);
            intent.setAction("action_create_nnp_tables");
            intent.putExtra("e_force_nnp_update", true);
            startService(intent);
        } else if (viewId == R.id.mobileDataUpdatePeriod || viewId == R.id.wiFiUpdatePeriod) {
            // Both period rows share one dialog. viewId is passed along so onAreaCodeEntered
            // knows which preference and label to update.
            InputDialog.newInstance(R.string.TimeSec, 4, 0, 0, 4, viewId).show(getSupportFragmentManager(), "UpdateDataPeriodDialog");
        } else if (viewId == R.id.detectRoaming) {
            // Reads the current value with the same default of true and inverts it. It saves the
            // result and redraws the row. With the key absent, the value becomes false and the row
            // shows Disabled.
            boolean val = !prefs.getBoolean("kdetroafrocar", true);
            CallUtils.applyChanges(prefs.edit().putBoolean("kdetroafrocar", val));
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.detectRoaming);
            setToggleState(rl, val);
        }
    }

    @Override
    public final void onSimInfoDialogResult(boolean setPlan) {
        // Only a result with setPlan true refreshes the label, and it does so with init true.
        if (setPlan) updateSimInfo(true);
    }

    @Override public final void onAreaCodeEntered(int viewId, String numberEntered, InputDialog dialog) {
        if (viewId == R.id.mobileDataUpdatePeriod || viewId == R.id.wiFiUpdatePeriod) {
            // On empty input a toast is shown and dialog.close is not called, so the dialog stays
            // open for another try.
            if (TextUtils.isEmpty(numberEntered))
                Toast.makeText(this, R.string.InvalidValue, Toast.LENGTH_SHORT).show();
            else {
                // Update prefs and display
                String pref = "k_damouppe";
                // Defaults to the mobile key and label; a Wi-Fi row id switches both to the Wi-Fi
                // pair.
                TextView viewToUpdate = mobileUpdateText;
                if (viewId == R.id.wiFiUpdatePeriod) {
                    pref = "k_dawiuppe";
                    viewToUpdate = wifiUpdateText;
                }
                // Turns the typed seconds into milliseconds, the unit onCreate reads. For example,
                // "45" is stored as 45000 and shown as 45.
                long val = Long.parseLong(numberEntered) * 1000;
                CallUtils.applyChanges(prefs.edit().putLong(pref, val));
                showUpdatePeriod(viewToUpdate, val);
                // Close
                dialog.close(false);
            }
        }
    }

    /**
     * The NoticeDialog callbacks take no action on this screen.
     */
    @Override public final void onAction(int dialogId) {}
    @Override public final void onCancel(int dialogId) {}

    private void showUpdatePeriod(TextView tvToUpd, long val) {
        // Integer division shows the stored milliseconds as whole seconds, so 120000 shows as 120
        // and 1500 shows as 1.
        tvToUpd.setText(getString(R.string.UpdateDataUsage, val / 1000));
    }

    private static void setToggleState(RelativeLayout rl, boolean val) {
        // The row layout needs a CompoundButton with id cb and a tvText2 label; the label text
        // follows the checked state.
        CompoundButton cb = (CompoundButton) rl.findViewById(R.id.cb);
        cb.setChecked(val);
        ((TextView) rl.findViewById(R.id.tvText2)).setText(val ? R.string.Enabled : R.string.Disabled);
    }
}
