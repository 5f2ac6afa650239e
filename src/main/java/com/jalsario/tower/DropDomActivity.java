/*
 * Hosts the drop dom board inside the shared game activity. getView builds a
 * DropDomGameViewContainer, passing whether the tutorial is still pending and any extra start
 * items from the event task, and routes its callbacks to score changes, sounds, the tutorial hand
 * and the hammer animation. Hammer and lightning taps spend owned stock, then coins, then open the
 * shop, charging only when the container accepts. When gameMode is 1, every score change checks
 * the goal and may finish the game.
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
import com.jalsario.dropdom.DropDomGameListener;
import com.jalsario.dropdom.DropDomGameViewContainer;
import com.jalsario.tower.activity.BaseGameActivity;
import com.jalsario.tower.model.EventTask;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.utils.SoundUtils;

public class DropDomActivity extends BaseGameActivity {

    private DropDomGameViewContainer dropDomGameViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hammerHint.setText(R.string.dropdom_hummer_hint);
    }

    /**
     * Event types 2 and 4 switch the win check to eventGoalPoints, which grows by one per goal
     * gain rather than by score; other types leave the flag unchanged.
     */
    @Override
    protected void setupEventTask(final int eventType, final EventTask eventTask) {
        maxPoints = eventTask.getGoalGameTask();
        progressIcon.setImageResource(eventTask.getProgressIcon());
        switch (eventType) {
            case 2:
                isEventPointsGoal = true;
                break;
            case 4:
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
        // Id 0 is the key that isTutorialShown uses for this game.
        return 0;
    }

    @Override
    protected void continueGame() {
        dropDomGameViewContainer.continueGame();
    }

    @Override
    protected View getView() {
        // With no event task there are no extra start items.
        int extraStartItems;
        if (eventTask != null) {
            extraStartItems = eventTask.getExtraStartItems();
        } else {
            extraStartItems = 0;
        }
        dropDomGameViewContainer = new DropDomGameViewContainer(this, !isTutorialShown(getGameId()), extraStartItems);
        dropDomGameViewContainer.setDropDomGameListener(new DropDomGameListener() {
            @Override
            public void onScoreChanged(final int points, final boolean isGoalGain) {
                // Each goal gain adds exactly one, whatever points it brought; with a goal of 3,
                // the third goal gain ends the game.
                if (isGoalGain) {
                    eventGoalPoints++;
                }

                changeScore(points);

                // Outside gameMode 1, score changes never end the game here, though onEndGame
                // still can.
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
            public void onCrush() {
                SoundUtils.playSound(SoundUtils.GameSounds.DROPDOM_CRUSH);
            }

            @Override
            public void onBonusCrush() {
                SoundUtils.playSound(SoundUtils.GameSounds.DROPDOM_CRUSH_BONUS);
            }

            @Override
            public void onRainbowElement() {
                SoundUtils.playSound(SoundUtils.GameSounds.DROPDOM_RAINBOW);
            }

            // Routed to cancelHammer, which hides the overlay and tells the container to leave
            // hammer mode.
            @Override
            public void onHammerHint() {
                cancelHammer();
            }

            // Same placement as in the jewels game: when x is smaller than the hammer image's
            // width, it is mirrored and set right of x, winding up right and up; otherwise it sits
            // left of x and winds up left and up.
            @Override
            public void animateHammer(int x, int y, int size) {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.hammer, bmOptions);

                float translateX = 0;
                float translateY = 0;

                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) hammer.getLayoutParams();

                // For example, x of 200 with a 120 px wide image gives 80, so the unmirrored
                // branch is used.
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

                // With size 90, the margins move by 30 px and the swing covers 135 px per axis.
                layoutParams.topMargin = y - bmOptions.outHeight - size / 3;

                hammer.setLayoutParams(layoutParams);

                // Wind-up for 500 ms to -135 degrees, strike back in 150 ms with the hit sound at
                // the end, then a 300 ms fade before the view is hidden.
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

                                // Alpha is reset because the last fade left the hammer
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

            // The container supplies the full path, so it is passed on without the hand offset
            // used in the jewels game.
            @Override
            public void onShowTutorial(final Path path) {
                showTutorialHand(path);
            }

            @Override
            public void onHideTutorial() {
                hideTutorialHand(true);
            }
        });

        return dropDomGameViewContainer;
    }

    /**
     * Ignored until the tutorial has been shown. A tap while the hint overlay is visible cancels
     * hammer mode instead of buying again. With no hammers, HAMMER_PRICE coins are spent if
     * canUseHint allows it; otherwise the shop opens unless five or more hints were used.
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
            // Nothing is charged when the container refuses to enter hammer mode.
            if (dropDomGameViewContainer.callAnimateHammer()) {
                DataManager.get().addHammers(-1);

                hintsUsed++;

                updateUi();

                // This overlay is the toggle checked above; it is hidden when the swing starts or
                // by cancelHammer.
                hammerHint.setVisibility(View.VISIBLE);
                bottomDim.setVisibility(View.VISIBLE);
            }
        } else if (canUseHint(HAMMER_PRICE)) {
            if (dropDomGameViewContainer.callAnimateHammer()) {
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
     * Used both for a second tap on the hammer button and for onHammerHint from the container.
     */
    private void cancelHammer() {
        hammerHint.setVisibility(View.GONE);
        bottomDim.setVisibility(View.GONE);

        dropDomGameViewContainer.cancelHammer();
    }

    /**
     * Same order as the hammer: an owned lightning, then LIGHTNING_PRICE coins, then the shop
     * while fewer than five hints were used; no overlay is shown and nothing is toggled.
     */
    @Override
    protected void onLightningClick() {
        if (!isTutorialShown(getGameId())) {
            return;
        }

        super.onLightningClick();

        if (Prefs.getLightnings() > 0) {
            if (dropDomGameViewContainer.callAnimateFlash()) {
                DataManager.get().addLightnings(-1);

                hintsUsed++;
                updateUi();
            }
        } else if (canUseHint(LIGHTNING_PRICE)) {
            if (dropDomGameViewContainer.callAnimateFlash()) {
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

    @Override
    protected int getBackgroundResId() {
        return R.drawable.dropdom_bg;
    }

    @Override
    protected int getTopMenuBackgroundResId() {
        return R.drawable.top_menu_blocks_board;
    }
}
