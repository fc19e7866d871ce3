// Stand-in for TradPlus (not served): a banner view. Its seam, fills, gives the eCPM text of each ad
// unit that fills; loadAd answers onAdLoaded with it, or onAdLoadFailed (no fill) for any other
// unit, on the main thread. showAd reports an impression.
package com.tradplus.ads.open.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

import java.util.HashMap;
import java.util.Map;

public class TPBanner extends FrameLayout {
    public static final int ERROR_NO_FILL = 7;
    /** The seam: eCPM text by ad unit. Empty, so nothing fills, until a test or the example sets it. */
    public static final Map<String, String> fills = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BannerAdListener listener;
    private TPAdInfo adInfo;
    private boolean destroyed;

    public TPBanner(Context context) {
        super(context);
    }

    /**
     * Empty here, so nothing changes; in TradPlus this stops a loaded banner from showing itself
     * until showAd is called.
     */
    public void closeAutoShow() {
    }

    /**
     * The flag is ignored here; TradPlus would destroy the banner once its view leaves the window.
     */
    public void setAutoDestroy(boolean autoDestroy) {
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId) {
        final String ecpm = fills.get(adUnitId);
        mainHandler.post(() -> {
            if (destroyed || listener == null) return;
            if (ecpm == null) {
                listener.onAdLoadFailed(new TPAdError(ERROR_NO_FILL, "No fill for " + adUnitId));
                return;
            }
            adInfo = new TPAdInfo();
            adInfo.ecpm = ecpm;
            listener.onAdLoaded(adInfo);
        });
    }

    public void showAd() {
        if (!destroyed && adInfo != null && listener != null) listener.onAdImpression(adInfo);
    }

    public void onDestroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
