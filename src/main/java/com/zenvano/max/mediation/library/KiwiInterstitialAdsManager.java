/*
 * Loads mediation interstitials, caches each loaded ad under a cache id, shows it on request and
 * destroys every shown ad object once its show has ended. requestInterstitialAds reuses a pooled
 * ad object or builds a new one with listeners, optionally after an Amazon bid request. onAdLoaded
 * adds the ad to interstitialAdsList and reports its cache id as cacheTime. A show removes the
 * item from that list and registers a SubmittedShow token keyed by the ad object, so later
 * callbacks carry the token's cache id and request key. Paid, hidden and display-failed events go
 * to finishShow, which destroys the ad once, at once or after a timer on the main looper.
 */
package com.zenvano.max.mediation.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.zenvano.utils.KiwiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * 负责Max SDK插页广告的请求，加载，并管理这些加载成功的广告
 */

public class KiwiInterstitialAdsManager
{
    private static final String TAG = "KiwiAdsInter";
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour. It is both the age after which a cached ad counts
     * as expired and the delay before a hidden but unpaid show is destroyed.
     */
    private static final long CACHE_LIFETIME_MS = 60L * 60L * 1000L;

    private static final KiwiInterstitialAdsManager ourInstance = new KiwiInterstitialAdsManager();
    /**
     * Loaded ads waiting to be shown, across all ad unit ids. Every read and write synchronizes on
     * this list itself. Items leave only through takeCachedAd.
     */
    private final List<KiwiMaxInterstitialAd> interstitialAdsList = new ArrayList<>();
    /**
     * Last cache id handed out. It only grows, so ids stay unique in the process even when two
     * loads land in the same millisecond.
     */
    private long lastCacheId;
    /**
     * Per-unit pool of at most three ad objects whose load failed; requestInterstitialAds reloads
     * these before creating new ones.
     */
    private final HashMap<String, List<MaxInterstitialAd>> maxAdCacheMap = new HashMap<>();
    /**
     * Ad object currently loading per unit id. A later request for the same unit overwrites the
     * entry, so removals use remove(key, value) to leave a newer object in place.
     */
    private final Map<String, MaxInterstitialAd> loadingAdsMap =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * One accepted show and its pending disposal. A show is closed either by
     * being both paid and hidden, or by a display failure before it was hidden.
     * A hidden but unpaid show is disposed by a delayed timer, which is
     * cancelled if the show is closed earlier.
     */
    private static final class SubmittedShow
    {
        /**
         * Cache id and request key copied into every callback JSON for this show.
         */
        final long cacheId;
        final String requestKey;
        /**
         * These flags are read and written only while holding the submittedShows lock.
         */
        boolean paid;
        boolean hidden;
        boolean disposed;
        Runnable pendingDisposal;

        SubmittedShow(long cacheId, String requestKey)
        {
            this.cacheId = cacheId;
            this.requestKey = requestKey;
        }
    }

    /**
     * Show-token registry, keyed by the showing ad object itself (runtime
     * identity). A second show on the same ad is rejected before any SDK call;
     * the token disappears with the ad object.
     */
    private final WeakHashMap<MaxInterstitialAd, SubmittedShow> submittedShows = new WeakHashMap<>();
    /**
     * Delayed disposal timers run on the main thread.
     */
    private final Handler cleanupHandler =
            new Handler(Looper.getMainLooper());

    static KiwiInterstitialAdsManager getInstance()
    {
        return ourInstance;
    }

    /**
     * Reads under the same lock finishShow writes under, so a caller sees a complete token or
     * none.
     */
    private SubmittedShow findShow(MaxInterstitialAd ad)
    {
        synchronized (submittedShows)
        {
            return submittedShows.get(ad);
        }
    }

    private String showJson(MaxInterstitialAd ad, MaxAd maxAd)
    {
        SubmittedShow show = findShow(ad);
        // A callback for an object that was never submitted through
        // tryShowCachedInterstitialWithKey reports cacheTime 0 and no requestKey.
        if (show == null)
        {
            KiwiMaxAdsManager.log(TAG, "Interstitial callback without a submitted show: " + ad.getAdUnitId());
            return KiwiMaxAdsManager.showAdToJson(maxAd, 0L, null);
        }
        return KiwiMaxAdsManager.showAdToJson(maxAd, show.cacheId, show.requestKey);
    }

