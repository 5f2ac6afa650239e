/*
 * Stand-in for the Google Mobile Ads SDK (pre-20 API), which no reachable registry serves.
 * A plain local stand-in for the ad service: no network, no real ads, so there is nothing to set up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
