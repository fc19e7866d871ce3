/*
 * Adds slots to a waterfall entry for the interstitial it loaded, one for each SDK's ad type; both
 * are null after construction.
 */
package com.zaltevel.ads.mediation.googleads.library;

import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * A waterfall entry with the interstitial it loaded, from AdMob or from Ad Manager.
 */
class InterstitialAdsInfo extends AdsInfo {
    InterstitialAd mAdmobInterstitialAd;
    AdManagerInterstitialAd mAdManagerInterstitialAd;

    InterstitialAdsInfo(String adUnitId, String network, double ecpm) {
        super(adUnitId, network, ecpm);
    }
}
