// Stand-in for Google Mobile Ads (public API not served): the reward a rewarded ad gives.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
