/*
 * Hosts the setup wizard in one fragment container and moves it through three steps:
 * IntroFragment, PermissionsFragment and WizardFragment. The intent extras "kfragtag",
 * "kaskpermissionsonly" and "kdisskip" choose the first fragment, and "kdisskip" is forwarded to
 * each WizardFragment. Fragments advance by calling showStep through the StepNavigator interface.
 * Callbacks from plan configuration, area code input and notice dialogs are forwarded to the
 * fragment tagged "FragWizard" when it exists. An exit interstitial is loaded at creation and
 * shown when the wizard finishes.
 */
package com.MelviRex.CallTimerProLib.Wizard;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.MelviRex.CallTimerProLib.dialogs.InputDialog;
import com.MelviRex.CallTimerProLib.dialogs.NoticeDialog;
import com.MelviRex.CallTimerProLib.PlanConfig.PlanConfigurator;
import com.MelviRex.CallTimerProLib.Utils.AdLoader;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.gary.NoTePases.R;

public class ActWizard extends FragmentActivity 
implements PlanConfigurator.Listener, StepNavigator, InputDialog.NumberInputListener,
NoticeDialog.DialogListener {

	private AdLoader.AdHandle exitInterstitial;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_wizard);
		
		String fragmentTag = getIntent().getStringExtra("kfragtag");
		// With no tag in the intent, the intro is the default first step.
		if(fragmentTag == null) fragmentTag = "FragIntro";	
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The permissions-only flag overrides any tag except "FragWizard". Example: "FragIntro"
		// with kaskpermissionsonly true becomes PermissionsFragment.TAG, so the lookup below
		// searches for the permissions tag; with "FragWizard" the flag is ignored.
		if(!fragmentTag.contentEquals("FragWizard") && getIntent().getBooleanExtra("kaskpermissionsonly", false))
			fragmentTag = PermissionsFragment.TAG;
		// If activity is recreated after a rotation, fragment already exists
		if(fragmentManager.findFragmentByTag(fragmentTag) == null){
			Fragment fragment = null;
			// Create wizard fragment
			if(fragmentTag.contentEquals("FragWizard")) {
				fragment = new WizardFragment();
				Bundle b = new Bundle();
				b.putBoolean("kdisskip", getIntent().getBooleanExtra("kdisskip", false));
				fragment.setArguments(b);
			} else{
				// Firts step, either intro or ask permissions
				if(getIntent().getBooleanExtra("kaskpermissionsonly", false)) {
					fragment = new PermissionsFragment();
					fragmentTag = PermissionsFragment.TAG;
				} else fragment = new IntroFragment();
			}
			// The first fragment is added without a back stack entry, so Back from it leaves the
			// activity.
			fragmentManager.beginTransaction().add(R.id.flFragmentHolder, fragment, fragmentTag).commit();
		}
		
		CallUtils.loadBanner(this, R.id.actWizard, findViewById(R.id.flFragmentHolder), R.string.BannerWizard);

		// Create interstitials
		exitInterstitial = AdLoader.loadInterstitial(this, R.string.InterstitalExitWizard);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		CallUtils.sendAnalyticsEvent("Wizard", null);
	}

	@Override
	public void onBackPressed(){
		// The exit event carries the plan's log name when the wizard step is present; otherwise it
		// carries "Intro", which includes the case where the permissions step is showing.
		Fragment wizard = findFragment("FragWizard");
		if(wizard != null){
			CallUtils.logEvent("Wizard", "Salir", 
					((WizardFragment)wizard).state.plan.getLogName());
		} else CallUtils.logEvent("Wizard", "Salir", "Intro");
		
		super.onBackPressed();
	}

	@Override
	public final void onPlanConfigDone() {
		// The activity is the listener the callers see, so it hands the callback to the wizard
		// fragment; with no wizard fragment the call is dropped.
		Fragment wizard = findFragment("FragWizard");
		if(wizard != null){
			((PlanConfigurator.Listener)wizard).onPlanConfigDone();
		}
	}
	
	@Override
	public final void onAreaCodeEntered(int id, String tel, InputDialog launcher){
		Fragment wizard = findFragment("FragWizard");
		if(wizard != null){
			((InputDialog.NumberInputListener)wizard).onAreaCodeEntered(id, tel, launcher);
		}
	}

	// Wizard dialogs
	@Override
	public final void onAction(int dialogId) {
		// Only the three wizard dialog actions are forwarded; other dialog ids are dropped here.
		if(dialogId == R.id.action_confirm_user_has_free_numbers
				|| dialogId == R.id.action_change_to_plan_modo
				|| dialogId == R.id.action_confirm_user_has_plan) {
			Fragment wizard = findFragment("FragWizard");
			if(wizard != null){
				((NoticeDialog.DialogListener)wizard).onAction(dialogId);
			}
		}
	}

	@Override
	public final void onCancel(int dialogId) {
		// Mirrors onAction for the same three dialog ids.
		if(dialogId == R.id.action_confirm_user_has_free_numbers
				|| dialogId == R.id.action_change_to_plan_modo
				|| dialogId == R.id.action_confirm_user_has_plan) {
			Fragment wizard = findFragment("FragWizard");
			if(wizard != null){
				((NoticeDialog.DialogListener)wizard).onCancel(dialogId);
			}
		}
	}
	
	/**
	 * Moves on from the given step:
	 * 	- IntroFragment -> WizardFragment if we have permissions, else PermissionsFragment
	 * 	- PermissionsFragment -> WizardFragment, unless we're only asking permissions
	 *  - otherwise ActWizard exits
	 */
	@Override
	public final void showStep(String nextStep) {
		if(nextStep.contentEquals("FragIntro")){
			if(hasRequiredPermissions()){
				Fragment wizard = new WizardFragment();
				Bundle b = new Bundle();
				b.putBoolean("kdisskip", getIntent().getBooleanExtra("kdisskip", false));
				wizard.setArguments(b);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.flFragmentHolder, wizard, "FragWizard");
				// The back stack entry lets Back return from the wizard to the intro.
				transaction.addToBackStack(null);
				transaction.commit();
			} else{
				Fragment perm = new PermissionsFragment();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.flFragmentHolder, perm, PermissionsFragment.TAG);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		} else if(nextStep.contentEquals(PermissionsFragment.TAG)
				&& !getIntent().getBooleanExtra("kaskpermissionsonly", false)) {
			Fragment wizard = new WizardFragment();
			Bundle b = new Bundle();
			b.putBoolean("kdisskip", getIntent().getBooleanExtra("kdisskip", false));
			wizard.setArguments(b);
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Popping first removes the permissions entry, so after the replace Back goes from the
			// wizard to the intro rather than to the permissions step.
			fragmentManager.popBackStack();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.flFragmentHolder, wizard, "FragWizard");
			transaction.addToBackStack(null);
			transaction.commit();
		} else {
			// RESULT_OK is set only when every required permission is granted; otherwise the
			// result stays at the activity's default.
			if(hasRequiredPermissions())
				setResult(Activity.RESULT_OK);
			finish();
			// The interstitial is shown after finish has been called on the activity.
			exitInterstitial.show();
		}
	}
	
	/**
	 * READ_CONTACTS, CALL_PHONE, READ_CALL_LOG and READ_SMS must all be granted. If any one is
	 * missing, the intro leads to the permissions step instead of the wizard.
	 */
	private boolean hasRequiredPermissions(){
		boolean contacts = 
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
		// CALL_PHONE and READ_CALL_LOG together form the phone check; both must be granted.
		boolean phone = 
				ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)  == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
		boolean sms = 
				ContextCompat.checkSelfPermission(this,	Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
		return contacts && phone && sms;
	}
	
	private Fragment findFragment(String tag){
		FragmentManager fragmentManager = getSupportFragmentManager();
		return fragmentManager.findFragmentByTag(tag);
	}
}
