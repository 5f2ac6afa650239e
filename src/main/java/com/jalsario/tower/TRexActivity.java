/*
 * Runs the T-Rex runner game inside the shared game activity. getView builds the game container
 * and wires its listener callbacks to score, sound, tutorial and finish handling. onCreate and
 * resumeGame disable the controls, show a 3-2-1 countdown, and then resume the container and
 * re-enable the controls. Slow and armor clicks spend a stored timer or shield first and otherwise
 * coins, and they charge only when the container accepts the effect. In event mode (gameMode 1),
 * each score change ends the game once either the star count or the points reach the goal.
 */
package com.jalsario.tower;

import android.graphics.Color;
import android.graphics.Path;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.jalsario.tower.activity.BaseGameActivity;
import com.jalsario.tower.model.EventTask;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.utils.SoundUtils;
import com.jalsario.trex.TRexGameViewContainer;
import com.jalsario.trex.TrexGameListener;

public class TRexActivity extends BaseGameActivity {

    /**
     * Assigned only in getView, and every other method dereferences it, so they rely on getView
     * having run first.
     */
    private TRexGameViewContainer tRexGameViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controls stay disabled until the countdown finishes, so no hint, shop or pause
        // action can fire while play is frozen.
        armorBtn.setEnabled(false);
        slowBtn.setEnabled(false);
        coinsRoot.setEnabled(false);
        pauseBtn.setEnabled(false);
        // post defers the countdown to the container's message queue. The final callback calls the
        // base resumeGame directly, because this class's override would start a second countdown.
        tRexGameViewContainer.post(() -> showCounter(3, () -> {
            TRexActivity.super.resumeGame();
            SoundUtils.playRunTrex();
            tRexGameViewContainer.onResume();
            slowBtn.resume();
            armorBtn.resume();
            armorBtn.setEnabled(true);
            slowBtn.setEnabled(true);
            coinsRoot.setEnabled(true);
            pauseBtn.setEnabled(true);
        }));
    }

    @Override
    protected void setupEventTask(int currentEventStageId, EventTask task) {
        // maxPoints is the point goal that onScoreChanged checks when the stage is not a star
        // goal.
        maxPoints = task.getGoalGameTask();
        progressIcon.setImageResource(task.getProgressIcon());

        // Stages 2 and 4 make the finish check use collected stars (eventGoalPoints), matching the
        // star flag that getView passes to the container. Other stage ids leave isEventPointsGoal
        // unchanged.
        switch (currentEventStageId) {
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
        // isGameEnd is cleared first so that pauseGame below reaches its pausing steps instead of
        // returning early. The pause-then-resume pair then runs the countdown before play
        // continues.
        isGameEnd = false;
        tRexGameViewContainer.continueGame();
        pauseGame();
        resumeGame();
    }

    @Override
    protected void onSlowClick() {
        // Hint buttons do nothing until the tutorial for this game id has been shown.
        if (!isTutorialShown(getGameId())) {
            return;
        }
        super.onSlowClick();
        // Stored timers are spent before coins. A timer or coins are deducted only when
        // callSlowTrex returns true, so a refused effect costs nothing. Example: with 0 timers and
        // enough coins, a successful call removes SLOW_PRICE coins, increments hintsUsed and
        // refreshes the UI.
        if (Prefs.getTimers() > 0) {
            if (tRexGameViewContainer.callSlowTrex(15000)) {
                slowBtn.onUsed(15000);

                DataManager.get().addTimers(-1);
                hintsUsed++;
                updateUi();
            }
        } else {
            // When coins are short, the shop opens only while fewer than 5 hints have been used.
            if (canUseHint(SLOW_PRICE)) {
                if (tRexGameViewContainer.callSlowTrex(15000)) {
                    slowBtn.onUsed(15000);

                    DataManager.get().addCoins(-SLOW_PRICE);
                    hintsUsed++;
                    updateUi();
                }
            } else if (hintsUsed >= 5) {
                // do nothing
            } else {
                onShopClick();
            }
        }
    }

    @Override
    protected void onArmorClick() {
        if (!isTutorialShown(getGameId())) {
            return;
        }
        super.onArmorClick();

        // Follows the same order as onSlowClick: shields first, then ARMOR_PRICE coins, each
        // charged only when callArmorTrex accepts. 15000 goes both to the container and to the
        // button's cooldown.
        if (Prefs.getShields() > 0) {
            if (tRexGameViewContainer.callArmorTrex(15000)) {
                armorBtn.onUsed(15000);

                DataManager.get().addShields(-1);
                hintsUsed++;
                updateUi();
            }
        } else {
            if (canUseHint(ARMOR_PRICE)) {
                if (tRexGameViewContainer.callArmorTrex(15000)) {
                    armorBtn.onUsed(15000);

                    DataManager.get().addCoins(-ARMOR_PRICE);
                    hintsUsed++;
                    updateUi();
                }
            } else if (hintsUsed >= 5) {
                // do nothing
            } else {
                onShopClick();
            }
        }
    }

    @Override
    protected View getView() {
        int currentEventStageId = Prefs.getEventStage();
        // The second argument requests the tutorial while it has not been shown. The third turns
        // on stars only in event mode on stage 2 or 4.
        tRexGameViewContainer = new TRexGameViewContainer(this,
                !isTutorialShown(getGameId()),
                gameMode == 1 &&
                        (currentEventStageId == 2 || currentEventStageId == 4));
        tRexGameViewContainer.setTrexGameListener(new TrexGameListener() {
            @Override
            public void onScoreChanged(int score) {
                changeScore(score);

                // Goals are checked only here, after a score change, not when a star is collected.
                // Example: with a star goal of 10, the tenth star makes eventGoalPoints 10, and
                // the next score change pauses the container and finishes the game.
                if (gameMode == 1) {
                    if (isEventPointsGoal) {
                        if (eventGoalPoints >= eventTask.getGoalGameTask()) {
                            tRexGameViewContainer.onPause();
                            finishGame();
                        }
                    } else {
                        if (currentPoints >= maxPoints) {
                            tRexGameViewContainer.onPause();
                            finishGame();
                        }
                    }
                }
            }

            @Override
            public void onEndGame() {
                // Stops the run sound that resume and onRun start, before the game is finished.
                SoundUtils.stopRunTrex();
                finishGame();
            }

            @Override
            public void onJump() {
                SoundUtils.playJumpTrex();
            }

            @Override
            public void onRun() {
                SoundUtils.playRunTrex();
            }

            @Override
            public void onRockCrush() {
                SoundUtils.playSound(SoundUtils.GameSounds.TREX_ROCK_CRUSH);
            }

            @Override
            public void onShowTutorial(Path path) {
                // Shows the tap prompt together with the hand that follows the path supplied by
                // the container.
                tutorialText.setText(R.string.tap);
                showTutorialHand(path);
            }

            @Override
            public void onHideTutorial(boolean markAsShown) {
                // Clears the prompt text and passes markAsShown through to the base hand handling.
                tutorialText.setText("");
                hideTutorialHand(markAsShown);
            }

            @Override
            public void onStarCollected() {
                // Counts stars for the event goal; onScoreChanged compares the count.
                eventGoalPoints++;
            }
        });
        return tRexGameViewContainer;
    }

    @Override
    protected void onDestroy() {
        // Stops the run sound before the base teardown.
        SoundUtils.stopRunTrex();
        super.onDestroy();
    }

    @Override
    protected boolean canUseArmor() {
        return true;
    }

    @Override
    protected boolean canUseSlow() {
        return true;
    }

    @Override
    protected int getTopMenuBackgroundResId() {
        return R.drawable.top_menu_stone_board;
    }

    @Override
    protected int getBackgroundResId() {
        return 0;
    }

    @Override
    protected int getGameId() {
        // This id keys the tutorial checks in the hint clicks and in getView.
        return 2;
    }

    @Override
    protected void pauseGame() {
        super.pauseGame();
        // Once the game has ended, only the base pause runs, and the container, sound and buttons
        // are left as they are.
        if (isGameEnd) {
            return;
        }
        SoundUtils.stopRunTrex();
        tRexGameViewContainer.onPause();
        slowBtn.pause();
        armorBtn.pause();
    }

    @Override
    protected void resumeGame() {
        // The base resume runs at once here, before the countdown, unlike onCreate, where it runs
        // after the countdown.
        super.resumeGame();
        armorBtn.setEnabled(false);
        slowBtn.setEnabled(false);
        coinsRoot.setEnabled(false);
        pauseBtn.setEnabled(false);
        tRexGameViewContainer.post(() -> showCounter(3, () -> {
            SoundUtils.playRunTrex();
            tRexGameViewContainer.onResume();
            slowBtn.resume();
            armorBtn.resume();
            armorBtn.setEnabled(true);
            slowBtn.setEnabled(true);
            coinsRoot.setEnabled(true);
            pauseBtn.setEnabled(true);
        }));
    }

    /**
     * Adds one TextView per number, from start down to 1, and starts their animations at 0, 1000,
     * 2000 ms and so on. Example with start 3: "3" at 0 ms, "2" at 1000 ms and "1" at 2000 ms,
     * each scaling from 3 to 1 and fading in over 1000 ms and then being removed. onFinish fires
     * when the "1" view stops, about 3000 ms after the call. With start 0 or less, no view is made
     * and onFinish is never called.
     */
    private void showCounter(int start, AnimationListener.Stop onFinish) {
        FrameLayout container = findViewById(R.id.container);
        int delayMs = 1000;
        int value = start;
        int delay = 0;
        for (int i = 0; i < start; i++, value--) {
            TextView textView = new TextView(this);
            textView.setText(String.valueOf(value));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 80);
            textView.setTextColor(Color.WHITE);
            textView.setTypeface(ResourcesCompat.getFont(this, R.font.fira_sans_extra_bold));
            // Kept invisible until its own animation starts, because all the views are added at
            // once and would otherwise stack visibly.
            textView.setVisibility(View.INVISIBLE);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            container.addView(textView, params);

            // An effectively final copy of the loop value for the lambda, since value changes on
            // each pass. It marks the last number, 1, whose end triggers onFinish.
            int index = value;
            container.postDelayed(() -> ViewAnimator.animate(textView)
                            .interpolator(new AnticipateOvershootInterpolator())
                            .duration(1000)
                            .scale(3, 1)
                            .alpha(0.2f, 1)
                            .onStart(() -> textView.setVisibility(View.VISIBLE))
                            .onStop(() -> {
                                container.removeView(textView);
                                if (index == 1) {
                                    onFinish.onStop();
                                }
                            })
                            .start(),
                    delay);

            delay += delayMs;
        }
    }
}
