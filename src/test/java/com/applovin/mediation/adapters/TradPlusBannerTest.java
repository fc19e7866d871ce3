/*
 * Drives the TradPlus banner cache and its MAX custom adapter together. Fills are set per unit in
 * TPBanner.fills as eCPM strings, TradPlus is started through KiwiMaxAdsManager, and the adapter
 * is asked for banners the way MAX asks. A request's placement id serves as an eCPM floor, and a
 * claimed banner leaves the cache until its unit loads again. Timed cases move the main looper's
 * clock, which the manager's class reads because it is instrumented.
 */
package com.applovin.mediation.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;
import com.tradplus.ads.open.banner.BannerAdListener;
import com.tradplus.ads.open.banner.TPBanner;
import com.zenvano.max.mediation.library.KiwiMaxAdsManager;
import com.zenvano.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

/** The manager's clock is System.currentTimeMillis, which Robolectric fakes only in the classes it instruments. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.applovin.mediation.adapters.TradPlusAdsBannerManager")
public class TradPlusBannerTest {
    private Activity activity;
    private TradPlusBannerCustomNetworkAdapter adapter;

    @Before
    public void setUp() throws Exception {
        Host.reset(TradPlusAdsBannerManager.Instance);
        Host.reset(TradPlusSdk.class);
        TPBanner.fills.clear();
        activity = Host.start();
        KiwiMaxAdsManager.initialize(true, null);
        adapter = new TradPlusBannerCustomNetworkAdapter(AppLovinSdk.getInstance(activity));
    }

    private static void idleFor(long ms) {
        // Advances the main looper's fake clock by ms and runs every task that falls due, which is
        // how the retry and expiry timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void startTradPlus(String units) {
        KiwiMaxAdsManager.initializeTradPlus("app-1", units);
        Host.idle();
    }

    /** Asks the adapter for a banner as MAX does and returns what it answered. */
    private MaxAdViewAdapterListener request(String placement, MaxAdFormat format, Activity on) {
        // Only the third-party placement id is stubbed; it carries the floor as a decimal string,
        // and malformed values are tried further down.
        MaxAdapterResponseParameters params = mock(MaxAdapterResponseParameters.class);
        when(params.getThirdPartyAdPlacementId()).thenReturn(placement);
        MaxAdViewAdapterListener listener = mock(MaxAdViewAdapterListener.class);
        adapter.loadAdViewAd(params, format, on, listener);
        Host.idle();
        return listener;
    }

    private static ViewGroup claimed(MaxAdViewAdapterListener listener) {
        ArgumentCaptor<View> view = ArgumentCaptor.forClass(View.class);
        // verify with no count demands exactly one onAdViewAdLoaded call, so handing over a banner
        // twice fails here.
        verify(listener).onAdViewAdLoaded(view.capture());
        return (ViewGroup) view.getValue();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static int loadsOf(String unit) {
        int loads = 0;
        // Each cache load writes one line under this tag, so counting lines counts load attempts
        // for a unit, failed ones included.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KiwiTradPlusBanner")) {
            if (item.msg.equals("ADX cache load: " + unit)) loads++;
        }
        return loads;
    }

    @Test
    public void tradPlusCacheKeepsOneBannerPerFilledUnitAndRefills() {
        TPBanner.fills.put("unitA", "2.5");
        // Only unitA has a fill, so unitB's load fails and one banner is cached.
        startTradPlus("unitA,unitB");
        assertEquals(1, KiwiMaxAdsManager.getTradPlusCachedAdCount());

        TPBanner.fills.put("unitB", "1");
        // Once unitB has a fill, a refill loads the missing unit, giving one banner per filled
        // unit.
        KiwiMaxAdsManager.refillTradPlusCache();
        Host.idle();
        assertEquals(2, KiwiMaxAdsManager.getTradPlusCachedAdCount());
    }

    @Test
    public void adapterHandsMaxTheCachedBannerShowsItAndReleasesItOnDestroy() throws Exception {
        TPBanner.fills.put("unitA", "2.5");
        startTradPlus("unitA");
        MaxAdapter.OnCompletionListener init = mock(MaxAdapter.OnCompletionListener.class);
        adapter.initialize(null, activity, init);
        Host.idle();
        verify(init).onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);

        // A floor of 2.5 equals unitA's eCPM, so the banner qualifies and is handed over, which
        // empties the cache.
        MaxAdViewAdapterListener max = request("2.5", MaxAdFormat.BANNER, activity);
        ViewGroup container = claimed(max);
        assertEquals(0, KiwiMaxAdsManager.getTradPlusCachedAdCount());
        activity.addContentView(container, new ViewGroup.LayoutParams(320, 50));
        verify(max).onAdViewAdDisplayed();

        adapter.onDestroy();
        Host.idle();
        // Destroy takes the TradPlus view out of the container and queues a reload of its unit.
        assertEquals(0, container.getChildCount());
        assertEquals("its unit is loaded again", 1, KiwiMaxAdsManager.getTradPlusCachedAdCount());
    }

    @Test
    public void theBestBannerAtOrAboveTheFloorWinsAndATieKeepsPoolOrder() throws Exception {
        TPBanner.fills.put("low", "1");
        TPBanner.fills.put("first", "3");
        TPBanner.fills.put("second", "3.0");
        startTradPlus("low,first,second");

        // A floor of 2 admits first at 3 and second at 3.0; they tie at 3, so first wins by pool
        // order and its ecpm string is "3".
        ViewGroup best = claimed(request("2", MaxAdFormat.BANNER, activity));
        assertEquals("3", ((TPAdInfo) field(best.getChildAt(0), "adInfo")).ecpm);
        // With first claimed, a floor of 3 still admits second at 3.0, so the comparison is
        // numeric; a LEADER request is served from the same cache.
        assertEquals("3.0", ((TPAdInfo) field(claimed(request("3", MaxAdFormat.LEADER, activity)).getChildAt(0), "adInfo")).ecpm);

        // Only low at 1 remains, below the 1.5 floor, so the request gets NO_FILL and no view.
        MaxAdViewAdapterListener none = request("1.5", MaxAdFormat.MREC, activity);
        verify(none).onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
        verify(none, never()).onAdViewAdLoaded(any(View.class));
    }

    @Test
    public void aClaimedBannerIsShownOnceAndItsEventsReachMax() throws Exception {
        TPBanner.fills.put("unitA", "2");
        startTradPlus("unitA");
        MaxAdViewAdapterListener max = request("0", MaxAdFormat.BANNER, activity);
        ViewGroup container = claimed(max);
        activity.addContentView(container, new ViewGroup.LayoutParams(320, 50));
        ((ViewGroup) container.getParent()).removeView(container);
        activity.addContentView(container, new ViewGroup.LayoutParams(320, 50));
        verify(max, times(1)).onAdViewAdDisplayed();

        // The TradPlus listener is read from the banner view, so its callbacks can be fired by
        // hand and followed through to MAX.
        BannerAdListener tradPlus = (BannerAdListener) field(container.getChildAt(0), "listener");
        tradPlus.onAdClicked(null);
        verify(max).onAdViewAdClicked();
        tradPlus.onAdClosed(null);
        verify(max).onAdViewAdHidden();
        // Closing queues a reload; idling lets it finish, and unitA still has a fill, so the cache
        // holds one banner again.
        Host.idle();
        assertEquals("the closed banner's unit loads again", 1, KiwiMaxAdsManager.getTradPlusCachedAdCount());
    }

    @Test
    public void eachRejectedRequestReportsItsError() {
        // Before the start even a well-formed request gets NOT_INITIALIZED; after it, a null
        // activity and an INTERSTITIAL format each fail with their own error.
        verify(request("1", MaxAdFormat.BANNER, activity)).onAdViewAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
        startTradPlus("unitA");
        verify(request("1", MaxAdFormat.BANNER, null)).onAdViewAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY);
        verify(request("1", MaxAdFormat.INTERSTITIAL, activity)).onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
        // Blank, non-numeric, negative, NaN and null placements each fail with code -5202 instead
        // of being read as a floor.
        for (String placement : new String[]{" ", "abc", "-1", "NaN", null}) {
            verify(request(placement, MaxAdFormat.BANNER, activity)).onAdViewAdLoadFailed(argThat(error -> error.getCode() == -5202));
        }
    }

    @Test
    public void aFailingUnitWaits10Then30Then60SecondsThenFiveMinutes() {
        startTradPlus("unitA");
        // No unit has a fill, so each failure schedules the next load after the next wait in this
        // list.
        long[] waits = {10_000, 30_000, 60_000, 300_000};
        for (int i = 0; i < waits.length; i++) {
            assertEquals(i + 1, loadsOf("unitA"));
            // One millisecond short of the wait no new load has started; the final millisecond
            // starts it.
            idleFor(waits[i] - 1);
            assertEquals(i + 1, loadsOf("unitA"));
            idleFor(1);
        }
        assertEquals(5, loadsOf("unitA"));
    }

    @Test
    public void aLoadedBannerExpiresAfterTenMinutes() {
        TPBanner.fills.put("unitA", "1");
        startTradPlus("unitA");
        TPBanner.fills.clear();
        // At 599999 ms the banner is still cached; at exactly 600000 ms it is dropped, and the
        // cleared fills keep a reload from replacing it.
        idleFor(600_000 - 1);
        assertEquals(1, KiwiMaxAdsManager.getTradPlusCachedAdCount());
        idleFor(1);
        assertEquals(0, KiwiMaxAdsManager.getTradPlusCachedAdCount());
    }

    @Test
    public void theAdapterCannotStartTradPlusBeforeTheAppButMayJoinItsStart() {
        MaxAdapter.OnCompletionListener init = mock(MaxAdapter.OnCompletionListener.class);
        adapter.initialize(null, activity, init);
        Host.idle();
        // Before the app calls initializeTradPlus, the adapter reports failure with this message
        // instead of starting TradPlus itself.
        verify(init).onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                "TradPlus initialization has not been started by the app");

        TPBanner.fills.put("unitA", "1");
        // No idle runs between the app's call and the adapter's, so the adapter joins a start
        // still in progress and gets success once it completes.
        KiwiMaxAdsManager.initializeTradPlus("app-1", "unitA");
        adapter.initialize(null, activity, init);
        Host.idle();
        verify(init).onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
        assertEquals("the app's start still fills the cache", 1, KiwiMaxAdsManager.getTradPlusCachedAdCount());
    }

    @Test
    public void amazonSlotIdIsKeptForTheFunclickBanner() {
        KiwiMaxAdsManager.setAmazonSlotId("funclick-slot");
        assertSame("funclick-slot", FunclickAdsBannerManager.Instance.amazonSlotId);
    }
}
