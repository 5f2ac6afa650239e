/*
 * An immutable record of one erase flash that the drawing code reads each frame.
 */
package com.jalsario.rings;

/**
 * A flash circle over an erased ring's cell, drawn from its start time on.
 */
class CircleAnimationCell {
    private final float x;
    private final float y;
    private final int color;
    private final long startTime;

    /**
     * color is unboxed here, so a null (an empty ring slot) throws NullPointerException; pass only
     * a filled slot.
     */
    CircleAnimationCell(float x, float y, Integer color, long startTime) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.startTime = startTime;
    }

    float getX() {
        return x;
    }

    float getY() {
        return y;
    }

    int getColor() {
        return color;
    }

    long getStartTime() {
        return startTime;
    }
}
