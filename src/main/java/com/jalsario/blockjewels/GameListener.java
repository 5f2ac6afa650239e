/*
 * The callbacks the board calls into: score changes with the points gained and a position, the
 * loss, showing and hiding the tutorial between two points, effect animations, step counts and
 * redraw requests.
 */
package com.jalsario.blockjewels;

import android.graphics.RectF;

/**
 * Events of the board for the activity that hosts it.
 */
public interface GameListener {

    void onScoreChanged(int score, int pointsGained, float x, float y);

    void onLose();

    void showTutorial(float fromX, float fromY, float toX, float toY);

    void hideTutorial();

    void animateFlash(int x, int y);

    void animateHammer(int x, int y, int size);

    void animateRefresh(RectF region);

    void onHammerHint();

    void onStepsChanged(int steps);

    void onPut();

    void onLineDone();

    void onInvalidate();
}
