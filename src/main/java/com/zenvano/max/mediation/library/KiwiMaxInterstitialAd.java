/*
 * Fields are package-private for direct access within the package; only cacheId sits behind
 * accessors, and all start at null or zero.
 */
package com.zenvano.max.mediation.library;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxInterstitialAd;

/**
 * One loaded interstitial in the cache, under its cache id.
 */
class KiwiMaxInterstitialAd
{
    MaxInterstitialAd maxInterstitialAd;
    MaxAd maxAd;
    long cachedAtElapsedMs;
    private long cacheId;

    long getCacheId()
    {
        return cacheId;
    }

    void setCacheId(long cacheId)
    {
        this.cacheId = cacheId;
    }
}
