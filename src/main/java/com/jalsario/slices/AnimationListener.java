/*
 * Receives an arc's bounds and color when a slice-game animation should play.
 */
package com.jalsario.slices;

import android.graphics.RectF;

public interface AnimationListener {
    void onAnimation(RectF arc, Integer color);
}
