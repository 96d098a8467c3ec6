// Stand-in for the Google Mobile Ads SDK: no ad network here; nothing ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    /** Test-only: when true, later loadAd calls fill (a simulated ad) instead of failing with no fill. */
    public static volatile boolean testFill;

    private MobileAds() {
    }

    /**
     * Does nothing here, whereas the real call starts the ads SDK.
     */
    public static void initialize(Context context, String appId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
