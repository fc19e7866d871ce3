/*
 * Runs one scripted Unity session for inspection, with no assertions. It seeds leaderboard scores
 * and a TradPlus fill, calls the leaderboard and MAX bridges, then prints the cached banner count
 * and every message logged under the Unity tag.
 */
package com.zenvano.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.PlayGames;
import com.tradplus.ads.open.banner.TPBanner;
import com.unity3d.player.UnityPlayerActivity;
import com.zenvano.game.android.StarLeaderboardBridge;
import com.zenvano.max.mediation.library.KiwiMaxAdsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part for a few jobs and prints what Unity heard. Run it with
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        PlayGames.setScore("weekly_stars", "p-ann", "Ann", 1200);
        PlayGames.setScore("weekly_stars", "p-bo", "Bo", 900);
        PlayGames.setScore("weekly_stars", "p-cy", "Cy", 450);
        // Only tp-banner-a gets a fill, so of the two units started below at most one can be
        // cached.
        TPBanner.fills.put("tp-banner-a", "1.8");

        StarLeaderboardBridge.submitScore("weekly_stars", 2, 1000, 202650, 1);
        StarLeaderboardBridge.load(1, "weekly_stars", 2, false);
        KiwiMaxAdsManager.initialize(false, new KiwiMaxAdsManager.KiwiBackgroundCallback() {
            // Both callback overloads print; the second one also prints the error text.
            @Override
            public void onEvent(String event, String msg) {
                System.out.println("MAX event " + event + ": " + msg);
            }

            @Override
            public void onEvent(String event, String msg, String err) {
                System.out.println("MAX event " + event + ": " + msg + " / " + err);
            }
        });
        KiwiMaxAdsManager.initializeTradPlus("tp-app", "tp-banner-a,tp-banner-b");
        // Runs the main looper's queued work so that loads and messages finish before anything is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("TradPlus cached banners: " + KiwiMaxAdsManager.getTradPlusCachedAdCount());
        // Messages meant for Unity are read back from the log under the Unity tag and printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received " + item.msg);
        }
    }
}
