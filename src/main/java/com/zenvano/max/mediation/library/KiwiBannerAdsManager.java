/*
 * Keeps a single AppLovin MAX banner view for the whole process and forwards its events by name
 * through KiwiMaxAdsManager. createBanner builds the view once, chooses the leader format on
 * tablets, and hands the view to BannerLayoutHelper on the UI thread. If an Amazon slot is given,
 * it first requests an APS bid and starts the MAX load from the bid callback. showBanner and
 * hideBanner attach or detach the view and start or stop auto-refresh, and they do nothing before
 * createBanner. destroy releases the view, so a later createBanner builds a new one.
 */
package com.zenvano.max.mediation.library;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.zenvano.utils.KiwiUtils;

import java.util.Locale;

public class KiwiBannerAdsManager {

    private static final String TAG = "KiwiAdsBanner";
    /**
     * Created eagerly; every caller shares this instance and its one banner.
     */
    private static final KiwiBannerAdsManager ourInstance = new KiwiBannerAdsManager();
    private final BannerLayoutHelper layoutHelper = new BannerLayoutHelper();
    private MaxAdView adView;

    /**
     * Guards the asynchronous APS callback, which can arrive after destroy, from loading into a
     * released view.
     */
    private boolean isDestroyed;

    static KiwiBannerAdsManager getInstance() {
        return ourInstance;
    }

    /**
     * Ignored when no banner has been created yet; the value is not stored for later.
     */
    public void setCustomData(String userId) {
        if(adView != null) {
            layoutHelper.runOnUiThread(() -> adView.setCustomData(userId));
        }
    }

    /**
     * isDestroyed is set only when a view existed, and all work is posted, so a callback may still
     * run before this block does.
     */
    public void destroy() {
        layoutHelper.runOnUiThread(() -> {
            layoutHelper.destroy();
            if (adView != null) {
                adView.destroy();
                adView = null;
                isDestroyed = true;
            }
        });
    }

    /**
     * Attaches the view before resuming refresh, both on the UI thread; it does nothing if
     * createBanner has not run.
     */
    public void showBanner() {
        if (adView != null) {
            layoutHelper.runOnUiThread(() -> {
                layoutHelper.attachWindow();
                adView.startAutoRefresh();
            });
        }
    }

    public void hideBanner() {
        if (adView != null) {
            layoutHelper.runOnUiThread(() -> {
                layoutHelper.detachWindow();
                adView.stopAutoRefresh();
            });
        }
    }

