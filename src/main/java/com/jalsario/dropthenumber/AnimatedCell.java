/*
 * Pairs a cell with its own rect, number and an x and y offset fixed at construction; the rect
 * starts empty and the number starts at 0.
 */
package com.jalsario.dropthenumber;

import android.graphics.RectF;

class AnimatedCell {

    private final RectF rect;
    private Cell cell;
    private int number = 0;
    private float deltaX;
    private float deltaY;

    AnimatedCell(Cell cell, float deltaX, float deltaY) {
        this.rect = new RectF();
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.cell = cell;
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

    public float getDeltaX() {
        return deltaX;
    }

    public float getDeltaY() {
        return deltaY;
    }

    public Cell getCell() {
        return cell;
    }
}