    /**
     * Internal end events for one show: paid, hidden and failed-to-display.
     */
    private enum EndEvent {HIDDEN, PAID, FAILED}

    /**
     * Records an end event and disposes the show once it is closed: when it is
     * both paid and hidden, or when it failed to display before being hidden.
     * A hidden but unpaid show is disposed by a delayed timer instead.
     * Disposal happens exactly once and always outside the registry lock.
     */
    private void finishShow(MaxInterstitialAd ad, EndEvent event)
    {
        // Order of events decides the path. PAID then HIDDEN: paid is set, HIDDEN finds paid true,
        // schedules no timer and destroys. HIDDEN then PAID: HIDDEN schedules the one-hour timer
        // and returns, PAID finds both flags, cancels the timer and destroys. FAILED after HIDDEN
        // changes nothing.
        synchronized (submittedShows)
        {
            SubmittedShow show = submittedShows.get(ad);
            // No token, or already disposed: every later event is ignored.
            if (show == null || show.disposed)
            {
                return;
            }
            if (event == EndEvent.PAID)
            {
                show.paid = true;
            }
            if (event == EndEvent.HIDDEN)
            {
                // A repeated hidden event is dropped here so it cannot schedule a second timer.
                if (show.hidden)
                {
                    return;
                }
                show.hidden = true;
                if (!show.paid)
                {
                    show.pendingDisposal = () -> {
                        // The timer rechecks disposed under the lock, since a paid or failed event
                        // may have disposed the show after the timer fired.
                        synchronized (submittedShows)
                        {
                            if (show.disposed)
                            {
                                return;
                            }
                            show.disposed = true;
                            show.pendingDisposal = null;
                        }
                        ad.destroy();
                    };
                    cleanupHandler.postDelayed(show.pendingDisposal, CACHE_LIFETIME_MS);
                }
            }

            // The token stays in the map after disposal; only the disposed flag marks it closed,
            // so a second show of the same object is still refused.
            boolean paidEnd = show.hidden && show.paid;
            boolean failedEnd = event == EndEvent.FAILED && !show.hidden;
            if (!paidEnd && !failedEnd)
            {
                return;
            }
            show.disposed = true;
            if (show.pendingDisposal != null)
            {
                cleanupHandler.removeCallbacks(show.pendingDisposal);
                show.pendingDisposal = null;
            }
        }
        // destroy runs after the lock is released so SDK work never happens while other threads
        // wait on the registry.
        ad.destroy();
    }

    public void destroyLoadingInterstitial(String adUnitId)
    {
        // Affects only an object still loading; ads already loaded and cached are untouched.
        MaxInterstitialAd ad = loadingAdsMap.remove(adUnitId);
        if (ad != null)
        {
            ad.destroy();
            KiwiMaxAdsManager.log(TAG, "destroy the loading ad " + adUnitId);
        }
        else
        {
            KiwiMaxAdsManager.log(TAG, "can not find the loading ad " + adUnitId);
        }
    }

