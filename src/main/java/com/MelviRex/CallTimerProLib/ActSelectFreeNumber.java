package com.MelviRex.CallTimerProLib;

import com.gary.NoTePases.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.MelviRex.CallTimerProLib.Utils.ViewHelper;

/**
 * First step of adding free numbers. The chosen ids are passed to ActFreeNumbersAlert.
 */
public class ActSelectFreeNumber extends android.support.v7.a.g implements SelectFreeNumberListener {

	private SelectFreeNumbersFragment selectFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The root is built in code with a fixed id so the fragment transaction has a container to
		// target.
		FrameLayout fl = new FrameLayout(this);
		fl.setId(R.id.flActSelectFreeNumbersRoot);
		setContentView(fl);

		android.support.v4.app.q fm = e();
		// Reusing the tagged fragment after recreation keeps the current selection and avoids a
		// duplicate fragment.
		selectFragment = (SelectFreeNumbersFragment) fm.a("FragSelectFreeNumbers");

		if (selectFragment == null) {
			selectFragment = new SelectFreeNumbersFragment();
			fm.a().a(R.id.flActSelectFreeNumbersRoot, selectFragment, "FragSelectFreeNumbers").b();
		}

		// We enable home button on the title bar for up navigation
		f().a(true);
		f().a(R.drawable.ic_ab_select_contact);
	}

	@Override
	public void onStart() {
		super.onStart();

		final com.google.analytics.tracking.android.p tracker = CallTimerProApp.getTracker();
		tracker.a("&cd", "Agregar números gratis");
		tracker.a(com.google.analytics.tracking.android.av.b().a());
	}

	@Override
	public void e_() {
		super.e_();

		if (!CallTimerProApp.isPaidUser(this, false) && findViewById(R.id.adContainerID) == null) {
			// Load Ad
			ViewHelper.loadAd(this, R.id.llListView);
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
				cancelSelection();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		setIntent(intent);

		String action = intent.getAction();
		// Handle a suggestions click (because the suggestions all use ACTION_VIEW)
		if (!Intent.ACTION_SEARCH.equals(action) && Intent.ACTION_VIEW.equals(action)) {
			selectFragment.handleViewIntent(intent);
		}
	}

	@Override
	public void onBackPressed() {

		cancelSelection();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 0 matches the alert screen started from onNumbersSelected. This screen
		// closes only after a successful save; a cancelled alert leaves the selection open.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			Intent i = new Intent();
			setResult(RESULT_OK, i);
			finish();
		}
	}

	/**
	 * Back, home and fragment cancel all end here. They clear the selection and report
	 * RESULT_CANCELED.
	 */
	private void cancelSelection() {

		// Clear selection
		selectFragment.clearSelection();
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public void onNumbersSelected(long[] ids) {

		// An empty selection shows a toast instead of opening the alert screen.
		if (ids.length > 0) {
			// Load Alert activity and send the selected number ids
			Intent intent = new Intent(this, ActFreeNumbersAlert.class);
			intent.putExtra("e_can_lab", R.string.Back);
			intent.putExtra("extra_num_ids", ids);
			startActivityForResult(intent, 0);
		} else {
			Toast.makeText(this, R.string.toastSelectOneNumber, Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onSelectionCancelled() {
		cancelSelection();
	}
}
