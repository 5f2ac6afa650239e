/*
 * Process-wide singleton that starts the Mobile Ads SDK and records that it did, so later calls
 * return early. resume defers the start by two seconds on the activity's content view and drops it
 * if the activity is finishing by then.
 */
package com.jalsario.tower.ads;

import com.google.android.gms.ads.MobileAds;
import com.jalsario.tower.App;
import com.jalsario.tower.activity.PurchaseActivity;

public class DelayedAdsInitializer {

    private static DelayedAdsInitializer instance = new DelayedAdsInitializer();

    private boolean adsInitialized = false;

    private DelayedAdsInitializer() {
        // private
    }

    public static DelayedAdsInitializer get() {
        return instance;
    }

    public void initialize() {
        if (isAdsInitialized()) {
            return;
        }

        MobileAds.initialize(App.get());
        adsInitialized = true;
    }

    public void resume(PurchaseActivity activity) {
        if (isAdsInitialized()) {
            return;
        }

        // Several resumes before the delay expires queue several tasks; after the first one sets
        // the flag, the later ones return at the check.
        activity.findViewById(android.R.id.content)
                .postDelayed(() -> {
                    if (!activity.isFinishing()) {
                        initialize();
                    }
                    }, 2000);
    }

    public boolean isAdsInitialized() {
        return adsInitialized;
    }
}
