/*
 * Runs the Make7 board inside the shared BaseGameActivity screen and adds a centered Lottie view
 * that plays combo celebrations. onCreate attaches the combo view and starts loading five combo
 * animations in the background, keyed 1 to 5. The board's listener sends score changes back to the
 * activity: combos above 3 add event progress and play an animation. They also trigger goal checks
 * that can finish the game. Hammer use follows the same two steps as the other games:
 * onHammerClick pays once the board accepts, then the board calls animateHammer or onHammerHint.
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
import com.github.florent37.viewanimator.ViewAnimator;
import com.jalsario.make7.Make7GameListener;
import com.jalsario.make7.Make7GameViewContainer;
import com.jalsario.tower.activity.BaseGameActivity;
import com.jalsario.tower.model.EventTask;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.utils.SoundUtils;

public class Make7Activity extends BaseGameActivity {
    /**
     * The board view, assigned only in getView and used by the hammer and continue paths.
     */
    private Make7GameViewContainer make7GameViewContainer;

    /**
     * Keyed by comboCount minus 3, filled as each raw file finishes loading; a key that has not
     * loaded yet returns null from get.
     */
    private SparseArray<LottieComposition> comboAnimations;
    /**
     * One shared view that plays every combo animation, made visible only while it plays.
     */
    private LottieAnimationView comboView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        comboView = new LottieAnimationView(this);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;

        ViewGroup container = findViewById(R.id.container);
        // The combo view is attached only when the layout has a container view; if it does not,
        // showCombo still runs but nothing appears on screen.
        if (container != null) {
            container.addView(comboView, param);
        }

        hammerHint.setText(R.string.make_7_hummer_hint);

        // initLottie needs comboView to exist, so it runs after the view is created.
        initLottie();
    }

    @Override
    protected void setupEventTask(int goalType, EventTask eventTask) {
        this.maxPoints = eventTask.getGoalGameTask();
        progressIcon.setImageResource(eventTask.getProgressIcon());

        switch (goalType) {
            case 2:
                isEventPointsGoal = true;
                break;
            case 4:
                isEventPointsGoal = true;
                break;
        }
    }

    @Override
    protected void continueGame() {
        // Lets the board carry on after a game end.
        make7GameViewContainer.continueGame();
    }

    @Override
    protected void onHammerClick() {
        if (!isTutorialShown(getGameId())) {
            return;
        }

        super.onHammerClick();

        if (hammerHint.getVisibility() == View.VISIBLE) {
            cancelHammer();
        } else {
            if (Prefs.getHammers() > 0) {
                if (make7GameViewContainer.callAnimateHammer()) {
                    DataManager.get().addHammers(-1);
                    hintsUsed++;
                    updateUi();
                    hammerHint.setVisibility(View.VISIBLE);
                    bottomDim.setVisibility(View.VISIBLE);
                }
            } else {
                if (canUseHint(HAMMER_PRICE)) {
                    if (make7GameViewContainer.callAnimateHammer()) {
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
        }
    }

    /**
     * Clears the hint and dim and takes the board out of hammer mode, for a second tap or when the
     * board reports onHammerHint.
     */
    private void cancelHammer() {
        hammerHint.setVisibility(View.GONE);
        bottomDim.setVisibility(View.GONE);
        make7GameViewContainer.cancelHammer();
    }

    private void initLottie() {
        // Merge-path support and hardware acceleration are turned on only on API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            comboView.enableMergePathsForKitKatAndAbove(true);
            comboView.useHardwareAcceleration(true);
        }

        // The view shows at animation start and hides at its end, so it stays gone between combos.
        comboView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                comboView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                comboView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // The map exists before any load starts, and each callback writes into it when its file
        // has loaded.
        comboAnimations = new SparseArray<>();

        // Key 1 holds combo_x2, so comboCount 4 plays it; keys 2 to 5 follow in order up to
        // combo_x6 for comboCount 8.
        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x2, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(1, composition);
                }
            }
        });

        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x3, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(2, composition);
                }
            }
        });

        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x4, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(3, composition);
                }
            }
        });

        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x5, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(4, composition);
                }
            }
        });

        LottieComposition.Factory.fromRawFile(this, R.raw.combo_x6, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (comboAnimations != null) {
                    comboAnimations.put(5, composition);
                }
            }
        });
    }

    @Override
    protected View getView() {
        // The second argument is true while the tutorial for game 4 has not been shown yet.
        make7GameViewContainer = new Make7GameViewContainer(this, !isTutorialShown(getGameId()));
        make7GameViewContainer.setMake7GameListener(new Make7GameListener() {
            @Override
            public void onScoreChanged(int score, int comboCount) {
                if (comboCount > 3) {
                    eventGoalPoints += 1;
                    showCombo(comboCount - 3);
                }

                changeScore(score);
                if (gameMode == 1) {
                    if (isEventPointsGoal) {
                        if (eventGoalPoints >= eventTask.getGoalGameTask()) {
                            finishGame();
                        }
                    } else if (currentPoints >= maxPoints) {
                        finishGame();
                    }
                }
            }

            @Override
            public void onEndGame() {
                finishGame();
            }

            @Override
            public void onFigureRotate() {
                SoundUtils.playSound(SoundUtils.GameSounds.MAKE_7_ROTATE);
            }

            @Override
            public void onPut() {
                SoundUtils.playSound(SoundUtils.GameSounds.MAKE_7_PUT);
            }

            @Override
            public void onMerge1() {
                SoundUtils.playSound(SoundUtils.GameSounds.MAKE_7_MERGE_1);
            }

            @Override
            public void onMerge2() {
                SoundUtils.playSound(SoundUtils.GameSounds.MAKE_7_MERGE_2);
            }

            @Override
            public void onHammerHint() {
                cancelHammer();
            }

            @Override
            public void animateHammer(int x, int y, int size) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.hammer, options);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hammer.getLayoutParams();

                float positionX;
                float positionY;

                // check to not appear outside screen
                if (x - options.outWidth < 0) {
                    hammer.setRotationY(180f);
                    params.leftMargin = x - size / 3;
                    positionX = size * 1.5f;
                    positionY = - size * 1.5f;
                } else {
                    hammer.setRotationY(0f);
                    params.leftMargin = x - options.outWidth + size / 3;
                    positionX = - size * 1.5f;
                    positionY = positionX;
                }

                // Top margin keeps the hammer above the target by its height plus a third of size.
                params.topMargin = y - options.outHeight - size / 3;
                hammer.setLayoutParams(params);

                // Wind-up takes 500 ms to -135°. The strike takes 150 ms from -135° to 0° and plays
                // the sound at its end. A 300 ms fade then hides the view.
                ViewAnimator
                        .animate(hammer)
                        .interpolator(new AccelerateDecelerateInterpolator())
                        .duration(500)
                        .rotation(0f, -135f)
                        .onStart(() -> {
                            // The hint and dim are hidden at the start of the swing, and alpha is
                            // restored after the previous fade.
                            hammerHint.setVisibility(View.GONE);
                            bottomDim.setVisibility(View.GONE);
                            hammer.setAlpha(1f);
                            hammer.setVisibility(View.VISIBLE);
                        })
                        .translationX(0, positionX)
                        .translationY(0, positionY)
                        .thenAnimate(hammer)
                        .interpolator(new AccelerateInterpolator())
                        .duration(150)
                        .rotation(-135f, 0f)
                        .translationX(positionX, 0f)
                        .translationY(positionY, 0f)
                        .onStop(() -> SoundUtils.playSound(SoundUtils.GameSounds.HUMMER))
                        .thenAnimate(hammer)
                        .fadeOut()
                        .duration(300)
                        .onStop(() -> hammer.setVisibility(View.GONE))
                        .start();
            }

            @Override
            public void onShowTutorial(Path navigationPath) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.hand, options);
                navigationPath.offset(-options.outWidth * 0.25f, -options.outHeight);

                showTutorialHand(navigationPath);
            }

            @Override
            public void onHideTutorial(boolean animated) {
                hideTutorialHand(animated);
            }
        });

        return make7GameViewContainer;
    }

    /**
     * Does nothing when that combo's animation has not loaded yet or when the key is above 5.
     */
    private void showCombo(int combo) {
        LottieComposition composition = comboAnimations.get(combo);
        if (composition != null) {
            comboView.setComposition(composition);
            comboView.playAnimation();
        }
    }

    @Override
    protected boolean canUseHammer() {
        return true;
    }

    @Override
    protected int getBackgroundResId() {
        return R.drawable.bg_make_7;
    }

    @Override
    protected int getTopMenuBackgroundResId() {
        return R.drawable.top_menu_hex_board;
    }

    @Override
    protected int getGameId() {
        return 4;
    }
}
