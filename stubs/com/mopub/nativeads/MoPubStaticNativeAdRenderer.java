// Stand-in for the MoPub SDK's native ad renderer (discontinued ad service): it holds the view
// binder; with no ad there is nothing to render.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {

    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
