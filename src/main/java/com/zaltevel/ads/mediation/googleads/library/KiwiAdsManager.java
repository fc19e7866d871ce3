/*
 * Static bridge from Unity calls to the two Google ad managers, each reached through its
 * getInstance singleton. Requests run on the calling thread with Unity's current activity. Shows
 * are posted to that activity's UI thread.
 */
package com.zaltevel.ads.mediation.googleads.library;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The Google ads entry points that Unity calls. Each manager reports back to the game object
 * "KiwiAdsManager" through unitySendMessage.
 */
public class KiwiAdsManager {
    private static final String GAME_OBJECT = "KiwiAdsManager";

    static void unitySendMessage(String event, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, event, message);
    }

    public static void requestInterstitialAds(String adsInfoJson, boolean gdprFlag) {
        GoogleInterstitialAdsManager.getInstance().requestInterstitialAds(UnityPlayer.currentActivity, adsInfoJson, gdprFlag);
    }

    public static void showInterstitialAds() {
        // The activity is read once, so the posted show uses the same activity that queued it; a
        // null current activity fails here with a NullPointerException.
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> GoogleInterstitialAdsManager.getInstance().showInterstitialAds(activity));
    }

    public static void requestRewardedVideoAds(String adsInfoJson, boolean gdprFlag) {
        GoogleRewardedAdsManager.getInstance().requestRewardedVideoAds(UnityPlayer.currentActivity, adsInfoJson, gdprFlag);
    }

    public static void showRewardedAds() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> GoogleRewardedAdsManager.getInstance().showRewardedAds(activity));
    }
}
