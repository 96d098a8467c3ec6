// Stand-in for the Google Mobile Ads SDK's rewarded video: no ad network here, so a load fails with no fill
// (posted on the main looper) and isLoaded stays false, unless a test set MobileAds.testFill.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public final class RewardedVideoAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener rewardedVideoAdListener;
    private boolean loaded;

    public RewardedVideoAd() {
    }

    public RewardedVideoAdListener getRewardedVideoAdListener() {
        return rewardedVideoAdListener;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        rewardedVideoAdListener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Ignores the ad unit id and request; testFill alone decides the outcome, read at call time
     * and reported later on the main looper.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        final boolean fill = MobileAds.testFill;
        main.post(() -> {
            loaded = fill;
            RewardedVideoAdListener l = rewardedVideoAdListener;
            if (l == null) return;
            if (fill) l.onRewardedVideoAdLoaded();
            else l.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    /** Plays a loaded video once, watched to the end, on the main looper. Without one, does nothing. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(() -> {
            RewardedVideoAdListener l = rewardedVideoAdListener;
            if (l == null) return;
            l.onRewardedVideoAdOpened();
            l.onRewardedVideoStarted();
            l.onRewardedVideoCompleted();
            l.onRewarded(new RewardItem() { });
            l.onRewardedVideoAdClosed();
        });
    }

    /**
     * Empty here, unlike the real SDK, which pauses the ad.
     */
    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
        rewardedVideoAdListener = null;
        loaded = false;
    }
}
