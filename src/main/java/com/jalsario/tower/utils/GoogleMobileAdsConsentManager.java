/*
 * A lazily created singleton: the first context passed to getInstance fetches the consent
 * information, and later contexts are ignored. gatherConsent refreshes that information and may
 * show a form, while canRequestAds reads the stored result.
 */
package com.jalsario.tower.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Singleton over the User Messaging Platform's consent information: gathers consent and tells
 * whether ads may be requested.
 */
public class GoogleMobileAdsConsentManager {

    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    private static GoogleMobileAdsConsentManager instance;

    private final ConsentInformation consentInformation;

    private GoogleMobileAdsConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    public static GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleMobileAdsConsentManager(context);
        }
        return instance;
    }

    /**
     * Updates the consent information, then shows the consent form if one is required. The
     * listener runs once, with the error if either step failed.
     */
    public void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
        consentInformation.requestConsentInfoUpdate(
                activity,
                new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener::consentGatheringComplete),
                listener::consentGatheringComplete);
    }

    public boolean canRequestAds() {
        // Reads the stored consent state, so it can be true from an earlier session before
        // gatherConsent has finished.
        return consentInformation.canRequestAds();
    }
}
