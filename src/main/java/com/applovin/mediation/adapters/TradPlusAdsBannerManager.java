/*
 * Keeps a pool of preloaded TradPlus banners, at most one per configured ad unit id, and hands the
 * highest-eCPM banner that meets a floor to a MAX banner request. The app calls initialize, which
 * starts the SDK with a timeout and then fills the pool through replenishMissingAds and
 * createAndLoadSlot. loadBannerAd runs claimBestCachedAd, which moves a slot from cachePool into
 * activeAds under the request token and returns its container; the container shows the banner once
 * it is attached. Closing, show failure or destroy releases the slot and loads a new one. Load
 * failures back off per id, and loaded banners older than ten minutes are dropped by a timed
 * expiry task.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.zenvano.max.mediation.library.KiwiMaxAdsManager;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;
import com.tradplus.ads.open.banner.BannerAdListener;
import com.tradplus.ads.open.banner.TPBanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TradPlusAdsBannerManager
{
    /**
     * Single shared manager; the constructor is private, so every caller uses this one pool and
     * one initialization state.
     */
    public static final TradPlusAdsBannerManager Instance = new TradPlusAdsBannerManager();

    private static final String TAG = "KiwiTradPlusBanner";
    /**
     * 600000 ms. A LOADED slot that has been cached this long is destroyed by removeExpiredAds and
     * is never handed out.
     */
    private static final long CACHE_TTL_MS = 10L * 60L * 1000L;
    /**
     * 15000 ms. If the SDK has not reported initialization by then, the queued listeners are
     * failed and a failure time is recorded.
     */
    private static final long INITIALIZATION_TIMEOUT_MS = 15L * 1000L;
    /**
     * An adapter may start a new initialization only once 30000 ms have passed since the last
     * recorded failure.
     */
    private static final long INITIALIZATION_RETRY_INTERVAL_MS = 30L * 1000L;
    /**
     * Indexed by the failure count in retryAttempts: the first failure waits 10 s, the second 30 s
     * and the third 60 s. A fourth consecutive failure starts the cooldown instead.
     */
    private static final long[] LOAD_FAILURE_RETRY_DELAYS_MS = new long[]{10L * 1000L, 30L * 1000L, 60L * 1000L};
    /**
     * 300000 ms pause for an ad unit id after all three delayed retries have failed.
     */
    private static final long RETRY_ROUND_COOLDOWN_MS = 5L * 60L * 1000L;

    /**
     * onInitializationFailed has an empty default, so callers that only need success can supply a
     * lambda.
     */
    public interface InitializationListener
    {
        void onInitialized();

        default void onInitializationFailed(final String message) {}
    }

    /**
     * LOADING is set before loadAd and LOADED on the load callback. DISPLAYING is set when a
     * request claims the slot, and DESTROYED is set by destroySlot.
     */
    private enum State
    {
        LOADING,
        LOADED,
        DISPLAYING,
        DESTROYED
    }

    /**
     * Holds one banner load. The slot sits in cachePool while LOADING or LOADED, and moves to
     * activeAds once a MAX request claims it.
     */
    private static final class BannerSlot
    {
        final String adUnitId;
        TPAdInfo adInfo;
        TPBanner banner;
        TradPlusBannerContainer container;
        /**
         * Set only when the slot is claimed. Banner events are forwarded to MAX only while it is
         * non-null.
         */
        MaxAdViewAdapterListener claimedListener;
        State state;
        /**
         * Parsed from adInfo on each load, and 0 when the value is missing or unparseable. Used
         * for floor filtering and for picking the best slot.
         */
        double ecpm;
        long cachedAtMs;
        /**
         * Key of this slot in activeAds, checked on release so a stale slot cannot remove another
         * slot's entry.
         */
        long claimedRequestToken;

        BannerSlot(final String adUnitId)
        {
            this.adUnitId = adUnitId;
        }
    }

    private final Handler mainHandler;
    /**
     * Unclaimed slots in the LOADING or LOADED state. Together with activeAds it decides which ad
     * unit ids already have a banner.
     */
    private final List<BannerSlot> cachePool;
    /**
     * Claimed banners keyed by the MAX request token that received them.
     */
    private final Map<Long, BannerSlot> activeAds;
    /**
     * Consecutive load failures per ad unit id since its last successful load.
     */
    private final Map<String, Integer> retryAttempts;
    /**
     * Earliest time, in epoch milliseconds, at which replenishMissingAds may start a new load for
     * that ad unit id.
     */
    private final Map<String, Long> retryNotBeforeMs;
    /**
     * Listeners waiting for the current initialization. Each is called once, by the success
     * callback or by the timeout.
     */
    private final List<InitializationListener> pendingInitializationListeners;
    private final List<String> configuredAdUnitIds;
    /**
     * A single Runnable instance, so removeCallbacks can cancel the one pending expiry check
     * before a new one is scheduled.
     */
    private final Runnable expiryTask;

    /**
     * A weak reference, so the singleton does not keep the activity alive. Replenishing stops once
     * the activity is collected or finishing.
     */
    private WeakReference<Activity> activityRef;
    private String configuredAppId;
    private boolean initialized;
    private boolean initializationStarted;
    /**
     * Incremented by each startInitialization. Callbacks compare it with the value they captured
     * and ignore results from older attempts.
     */
    private int initializationAttempt;
    /**
     * Zero means no failure is recorded. A timeout sets it, and a success or an adopted SDK state
     * clears it.
     */
    private long lastInitializationFailureMs;

    private TradPlusAdsBannerManager()
    {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.cachePool = new ArrayList<>();
        this.activeAds = new HashMap<>();
        this.retryAttempts = new HashMap<>();
        this.retryNotBeforeMs = new HashMap<>();
        this.pendingInitializationListeners = new ArrayList<>();
        this.configuredAdUnitIds = new ArrayList<>();
        this.activityRef = new WeakReference<>(null);
        this.expiryTask = new Runnable()
        {
            @Override
            public void run()
            {
                removeExpiredAndReplenish();
            }
        };
    }

    /**
     * Validation runs on the caller's thread. A blank appId, or ids that are all null or blank,
     * fails the listener at once and stores nothing.
     */
    public void initialize(final Activity activity,
                           final String appId,
                           final List<String> adUnitIds,
                           final InitializationListener listener)
    {
        final List<String> normalizedIds = normalizeIds(adUnitIds);
        if (appId.trim().isEmpty() || normalizedIds.isEmpty())
        {
            if (listener != null)
            {
                listener.onInitializationFailed("TradPlus appId/adUnitIds cannot be empty");
            }

            return;
        }

        // All further work, including storing the configuration, runs on the UI thread with the
        // trimmed appId.
        activity.runOnUiThread(() -> initializeOnUiThread(activity, appId.trim(), normalizedIds, listener));
    }

    private void initializeOnUiThread(final Activity activity,
                                      final String appId,
                                      final List<String> adUnitIds,
                                      final InitializationListener listener)
    {
        // Each call replaces the configured ids. Pool slots for ids no longer configured stay
        // until they are claimed, expire or fail, but they are never reloaded.
        activityRef = new WeakReference<>(activity);
        configuredAppId = appId;
        configuredAdUnitIds.clear();
        configuredAdUnitIds.addAll(adUnitIds);
        if (listener != null)
        {
            pendingInitializationListeners.add(listener);
        }

        // If the SDK or the manager is already initialized, the listener just queued is notified
        // at once and missing banners are loaded.
        if (TradPlusSdk.getIsInit() || initialized)
        {
            initialized = true;
            notifyInitializationSuccess();
            replenishMissingAds();
            return;
        }

        // An attempt is already running, and the listener queued above will be answered by its
        // success callback or its timeout.
        if (initializationStarted)
        {
            return;
        }

        startInitialization(activity);
    }

    private void startInitialization(final Activity activity)
    {
        initializationStarted = true;
        // The attempt number is captured so the init callback and the timeout can recognise
        // whether they still belong to the newest attempt.
        final int attempt = ++initializationAttempt;
        KiwiMaxAdsManager.log(TAG, "TradPlus SDK initialization started; attempt=" + attempt);

        // The SDK callback is moved onto the main thread. It is dropped if a newer attempt has
        // started or if success has already been handled.
        TradPlusSdk.setTradPlusInitListener(() -> mainHandler.post(() -> {
            if (attempt != initializationAttempt)
            {
                KiwiMaxAdsManager.log(TAG, "Ignored stale TradPlus initialization callback; attempt=" + attempt);
                return;
            }

            if (initialized)
            {
                KiwiMaxAdsManager.log(TAG, "Ignored duplicate TradPlus initialization success callback");
                return;
            }

            initializationStarted = false;
            initialized = true;
            lastInitializationFailureMs = 0L;
            KiwiMaxAdsManager.log(TAG, "TradPlus SDK initialized; cache count=" + configuredAdUnitIds.size());
            notifyInitializationSuccess();
            replenishMissingAds();
        }));

        // Uses configuredAppId, so a retry started from initializeFromAdapter reuses the appId
        // from the last successful initialize call.
        TradPlusSdk.initSdk(activity.getApplicationContext(), configuredAppId);
        // The timeout does nothing if a newer attempt exists, if this attempt already resolved, or
        // if the SDK now reports itself initialized. Otherwise it records the failure time that
        // gates adapter retries.
        mainHandler.postDelayed(() -> {
            if (attempt != initializationAttempt || !initializationStarted || TradPlusSdk.getIsInit())
            {
                return;
            }

            initializationStarted = false;
            initialized = false;
            lastInitializationFailureMs = System.currentTimeMillis();
            KiwiMaxAdsManager.log(TAG, "TradPlus initialization timed out after " + INITIALIZATION_TIMEOUT_MS + "ms");
            notifyInitializationFailure("TradPlus initialization timed out after " + INITIALIZATION_TIMEOUT_MS + "ms");
        }, INITIALIZATION_TIMEOUT_MS);
    }

    /**
     * Registers an adapter-owned callback for the current TradPlus SDK state.
     * If MAX calls the adapter concurrently, the waiter is merged into the
     * in-flight initialization or a new attempt is started after the retry
     * interval. The global SDK initialization remains owned by the manager.
     */
    public void initializeFromAdapter(final Activity activity, final InitializationListener listener)
    {
        mainHandler.post(() -> {
            if (TradPlusSdk.getIsInit())
            {
                // The SDK may already be initialised without this manager having started it, or
                // before the manager's own success callback has run. Adopt that state so cache
                // claims are accepted, and finish the app's start here, because that callback then
                // counts as a duplicate.
                final boolean adopted = !initialized;
                initialized = true;
                initializationStarted = false;
                lastInitializationFailureMs = 0L;
                listener.onInitialized();
                if (adopted)
                {
                    notifyInitializationSuccess();
                    replenishMissingAds();
                }
                return;
            }

            // An attempt is in flight, so this listener joins the queue and is answered with
            // everyone else.
            if (initializationStarted)
            {
                pendingInitializationListeners.add(listener);
                return;
            }

            // initialize has never stored a usable configuration, so there is nothing to retry
            // with.
            if (configuredAppId == null || configuredAppId.isEmpty() || configuredAdUnitIds.isEmpty())
            {
                listener.onInitializationFailed("TradPlus initialization has not been started by the app");
                return;
            }

            // Example: a failure at t=100000 and a call at t=110000 give elapsed 10000, so the
            // reply says retry in 20000ms. A call at t=135000 starts a new attempt. With no
            // failure recorded the call also fails, reporting 0ms.
            final long now = System.currentTimeMillis();
            final long elapsed = now - lastInitializationFailureMs;
            if (lastInitializationFailureMs <= 0L || elapsed < INITIALIZATION_RETRY_INTERVAL_MS || activity == null)
            {
                final long retryAfterMs = lastInitializationFailureMs == 0L
                        ? 0L
                        : Math.max(0L, INITIALIZATION_RETRY_INTERVAL_MS - elapsed);
                listener.onInitializationFailed("TradPlus initialization failed; retry available in "
                        + retryAfterMs + "ms");
                return;
            }

            // The listener is queued before starting, so the success callback or the timeout of
            // the new attempt will answer it.
            pendingInitializationListeners.add(listener);
            activityRef = new WeakReference<>(activity);
            KiwiMaxAdsManager.log(TAG, "MAX adapter triggered TradPlus initialization retry");
            startInitialization(activity);
        });
    }

    /**
     * Returns at once; the answer arrives later on the listener as NOT_INITIALIZED, NO_FILL or a
     * loaded container.
     */
    public void loadBannerAd(final double floorEcpm,
                             final long requestToken,
                             final MaxAdViewAdapterListener listener)
    {
        KiwiMaxAdsManager.log(TAG, "Manager received MAX cache request: floorEcpm=" + floorEcpm
                + ", token=" + requestToken);
        mainHandler.post(() -> claimBestCachedAd(floorEcpm, requestToken, listener));
    }

    private void claimBestCachedAd(final double floorEcpm,
                                   final long claimedRequestToken,
                                   final MaxAdViewAdapterListener claimedListener)
    {
        // Requires both the manager flag and the SDK's own state, so a manager that adopted an SDK
        // state that has since been lost still refuses.
        if (!initialized || !TradPlusSdk.getIsInit())
        {
            KiwiMaxAdsManager.log(TAG, "Manager rejected MAX cache request: not initialized, token="
                    + claimedRequestToken);
            claimedListener.onAdViewAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
            return;
        }

        // Expired banners are removed first, so a stale ad is never handed out.
        removeExpiredAds();
        KiwiMaxAdsManager.log(TAG, "Manager checking TradPlus cache: floorEcpm=" + floorEcpm
                + ", cached=" + loadedCount() + ", token=" + claimedRequestToken);
        BannerSlot bestSlot = null;
        for (final BannerSlot slot : cachePool)
        {
            // Skips slots that are not loaded. The 1e-6 tolerance lets an eCPM of 0.4999995 pass a
            // floor of 0.5. With equal eCPMs the strict comparison keeps the earliest slot in the
            // pool.
            if (slot.state != State.LOADED || slot.ecpm + 1.0E-6d < floorEcpm)
            {
                continue;
            }

            if (bestSlot == null || slot.ecpm > bestSlot.ecpm)
            {
                bestSlot = slot;
            }
        }

        if (bestSlot == null)
        {
            KiwiMaxAdsManager.log(TAG, "MAX TradPlus cache no fill: floorEcpm=" + floorEcpm
                    + ", cached=" + loadedCount() + ", token=" + claimedRequestToken);
            claimedListener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
            // A no-fill also starts loads for any ids without a banner, so later requests have a
            // better chance.
            replenishMissingAds();
            return;
        }

        // The slot leaves the pool before MAX is notified, so no later request can claim the same
        // banner. The banner is shown only when the container is attached.
        cachePool.remove(bestSlot);
        bestSlot.state = State.DISPLAYING;
        bestSlot.claimedRequestToken = claimedRequestToken;
        bestSlot.claimedListener = claimedListener;
        activeAds.put(claimedRequestToken, bestSlot);
        claimedListener.onAdViewAdLoaded(bestSlot.container);
        KiwiMaxAdsManager.log(TAG, "MAX TradPlus cache hit: id=" + bestSlot.adUnitId
                + ", ecpm=" + bestSlot.ecpm
                + ", floorEcpm=" + floorEcpm
                + ", remaining=" + loadedCount()
                + ", token=" + claimedRequestToken);
        // The pool has changed, so the next expiry time is recalculated.
        scheduleExpiryCheck();
    }

    private void replenishMissingAds()
    {
        final Activity activity = activityRef.get();
        // Loads start only after initialization and while the stored activity is alive, because
        // every TPBanner is built from that activity.
        if (!initialized || activity == null || activity.isFinishing())
        {
            return;
        }

        // Any pool slot, whatever its state, and any claimed slot blocks a new load for its id.
        // This keeps at most one outstanding banner per ad unit id.
        final Set<String> occupiedIds = new LinkedHashSet<>();
        for (final BannerSlot slot : cachePool)
        {
            occupiedIds.add(slot.adUnitId);
        }

        for (final BannerSlot slot : activeAds.values())
        {
            occupiedIds.add(slot.adUnitId);
        }

        for (final String adUnitId : configuredAdUnitIds)
        {
            // An id in backoff or cooldown is skipped until its not-before time passes.
            final long notBefore = retryNotBeforeMs.containsKey(adUnitId) ? retryNotBeforeMs.get(adUnitId) : 0L;
            if (occupiedIds.contains(adUnitId) || System.currentTimeMillis() < notBefore)
            {
                continue;
            }

            final BannerSlot slot = createAndLoadSlot(activity, adUnitId);
            cachePool.add(slot);
            occupiedIds.add(adUnitId);
        }

        scheduleExpiryCheck();
    }

    private BannerSlot createAndLoadSlot(final Activity activity, final String adUnitId)
    {
        final BannerSlot slot = new BannerSlot(adUnitId);
        // The listener is attached and LOADING is set before loadAd, so the load callback always
        // finds the slot ready. Showing is left to TradPlusBannerContainer.onAttachedToWindow.
        slot.banner = new TPBanner(activity);
        slot.banner.closeAutoShow();
        slot.banner.setAutoDestroy(false);
        slot.container = new TradPlusBannerContainer(activity, slot);
        slot.container.addView(slot.banner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        slot.banner.setAdListener(createBannerListener(slot));
        slot.state = State.LOADING;
        slot.banner.loadAd(adUnitId);
        KiwiMaxAdsManager.log(TAG, "ADX cache load: " + adUnitId);
        return slot;
    }

    private BannerAdListener createBannerListener(final BannerSlot slot)
    {
        return new BannerAdListener()
        {
            @Override
            public void onAdLoaded(final TPAdInfo adInfo)
            {
                updateCachedAd(slot, adInfo);
            }

            @Override
            public void onBannerRefreshed()
            {
                KiwiMaxAdsManager.log(TAG, "ADX cache refreshed: " + slot.adUnitId);
            }

            @Override
            public void onAdLoadFailed(final TPAdError adError)
            {
                KiwiMaxAdsManager.log(TAG, "ADX cache load failed: " + slot.adUnitId
                        + ", code=" + adError.getErrorCode()
                        + ", msg=" + adError.getErrorMsg());
                // Only a slot still in the pool is destroyed here. A retry is scheduled in every
                // case.
                if (cachePool.remove(slot)) {
                    destroySlot(slot);
                }
                scheduleLoadFailureRetry(slot.adUnitId);
            }

            @Override
            public void onAdImpression(final TPAdInfo adInfo)
            {
                // Display events reach MAX only after a claim; before that, claimedListener is
                // null and the event is dropped.
                if (slot.claimedListener != null)
                {
                    slot.claimedListener.onAdViewAdDisplayed();
                }
            }

            @Override
            public void onAdClicked(final TPAdInfo adInfo)
            {
                if (slot.claimedListener != null)
                {
                    slot.claimedListener.onAdViewAdClicked();
                }
            }

            @Override
            public void onAdClosed(final TPAdInfo adInfo)
            {
                if (slot.claimedListener != null)
                {
                    slot.claimedListener.onAdViewAdHidden();
                }

                // A closed banner is destroyed and its id becomes free for a fresh load.
                releaseActiveAdAndReplenish(slot);
            }

            @Override
            public void onAdShowFailed(final TPAdError adError, final TPAdInfo adInfo)
            {
                if (slot.claimedListener != null)
                {
                    slot.claimedListener.onAdViewAdDisplayFailed(toMaxError(adError));
                }

                releaseActiveAdAndReplenish(slot);
            }
        };
    }

    private void updateCachedAd(final BannerSlot slot, final TPAdInfo adInfo)
    {
        // A successful load clears the backoff for this id, so its next failure starts again at
        // the 10 s delay.
        retryAttempts.remove(slot.adUnitId);
        retryNotBeforeMs.remove(slot.adUnitId);
        slot.adInfo = adInfo;
        slot.ecpm = parseEcpm(adInfo);
        slot.cachedAtMs = System.currentTimeMillis();
        // A claimed slot that loads again keeps DISPLAYING. It takes the new eCPM and timestamp
        // but does not become claimable again.
        if (slot.state != State.DISPLAYING)
        {
            slot.state = State.LOADED;
        }

        KiwiMaxAdsManager.log(TAG, "ADX cached: id=" + slot.adUnitId
                + ", ecpm=" + slot.ecpm
                + ", count=" + loadedCount());
        scheduleExpiryCheck();
    }

    private void removeExpiredAndReplenish()
    {
        removeExpiredAds();
        replenishMissingAds();
    }

    private void removeExpiredAds()
    {
        final long now = System.currentTimeMillis();
        // Walks backwards so remove(i) does not shift unvisited entries. Only LOADED slots expire,
        // so LOADING slots are never timed out here.
        for (int i = cachePool.size() - 1; i >= 0; i--)
        {
            final BannerSlot slot = cachePool.get(i);
            if (slot.state != State.LOADED || now - slot.cachedAtMs < CACHE_TTL_MS)
            {
                continue;
            }

            cachePool.remove(i);
            KiwiMaxAdsManager.log(TAG, "ADX cache expired: " + slot.adUnitId);
            destroySlot(slot);
        }
    }

    private void scheduleExpiryCheck()
    {
        // Only one expiry check is pending at a time, aimed at the earliest-expiring loaded slot.
        mainHandler.removeCallbacks(expiryTask);
        final long now = System.currentTimeMillis();
        long nextDelay = Long.MAX_VALUE;
        for (final BannerSlot slot : cachePool)
        {
            if (slot.state != State.LOADED)
            {
                continue;
            }

            final long remaining = CACHE_TTL_MS - (now - slot.cachedAtMs);
            // Example: a slot cached 9 minutes ago gives 60000 ms. An overdue slot gives 1 ms, so
            // it runs almost at once. If no slot is loaded, nothing is scheduled.
            nextDelay = Math.min(nextDelay, Math.max(1L, remaining));
        }

        if (nextDelay != Long.MAX_VALUE)
        {
            mainHandler.postDelayed(expiryTask, nextDelay);
        }
    }

    /**
     * Clears all backoff and cooldown state, then loads every missing id at once. Pending retry
     * runnables then find their entry gone and do nothing.
     */
    public void refillCache()
    {
        mainHandler.post(() ->
        {
            retryAttempts.clear();
            retryNotBeforeMs.clear();
            replenishMissingAds();
        });
    }

    private void scheduleLoadFailureRetry(final String adUnitId)
    {
        // Example: failures one to three give delays of 10000, 30000 and 60000 ms, with the
        // attempt count rising to 3. The fourth failure finds index 3, which is not below the
        // array length 3, and enters the cooldown.
        final int attemptIndex = retryAttempts.containsKey(adUnitId) ? retryAttempts.get(adUnitId) : 0;
        if (attemptIndex >= LOAD_FAILURE_RETRY_DELAYS_MS.length)
        {
            final long notBefore = System.currentTimeMillis() + RETRY_ROUND_COOLDOWN_MS;
            retryNotBeforeMs.put(adUnitId, notBefore);
            KiwiMaxAdsManager.log(TAG, "ADX retry round exhausted; cooldown 5 minutes: " + adUnitId);
            mainHandler.postDelayed(() ->
            {
                final Long currentNotBefore = retryNotBeforeMs.get(adUnitId);
                // A missing or changed not-before value means refillCache, a success or a newer
                // cooldown has taken over, so this runnable stops.
                if (currentNotBefore == null || currentNotBefore != notBefore)
                {
                    return;
                }
                retryAttempts.remove(adUnitId);
                retryNotBeforeMs.remove(adUnitId);
                KiwiMaxAdsManager.log(TAG, "ADX retry cooldown finished: " + adUnitId);
                replenishMissingAds();
            }, RETRY_ROUND_COOLDOWN_MS);
            return;
        }

        final long delay = LOAD_FAILURE_RETRY_DELAYS_MS[attemptIndex];
        retryAttempts.put(adUnitId, attemptIndex + 1);
        retryNotBeforeMs.put(adUnitId, System.currentTimeMillis() + delay);
        KiwiMaxAdsManager.log(TAG, "ADX retry scheduled: id=" + adUnitId
                + ", attempt=" + (attemptIndex + 1)
                + ", delayMs=" + delay);
        mainHandler.postDelayed(() ->
        {
            // If the gate was cleared or moved later, another path owns this id. The attempt count
            // is kept, so a further failure moves to the next delay.
            final Long notBefore = retryNotBeforeMs.get(adUnitId);
            if (notBefore == null || System.currentTimeMillis() < notBefore)
            {
                return;
            }
            retryNotBeforeMs.remove(adUnitId);
            replenishMissingAds();
        }, delay);
    }

    public int getCachedAdCount()
    {
        return loadedCount();
    }

    public boolean isInitialized()
    {
        // True only when the manager has recorded success and the SDK still reports itself
        // initialized.
        return initialized && TradPlusSdk.getIsInit();
    }

    /**
     * An unknown or already released token does nothing. Otherwise the claimed banner is destroyed
     * and its id is loaded again.
     */
    public void destroy(final long requestToken)
    {
        mainHandler.post(() ->
        {
            final BannerSlot slot = activeAds.remove(requestToken);
            if (slot != null)
            {
                destroySlot(slot);
                replenishMissingAds();
            }
        });
    }

    private void releaseActiveAdAndReplenish(final BannerSlot slot)
    {
        // Releases only while the slot is still DISPLAYING and still mapped under its token, so a
        // close after destroy, or a second event, cannot release it twice.
        if (slot.state != State.DISPLAYING || activeAds.remove(slot.claimedRequestToken) != slot)
        {
            return;
        }

        destroySlot(slot);
        replenishMissingAds();
    }

    private int loadedCount()
    {
        // Counts only LOADED pool slots; loads still in progress are not included.
        int count = 0;
        for (final BannerSlot slot : cachePool)
        {
            if (slot.state == State.LOADED)
            {
                count++;
            }
        }

        return count;
    }

    private void destroySlot(final BannerSlot slot)
    {
        // The listener is cleared and detached before onDestroy, so late banner events no longer
        // reach MAX or the manager.
        slot.state = State.DESTROYED;
        slot.claimedListener = null;
        if (slot.banner != null)
        {
            slot.banner.setAdListener(null);
            slot.banner.onDestroy();
        }

        if (slot.container != null)
        {
            slot.container.removeAllViews();
        }
    }

    private void notifyInitializationSuccess()
    {
        // The list is copied and cleared before the callbacks run, so each queued listener is
        // notified exactly once.
        final List<InitializationListener> listeners = new ArrayList<>(pendingInitializationListeners);
        pendingInitializationListeners.clear();
        for (final InitializationListener listener : listeners)
        {
            listener.onInitialized();
        }
    }

    private void notifyInitializationFailure(final String message)
    {
        final List<InitializationListener> listeners = new ArrayList<>(pendingInitializationListeners);
        pendingInitializationListeners.clear();
        for (final InitializationListener listener : listeners)
        {
            listener.onInitializationFailed(message);
        }
    }

    private static List<String> normalizeIds(final List<String> adUnitIds)
    {
        // Trims entries, drops null or blank ones and removes duplicates while keeping first-seen
        // order. Example: [" a ", "a", null, "b"] becomes ["a", "b"].
        final Set<String> ids = new LinkedHashSet<>();
        for (final String id : adUnitIds)
        {
            if (id != null && !id.trim().isEmpty())
            {
                ids.add(id.trim());
            }
        }
        return new ArrayList<>(ids);
    }

    private static double parseEcpm(final TPAdInfo adInfo)
    {
        try
        {
            // Example: "1.25 " parses to 1.25. A null value or "abc" gives 0.0, which passes only
            // floors up to 1e-6.
            return adInfo != null && adInfo.ecpm != null ? Double.parseDouble(adInfo.ecpm.trim()) : 0.0d;
        }
        catch (final NumberFormatException ignored)
        {
            return 0.0d;
        }
    }

    private static MaxAdapterError toMaxError(final TPAdError adError)
    {
        // Every non-null error is reported to MAX with the no-fill code, carrying TradPlus's own
        // code and message as the mediated values.
        if (adError == null)
        {
            return MaxAdapterError.UNSPECIFIED;
        }

        return new MaxAdapterError(MaxAdapterError.ERROR_CODE_NO_FILL, "TradPlus: " + adError.getErrorMsg(),
                adError.getErrorCode(), adError.getErrorMsg());
    }

    /**
     * The view handed to MAX. It holds the TPBanner and calls showAd on the first attach while its
     * slot is DISPLAYING; showCalled prevents a second show if the view is attached again.
     */
    private static final class TradPlusBannerContainer extends FrameLayout
    {
        private final BannerSlot slot;
        private boolean showCalled;

        TradPlusBannerContainer(final Context context, final BannerSlot slot)
        {
            super(context);
            this.slot = slot;
        }

        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();
            if (!showCalled && slot.state == State.DISPLAYING && slot.banner != null)
            {
                showCalled = true;
                slot.banner.showAd();
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent me) {
            // Each touch is passed to DetectTouchUtils with this view before normal dispatch
            // continues.
            DetectTouchUtils.viewOnTouch("com.applovin", this, me);
            return super.dispatchTouchEvent(me);
        }
    }
}
