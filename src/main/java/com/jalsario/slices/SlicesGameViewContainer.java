/*
 * Wraps the slice game view in a frame layout and launches a confetti burst over each arc the view
 * reports. Three circle bitmaps are built at construction, one per supported color. Each has a
 * generator keyed by that same color value, and arcs of any other color produce no confetti. The
 * public methods forward to the game view.
 */
package com.jalsario.slices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.Utils;

import java.util.HashMap;
import java.util.Map;

public class SlicesGameViewContainer extends FrameLayout {

    private SlicesGameView slicesGameView;
    private boolean showTutorial;
    /**
     * showTutorial and extraCircles must be assigned before init(), which passes them to the game
     * view; the XML constructors leave them false and 0.
     */
    private int extraCircles;

    public SlicesGameViewContainer(Context context, boolean showTutorial, int extraCircles) {
        super(context);
        this.showTutorial = showTutorial;
        this.extraCircles = extraCircles;
        init();
    }

    public SlicesGameViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlicesGameViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        FrameLayout.LayoutParams params = generateDefaultLayoutParams();
        slicesGameView = new SlicesGameView(getContext(), showTutorial, extraCircles);
        addView(slicesGameView, params);

        int size = getResources().getDimensionPixelSize(R.dimen.slices_size);
        // Each color string here must match its map key below and the colors the game view
        // reports, or the lookup at burst time finds nothing.
        Bitmap yellow =  Utils.createCircleBitmap(Color.parseColor("#fda008"), size);
        Bitmap red =  Utils.createCircleBitmap(Color.parseColor("#e5392e"), size);
        Bitmap green =  Utils.createCircleBitmap(Color.parseColor("#afeb1e"), size);
        final Map<Integer, ConfettoGenerator> generators = new HashMap<>();
        // Scale is drawn in [0.33, 1.0) per piece, while the start rotation stays 0.
        generators.put(Color.parseColor("#fda008"),
                rnd -> new ResizedBitmapConfetto(yellow,
                        0.33f + rnd.nextFloat() * 0.67f,
                        0));

        generators.put(Color.parseColor("#e5392e"),
                rnd -> new ResizedBitmapConfetto(red,
                        0.33f + rnd.nextFloat() * 0.67f,
                        0));

        generators.put(Color.parseColor("#afeb1e"),
                rnd -> new ResizedBitmapConfetto(green,
                        0.33f + rnd.nextFloat() * 0.67f,
                        0));

        // Holds 0.5 for the first half of the fade input, then falls linearly to 0 at 1.
        Interpolator interpolator = input -> {
            if (input < 0.5) {
                return 0.5f;
            }
            return 1f - input;
        };

        slicesGameView.setAnimationListener((arc, color) -> {
            // Speeds derive from the arc width: a 100-pixel arc gives velocityX 50 and velocityY
            // -120, and the negative value sends pieces upward on screen.
            float confettiSize = arc.width();
            float velocityX = 0.5f * confettiSize;
            float velocityY = -confettiSize * 1.2f;
            // Confetti are emitted from anywhere within the arc's bounding box.
            ConfettiSource confettiSource = new ConfettiSource((int) arc.left, (int) arc.top,
                    (int) arc.right, (int) arc.bottom);
            ConfettoGenerator generator = generators.get(color);
            // Colors without a generator are skipped rather than passing null to the manager.
            if (generator == null) {
                return;
            }
            new ConfettiManager(getContext(), generator, confettiSource, this)
                    .setEmissionDuration(200)
                    .setEmissionRate(150)
                    .enableFadeOut(interpolator)
                    .setVelocityX(0f, velocityX)
                    .setVelocityY(velocityY, 0.3f * velocityY)
                    .setTTL(1000)

                    .animate();
        });

    }

    public void setSlicesGameListener(SlicesGameListener slicesGameListener) {
        slicesGameView.setSlicesGameListener(slicesGameListener);
    }

    public boolean callAnimateHammer() {
        return slicesGameView.callAnimateHammer();
    }

    public void cancelHammer() {
        slicesGameView.cancelHammer();
    }

    public void continueGame() {
        slicesGameView.onContinueGame();
    }
}
