/*
 * Calls onEnd from onAnimationEnd alone; an Animator that is cancelled still ends, so subclasses
 * see onEnd in that case too.
 */
package com.jalsario.rings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener whose end is handled in onEnd; onAnimationStart may be overridden as well.
 */
abstract class AnimatorEndListener extends AnimatorListenerAdapter {

    @Override
    public void onAnimationEnd(Animator animation) {
        onEnd();
    }

    protected abstract void onEnd();
}
