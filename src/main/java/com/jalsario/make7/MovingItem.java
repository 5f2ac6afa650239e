/*
 * An item that slides in a straight line from a start point to a finish point.
 */
package com.jalsario.make7;

class MovingItem extends Item {
    private float xStart;
    private float yStart;
    private float xFinish;
    private float yFinish;
    private float state;

    MovingItem(float xStart, float yStart, float xFinish, float yFinish, float size, int number) {
        super(xStart, yStart, size, number);
        this.xStart = xStart;
        this.yStart = yStart;
        this.xFinish = xFinish;
        this.yFinish = yFinish;
        this.state = 0f;
    }

    /**
     * Linear interpolation: state 0 is the start, 1 the finish and 0.5 the midpoint. Values
     * outside 0 to 1 extend past either end.
     */
    void setState(float state) {
        this.state = state;
        float x = xStart + (xFinish - xStart) * state;
        float y = yStart + (yFinish - yStart) * state;
        setXY(x, y);
    }
}
