/*
 * Callback that receives a rectangle, a color and an intensity value for an animation effect.
 */
package com.jalsario.make7;

import android.graphics.RectF;

public interface AnimationListener {
    void onAnimation(RectF rectF, int color, float intensity);
}
