package com.MelviRex.CallTimerProLib;

import com.gary.NoTePases.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.MelviRex.CallTimerProLib.Utils.ViewHelper;
import com.MelviRex.CallTimerProLib.common.FreeNumbersAlertListener;
import com.MelviRex.util.AppHelper;

/**
 * Configures alerts for the phone number ids passed in "extra_num_ids".
 */
public class ActFreeNumbersAlert extends android.support.v7.a.g implements AlertActionListener, FreeNumbersAlertListener,
		com.MelviRex.CallTimerProLib.common.AlertListener {

	private static String TAG = "ActFreeNumbersAlert";

	private FreeNumbersAlertFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		long[] mPhoneNumbersIDs = intent.getLongArrayExtra("extra_num_ids");

		// With no ids there is nothing to configure, so the screen closes at once.
		if (mPhoneNumbersIDs.length == 0) {
			AppHelper.logWarning(TAG + ": mPhoneNumbersIDs length is zero");
			finish();
		} else {
			android.support.v4.app.q fm = e();
			// The fragment is looked up by tag first. A recreated activity then reuses the
			// restored fragment instead of adding a second one.
			mFragment = (FreeNumbersAlertFragment) fm.a("FragFreeNumbersAlerts");

			if (mFragment == null) {

				Bundle args = new Bundle();
				args.putInt("e_can_lab", R.string.Cancel);
				args.putLongArray("extra_num_ids", mPhoneNumbersIDs);

				mFragment = new FreeNumbersAlertFragment();
				mFragment.g(args);
				fm.a().a(android.R.id.content, mFragment, "FragFreeNumbersAlerts").b();
			}

			// We enable home button on the title bar for up navigation
			f().a(true);
			f().a(R.drawable.ic_ab_alarm);
		}
	}

	@Override
	public void onStart() {
        super.onStart();

		final com.google.analytics.tracking.android.p tracker = CallTimerProApp.getTracker();
		tracker.a("&cd", "Configuración alertas contacto");
		tracker.a(com.google.analytics.tracking.android.av.b().a());
    }

	@Override
	public void e_() {
		super.e_();

		// An ad is loaded only for non-ad-free users, and only when no ad container is already
		// present. This avoids showing a duplicate ad.
		if (!CallTimerProApp.isPaidUser(this, false) && findViewById(R.id.adContainerID) == null) {
			// Load Ad
			ViewHelper.loadAd(this, R.id.actFreeNumbersAlerts);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		CallTimerProApp.getTracker().a(this);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:

				onCancelled();

                return true;

            default:

                return super.onOptionsItemSelected(item);

        }
    }

	@Override
	public void onFreeNumbersSaved() {

		mFragment.onSaveFinished();

		// Notifies local listeners that both call settings and free numbers changed. RESULT_OK
		// then lets the calling selection screen close too.
		Intent intent = new Intent("a_setcha");
		intent.putExtra("extra_call_settings_changed", true);
		intent.putExtra("e_freenumcha", true);
        android.support.v4.a.l.a(this).a(intent);

		com.MelviRex.CallTimerProLib.WidgetProvider.WidgetUpdater.update(this);
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	public void updateProgress(int current, int total, float rateOfProgress) {
		mFragment.updateProgress(current, total, rateOfProgress);

	}

	@Override
	public void updateSelection(int current, int total) {
		mFragment.updateSelection(current, total);
	}

	@Override
	public void onCancelled() {
		finish();
	}
}
