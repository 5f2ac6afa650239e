/*
 * Stand-in for the Google Mobile Ads SDK (pre-20 API): the interstitial's callbacks.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
