/*
 * Walks the user through turning on the advanced caller identifier. It shows two sample texts from
 * CallerIdManager, and on Accept it collects an area code through InputDialog when the manager
 * needs one. On Android M and later it then makes sure the draw-overlays permission is granted
 * before setting the "k_call_identifier" preference. When the permission is missing, the entered
 * area code and dialog are stored and awaitingOverlayPermission is set, the user is sent to the
 * system settings, and onStart picks the flow up again on return. Each successful path ends in
 * enableCallIdentifier, which returns RESULT_OK and finishes.
 */
package com.MelviRex.CallTimerProLib.Wizard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.MelviRex.CallTimerProLib.CallTimerProApp;
import com.MelviRex.CallTimerProLib.callerid.CallerIdManager;
import com.MelviRex.CallTimerProLib.dialogs.InputDialog;
import com.MelviRex.CallTimerProLib.PlanUpdater.PlanUpdaterService;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.gary.NoTePases.R;

public class ActCallIdentifier extends FragmentActivity implements View.OnClickListener,
		InputDialog.NumberInputListener {

	/** If true, we're waiting for the 'draw overlays' permission.
	 * onStart will check if the user has accepted it. */
	private boolean awaitingOverlayPermission;
	/**
	 * Area code and dialog kept while the user is away granting the overlay permission; onStart
	 * passes them back into onAreaCodeEntered. They are only set on the area code path, so they
	 * stay null when no area code is needed.
	 */
	private String mEnteredAreaCode;
	private InputDialog mEnteredDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		awaitingOverlayPermission = false;
		setContentView(R.layout.act_call_identifier);

		TextView mSample1 = (TextView)findViewById(R.id.tv1);
		TextView mSample2 = (TextView)findViewById(R.id.tv2);
		// getSamples must return at least two entries, because indexes 0 and 1 fill the two sample
		// views.
		String[] samples = CallerIdManager.getInstance(this).getSamples();
		mSample1.setText(samples[0]);
		mSample2.setText(samples[1]);

		findViewById(R.id.btnAccept1).setOnClickListener(this);
		findViewById(R.id.btnCancel1).setOnClickListener(this);

		CallUtils.showBanner(this, R.id.actCallId, R.string.BannerCallIdentifier);
	}

	@Override
	public void onStart(){
		super.onStart();
		CallUtils.sendAnalyticsEvent("Wizard identificador avanzado", null);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// Check if we were waiting for the OVERLAY permission
			if(awaitingOverlayPermission){
				awaitingOverlayPermission = false;
				// If the user comes back without granting, the flag is already cleared, so nothing
				// more happens until Accept is pressed again.
				if(Settings.canDrawOverlays(this)){
					if(CallerIdManager.getInstance(this).needsAreaCode()) {
						onAreaCodeEntered(R.id.action_enable_call_identifier, 
								mEnteredAreaCode, mEnteredDialog);
					} else enableCallIdentifier();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.btnAccept1) {
			// While PlanUpdaterService reports an update in progress, opening the dialog is
			// deferred through runWhenPlanUpdateDone instead of happening now.
			if(PlanUpdaterService.nnpUpdateRunning){
				CallUtils.runWhenPlanUpdateDone(this, new Runnable(){
					@Override
					public void run() {
						showAreaCodeDialog();
					}
				});
			} else showAreaCodeDialog();
		} else if (id == R.id.btnCancel1) {
			// Cancel returns the same RESULT_OK as a successful enable.
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	private void showAreaCodeDialog(){
		// If no area code is required, the setting is enabled without the dialog, once the
		// overlay permission is granted on Android M and later.
		if(CallerIdManager.getInstance(this).needsAreaCode()) {
			// Arguments, passed as they stand: the title, 3, 0, the stored area code as the
			// initial value, 3, and the action id that onAreaCodeEntered later checks.
			InputDialog.newInstance(
					R.string.EnterAreaCode,
					3,
					0, CallerIdManager.getInstance(this).getAreaCode(),
					3, R.id.action_enable_call_identifier)
					.show(getSupportFragmentManager(), "LadaDialog");
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)){
			askOverlayPermission();
		} else enableCallIdentifier();
	}

	/** Sends the user to the overlay permission settings; onStart carries on once it is granted. */
	private void askOverlayPermission(){
		// Set before the dialog is shown, so the flag also stays true if the user taps Cancel; the
		// next onStart then checks the permission and clears the flag.
		awaitingOverlayPermission = true;
		new AlertDialog.Builder(this, R.style.AlertDialogStyle)
		.setMessage(R.string.PermissionOverlaysMessage)
		.setPositiveButton(R.string.Settings, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int id) {
				Intent i = new Intent();
				i.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				startActivity(i);
			}
		}).setNegativeButton(R.string.Cancel, null).create().show();
	}
	
	@Override
	public final void onAreaCodeEntered(int action, String tel, InputDialog launcher) {
		// Only the enable action is handled; any other action id is ignored.
		if(action == R.id.action_enable_call_identifier) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if(Settings.canDrawOverlays(this)){
					// saveAreaCode decides whether the code is valid; a false result keeps the
					// activity open and shows a toast, so the user can try again.
					if(CallUtils.saveAreaCode(this, tel, launcher)) {
						enableCallIdentifier(); // App has required permission and lada was ok
					} else{
						Toast.makeText(this, R.string.InvalidAreaCode, Toast.LENGTH_SHORT).show();
					}
				} else{
					// Ask the user to allow this app to use DRAW OVERLAYS
					// then allow activating call indentifier
					mEnteredAreaCode = tel;
					mEnteredDialog = launcher;
					askOverlayPermission();
				}
			} else if(CallUtils.saveAreaCode(this, tel, launcher)) {
				if(action == R.id.action_enable_call_identifier) {
					// Directly enable
					enableCallIdentifier();
				}
			} else{
				Toast.makeText(this, R.string.InvalidAreaCode, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void enableCallIdentifier(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActCallIdentifier.this);
		// Only the first enable writes the preference and sends the analytics screen view with
		// custom dimension 2 set to "1"; if the preference is already true, the activity just
		// finishes.
		if(!sp.getBoolean("k_call_identifier", false)){
			CallUtils.applyChanges(sp.edit().putBoolean("k_call_identifier", true));
			com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder b = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
			b.setCustomDimension(2, "1");
			b.setNewSession();
			CallTimerProApp.getTracker().send(b.build());
		}
		setResult(Activity.RESULT_OK);
		finish();
	}
}
