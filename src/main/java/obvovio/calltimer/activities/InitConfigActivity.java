/*
 * Runs first-time setup as a pager of fragments whose position changes only through onAllowed and
 * the back key. onCreate always adds the plan-config page, then at most one permission page,
 * chosen by premium status and by which permissions are still missing. When the last page reports
 * done, a user who is not ad-free may first see an interstitial that was loaded after SDK
 * initialization. MainActivity is then started either directly or from the interstitial's dismiss
 * callback. The pause, resume, stop and destroy callbacks forward to the ad SDK only when ads are
 * enabled.
 */
package obvovio.calltimer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.MelviRex.CallTimerProLib.opt.NonSwipeableViewPager;
import com.gary.NoTePases.R;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;

import obvovio.calltimer.AdFreeChecker;
import obvovio.calltimer.CallScreeningChecker;
import obvovio.calltimer.PermissionChecker;
import obvovio.calltimer.fragments.PermissionsFragment;
import obvovio.calltimer.fragments.PermissionsFragment2;
import obvovio.calltimer.fragments.PlanConfigFragment;
import obvovio.calltimer.listeners.ActionCallback;

public class InitConfigActivity extends AppCompatActivity implements ActionCallback {


    /**
     * The current item of this pager tells onAllowed and onBackPressed which page is shown.
     */
    private NonSwipeableViewPager viewPager;
    /**
     * Built in onCreate with one or two pages; its count decides when onAllowed leaves onboarding.
     */
    private OnboardingPagerAdapter pagerAdapter;

    /**
     * Created only when the user is not ad-free and stays null otherwise, which is why onAllowed
     * checks it for null.
     */
    private MoPubInterstitial interstitialAd;
    /**
     * Set by onInterstitialShown so that a later onAllowed on the last page goes straight to the
     * main screen instead of showing the ad again.
     */
    boolean interstitialShown;

    private void startMainActivity(){
        Intent intent = new Intent(InitConfigActivity.this,MainActivity.class);

        // NEW_TASK together with CLEAR_TASK removes the onboarding screens from the task, so Back
        // in MainActivity cannot return here; finish() also ends this instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);

        finish();
    }

    /**
     * Called when a page's step is done. It moves forward one page, and on the last page (index
     * getCount()-1) it leaves onboarding. With two pages, position 0 goes to 1 and position 1 leaves.
     */
    @Override
    public void onAllowed() {
        int position = viewPager.getCurrentItem();

        if(position < pagerAdapter.getCount()-1){
            viewPager.setCurrentItem(++position);
        }else{

            if(!AdFreeChecker.isAdFree()){

                if(interstitialShown){
                    startMainActivity();
                }else{
                    if(interstitialAd != null){
                        // isReady is false while the ad is still loading or after it failed, and
                        // then onboarding does not wait for it.
                        if(interstitialAd.isReady()){
                            // MainActivity is not started here; onInterstitialDismissed starts it
                            // once the user closes the ad.
                            interstitialAd.show();
                        }else{
                            startMainActivity();
                        }
                    }else{
                        startMainActivity();
                    }
                }
            }else{
                startMainActivity();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pages are kept in insertion order. getCount() is their count and getItem(position) returns
     * the page at that index, so positions must stay within 0..getCount()-1. getPageTitle returns
     * null, so pages have no titles.
     */
    public class OnboardingPagerAdapter extends FragmentPagerAdapter {

        /**
         * Pages are kept in the order addFragment was called, and getItem indexes into this list.
         */
        ArrayList<Fragment> fragments;

        public OnboardingPagerAdapter(FragmentManager fragmentMan){
            super(fragmentMan);

            fragments = new ArrayList<>();
        }

        public void addFragment(Fragment fragment){
            fragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        int position = viewPager.getCurrentItem();

        // Back steps one page toward the start; only on the first page does it leave the activity.
        if(position != 0){
            viewPager.setCurrentItem(--position);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The interstitial is created and its listener attached before SDK initialization, but it
        // is loaded only once initialization finishes.
        if (!AdFreeChecker.isAdFree()) {

            interstitialAd = new MoPubInterstitial(this, "YOUR_INTERSTITIAL_AD_UNIT_ID");
            interstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    Log.d("InitConfigActivity", "onInterstitialLoaded: ");
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    Log.d("InitConfigActivity", "onInterstitialFailed: code: " + errorCode);
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {
                    interstitialShown = true;
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                    // Closing the ad continues the flow that onAllowed paused on the last page.
                    startMainActivity();
                }
            });


            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_INTERSTITIAL_AD_UNIT_ID").build();

            MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    Log.d("InitConfigActivity", "MOPUB INITIALIZED");

                    // interstitialAd is already assigned when this callback runs, because it is
                    // created before initializeSdk is called.
                    interstitialAd.load();
                }
            });
        }

        setContentView(R.layout.activity_config);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Onboarding shows no up arrow; leaving happens only through the pages or the back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);

        pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());

        // The plan page is always position 0, so Back from a permission page returns to it.
        pagerAdapter.addFragment(PlanConfigFragment.newInstance(true));

        // Non-premium users need phone permission and usage access; premium users need
        // default-dialer status, overlay and contacts permissions. If everything is already
        // granted, the pager has one page and the first onAllowed leaves onboarding.
        if(!AdFreeChecker.isPremium()){

            if(!PermissionChecker.hasPhonePermission(this) || !PermissionChecker.hasUsageAccess(this)){
                pagerAdapter.addFragment(PermissionsFragment.newInstance());
            }
        }else{

            if(!CallScreeningChecker.isDefaultDialer(this) || !CallScreeningChecker.hasOverlayPermission(this) || !CallScreeningChecker.hasContactsPermission(this)){
                 pagerAdapter.addFragment(PermissionsFragment2.newInstance());
            }
        }

        viewPager.setAdapter(pagerAdapter);
    }
    @Override
    protected void onDestroy() {

        if(!AdFreeChecker.isAdFree()){
            // interstitialAd exists only under this same ad-free check from onCreate.
            interstitialAd.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(!AdFreeChecker.isAdFree()){
            MoPub.onPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(!AdFreeChecker.isAdFree()){
            MoPub.onResume(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(!AdFreeChecker.isAdFree()){
            MoPub.onStop(this);
        }
    }
}
