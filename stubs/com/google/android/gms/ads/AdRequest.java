/*
 * Stand-in for AdMob's AdRequest (com.google.android.gms.ads), which this project does not
 * bundle: ad services are not rebuilt. A request carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    /** No ad was available; the only answer the stand-in gives. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
