/*
 * Stand-in for com.github.florent37.viewanimator, which no reachable registry serves: a chain of
 * steps (animate, thenAnimate...), each with its own duration, interpolator, repeats and
 * listeners, played one after another with android.animation.
 */
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;

public class ViewAnimator {

    private static final long DEFAULT_DURATION = 3000;

    private final AnimationBuilder builder;
    private ViewAnimator prev;
    private ViewAnimator next;
    private AnimatorSet animatorSet;
    private boolean cancelled;

    long duration = DEFAULT_DURATION;
    Interpolator interpolator;
    int repeatCount;
    int repeatMode = ValueAnimator.RESTART;
    AnimationListener.Start startListener;
    AnimationListener.Stop stopListener;

    private ViewAnimator(View... views) {
        builder = new AnimationBuilder(this, views);
    }

    public static AnimationBuilder animate(View... views) {
        return new ViewAnimator(views).builder;
    }

    AnimationBuilder thenAnimate(View... views) {
        ViewAnimator nextAnimator = new ViewAnimator(views);
        nextAnimator.prev = this;
        next = nextAnimator;
        return nextAnimator.builder;
    }

    /** Starts the chain from its first step; returns the step the caller built last. */
    ViewAnimator start() {
        first().play();
        return this;
    }

    private void play() {
        for (Animator animator : builder.animators) {
            if (animator instanceof ValueAnimator) {
                ((ValueAnimator) animator).setRepeatCount(repeatCount);
                ((ValueAnimator) animator).setRepeatMode(repeatMode);
            }
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(builder.animators);
        animatorSet.setDuration(duration);
        if (interpolator != null) {
            animatorSet.setInterpolator(interpolator);
        }
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startListener != null) {
                    startListener.onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null) {
                    stopListener.onStop();
                }
                if (next != null && !cancelled) {
                    next.play();
                }
            }
        });
        animatorSet.start();
    }

    /** Ends whichever step of the chain is playing, which runs its stop listener; no further step starts. */
    public void cancel() {
        for (ViewAnimator step = first(); step != null; step = step.next) {
            step.cancelled = true;
            if (step.animatorSet != null) {
                step.animatorSet.cancel();
            }
        }
    }

    private ViewAnimator first() {
        ViewAnimator first = this;
        while (first.prev != null) {
            first = first.prev;
        }
        return first;
    }
}
