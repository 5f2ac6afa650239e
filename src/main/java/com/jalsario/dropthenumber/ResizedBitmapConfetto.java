/*
 * Draws one bitmap confetto whose scale and start angle are fixed per piece at creation; the
 * rotation centre is computed once in the constructor.
 */
package com.jalsario.dropthenumber;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.github.jinatonic.confetti.confetto.Confetto;

/**
 * An implementation of {@link Confetto} which holds a {@link Bitmap} and draws it
 * scaled and rotated around its center on the canvas.
 */
public class ResizedBitmapConfetto extends Confetto {
    private final Bitmap bitmap;
    private final float scale;
    private final float startRotation;
    private final float bitmapCenterX;
    private final float bitmapCenterY;

    public ResizedBitmapConfetto(Bitmap bitmap, float scale, float startRotation) {
        this.bitmap = bitmap;
        this.scale = scale;
        this.startRotation = startRotation;
        bitmapCenterX = bitmap.getWidth() / 2f;
        bitmapCenterY = bitmap.getHeight() / 2f;
    }

    /**
     * Reports the unscaled bitmap size, so the library sees the full size even when scale is below
     * 1.
     */
    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    protected void drawInternal(Canvas canvas, Matrix tempMatrix, Paint tempPaint,
                                float rotationX, float rotationY, float rotation,
                                float opacity) {
        // Because each step is pre-concatenated, points are rotated about the unscaled centre
        // first, then scaled, then moved to the confetto position. For example, a start angle of 0
        // plus a running rotation of 45 turns the square 45 degrees before it is scaled.
        tempMatrix.preTranslate(rotationX, rotationY);
        tempMatrix.preScale(scale, scale);
        tempMatrix.preRotate(rotation + startRotation, bitmapCenterX, bitmapCenterY);
        canvas.drawBitmap(bitmap, tempMatrix, tempPaint);
    }

}
