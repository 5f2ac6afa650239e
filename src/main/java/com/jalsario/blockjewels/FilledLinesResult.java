/*
 * Carries a count, a score and a set of cells, all stored as given; a cell on both a full row and
 * a full column appears once, since Point compares by coordinates.
 */
package com.jalsario.blockjewels;

import android.graphics.Point;

import java.util.Set;

/**
 * The full lines of the board: how many, what they score and their cells (x = row, y = column).
 */
public class FilledLinesResult {

    private final int lineCount;
    private final int score;
    private final Set<Point> cells;

    public FilledLinesResult(int lineCount, int score, Set<Point> cells) {
        this.lineCount = lineCount;
        this.score = score;
        this.cells = cells;
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getScore() {
        return score;
    }

    public Set<Point> getCells() {
        return cells;
    }
}
