package com.MelviRex.CallTimerProLib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.MelviRex.CallTimerProLib.Utils.licensing.LicenceChecker;
import com.gary.NoTePases.R;

/**
 * The debug screen's answer to a licence check: closes the wait dialog and says the result.
 */
class LicenceValidationTask implements LicenceChecker.LicenseListener {
    private final Activity activity;
    private final ProgressDialog progress;

    LicenceValidationTask(Activity activity, ProgressDialog progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void onLicenseValid() {
        finish("OK :) !!!");
    }

    @Override
    public void onLicenseInvalid() {
        finish(activity.getString(R.string.InvalidLicense));
    }

    private void finish(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.dismiss();
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
