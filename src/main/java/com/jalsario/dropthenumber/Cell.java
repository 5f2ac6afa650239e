/*
 * Grid cell with fixed x and y, a number starting at 0 and a merging flag. Its rect is what the
 * container turns into a confetti source, in view pixels.
 */
package com.jalsario.dropthenumber;

import android.graphics.RectF;

class Cell {
    private final RectF rect;
    private final int x;
    private final int y;
    private int number = 0;
    private boolean isMerging;

    Cell(int x, int y) {
        this.x = x;
        this.y = y;
        this.rect = new RectF();
    }

    RectF getRect() {
        return rect;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public boolean isMerging() {
        return isMerging;
    }

    public void setMerging(boolean merging) {
        isMerging = merging;
    }
}
