/*
 * Holds one cell's animation state: state, position and bitmap fixed by the constructor, plus
 * offsets, translation, rotation and scale that an animation writes each frame and the drawing
 * code reads back.
 */
package com.jalsario.blockjewels;

import android.graphics.Bitmap;

/**
 * A cell being animated at row x, column y. With no previous row (-1) and a next offset set, it
 * flies off the board; scale stays 1 unless an animation sets it.
 */
public class AnimatedCell {

    private final int state;
    private final int x;
    private final int y;
    private final Bitmap bitmap;
    /**
     * Not final and has no setter here, so it holds null unless assigned inside this class;
     * callers of getBitmapBackground must allow for null.
     */
    private Bitmap bitmapBackground;
    private int prevX = -1;
    private int nextX;
    private int nextY;
    private float translation;
    private float rotation;
    /**
     * Starts at 1 so a cell no animation touches draws at full size; translation and rotation
     * start at 0, which leaves it in place and upright.
     */
    private float scale = 1f;

    public AnimatedCell(int state, int x, int y, Bitmap bitmap) {
        this.state = state;
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getPrevX() {
        return prevX;
    }

    public int getNextX() {
        return nextX;
    }

    public void setNextX(int nextX) {
        this.nextX = nextX;
    }

    public int getNextY() {
        return nextY;
    }

    public void setNextY(int nextY) {
        this.nextY = nextY;
    }

    public float getTranslation() {
        return translation;
    }

    public void setTranslation(float translation) {
        this.translation = translation;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getBitmapBackground() {
        return bitmapBackground;
    }
}
