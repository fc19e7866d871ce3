/*
 * Holds one waterfall entry as immutable values and turns it back into a compact JSON string.
 */
package com.zaltevel.ads.mediation.googleads.library;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a waterfall: ad unit, network and eCPM, as Unity sent them.
 */
class AdsInfo {
    final String mAdUnit;
    final String mNetwork;
    final double mEcpm;

    AdsInfo(String adUnitId, String network, double ecpm) {
        mAdUnit = adUnitId;
        mNetwork = network;
        mEcpm = ecpm;
    }

    /**
     * The entry as JSON with the keys that setupAdsInfo reads. A missing eCPM (NaN) is left out,
     * because JSON has no NaN.
     */
    String getAdsInfoStr() {
        try {
            JSONObject info = new JSONObject().put("network", mNetwork).put("aid", mAdUnit);
            // Double.isFinite also drops infinite values, which org.json would refuse in put with
            // a JSONException.
            if (Double.isFinite(mEcpm)) info.put("ecpm", mEcpm);
            return info.toString();
        } catch (JSONException e) {
            // Any JSONException yields an empty string rather than a partly built object.
            return "";
        }
    }
}
