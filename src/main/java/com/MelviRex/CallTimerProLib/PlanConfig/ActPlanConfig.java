/*
 * Hosts the plan settings screen: PlanPagerAdapter fills a ViewPager of settings fragments, and a
 * TabLayout is tied to it. Dialog callbacks are routed to the fragment that owns them, either by
 * pager position (0 hangup, 1 general, 2 round call, 3 input method, 4 data bill) or by tag among
 * the general fragment's child fragments. Five change flags survive recreation through the
 * instance state and go out in an "a_setcha" local broadcast on each onStop. A local receiver
 * lives from onCreate to onDestroy and turns plan listing and plan import broadcasts into an
 * interstitial load, a toast or a notice dialog.
 */
package com.MelviRex.CallTimerProLib.PlanConfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.core.app.TaskStackBuilder;
import androidx.viewpager.widget.ViewPager;
import android.view.MenuItem;
import android.widget.Toast;

import com.MelviRex.CallTimerProLib.CallTimerProApp;
import com.MelviRex.CallTimerProLib.Utils.AdLoader;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.WidgetProvider.WidgetProviderBase;
import com.MelviRex.CallTimerProLib.dialogs.DialogBase;
import com.MelviRex.CallTimerProLib.dialogs.DatePickerDialog;
import com.MelviRex.CallTimerProLib.dialogs.DayPickerDialog;
import com.MelviRex.CallTimerProLib.dialogs.ListDialog;
import com.MelviRex.CallTimerProLib.dialogs.ValuePickerDialog;
import com.MelviRex.CallTimerProLib.dialogs.InputDialog;
import com.MelviRex.CallTimerProLib.dialogs.NoticeDialog;
import com.gary.NoTePases.R;

import java.util.Locale;

/**
 * Activity to handle the plan settings configuration
 * 
 */