    public boolean isInterstitialAdsReady()
    {
        // True if any cached ad of any unit id is younger than one hour; expired items are skipped
        // here but stay in the list.
        synchronized (interstitialAdsList)
        {
            for (KiwiMaxInterstitialAd ad : interstitialAdsList)
            {
                if (!isExpired(ad))
                {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean isExpired(KiwiMaxInterstitialAd ad)
    {
        // elapsedRealtime is monotonic and counts sleep, so clock changes do not affect expiry; an
        // ad exactly one hour old still counts as fresh.
        return SystemClock.elapsedRealtime() - ad.cachedAtElapsedMs > CACHE_LIFETIME_MS;
    }

    /**
     * An item leaves the cache registry before it is shown or destroyed.
     */
    private KiwiMaxInterstitialAd takeCachedAd(String adUnitId, long cacheId)
    {
        synchronized (interstitialAdsList)
        {
            Iterator<KiwiMaxInterstitialAd> it = interstitialAdsList.iterator();
            while (it.hasNext())
            {
                KiwiMaxInterstitialAd ad = it.next();
                // Both the cache id and the unit id must match; the first match is removed.
                if (ad.getCacheId() == cacheId && ad.maxInterstitialAd.getAdUnitId().equals(adUnitId))
                {
                    it.remove();
                    return ad;
                }
            }
            return null;
        }
    }

    public void showInterstitialAds(String adUnitId, long cacheId, String placement, String customData)
    {
        tryShowCachedInterstitial(adUnitId, cacheId, placement, customData);
    }

    /**
     * Shows a cached interstitial and reports whether a show was submitted.
     * An expired cached item is destroyed and consumed.
     */
    boolean tryShowCachedInterstitial(String adUnitId, long cacheId, String placement, String customData)
    {
        return tryShowCachedInterstitialWithKey(adUnitId, cacheId, placement, customData, null);
    }

    boolean tryShowCachedInterstitialWithKey(String adUnitId, long cacheId,
                                             String placement, String customData, String requestKey)
    {
        // The item leaves the list before any check, so an expired or refused item cannot be taken
        // again.
        KiwiMaxInterstitialAd ad = takeCachedAd(adUnitId, cacheId);
        if (ad == null)
        {
            KiwiMaxAdsManager.log(TAG, "showInterstitialAds cache miss: " + adUnitId + " / " + cacheId);
            return false;
        }
        if (isExpired(ad))
        {
            KiwiMaxAdsManager.log(TAG, "showInterstitialAds expired: " + adUnitId + " / " + cacheId);
            // Expired ads are destroyed and reported as not shown.
            ad.maxInterstitialAd.destroy();
            return false;
        }
        // One accepted show per ad object: register the request/cache identity
        // before the SDK call, so callbacks can be mapped back to the request.
        synchronized (submittedShows)
        {
            // Refuses a second show of the same object; the token is never removed while the
            // object is reachable.
            if (submittedShows.containsKey(ad.maxInterstitialAd))
            {
                return false;
            }
            submittedShows.put(ad.maxInterstitialAd, new SubmittedShow(cacheId, requestKey));
        }
        // Returns true once the SDK call is made; display success or failure arrives later through
        // the listener.
        ad.maxInterstitialAd.showAd(placement, customData, KiwiUtils.getActivity());
        return true;
    }

    public void destroyInterstitial(String adUnitId, long cacheId)
    {
        // Unknown ids are a no-op.
        KiwiMaxInterstitialAd ad = takeCachedAd(adUnitId, cacheId);
        if (ad != null)
        {
            ad.maxInterstitialAd.destroy();
        }
    }

    /**
     * Refuses a duplicate, returning null, or appends the ad and returns it with a fresh cache id.
     * The caller keeps ownership of a refused object.
     */
    private KiwiMaxInterstitialAd cacheAdInfo(MaxInterstitialAd maxInterstitialAd, MaxAd maxAd, long cacheTime)
    {
        synchronized (interstitialAdsList)
        {
            String networkName = maxAd.getNetworkName();
            String networkPlacement = maxAd.getNetworkPlacement();

            // For ironSource, an ad is refused when a non-expired cached ad has the same network
            // name and network placement. Null or empty values skip this rule.
            if (!KiwiUtils.isNullOrEmpty(networkName) && !KiwiUtils.isNullOrEmpty(networkPlacement)) {
                if (networkName.equals("ironSource")) {
                    for (KiwiMaxInterstitialAd iter : interstitialAdsList) {
                        if (isExpired(iter)) {
                            continue;
                        }
                        MaxAd iterAd = iter.maxAd;
                        if (networkName.equals(iterAd.getNetworkName()) && networkPlacement.equals(iterAd.getNetworkPlacement())) {
                            KiwiMaxAdsManager.log(TAG, "cacheAdInfo failed as ironSource");
                            return null;
                        }
                    }
                }
            }

            for (KiwiMaxInterstitialAd iter : interstitialAdsList)
            {
                if (isExpired(iter))
                {
                    continue;
                }
                MaxAd iterAd = iter.maxAd;
                // Refuses any ad whose hashCode equals that of a non-expired cached MaxAd.
                if (iterAd.hashCode() == maxAd.hashCode())
                {
                    KiwiMaxAdsManager.log(TAG, "cacheAdInfo failed");
                    return null;
                }
            }
            KiwiMaxAdsManager.log(TAG, "cacheAdInfo success");

            KiwiMaxInterstitialAd ad = new KiwiMaxInterstitialAd();
            ad.maxInterstitialAd = maxInterstitialAd;
            ad.maxAd = maxAd;
            // Wall-clock time is used unless it is not above the previous id. Example: last id
            // 1000 and cacheTime 1000 give 1001; a later cacheTime 5000 gives 5000.
            lastCacheId = Math.max(cacheTime, lastCacheId + 1L);
            ad.setCacheId(lastCacheId);
            ad.cachedAtElapsedMs = SystemClock.elapsedRealtime();
            interstitialAdsList.add(ad);
            return ad;
        }
    }

    /**
     * Pools the ad object of a failed load for later reuse, up to three objects per unit id.
     */
    private void cacheAd(MaxInterstitialAd maxInterstitialAd)
    {
        if (findShow(maxInterstitialAd) != null)
        {
            // A failed reload of a spent object must never re-enter the request pool.
            return;
        }
        String adUnitId = maxInterstitialAd.getAdUnitId();
        if (!maxAdCacheMap.containsKey(adUnitId))
        {
            maxAdCacheMap.put(adUnitId, new ArrayList<>());
        }
        if (Objects.requireNonNull(maxAdCacheMap.get(adUnitId)).size() < 3)
        {
            Objects.requireNonNull(maxAdCacheMap.get(adUnitId)).add(maxInterstitialAd);
            KiwiMaxAdsManager.log(TAG, "add object to cache: " + adUnitId + ", cache size: " + Objects.requireNonNull(maxAdCacheMap.get(adUnitId)).size());
        }
        else
        {
            // A full pool destroys the extra object instead of keeping it.
            maxInterstitialAd.destroy();
        }
    }

    public void requestInterstitialAds(Activity activity, String adUnitId, String amazonSlotId)
    {
        KiwiMaxAdsManager.log(TAG, "requestInterstitialAds");

        MaxInterstitialAd interstitialAd;
        KiwiMaxAdsManager.log(TAG, "createInterstitial " + adUnitId);

        // A pooled object keeps the listeners set when it was created, so its callbacks still use
        // the unit id and object captured then.
        if (maxAdCacheMap.containsKey(adUnitId) && Objects.requireNonNull(maxAdCacheMap.get(adUnitId)).size() > 0)
        {
            KiwiMaxAdsManager.log(TAG, "object from cache " + adUnitId);
            interstitialAd = Objects.requireNonNull(maxAdCacheMap.get(adUnitId)).get(0);
            Objects.requireNonNull(maxAdCacheMap.get(adUnitId)).remove(0);
            interstitialAd.loadAd();
        }
        else
        {
            // The application context keeps the ad from holding the activity.
            interstitialAd = new MaxInterstitialAd(adUnitId, activity.getApplicationContext());

            interstitialAd.setExpirationListener(new MaxAdExpirationListener()
            {
                @Override
                public void onExpiredAdReloaded(MaxAd maxAd, MaxAd expiredMaxAd)
                {

                }
            });
            interstitialAd.setRequestListener(s -> KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdRequestStarted: %s", s)));
            // Revenue is reported first and then counted as the PAID end event.
            interstitialAd.setRevenueListener(ad -> {
                KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdRevenuePaid: id-%s, revenue-%f, network-%s",
                        ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));
                KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxAdRevenuePaidEvent", showJson(interstitialAd, ad));
                finishShow(interstitialAd, EndEvent.PAID);
            });

            MaxAdListener maxAdListener = new MaxAdListener()
            {
                /**
                 * Called when an ad that was previously loaded using {@link #loadAd()} is displayed and has appeared on the screen.
                 */
                @Override
                public void onAdDisplayed(MaxAd ad)
                {
                    KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH,"onAdDisplayed: id-%s, revenue-%f, network-%s",
                            ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));

                    KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxInterstitialAdDisplayedEvent", showJson(interstitialAd, ad));
                }

                /**
                 * Called when an ad that was previously loaded using {@link #loadAd()} is hidden.
                 */
                @Override
                public void onAdHidden(MaxAd ad)
                {
                    KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdHidden: id-%s, revenue-%f, network-%s",
                            ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));

                    KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxInterstitialAdHiddenEvent", showJson(interstitialAd, ad));
                    // The hidden event is forwarded before finishShow, which may destroy the
                    // object or start its timer.
                    finishShow(interstitialAd, EndEvent.HIDDEN);
                }

                /**
                 * Called when an ad that was previously loaded using {@link #loadAd()} is clicked.
                 */
                @Override
                public void onAdClicked(MaxAd ad)
                {
                    KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdClicked: id-%s, revenue-%f, network-%s",
                            ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));

                    KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxInterstitialAdClickedEvent", showJson(interstitialAd, ad));
                }

