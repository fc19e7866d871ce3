/*
 * Plays the Unity side of the Google interstitial and rewarded waterfalls and checks, in order,
 * every message KiwiAdsManager sends back. AdService.fillUnits chooses which ad units fill. Where
 * a test must decide when a show ends, ad construction is mocked and the full-screen callback is
 * captured and fired by hand.
 */
package com.zaltevel.ads.mediation.googleads.library;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;

import com.google.android.gms.ads.AdService;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.zenvano.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KiwiAdsManagerTest {
    /**
     * Three entries in list order admob-1, other-1 and gam-1, with eCPM 3, 2 and 1.
     */
    private static final String WATERFALL = "[{\"network\":\"Admob\",\"aid\":\"admob-1\",\"ecpm\":3},"
            + "{\"network\":\"Other\",\"aid\":\"other-1\",\"ecpm\":2},{\"network\":\"gam\",\"aid\":\"gam-1\",\"ecpm\":1}]";
    private static final String GAM = "{\"network\":\"gam\",\"aid\":\"gam-1\",\"ecpm\":1}";

    @Before
    public void setUp() throws Exception {
        Host.reset(GoogleInterstitialAdsManager.getInstance());
        Host.reset(GoogleRewardedAdsManager.getInstance());
        AdService.fillUnits.clear();
        Host.start();
    }

    private static void assertUnity(String... messages) {
        // Compares the whole ordered list, so an extra or a missing message fails as well as a
        // wrong one.
        assertEquals(Arrays.asList(messages), Host.unity());
    }

    @Test
    public void interstitialWaterfallLoadsTheFirstFilledEntryAndShowsIt() {
        // Only gam-1 fills, so admob-1 and other-1 miss first; no failure is sent for them, and
        // the loaded event names gam-1.
        AdService.fillUnits.add("gam-1");
        KiwiAdsManager.requestInterstitialAds(WATERFALL, true);
        Host.idle();
        // The show yields displayed, revenue paid and hidden, in that order, all naming the same
        // entry.
        KiwiAdsManager.showInterstitialAds();
        assertUnity("KiwiAdsManager.OnKiwiInterstitialAdLoadedEvent: " + GAM,
                "KiwiAdsManager.OnKiwiInterstitialAdDisplayedEvent: " + GAM,
                "KiwiAdsManager.OnKiwiInterstitialAdRevenuePaidEvent: " + GAM,
                "KiwiAdsManager.OnKiwiInterstitialAdHiddenEvent: " + GAM);
    }

    @Test
    public void rewardedWaterfallLoadsShowsAndRewards() {
        AdService.fillUnits.add("gam-1");
        // A false gdprFlag still loads; the rewarded show adds video started, video completed and
        // user rewarded events between display and hidden.
        KiwiAdsManager.requestRewardedVideoAds(WATERFALL, false);
        Host.idle();
        KiwiAdsManager.showRewardedAds();
        assertUnity("KiwiAdsManager.OnKiwiRewardedAdLoadedEvent: " + GAM,
                "KiwiAdsManager.OnKiwiRewardedAdDisplayedEvent: " + GAM,
                "KiwiAdsManager.OnKiwiRewardedAdVideoStartedEvent: " + GAM,
                "KiwiAdsManager.OnKiwiRewardedAdRevenuePaidEvent: " + GAM,
                "KiwiAdsManager.OnKiwiRewardedAdVideoCompletedEvent: " + GAM,
                "KiwiAdsManager.OnKiwiUserRewardedEvent: " + GAM,
                "KiwiAdsManager.OnKiwiRewardedAdHiddenEvent: " + GAM);
    }

    @Test
    public void anInterstitialLoadedDuringAShowStaysForTheNextShow() {
        AdService.fillUnits.add("admob-1");
        // Mocked ads never end a show on their own, so the first interstitial stays on screen
        // while the next request loads a second one.
        try (MockedConstruction<InterstitialAd> ads = mockConstruction(InterstitialAd.class)) {
            KiwiAdsManager.requestInterstitialAds(WATERFALL, true);
            Host.idle();
            KiwiAdsManager.showInterstitialAds();
            verify(ads.constructed().get(0)).show(any());
            KiwiAdsManager.requestInterstitialAds(WATERFALL, true);
            Host.idle();
            ArgumentCaptor<FullScreenContentCallback> callback = ArgumentCaptor.forClass(FullScreenContentCallback.class);
            // The callback set on the first ad is captured and dismissed by hand; the next show
            // must then pick the second ad.
            verify(ads.constructed().get(0)).setFullScreenContentCallback(callback.capture());
            callback.getValue().onAdDismissedFullScreenContent();
            KiwiAdsManager.showInterstitialAds();
            verify(ads.constructed().get(1)).show(any());
        }
    }

    @Test
    public void onlyTheLastFailureIsReportedAndARequestWhileLoadingIsRefused() {
        // The second call arrives while the first is still loading and is refused at once, so its
        // message comes first.
        KiwiAdsManager.requestInterstitialAds(WATERFALL, true);
        KiwiAdsManager.requestInterstitialAds(WATERFALL, true);
        // After idling all three entries have missed, and only the last, gam-1, is named in the
        // failure.
        Host.idle();
        assertUnity("KiwiAdsManager.OnKiwiInterstitialAdLoadFailedEvent: Ads is loading, just return",
                "KiwiAdsManager.OnKiwiInterstitialAdLoadFailedEvent: No fill for gam-1");
    }

    @Test
    public void anEmptyOrMalformedListAndAShowWithNothingLoadedFail() {
        // An empty array and a string that is not JSON both give the same empty-list failure.
        KiwiAdsManager.requestInterstitialAds("[]", true);
        KiwiAdsManager.requestRewardedVideoAds("not json", true);
        // Showing with nothing loaded sends an empty message: the interstitial reports it as a
        // load failure, the rewarded ad as a display failure.
        KiwiAdsManager.showInterstitialAds();
        KiwiAdsManager.showRewardedAds();
        assertUnity("KiwiAdsManager.OnKiwiInterstitialAdLoadFailedEvent: Ads info list is empty",
                "KiwiAdsManager.OnKiwiRewardedAdLoadFailedEvent: Ads info list is empty",
                "KiwiAdsManager.OnKiwiInterstitialAdLoadFailedEvent: ",
                "KiwiAdsManager.OnKiwiRewardedAdDisplayFailedEvent: ");
    }

    @Test
    public void userRewardedComesOnlyWhenTheShownAdEarnedTheReward() {
        AdService.fillUnits.add("admob-1");
        try (MockedConstruction<RewardedAd> ads = mockConstruction(RewardedAd.class)) {
            KiwiAdsManager.requestRewardedVideoAds(WATERFALL, true);
            Host.idle();
            // Mocked shows emit no display events; only the messages driven by the captured
            // callbacks appear below.
            KiwiAdsManager.showRewardedAds();
            ArgumentCaptor<OnUserEarnedRewardListener> reward = ArgumentCaptor.forClass(OnUserEarnedRewardListener.class);
            verify(ads.constructed().get(0)).show(any(), reward.capture());
            // A second rewarded ad loads while the first is on screen; admob-1 fills both times,
            // hence two loaded events.
            KiwiAdsManager.requestRewardedVideoAds(WATERFALL, true);
            Host.idle();
            // Only the first ad earns the reward, so user rewarded appears once, before its hidden
            // event; the second ad, dismissed without a reward, gets only completed and hidden.
            reward.getValue().onUserEarnedReward(null);
            dismiss(ads.constructed().get(0));
            KiwiAdsManager.showRewardedAds();
            dismiss(ads.constructed().get(1));
        }
        String admob = "{\"network\":\"Admob\",\"aid\":\"admob-1\",\"ecpm\":3}";
        assertUnity("KiwiAdsManager.OnKiwiRewardedAdLoadedEvent: " + admob,
                "KiwiAdsManager.OnKiwiRewardedAdLoadedEvent: " + admob,
                "KiwiAdsManager.OnKiwiRewardedAdVideoCompletedEvent: " + admob,
                "KiwiAdsManager.OnKiwiUserRewardedEvent: " + admob,
                "KiwiAdsManager.OnKiwiRewardedAdHiddenEvent: " + admob,
                "KiwiAdsManager.OnKiwiRewardedAdVideoCompletedEvent: " + admob,
                "KiwiAdsManager.OnKiwiRewardedAdHiddenEvent: " + admob);
    }

    /** Plays the end of a show, after verifying that the ad was shown. */
    private static void dismiss(RewardedAd ad) {
        verify(ad).show(any(), any());
        ArgumentCaptor<FullScreenContentCallback> callback = ArgumentCaptor.forClass(FullScreenContentCallback.class);
        verify(ad).setFullScreenContentCallback(callback.capture());
        callback.getValue().onAdDismissedFullScreenContent();
    }
}
