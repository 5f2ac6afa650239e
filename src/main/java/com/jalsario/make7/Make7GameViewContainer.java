/*
 * Wraps the game view in a FrameLayout and turns its visual events into confetti bursts drawn over
 * it. init creates the game view and then registers two callbacks on it. The first emits colored
 * square particles, with one generator cached per color. The second handles cell erasure and fires
 * two overlapping bursts, one of debris images and one of small circles. Each ConfettiManager gets
 * this container as its parent view, so the particles share the game view's layout. The public
 * methods only forward to the game view.
 */
package com.jalsario.make7;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Make7GameViewContainer extends FrameLayout {

    private Make7GameView make7GameView;
    /**
     * Only the first constructor sets this. The XML constructors leave it false when init passes
     * it to the game view.
     */
    private boolean showTutorial;

    public Make7GameViewContainer(Context context, boolean showTutorial) {
        super(context);
        // Must be assigned before init, because init reads it when creating the game view.
        this.showTutorial = showTutorial;
        init();
    }

    public Make7GameViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Make7GameViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        // Default FrameLayout params, which match the parent in both directions, so the game view
        // fills the container.
        LayoutParams params = generateDefaultLayoutParams();
        make7GameView = new Make7GameView(getContext(), showTutorial);
        addView(make7GameView, params);

        // Pixel size of the square bitmap drawn for each color.
        int make7Size = getResources().getDimensionPixelSize(R.dimen.make7_size);

        // One generator per color, so each color bitmap is created only once; the map grows with
        // every distinct color seen.
        Map<Integer, ConfettoGenerator> confettoGeneratorMap = new HashMap<>();

        // Maps the fraction of a particle's life to its opacity. It holds at 0.5 for the first
        // half, then falls linearly, e.g. 0.75 gives 0.25 and 1 gives 0.
        Interpolator timeInterpolator = input -> {
            if (input < 0.5) {
                return 0.5f;
            }
            return 1 - input;
        };

        // Each call emits for 200 ms from the rectangle. Intensity scales both emission rate and
        // lifetime, e.g. 0.5 gives 50 particles per second that live 350 ms.
        make7GameView.setAnimationListener((rectF, color, intensity) -> {
            // Speed is tied to the rectangle's width: each particle gets a random x and y speed
            // within plus or minus the width, so larger cells scatter pieces farther.
            float debrisVelocity = rectF.width();
            ConfettiSource confettiSource = new ConfettiSource((int) rectF.left, (int) rectF.top,
                    (int) rectF.right, (int) rectF.bottom);
            ConfettoGenerator confettoGenerator = confettoGeneratorMap.get(color);
            if (confettoGenerator == null) {
                    Bitmap bitmap = Utils.createSquareBitmap(color, make7Size);
                    // All particles from one generator share a single bitmap. They vary only in
                    // scale, 0.33 to 1.0, and starting rotation, 0 to 360 degrees.
                    confettoGenerator = random -> new ResizedBitmapConfetto(bitmap,
                            0.33f + (random.nextFloat() * 0.67f),
                            random.nextFloat() * 360);
                    confettoGeneratorMap.put(color, confettoGenerator);
            }

            // A fresh manager per event, so bursts overlap freely and earlier ones keep running.
            new ConfettiManager(getContext(), confettoGenerator, confettiSource, Make7GameViewContainer.this)
                    .setEmissionDuration(200)
                    .setEmissionRate((int) (intensity * 100))
                    .enableFadeOut(timeInterpolator)
                    .setRotationalVelocity(360, 360)
                    .setVelocityX(0, debrisVelocity)
                    .setVelocityY(0, debrisVelocity)
                    .setTTL((long) (700 * intensity))
                    .animate();
        });
        
        // The 20 debris images are decoded once here and shared by every erase burst; the
        // generator only reads the list by index.
        final List<Bitmap> debrisBitmaps = new ArrayList<>();
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.aqua_part_2));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.aqua_part_5));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.aqua_part_4));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.blue_part_2));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.blue_part_5));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.blue_part_4));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.green_part_2));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.green_part_5));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.green_part_4));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pink_part_2));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pink_part_5));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.pink_part_4));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.red_part_2));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.red_part_5));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.red_part_4));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.yellow_part_2));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.yellow_part_5));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.yellow_part_4));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.rainbow_part_2));
        debrisBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.rainbow_part_4));

        // Picks a debris image uniformly at random, scaled to 0.2 to 0.5 of its size, with a
        // random starting rotation.
        ConfettoGenerator confettoGenerator = random -> {
            Bitmap bitmap = debrisBitmaps.get(random.nextInt(debrisBitmaps.size()));
            return new ResizedBitmapConfetto(bitmap, 0.2f + random.nextFloat() * 0.3f , random.nextFloat() * 360);
        };

        final Bitmap circleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_10);
        // Circle-image particles scaled between 0.5 and 1.5, all starting unrotated.
        ConfettoGenerator confettoGenerator2 = random ->
                new ResizedBitmapConfetto(circleBitmap, 0.5f + random.nextFloat(), 0);

        // Debris opacity stays full for the first two thirds of its 1000 ms life, then falls
        // linearly to 0, e.g. input 0.8 gives 0.6.
        Interpolator timeInterpolatorEraseCell2 = input -> {
            if (input < 0.6667) {
                return 1f;
            }
            return (1 - input) * 3;
        };

        // Circle opacity stays at one third for the first two thirds of its 400 ms life. It then
        // follows 1 - input, which meets one third at that boundary and ends at 0.
        Interpolator timeInterpolatorEraseCell3 = input -> {
            if (input < 0.6667) {
                return 0.333333f;
            }
            return 1 - input;
        };

        make7GameView.setEraseCellListener(rectF -> {
            // A null rectangle produces no effect.
            if (rectF == null) {
                return;
            }
            float width = rectF.width();
            // Speeds scale with the cell width. Each particle gets a random x and y speed within
            // plus or minus 2.5 widths, and the debris also accelerates downward by 15 widths.
            float debrisVelocity = width * 2.5f;
            float velocityX = 0;
            ConfettiSource confettiSource = new ConfettiSource((int) rectF.left, (int) rectF.top,
                    (int) rectF.right, (int) rectF.bottom);
            // Debris burst: 100 per second for 100 ms, so about 10 pieces, spinning and falling
            // under the y acceleration.
            new ConfettiManager(getContext(), confettoGenerator, confettiSource, this)
                    .setEmissionDuration(100)
                    .setEmissionRate(100)
                    .setRotationalVelocity(180, 180)
                    .setAccelerationY(15 * width)
                    .setVelocityX(velocityX, debrisVelocity)
                    .setVelocityY(velocityX, debrisVelocity)
                    .setTTL(1000)
                    .enableFadeOut(timeInterpolatorEraseCell2)
                    .animate();

            // A separate source over the same rectangle, so the circle burst starts from exactly
            // the same area as the debris.
            ConfettiSource confettiSource2 = new ConfettiSource((int) rectF.left, (int) rectF.top,
                    (int) rectF.right, (int) rectF.bottom);
            // Circle burst: 300 per second for 100 ms, so about 30 short-lived circles with no
            // downward acceleration.
            new ConfettiManager(getContext(), confettoGenerator2, confettiSource2, this)
                    .setEmissionDuration(100)
                    .setEmissionRate(300)
                    .setRotationalVelocity(180, 180)
                    .setVelocityX(velocityX, debrisVelocity)
                    .setVelocityY(velocityX, debrisVelocity)
                    .setTTL(400)
                    .enableFadeOut(timeInterpolatorEraseCell3)
                    .animate();

        });

    }

    /**
     * These forwarding methods rely on init having created the game view, which each constructor
     * does.
     */
    public void setMake7GameListener(Make7GameListener make7GameListener) {
        make7GameView.setMake7GameListener(make7GameListener);
    }

    public boolean callAnimateHammer() {
        return make7GameView.callAnimateHammer();
    }

    public void cancelHammer() {
        make7GameView.cancelHammer();
    }

    public void continueGame() {
        make7GameView.onContinueGame();
    }

}
