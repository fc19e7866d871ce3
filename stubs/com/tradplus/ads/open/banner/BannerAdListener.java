// Stand-in for TradPlus (not served): the events of one banner.
package com.tradplus.ads.open.banner;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

public abstract class BannerAdListener {
    public void onAdLoaded(TPAdInfo adInfo) {
    }

    public void onBannerRefreshed() {
    }

    public void onAdLoadFailed(TPAdError adError) {
    }

    public void onAdImpression(TPAdInfo adInfo) {
    }

    public void onAdClicked(TPAdInfo adInfo) {
    }

    public void onAdClosed(TPAdInfo adInfo) {
    }

    public void onAdShowFailed(TPAdError adError, TPAdInfo adInfo) {
    }
}