public class ActPlanConfig extends androidx.appcompat.app.AppCompatActivity
    implements BillDateFragment.Listener,
               PrepaidDateFragment.Listener,
               DatePickerDialog.DatePickerListener,
               ListDialog.ListDialogListener,
               DayPickerDialog.DayPickerListener,
               ValuePickerDialog.OnValuePickedListener,
               InputDialog.NumberInputListener,
               ListDialog.ListListener,
               NoticeDialog.DialogListener{
    /**
     * Flipped by toggleContDisMod, so an even number of toggles leaves it false. It is saved and
     * broadcast, but onStop neither clears it nor refreshes widgets because of it.
     */
    private boolean contDisModChanged;
    /**
     * Set to true by onBillDateSet and onPrepaidDateSet and never reset in onStop. After the first
     * bill date change, every later onStop of this instance refreshes the widgets.
     */
    boolean ebdcChanged;
    /**
     * Package-visible so that code outside this class can set them. They are cleared in onStop
     * right after being broadcast, so each change is reported once.
     */
    boolean callSettingsChanged,          smsSettingsChanged,
            dataSettingsChanged;
    /**
     * Pending interstitial. It is loaded only while null and cleared in onAction once it has
     * actually been shown.
     */
    AdLoader.AdHandle adHandle;
    
    /**
     * Kept so onDestroy can unregister the receiver from the same manager it was registered with.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Called when the activity is first created. Initializes the tabs, the pager and the broadcast receiver.
     *
     * @param savedInstanceState If the activity is being re-initialized after	previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_plan_config);

        // Restores the flags so changes made before recreation still reach the next "a_setcha"
        // broadcast. The keys match those written in onSaveInstanceState and onStop.
        if(savedInstanceState != null) {
            callSettingsChanged = savedInstanceState.getBoolean("extra_call_settings_changed");
            smsSettingsChanged  = savedInstanceState.getBoolean("extra_sms_settings_changed");
            dataSettingsChanged = savedInstanceState.getBoolean("extra_data_settings_changed");
            ebdcChanged = savedInstanceState.getBoolean("ebdc");
            contDisModChanged = savedInstanceState.getBoolean("e_contdismodcha");
        }
        //whether the ESP dialog has to be shown
        final boolean showEspDialog = getIntent().getBooleanExtra("espdialog", false);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pagerConfig);
        pagerAdapter = new PlanPagerAdapter(this);
        // Set before setAdapter so the adapter has the flag when it builds its first fragments.
        pagerAdapter.showEspDialog = showEspDialog;
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // With no "et" extra the pager opens on position 1, the position every callback below
        // treats as GeneralFragment.
        int startTabIndex = getIntent().getIntExtra("et", 1);
        viewPager.setCurrentItem(startTabIndex);

        // Getting the action bar twice is harmless; zero elevation removes its shadow above the
        // tab row.
        if (getSupportActionBar() != null) getSupportActionBar().setElevation(0.0F);
        // Anonymous receiver reading the activity's adHandle and paused fields. It is only
        // registered with the local broadcast manager, so only in-app broadcasts of the two
        // actions reach it.
        planReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent != null) {
                    String action = intent.getAction();
                    if(action != null) {
                        if      (action.contentEquals("a_show_plans")) {
                            // The null check stops repeated "a_show_plans" broadcasts from loading
                            // a second interstitial while one is still pending.
                            if(adHandle == null) adHandle = AdLoader.loadInterstitial(ActPlanConfig.this, R.string.InterstitalSelectPlan);
                        }
                        else if (action.contentEquals("a_plan_imported")){
                            String msg = intent.getStringExtra(Intent.EXTRA_TEXT);
                            // isPaidUser is called with false as its second argument. Paid users
                            // only get a short toast with the message, and no notice or ad.
                            if(CallTimerProApp.isPaidUser(context, false)) {Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();}
                            else {
                                // The notice is shown only while paused is false, so an import
                                // reported while the activity is in the background gives no dialog
                                // and no toast. Its positive button carries
                                // action_show_dialog_before_interstitial_ad, which shows the
                                // interstitial in onAction.
                                if(!paused) {
                                    NoticeDialog d = NoticeDialog.newInstance(intent.getStringExtra(Intent.EXTRA_TITLE), msg, getString(R.string.Accept), null, R.id.action_show_dialog_before_interstitial_ad, false);
                                    d.setup(); d.show(getSupportFragmentManager(), "Dialog" + action);
                                }
                            }
                        }
                    }
                }
            }
        };
	
	    // Two actions are listed: one for plan listing and one for plan import.
	    IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("a_show_plans");
        intentFilter.addAction("a_plan_imported");
        // Registered in onCreate and unregistered in onDestroy, so the receiver also runs while
        // the activity is stopped. That is why onReceive checks paused before showing a dialog.
        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(planReceiver, intentFilter);
        //ad
        CallUtils.loadBanner(this, R.id.rlActPlanConfig, viewPager,
	        R.string.BannerPlanSettings);
        
    }
    
    private BroadcastReceiver planReceiver;

    /**
     * Writes the same keys that onCreate reads back and onStop puts on the broadcast intent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_call_settings_changed", callSettingsChanged);
        outState.putBoolean("extra_sms_settings_changed", smsSettingsChanged);
        outState.putBoolean("extra_data_settings_changed", dataSettingsChanged);
        outState.putBoolean("ebdc", ebdcChanged);
        outState.putBoolean("e_contdismodcha", contDisModChanged);
    }

    /**
     * On started activity analytics
     */
    @Override
    public void onStart() {
         // Runs on every start, including a return from the background, so one screen visit can
         // send several events.
         super.onStart();
        CallUtils.sendAnalyticsEvent("Configuraci\u00f3n de plan", null);
    }

    /**
     * Starts true and turns false only in onResumeFragments. A broadcast that arrives before the
     * fragments resume therefore shows no notice.
     */
    public boolean paused = true;

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * The flag is cleared here rather than in onResume, so it only becomes false once the
     * fragments are resumed and the support fragment manager can show the notice dialog.
     */
    @Override
    public final void onResumeFragments() {
        super.onResumeFragments();
        paused = false;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Widgets are refreshed only if a bill date, call, SMS or data change was recorded. A
        // contDisMod change alone does not trigger a refresh.
        if(ebdcChanged || callSettingsChanged || smsSettingsChanged || dataSettingsChanged) WidgetProviderBase.updateWidgets(this);
        // Sent on every stop, even when every flag is false, so receivers must check the extras.
        final Intent intent = new Intent("a_setcha");
        intent.putExtra("extra_call_settings_changed", callSettingsChanged);
        intent.putExtra("extra_sms_settings_changed", smsSettingsChanged);
        intent.putExtra("extra_data_settings_changed", dataSettingsChanged);
        intent.putExtra("ebdc", ebdcChanged);
        intent.putExtra("e_contdismodcha", contDisModChanged);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Only these three flags are reset. ebdcChanged and contDisModChanged keep their values
        // for later stops.
        callSettingsChanged = dataSettingsChanged = smsSettingsChanged = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Without it the receiver would outlive the
        // activity and keep a reference to it.
        localBroadcastManager.unregisterReceiver(planReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.
                Intent parentActivityIntent = androidx.core.app.NavUtils
                        .getParentActivityIntent(this);
                // Tells the parent activity which tab to open, here tab index 1.
                parentActivityIntent.putExtra("ext_tab", 1);
                if (androidx.core.app.NavUtils.shouldUpRecreateTask(this,
                        parentActivityIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(parentActivityIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                } else if (isTaskRoot()) {
                    // Nothing below this activity in the task, so start the parent and close this one.
                    startActivity(parentActivityIntent);
                    // finish is needed because startActivity alone would leave this activity on
                    // top of the new parent.
                    finish();
                } else {
                    // This activity is part of this app's task, 
                    // so simply navigate up to the logical parent activity.
                    androidx.core.app.NavUtils.navigateUpTo(this,
                            parentActivityIntent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Toggles instead of setting, so turning the setting on and back off reports no change.
     */
    final void toggleContDisMod() {
        contDisModChanged = !contDisModChanged;
    }

    /**
     * Picks the target fragment by actionId. Each cast assumes the fragment type at that pager
     * position. If the fragment has not been created, the choice is dropped silently.
     */
    @Override
    public final void onListDialogItemClick(final int actionId, final int id) {
        if (actionId == R.id.action_select_usage_order || actionId == R.id.action_set_main_tab) {
            final GeneralFragment fragment = (GeneralFragment) pagerAdapter.getFragment(1);
            if(fragment != null) fragment.onListItemSelected(actionId, id);
        } else if(actionId == R.id.action_select_round_call_mode) {
            final RoundCallFragment fragment = (RoundCallFragment) pagerAdapter.getFragment(2);
            if(fragment != null) fragment.onRoundCallModeSelected(id);
        } else if(actionId == R.id.action_select_input_method) {
            final InputMethodFragment fragment = (InputMethodFragment) pagerAdapter.getFragment(3);
            if(fragment != null) fragment.onInputMethodSelected(id);
        } else if(actionId == R.id.action_select_hangup_mode || actionId == R.id.action_select_free_numbers_display_mode) {
            final HangupFragment fragment = (HangupFragment) pagerAdapter.getFragment(0);
            if(fragment != null) fragment.onListItemSelected(actionId, id);
        }
    }

    private PlanPagerAdapter pagerAdapter;

    @Override
    public final void onDaySelected(int id) {
        final HangupFragment fragment = (HangupFragment) pagerAdapter.getFragment(0);
        if(fragment != null) fragment.onChoiceMade(id);
    }

	@Override
	public final void onTimeSet(final int id, final int hour, final int minute) {
        // The id is ignored. The time goes to whichever ListDialog is showing among the general
        // fragment's children, and nothing happens if none is found.
        final ListDialog listDialog = (ListDialog)findChildFragment(ListDialog.TAG);
        if(listDialog != null) listDialog.setTime(hour, minute);
	}

	@Override
	public final void onDateSet(final int id, final int year, final int monthOfYear,
			final int dayOfMonth) {
        // Looked up as a ListDialog but held as a DialogBase, which is enough to call setDate.
        final DialogBase dateDialog = (ListDialog)findChildFragment(ListDialog.TAG);
        if(dateDialog != null) dateDialog.setDate(year, monthOfYear, dayOfMonth);
	}

	@Override
	public final void onValuePicked(final int id, final int viewId,
			final float number) {
		// Value pickers always report to the hangup fragment at position 0, passing on both the
		// dialog id and the view id.
		final HangupFragment fragment = (HangupFragment) pagerAdapter.getFragment(0);
		if(fragment != null) fragment.onNumberSet(id, viewId, number);
	}


	public final void onDialogClosed() {
		// Only the hangup fragment is told that a dialog closed.
		final HangupFragment fragment = (HangupFragment) pagerAdapter.getFragment(0);
		if(fragment != null) fragment.onDialogClosed();
	}


	@Override
	public final void onAreaCodeEntered(final int actionId,
			final String text,
			final InputDialog dialog) {
		// Text input is routed by actionId. Only the save-log-period case is handled here; the
		// other cases are handed to the owning fragment together with the dialog, which then
		// closes it.
		if (actionId == R.id.action_set_periodic_notifications || actionId == R.id.action_set_charging_block) {
			final RoundCallFragment fragment = (RoundCallFragment) pagerAdapter.getFragment(2);
			if(fragment != null) fragment.onTextEntered(actionId, text, dialog);
		} else if (actionId == R.id.action_set_bill_date) {
			final BillDateFragment fragment = (BillDateFragment) findChildFragment("BillDateFragment");
			if(fragment != null) fragment.onTextEntered(actionId, text, dialog);
		} else if (actionId == R.id.action_set_save_log_period) {
			final GeneralFragment fragment = (GeneralFragment) pagerAdapter.getFragment(1);
			if(fragment != null) {
				// Empty text skips saving but still refreshes and closes. For example, "30" stores
				// 30 under "sp_save_plan_logs". "0" or "-5" shows a toast and returns, leaving the
				// dialog open for another try.
				if(text.length() > 0) {
					final int savePeriod = Integer.parseInt(text);
					if(savePeriod <= 0){
						Toast.makeText(fragment.getActivity(), R.string.InvalidValueEqualZero, Toast.LENGTH_SHORT).show();
						return;
					}
					CallUtils.applyChanges(fragment.prefs.edit().putInt("sp_save_plan_logs", savePeriod));
				}
				fragment.updateViews();
				// Closed only after the preference is applied and the views are refreshed, so the
				// screen already shows the new period.
				dialog.close(false);
			}
		}
		else if(actionId == R.id.action_enable_call_identifier || actionId == R.id.action_start_portabilidad_act){
			final GeneralFragment fragment = (GeneralFragment) pagerAdapter.getFragment(1);
			if(fragment != null)
				fragment.onTextEntered(actionId, text, dialog);
		}
		else if (actionId == R.id.action_set_data_bill_date) {
			final DataBillFragment fragment = (DataBillFragment) pagerAdapter.getFragment(4);
			if(fragment != null) fragment.onTextEntered(actionId, text, dialog);
		}
	}

	@Override
	public final void onAction(int actionId) {
		// Positive buttons of notice dialogs arrive here, keyed by the action id the dialog was
		// created with.
		if(actionId == R.id.action_change_to_plan_modo) {
            final BillDateFragment fragment = (BillDateFragment) findChildFragment("BillDateFragment");
            if(fragment != null) fragment.onPositiveClick(actionId);
        }
		else if(actionId == R.id.action_change_to_prepaid_modo) {
            final PrepaidDateFragment fragment = (PrepaidDateFragment) findChildFragment("PrepaidDateFragment");
            if(fragment != null && actionId == R.id.action_change_to_prepaid_modo) {
                // Accepting the prepaid notice shown in onPrepaidValueSet saves the pending value.
                // It also sends a screen-view hit with custom dimension 6 set to "Prepago".
                fragment.savePrepaidValue();
                final com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder hitBuilder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
                hitBuilder.setCustomDimension(6, "Prepago");
                CallTimerProApp.getTracker().send(hitBuilder.build());
            }
        }
		else if(actionId == R.id.action_download_ctp_pro_plan_pro) {
            // The template from buildStoreUrlTemplate is passed through String.format with
            // Locale.US and then opened as a view intent.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US,
                        CallUtils.buildStoreUrlTemplate("com.MelviRex.CallTimerPro", getPackageName(), "plan_pro")))));
		}
		else if(actionId == R.id.action_show_dialog_before_interstitial_ad) {
			// The handle is cleared only if the ad was shown. An ad that is not ready yet stays
			// pending and is tried again at the next import notice.
			if(adHandle != null) { adHandle.show(); if(adHandle.wasShown()) adHandle = null; }
		}
        else if(actionId == R.id.addFreeNumbers) {
            final HangupFragment fragment = (HangupFragment) pagerAdapter.getFragment(0);
            if(fragment != null) fragment.onPositiveClick(actionId);
        }
	}

	@Override
	public final void onCancel(int actionId) {
		// Negative buttons reverse what the matching positive action would have done.
		if(actionId == R.id.action_change_to_plan_modo) {
            final BillDateFragment fragment = (BillDateFragment) findChildFragment("BillDateFragment");
            if(fragment != null) fragment.onNegativeClick(actionId);
        }
		else if(actionId == R.id.action_change_to_prepaid_modo) {
            final PrepaidDateFragment fragment = (PrepaidDateFragment) findChildFragment("PrepaidDateFragment");
            if(fragment != null && actionId == R.id.action_change_to_prepaid_modo) {
                // Resets the mode selector to 0 and the pending value to 0, undoing what
                // onPrepaidValueSet stored before asking for confirmation.
                fragment.modeSelector.setValue(0L);
                fragment.prepaidValue = 0L;
            }
        }
	}
	

	@Override
	public final void onPrepaidDateSet() {
		// Refreshes the prepaid views, then marks the bill date flag on the activity reached
		// through generalFragment.activity. The flag is set even when the prepaid fragment is
		// missing.
		final GeneralFragment generalFragment = (GeneralFragment) pagerAdapter.getFragment(1);
		if(generalFragment != null) {
			final PrepaidDateFragment prepaidFragment = (PrepaidDateFragment) generalFragment.getChildFragmentManager().findFragmentByTag("PrepaidDateFragment");
			if(prepaidFragment != null) {
				prepaidFragment.updateViews();
			}
			generalFragment.activity.ebdcChanged = true;
		}
	}
	
	@Override
	public final void onPrepaidValueSet(long value) {
        // The value is stored first, so that either branch saves it. With the selector at 1, a
        // confirmation notice is shown; Accept comes back through onAction and saves the value,
        // Cancel comes back through onCancel and clears it. Any other selector value saves at
        // once.
        final PrepaidDateFragment fragment = (PrepaidDateFragment) findChildFragment("PrepaidDateFragment");
        if(fragment != null) {
            fragment.prepaidValue = value;
            if(fragment.modeSelector.getValue() == 1) { //Change to prepaid mode
                NoticeDialog d = NoticeDialog.newInstance(
                        fragment.getString(R.string.Prepaid),
                        fragment.getString(R.string.PrepaidModeDialogContent),
                        fragment.getString(R.string.Accept),
                        fragment.getString(R.string.Cancel),
                        R.id.action_change_to_prepaid_modo, false);
                d.setup();
                // Shown through the prepaid fragment's parent manager, so it sits among the
                // general fragment's children where findChildFragment can reach it.
                d.show(fragment.getParentFragmentManager(), "TextDialog");
            }
            else {
                fragment.savePrepaidValue();
            }
        }
	}

	/**
	 * Looks the tag up only among the children of the fragment at position 1. It returns null if
	 * that fragment does not exist yet or holds no such tag.
	 */
	private Fragment findChildFragment(String tag) {
		final Fragment generalFragment = pagerAdapter.getFragment(1);
		return generalFragment != null ? generalFragment.getChildFragmentManager().findFragmentByTag(tag) : null;
	}
	
	public final void onNeutralClick(int actionId) {
		// Neutral buttons are always handed to the general fragment.
		final GeneralFragment fragment = (GeneralFragment) pagerAdapter.getFragment(1);
		if (fragment != null)
			fragment.onNeutralClick(actionId);
	}
    
	@Override
	public final void onBillDateSet() {
		// Mirror of onPrepaidDateSet for bill dates: refreshes the bill date views if present and
		// always marks the bill date flag when the general fragment exists.
		final GeneralFragment generalFragment = (GeneralFragment) pagerAdapter.getFragment(1);
		if(generalFragment != null) {
			final BillDateFragment billDateFragment = (BillDateFragment) generalFragment.getChildFragmentManager().findFragmentByTag("BillDateFragment");
			if(billDateFragment != null) {
				billDateFragment.updateViews();
			}
			generalFragment.activity.ebdcChanged = true;
		}
	}
}
