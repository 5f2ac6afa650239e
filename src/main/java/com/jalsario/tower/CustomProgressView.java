/*
 * Draws a horizontal fill bar from the progress_color image: the left fraction of the image, set
 * by progress, is stretched over the same fraction of the view's width. Progress starts at 1,
 * which is a full bar.
 */
package com.jalsario.tower;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CustomProgressView extends View {
    private float progress = 1f;
    private Bitmap bitmap;

    private Rect sourceRect;
    private Rect dstRect;

    public CustomProgressView(Context context) {
        super(context);
        init();
    }

    public CustomProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomProgressView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_color);
        sourceRect = new Rect();
        dstRect = new Rect();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (getWidth() > 0 && getHeight() > 0) {
            // Image and view are cut by the same fraction, so the scale stays fixed and the bar is
            // cropped rather than squeezed; with a 200 px image, a 400 px view and progress 0.5,
            // image pixels 0 to 100 fill view pixels 0 to 200.
            sourceRect.set(0, 0, (int) (bitmap.getWidth() * progress), bitmap.getHeight());
            dstRect.set(0, 0, (int) (getWidth() * progress), getHeight());
            canvas.drawBitmap(bitmap, sourceRect, dstRect, new Paint());
        }
    }

    public void setProgress(final float progress) {
        this.progress = Math.min(progress, 1f);
        invalidate();
    }
}
