/*
 * An immutable record of one line flash: two end points, a colour and a start time.
 */
package com.jalsario.rings;

import android.graphics.PointF;

/**
 * A flash line through a matched row, column or diagonal, drawn from its start time on.
 */
class LineAnimationCell {
    private final PointF point1;
    private final PointF point2;
    private final int color;
    private final long startTime;

    /**
     * The PointF objects are kept, not copied, so changing a point afterwards moves the drawn line
     * too.
     */
    LineAnimationCell(PointF point1, PointF point2, int color, long startTime) {
        this.point1 = point1;
        this.point2 = point2;
        this.color = color;
        this.startTime = startTime;
    }

    PointF getPoint1() {
        return point1;
    }

    PointF getPoint2() {
        return point2;
    }

    int getColor() {
        return color;
    }

    long getStartTime() {
        return startTime;
    }
}
