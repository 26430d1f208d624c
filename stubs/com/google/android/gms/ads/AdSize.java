/*
 * Stand-in for AdMob's AdSize (com.google.android.gms.ads), which this project does not bundle: ad
 * services are not rebuilt. The size a banner asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public AdSize(int width, int height) {
    }
}
