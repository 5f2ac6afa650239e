/*
 * Callbacks that TRexGameViewContainer implements to turn run, jump and enemy-crush events into
 * particle bursts.
 */
package com.jalsario.trex;

import android.graphics.RectF;

public interface AnimationListener {
    void onAnimationRun(float startX, float startY, float finishX, int currentFrameIndex);
    void onAnimationJump(float startX, float startY, float finishX, int currentFrameIndex);
    void onEnemyCrush(RectF position);
}
