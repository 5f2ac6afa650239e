/*
 * A frame that stacks a TRexGameView under a decorative top-frame view, both inset by the same
 * margins, and turns the game view's animation callbacks into confetti bursts hosted in this
 * container. Run and jump bursts emit copies of a per-frame bitmap, whose generator is cached by
 * frame index, from the reported horizontal span. An enemy crush emits random particle bitmaps
 * plus a short juice spray from the enemy's rectangle. The remaining public methods only forward
 * to the game view.
 */
package com.jalsario.trex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.Utils;
import com.github.jinatonic.confetti.confetto.Confetto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TRexGameViewContainer extends FrameLayout {

    private TRexGameView tRexGameView;

    /**
     * Only the three-argument constructor sets these flags; the XML constructors leave both false
     * when init passes them to the game view.
     */
    private boolean showTutorial;
    private boolean isEventGame;

    public TRexGameViewContainer(Context context, boolean showTutorial, boolean isEventGame) {
        super(context);

        this.showTutorial = showTutorial;
        this.isEventGame = isEventGame;

        // init must run after the flags are assigned, because it builds the game view from them.
        init();
    }

    public TRexGameViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TRexGameViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.parseColor("#854DD8"));

        tRexGameView = new TRexGameView(getContext(), showTutorial, isEventGame);
        tRexGameView.setBackgroundResource(R.drawable.trex_bg);

        LayoutParams layoutParams = generateDefaultLayoutParams();
        final int trexSize = getResources().getDimensionPixelSize(R.dimen.trex_size);
        final int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.margin_horizontal);
        final int verticalMargin = getResources().getDimensionPixelSize(R.dimen.margin_vertical);
        // The callbacks add these same margins to game-view coordinates to place bursts in
        // container coordinates.
        layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);

        addView(tRexGameView, layoutParams);

        // One generator per animation frame index, so each frame's bitmap is created once and
        // reused by later bursts.
        final Map<Integer, ConfettoGenerator> confettoGenerators = new HashMap<>();
        // Fade value holds at 0.5 for the first half of a particle's life, then falls linearly; at
        // t = 0.75 it is 0.25, and at t = 1 it is 0.
        Interpolator fadeOutInterpolator = (float normalizedTime) -> (normalizedTime < 0.5f) ? 0.5f : (1f - normalizedTime);

        final List<Bitmap> bitmaps = new ArrayList<>();
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.particle_1));
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.particle_2));
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.particle_3));
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.particle_4));
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.particle_5));
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.particle_6));
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.particle_7));
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.particle_8));
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.particle_9));
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.particle_10));
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.particle_11));

        final ConfettoGenerator confettoGenerator = new ConfettoGenerator() {
            @Override
            public Confetto generateConfetto(Random random) {
                // Picks one of the eleven particle bitmaps uniformly, with a scale in [0.2, 0.5)
                // and a start angle in [0, 360).
                Bitmap bitmap = bitmaps.get(random.nextInt(bitmaps.size()));
                return new ResizedBitmapConfetto(bitmap, random.nextFloat() * 0.3f + 0.2f, random.nextFloat() * 360);
            }
        };

        final Bitmap fruitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_10);

        // Juice particles are scaled in [0.5, 1.5) and start unrotated.
        final ConfettoGenerator juiceParticleGenerator = random -> new ResizedBitmapConfetto(fruitBitmap, random.nextFloat() + 0.5f, 0);
        // Holds 1 until about two thirds of the lifetime, then 3 × (1 − t). This is ≈ 1 at t =
        // 0.6667, so there is no jump, and it reaches 0 at t = 1.
        final Interpolator juiceInterpolator = (float normalizedTime) -> (normalizedTime < 0.6667) ? 1f : 3 * (1f - normalizedTime);
        // Holds one third until about two thirds of the lifetime, then 1 − t, which also starts
        // near 0.333, so the curve is continuous.
        final Interpolator juiceParticleFadeInterpolatorNew = (float normalizedTime) -> (normalizedTime < 0.6667) ? 0.333333f : (1 - normalizedTime);

        tRexGameView.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationJump(float startX, float startY, float finishX, int currentFrame) {
                // Margins shift game-view coordinates into container coordinates. startY is also
                // lifted by trexSize, because trexSize * 2 / 2f equals trexSize.
                startX += horizontalMargin;
                startY += verticalMargin - trexSize * 2 / 2f;
                finishX += horizontalMargin;
                // Both speeds scale with the span: a 100-unit span gives a horizontal speed of 200
                // and a vertical deviation of 50.
                float velocityX = (finishX - startX) * 2;
                float velocityY = (finishX - startX) * 0.5f;

                // Emits across the span horizontally and over half a trex size vertically, below
                // the adjusted start.
                ConfettiSource confettiSource = new ConfettiSource((int) startX, (int) startY, (int) finishX, (int) (startY + trexSize / 2f));
                // Built lazily on the first burst for this frame. Its particles get a scale in
                // [0.33, 1.0) and a random start angle.
                if (confettoGenerators.get(currentFrame) == null) {
                    final Bitmap trexBitmap = Utils.createSquareBitmap(currentFrame, trexSize);

                    final ConfettoGenerator confettoGeneratorTrex = random -> new ResizedBitmapConfetto(trexBitmap, random.nextFloat() * 0.67f + 0.33f, random.nextFloat() * 360);

                    confettoGenerators.put(currentFrame, confettoGeneratorTrex);
                }

                // Emits for 100 ms at rate 200, and each particle lives 700 ms. The horizontal
                // velocity is −velocityX with no deviation; the vertical velocity is 0 with a
                // deviation of velocityY.
                new ConfettiManager(getContext(), confettoGenerators.get(currentFrame), confettiSource, TRexGameViewContainer.this)
                        .setEmissionDuration(100)
                        .setEmissionRate(200)
                        .enableFadeOut(fadeOutInterpolator)
                        .setRotationalVelocity(360, 360)
                        .setVelocityX(-velocityX, 0)
                        .setVelocityY(0, velocityY)
                        .setTTL(700)
                        .animate();
            }

            @Override
            public void onAnimationRun(float startX, float startY, float finishX, int currentFrame) {
                startX += horizontalMargin;
                // Apart from the emission rate, 100 here instead of 200, this burst matches the
                // jump burst, including the same trexSize lift.
                startY += verticalMargin - trexSize;
                finishX += horizontalMargin;
                float velocityX = (finishX - startX) * 2;
                float velocityY = (finishX - startX) * 0.5f;

                ConfettiSource confettiSource = new ConfettiSource((int) startX, (int) startY, (int) finishX, (int) (startY + trexSize / 2f));
                if (confettoGenerators.get(currentFrame) == null) {
                    final Bitmap trexBitmap = Utils.createSquareBitmap(currentFrame, trexSize);

                    final ConfettoGenerator confettoGeneratorTrex = random -> new ResizedBitmapConfetto(trexBitmap, random.nextFloat() * 0.67f + 0.33f, random.nextFloat() * 360);

                    confettoGenerators.put(currentFrame, confettoGeneratorTrex);
                }

                new ConfettiManager(getContext(), confettoGenerators.get(currentFrame), confettiSource, TRexGameViewContainer.this)
                        .setEmissionDuration(100)
                        .setEmissionRate(100)
                        .enableFadeOut(fadeOutInterpolator)
                        .setRotationalVelocity(360, 360)
                        .setVelocityX(-velocityX, 0)
                        .setVelocityY(0, velocityY)
                        .setTTL(700)
                        .animate();
            }

            @Override
            public void onEnemyCrush(RectF rect) {
                // A null rectangle produces no particles.
                if (rect == null) {
                    return;
                }
                // Speeds and fall acceleration scale with the enemy width: a 40-wide rectangle
                // gives velocity deviations of 100 and a vertical acceleration of 600.
                float distance = rect.width();
                int emissionRate = 100;
                // First burst: random particle bitmaps from anywhere in the rectangle, each living
                // up to 1000 ms and fading through juiceInterpolator.
                new ConfettiManager(getContext(), confettoGenerator, new ConfettiSource((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom),
                        TRexGameViewContainer.this)
                        .setEmissionDuration(100)
                        .setEmissionRate(emissionRate)
                        .setRotationalVelocity(180, 180)
                        .setAccelerationY(distance * 15)
                        .setVelocityX(0, distance * 2.5f)
                        .setVelocityY(0, distance * 2.5f)
                        .setTTL(1000)
                        .enableFadeOut(juiceInterpolator)
                        .animate();

                // Second burst from the same rectangle: juice particles at three times the rate
                // (300), with no acceleration, each living 400 ms.
                ConfettiSource juiceConfetti = new ConfettiSource((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
                new ConfettiManager(getContext(), juiceParticleGenerator, juiceConfetti, TRexGameViewContainer.this)
                        .setEmissionDuration(100)
                        .setEmissionRate(emissionRate * 3)
                        .setRotationalVelocity(180, 180)
                        .setVelocityX(0, distance * 2.5f)
                        .setVelocityY(0, distance * 2.5f)
                        .setTTL((long) (1000 * 0.4))
                        .enableFadeOut(juiceParticleFadeInterpolatorNew)
                        .animate();
            }
        });

        // A fresh LayoutParams with the same margins. Because the top frame is added after the
        // game view, the frame layout draws it over exactly that area.
        layoutParams = generateDefaultLayoutParams();
        layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);

        View topFrame = new View(getContext());
        topFrame.setBackgroundResource(R.drawable.trex_top_frame);

        addView(topFrame, layoutParams);
    }

    public void setTrexGameListener(TrexGameListener listener) {
        tRexGameView.setTrexGameListener(listener);
    }

    /**
     * Returns whatever the game view reports; the container adds no logic of its own.
     */
    public boolean callSlowTrex(long duration) {
        return tRexGameView.callSlowTrex(duration);
    }

    public boolean callArmorTrex(long duration) {
        return tRexGameView.callArmorTrex(duration);
    }

    public void onPause() {
        tRexGameView.onPause();
    }

    public void onResume() {
        tRexGameView.onResume();
    }

    public void continueGame() {
        tRexGameView.onContinueGame();
    }
}
