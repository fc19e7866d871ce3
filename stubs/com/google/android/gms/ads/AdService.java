// Stand-in for Google Mobile Ads (public API not served): the ad service. Its seam, fillUnits, names the ad units
// that fill; any other unit fails with a no-fill LoadAdError. Loads answer on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class AdService {
    public static final int ERROR_CODE_NO_FILL = 3;
    /** The seam: the ad units that fill. Empty, so nothing fills, until a test or the example sets it. */
    public static final Set<String> fillUnits = new HashSet<>();

    private AdService() {
    }

    public static <AdT> void load(String adUnitId, AdT ad, AdLoadCallback<AdT> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fillUnits.contains(adUnitId)) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill for " + adUnitId,
                        "com.google.android.gms.ads"));
            }
        });
    }
}