    /**
     * Does nothing once a view exists, so later calls with a different ad id, position or margins
     * are ignored until destroy.
     */
    public void createBanner(Activity activity, final String adId, String amazonSlotId, final int position, String margins) {
        if (KiwiUtils.isNullOrEmpty(adId)) {
            KiwiMaxAdsManager.log(TAG, "banner ad unit id is null");
            return;
        }

        if (adView == null) {
            layoutHelper.setMargins(margins);
            // Tablets get the leader format and other devices the standard banner; the same format
            // sets the layout size and the APS bid size.
            final MaxAdFormat adFormat = AppLovinSdkUtils.isTablet(activity) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER;
            adView = new MaxAdView(adId, adFormat, activity);
            // Cleared here so that a banner created after destroy can load again.
            isDestroyed = false;
            adView.setRevenueListener(revenueListener);
            // Set the listener
            adView.setListener(maxAdListener);
            final AdSize adViewAdSize = KiwiUtils.transformAdSize(adFormat);
            // Posted, so the view is prepared asynchronously; if no valid activity exists, this
            // never runs and showBanner has nothing to attach.
            layoutHelper.runOnUiThread(() -> layoutHelper.preparedView(adView, adViewAdSize.getWidth(), adViewAdSize.getHeight(), position));

            // With a slot, the MAX load waits for the APS result; success and failure both end in
            // loadMaxAd, so the banner loads either way.
            if (!TextUtils.isEmpty(amazonSlotId)) {
                KiwiMaxAdsManager.log(TAG, "load amazon banner: " + amazonSlotId);
                loadApsBid(new DTBAdSize(adViewAdSize.getWidth(), adViewAdSize.getHeight(), amazonSlotId), new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError adError) {
                        KiwiMaxAdsManager.log(TAG, "load amazon banner fail. " + adError.getCode() + " " + adError.getMessage());
                        // The APS error object is passed as a local extra under "amazon_ad_error",
                        // and a bid response under "amazon_ad_response".
                        loadMaxAd("amazon_ad_error", adError);
                    }

                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        KiwiMaxAdsManager.log(TAG, "load amazon banner success");
                        loadMaxAd("amazon_ad_response", dtbAdResponse);
                    }
                });
            } else {
                // Load the ad
                adView.loadAd();
            }
        }
    }

    /**
     * Builds an APS request for the MAX network with the one given size; the result comes back
     * through the callback.
     */
    private void loadApsBid(DTBAdSize size, DTBAdCallback listener) {
        DTBAdNetworkInfo networkInfo = new DTBAdNetworkInfo(DTBAdNetwork.MAX);
        DTBAdRequest adLoader = new DTBAdRequest(networkInfo);
        adLoader.setSizes(size);
        adLoader.loadAd(listener);
    }

    private void loadMaxAd(String key, Object value) {
        // Stops a load that arrives after destroy has released the view.
        if (isDestroyed) {
            KiwiMaxAdsManager.log(TAG, "Ad is destroyed");
            return;
        }

        adView.setLocalExtraParameter(key, value);
        adView.loadAd();
    }

    /**
     * Each callback logs the event, then forwards the ad and any error as JSON under a fixed event
     * name.
     */
    private final MaxAdViewAdListener maxAdListener = new MaxAdViewAdListener() {

        @Override
        public void onAdExpanded(MaxAd ad) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdExpanded: id-%s, revenue-%f, network-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdExpandedEvent", KiwiMaxAdsManager.maxAdToJson(ad));
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdCollapsed: id-%s, revenue-%f, network-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdCollapsedEvent", KiwiMaxAdsManager.maxAdToJson(ad));
        }

        @Override
        public void onAdLoaded(final MaxAd ad) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdLoaded: id-%s, revenue-%f, network-%s, waterfall-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName(), ad.getWaterfall().getName()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerMaxAdLoadedEvent", KiwiMaxAdsManager.maxAdToJson(ad));
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdDisplayed: id-%s, revenue-%f, network-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdDisplayedEvent", KiwiMaxAdsManager.maxAdToJson(ad));
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdHidden: id-%s, revenue-%f, network-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdHiddenEvent", KiwiMaxAdsManager.maxAdToJson(ad));
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdClicked: id-%s, revenue-%f, network-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdClickedEvent", KiwiMaxAdsManager.maxAdToJson(ad));
        }

        @Override
        public void onAdLoadFailed(String adId, MaxError error) {
            // The waterfall of a failed load is null-checked, and a missing one is logged as an
            // empty name.
            KiwiMaxAdsManager.log(TAG, String.format("onAdLoadFailed: id-%s, code-%s, msg-%s, waterfall-%s", adId, error.getCode(), error.getMessage(), error.getWaterfall() != null ? error.getWaterfall().getName() : ""));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdLoadFailedEvent", adId, KiwiMaxAdsManager.maxErrorToJson(error));
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            KiwiMaxAdsManager.log(TAG, String.format(Locale.ENGLISH, "onAdDisplayFailed: id-%s, revenue-%f, network-%s, error-%s", ad.getAdUnitId(), ad.getRevenue(), ad.getNetworkName(), error.getMessage()));
            KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdDisplayFailedEvent", KiwiMaxAdsManager.maxAdToJson(ad), KiwiMaxAdsManager.maxErrorToJson(error));
        }
    };

    /**
     * Reports each paid impression's revenue as the same ad JSON under its own event name.
     */
    private final MaxAdRevenueListener revenueListener = ad -> {
        KiwiMaxAdsManager.log(TAG, "onAdRevenuePaid " + ad.getRevenue());
        KiwiMaxAdsManager.forwardUnityEvent("OnKiwiBannerAdRevenuePaidEvent", KiwiMaxAdsManager.maxAdToJson(ad));
    };
}