                /**
                 * Called when the interstitial {@code failedAdUnitId} failed to load.
                 *
                 * @param failedAdUnitId The ID of the ad unit on which the ad load failed
                 * @param error          The error code for the failure
                 */
                @Override
                public void onAdLoadFailed(String failedAdUnitId, MaxError error)
                {
                    KiwiMaxAdsManager.log(TAG, String.format("onAdLoadFailed: id-%s, code-%s, msg-%s, waterfall-%s",
                            failedAdUnitId, error.getCode(), error.getMessage(), error.getWaterfall() != null ? error.getWaterfall().getName() : ""));

                    // The object goes back to the pool unless it was already shown; the loading
                    // entry is cleared only if it still points to this object.
                    cacheAd(interstitialAd);
                    loadingAdsMap.remove(adUnitId, interstitialAd);

                    KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxInterstitialAdLoadFailedEvent", failedAdUnitId, KiwiMaxAdsManager.maxErrorToJson(error));
                }

                /**
                 * Called when an ad that was previously loaded using {@link #loadAd()}
                 * failed to display on the screen.
                 */
                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error)
                {
                    KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdDisplayFailed: id-%s, revenue-%f, network-%s, error-%s",
                            ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName(), error.getMessage()));

                    KiwiMaxAdsManager.forwardUnityEvent("OnKiwiMaxInterstitialAdDisplayFailedEvent",
                            showJson(interstitialAd, ad), KiwiMaxAdsManager.maxErrorToJson(error));
                    finishShow(interstitialAd, EndEvent.FAILED);
                }

                /**
                 * Called when an interstitial ad that was previously loaded using
                 * {@link #loadAd()} is loaded and ready to be displayed.
                 */
                @Override
                public void onAdLoaded(MaxAd ad)
                {
                    KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdLoaded: id-%s, revenue-%f, network-%s, waterfall-%s",
                            ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName(), ad.getWaterfall().getName()));

                    // If the ad is not cached, the wall-clock time is reported with isCached
                    // false, no cached item exists for that value, and the refused ad is destroyed.
                    long cacheTime = System.currentTimeMillis();
                    // The current wall-clock time becomes the proposed cache id, which cacheAdInfo
                    // may raise to keep ids increasing.
                    KiwiMaxInterstitialAd kiwiMaxInterstitialAd = cacheAdInfo(interstitialAd, ad, cacheTime);
                    if (kiwiMaxInterstitialAd != null)
                    {
                        cacheTime = kiwiMaxInterstitialAd.getCacheId();
                    }
                    else
                    {
                        // A refused duplicate is destroyed; the loaded event still fires, with
                        // isCached false and the unused wall-clock time.
                        interstitialAd.destroy();
                    }

                    loadingAdsMap.remove(adUnitId, interstitialAd);

                    KiwiMaxAdsManager.forwardUnityEvent("OnKiwiInterstitialMaxAdLoadedEvent", KiwiMaxAdsManager.maxAdToJson(ad, cacheTime, kiwiMaxInterstitialAd != null));
                }
            };

            interstitialAd.setListener(maxAdListener);

            // With no Amazon slot id, the SDK load starts at once.
            if (KiwiUtils.isNullOrEmpty(amazonSlotId))
            {
                // Load the first ad
                interstitialAd.loadAd();
            }
            else
            {
                KiwiMaxAdsManager.log(TAG, "Lod Amazon interstitial ad");

                // Amazon is asked for an interstitial bid first; both outcomes then start the SDK
                // load, passing the bid response or the error as a local extra parameter.
                DTBAdNetworkInfo amazonAdNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.MAX);
                DTBAdRequest adRequest = new DTBAdRequest(amazonAdNetworkInfo);
                adRequest.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlotId));

                adRequest.loadAd(new DTBAdCallback()
                {
                    @Override
                    public void onFailure(AdError adError)
                    {
                        KiwiMaxAdsManager.log(TAG, "Oops Amazon interstitial ad load has failed: " + adError.getMessage());
                        interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);

                        // Load the first ad (without Amazon)
                        interstitialAd.loadAd();
                    }

                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse)
                    {
                        KiwiMaxAdsManager.log(TAG, "Amazon interstitial ad load success");
                        interstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);

                        // Load the first ad
                        interstitialAd.loadAd();
                    }
                });
            }
        }

        // Registered as loading on every path, including a reused pooled object; any earlier
        // loading object for this unit is replaced without being destroyed.
        loadingAdsMap.put(adUnitId, interstitialAd);
    }

}
