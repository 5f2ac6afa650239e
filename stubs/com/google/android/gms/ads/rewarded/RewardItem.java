/*
 * Stand-in for the Google Mobile Ads SDK (pre-20 API): the reward an ad grants; the app reads nothing from it.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
