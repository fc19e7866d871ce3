/*
 * Static entry points for interstitial, banner and TradPlus banner ads, each handing the call to
 * the matching manager's shared instance. It also holds the shared helpers: logging in test mode
 * only, event forwarding and JSON encoding of ads and errors. initialize must run first, because
 * it sets the callback that forwardUnityEvent calls and the flag that turns logging on. Events are
 * queued on a single daemon thread, so they reach the callback one at a time and in the order they
 * were posted.
 */
package com.zenvano.max.mediation.library;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.adapters.FunclickAdsBannerManager;
import com.applovin.mediation.adapters.TradPlusAdsBannerManager;
import com.zenvano.utils.KiwiUtils;

import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class KiwiMaxAdsManager
{
    private final static String TAG = "KiwiAds";

    /**
     * Receives forwarded events: the two-argument form carries an ad JSON, the three-argument form
     * adds an error JSON.
     */
    public interface KiwiBackgroundCallback
    {
        void onEvent(String event, String msg);
        void onEvent(String event, String msg, String err);
    }

    /**
     * Set by initialize; until then logging is off and forwardUnityEvent has no callback.
     */
    private static boolean mIsTest;
    private static KiwiBackgroundCallback mBackgroundCallback;
    public static void initialize(boolean isTest, KiwiBackgroundCallback backgroundCallback)
    {
        mIsTest = isTest;
        mBackgroundCallback = backgroundCallback;
    }

    /**
     * Hands the slot id to FunclickAdsBannerManager; the interstitial path takes its slot id per
     * request instead.
     */
    public static void setAmazonSlotId(String slotId) {
        FunclickAdsBannerManager.Instance.setAmazonSlotId(slotId);
    }

    /**
     * Initializes TradPlus with a comma-separated list of ad unit ids.
     */
    public static void initializeTradPlus(String appId, String adUnitIds) {
        Activity activity = KiwiUtils.getActivity();
        if (activity == null || adUnitIds == null) {
            log("KiwiTradPlusBanner", "initializeTradPlus missing Activity/adUnitIds");
            return;
        }
        // Split on commas without trimming: "a, b" yields "a" and " b".
        java.util.List<String> units = Arrays.asList(adUnitIds.split(","));
        TradPlusAdsBannerManager.Instance.initialize(
            activity,
            appId,
            units,
            new TradPlusAdsBannerManager.InitializationListener() {
                @Override
                public void onInitialized() {
                    log("KiwiTradPlusBanner", "initializeTradPlus success");
                }
                @Override
                public void onInitializationFailed(String errorMessage) {
                    log("KiwiTradPlusBanner", "initializeTradPlus failed: " + errorMessage);
                }
            }
        );
    }

    public static int getTradPlusCachedAdCount() {
        return TradPlusAdsBannerManager.Instance.getCachedAdCount();
    }

    public static void refillTradPlusCache() {
        TradPlusAdsBannerManager.Instance.refillCache();
    }

    /**
     * Starts a load; the result arrives later as a forwarded loaded or load-failed event.
     */
    public static void loadInterstitialMaxAds(String adUnitId, String amazonSlotId)
    {
        KiwiInterstitialAdsManager.getInstance().requestInterstitialAds(KiwiUtils.getActivity(), adUnitId, amazonSlotId);
    }

    public static boolean isInterstitialReady()
    {
        return KiwiInterstitialAdsManager.getInstance().isInterstitialAdsReady();
    }

    public static void showInterstitial(String adUnitId, long cacheId, String placement)
    {
        // Same as the four-argument form with null custom data.
        showInterstitial(adUnitId, cacheId, placement, null);
    }

    public static void showInterstitial(String adUnitId, long cacheId, String placement, String customData)
    {
        KiwiInterstitialAdsManager.getInstance().showInterstitialAds(adUnitId, cacheId, placement, customData);
    }

    /**
     * Package-private forms return whether a show was submitted; the keyed form also stores a
     * requestKey that is echoed into that show's callback JSON.
     */
    static boolean tryShowCachedInterstitial(String adUnitId, long cacheId, String placement, String customData)
    {
        return KiwiInterstitialAdsManager.getInstance().tryShowCachedInterstitial(adUnitId, cacheId, placement, customData);
    }

    static boolean tryShowCachedInterstitialWithKey(String adUnitId, long cacheId,
                                                    String placement, String customData, String requestKey)
    {
        return KiwiInterstitialAdsManager.getInstance().tryShowCachedInterstitialWithKey(
            adUnitId, cacheId, placement, customData, requestKey);
    }

    public static void destroyInterstitial(String adUnitId, long cacheId)
    {
        KiwiInterstitialAdsManager.getInstance().destroyInterstitial(adUnitId, cacheId);
    }

    public static void destroyLoadingInterstitial(String adUnitId)
    {
        KiwiInterstitialAdsManager.getInstance().destroyLoadingInterstitial(adUnitId);
    }

    public static void createBanner(String unitId, String amazonSlotId, int position, String margins)
    {
        KiwiBannerAdsManager.getInstance().createBanner(KiwiUtils.getActivity(), unitId, amazonSlotId, position, margins);
    }

    public static void destroyBanner()
    {
        KiwiBannerAdsManager.getInstance().destroy();
    }

    public static void showBanner() {
        KiwiBannerAdsManager.getInstance().showBanner();
    }

    public static void hideBanner() {
        KiwiBannerAdsManager.getInstance().hideBanner();
    }

    public static void setCustomData(String data) {
        KiwiBannerAdsManager.getInstance().setCustomData(data);
    }

    /**
     * 一个专门系留ads sdk的线程Executor, 负责调用java端的Callback。C#端的Callback通过Java层的Callback来完成
     */
    private static class SdkThreadFactory implements ThreadFactory
    {
        /**
         * Daemon threads do not keep the process alive, and an uncaught exception is logged
         * instead of ending the process.
         */
        public Thread newThread(final Runnable r)
        {
            final Thread result = new Thread(r, "KiwiAds");
            result.setDaemon(true);
            result.setPriority(Thread.NORM_PRIORITY);
            result.setUncaughtExceptionHandler((t, e) -> Log.e(TAG, "Caught unhandled exception", e));
            return result;
        }
    }

    /**
     * One core thread runs every forwarded event in the order it was queued.
     */
    private static final ScheduledThreadPoolExecutor sThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, new SdkThreadFactory());

    public static void log(String tag, String log)
    {
        // Logging happens only in test mode, and at error level.
        if (mIsTest) Log.e(tag, log);
    }

    public static void forwardUnityEvent(String event, String msg) {
        // Queued rather than called inline, so the SDK callback thread returns at once.
        sThreadPoolExecutor.execute(() -> mBackgroundCallback.onEvent(event, msg));
    }

    public static void forwardUnityEvent(String event, String msg, String err) {
        sThreadPoolExecutor.execute(() -> mBackgroundCallback.onEvent(event, msg, err));
    }

    /**
     * A null waterfall or network placement becomes an empty string, so these keys are always
     * present.
     */
    private static JSONObject adFields(MaxAd ad) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("adUnitId", ad.getAdUnitId());
        data.put("adFormat", ad.getFormat().getLabel());
        data.put("networkName", ad.getNetworkName());
        data.put("revenue", ad.getRevenue());
        data.put("placement", ad.getPlacement());
        data.put("waterfall", ad.getWaterfall() == null ? "" : ad.getWaterfall().getName());
        data.put("networkPlacement", ad.getNetworkPlacement() != null ? ad.getNetworkPlacement() : "");
        return data;
    }

    public static String maxAdToJson(MaxAd maxAd)
    {
        // Any failure while building the JSON yields null instead of throwing.
        try {
            return adFields(maxAd).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String maxAdToJson(MaxAd maxAd, long cacheTime, boolean isCached)
    {
        try {
            JSONObject data = adFields(maxAd);
            data.put("cacheTime", cacheTime);
            data.put("isCached", isCached);
            // hasShowCallbackId is always true in loaded-ad JSON.
            data.put("hasShowCallbackId", true);
            return data.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Show callback JSON. The requestKey is added only when it is not null.
     */
    static String showAdToJson(MaxAd maxAd, long cacheTime, String requestKey)
    {
        try {
            JSONObject data = adFields(maxAd);
            data.put("cacheTime", cacheTime);
            if (requestKey != null) {
                data.put("requestKey", requestKey);
            }
            return data.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String maxErrorToJson(MaxError maxError)
    {
        try {
            // Mediated network code and message come straight from the error; waterfall falls back
            // to an empty string.
            JSONObject data = new JSONObject();
            data.put("code", maxError.getCode());
            data.put("message", maxError.getMessage());
            data.put("mediatedNetworkErrorCode", maxError.getMediatedNetworkErrorCode());
            data.put("mediatedNetworkErrorMessage", maxError.getMediatedNetworkErrorMessage());
            data.put("latencyMillis", maxError.getRequestLatencyMillis());
            data.put("waterfall", maxError.getWaterfall() == null ? "" : maxError.getWaterfall().getName());
            return data.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
