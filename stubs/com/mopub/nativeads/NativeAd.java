// Stand-in for a loaded MoPub native ad (discontinued ad service). The stand-in request never
// loads one, so nothing creates it; it keeps only the listener the code sets.
package com.mopub.nativeads;

import android.view.View;

public class NativeAd {

    private MoPubNativeEventListener eventListener;

    private NativeAd() {
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.eventListener = listener;
    }

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }
}
