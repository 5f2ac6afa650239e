/*
 * Holds one obstacle's kind, spawn time and a mutable position and rectangle. The Random
 * constructor draws the kind from a fixed weighted distribution over TYPES, and the other
 * constructor takes the kind directly.
 */
package com.jalsario.trex;

import android.graphics.RectF;

import java.util.Random;

public class Enemy {
    static final int TYPE_ROCK1 = 0;
    static final int TYPE_ROCK2 = 1;
    static final int TYPE_ROCK3 = 2;
    static final int TYPE_ROCK4 = 3;
    static final int TYPE_ROCK5 = 4;
    static final int TYPE_FLY1_TOP = 5;
    static final int TYPE_FLY1_BOTTOM = 6;
    static final int TYPE_FLY2_TOP = 7;
    static final int TYPE_FLY2_MIDDLE = 8;
    static final int TYPE_FLY2_BOTTOM = 9;

    private static final int [] TYPES = {TYPE_ROCK1, TYPE_ROCK2, TYPE_ROCK3, TYPE_ROCK4, TYPE_ROCK5, TYPE_FLY1_TOP, TYPE_FLY1_BOTTOM, TYPE_FLY2_TOP, TYPE_FLY2_MIDDLE, TYPE_FLY2_BOTTOM};
    /**
     * Weights run parallel to TYPES: the five rocks share 0.70, the two FLY1 kinds 0.15 and the
     * three FLY2 kinds 0.15, adding up to 1.
     */
    private static final double [] PROBABILITIES = {0.14, 0.14, 0.14, 0.14, 0.14, 0.075, 0.075, 0.05, 0.05, 0.05};

    private float xPosition;
    private float yPosition;
    /**
     * getRect hands out this same instance and there is no setter, so callers fill it in place.
     */
    private RectF rect = new RectF();

    private long startTime;
    private int type;

    public Enemy(Random random, long startTime) {
        this.startTime = startTime;

        double coord = random.nextDouble();

        // Pick a type by walking the cumulative probabilities
        int i = 0;
        double s = 0;
        // Example: with coord 0.75, s passes 0.14, 0.28, 0.42, 0.56 and 0.70, then reaches 0.775
        // at i = 6, so TYPES[5], TYPE_FLY1_TOP, is picked. With coord 0, one step still runs and
        // yields TYPE_ROCK1.
        while (s <= coord) {
            s += PROBABILITIES[i++];
        }
        type = TYPES[i - 1];
    }

    public Enemy(int type, long startTime) {
        this.startTime = startTime;
        this.type = type;
    }

    public float getXPosition() {
        return xPosition;
    }

    public void setXPosition(float xPosition) {
        this.xPosition = xPosition;
    }

    public float getYPosition() {
        return yPosition;
    }

    public void setYPosition(float yPosition) {
        this.yPosition = yPosition;
    }

    public RectF getRect() {
        return rect;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getType() {
        return type;
    }
}
