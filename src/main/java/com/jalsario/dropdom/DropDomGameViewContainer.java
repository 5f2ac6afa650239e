/*
 * Wraps the DropDom game view in a frame layout and turns each erase reported by the view into
 * confetti bursts over the erased cells. Construction builds the view, decodes the piece bitmaps
 * once, and captures them in two generators and two fade curves that every later burst shares. The
 * public methods only forward to the inner view.
 */
package com.jalsario.dropdom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;

import java.util.ArrayList;
import java.util.List;

public class DropDomGameViewContainer extends FrameLayout {

    private DropDomGameView dropDomGameView;

    private boolean showTutorial;
    private int extraRows;

    /**
     * The fields are set before init because init passes them to the game view; the XML
     * constructors leave them at false and 0.
     */
    public DropDomGameViewContainer(Context context, boolean showTutorial, int extraRows) {
        super(context);
        this.showTutorial = showTutorial;
        this.extraRows = extraRows;
        init();
    }

    public DropDomGameViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DropDomGameViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Default frame params are match-parent in both directions, so the game view fills the
        // container.
        FrameLayout.LayoutParams lp = generateDefaultLayoutParams();

        dropDomGameView = new DropDomGameView(getContext(), showTutorial, extraRows);
        addView(dropDomGameView, lp);

        // Three pieces for each of six colours plus two rainbow pieces makes twenty bitmaps, each
        // equally likely to be picked by the first generator.
        final List<Bitmap> bitmapList = new ArrayList<>();
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.aqua_part_2));
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.aqua_part_5));
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.aqua_part_4));

        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.blue_part_2));
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.blue_part_5));
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.blue_part_4));

        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.green_part_2));
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.green_part_5));
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.green_part_4));

        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.pink_part_2));
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.pink_part_5));
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.pink_part_4));

        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.red_part_2));
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.red_part_5));
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.red_part_4));

        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.yellow_part_2));
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.yellow_part_5));
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.yellow_part_4));

        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.rainbow_part_2));
        bitmapList.add(BitmapFactory.decodeResource(getResources(), R.drawable.rainbow_part_4));

        // Each piece is a random bitmap drawn at 0.2 to 0.5 of its size, with a random start angle
        // from 0 to 360 degrees.
        ConfettoGenerator confettoGenerator1 = random -> {
            final Bitmap bitmap = bitmapList.get(random.nextInt(bitmapList.size()));
            return new ResizedBitmapConfetto(bitmap, random.nextFloat() * 0.3f + 0.2f, random.nextFloat() * 360f);
        };

        // Decoded once and shared by every circle confetto; scale runs from 0.5 to 1.5 with no
        // start angle.
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_10);
        ConfettoGenerator confettoGenerator2 = random -> {
            return new ResizedBitmapConfetto(bitmap, random.nextFloat() + 0.5f, 0f);
        };

        // Fade curve for pieces: it stays at 1 for the first two thirds of life, then falls
        // linearly to 0. At fraction 0.8 it gives (1 - 0.8) * 3 = 0.6, and at the two-thirds mark
        // it meets 1, so there is no jump.
        Interpolator interpolator1 = fraction -> {
            if (fraction < 0.6667) {
                return 1;
            } else {
                return (1 - fraction) * 3;
            }
        };

        // Fade curve for circles: it holds one third, then becomes 1 - fraction, which also equals
        // one third at the two-thirds mark and reaches 0 at the end.
        Interpolator interpolator2 = fraction -> {
            if (fraction < 0.6667) {
                return 0.333333f;
            } else {
                return 1 - fraction;
            }
        };

        dropDomGameView.setEraseBlockListener(eraseBlocks -> {
            // Sizes come from the first cell, so an empty list has to stop here.
            if (eraseBlocks.isEmpty()) {
                return;
            }
            // All motion scales with cell width: a 60-pixel cell gives gravity 900 and a velocity
            // deviation of 150.
            float size = eraseBlocks.get(0).getRect().width();
            float gravity = 15 * size;
            float velocity = 2.5f * size;
            for (Cell cell : eraseBlocks) {
                ConfettiSource confettiSource = new ConfettiSource(
                        (int) cell.getRect().left,
                        (int) cell.getRect().top,
                        (int) cell.getRect().right,
                        (int) cell.getRect().bottom);

                // Pieces emit for 100 ms at 100 per second, about ten per cell. They live one
                // second and fall under gravity, and their velocities have mean 0 with the given
                // deviation, so they scatter in both directions.
                new ConfettiManager(getContext(), confettoGenerator1, confettiSource, this)
                        .setEmissionDuration(100)
                        .setEmissionRate(100f)
                        .setRotationalVelocity(180, 180f)
                        .setAccelerationY(gravity)
                        .setVelocityX(0, velocity)
                        .setVelocityY(0, velocity)
                        .setTTL(1000)
                        .enableFadeOut(interpolator1)
                        .animate();

                // Circles get a fresh source over the same rect. They emit for 100 ms at 300 per
                // second, about thirty per cell, with no gravity and a 400 ms life.
                confettiSource = new ConfettiSource(
                        (int) cell.getRect().left,
                        (int) cell.getRect().top,
                        (int) cell.getRect().right,
                        (int) cell.getRect().bottom);
                new ConfettiManager(getContext(), confettoGenerator2, confettiSource, this)
                        .setEmissionDuration(100)
                        .setEmissionRate(300f)
                        .setRotationalVelocity(180, 180f)
                        .setVelocityX(0, velocity)
                        .setVelocityY(0, velocity)
                        .setTTL(400)
                        .enableFadeOut(interpolator2)
                        .animate();
            }
        });
    }

    /**
     * The remaining methods forward straight to the game view and return its results unchanged.
     */
    public void setDropDomGameListener(DropDomGameListener dropDomGameListener) {
        dropDomGameView.setDropDomGameListener(dropDomGameListener);
    }

    public boolean callAnimateHammer() {
        return dropDomGameView.callAnimateHammer();
    }

    public boolean callAnimateFlash() {
        return dropDomGameView.callAnimateFlash();
    }

    public void cancelHammer() {
        dropDomGameView.cancelHammer();
    }

    public void continueGame() {
        dropDomGameView.onContinueGame();
    }
}
