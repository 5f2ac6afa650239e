/*
 * Runs the rings puzzle inside the shared game activity. getView builds the game container and a
 * listener that turns its callbacks into score changes, sounds, combo animations, hammer strikes
 * and tutorial hand moves. onCreate adds a centered Lottie view and starts loading combo
 * compositions keyed by multiplier 2 through 6, which showCombo plays when a match has a level
 * above 1. The hammer works in two steps: onHammerClick pays for it, arms it and shows a hint, and
 * the container's onHammerHint and animateHammer callbacks clear that hint and play the strike. In
 * gameMode 1 every score change checks the goal and calls finishGame once it is met.
 */
package com.jalsario.tower;

import android.animation.Animator;
import android.graphics.BitmapFactory;
import android.graphics.Path;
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
import com.jalsario.rings.RingsGameListener;
import com.jalsario.rings.RingsGameViewContainer;
import com.jalsario.tower.activity.BaseGameActivity;
import com.jalsario.tower.model.EventTask;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.utils.SoundUtils;

public class RingsActivity extends BaseGameActivity {
    /**
     * Assigned only in getView; onHammerClick, cancelHammer and continueGame dereference it, so
     * they rely on getView having run first.
     */
    private RingsGameViewContainer ringsGameViewContainer;

    private LottieAnimationView comboView;
    /**
     * Keys are combo levels 2 to 6. Entries appear only as each asynchronous load completes, so
     * get can return null for a level not yet loaded.
     */
    private SparseArray<LottieComposition> comboAnimations;

    @Override
    protected void onHammerClick() {
        // Until the tutorial for game id 5 is marked shown, hammer taps do nothing, not even the
        // base class handling.
        if (!isTutorialShown(getGameId())) {
            return;
        }

        super.onHammerClick();

        // A visible hint means the hammer is already armed, so a second tap disarms it. No hammer
        // or coins are given back, because the charge was taken when it was armed.
        if (hammerHint.getVisibility() == View.VISIBLE) {
            cancelHammer();
        } else {
            // Owned hammers are used before coins. Nothing is charged unless callAnimateHammer
            // returns true, so a refused arm costs nothing.
            if (Prefs.getHammers() > 0) {
                boolean success = ringsGameViewContainer.callAnimateHammer();
                if (success) {
                    DataManager.get().addHammers(-1);
                    hintsUsed++;
                    updateUi();
                    hammerHint.setVisibility(View.VISIBLE);
                    bottomDim.setVisibility(View.VISIBLE);
                }
            } else {
                if (canUseHint(HAMMER_PRICE)) {
                    boolean success = ringsGameViewContainer.callAnimateHammer();
                    if (success) {
                        DataManager.get().addCoins(-HAMMER_PRICE);
                        hintsUsed++;
                        updateUi();
                        hammerHint.setVisibility(View.VISIBLE);
                        bottomDim.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With no hammers and not enough coins, the shop opens only while fewer than 5
                    // hints have been used. After that the tap is ignored.
                    if (hintsUsed < 5) {
                        onShopClick();
                    }
                }
            }
        }
    }

    /**
     * Called both on a second hammer tap and from the container's onHammerHint callback, so hint,
     * dim and container state are cleared the same way either way.
     */
    private void cancelHammer() {
        hammerHint.setVisibility(View.GONE);
        bottomDim.setVisibility(View.GONE);
        ringsGameViewContainer.cancelHammer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The combo view is built in code and centered. If R.id.container is absent it is never
        // attached, but initLottie still runs, so showCombo still has a view to drive.
        comboView = new LottieAnimationView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        ViewGroup container = findViewById(R.id.container);
        if (container != null) {
            container.addView(comboView, params);
        }
        initLottie();
    }

    @Override
    protected void setupEventTask(int taskType, EventTask eventTask) {
        // The task's goal becomes maxPoints. Task types 2 and 4 switch the finish check to
        // eventGoalPoints; any other type keeps the check against currentPoints.
        maxPoints = eventTask.getGoalGameTask();
        progressIcon.setImageResource(eventTask.getProgressIcon());
        switch (taskType) {
            case 2:
            case 4:
                isEventPointsGoal = true;
                break;
        }
    }

    private void initLottie() {
        // Merge paths and hardware acceleration are turned on only from KitKat up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            comboView.enableMergePathsForKitKatAndAbove(true);
            comboView.useHardwareAcceleration(true);
        }

        // The view is visible only while an animation runs and is hidden on end. A cancel leaves
        // its visibility unchanged.
        comboView.addAnimatorListener((new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                comboView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                comboView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }));

