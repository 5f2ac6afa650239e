/*
 * The rect is created once and returned itself, so the view sets its bounds in place; x and y are
 * fixed at construction.
 */
package com.jalsario.dropdom;

import android.graphics.RectF;

/**
 * Field cell with fixed x, y and a rect the view lays out.
 */
class Cell {
    private final RectF rect;
    private final int x;
    private final int y;

    Cell(int x, int y) {
        this.x = x;
        this.y = y;
        this.rect = new RectF();
    }

    RectF getRect() {
        return rect;
    }
}
