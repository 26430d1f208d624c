/*
 * Stand-in for AdMob's AdView (com.google.android.gms.ads), which this project does not bundle: ad
 * services are not rebuilt. A banner view that never has an ad: it stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
    }
}
