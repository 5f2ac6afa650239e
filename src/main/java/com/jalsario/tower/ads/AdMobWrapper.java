/*
 * Wraps one AdMob interstitial behind the AdsWrapper interface: the constructor sets the ad unit,
 * attaches a listener and starts loading the first ad. Callers check isLoaded before show. Each
 * close logs analytics, requests a fresh ad, notifies the close listener and restarts background
 * music. onDestroy drops both references, after which isLoaded returns false and show does
 * nothing.
 */
package com.jalsario.tower.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jalsario.tower.utils.AnalyticsHelper;
import com.jalsario.tower.utils.SoundUtils;

public class AdMobWrapper implements AdsWrapper {
    private String logEvent;

    private InterstitialAd interstitialAd;
    private AdCloseListener adCloseListener;

    public AdMobWrapper(Activity activity, String admobUnitId, String logEvent, AdCloseListener adCloseListener) {
        this.logEvent = logEvent;
        this.adCloseListener = adCloseListener;

        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(admobUnitId);

        // Opening an ad pauses background music. Closing it restores music only after the next
        // load has been requested and the caller has been notified.
        AdListener adListener = new AdListener() {
            @Override
            public void onAdOpened() {
                SoundUtils.stopBackgroundMusic();
            }

            @Override
            public void onAdClosed() {
                AnalyticsHelper.logEvent(AnalyticsHelper.Event.TotalAdsClosed);
                AnalyticsHelper.logEvent(AnalyticsHelper.Event.AdsClosed);
                requestNewInterstitial();
                if (AdMobWrapper.this.adCloseListener != null) {
                    AdMobWrapper.this.adCloseListener.onAdClosed();
                }
                SoundUtils.playBackgroundMusic(0);
            }
        };
        interstitialAd.setAdListener(adListener);

        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        // After onDestroy the ad is null, so a late close callback cannot start a new load.
        if (interstitialAd == null) return;
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        interstitialAd = null;
        adCloseListener = null;
    }

    @Override
    public boolean isLoaded() {
        if (interstitialAd == null) return false;
        return interstitialAd.isLoaded();
    }

    @Override
    public void show() {
        if (interstitialAd != null) {
            AnalyticsHelper.logEvent(AnalyticsHelper.Event.TotalAdsShowed);
            AnalyticsHelper.logEvent(AnalyticsHelper.Event.AdsShowed);
            interstitialAd.show();
        }
    }
}
