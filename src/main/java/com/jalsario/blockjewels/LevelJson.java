/*
 * A plain bean with no constructor of its own; both values stay 0 until their setters run.
 */
package com.jalsario.blockjewels;

/**
 * A level: the board is size x size cells, and shapes is the number of shape kinds dealt.
 */
public class LevelJson {

    private int size;
    private int shapes;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getShapes() {
        return shapes;
    }

    public void setShapes(int shapes) {
        this.shapes = shapes;
    }
}
