/*
 * Loads one rewarded ad from a waterfall of AdMob and Ad Manager units parsed from JSON, shows it,
 * and reports its lifecycle as named events through KiwiAdsManager.unitySendMessage.
 * requestRewardedVideoAds replaces adsInfoList and starts loadRewardedAds, which takes entries
 * from the front until one loads or none remain; each failed load continues with the next entry. A
 * successful load sets loadedAdsInfo and a fresh RewardedAdListener, which showRewardedAds
 * captures so the reward can be reported when that ad is dismissed. isAdsLoading blocks
 * overlapping requests, and the listener clears loadedAdsInfo after dismissal or a show failure.
 */
package com.zaltevel.ads.mediation.googleads.library;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.safedk.android.internal.special.SpecialsBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GoogleRewardedAdsManager {
    private static final String TAG = "KiwiAds";


    /**
     * Event names passed as the first unitySendMessage argument. The user-rewarded event is sent
     * only from onAdDismissedFullScreenContent, and only when the shown ad granted its reward.
     */
    private static final String OnKiwiRewardedAdLoadedEvent = "OnKiwiRewardedAdLoadedEvent";
    private static final String OnKiwiRewardedAdLoadFailedEvent = "OnKiwiRewardedAdLoadFailedEvent";
    private static final String OnKiwiRewardedAdDisplayedEvent = "OnKiwiRewardedAdDisplayedEvent";
    private static final String OnKiwiRewardedAdVideoStartedEvent = "OnKiwiRewardedAdVideoStartedEvent";
    private static final String OnKiwiRewardedAdVideoCompletedEvent = "OnKiwiRewardedAdVideoCompletedEvent";
    private static final String OnKiwiRewardedAdRevenuePaidEvent = "OnKiwiRewardedAdRevenuePaidEvent";
    private static final String OnKiwiRewardedAdDisplayFailedEvent = "OnKiwiRewardedAdDisplayFailedEvent";
    private static final String OnKiwiRewardedAdClickedEvent = "OnKiwiRewardedAdClickedEvent";
    private static final String OnKiwiRewardedAdHiddenEvent = "OnKiwiRewardedAdHiddenEvent";
    private static final String OnKiwiUserRewardedEvent = "OnKiwiUserRewardedEvent";


    /**
     * Single shared instance, so the queue, the flag, the loaded entry and the listener are shared
     * by all callers.
     */
    private static final GoogleRewardedAdsManager ourInstance = new GoogleRewardedAdsManager();

    /**
     * Listener for the most recently loaded ad. showRewardedAds takes it as the listener of the ad
     * being shown, and the reward callback sets that listener's flag.
     */
    private RewardedAdListener rewardedAdListener;
    /**
     * Set when an entry is taken off the queue. It is cleared when a load succeeds, the queue runs
     * out or the activity is gone, and requests that arrive while it is set are refused.
     */
    private boolean isAdsLoading = false;
    /**
     * Last successfully loaded entry. It is null before any load and after the listener clears it.
     */
    private RewardedVideoAdsInfo loadedAdsInfo;
    /**
     * Untried waterfall entries, consumed from index 0 in the JSON array's order.
     */
    private List<RewardedVideoAdsInfo> adsInfoList = new ArrayList<>();

    static GoogleRewardedAdsManager getInstance() {
        return ourInstance;
    }

    private GoogleRewardedAdsManager() {
    }


    RewardedVideoAdsInfo getLoadedAdsInfo(){
        return loadedAdsInfo;
    }

    /**
     * Rebuilds the queue from a JSON array of objects with "network", "aid" and "ecpm", one entry
     * per element in array order; ecpm does not affect the order. A missing "network" gives an
     * empty string, which neither loader matches.
     */
    private void setupAdsInfo(String ids) {
        try {
            adsInfoList.clear();

            JSONArray idsArray = new JSONArray(ids);

            for (int index = 0; index < idsArray.length(); index++) {
                JSONObject match = idsArray.optJSONObject(index);
                double ecpm = match.optDouble("ecpm");
                String adNetwork = match.optString("network");
                String adUnitId = match.optString("aid");
                RewardedVideoAdsInfo info = new RewardedVideoAdsInfo(adUnitId, adNetwork, ecpm);
                adsInfoList.add(info);
            }
        } catch (JSONException e) {
            // A parse error leaves the queue empty, so the following load reports "Ads info list
            // is empty" instead of trying part of the list.
            adsInfoList.clear();
        }
    }

    void requestRewardedVideoAds(final Activity activity, String adsInfoStr, final boolean gdprFlag) {
        // Refusing here keeps a running waterfall from having its queue replaced under it. The
        // caller gets a load-failed event instead.
        if (isAdsLoading) {
            Log.i(TAG, "Rewarded ads is loading, block request...");
            KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdLoadFailedEvent, "Ads is loading, just return");
            return;
        }

        // The refill discards any entries left from a previous waterfall.
        setupAdsInfo(adsInfoStr);
        loadRewardedAds(activity, gdprFlag);
    }

    /**
     * Takes one entry off the queue and dispatches it on the UI thread. It is re-entered for
     * unknown networks and from failed loads, so one request walks the whole queue.
     */
    private void loadRewardedAds(final Activity activity, final boolean gdprFlag) {
        // No event is sent here. The flag is reset so later requests still go through.
        if (activity == null || activity.isFinishing()) {
            isAdsLoading = false;
            return;
        }

        if (this.adsInfoList.isEmpty()) {
            KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdLoadFailedEvent, "Ads info list is empty");
            isAdsLoading = false;
            return;
        }

        // The entry is removed before loading, so the isEmpty check in the failure callbacks
        // counts only untried entries.
        final RewardedVideoAdsInfo adsInfo = this.adsInfoList.remove(0);
        // Set before the Runnable is posted, so requests that arrive in between are already
        // refused.
        isAdsLoading = true;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Network names match without regard to case. Both branches end in
                // RewardedAd.load, with either an AdMob request or an Ad Manager request.
                if (adsInfo.mNetwork.equalsIgnoreCase("Admob")) {
                    loadAdmobRewardedAds(activity ,adsInfo, gdprFlag);
                }else if (adsInfo.mNetwork.equalsIgnoreCase("GAM")){
                    loadAdManagerRewardedAds(activity, adsInfo, gdprFlag);
                }else {
                    // Unrecognised networks are skipped. When none remain, the empty-queue branch
                    // sends the failure event.
                    loadRewardedAds(activity, gdprFlag);
                }
            }
        });

    }

    private void loadAdmobRewardedAds(final Activity activity, final RewardedVideoAdsInfo adsInfo, final boolean gdprFlag){
        AdRequest adRequest = createAdmobAdRequestWithParameters(gdprFlag);
        Log.i(TAG, "Request admob rewarded ads");
        RewardedAd.load(activity, adsInfo.mAdUnit, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd mRewardedAd) {
                Log.i(TAG, "Admob rewarded ad loaded: " + adsInfo.mAdUnit + "...");

                adsInfo.mRewardedAd = mRewardedAd;
                GoogleRewardedAdsManager.this.loadedAdsInfo = adsInfo;

                // A new listener for each loaded ad means hasGrantedReward starts out false for
                // every ad.
                rewardedAdListener = new RewardedAdListener(adsInfo);
                mRewardedAd.setFullScreenContentCallback(rewardedAdListener);
                KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdLoadedEvent, adsInfo.getAdsInfoStr());
                // Cleared after loadedAdsInfo and the listener are set, so the next request sees a
                // complete loaded state. Remaining queue entries wait until the next request
                // replaces them.
                isAdsLoading = false;

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                Log.i(TAG, "Admob rewarded ad (" + adsInfo.mAdUnit + ") failed to load with error: " + adError.getMessage());

                // We try to load the next ID from the list if possible.
                if (adsInfoList.isEmpty()) {
                    // The error reported is that of the last entry tried. Example: with entries A
                    // (Admob) and B (GAM), A fails and B is loaded next; B then fails with the
                    // queue empty, so B's message is sent.
                    KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdLoadFailedEvent, adError.getMessage());
                    isAdsLoading = false;
                } else {
                    // isAdsLoading stays true across the retry. It is cleared only when the
                    // waterfall ends, by loadRewardedAds or by a later callback.
                    loadRewardedAds(activity, gdprFlag);
                }
            }
        });
    }


    /**
     * Ad Manager counterpart of the AdMob loader. It loads through the same RewardedAd.load and
     * stores the result in the same mRewardedAd field.
     */
    private void loadAdManagerRewardedAds(final Activity activity, final RewardedVideoAdsInfo adsInfo, final boolean gdprFlag){
        AdManagerAdRequest adRequest = createAdManagerAdRequestWithParameters(gdprFlag);
        Log.i(TAG, "Request ad manager rewarded ads");
        RewardedAd.load(activity, adsInfo.mAdUnit, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd mRewardedAd) {
                Log.i(TAG, "Ad manager rewarded ad loaded: " + adsInfo.mAdUnit + "...");

                adsInfo.mRewardedAd = mRewardedAd;
                GoogleRewardedAdsManager.this.loadedAdsInfo = adsInfo;

                rewardedAdListener = new RewardedAdListener(adsInfo);
                mRewardedAd.setFullScreenContentCallback(rewardedAdListener);
                KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdLoadedEvent, adsInfo.getAdsInfoStr());
                isAdsLoading = false;

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                Log.i(TAG, "Ad manager rewarded ad (" + adsInfo.mAdUnit + ") failed to load with error: " + adError.getMessage());

                // We try to load the next ID from the list if possible.
                if (adsInfoList.isEmpty()) {
                    KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdLoadFailedEvent, adError.getMessage());
                    isAdsLoading = false;
                } else {
                    loadRewardedAds(activity, gdprFlag);
                }
            }
        });
    }

    /**
     * Both builders add the AdMob network extras bundle. It carries npa=1, which asks for
     * non-personalized ads, only when gdprFlag is false, and is empty otherwise.
     */
    private AdManagerAdRequest createAdManagerAdRequestWithParameters(final boolean gdprFlag){
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

        Bundle extras = new Bundle();
        if (!gdprFlag) {
            extras.putString("npa", "1");
        }

        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        return builder.build();
    }


    private AdRequest createAdmobAdRequestWithParameters(final boolean gdprFlag){
        AdRequest.Builder builder = new AdRequest.Builder();

        Bundle extras = new Bundle();
        if (!gdprFlag) {
            extras.putString("npa", "1");
        }

        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        return builder.build();
    }


    /**
     * Hands the loaded ad and the activity to SpecialsBridge along with a reward listener.
     * loadedAdsInfo stays set until the full-screen listener clears it.
     */
    void showRewardedAds(Activity activity){
        RewardedVideoAdsInfo loadedInfo = getLoadedAdsInfo();
        if (loadedInfo != null && loadedInfo.mRewardedAd != null) {
            // The reward callback only sets a flag on the shown ad's listener, taken now because a
            // load during the show replaces the field. The user-rewarded event is sent later, when
            // the ad is dismissed.
            final RewardedAdListener shownAdListener = rewardedAdListener;
            SpecialsBridge.rewardedAdShow(loadedInfo.mRewardedAd, activity,  new OnUserEarnedRewardListener(){
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem)  {
                    shownAdListener.hasGrantedReward = true;
                }
            });

        }else {
            // Without a loaded ad, the display-failed event is sent with an empty payload.
            KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdDisplayFailedEvent, "");
        }

    }


    /**
     * Full-screen callbacks for one loaded entry. hasGrantedReward is set by the reward listener
     * in showRewardedAds and read on dismissal.
     */
    private class RewardedAdListener extends FullScreenContentCallback {
        private final AdsInfo adsInfo;
        /**
         * False until the reward callback for this ad fires. It is never reset, since each load
         * creates a new listener.
         */
        private boolean hasGrantedReward;
        RewardedAdListener(AdsInfo info) {
            adsInfo = info;
        }

        @Override
        public void onAdShowedFullScreenContent() {
            Log.i(TAG, "Rewarded ad shown: " + adsInfo.getAdsInfoStr());
            KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdDisplayedEvent, adsInfo.getAdsInfoStr());
            KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdVideoStartedEvent, adsInfo.getAdsInfoStr());
            // Displayed, video-started and revenue-paid are all sent at show time, each with the
            // same payload.
            KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdRevenuePaidEvent, adsInfo.getAdsInfoStr());
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            Log.i(TAG, "Rewarded ad (" + adsInfo.getAdsInfoStr() + ") failed to show with error: " + adError.getMessage());

            KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdDisplayFailedEvent, adsInfo.getAdsInfoStr());
            // Only the entry this listener belongs to is cleared, so a newer loaded ad is kept.
            if (GoogleRewardedAdsManager.this.loadedAdsInfo == adsInfo) {
                GoogleRewardedAdsManager.this.loadedAdsInfo = null;
            }
        }

        @Override
        public void onAdClicked() {
            Log.i(TAG, "Rewarded ad clicked: " + adsInfo.getAdsInfoStr());
            KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdClickedEvent, adsInfo.getAdsInfoStr());
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // On dismissal the events go out in this order: video-completed, then user-rewarded if
            // the reward was earned, then hidden. The completed event is sent even when no reward
            // was granted.
            KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdVideoCompletedEvent, adsInfo.getAdsInfoStr());
            if (this.hasGrantedReward) {
                KiwiAdsManager.unitySendMessage(OnKiwiUserRewardedEvent, adsInfo.getAdsInfoStr());
            }
            Log.i(TAG, "Rewarded ad hidden: " + adsInfo.getAdsInfoStr());
            KiwiAdsManager.unitySendMessage(OnKiwiRewardedAdHiddenEvent, adsInfo.getAdsInfoStr());
            // Clearing the loaded entry means the next show needs a new load. An ad loaded during
            // the show stays.
            if (GoogleRewardedAdsManager.this.loadedAdsInfo == adsInfo) {
                GoogleRewardedAdsManager.this.loadedAdsInfo = null;
            }
        }
    }
}
