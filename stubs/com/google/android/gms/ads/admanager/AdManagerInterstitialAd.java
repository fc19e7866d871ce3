// Stand-in for Google Mobile Ads (public API not served): an Ad Manager interstitial.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdService;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AdManagerInterstitialAd extends InterstitialAd {
    /**
     * Unlike the real load, this ignores the request.
     */
    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback callback) {
        AdService.load(adUnitId, new AdManagerInterstitialAd(), callback);
    }
}
