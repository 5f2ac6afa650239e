/*
 * Holds a position and a fixed-size array of ring colours; getColors returns that array itself, so
 * callers change the rings by writing into it.
 */
package com.jalsario.rings;

/**
 * A grid cell or piece: its centre and three ring slots, slot 0 the innermost; null is an empty slot.
 */
public class Cell {
    private float x;
    private float y;
    private final Integer[] colors = new Integer[RingsGameView.RING_COUNT];

    public Cell() {
    }

    /**
     * The dragged piece: takes the other cell's position and rings and leaves its slots empty, so
     * the rings are drawn once while dragging; a failed drop copies them back.
     */
    public Cell(Cell other) {
        x = other.x;
        y = other.y;
        for (int i = 0; i < colors.length; i++) {
            colors[i] = other.colors[i];
            // Clearing in the same loop makes this a move rather than a copy: afterwards every
            // slot of other is null.
            other.colors[i] = null;
        }
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public Integer[] getColors() {
        return colors;
    }
}
