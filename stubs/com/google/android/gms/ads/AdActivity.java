/*
 * Stand-in for the Google Mobile Ads SDK's full-screen ad activity. The stand-in ads show no screen;
 * the app only checks for this type to leave ad screens out of its foreground count.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
