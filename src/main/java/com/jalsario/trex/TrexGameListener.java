/*
 * Callbacks the game view raises for game end, rock crush, star pickup, run, jump, score and
 * tutorial.
 */
package com.jalsario.trex;

import android.graphics.Path;

public interface TrexGameListener {
    void onEndGame();

    void onRockCrush();

    void onStarCollected();

    void onRun();

    void onJump();

    void onScoreChanged(int score);

    void onShowTutorial(Path path);

    void onHideTutorial(boolean markAsShown);
}
