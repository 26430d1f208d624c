package com.MelviRex.CallTimerProLib.Utils.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads the free edition's after-call interstitial (through the ad stand-in, which brings none).
 */
public final class CallAdsLoader {

    private static final CallAdsLoader INSTANCE = new CallAdsLoader();

    private InterstitialAd interstitialAd;

    public static CallAdsLoader getInstance() {
        return INSTANCE;
    }

    public void load(Context context, AdListener listener) {
        interstitialAd = new InterstitialAd(context.getApplicationContext());
        if (listener != null) {
            interstitialAd.setAdListener(listener);
        }
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
