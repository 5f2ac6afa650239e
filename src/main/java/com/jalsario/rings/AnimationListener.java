/*
 * Receives a cell and its color when a ring-game animation should play.
 */
package com.jalsario.rings;

public interface AnimationListener {
    void onAnimation(Cell cell, int color);
}
