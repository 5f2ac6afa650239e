/*
 * A single callback with no arguments; it carries no result and does not say which animation
 * ended.
 */
package com.jalsario.blockjewels;

/**
 * Called when a board animation has ended.
 */
public interface AnimationFinishedListener {

    void onAnimationFinished();
}
