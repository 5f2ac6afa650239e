/*
 * Wraps the ring game view in a frame layout and adds a confetti burst wherever the view reports a
 * cell animation. At construction it builds one generator per game color, each drawing square
 * bitmaps of that color. It then registers a listener that launches a confetti manager over the
 * cell. The remaining public methods forward straight to the game view.
 */
package com.jalsario.rings;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RingsGameViewContainer extends FrameLayout {

    private RingsGameView ringsGameView;
    /**
     * Must be set before init() runs, because init reads it to build the game view; the XML
     * constructors leave it false.
     */
    private boolean showTutorial;

    public RingsGameViewContainer(Context context, boolean showTutorial) {
        super(context);
        this.showTutorial = showTutorial;
        init();
    }

    public RingsGameViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RingsGameViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        FrameLayout.LayoutParams params = generateDefaultLayoutParams();
        ringsGameView = new RingsGameView(getContext(), showTutorial);
        addView(ringsGameView, params);

        // One square bitmap per game color, keyed by that color so the animation listener can look
        // up the generator for a cell's color.
        int size = getResources().getDimensionPixelSize(R.dimen.size);
        List<Integer> colors = ringsGameView.getColors();
        final Map<Integer, ConfettoGenerator> generators = new HashMap<>();
        for (int i = 0; i < colors.size(); i++) {
            Bitmap bitmap = Utils.createSquareBitmap(colors.get(i), size);
            // Each piece gets a scale in [0.33, 1.0) and a start angle in [0, 360).
            final ConfettoGenerator generator =
                    rnd -> new ResizedBitmapConfetto(bitmap,
                            0.33f + rnd.nextFloat() * 0.67f,
                            rnd.nextFloat() * 360f);
            generators.put(colors.get(i), generator);
        }

        // Fade curve: it holds 0.5 for the first half, then falls linearly, so 0.75 gives 0.25 and
        // 1 gives 0.
        Interpolator interpolator = input -> {
            if (input < 0.5) {
                return 0.5f;
            }
            return 1f - input;
        };

        ringsGameView.setAnimationListener((cell, color) -> {
            // Confetti box and speed scale with the cell: a radius of 40 gives size 28, velocity
            // 42 and a 56-pixel square source centered on the cell.
            float confettiSize = ringsGameView.getCellRadius() * 0.7f;
            float velocity = 1.5f * confettiSize;
            ConfettiSource confettiSource = new ConfettiSource((int) (cell.getX() - confettiSize), (int) (cell.getY() - confettiSize),
                    (int) (cell.getX() + confettiSize), (int) (cell.getY() + confettiSize));
            new ConfettiManager(getContext(), generators.get(color), confettiSource, this)
                    .setEmissionDuration(200)
                    .setEmissionRate(100)
                    .enableFadeOut(interpolator)
                    .setRotationalVelocity(360f, 360f)
                    .setVelocityX(0f, velocity)
                    .setVelocityY(0f, velocity)
                    .setTTL(1000)
                    .animate();
        });

    }

    public void setRingsGameListener(RingsGameListener ringsGameListener) {
        ringsGameView.setRingsGameListener(ringsGameListener);
    }

    public boolean callAnimateHammer() {
        return ringsGameView.callAnimateHammer();
    }

    public void cancelHammer() {
        ringsGameView.cancelHammer();
    }

    public void continueGame() {
        ringsGameView.onContinueGame();
    }
}
