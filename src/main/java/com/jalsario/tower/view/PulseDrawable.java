/*
 * The animator, started in the constructor, runs fraction from 0 to 1 every second and restarts
 * forever; each update stores the value and invalidates, and draw turns it into a radius and an
 * alpha. setVisible stops the loop and starts it again.
 */
package com.jalsario.tower.view;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A circle in the given colour that grows and fades out over and over, from creation until the
 * drawable is hidden or taken off its view.
 */
public class PulseDrawable extends Drawable {

    private static final long PULSE_DURATION = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float fraction;

    public PulseDrawable(int color) {
        paint.setColor(color);
        animator.setDuration(PULSE_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            fraction = (float) animation.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float maxRadius = Math.min(bounds.width(), bounds.height()) / 2f;
        paint.setAlpha((int) (255 * (1f - fraction)));
        // For bounds of 100 by 60, maxRadius is 30: fraction 0 draws radius 15 at alpha 255, 0.5
        // draws 22.5 at 127, and 1 draws 30 at 0.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), maxRadius * (0.5f + 0.5f * fraction), paint);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        if (!visible) {
            // Cancelling stops the per-frame invalidation; showing again starts the loop only if
            // it is not already running.
            animator.cancel();
        } else if (!animator.isStarted()) {
            animator.start();
        }
        return super.setVisible(visible, restart);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the alpha changes every frame.
        return PixelFormat.TRANSLUCENT;
    }
}
