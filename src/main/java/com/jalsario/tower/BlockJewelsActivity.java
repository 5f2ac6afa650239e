/*
 * Hosts the block jewels board inside the shared game activity and turns its callbacks into score
 * changes, sounds, tutorial-hand moves and hammer animations. getView builds the board with size 8
 * and 4 shapes and attaches a GameListener, while onCreate adds a centred Lottie overlay and
 * starts loading five combo animations keyed by multiplier. Hammer and lightning taps spend an
 * owned item first, coins second, and otherwise open the shop; the item or coins are charged only
 * when the board accepts the request. When gameMode is 1, each score change compares progress with
 * the goal chosen in setupEventTask and finishes the game once it is reached.
 */
package com.jalsario.tower;

import android.animation.Animator;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.jalsario.blockjewels.BlockJewelsGameView;
import com.jalsario.blockjewels.GameListener;
import com.jalsario.blockjewels.LevelJson;
import com.jalsario.tower.activity.BaseGameActivity;
import com.jalsario.tower.model.EventTask;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.utils.SoundUtils;

public class BlockJewelsActivity extends BaseGameActivity {

    private BlockJewelsGameView gameView;
    /**
     * Lottie overlay placed in the centre of the container; the listener set in initLottie makes
     * it visible when an animation starts and removes it when it ends.
     */
    private LottieAnimationView comboView;

    /**
     * Combo compositions keyed by multiplier 2 to 6. They load asynchronously, so a key stays
     * absent until its file has finished loading, and showCombo then plays nothing.
     */
    private SparseArray<LottieComposition> comboAnimations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        comboView = new LottieAnimationView(this);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        final ViewGroup container = findViewById(R.id.container);
        if (container != null) {
            container.addView(comboView, layoutParams);
        }

        hammerHint.setText(R.string.jewels_hummer_hint);

