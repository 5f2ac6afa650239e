/*
 * Callbacks from the game to its host: score with the merged number, game end, tutorial show and
 * hide, merge, drop, and hammer hint and animation.
 */
package com.jalsario.dropthenumber;

import android.graphics.Path;

public interface DropTheNumberGameListener {
    void onScoreChanged(int score, int mergedNumber);

    void onEndGame();

    void onHideTutorial(boolean markAsShown);

    void onShowTutorial(Path boundsPath);

    void onMerge();

    void onDrop();

    void animateHammer(final int x, final int y, final int size);

    void onHammerHint();
}
