/*
 * Receives game events: score and combo changes, placements, rotations, merges, hammer actions,
 * tutorial display and game end.
 */
package com.jalsario.make7;

import android.graphics.Path;

public interface Make7GameListener {
    void onScoreChanged(int score, int combo);
    void onPut();
    void onFigureRotate();
    void onHideTutorial(boolean byButton);
    void onMerge1();
    void onMerge2();
    void animateHammer(int x, int y, int size);
    void onEndGame();
    void onHammerHint();
    void onShowTutorial(Path path);
}
