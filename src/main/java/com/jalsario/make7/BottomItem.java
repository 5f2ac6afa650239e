/*
 * Places a hexagon item on a circle around a center point. Its position is the center plus
 * distance along angle degrees, and it is recomputed through setXY whenever the angle or the
 * center changes. The hexagon itself is turned along with the angle.
 */
package com.jalsario.make7;

class BottomItem extends Item {
    private float centerX;
    private float centerY;
    private float angle;
    private float distance;

    BottomItem(float centerX, float centerY, float angle, float distance, float size, int number) {
        super((float) (centerX + distance * Math.cos(Math.toRadians(angle))),
                (float) (centerY + distance * Math.sin(Math.toRadians(angle))),
                size, number);
        this.centerX = centerX;
        this.centerY = centerY;
        this.angle = angle;
        this.distance = distance;
    }

    float getAngle() {
        return angle;
    }

    void setAngle(float angle) {
        this.angle = angle;
        // Angles above 360 wrap, e.g. 370 becomes 10. Values up to 360 and negative values are
        // kept as they are.
        if (angle > 360) {
            this.angle = angle % 360;
        }
        setXY((float) (centerX + distance * Math.cos(Math.toRadians(this.angle))),
                (float) (centerY + distance * Math.sin(Math.toRadians(this.angle))));
    }

    void setCenterXY(float x, float y) {
        centerX = x;
        centerY = y;
        // Keeps the stored angle and distance, so moving the center carries the item along without
        // changing its place on the circle.
        setXY((float) (centerX + distance * Math.cos(Math.toRadians(this.angle))),
                (float) (centerY + distance * Math.sin(Math.toRadians(this.angle))));
    }

    float getCenterX() {
        return centerX;
    }

    float getCenterY() {
        return centerY;
    }

    @Override
    float getStartAngle() {
        // Turns the hexagon with its angle on the circle; at angle 0 it matches Item's default of
        // 30 degrees.
        return angle + 30;
    }
}
