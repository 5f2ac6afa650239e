/*
 * Callbacks from the ring game view for score, game end, tutorial, matches, placements and hammer
 * events.
 */
package com.jalsario.rings;

import android.graphics.Path;

public interface RingsGameListener {
    void onScoreChanged(int score);
    void onEndGame();
    void onShowTutorial(Path path);
    void onHideTutorial(boolean success);
    void onMatch(int matches);
    void onPut();
    void animateHammer(int x, int y, int size);
    void onHammerHint();
}
