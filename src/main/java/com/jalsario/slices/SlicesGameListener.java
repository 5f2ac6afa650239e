package com.jalsario.slices;

import android.graphics.Path;

/**
 * Game events from the slices view; the score change carries a merge flag.
 */
public interface SlicesGameListener {
    void onScoreChanged(int score, boolean merge);
    void onEndGame();
    void onShowTutorial(Path path);
    void onHideTutorial(boolean success);
    void onMerge();
    void onPut();
    void animateHammer(int type, int x, int y);
    void onHammerHint();
}
