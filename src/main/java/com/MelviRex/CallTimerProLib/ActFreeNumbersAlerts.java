/*
 * Builds an Android settings screen for call alerts, automatic hang-up, redial, free-call
 * membership and auto-answer that apply to one or more phone numbers passed in the "epn" intent
 * extra. onCreate loads any stored row for a single number from CallLogDatabase into the fields,
 * then builds each settings row and attaches click handlers. Enabling an alert, hang-up delay or
 * auto-answer goes through a dialog, which reports back through onCallAlertSet or onValuePicked;
 * disabling happens at once. The save button writes one row per number, adds the numbers to or
 * removes them from the free-numbers group, broadcasts the change, refreshes widgets and closes
 * the screen.
 */
package com.MelviRex.CallTimerProLib;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.PlanUsage.PhoneNumberGroup;
import com.MelviRex.CallTimerProLib.Utils.AdLoader;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.ContactResolver;
import com.MelviRex.CallTimerProLib.WidgetProvider.WidgetProviderBase;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.dialogs.CallAlertDialog;
import com.MelviRex.CallTimerProLib.dialogs.NoticeDialog;
import com.MelviRex.CallTimerProLib.dialogs.ValuePickerDialog;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ActFreeNumbersAlerts extends AppCompatActivity implements View.OnClickListener,
		CallAlertDialog.OnCallAlertSetListener, ValuePickerDialog.OnValuePickedListener {
	private static String logTag = "ActFreeNumbersAlert";
	/**
	 * Numbers being configured, from the "epn" extra; every number gets the same settings on save,
	 * and only the first one decides which rows are shown.
	 */
	private String[] phoneNumbers;
	/**
	 * Set only when the "eshad" extra is true; shown after the save button closes the screen.
	 */
	private AdLoader.AdHandle interstitial;
	TextView outCallAlertText;
	TextView outCallHangUpText;
	TextView inCallAlertText;
	TextView inCallHangUpText;
	CompoundButton outCallAlertCheck;
	CompoundButton inCallAlertCheck;
	CompoundButton autoAnswerCheck;
	CompoundButton outCallHangUpCheck;
	CompoundButton inCallHangUpCheck;
	
	/**
	 * Defaults used when no stored row is found or several numbers are edited; 4 * 60 + 30 gives a
	 * 270-second alert, shown as 4 minutes and 30 seconds.
	 */
	Boolean outCallAlertEnabled = true;
	Integer outCallAlertSeconds = 4 * 60 + 30;
	Boolean outCallHangUpEnabled = false;
	Integer outCallHangUpDelay = 10;
	Boolean redialEnabled = false;
	Boolean freeCallsEnabled = true;
	Boolean inCallAlertEnabled = false;
	Integer inCallAlertSeconds = 4 * 60 + 30;
	Boolean inCallHangUpEnabled = false;
	Integer inCallHangUpDelay = 10;
	Integer autoAnswerSeconds = 0;
	
	/**
	 * Rows whose enabled state follows the outgoing alert toggle (hang-up, redial, free calls);
	 * the incoming list holds only the hang-up row, so auto-answer stays usable while the incoming
	 * alert is off.
	 */
	List<Integer> outCallViewIds = new ArrayList<Integer>();
	List<Integer> inCallViewIds = new ArrayList<Integer>();

	/**
	 * Stored settings are loaded before any view is bound, because each row's text and check state
	 * are set from the fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		phoneNumbers = intent.getStringArrayExtra("epn");
		// With no numbers there is nothing to configure, so the screen closes before a layout is
		// set.
		if (phoneNumbers.length == 0) {
			finish();
			return;
		}
		
		setContentView(R.layout.frag_free_numbers_alerts);
		CallLogDatabase db = null;
		// Saved settings are read only when a single number is edited; with several numbers the
		// field defaults are shown and saving overwrites each number's row with them.
		if (phoneNumbers.length == 1) {
			final String[] columns = new String[] { "l_f", "l_g", "l_k", "l_l",
					"l_h", "l_d", "l_e", "l_i", "l_j", "l_m", "l_a" };
			try {
				db = CallLogDatabase.open(this);
				// Recuperar alertas guardadas para el número
				Cursor c = null;
				try {
					// Selects the stored row whose l_a equals the number exactly; only the first
					// matching row is used.
					c = db.query("l", columns, "l_a=?",
							new String[] { phoneNumbers[0] }, null, null, null);
					if (c != null) {
						if (c.moveToFirst()) {
							int index_l_a = c.getColumnIndexOrThrow("l_a");
							int index_l_f = c.getColumnIndexOrThrow("l_f");
							int index_l_g = c.getColumnIndexOrThrow("l_g");
							int index_l_k = c.getColumnIndexOrThrow("l_k");
							int index_l_l = c.getColumnIndexOrThrow("l_l");
							int index_l_h = c.getColumnIndexOrThrow("l_h");
							int index_l_d = c.getColumnIndexOrThrow("l_d");
							int index_l_e = c.getColumnIndexOrThrow("l_e");
							int index_l_i = c.getColumnIndexOrThrow("l_i");
							int index_l_j = c.getColumnIndexOrThrow("l_j");
							int index_l_m = c.getColumnIndexOrThrow("l_m");

							String dbPhoneNumber = c.getString(index_l_a);
							// Integer flags count as enabled only when they equal 1, so any other
							// stored value reads as disabled.
							outCallAlertEnabled = c.getInt(index_l_f) == 1 ? true
									: false;
							outCallAlertSeconds = c.getInt(index_l_g);
							outCallHangUpEnabled = c.getInt(index_l_k) == 1 ? true
									: false;
							outCallHangUpDelay = c.getInt(index_l_l);
							redialEnabled = c.getInt(index_l_h) == 1 ? true
									: false;
							inCallAlertEnabled = c.getInt(index_l_d) == 1 ? true
									: false;
							inCallAlertSeconds = c.getInt(index_l_e);
							inCallHangUpEnabled = c.getInt(index_l_i) == 1 ? true
									: false;
							inCallHangUpDelay = c.getInt(index_l_j);
							autoAnswerSeconds = c.getInt(index_l_m);
							// For a stored number, free calls start off and become true only if
							// the number matches a value in the phone-number group found by the
							// query below.
							freeCallsEnabled = false;
							Cursor c3 = null;
							try {
								c3 = db.queryGroupValues(
										String.format(Locale.US, "%s=? and %s=? and %s=?",
												"t_b", "t_c", "t_d"),
										new String[] { "1",
												"6",
												PhoneNumberGroup.class.getName() });
								if (c3 != null && c3.moveToFirst()) {
									int index_gval_valor = c3
											.getColumnIndexOrThrow("gval_valor");
									do {
										// PhoneNumberUtils.compare matches loosely formatted
										// numbers, so a group value written in another format
										// still counts as the same number.
										if (PhoneNumberUtils.compare(
												dbPhoneNumber,
												c3.getString(index_gval_valor))) {
											freeCallsEnabled = true;
											break;
										}
									} while (c3.moveToNext());
								}
							} finally {
								if (c3 != null) {
									c3.close();
								}
							}
						} else {
							// With no stored row, free calls default to on for any number except
							// the "-1" entry.
							freeCallsEnabled = !phoneNumbers[0].contentEquals("-1");
						}
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
			} catch (DatabaseException e) {
				// A database failure is reported and the screen is still built from the defaults,
				// so the user can save over it.
				AppHelper.init(this);
				AppHelper.reportError(e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}

		outCallViewIds.add(R.id.outCallHangUp);
		outCallViewIds.add(R.id.outCallRedial);
		outCallViewIds.add(R.id.freeCalls);
		inCallViewIds.add(R.id.inCallHangUp);
		
		Button btSaveAlerts = (Button) findViewById(R.id.frag_free_numbers_alerts_save_button);
		btSaveAlerts.setOnClickListener(this);

		/*
		 * Llamadas salientes
		 */
		TextView catCallOut = (TextView) findViewById(R.id.catCallOut);
		catCallOut.setText(R.string.OutgoingCalls);

		// Alerta
		RelativeLayout catOutCallAlert = (RelativeLayout) findViewById(R.id.outCallAlert);
		TextView outCallAlertText1 = (TextView) catOutCallAlert
				.findViewById(R.id.tvText1);
		outCallAlertText1.setText(R.string.Alert);

		outCallAlertText = (TextView) catOutCallAlert.findViewById(R.id.tvText2);
		setAlertDurationText(outCallAlertEnabled, outCallAlertSeconds,
				outCallAlertText);

		outCallAlertCheck = (CompoundButton) catOutCallAlert
				.findViewById(R.id.cb);
		outCallAlertCheck.setChecked(outCallAlertEnabled);

		// Rows that depend on the outgoing alert start disabled when it is off.
		setViewsEnabled(outCallAlertEnabled, outCallViewIds);

		// Unchecked opens the alert dialog with direction 2, and the row becomes checked only when
		// onCallAlertSet runs; checked turns the alert off at once and disables the dependent
		// rows.
		catOutCallAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!outCallAlertCheck.isChecked()) {
					showCallAlertDialog(2);
				} else {
					outCallAlertCheck.setChecked(false);
					outCallAlertEnabled = false;
					setAlertDurationText(outCallAlertEnabled, outCallAlertSeconds, outCallAlertText);
					setViewsEnabled(outCallAlertEnabled, outCallViewIds);
				}
			}
		});

		// Colgado automático
		RelativeLayout catOutCallHangUp = (RelativeLayout) findViewById(R.id.outCallHangUp);
		TextView outCallHangupTxt1 = (TextView) catOutCallHangUp
				.findViewById(R.id.tvText1);
		outCallHangupTxt1.setText(R.string.AutoHangup);

		outCallHangUpText = (TextView) catOutCallHangUp.findViewById(R.id.tvText2);
		setHangUpDelayText(outCallHangUpEnabled, outCallHangUpDelay,
				outCallHangUpText);

		outCallHangUpCheck = (CompoundButton) catOutCallHangUp
				.findViewById(R.id.cb);
		outCallHangUpCheck.setChecked(outCallHangUpEnabled);

		catOutCallHangUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row may have been disabled by setViewsEnabled, but clicks still arrive, so
				// they are dropped here.
				if (!v.isEnabled()) {
					return;
				}
				if (!outCallHangUpCheck.isChecked()) {
					// The dialog opens with the current delay, and direction 2 is stored in its
					// arguments so that onValuePicked can tell which call direction the result
					// belongs to.
					ValuePickerDialog.HangupDelay.newInstance(outCallHangUpDelay,
							2).show(getSupportFragmentManager(),
							"HangupDelayDialog");
				} else {
					outCallHangUpCheck.setChecked(false);
					outCallHangUpEnabled = false;
					setHangUpDelayText(outCallHangUpEnabled, outCallHangUpDelay, outCallHangUpText);
				}
			}
		});

		// Rellamada
		RelativeLayout catOutCallRedial = (RelativeLayout) findViewById(R.id.outCallRedial);
		TextView outCallRedialText1 = (TextView) catOutCallRedial
				.findViewById(R.id.tvText1);
		outCallRedialText1.setText(R.string.Redial);

		final TextView outCallRedialText2 = (TextView) catOutCallRedial
				.findViewById(R.id.tvText2);
		outCallRedialText2
				.setText(redialEnabled ? R.string.EnabledMasculine
						: R.string.Disabled);

		final CompoundButton outCallRedialCheck = (CompoundButton) catOutCallRedial
				.findViewById(R.id.cb);
		outCallRedialCheck.setChecked(redialEnabled);

		// Redial needs no dialog: a click flips the check box and copies its state to
		// redialEnabled.
		catOutCallRedial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!v.isEnabled()) {
					return;
				}
				outCallRedialCheck.toggle();
				redialEnabled = outCallRedialCheck.isChecked();
				outCallRedialText2
						.setText(redialEnabled ? R.string.EnabledMasculine
								: R.string.Disabled);
			}
		});

		RelativeLayout catFreeCalls = (RelativeLayout) findViewById(R.id.freeCalls);
		// For the "-1" entry the free-calls row is hidden and the redial row gets the
		// background_states drawable instead.
		if (phoneNumbers[0].contentEquals("-1")) {
			catFreeCalls.setVisibility(View.GONE);
			catOutCallRedial.setBackgroundResource(R.drawable.background_states);
		} else {
			TextView outCallMinsFreeTxt1 = (TextView) catFreeCalls
					.findViewById(R.id.tvText1);
			outCallMinsFreeTxt1.setText(R.string.FreeCalls);

			final CompoundButton outCallMinsFreeCheck = (CompoundButton) catFreeCalls
					.findViewById(R.id.cb);

			final TextView outCallMinsFreeTxt = (TextView) catFreeCalls
					.findViewById(R.id.tvText2);
			outCallMinsFreeTxt
					.setText(freeCallsEnabled ? R.string.EnabledMasculine
							: R.string.DisabledMasculine);
			outCallMinsFreeCheck.setChecked(freeCallsEnabled);
			catFreeCalls.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!v.isEnabled()) {
						return;
					}
					outCallMinsFreeCheck.toggle();
					freeCallsEnabled = outCallMinsFreeCheck.isChecked();
					outCallMinsFreeTxt
							.setText(freeCallsEnabled ? R.string.EnabledMasculine
									: R.string.DisabledMasculine);

				}
			});
		}
		/*
		 * Llamadas entrantes
		 */
		TextView catCallIn = (TextView) findViewById(R.id.catCallIn);
		catCallIn.setText(R.string.IncomingCalls);

		// Alerta
		RelativeLayout catInCallAlert = (RelativeLayout) findViewById(R.id.inCallAlert);
		TextView inCallAlertText1 = (TextView) catInCallAlert
				.findViewById(R.id.tvText1);
		inCallAlertText1.setText(R.string.Alert);

		inCallAlertText = (TextView) catInCallAlert.findViewById(R.id.tvText2);
		setAlertDurationText(inCallAlertEnabled, inCallAlertSeconds,
				inCallAlertText);

		inCallAlertCheck = (CompoundButton) catInCallAlert.findViewById(R.id.cb);
		inCallAlertCheck.setChecked(inCallAlertEnabled);

		setViewsEnabled(inCallAlertEnabled, inCallViewIds);

		catInCallAlert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same pattern as the outgoing alert row: enabling waits for the dialog with
				// direction 1, disabling also disables the incoming hang-up row.
				if (!inCallAlertCheck.isChecked()) {
					showCallAlertDialog(1);
				} else {
					inCallAlertCheck.setChecked(false);
					inCallAlertEnabled = false;
					inCallAlertText.setText(R.string.Disabled);
					setViewsEnabled(inCallAlertEnabled, inCallViewIds);
				}
			}
		});

		// Colgar automáticamente
		RelativeLayout catInCallHangUp = (RelativeLayout) findViewById(R.id.inCallHangUp);
		TextView inCallHangupTxt1 = (TextView) catInCallHangUp
				.findViewById(R.id.tvText1);
		inCallHangupTxt1.setText(R.string.AutoHangup);

		inCallHangUpText = (TextView) catInCallHangUp.findViewById(R.id.tvText2);
		setHangUpDelayText(inCallHangUpEnabled, inCallHangUpDelay,
				inCallHangUpText);

		inCallHangUpCheck = (CompoundButton) catInCallHangUp.findViewById(R.id.cb);
		inCallHangUpCheck.setChecked(inCallHangUpEnabled);

		catInCallHangUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!v.isEnabled()) {
					return;
				}
				if (!inCallHangUpCheck.isChecked()) {
					ValuePickerDialog.HangupDelay.newInstance(inCallHangUpDelay,
							1).show(getSupportFragmentManager(),
							"HangupDelayDialog");
				} else {
					inCallHangUpCheck.setChecked(false);
					inCallHangUpText.setText(R.string.DisabledMasculine);
					inCallHangUpEnabled = false;
				}
			}
		});
		
		// Responder automáticamente
		RelativeLayout catInCallAutoAnswer = (RelativeLayout) findViewById(R.id.inCallAutoAnswer);
		// For the "-1" entry the auto-answer row is hidden, so autoAnswerCheck stays null, and the
		// save handler checks for that.
		if (phoneNumbers[0].contentEquals("-1")) {
			catInCallAutoAnswer.setVisibility(View.GONE);
			catInCallHangUp.setBackgroundResource(R.drawable.background_states);
		} else {
			TextView catInCallAutoAnswerTxt1 = (TextView) catInCallAutoAnswer.findViewById(R.id.tvText1);
			catInCallAutoAnswerTxt1.setText(R.string.AutoAnswer);
			autoAnswerCheck = (CompoundButton) catInCallAutoAnswer.findViewById(R.id.cb);
			final TextView autoAnswerText = (TextView) catInCallAutoAnswer.findViewById(R.id.tvText2);
			String strAutoAnswer = null;
			// On API level 21 and above auto-answer is always shown as unsupported and unchecked,
			// whatever value is stored.
			if (Build.VERSION.SDK_INT >= 21) {
				strAutoAnswer = getString(R.string.Unsupported);
				autoAnswerCheck.setChecked(false);
			} else {
				autoAnswerCheck.setChecked(autoAnswerSeconds > 0);
				if (autoAnswerSeconds == 0) {
					strAutoAnswer = getString(R.string.DisabledMasculine);
				} else {
					String secondsText = autoAnswerSeconds + " " + getString(R.string.seconds);
					// The format string receives a space and the text built from the seconds, for
					// example "15 " plus the localized word for seconds.
					strAutoAnswer = String.format(getString(R.string.AutoAnswerDescription), " ", secondsText);
				}
			}
			autoAnswerText.setText(strAutoAnswer);
			catInCallAutoAnswer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On API 21+ a click only shows a notice and never opens the picker.
					if (Build.VERSION.SDK_INT >= 21) {
						NoticeDialog noticeDialog = NoticeDialog.newInstance(
								getString(R.string.Unsupported), getString(R.string.UnsupportedLollipop),
								getString(R.string.Accept), null, NoticeDialog.DEFAULT_TYPE, false);
						noticeDialog.show(getSupportFragmentManager(), "TextDialog");
					} else {
						if (!v.isEnabled()) {
							return;
						}
						if (!autoAnswerCheck.isChecked()) {
							// The picker starts at the stored seconds, or at 30 when none are set.
							ValuePickerDialog.AutoAnswer.newInstance((float) (autoAnswerSeconds == 0 ? 30 : autoAnswerSeconds)).show(getSupportFragmentManager(), "AutoAnswerDialog");
						} else {
							// Unchecking leaves autoAnswerSeconds unchanged; the save handler
							// writes 0 for l_m when the box is unchecked.
							autoAnswerCheck.setChecked(false);
							autoAnswerText.setText(R.string.DisabledMasculine);
						}
					}
				}
			});
		}
		getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The interstitial is loaded now so it is ready to show when the screen closes after
		// saving.
		if (intent.getBooleanExtra("eshad", false)) {
			interstitial = AdLoader.loadInterstitial(this, R.string.InterstitalAddFreeNumbers);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		CallUtils.sendAnalyticsEvent("Configuración alertas contacto", (Intent) null);
	}

	@Override
	public final void onResumeFragments() {
		super.onResumeFragments();
		// The banner is placed in the view with id actFreeNumbersAlerts each time fragments
		// resume.
		CallUtils.showBanner(this, R.id.actFreeNumbersAlerts, R.string.BannerFreeNumbersAlerts);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes the screen without saving.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the hang-up row text: 0 seconds gives the immediate text, 1 uses the singular unit,
	 * for example 10 gives "10 seconds" followed by the delayed text, and a disabled row shows the
	 * disabled text.
	 */
	private void setHangUpDelayText(boolean enabled, int seconds, TextView textView) {
		String hangupText = enabled ? seconds == 0 ? getString(R.string.HangUpImmediately) : seconds
				+ " "
				+ (seconds > 1 ? getString(R.string.seconds) : getString(R.string.second))
				+ " "
				+ getString(R.string.HangUpDelayed)
				: getString(R.string.DisabledMasculine);
		textView.setText(hangupText);
	}

	/**
	 * Splits the seconds into whole minutes and the seconds left over: 270 gives 4 minutes and 30
	 * seconds, 120 gives "2 minutes", and 45 gives "0 minutes and 45 seconds", because minutes are
	 * always written.
	 */
	final void setAlertDurationText(boolean enabled, int alertSeconds, TextView textView) {
		String alertDuration;
		if (enabled) {
			int leftSec = alertSeconds;
			int alertMin = 0;
			if (leftSec > 59) {
				alertMin = leftSec / 60;
				leftSec -= alertMin * 60;
			}
			alertDuration = alertMin + " " + getString(R.string.minutes);
			if (leftSec != 0) {
				alertDuration += " " + getString(R.string.and) + " "
						+ leftSec + " " + getString(R.string.seconds);
			}
		} else {
			alertDuration = getString(R.string.Disabled);
		}
		textView.setText(alertDuration);
	}

	/**
	 * Loop stops at the first view already in the requested state, so the rows in each list must
	 * be enabled or disabled together for the rest to be updated.
	 */
	private void setViewsEnabled(boolean enable, List<Integer> viewRes) {
		for (Integer i : viewRes) {
			View v = findViewById(i);
			if (v.isEnabled() == enable) {
				break;
			}
			v.setEnabled(enable);
		}
	}

	// direction: 2 for outgoing calls, anything else for incoming calls
	private void showCallAlertDialog(int direction) {
		int callActionRes;
		int alertMin;
		int leftSec;
		
		// The dialog is seeded with the current seconds for that direction, split the same way as
		// in setAlertDurationText.
		if (direction == 2) {
			callActionRes = R.string.OutgoingCalls;
			leftSec = outCallAlertSeconds;
		} else {
			callActionRes = R.string.IncomingCalls;
			leftSec = inCallAlertSeconds;
		}
		alertMin = 0;
		if (leftSec > 59) {
			alertMin = leftSec / 60;
			leftSec -= alertMin * 60;
		}
		// Direction is stored in the dialog arguments so that onCallAlertSet can read it back
		// through the "CallAlertDialog" tag.
		CallAlertDialog.newInstance(callActionRes, alertMin, leftSec, direction).show(getSupportFragmentManager(), "CallAlertDialog");
	}

	/**
	 * Called by the alert dialog; if no fragment with the "CallAlertDialog" tag is found, the
	 * result is dropped and no state changes.
	 */
	@Override
	public final void onCallAlertSet(int minutes, int seconds) {
		Fragment callAlertDialog = (CallAlertDialog) getSupportFragmentManager().findFragmentByTag("CallAlertDialog");
		if (callAlertDialog != null) {
			// Joins the picked values back into seconds, for example 4 minutes and 30 seconds
			// gives 270.
			int alertSeconds = minutes * 60 + seconds;
			int direction = callAlertDialog.getArguments().getInt("direction");
			if (direction == 2) {
				outCallAlertCheck.setChecked(true);
				outCallAlertEnabled = true;
				outCallAlertSeconds = alertSeconds;
				setAlertDurationText(true, outCallAlertSeconds, outCallAlertText);
				setViewsEnabled(outCallAlertEnabled, outCallViewIds);
			} else {
				inCallAlertCheck.setChecked(true);
				inCallAlertEnabled = true;
				inCallAlertSeconds = alertSeconds;
				setAlertDurationText(true, inCallAlertSeconds, inCallAlertText);
				setViewsEnabled(inCallAlertEnabled, inCallViewIds);
			}
		}
	}

	/**
	 * Routes picker results by action id; the hang-up branch reads the direction from the dialog's
	 * own arguments, not from the direction parameter.
	 */
	@Override
	public final void onValuePicked(int actionRes, int direction, float value) {
		if (actionRes == R.id.action_enable_autoanswer) {
			// The float value is cut to whole seconds; the auto-answer text is built the same way
			// as in onCreate.
			autoAnswerSeconds = (int) value;
			String secondsText = autoAnswerSeconds + " " + getString(R.string.seconds);
			String autoAnswerDescription = String.format(getString(R.string.AutoAnswerDescription), " ", secondsText);
			((TextView) findViewById(R.id.inCallAutoAnswer).findViewById(R.id.tvText2)).setText(autoAnswerDescription);
			autoAnswerCheck.setChecked(true);
		} else if (actionRes == R.id.action_set_hangup_delay) {
			// Finding the dialog by its "HangupDelayDialog" tag gives the direction that was
			// stored when it was opened; without it the result is dropped.
			Fragment hangUpDelayFragment = getSupportFragmentManager().findFragmentByTag("HangupDelayDialog");
			if (hangUpDelayFragment != null) {
				int direction2 = hangUpDelayFragment.getArguments().getInt("direction");
				if (direction2 == 2) {
					outCallHangUpCheck.setChecked(true);
					outCallHangUpDelay = (int) value;
					outCallHangUpEnabled = true;
					setHangUpDelayText(true, outCallHangUpDelay, outCallHangUpText);
				} else {
					inCallHangUpCheck.setChecked(true);
					inCallHangUpDelay = (int) value;
					inCallHangUpEnabled = true;
					setHangUpDelayText(true, inCallHangUpDelay, inCallHangUpText);
				}
			}
		}
	}

	/**
	 * Only the save button is handled here; the rows use their own listeners.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.frag_free_numbers_alerts_save_button) {
			CallLogDatabase calldb = null;
			try {
				calldb = CallLogDatabase.open(this);
				ContactResolver contactResolver = new ContactResolver(this);
				List<ContentValues> valueList = new ArrayList<ContentValues>();
				for (String s : phoneNumbers) {
					ContentValues values = new ContentValues();
					values.put("l_a", s);
					// Dependent settings are forced off when their alert is off; this changes the
					// fields themselves, so the group step below also sees freeCallsEnabled as
					// false.
					if(!outCallAlertEnabled){
						freeCallsEnabled = redialEnabled = outCallHangUpEnabled = false;
					}
					if(!inCallAlertEnabled){
						inCallHangUpEnabled = false;
					}
					// Boolean fields go into ContentValues as booleans, which SQLite stores as 1
					// or 0, matching the == 1 test used when loading.
					values.put("l_f", outCallAlertEnabled);
					values.put("l_g", outCallAlertSeconds);
					values.put("l_k", outCallHangUpEnabled);
					values.put("l_l", outCallHangUpDelay);
					values.put("l_h", redialEnabled);
					values.put("l_d", inCallAlertEnabled);
					values.put("l_e", inCallAlertSeconds);
					values.put("l_i", inCallHangUpEnabled);
					values.put("l_j", inCallHangUpDelay);
					// l_m is left out when the auto-answer row is hidden; when the row is shown,
					// an unchecked box writes 0.
					if(autoAnswerCheck != null){
						values.put("l_m", autoAnswerCheck.isChecked() ? autoAnswerSeconds : 0);
					}
					ContactResolver.ContactInfo ci = contactResolver.resolve(s);
					// l_c gets the contact name found for the number, and l_b is always -1.
					values.put("l_b", -1);
					values.put("l_c", ci.name);
					valueList.add(values);
				}
				// One batch write for all numbers, so each number gets the same settings.
				calldb.insertAll("l", valueList, 5);

				Cursor c = null;

				try {
					// Finds the free-numbers group row with the same criteria used when loading;
					// if no group row is found, group membership is left unchanged.
					c = calldb.query(
							"t",
							null,
							String.format(Locale.US, "%s=? and %s=? and %s=?",
									"t_b", "t_c", "t_d"),
							new String[] { "1",
								"6",
								PhoneNumberGroup.class.getName() },
							null,
							null,
							null);

					if (c != null && c.moveToFirst()) {
						String gId = c.getString(c.getColumnIndexOrThrow("t_a"));
						Cursor c2 = null;
						Set<String> groupValues = new HashSet<String>();
						try {
							c2 = calldb.query(
									"grupo_valor",
									new String[] { "gval_valor" },
									"gval_grupo_id=?",
									new String[] { gId },
									null,
									null,
									null);
							if (c2 != null && c2.moveToFirst()) {
								int cIndex = c2.getColumnIndexOrThrow("gval_valor");
								do {
									groupValues.add(c2.getString(cIndex));
								} while (c2.moveToNext());
							}
						} finally {
							if (c2 != null) {
								c2.close();
							}
						}
						// newValues starts as every edited number; any number that matches a
						// stored group value is removed, and when free calls are off the stored
						// spelling is added instead so that the delete matches the exact stored
						// text. Example: editing "+34600111222" while the group holds "600111222"
						// removes the edited number and, if disabled, adds "600111222".
						Set<String> newValues = new HashSet<String>();
						Collections.addAll(newValues, phoneNumbers);
						for (String pnPred : phoneNumbers) {
							for (String groupPn : groupValues) {
								if (PhoneNumberUtils.compare(pnPred, groupPn)) {
									newValues.remove(pnPred);
									if(!freeCallsEnabled){
										newValues.add(groupPn);
									}
								}
							}
						}
						
						// When enabled, only numbers not already in the group remain, and each is
						// inserted with its contact name in gval_data_1.
						if(freeCallsEnabled){
							valueList.clear();
							for (String s : newValues) {
								ContentValues values = new ContentValues();
								values.put("gval_grupo_id", gId);
								values.put("gval_valor", s);
								values.put("gval_data_1",
										contactResolver.resolve(s).name);
								valueList.add(values);
							}
							calldb.insertAll("grupo_valor", valueList, 4);
						} else{
							// Builds one placeholder per value, for example three values give
							// "?,?,?".
							StringBuilder selection = new StringBuilder();
					        int numbersLen = newValues.size();
					        for (int i = 0; i < numbersLen; i++) {
					                selection.append("?");
					                if((i + 1) < numbersLen){
					                        selection.append(",");
					                }
					        }

							// Arguments follow the placeholder order: the values for the IN list
							// first, then the group id for the last "?".
							List<String> deleteArgs = new ArrayList<String>(newValues);
							deleteArgs.add(gId);
							calldb.delete("grupo_valor", String.format(Locale.US, "%s in (%s) and %s=?",
									"gval_valor", selection.toString(), "gval_grupo_id"),
									deleteArgs.toArray(new String[numbersLen + 1]));
						}
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
			} catch (DatabaseException e) {
				AppHelper.init(this);
				AppHelper.reportError(e);
			} finally {
				if(calldb != null){
					calldb.close();
				}
			}
			// Runs even when the database step failed, so listeners and widgets refresh and the
			// caller always gets RESULT_OK.
			Intent alerts_changed = new Intent("a_free_numbers_changed");
			LocalBroadcastManager.getInstance(this).sendBroadcast(alerts_changed);
			WidgetProviderBase.updateWidgets(this);
			setResult(RESULT_OK, new Intent());
			finish();
			// The interstitial is shown after finish() has been called, if one was loaded.
			if (interstitial != null) {
				interstitial.show();
			}
		}
	}
}
