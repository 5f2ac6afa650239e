/*
 * Holds a dot's position, radius and show time; position and show time are set after construction,
 * while the constructor fixes the radius.
 */
package com.jalsario.trex;

/**
 * A star dot in the night sky; a show time of -1 marks a dot that was never placed.
 */
public class Dot {
    private float x;
    private float y;
    /**
     * Only the constructor writes it, since there is no setter.
     */
    private float radius;
    private long showTime = -1;

    public Dot(float radius) {
        this.radius = radius;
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

    public float getRadius() {
        return radius;
    }

    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }
}
