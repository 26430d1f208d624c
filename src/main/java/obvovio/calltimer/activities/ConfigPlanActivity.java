/*
 * Hosts the plan configuration screen and puts an interstitial ad between confirming the plan and
 * closing. onCreate starts loading the ad and adds a PlanConfigFragment. When onAllowed arrives
 * through ActionCallback, the activity either shows the loaded ad and finishes from the ad
 * listener's onAdClosed, or finishes at once. On either path the caller receives RESULT_OK with an
 * empty intent.
 */
package obvovio.calltimer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.gary.NoTePases.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import obvovio.calltimer.fragments.PlanConfigFragment;
import obvovio.calltimer.listeners.ActionCallback;

public class ConfigPlanActivity extends AppCompatActivity implements ActionCallback {

    private InterstitialAd mInterstitialAd;
    /**
     * Set only by the listener's onAdOpened(). Once true, onAllowed finishes at once.
     */
    boolean adCompleted;

    /**
     * Both the direct path in onAllowed and the ad listener's close callback exit through here, so
     * the caller gets the same RESULT_OK result whichever path ran.
     */
    private void finishWithResult() {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onAllowed() {
        if (adCompleted) {
            finishWithResult();
        } else {
            // When the ad has not loaded yet or failed to load, the user is not made to wait: the
            // activity closes straight away and the ad is dropped.
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                // There is no finish here; the activity stays open until onAdClosed fires.
                mInterstitialAd.show();
            } else {
                finishWithResult();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_plan);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // load interstitial ad
        mInterstitialAd = new InterstitialAd(ConfigPlanActivity.this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("ConfigPlanActivity", "onAdFailedToLoad: " + errorCode);
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
                adCompleted = true;
            }

            @Override
            public void onAdClosed() {
                // Closing the ad is what ends the activity after show() in onAllowed.
                finishWithResult();
            }

            @Override
            public void onAdClicked() {
            }
        });
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the fragment manager restores the existing fragment, so adding another
            // here would stack a duplicate in the container.
            if (savedInstanceState != null) {
                return;
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, PlanConfigFragment.newInstance(false));
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
