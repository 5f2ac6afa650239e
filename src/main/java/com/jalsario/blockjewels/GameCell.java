/*
 * Pairs a changeable state with a fixed empty background and a jewel bitmap that stays null until
 * setFilledBitmap is called; changing the state neither sets nor clears the jewel.
 */
package com.jalsario.blockjewels;

import android.graphics.Bitmap;

/**
 * A board cell: its state (empty, preview or filled), its empty background and its jewel.
 */
public class GameCell {

    private int state;
    private final Bitmap emptyBitmap;
    private Bitmap filledBitmap;

    public GameCell(int state, Bitmap emptyBitmap) {
        this.state = state;
        this.emptyBitmap = emptyBitmap;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Bitmap getEmptyBitmap() {
        return emptyBitmap;
    }

    public Bitmap getFilledBitmap() {
        return filledBitmap;
    }

    public void setFilledBitmap(Bitmap filledBitmap) {
        this.filledBitmap = filledBitmap;
    }
}
