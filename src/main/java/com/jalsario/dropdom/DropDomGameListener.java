/*
 * Callbacks from the game to its host: score with a rainbow flag, crushes, game end, tutorial
 * path, and hammer hint and animation.
 */
package com.jalsario.dropdom;

import android.graphics.Path;

public interface DropDomGameListener {

    void onScoreChanged(int score, boolean hasRainbow);

    void onBonusCrush();

    void onEndGame();

    void onCrush();

    void onRainbowElement();

    void onHammerHint();

    void onShowTutorial(Path path);

    void onHideTutorial();

    void animateHammer(int x, int y, int size);
}
