/*
 * Adds one slot to a waterfall entry for the rewarded ad it loaded; it is null after construction.
 */
package com.zaltevel.ads.mediation.googleads.library;

import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * A waterfall entry with the rewarded ad it loaded.
 */
class RewardedVideoAdsInfo extends AdsInfo {
    RewardedAd mRewardedAd;

    RewardedVideoAdsInfo(String adUnitId, String network, double ecpm) {
        super(adUnitId, network, ecpm);
    }
}
