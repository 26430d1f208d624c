package com.MelviRex.CallTimerProLib.Utils;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
 * The free edition's ads on the older screens: interstitials through the AdMob stand-in and
 * banners through the MoPub stand-in, neither of which ever has an ad. The paid edition loads
 * none.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** An interstitial being loaded for the ad unit named by the string resource; null in the paid edition. */
    public static AdHandle loadInterstitial(Activity activity, int adUnitRes) {
        if (!CallUtils.isFreeVersion(activity)) {
            return null;
        }
        final AdHandle handle = new AdHandle(new InterstitialAd(activity));
        handle.ad.setAdUnitId(activity.getString(adUnitRes));
        handle.ad.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                handle.shown = true;
            }
        });
        handle.ad.loadAd(new AdRequest.Builder().build());
        return handle;
    }

    /** A banner at the end of the container view; it is taken away again when no ad comes. */
    public static void loadBanner(Activity activity, int containerId, int adUnitRes) {
        if (!CallUtils.isFreeVersion(activity)) {
            return;
        }
        final ViewGroup container = (ViewGroup) activity.findViewById(containerId);
        MoPubView banner = new MoPubView(activity, null);
        banner.setAdUnitId(activity.getString(adUnitRes));
        banner.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                container.removeView(banner);
                banner.destroy();
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
            }
        });
        container.addView(banner);
        banner.loadAd();
    }

    public static final class AdHandle {
        final InterstitialAd ad;
        boolean shown;

        AdHandle(InterstitialAd ad) {
            this.ad = ad;
        }

        /** Shows the interstitial if one came. */
        public void show() {
            if (ad.isLoaded()) {
                ad.show();
            }
        }

        public boolean wasShown() {
            return shown;
        }
    }
}
