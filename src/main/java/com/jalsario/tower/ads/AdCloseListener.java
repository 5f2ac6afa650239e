/*
 * Callback interface notified when a shown advertisement has been closed.
 */
package com.jalsario.tower.ads;

public interface AdCloseListener {
    void onAdClosed();
}
