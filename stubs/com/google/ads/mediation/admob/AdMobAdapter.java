// Stand-in for Google Mobile Ads (public API not served): the AdMob adapter, which names the network extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
