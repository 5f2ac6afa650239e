/*
 * Stand-in for Google's User Messaging Platform (consent) SDK: the consent form's dismiss callback.
 */
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
