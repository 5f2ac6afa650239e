/*
 * Draws one confetti piece from a fixed bitmap, scaled by a per-piece factor and rotated about the
 * bitmap's own center. A per-piece starting angle is added to whatever rotation the confetti
 * library supplies. The library calls drawInternal with the current position and rotation, while
 * width and height stay the unscaled bitmap size.
 */
package com.jalsario.slices;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.github.jinatonic.confetti.confetto.Confetto;

public class ResizedBitmapConfetto extends Confetto {
    private final Bitmap bitmap;
    private final float bitmapCenterX;
    private final float bitmapCenterY;
    private final float scale;
    private final float startRotation;

    public ResizedBitmapConfetto(Bitmap bitmap, float scale, float startRotation) {
        this.bitmap = bitmap;
        this.scale = scale;
        this.startRotation = startRotation;

        // Pivot for rotation, in bitmap pixels before scaling; a 30x30 bitmap pivots at (15, 15).
        bitmapCenterX = bitmap.getWidth() / 2f;
        bitmapCenterY = bitmap.getHeight() / 2f;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    protected void drawInternal(Canvas canvas, Matrix matrix, Paint paint, float x, float y, float rotation, float percentAnimated) {
        // Because each call pre-concatenates, the bitmap is rotated first, then scaled, then
        // translated to (x, y).
        matrix.preTranslate(x, y);
        matrix.preScale(scale, scale);

        matrix.preRotate(rotation + startRotation, bitmapCenterX, bitmapCenterY);

        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
