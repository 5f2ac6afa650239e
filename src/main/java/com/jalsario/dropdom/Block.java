/*
 * Holds one on-screen block: a pixel rect plus either a nine-patch drawable or, in rainbow mode, a
 * base bitmap with an optional overlay frame picked from a list. Drawing shifts a copy of the rect
 * by the scroll amount on each call, so the stored rect is never moved by drawing.
 */
package com.jalsario.dropdom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;

import java.util.List;

class Block {
    private RectF rect;
    private int xStart;
    private int xFinish;
    private int y;

    private int alpha;
    private boolean isRainbow;

    private Bitmap bitmap;
    private List<Bitmap> animationBitmap;
    private int animationBitmapFrame;

    private NinePatchDrawable drawable;
    private RectF drawRect;

    /**
     * Nine-patch block: not rainbow and fully opaque, with the bitmap and frame list left null.
     */
    Block(NinePatchDrawable drawable) {
        this.drawable = drawable;
        this.rect = new RectF();
        this.drawRect = new RectF();
        this.alpha = 0xff;
        isRainbow = false;
    }

    /**
     * Rainbow block: a frame of -1 means no overlay is drawn until setAnimationBitmapFrame
     * supplies a value from 0 to 255.
     */
    Block(Bitmap bitmap, List<Bitmap> animationBitmap) {
        this.bitmap = bitmap;
        this.animationBitmap = animationBitmap;
        this.rect = new RectF();
        this.drawRect = new RectF();
        this.alpha = 0xff;
        isRainbow = true;
        animationBitmapFrame = -1;
    }

    /**
     * The rect is handed out and replaced by reference, so a caller that mutates the returned
     * RectF moves the block.
     */
    RectF getRect() {
        return rect;
    }

    void setRect(RectF rect) {
        this.rect = rect;
    }

    int getxStart() {
        return xStart;
    }

    void setxStart(int xStart) {
        this.xStart = xStart;
    }

    int getxFinish() {
        return xFinish;
    }

    void setxFinish(int xFinish) {
        this.xFinish = xFinish;
    }

    int getY() {
        return y;
    }

    void setY(int y) {
        this.y = y;
    }

    int getAlpha() {
        return alpha;
    }

    void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void draw(Canvas canvas, Paint rectPaint, float scrollY) {
        // drawRect is reused scratch space, so the per-call scroll shift never writes into rect.
        drawRect.set(rect);
        drawRect.top -= scrollY;

        if (isRainbow) {
            canvas.drawBitmap(bitmap, null, drawRect, rectPaint);
            if (animationBitmapFrame >= 0) {
                // Maps frame 0..255 onto the list: with 4 bitmaps, frame 128 gives 2.007 and so
                // index 2, while frame 255 gives exactly 4, which the next check pulls back to 3.
                int position = (int)((animationBitmapFrame / 255f) * animationBitmap.size());
                if (position >= animationBitmap.size()) {
                    position--;
                }
                canvas.drawBitmap(animationBitmap.get(position), null, drawRect, rectPaint);
            }
        } else {
            // Nine-patch blocks take their opacity from rectPaint's alpha rather than from a
            // bitmap draw.
            getDrawable().setBounds((int) rect.left, (int) (rect.top - scrollY), (int) rect.right, (int) (rect.bottom));
            getDrawable().setAlpha(rectPaint.getAlpha());
            getDrawable().draw(canvas);
        }
    }

    public NinePatchDrawable getDrawable() {
        return drawable;
    }

    public boolean isRainbow() {
        return isRainbow;
    }

    public void setRainbow(boolean rainbow) {
        isRainbow = rainbow;
    }

    public void setAnimationBitmapFrame(int animationBitmapFrame) {
        this.animationBitmapFrame = animationBitmapFrame;
    }

    @Override
    public String toString() {
        return "DropDumBlock{" +
                "rect=" + rect +
                ", xStart=" + xStart +
                ", xFinish=" + xFinish +
                ", y=" + y +
                ", alpha=" + alpha +
                '}';
    }
}
