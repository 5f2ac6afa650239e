/*
 * Callbacks from the slice game view for score with a merge flag, game end, tutorial, merges,
 * placements and hammer.
 */
package com.jalsario.slices;

import android.graphics.Path;

public interface SlicesGameListener {
    void onScoreChanged(int score, boolean merge);
    void onEndGame();
    void onShowTutorial(Path path);
    void onHideTutorial(boolean success);
    void onMerge();
    void onPut();
    void animateHammer(int x, int y, int size);
    void onHammerHint();
}
