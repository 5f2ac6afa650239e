/*
 * Minimal ad contract: check readiness, display the ad, and release resources.
 */
package com.jalsario.tower.ads;

public interface AdsWrapper {
    void onDestroy();
    boolean isLoaded();
    void show();
}
