/*
 * Loads one interstitial ad by walking a waterfall of ad units parsed from a JSON string, then
 * shows it and reports each lifecycle step as a named event through
 * KiwiAdsManager.unitySendMessage. requestInterstitialAds fills adsInfoList and starts
 * loadInterstitialAds, which takes entries from the front and hands each one to the AdMob or Ad
 * Manager loader. A failed load moves on to the next entry until one loads or the list runs out.
 * The singleton's isAdsLoading, adsInfoList and loadedAdsInfo are shared by these steps and by the
 * listener, which clears loadedAdsInfo after the ad is dismissed or fails to show, so
 * showInterstitialAds has an ad only after a successful load.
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
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.safedk.android.internal.special.SpecialsBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GoogleInterstitialAdsManager {
    private static final String TAG = "KiwiAds";

    
    /**
     * Event names sent as the first argument of unitySendMessage. The second argument is a payload
     * such as getAdsInfoStr() or an error message.
     */
    private static final String OnKiwiInterstitialAdLoadedEvent = "OnKiwiInterstitialAdLoadedEvent";
    private static final String OnKiwiInterstitialAdLoadFailedEvent = "OnKiwiInterstitialAdLoadFailedEvent";
    private static final String OnKiwiInterstitialAdDisplayedEvent = "OnKiwiInterstitialAdDisplayedEvent";
    private static final String OnKiwiInterstitialAdRevenuePaidEvent = "OnKiwiInterstitialAdRevenuePaidEvent";
    private static final String OnKiwiInterstitialAdDisplayFailedEvent = "OnKiwiInterstitialAdDisplayFailedEvent";
    private static final String OnKiwiInterstitialAdClickedEvent = "OnKiwiInterstitialAdClickedEvent";
    private static final String OnKiwiInterstitialAdHiddenEvent = "OnKiwiInterstitialAdHiddenEvent";


    /**
     * Single shared instance, so the loading flag, the queue and the loaded ad are shared by every
     * caller of getInstance.
     */
    private static final GoogleInterstitialAdsManager ourInstance = new GoogleInterstitialAdsManager();

    /**
     * True from the moment an entry is taken off the queue until a load succeeds, the queue runs
     * out or the activity is gone. While it is true, new requests are refused.
     */
    private boolean isAdsLoading = false;
    /**
     * Entry whose ad finished loading last. It is null before the first load and after the
     * listener clears it.
     */
    private InterstitialAdsInfo loadedAdsInfo;
    /**
     * Remaining waterfall entries in JSON order. loadInterstitialAds consumes them from index 0.
     */
    private List<InterstitialAdsInfo> adsInfoList = new ArrayList<>();

    static GoogleInterstitialAdsManager getInstance() {
        return ourInstance;
    }

    private GoogleInterstitialAdsManager() {
    }


    InterstitialAdsInfo getLoadedAdsInfo(){
        return loadedAdsInfo;
    }

    /**
     * Replaces the queue with one entry per array element and keeps the array order; ecpm is
     * stored but not used to reorder. Example:
     * [{"network":"GAM","aid":"u1","ecpm":2.5},{"network":"Admob","aid":"u2","ecpm":1.0}] queues
     * the GAM unit first, then the AdMob unit.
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
                InterstitialAdsInfo info = new InterstitialAdsInfo(adUnitId, adNetwork, ecpm);
                adsInfoList.add(info);
            }
        } catch (JSONException e) {
            // Malformed JSON leaves an empty queue rather than a partial one, so the load that
            // follows reports "Ads info list is empty".
            adsInfoList.clear();
        }
    }

    void requestInterstitialAds(final Activity activity, String adsInfoStr, final boolean gdprFlag) {
        // A second request while a waterfall is running gets a load-failed event instead of
        // replacing the queue the running load is still consuming.
        if (isAdsLoading) {
            Log.i(TAG, "Ads is loading, block request...");
            KiwiAdsManager.unitySendMessage(OnKiwiInterstitialAdLoadFailedEvent, "Ads is loading, just return");
            return;
        }

        // The queue is cleared and refilled first, so entries left from an earlier waterfall are
        // dropped.
        setupAdsInfo(adsInfoStr);
        loadInterstitialAds(activity, gdprFlag);
    }

    /**
     * Takes one entry from the queue and starts its load. It is called again from the load-failure
     * callbacks and for unknown networks, so one request can try every entry in turn.
     */
    private void loadInterstitialAds(final Activity activity, final boolean gdprFlag) {
        // No event is sent here. The flag is cleared so a later request is not blocked.
        if (activity == null || activity.isFinishing()) {
            isAdsLoading = false;
            return;
        }

        // Reached on a first call with nothing parsed, or after unknown-network entries have used
        // up the queue.
        if (this.adsInfoList.isEmpty()) {
            KiwiAdsManager.unitySendMessage(OnKiwiInterstitialAdLoadFailedEvent, "Ads info list is empty");
            isAdsLoading = false;
            return;
        }

        // The entry is removed before loading, so the failure callbacks see only untried entries
        // when they check isEmpty.
        final InterstitialAdsInfo adsInfo = this.adsInfoList.remove(0);
        // Set before posting to the UI thread, so requests that arrive before the Runnable runs
        // are already refused.
        isAdsLoading = true;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Matching ignores case, so "admob" and "ADMOB" both select the AdMob loader.
                // optString gives an empty string for a missing "network", which matches neither
                // branch.
                if (adsInfo.mNetwork.equalsIgnoreCase("Admob")) {
                    loadAdmobInterstitialAds(activity ,adsInfo, gdprFlag);
                }else if (adsInfo.mNetwork.equalsIgnoreCase("GAM")){
                    loadAdManagerInterstitialAds(activity, adsInfo, gdprFlag);
                }else {
                    // An entry with an unrecognised network is skipped by moving straight to the
                    // next one. With none left, the empty-queue branch reports the failure.
                    loadInterstitialAds(activity, gdprFlag);
                }
            }
        });


    }

    /**
     * Loads an AdMob interstitial for the entry's ad unit. On success it makes that entry the
     * loaded one; on failure it continues the waterfall.
     */
    private void loadAdmobInterstitialAds(final Activity activity, final InterstitialAdsInfo adsInfo, final boolean gdprFlag){
        AdRequest adRequest = createAdmobAdRequestWithParameters(gdprFlag);
        Log.i(TAG, "Request admob interstitial");
        InterstitialAd.load(activity, adsInfo.mAdUnit, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd  mAdmobInterstitialAd) {
                Log.i(TAG, "Admob Interstitial ad loaded: " + adsInfo.mAdUnit + "...");

                // The ad object is kept on the entry itself. The entry then becomes the one
                // showInterstitialAds will use, replacing any earlier loaded entry.
                adsInfo.mAdmobInterstitialAd = mAdmobInterstitialAd;
                GoogleInterstitialAdsManager.this.loadedAdsInfo = adsInfo;

                // Each loaded ad gets its own listener bound to its entry. Callbacks from an older
                // ad therefore clear loadedAdsInfo only if it still points at that older entry.
                mAdmobInterstitialAd.setFullScreenContentCallback(new InterstitialAdListener(adsInfo));
                KiwiAdsManager.unitySendMessage(OnKiwiInterstitialAdLoadedEvent, adsInfo.getAdsInfoStr());
                // Cleared last, so a new request can begin only once the loaded state is in place.
                // Entries left in the queue stay there until the next request clears them.
                isAdsLoading = false;

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                Log.i(TAG, "Admob Interstitial ad (" + adsInfo.mAdUnit + ") failed to load with error: " + adError.getMessage());

                // We try to load the next ID from the list if possible.
                if (adsInfoList.isEmpty()) {
                    // Only the last entry's error message is reported. Example: with entries A and
                    // B, A fails and B is tried next; B then fails with the queue empty, so B's
                    // message is sent.
                    KiwiAdsManager.unitySendMessage(OnKiwiInterstitialAdLoadFailedEvent, adError.getMessage());
                    isAdsLoading = false;
                } else {
                    // The flag stays true across the retry, because loadInterstitialAds either
                    // sets it again or clears it on its exit paths.
                    loadInterstitialAds(activity, gdprFlag);
                }
            }
        });
    }


    /**
     * Same flow as the AdMob loader, but through Ad Manager, and it stores the result in
     * mAdManagerInterstitialAd.
     */
    private void loadAdManagerInterstitialAds(final Activity activity, final InterstitialAdsInfo adsInfo, final boolean gdprFlag){
        AdManagerAdRequest adRequest = createAdManagerAdRequestWithParameters(gdprFlag);
        Log.i(TAG, "Request ad manager interstitial");
        AdManagerInterstitialAd.load(activity, adsInfo.mAdUnit, adRequest, new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AdManagerInterstitialAd mAdManagerInterstitialAd) {
                Log.i(TAG, "Ad Manager Interstitial ad loaded: " + adsInfo.mAdUnit + "...");

                adsInfo.mAdManagerInterstitialAd = mAdManagerInterstitialAd;
                GoogleInterstitialAdsManager.this.loadedAdsInfo = adsInfo;

                mAdManagerInterstitialAd.setFullScreenContentCallback(new InterstitialAdListener(adsInfo));
                KiwiAdsManager.unitySendMessage(OnKiwiInterstitialAdLoadedEvent, adsInfo.getAdsInfoStr());
                isAdsLoading = false;

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                Log.i(TAG, "Ad Manager Interstitial ad (" + adsInfo.mAdUnit + ") failed to load with error: " + adError.getMessage());

                // We try to load the next ID from the list if possible.
                if (adsInfoList.isEmpty()) {
                    KiwiAdsManager.unitySendMessage(OnKiwiInterstitialAdLoadFailedEvent, adError.getMessage());
                    isAdsLoading = false;
                } else {
                    loadInterstitialAds(activity, gdprFlag);
                }
            }
        });
    }

    /**
     * Both request builders attach the AdMob network extras bundle. When gdprFlag is false the
     * bundle carries npa=1, which asks for non-personalized ads; when it is true the bundle is
     * empty.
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
     * Hands the loaded entry's ad and the activity to SpecialsBridge. loadedAdsInfo is not cleared
     * here; the listener clears it on dismissal or on a show failure.
     */
    void showInterstitialAds(Activity activity){
        InterstitialAdsInfo loadedInfo = getLoadedAdsInfo();
        // If an entry held both ad objects, the Ad Manager one would be chosen.
        if (loadedInfo != null && loadedInfo.mAdManagerInterstitialAd != null) {
            SpecialsBridge.interstitialAdShow(loadedInfo.mAdManagerInterstitialAd, activity);
        }else if (loadedInfo != null && loadedInfo.mAdmobInterstitialAd != null){
            SpecialsBridge.interstitialAdShow(loadedInfo.mAdmobInterstitialAd, activity);
        }else {
            // With nothing loaded, the load-failed event is sent with an empty payload rather than
            // a display-failed event.
            KiwiAdsManager.unitySendMessage(OnKiwiInterstitialAdLoadFailedEvent, "");
        }

    }

    /**
     * Forwards full-screen callbacks for one entry. Dismissal and show failure both clear the
     * loaded entry if it is still this one, so the next show needs a new load.
     */
    private class InterstitialAdListener extends FullScreenContentCallback {
        private final AdsInfo adsInfo;

        InterstitialAdListener(AdsInfo info) {
            adsInfo = info;
        }

        @Override
        public void onAdShowedFullScreenContent() {
            Log.i(TAG, "Interstitial ad shown: " + adsInfo.getAdsInfoStr());
            KiwiAdsManager.unitySendMessage(OnKiwiInterstitialAdDisplayedEvent, adsInfo.getAdsInfoStr());
            // Revenue-paid is sent right after displayed, with the same payload, on every show.
            KiwiAdsManager.unitySendMessage(OnKiwiInterstitialAdRevenuePaidEvent, adsInfo.getAdsInfoStr());
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            Log.i(TAG, "Interstitial ad (" + adsInfo.getAdsInfoStr() + ") failed to show with error: " + adError.getMessage());

            KiwiAdsManager.unitySendMessage(OnKiwiInterstitialAdDisplayFailedEvent, adsInfo.getAdsInfoStr());
            if (GoogleInterstitialAdsManager.this.loadedAdsInfo == adsInfo) {
                GoogleInterstitialAdsManager.this.loadedAdsInfo = null;
            }
        }

        @Override
        public void onAdClicked() {
            Log.i(TAG, "Interstitial ad clicked: " + adsInfo.getAdsInfoStr());
            KiwiAdsManager.unitySendMessage(OnKiwiInterstitialAdClickedEvent, adsInfo.getAdsInfoStr());
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            Log.i(TAG, "Interstitial ad hidden: " + adsInfo.getAdsInfoStr());

            KiwiAdsManager.unitySendMessage(OnKiwiInterstitialAdHiddenEvent, adsInfo.getAdsInfoStr());
            if (GoogleInterstitialAdsManager.this.loadedAdsInfo == adsInfo) {
                GoogleInterstitialAdsManager.this.loadedAdsInfo = null;
            }
        }
    }
}
