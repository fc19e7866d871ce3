/*
 * Drives KiwiMaxAdsManager against mocked AppLovin MAX objects and checks what the game hears
 * through its KiwiBackgroundCallback. Every MaxInterstitialAd the manager builds is a Mockito
 * mock, so a test captures the listeners it registered and fires MAX's callbacks by hand. Events
 * are collected off the test thread in a blocking queue and awaited with next. The tests cover the
 * interstitial cache and its ids, showing and disposal, and the pool of objects left by failed
 * loads. They also cover one-hour expiry on the main looper's clock, the Amazon bid that precedes
 * a load when a slot is given, and the banner's layout and lifecycle.
 */
package com.zenvano.max.mediation.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.zenvano.testing.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KiwiMaxAdsManagerTest {
    /**
     * One hour: the cached-ad lifetime and the wait before a hidden, unpaid show is disposed,
     * which aShowIsDisposedOnceItEnds checks to the millisecond.
     */
    private static final long HOUR_MS = 3_600_000L;

    /** What the game heard: event, message, error and the thread it came on. */
    private final LinkedBlockingQueue<String[]> events = new LinkedBlockingQueue<>();
    private MockedConstruction<MaxInterstitialAd> inters;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The interstitial and banner singletons are reset by instance, emptying caches and pools
        // left by earlier tests.
        Host.reset(KiwiInterstitialAdsManager.getInstance());
        Host.reset(KiwiBannerAdsManager.getInstance());
        activity = Host.start();
        // The callback records the thread name so tests can check that events are delivered on
        // KiwiAds.
        KiwiMaxAdsManager.initialize(true, new KiwiMaxAdsManager.KiwiBackgroundCallback() {
            @Override
            public void onEvent(String event, String msg) {
                // The two-argument form records a null error, keeping every entry four long.
                events.add(new String[]{event, msg, null, Thread.currentThread().getName()});
            }

            @Override
            public void onEvent(String event, String msg, String err) {
                events.add(new String[]{event, msg, err, Thread.currentThread().getName()});
            }
        });
        // Every MaxInterstitialAd built from here on is a mock whose getAdUnitId returns the first
        // constructor argument, the unit id, so the manager's calls on it can be verified.
        inters = mockConstruction(MaxInterstitialAd.class,
                (ad, context) -> when(ad.getAdUnitId()).thenReturn((String) context.arguments().get(0)));
    }

    @After
    public void tearDown() {
        // Closing ends construction mocking, which would otherwise carry into later tests on this
        // thread.
        inters.close();
    }

    private String[] next() throws InterruptedException {
        // Waits up to five seconds for the KiwiAds thread, failing rather than hanging if an event
        // never comes.
        String[] event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event reached the game", event);
        return event;
    }

    private static MaxAd maxAd(String unit, String network, String placement) {
        // A loaded ad of format INTERSTITIAL with revenue 0.5 and waterfall "wf"; network and
        // placement are what the duplicate check compares.
        MaxAd ad = mock(MaxAd.class);
        MaxAdWaterfallInfo waterfall = mock(MaxAdWaterfallInfo.class);
        when(waterfall.getName()).thenReturn("wf");
        when(ad.getAdUnitId()).thenReturn(unit);
        when(ad.getFormat()).thenReturn(MaxAdFormat.INTERSTITIAL);
        when(ad.getNetworkName()).thenReturn(network);
        when(ad.getNetworkPlacement()).thenReturn(placement);
        when(ad.getRevenue()).thenReturn(0.5);
        when(ad.getWaterfall()).thenReturn(waterfall);
        return ad;
    }

    private static MaxAdListener listener(MaxInterstitialAd ad) {
        ArgumentCaptor<MaxAdListener> captor = ArgumentCaptor.forClass(MaxAdListener.class);
        // verify defaults to exactly one call, so a second setListener on the same object would
        // fail the test.
        verify(ad).setListener(captor.capture());
        return captor.getValue();
    }

    private static MaxAdRevenueListener revenue(MaxInterstitialAd ad) {
        ArgumentCaptor<MaxAdRevenueListener> captor = ArgumentCaptor.forClass(MaxAdRevenueListener.class);
        verify(ad).setRevenueListener(captor.capture());
        return captor.getValue();
    }

    private MaxInterstitialAd lastConstructed() {
        // The newest object built; after a load that reused a pooled object it is not the one
        // loading.
        List<MaxInterstitialAd> made = inters.constructed();
        return made.get(made.size() - 1);
    }

    /** Loads an ad on unit as MAX would answer it and returns the loaded event's JSON, passing earlier events. */
    private JSONObject load(String unit, MaxAd ad) throws Exception {
        // A null Amazon slot makes the load start at once, with no bid to wait for; events before
        // the loaded one, such as an earlier failure, are skipped.
        KiwiMaxAdsManager.loadInterstitialMaxAds(unit, null);
        listener(lastConstructed()).onAdLoaded(ad);
        String[] event;
        do event = next(); while (!event[0].equals("OnKiwiInterstitialMaxAdLoadedEvent"));
        return new JSONObject(event[1]);
    }

    private static MaxError error() {
        // No waterfall is stubbed, so getWaterfall gives Mockito's default null, which the error
        // JSON shows as an empty string.
        MaxError error = mock(MaxError.class);
        when(error.getCode()).thenReturn(204);
        when(error.getMessage()).thenReturn("No Fill");
        return error;
    }

    @Test
    public void adEventsReachTheGameInOrderOnTheKiwiAdsThread() throws Exception {
        KiwiMaxAdsManager.loadInterstitialMaxAds("unit-events", null);
        MaxAdListener listener = listener(lastConstructed());
        // Both callbacks fire on the test thread, yet both events must arrive on KiwiAds in the
        // order fired.
        listener.onAdLoadFailed("unit-events", error());
        listener.onAdLoaded(maxAd("unit-events", "AppLovin", "np"));

        String[] failed = next();
        assertEquals("OnKiwiMaxInterstitialAdLoadFailedEvent", failed[0]);
        assertEquals("unit-events", failed[1]);
        JSONObject error = new JSONObject(failed[2]);
        assertEquals(204, error.getInt("code"));
        assertEquals("No Fill", error.getString("message"));
        assertEquals("", error.getString("waterfall"));
        assertEquals("KiwiAds", failed[3]);

        String[] loaded = next();
        assertEquals("OnKiwiInterstitialMaxAdLoadedEvent", loaded[0]);
        JSONObject ad = new JSONObject(loaded[1]);
        assertEquals("unit-events", ad.getString("adUnitId"));
        // MaxAdFormat.INTERSTITIAL is reported as "INTER".
        assertEquals("INTER", ad.getString("adFormat"));
        assertEquals("AppLovin", ad.getString("networkName"));
        assertEquals(0.5, ad.getDouble("revenue"), 0);
        assertEquals("wf", ad.getString("waterfall"));
        assertEquals("np", ad.getString("networkPlacement"));
        assertEquals("KiwiAds", loaded[3]);
    }

    @Test
    public void loadCachesTheAdAndAFailedLoadPoolsItsObject() throws Exception {
        JSONObject loaded = load("unit-load", maxAd("unit-load", "AppLovin", "a"));
        // The fresh ad is cached and its cacheTime is the id later used by show and destroy.
        assertTrue(loaded.getBoolean("isCached"));
        assertTrue(loaded.getBoolean("hasShowCallbackId"));
        assertTrue(loaded.getLong("cacheTime") > 0);
        assertTrue(KiwiMaxAdsManager.isInterstitialReady());

        // The first object still holds the cached ad, so this load builds a second one, which then
        // fails and goes to the pool.
        KiwiMaxAdsManager.loadInterstitialMaxAds("unit-load", null);
        MaxInterstitialAd failing = lastConstructed();
        listener(failing).onAdLoadFailed("unit-load", error());
        assertEquals("OnKiwiMaxInterstitialAdLoadFailedEvent", next()[0]);
        // Reloading takes the pooled object instead of building a third, which is why it sees
        // loadAd twice.
        KiwiMaxAdsManager.loadInterstitialMaxAds("unit-load", null);
        assertEquals("the pooled object is reloaded", 2, inters.constructed().size());
        verify(failing, times(2)).loadAd();

        // A pooled object is destroyed by destroyLoadingInterstitial.
        KiwiMaxAdsManager.destroyLoadingInterstitial("unit-load");
        verify(failing).destroy();
    }

    @Test
    public void withAnAmazonSlotTheLoadCarriesTheAmazonError() {
        // With slot-1 the load waits for the Amazon bid, which is answered on the main looper;
        // after idling, the bid's NO_FILL error is attached as amazon_ad_error and the load goes
        // ahead.
        KiwiMaxAdsManager.loadInterstitialMaxAds("unit-aps", "slot-1");
        MaxInterstitialAd ad = lastConstructed();
        verify(ad, never()).loadAd();
        Host.idle();
        verify(ad).setLocalExtraParameter(eq("amazon_ad_error"), any(com.amazon.device.ads.AdError.class));
        verify(ad).loadAd();
    }

    @Test
    public void showPlaysTheCachedAdAndItsCallbacksCarryTheCacheIdAndKey() throws Exception {
        MaxAd ad = maxAd("unit-show", "AppLovin", "s");
        long cacheId = load("unit-show", ad).getLong("cacheTime");
        MaxInterstitialAd inter = lastConstructed();

        // Placement "level" and custom data "data" go straight to showAd with the host activity;
        // "key-7" comes back on the show's callbacks.
        assertTrue(KiwiMaxAdsManager.tryShowCachedInterstitialWithKey("unit-show", cacheId, "level", "data", "key-7"));
        verify(inter).showAd("level", "data", activity);
        // Showing removes the cache item, so a second show with the same id fails and nothing is
        // ready.
        assertFalse("the item is used up", KiwiMaxAdsManager.tryShowCachedInterstitial("unit-show", cacheId, "level", null));
        assertFalse(KiwiMaxAdsManager.isInterstitialReady());

        listener(inter).onAdDisplayed(ad);
        String[] displayed = next();
        assertEquals("OnKiwiMaxInterstitialAdDisplayedEvent", displayed[0]);
        assertEquals(cacheId, new JSONObject(displayed[1]).getLong("cacheTime"));
        assertEquals("key-7", new JSONObject(displayed[1]).getString("requestKey"));

        // Revenue then hidden ends the show, after which the object is destroyed.
        revenue(inter).onAdRevenuePaid(ad);
        assertEquals("OnKiwiMaxAdRevenuePaidEvent", next()[0]);
        listener(inter).onAdHidden(ad);
        assertEquals("OnKiwiMaxInterstitialAdHiddenEvent", next()[0]);
        verify(inter).destroy();

        // A new load builds a new object; showInterstitial passes null custom data and no key, so
        // callbacks leave requestKey out.
        long second = load("unit-show", maxAd("unit-show", "AppLovin", "t")).getLong("cacheTime");
        KiwiMaxAdsManager.showInterstitial("unit-show", second, "menu");
        verify(lastConstructed()).showAd("menu", null, activity);
        listener(lastConstructed()).onAdClicked(ad);
        assertFalse(new JSONObject(next()[1]).has("requestKey"));
    }

    @Test
    public void destroyRemovesTheCachedAd() throws Exception {
        long cacheId = load("unit-destroy", maxAd("unit-destroy", "AppLovin", "d")).getLong("cacheTime");
        // Destroying by cache id destroys the object and drops the item, so it can no longer be
        // shown.
        KiwiMaxAdsManager.destroyInterstitial("unit-destroy", cacheId);
        verify(lastConstructed()).destroy();
        assertFalse(KiwiMaxAdsManager.isInterstitialReady());
        assertFalse(KiwiMaxAdsManager.tryShowCachedInterstitial("unit-destroy", cacheId, "p", null));
    }

    @Test
    public void cacheIdsRiseStrictlyAndDuplicatesAreNotCached() throws Exception {
        // A second ironSource ad with the same placement is not cached; a new placement, or the
        // same placement on AppLovin, is. Loads may land in one millisecond, yet the ids must
        // still strictly rise.
        long first = load("unit-ids", maxAd("unit-ids", "ironSource", "same")).getLong("cacheTime");
        JSONObject sameIronSource = load("unit-ids", maxAd("unit-ids", "ironSource", "same"));
        assertFalse(sameIronSource.getBoolean("isCached"));
        long second = load("unit-ids", maxAd("unit-ids", "ironSource", "other")).getLong("cacheTime");
        long third = load("unit-ids", maxAd("unit-ids", "AppLovin", "same")).getLong("cacheTime");
        assertTrue(first < second && second < third);
    }

    @Test
    public void anExpiredItemIsUsedUpAndNotShown() throws Exception {
        long cacheId = load("unit-old", maxAd("unit-old", "AppLovin", "o")).getLong("cacheTime");
        // idleFor moves the main looper's clock past one hour; the expired item then counts as not
        // ready, is refused and has its object destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HOUR_MS + 1));
        assertFalse(KiwiMaxAdsManager.isInterstitialReady());
        assertFalse(KiwiMaxAdsManager.tryShowCachedInterstitial("unit-old", cacheId, "p", null));
        verify(lastConstructed(), never()).showAd(any(String.class), any(), any(Activity.class));
        verify(lastConstructed()).destroy();
    }

    @Test
    public void oneAdObjectIsShownOnce() throws Exception {
        MaxAd ad = maxAd("unit-once", "AppLovin", "x");
        long first = load("unit-once", ad).getLong("cacheTime");
        MaxInterstitialAd inter = lastConstructed();
        // MAX reloading the same object gives it a second cache id; once the first is shown the
        // second is refused, as one object plays only once.
        listener(inter).onAdLoaded(maxAd("unit-once", "AppLovin", "reloaded"));
        long second = new JSONObject(next()[1]).getLong("cacheTime");

        assertTrue(KiwiMaxAdsManager.tryShowCachedInterstitial("unit-once", first, "p", null));
        assertFalse(KiwiMaxAdsManager.tryShowCachedInterstitial("unit-once", second, "p", null));
        verify(inter, times(1)).showAd("p", null, activity);
    }

    /** Shows a freshly loaded ad on unit and returns its object. */
    private MaxInterstitialAd shown(String unit, MaxAd ad) throws Exception {
        long cacheId = load(unit, ad).getLong("cacheTime");
        assertTrue(KiwiMaxAdsManager.tryShowCachedInterstitial(unit, cacheId, "p", null));
        return lastConstructed();
    }

    @Test
    public void aShowIsDisposedOnceItEnds() throws Exception {
        MaxAd ad = maxAd("unit-end", "AppLovin", "e");
        MaxInterstitialAd hiddenThenPaid = shown("unit-end", ad);
        // Hidden alone does not end a show; the revenue callback after it does.
        listener(hiddenThenPaid).onAdHidden(ad);
        verify(hiddenThenPaid, never()).destroy();
        revenue(hiddenThenPaid).onAdRevenuePaid(ad);
        verify(hiddenThenPaid).destroy();

        MaxInterstitialAd failed = shown("unit-end", ad);
        // A failed display ends the show at once.
        listener(failed).onAdDisplayFailed(ad, error());
        verify(failed).destroy();

        MaxInterstitialAd unpaid = shown("unit-end", ad);
        // Hidden with no revenue is disposed exactly one hour later on the main looper's clock;
        // revenue arriving after that does not destroy the object again.
        listener(unpaid).onAdHidden(ad);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HOUR_MS - 1));
        verify(unpaid, never()).destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        verify(unpaid).destroy();
        revenue(unpaid).onAdRevenuePaid(ad);
        verify(unpaid, times(1)).destroy();
    }

    @Test
    public void aFailedLoadPoolsAtMostThreeObjectsPerUnit() {
        // With an empty pool, four loads build four objects; when all fail, three go to the pool
        // and the fourth is destroyed.
        for (int i = 0; i < 4; i++) {
            KiwiMaxAdsManager.loadInterstitialMaxAds("unit-pool", null);
        }
        for (MaxInterstitialAd ad : inters.constructed()) listener(ad).onAdLoadFailed("unit-pool", error());
        verify(inters.constructed().get(3)).destroy();
        // The next four loads reuse the three pooled objects and build one new one, five in all.
        for (int i = 0; i < 4; i++) {
            KiwiMaxAdsManager.loadInterstitialMaxAds("unit-pool", null);
        }
        assertEquals("three pooled objects, then a new one", 5, inters.constructed().size());
        for (int i = 0; i < 3; i++) verify(inters.constructed().get(i), times(2)).loadAd();
    }

    private static FrameLayout.LayoutParams shownBanner(MaxAdView view) {
        // Captures the params from the single setLayoutParams call, made when the banner is shown.
        ArgumentCaptor<FrameLayout.LayoutParams> params = ArgumentCaptor.forClass(FrameLayout.LayoutParams.class);
        verify(view).setLayoutParams(params.capture());
        return params.getValue();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerIsLaidOverTheActivityAndReportsItsEvents() throws Exception {
        try (MockedConstruction<MaxAdView> views = mockConstruction(MaxAdView.class)) {
            // Position 1 with margins "10,20,30,40" in left, top, right, bottom order; a null slot
            // lets the banner load at once.
            KiwiMaxAdsManager.createBanner("banner-unit", null, 1, "10,20,30,40");
            MaxAdView view = views.constructed().get(0);
            verify(view).loadAd();

            // Showing starts auto refresh and lays the view over the activity with bottom-centre
            // gravity.
            KiwiMaxAdsManager.showBanner();
            verify(view).startAutoRefresh();
            FrameLayout.LayoutParams params = shownBanner(view);
            assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
            assertEquals("margins in dp at density 2", 20, params.leftMargin);
            assertEquals(40, params.topMargin);
            assertEquals(60, params.rightMargin);
            assertEquals(80, params.bottomMargin);

            ArgumentCaptor<MaxAdViewAdListener> listener = ArgumentCaptor.forClass(MaxAdViewAdListener.class);
            verify(view).setListener(listener.capture());
            listener.getValue().onAdLoaded(maxAd("banner-unit", "AppLovin", "b"));
            assertEquals("OnKiwiBannerMaxAdLoadedEvent", next()[0]);

            // Custom data goes to the live banner view; hide stops auto refresh and destroy
            // destroys the view.
            KiwiMaxAdsManager.setCustomData("user-1");
            verify(view).setCustomData("user-1");
            KiwiMaxAdsManager.hideBanner();
            verify(view).stopAutoRefresh();
            KiwiMaxAdsManager.destroyBanner();
            verify(view).destroy();

            // The second banner's dp string equals the first's pixel margins, yet it is converted
            // again: 20,40,60,80 become 40,80,120,160.
            KiwiMaxAdsManager.createBanner("banner-unit-2", null, 1, "20,40,60,80");
            KiwiMaxAdsManager.showBanner();
            params = shownBanner(views.constructed().get(1));
            assertEquals("dp string equal to the old pixels is still converted", 40, params.leftMargin);
            assertEquals(80, params.topMargin);
            assertEquals(120, params.rightMargin);
            assertEquals(160, params.bottomMargin);
        }
    }

    @Test
    public void bannerGravityFollowsThePositionCode() {
        // Indexed by position code: 0 top centre, 1 bottom centre, 2 top left, 3 top right, 4
        // bottom left, 5 bottom right, 6 centre.
        int[] gravities = {Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT,
                Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER};
        try (MockedConstruction<MaxAdView> views = mockConstruction(MaxAdView.class)) {
            for (int code = 0; code < gravities.length; code++) {
                KiwiMaxAdsManager.createBanner("banner-" + code, null, code, null);
                KiwiMaxAdsManager.showBanner();
                assertEquals(gravities[code], shownBanner(views.constructed().get(code)).gravity);
                // Each round destroys its banner, so the next createBanner builds a fresh view at
                // index code.
                KiwiMaxAdsManager.destroyBanner();
            }
        }
    }

    @Test
    public void aBannerMadeAfterDestroyStillLoadsAfterItsAmazonBid() {
        try (MockedConstruction<MaxAdView> views = mockConstruction(MaxAdView.class)) {
            // The banner is destroyed before its bid is answered; when the bid does answer, the
            // destroyed view must not load.
            KiwiMaxAdsManager.createBanner("banner-aps", "slot-2", 0, null);
            KiwiMaxAdsManager.destroyBanner();
            Host.idle();
            verify(views.constructed().get(0), never()).loadAd();

            // A new banner on the same slot is not blocked by the cancelled one: after its bid
            // fails it loads with the Amazon error attached.
            KiwiMaxAdsManager.createBanner("banner-aps", "slot-2", 0, null);
            Host.idle();
            MaxAdView second = views.constructed().get(1);
            verify(second).setLocalExtraParameter(eq("amazon_ad_error"), any(com.amazon.device.ads.AdError.class));
            verify(second).loadAd();
        }
    }
}
