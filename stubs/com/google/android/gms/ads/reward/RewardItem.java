// Stand-in for the Google Mobile Ads SDK's reward item: what a watched rewarded video hands out.
package com.google.android.gms.ads.reward;

/**
 * Empty here, lacking the real getType and getAmount.
 */
public interface RewardItem {
}
