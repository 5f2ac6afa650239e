/*
 * A confetti particle that draws a shared bitmap scaled by a fixed factor. It is rotated by the
 * library's animated rotation plus a per-particle starting angle.
 */
package com.jalsario.make7;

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
        this.bitmapCenterX = (float) bitmap.getWidth() / 2;
        this.bitmapCenterY = (float) bitmap.getHeight() / 2;
    }

    /**
     * Reports the unscaled bitmap size, not the size after scale is applied.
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
    protected void drawInternal(Canvas canvas, Matrix matrix, Paint paint, float x, float y, float rotation, float percentAnimated) {
        // The pre-calls act on the bitmap in reverse order. It is first rotated about its own
        // center, then scaled, then moved to x, y, so each piece spins in place instead of
        // orbiting.
        matrix.preTranslate(x, y);
        matrix.preScale(scale, scale);
        matrix.preRotate(rotation + startRotation, bitmapCenterX, bitmapCenterY);
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