        // preload animations
        comboAnimations = new SparseArray<>();
        // Each raw file loads asynchronously and is stored under its multiplier, so x2 lands at
        // key 2 and so on.
        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x2, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(2, composition);
                }
            }
        });

        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x3, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(3, composition);
                }
            }
        });

        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x4, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(4, composition);
                }
            }
        });

        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x5, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(5, composition);
                }
            }
        });

        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x6, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(6, composition);
                }
            }
        });
    }

    @Override
    protected View getView() {
        // The container gets the inverse flag, so it runs its tutorial only while the tutorial has
        // not been shown.
        boolean tutorialShown = isTutorialShown(getGameId());
        ringsGameViewContainer = new RingsGameViewContainer(this, !tutorialShown);
        ringsGameViewContainer.setRingsGameListener(new RingsGameListener() {
            @Override
            public void onScoreChanged(int score) {
                changeScore(score);

                // changeScore runs first so currentPoints is current before the check. For
                // example, with maxPoints 500 a score change that brings currentPoints to 520 ends
                // the game. The event counter from onMatch is checked only here, so a goal reached
                // by a match is noticed on the next score change.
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
            public void onEndGame() {
                finishGame();
            }

            @Override
            public void onPut() {
                SoundUtils.playSound(SoundUtils.GameSounds.RINGS_PUT);
            }

            @Override
            public void onMatch(int level) {
                SoundUtils.playSound(SoundUtils.GameSounds.RINGS_MATCH);
                // Level 1 matches only play the sound. Each higher level adds one event point and
                // shows a combo, but only levels 2 to 6 have a preloaded animation.
                if (level > 1) {
                    eventGoalPoints++;
                    showCombo(level);
                }
            }

            @Override
            public void onHammerHint() {
                cancelHammer();
            }

            @Override
            public void animateHammer(int centerX, int centerY, int cellSize) {
                // inJustDecodeBounds reads only the hammer bitmap's size, without decoding pixels.
                // outWidth and outHeight then place the hammer next to the cell.
                BitmapFactory.Options hammerOptions = new BitmapFactory.Options();
                hammerOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.hammer, hammerOptions);

                FrameLayout.LayoutParams hammerParams = (FrameLayout.LayoutParams) hammer.getLayoutParams();

                float translateX;
                float translateY;

                // If the bitmap would not fit left of the cell center, it is mirrored and placed
                // to the right, and it swings the other way. Example: centerX 100, width 150,
                // cellSize 90 gives a mirrored hammer with leftMargin 70 and translate (135,
                // -135). With centerX 400 it gives leftMargin 280 and translate (-135, -135).
                if (centerX - hammerOptions.outWidth < 0) {
                    hammer.setRotationY(180);
                    hammerParams.leftMargin = centerX - cellSize / 3;
                    translateX = 1.5f * cellSize;
                    translateY = -1.5f * cellSize;
                } else {
                    hammer.setRotationY(0);
                    hammerParams.leftMargin = centerX - hammerOptions.outWidth + cellSize / 3;
                    translateX = -1.5f * cellSize;
                    translateY = -1.5f * cellSize;
                }

                // Puts the bitmap's bottom edge a third of a cell above the cell center; with
                // cellSize 90 that is 30 px.
                hammerParams.topMargin = centerY - hammerOptions.outHeight - cellSize / 3;
                hammer.setLayoutParams(hammerParams);

                // Runs three chained stages: a 500 ms wind-up to -135 degrees while moving up and
                // away, a 150 ms strike back to the start with the sound on stop, and a 300 ms
                // fade before the view is set GONE. onStart resets alpha to 1 because the previous
                // fade left it at 0.
                ViewAnimator.animate(hammer)
                        .interpolator(new AccelerateDecelerateInterpolator())
                        .duration(500)
                        .rotation(0, -135)
                        .onStart(new AnimationListener.Start() {
                            @Override
                            public void onStart() {
                                hammerHint.setVisibility(View.GONE);
                                bottomDim.setVisibility(View.GONE);
                                hammer.setAlpha(1);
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
            public void onShowTutorial(Path path) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.hand, options);
                // Moves the path in place, left by a quarter of the hand bitmap's width and up by
                // its full height. For example, a 200x240 hand shifts every point by (-50, -240).
                path.offset(-options.outWidth * 0.25f, -options.outHeight);
                showTutorialHand(path);
            }

            @Override
            public void onHideTutorial(boolean fingerTap) {
                hideTutorialHand(fingerTap);
            }
        });
        return ringsGameViewContainer;
    }

    @Override
    protected void continueGame() {
        ringsGameViewContainer.continueGame();
    }

    protected void showCombo(int level) {
        // A level with no loaded composition is skipped silently. Otherwise the new composition
        // replaces whatever the view last played.
        LottieComposition composition = comboAnimations.get(level);
        if (composition != null) {
            comboView.setComposition(composition);
            comboView.playAnimation();
        }
    }

    @Override
    protected int getBackgroundResId() {
        return R.drawable.rings_background;
    }

    @Override
    protected int getGameId() {
        return 5;
    }

    @Override
    protected int getTopMenuBackgroundResId() {
        return R.drawable.top_menu_colors_board;
    }

    @Override
    protected boolean canUseHammer() {
        return true;
    }
}
