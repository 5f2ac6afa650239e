/*
 * Holds a numbered hexagon with a position, radius and alpha, and keeps a closed six-corner Path
 * and a slightly smaller square RectF in step with the position. The constructor and setXY rebuild
 * both through updatePath. Subclasses change the hexagon's rotation by overriding getStartAngle.
 */
package com.jalsario.make7;

import android.graphics.Path;
import android.graphics.RectF;

class Item {
    private static final int ANGLES = 6;
    private float x;
    private float y;
    private float radius;
    private int number;
    private int alpha;
    private Path path;
    private RectF rectF;

    Item(float x, float y, float size, int number) {
        this.x = x;
        this.y = y;
        this.radius = size;
        this.number = number;
        alpha = 255;
        path = new Path();
        rectF = new RectF();
        updatePath();
    }

    /**
     * Corners sit every 60 degrees, starting from getStartAngle. With the default of 30 the
     * corners fall at 30, 90, 150 and so on, so two of them point straight up and down.
     */
    private void updatePath() {
        path.reset();
        for (int i = 0; i < ANGLES; i++) {
            double angle = getStartAngle() + 360.0 / ANGLES * i;
            float x = (float) (this.x + this.radius * Math.cos(Math.toRadians(angle)));
            float y = (float) (this.y + this.radius * Math.sin(Math.toRadians(angle)));

            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();

        // The bounds are a square 1.9 radii wide, e.g. radius 50 gives 95 px. It is centered on
        // the item and lies just inside the outer corners.
        rectF.left = this.x - this.radius * 0.95f;
        rectF.top = this.y - this.radius * 0.95f;
        rectF.right = this.x + this.radius * 0.95f;
        rectF.bottom = this.y + this.radius * 0.95f;
    }

    void setXY(float x, float y) {
        this.x = x;
        this.y = y;
        updatePath();
    }

    int getNumber() {
        return number;
    }

    void setNumber(int number) {
        this.number = number;
    }

    float getX() {
        return x;
    }

    float getY() {
        return y;
    }

    Path getPath() {
        return path;
    }

    RectF getRectF() {
        return rectF;
    }

    int getAlpha() {
        return alpha;
    }

    void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    float getStartAngle() {
        return 30f;
    }
}
