/*
 * Subclasses write only onEnd, and the other callbacks stay empty; onEnd also runs when the
 * animation is cancelled, because cancelling ends it too.
 */
package com.jalsario.dropdom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener that hands the end of an animation to onEnd.
 */
abstract class AnimatorEndListener extends AnimatorListenerAdapter {

    @Override
    public void onAnimationEnd(Animator animation) {
        onEnd();
    }

    protected abstract void onEnd();
}