        initLottie();
    }

    /**
     * Sets the goal from the event task. Event types 2 and 5 switch the win check to
     * eventGoalPoints, which onScoreChanged grows by pointsGained; other types leave
     * isEventPointsGoal unchanged, so currentPoints is compared with maxPoints.
     */
    @Override
    protected void setupEventTask(final int eventType, final EventTask eventTask) {
        maxPoints = eventTask.getGoalGameTask();
        progressIcon.setImageResource(eventTask.getProgressIcon());
        switch (eventType) {
            case 2:
                isEventPointsGoal = true;
                break;
            case 5:
                isEventPointsGoal = true;
                break;
        }
    }

    @Override
    protected boolean canUseHammer() {
        return true;
    }

    @Override
    protected boolean canUseLightning() {
        return true;
    }

    @Override
    protected int getGameId() {
        // This id is also the key for isTutorialShown, which gates both hint buttons and sets the
        // tutorial flag passed to the board.
        return 3;
    }

    @Override
    protected void continueGame() {
        gameView.onContinue();
    }

    /**
     * Ignored until this game's tutorial has been shown. A second tap while the hint overlay is
     * visible cancels hammer mode instead of buying another hammer. With no hammers but enough
     * coins, HAMMER_PRICE coins are spent; with neither, the shop opens unless five or more hints
     * were already used in this game.
     */
    @Override
    protected void onHammerClick() {
        if (!isTutorialShown(getGameId())) {
            return;
        }

        super.onHammerClick();

        if (hammerHint.getVisibility() == View.VISIBLE) {
            cancelHammer();
            return;
        }

        if (Prefs.getHammers() > 0) {
            // If the board refuses hammer mode, nothing is charged and no overlay appears.
            if (gameView.callAnimateHammer()) {
                DataManager.get().addHammers(-1);

                hintsUsed++;

                updateUi();

                // The overlay stays until the swing starts in animateHammer or cancelHammer hides
                // it; its visibility is the toggle checked above.
                hammerHint.setVisibility(View.VISIBLE);
                bottomDim.setVisibility(View.VISIBLE);
            }
        } else if (canUseHint(HAMMER_PRICE)) {
            if (gameView.callAnimateHammer()) {
                DataManager.get().addCoins(-HAMMER_PRICE);

                hintsUsed++;

                updateUi();

                hammerHint.setVisibility(View.VISIBLE);
                bottomDim.setVisibility(View.VISIBLE);
            }
        } else {
            if (hintsUsed >= 5) {
                return;
            }

            onShopClick();
        }
    }

    /**
     * Same spending order as the hammer: an owned lightning, then LIGHTNING_PRICE coins, then the
     * shop while fewer than five hints were used. Unlike the hammer, no overlay is shown and a
     * second tap has no cancel path.
     */
    @Override
    protected void onLightningClick() {
        if (!isTutorialShown(getGameId())) {
            return;
        }

        super.onLightningClick();

        if (Prefs.getLightnings() > 0) {
            if (gameView.callAnimateFlash()) {
                DataManager.get().addLightnings(-1);

                hintsUsed++;
                updateUi();
            }
        } else if (canUseHint(LIGHTNING_PRICE)) {
            if (gameView.callAnimateFlash()) {
                DataManager.get().addCoins(-LIGHTNING_PRICE);

                hintsUsed++;
                updateUi();
            }
        } else {
            if (hintsUsed >= 5) {
                return;
            }

            onShopClick();
        }
    }

    /**
     * Merge paths and hardware acceleration are enabled only on API 19 and above. Each raw file
     * loads asynchronously and its callback stores the result under its multiplier, so combos
     * become available one by one in whatever order loading finishes.
     */
    private void initLottie() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            comboView.enableMergePathsForKitKatAndAbove(true);
            comboView.useHardwareAcceleration(true);
        }

        comboView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                comboView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                comboView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
                // do nothing
            }
        });

        comboAnimations = new SparseArray<>();

        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x2, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(final LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(2, composition);
                }
            }
        });

        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x3, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(final LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(3, composition);
                }
            }
        });

        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x4, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(final LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(4, composition);
                }
            }
        });

        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x5, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(final LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(5, composition);
                }
            }
        });

        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x6, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(final LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(6, composition);
                }
            }
        });
    }

    /**
     * Builds the board with size 8 and 4 shapes; the second argument is true while this game's
     * tutorial has not yet been shown.
     */
    @Override
    protected View getView() {
        gameView = new BlockJewelsGameView(this);

        LevelJson level = new LevelJson();
        level.setSize(8);
        level.setShapes(4);

        gameView.setLevelJson(level, !isTutorialShown(getGameId()));

        gameView.setGameListener(new GameListener() {
            // pointsGained feeds the event goal before changeScore updates the shown score. Any
            // gain above 1 triggers a combo: pointsGained 3 plays the x3 animation, while 7 or
            // more finds no composition and shows nothing.
            @Override
            public void onScoreChanged(final int score, final int pointsGained, final float x, final float y) {
                eventGoalPoints += pointsGained;
                changeScore(score);

                if (pointsGained > 1) {
                    showCombo(pointsGained);
                }

                // Only when gameMode is 1 can a score change end the game; the goal is either the
                // event total or currentPoints against maxPoints, depending on setupEventTask.
                if (gameMode == 1) {
                    if (isEventPointsGoal) {
                        if (eventGoalPoints >= eventTask.getGoalGameTask()) {
                            finishGame();
                        }
                    } else {
                        if (currentPoints >= maxPoints) {
                            finishGame();
                        }
                    }
                }
            }

            @Override
            public void onLose() {
                finishGame();
            }

            @Override
            public void showTutorial(final float fromX, final float fromY, final float toX, final float toY) {
                // inJustDecodeBounds reads only the hand image's size, without allocating its
                // pixels.
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.hand, bmOptions);

                int btmWidth = bmOptions.outWidth;
                int btmHeight = bmOptions.outHeight;

                Path path = new Path();
                // Shifts the path so that the point a quarter of the way across the hand's bottom
                // edge follows the drag; for a 120 by 160 image, the path starts 30 px left of and
                // 160 px above fromX, fromY.
                float xToShow = 0.25f * btmWidth;
                float yToShow = 1f * btmHeight;

                path.moveTo(fromX - xToShow, fromY - yToShow);
                path.lineTo(toX - xToShow, toY - yToShow);

                showTutorialHand(path);
            }

            @Override
            public void hideTutorial() {
                hideTutorialHand(true);
            }

            @Override
            public void animateFlash(final int x, final int y) {
                SoundUtils.playSound(SoundUtils.GameSounds.LIGHTNING);
            }

            // Places the hammer next to the hit point at x, y and swings it. If the image would
            // cross the left edge because x is smaller than its width, it is mirrored and set to
            // the right of x, so its wind-up moves right and up; otherwise it sits left of x and
            // winds up left and up.
            @Override
            public void animateHammer(int x, int y, int size) {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.hammer, bmOptions);

                // size sets the swing distance. With size 90 the hammer travels 135 px on each
                // axis and the margins are nudged by 30 px.
                float translateX = 0;
                float translateY = 0;

                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) hammer.getLayoutParams();

                // For example, x of 50 with a 120 px wide image gives -70, so the mirrored
                // placement is used.
                if (x - bmOptions.outWidth < 0) {
                    hammer.setRotationY(180);
                    layoutParams.leftMargin = x - size / 3;
                    translateX = size * 1.5f;
                    translateY = -size * 1.5f;
                } else {
                    hammer.setRotationY(0);
                    layoutParams.leftMargin = x - bmOptions.outWidth + size / 3;
                    translateX = -size * 1.5f;
                    translateY = translateX;
                }

                layoutParams.topMargin = y - bmOptions.outHeight - size / 3;

                hammer.setLayoutParams(layoutParams);

                // Three steps run in order: a 500 ms wind-up rotating to -135 degrees while moving
                // away, a 150 ms strike back to 0 degrees and the start position with the hit
                // sound at its end, then a 300 ms fade after which the hammer is hidden.
                ViewAnimator
                        .animate(hammer)
                        .interpolator(new AccelerateDecelerateInterpolator())
                        .duration(500)
                        .rotation(0, -135)
                        .onStart(new AnimationListener.Start() {
                            @Override
                            public void onStart() {
                                hammerHint.setVisibility(View.GONE);
                                bottomDim.setVisibility(View.GONE);

                                // Alpha is reset because the previous run's fade leaves the hammer
                                // transparent.
                                hammer.setAlpha(1.0f);
                                hammer.setVisibility(View.VISIBLE);
                            }
                        })
                        .translationX(0, translateX)
                        .translationY(0, translateY)
                        .thenAnimate(hammer)
                        .interpolator(new AccelerateInterpolator())
                        .duration(150)
                        .rotation(-135, 0)
                        .translationX(translateX, 0)
                        .translationY(translateY, 0)
                        .onStop(new AnimationListener.Stop() {
                            @Override
                            public void onStop() {
                                SoundUtils.playSound(SoundUtils.GameSounds.HUMMER);
                            }
                        })
                        .thenAnimate(hammer)
                        .fadeOut()
                        .duration(300)
                        .onStop(new AnimationListener.Stop() {
                            @Override
                            public void onStop() {
                                hammer.setVisibility(View.GONE);
                            }
                        })
                        .start();
            }

            @Override
            public void animateRefresh(final RectF region) {

            }

            // Routed to cancelHammer, the same path as a second tap on the hammer button.
            @Override
            public void onHammerHint() {
                cancelHammer();
            }

            @Override
            public void onStepsChanged(final int steps) {
            }

            @Override
            public void onPut() {
                SoundUtils.playSound(SoundUtils.GameSounds.JEWELS_POP);
            }

            @Override
            public void onLineDone() {
                SoundUtils.playSound(SoundUtils.GameSounds.JEWELS_DONE_STROKE);
            }

            @Override
            public void onInvalidate() {
            }
        });

        return gameView;
    }

    /**
     * Hides the overlay shown in onHammerClick(), then tells the board to leave hammer mode.
     */
    private void cancelHammer() {
        hammerHint.setVisibility(View.GONE);
        bottomDim.setVisibility(View.GONE);

        gameView.cancelHammer();
    }

    /**
     * Looks up the composition for this multiplier; a null result, from a multiplier outside 2 to
     * 6 or one still loading, skips playback. Visibility is switched by the listener set in
     * initLottie.
     */
    private void showCombo(final int combo) {
        final LottieComposition comboAnimation = comboAnimations.get(combo);
        if (comboAnimation != null) {
            comboView.setComposition(comboAnimation);
            comboView.playAnimation();
        }
    }

    @Override
    protected int getBackgroundResId() {
        return R.drawable.bg_jewels;
    }

    @Override
    protected int getTopMenuBackgroundResId() {
        return R.drawable.top_menu_wood_board;
    }
}
