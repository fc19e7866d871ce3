// Stand-in for Amazon APS bidding (not served): a bid request. With no bidding service here, every
// load answers onFailure (no bid) on the main thread.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private final DTBAdNetworkInfo networkInfo;
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    /**
     * Sends no request: it always posts onFailure with NO_FILL to the main looper and never calls
     * onSuccess, whereas the Amazon SDK's loadAd asks for a bid and answers onSuccess when one
     * comes back.
     */
    public void loadAd(DTBAdCallback callback) {
        String slot = sizes.length == 0 ? "" : sizes[0].slotUuid;
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(
                new AdError(AdError.ErrorCode.NO_FILL, "No bid for slot " + slot + " (" + networkInfo.network + ")")));
    }
}
