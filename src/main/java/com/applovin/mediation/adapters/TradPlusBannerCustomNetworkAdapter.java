/*
 * Connects a TradPlus banner source to AppLovin MAX as a custom ad-view network. MAX calls
 * initialize, then loadAdViewAd for each banner, leaderboard or MREC slot, and onDestroy when the
 * view goes away. Initialization, loading and teardown are handed to the shared
 * TradPlusAdsBannerManager.Instance, so this class only checks each request and turns the MAX
 * placement id into a floor eCPM. Each accepted load stamps a new request token, and onDestroy
 * passes that last token back to the manager; before any load it is still 0.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.zenvano.max.mediation.library.KiwiMaxAdsManager;
import com.tradplus.ads.open.TradPlusSdk;

public class TradPlusBannerCustomNetworkAdapter extends MediationAdapterBase implements MaxAdViewAdapter
{
    private static final String ADAPTER_VERSION = "1.0.0";
    private static final String TAG = "KiwiTradPlusBanner";

    /**
     * Identifies this instance's most recent accepted load. Every load that passes validation
     * overwrites it, and onDestroy passes it on.
     */
    private long requestToken;

    public TradPlusBannerCustomNetworkAdapter(final AppLovinSdk sdk)
    {
        super( sdk );
    }

    /**
     * Returning true asks MAX to call onDestroy on the UI thread, so the manager's destroy call is
     * made on that thread.
     */
    @Override
    public Boolean shouldDestroyOnUiThread()
    {
        return true;
    }

    @Override
    public void initialize(final MaxAdapterInitializationParameters param, final Activity activity, final OnCompletionListener listener)
    {
        // The manager's two outcomes map one to one onto MAX initialization statuses, and the
        // failure message is passed through unchanged.
        TradPlusAdsBannerManager.Instance.initializeFromAdapter(activity, new TradPlusAdsBannerManager.InitializationListener()
        {
            @Override
            public void onInitialized()
            {
                listener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, null);
            }

            @Override
            public void onInitializationFailed(String message)
            {
                listener.onCompletion(InitializationStatus.INITIALIZED_FAILURE, message);
            }
        });
    }

    @Override
    public void loadAdViewAd(final MaxAdapterResponseParameters param, final MaxAdFormat format, final Activity activity, final MaxAdViewAdapterListener listener)
    {
        final String placement = ( param == null ) ? null : param.getThirdPartyAdPlacementId();
        KiwiMaxAdsManager.log(TAG, "MAX entered TradPlus loadAdViewAd: format=" + format + ", placement=" + placement);

        // Checks run in this order: activity, manager initialization, format, placement. The first
        // failure reports its error and returns, so nothing reaches the manager.
        if ( activity == null )
        {
            KiwiMaxAdsManager.log(TAG, "MAX TradPlus request rejected: missing Activity");
            listener.onAdViewAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY);
            return;
        }

        if ( !TradPlusAdsBannerManager.Instance.isInitialized() )
        {
            KiwiMaxAdsManager.log(TAG, "MAX TradPlus request rejected: TradPlus not initialized");
            listener.onAdViewAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
            return;
        }

        // Only these three ad-view formats pass. A null format also fails here because it matches
        // none of them.
        if ( format != MaxAdFormat.BANNER && format != MaxAdFormat.LEADER && format != MaxAdFormat.MREC )
        {
            KiwiMaxAdsManager.log(TAG, "MAX TradPlus request rejected: unsupported format=" + format);
            listener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
            return;
        }

        // The third-party placement id is the floor price itself: "0.01" gives 0.01, and " 10 "
        // gives 10.0 after trimming.
        final Double floorEcpm = parseFloorEcpm(placement);
        if ( floorEcpm == null )
        {
            KiwiMaxAdsManager.log(TAG, "MAX TradPlus request rejected: invalid placement=" + placement);
            listener.onAdViewAdLoadFailed(new MaxAdapterError(MaxAdapterError.ERROR_CODE_INVALID_CONFIGURATION,
                    "Placement must be FLOOR_ECPM_USD, for example 10 or 0.01"));
            return;
        }

        // Set only after every check passes, so a rejected request leaves the previous token in
        // place for onDestroy.
        requestToken = System.nanoTime();
        KiwiMaxAdsManager.log(TAG, "MAX TradPlus cache request submitted: floorEcpm=" + floorEcpm + ", token=" + requestToken);
        TradPlusAdsBannerManager.Instance.loadBannerAd(floorEcpm, requestToken, listener);
    }

    @Override
    public String getSdkVersion()
    {
        return TradPlusSdk.getSdkVersion();
    }

    @Override
    public String getAdapterVersion()
    {
        return ADAPTER_VERSION;
    }

    @Override
    public void onDestroy()
    {
        TradPlusAdsBannerManager.Instance.destroy(requestToken);
    }

    /**
     * Returns null for anything not usable as a floor: null, blank, unparseable, negative,
     * infinite or NaN. Zero is accepted, so "0" gives 0.0, while "-1" and "abc" give null.
     */
    private static Double parseFloorEcpm(final String placement)
    {
        if ( placement == null || placement.trim().isEmpty() )
        {
            return null;
        }

        try
        {
            final double floorEcpm = Double.parseDouble(placement.trim());
            // Double.parseDouble accepts "NaN" and "Infinity" without throwing, so this check
            // filters them rather than the catch.
            if ( floorEcpm < 0 || Double.isInfinite(floorEcpm) || Double.isNaN(floorEcpm) )
            {
                return null;
            }
            return floorEcpm;
        }
        catch (NumberFormatException ignored)
        {
            return null;
        }
    }
}
