/*
 * Runs a number-dropping board (DropTheNumberGameViewContainer) inside the shared BaseGameActivity
 * screen and turns the board's events into score, sounds, tutorial prompts and a hammer animation.
 * getView builds the board and installs one listener that reports every board event back to the
 * activity. In event mode, onScoreChanged checks the goal after each score change and pauses the
 * board before finishing. A hammer goes through two steps: onHammerClick pays for it once the
 * board accepts the request, and the board later calls animateHammer at the target or onHammerHint
 * to cancel. Pause, resume, continue and finish are each passed on to the board's onPause or
 * onResume.
 */
package com.jalsario.tower;

import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.jalsario.dropthenumber.DropTheNumberGameListener;
import com.jalsario.dropthenumber.DropTheNumberGameViewContainer;
import com.jalsario.tower.activity.BaseGameActivity;
import com.jalsario.tower.model.EventTask;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.utils.SoundUtils;

public class DropTheNumberActivity extends BaseGameActivity {
    /**
     * The board view, assigned only in getView; every hammer, pause, resume and finish path calls
     * into it.
     */
    private DropTheNumberGameViewContainer dropTheNumberGameViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the base screen's hammer hint with this game's text.
        hammerHint.setText(R.string.numbers_hummer_hint);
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
        dropTheNumberGameViewContainer.continueGame();
        // finishGame paused the board; continuing runs it again.
        dropTheNumberGameViewContainer.onResume();
    }

    /**
     * Nothing happens until this game's tutorial has been shown. A tap while the hint is visible
     * cancels the pending hammer. Otherwise a stock hammer is used first, then coins at
     * HAMMER_PRICE, and the cost is charged only when the board accepts the hammer. With no
     * hammers and too few coins, the shop opens unless five or more hints were already used; for
     * example, with hintsUsed 2 it opens, with hintsUsed 5 the tap is ignored.
     */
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
                // callAnimateHammer returning false means the board refused the hammer, so nothing
                // is charged and no hint is shown.
                if (dropTheNumberGameViewContainer.callAnimateHammer()) {
                    DataManager.get().addHammers(-1);
                    hintsUsed++;
                    updateUi();
                    hammerHint.setVisibility(View.VISIBLE);
                    bottomDim.setVisibility(View.VISIBLE);
                }
            } else {
                if (canUseHint(HAMMER_PRICE)) {
                    if (dropTheNumberGameViewContainer.callAnimateHammer()) {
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

    @Override
    protected View getView() {

        // Without an event task the board starts with no extra items.
        int extraStartItems = eventTask != null ? eventTask.getExtraStartItems() : 0;
        // The second argument is true while the tutorial for game 1 has not been shown yet.
        dropTheNumberGameViewContainer = new DropTheNumberGameViewContainer(this, !isTutorialShown(getGameId()), extraStartItems);
        dropTheNumberGameViewContainer.setDropTheNumberGameListener(new DropTheNumberGameListener() {
            @Override
            public void onScoreChanged(int score, int mergedNumber) {
                changeScore(score);
                if (gameMode == 1) {
                    if (isEventPointsGoal) {
                        if (mergedNumber >= eventTask.getGoalGameTask()) {
                            // Progress is set to exactly the goal value, even when mergedNumber
                            // goes past it.
                            eventGoalPoints = eventTask.getGoalGameTask();
                            // The board is paused first so it stops dropping before the game ends;
                            // changeScore then runs again now that eventGoalPoints holds the goal.
                            dropTheNumberGameViewContainer.onPause();
                            changeScore(score);
                            finishGame();
                        }
                    } else if (currentPoints >= maxPoints) {
                        dropTheNumberGameViewContainer.onPause();
                        finishGame();
                    }
                }
            }

            @Override
            public void onEndGame() {
                // finishGame pauses the board itself before the base class ends the game.
                finishGame();
            }

            @Override
            public void onDrop() {
                SoundUtils.playSound(SoundUtils.GameSounds.NUMBERS_DROP);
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
            public void animateHammer(int x, int y, int size) {
                // Only the hammer image's size is read; inJustDecodeBounds fills outWidth and
                // outHeight without allocating a bitmap.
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

                // The hammer sits above the target by its own height plus a third of size.
                params.topMargin = y - options.outHeight - size / 3;
                hammer.setLayoutParams(params);

                // Wind-up takes 500 ms: the hammer turns to -135° and moves 1.5·size away. The
                // strike takes 150 ms, turns from -135° to 0° back to the origin, and plays the
                // sound when it ends. A 300 ms fade then hides the view.
                ViewAnimator
                        .animate(hammer)
                        .interpolator(new AccelerateDecelerateInterpolator())
                        .duration(500)
                        .rotation(0f, -135f)
                        .onStart(new AnimationListener.Start() {
                            @Override
                            public void onStart() {
                                // The hint and dim go away as soon as the swing starts, and alpha
                                // is reset to 1 because the last fadeOut step leaves the view
                                // transparent.
                                hammerHint.setVisibility(View.GONE);
                                bottomDim.setVisibility(View.GONE);
                                hammer.setAlpha(1f);
                                hammer.setVisibility(View.VISIBLE);
                            }
                        })
                        .translationX(0, positionX)
                        .translationY(0, positionY)
                        .thenAnimate(hammer)
                        .interpolator(new AccelerateInterpolator())
                        .duration(150)
                        .rotation(-135f, 0f)
                        .translationX(positionX, 0f)
                        .translationY(positionY, 0f)
                        .onStop(new AnimationListener.Stop() {
                            @Override
                            public void onStop() {
                                // The sound plays at impact, after the strike step ends and before
                                // the fade begins.
                                SoundUtils.playSound(SoundUtils.GameSounds.HUMMER);
                            }
                        })
                        .thenAnimate(hammer)
                        .fadeOut()
                        .duration(300)
                        .onStop(new AnimationListener.Stop() {
                            @Override
                            public void onStop() {
                                // The view is hidden after the fade so it stops covering the board
                                // until the next swing.
                                hammer.setVisibility(View.GONE);
                            }
                        })
                        .start();
            }

            @Override
            public void onShowTutorial(Path navigationPath) {
                tutorialText.setText(R.string.tap);
                showTutorialHand(navigationPath);
            }

            @Override
            public void onHideTutorial(boolean markAsShown) {
                // The prompt is cleared, and markAsShown is passed through so the base class
                // decides whether the tutorial counts as done.
                tutorialText.setText("");
                hideTutorialHand(markAsShown);
            }
        });

        return dropTheNumberGameViewContainer;
    }

    /**
     * This is called both for a second hammer tap and when the board reports onHammerHint, so the
     * overlay and the board's hammer mode are cleared together.
     */
    private void cancelHammer() {
        hammerHint.setVisibility(View.GONE);
        bottomDim.setVisibility(View.GONE);
        dropTheNumberGameViewContainer.cancelHammer();
    }

    @Override
    protected void pauseGame() {
        super.pauseGame();
        if (!isGameEnd) {
            dropTheNumberGameViewContainer.onPause();
        }
    }

    @Override
    protected void resumeGame() {
        super.resumeGame();
        dropTheNumberGameViewContainer.onResume();
    }

    @Override
    protected void finishGame() {
        dropTheNumberGameViewContainer.onPause();
        super.finishGame();
    }

    @Override
    protected boolean canUseHammer() {
        return true;
    }

    @Override
    protected int getBackgroundResId() {
        return R.drawable.dropthenumber_bg;
    }

    @Override
    protected int getTopMenuBackgroundResId() {
        return R.drawable.top_menu_purple_board;
    }

    @Override
    protected int getGameId() {
        return 1;
    }
}
