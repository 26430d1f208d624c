/*
 * Stand-in for AdMob's AdListener (com.google.android.gms.ads), which this project does not
 * bundle: ad services are not rebuilt. Only the callbacks the app overrides; all do nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
