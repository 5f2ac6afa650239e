/*
 * A confetto that draws one bitmap at its particle position, scaled by a fixed factor and spun
 * about the bitmap's centre by a start angle plus the animated rotation. getWidth and getHeight
 * report the unscaled bitmap size.
 */
package com.jalsario.trex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.github.jinatonic.confetti.confetto.Confetto;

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
        this.bitmapCenterX = bitmap.getWidth() / 2f;
        this.bitmapCenterY = bitmap.getHeight() / 2f;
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
    protected void drawInternal(Canvas canvas, Matrix matrix, Paint paint, float x,
                                float y, float rotation, float percentageAnimated) {
        // The pre-calls compose so the bitmap is rotated first about its own centre, then scaled,
        // then translated to (x, y). The centre fields therefore stay unscaled.
        matrix.preTranslate(x, y);
        matrix.preScale(scale, scale);
        matrix.preRotate(startRotation + rotation, bitmapCenterX, bitmapCenterY);
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
