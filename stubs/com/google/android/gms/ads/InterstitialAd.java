// Stand-in for the Google Mobile Ads SDK's interstitial: no ad network here, so a load fails with no fill
// (posted on the main looper) and isLoaded stays false, unless a test set MobileAds.testFill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        final boolean fill = MobileAds.testFill;
        main.post(() -> {
            loaded = fill;
            if (adListener == null) return;
            if (fill) adListener.onAdLoaded();
            else adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    /** Shows a loaded ad once: it opens and closes on the main looper. Without one, does nothing. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(() -> {
            if (adListener == null) return;
            // Closes right after opening, in the same post, whereas the real SDK calls onAdClosed
            // only when the user dismisses the ad.
            adListener.onAdOpened();
            adListener.onAdClosed();
        });
    }
}
