/*
 * Runs the slices puzzle inside the shared game activity. getView builds the game container,
 * passing any extra start items from the event task, and a listener that turns its callbacks into
 * score changes, sounds, hammer strikes and tutorial hand moves. Combos arrive as a flag on score
 * changes and each one adds an event point before the goal check. onHammerClick arms the hammer by
 * spending an owned hammer or coins, and cancelHammer disarms it, either on a second tap or when
 * the container reports the hammer hint.
 */
package com.jalsario.tower;

import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.github.florent37.viewanimator.ViewAnimator;
import com.jalsario.slices.SlicesGameListener;
import com.jalsario.slices.SlicesGameViewContainer;
import com.jalsario.tower.activity.BaseGameActivity;
import com.jalsario.tower.model.EventTask;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.utils.SoundUtils;

public class SlicesActivity extends BaseGameActivity {

    private SlicesGameViewContainer slicesGameViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the hammer hint text after the base onCreate has set up the views.
        hammerHint.setText(R.string.slices_hummer_hint);
    }

    @Override
    protected void setupEventTask(int taskType, EventTask eventTask) {
        // The goal becomes maxPoints. Task types 2 and 4 make the finish check use eventGoalPoints
        // instead of currentPoints.
        maxPoints = eventTask.getGoalGameTask();
        progressIcon.setImageResource(eventTask.getProgressIcon());
        switch (taskType) {
            case 2:
            case 4:
                isEventPointsGoal = true;
                break;
        }
    }

    @Override
    protected void continueGame() {
        slicesGameViewContainer.continueGame();
    }

    @Override
    protected View getView() {
        // Without an event task no extra start items are passed; otherwise the task's count goes
        // to the container.
        int extraStartFigures = eventTask != null ? eventTask.getExtraStartItems() : 0;
        boolean tutorialShown = isTutorialShown(getGameId());
        slicesGameViewContainer = new SlicesGameViewContainer(this, !tutorialShown, extraStartFigures);
        slicesGameViewContainer.setSlicesGameListener(new SlicesGameListener() {
            @Override
            public void onScoreChanged(int score, boolean gotCombo) {
                // The combo is counted before the goal check in the same call. With a goal of 3
                // and eventGoalPoints at 2, a combo raises it to 3 and finishGame runs at once.
                if (gotCombo) {
                    eventGoalPoints++;
                }
                changeScore(score);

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
                SoundUtils.playSound(SoundUtils.GameSounds.MAKE_7_PUT);
            }

            @Override
            public void onMerge() {
                SoundUtils.playSound(SoundUtils.GameSounds.MAKE_7_MERGE_1);
            }

            @Override
            public void onHammerHint() {
                cancelHammer();
            }

            @Override
            public void animateHammer(int centerX, int centerY, int cellSize) {
                BitmapFactory.Options hammerOptions = new BitmapFactory.Options();
                hammerOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.hammer, hammerOptions);

                FrameLayout.LayoutParams hammerParams = (FrameLayout.LayoutParams) hammer.getLayoutParams();

                float translateX;
                float translateY;

                // When the bitmap would cross the left edge, it is mirrored and placed right of
                // the center and swings right. Otherwise it sits left of the center and swings
                // left, each by 1.5 cells up and sideways.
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

                hammerParams.topMargin = centerY - hammerOptions.outHeight - cellSize / 3;
                hammer.setLayoutParams(hammerParams);

                // Three chained stages: a 500 ms wind-up, a 150 ms strike that plays the sound on
                // stop, and a 300 ms fade ending in GONE. Alpha is reset to 1 on start because the
                // last fade left it at 0.
                ViewAnimator.animate(hammer)
                        .interpolator(new AccelerateDecelerateInterpolator())
                        .duration(500)
                        .rotation(0, -135)
                        .onStart(() -> {
                            hammerHint.setVisibility(View.GONE);
                            bottomDim.setVisibility(View.GONE);
                            hammer.setAlpha(1);
                            hammer.setVisibility(View.VISIBLE);
                        })
                        .translationX(0, translateX)
                        .translationY(0, translateY)
                        .thenAnimate(hammer)
                        .interpolator(new AccelerateInterpolator())
                        .duration(150)
                        .rotation(-135, 0)
                        .translationX(translateX, 0)
                        .translationY(translateY, 0)
                        .onStop(() -> SoundUtils.playSound(SoundUtils.GameSounds.HUMMER))
                        .thenAnimate(hammer)
                        .fadeOut()
                        .duration(300)
                        .onStop(() -> hammer.setVisibility(View.GONE))
                        .start();
            }

            @Override
            public void onShowTutorial(Path path) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.hand, options);
                // Moves the path in place by a quarter of the hand's width to the left and its
                // full height upward.
                path.offset(-options.outWidth * 0.25f, -options.outHeight);
                showTutorialHand(path);
            }

            @Override
            public void onHideTutorial(boolean fingerTap) {
                hideTutorialHand(fingerTap);
            }
        });
        return slicesGameViewContainer;
    }

    @Override
    protected void onHammerClick() {
        // Hammer taps are ignored until the tutorial for game id 6 is marked shown.
        if (!isTutorialShown(getGameId())) {
            return;
        }

        super.onHammerClick();

        // A visible hint means the hammer is armed, so this tap disarms it without refunding what
        // was spent.
        if (hammerHint.getVisibility() == View.VISIBLE) {
            cancelHammer();
        } else {
            // Owned hammers are spent before coins. A charge is made only when callAnimateHammer
            // returns true.
            if (Prefs.getHammers() > 0) {
                boolean success = slicesGameViewContainer.callAnimateHammer();
                if (success) {
                    DataManager.get().addHammers(-1);
                    hintsUsed++;
                    updateUi();
                    hammerHint.setVisibility(View.VISIBLE);
                    bottomDim.setVisibility(View.VISIBLE);
                }
            } else {
                if (canUseHint(HAMMER_PRICE)) {
                    boolean success = slicesGameViewContainer.callAnimateHammer();
                    if (success) {
                        DataManager.get().addCoins(-HAMMER_PRICE);
                        hintsUsed++;
                        updateUi();
                        hammerHint.setVisibility(View.VISIBLE);
                        bottomDim.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With no hammers and not enough coins, the shop opens only while fewer than 5
                    // hints have been used.
                    if (hintsUsed < 5) {
                        onShopClick();
                    }
                }
            }
        }
    }

    /**
     * Clears the hint and dim and tells the container to drop the armed hammer. It is shared by
     * the second-tap path and the onHammerHint callback.
     */
    private void cancelHammer() {
        hammerHint.setVisibility(View.GONE);
        bottomDim.setVisibility(View.GONE);
        slicesGameViewContainer.cancelHammer();
    }


    @Override
    protected boolean canUseHammer() {
        return true;
    }

    @Override
    protected int getBackgroundResId() {
        return R.drawable.slices_bg;
    }

    @Override
    protected int getGameId() {
        return 6;
    }

    @Override
    protected int getTopMenuBackgroundResId() {
        return R.drawable.slices_bar_bg;
    }
}
