/*
 * Receives one cell to animate; the container sprays confetti over that cell's rect.
 */
package com.jalsario.dropthenumber;

public interface AnimationListener {

    void onAnimation(Cell cell);
}
