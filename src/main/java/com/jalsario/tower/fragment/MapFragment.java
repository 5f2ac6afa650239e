/*
 * Shows the game map with buttons for achievements and a timed event, and turns map clicks into
 * game launches, unlock dialogs or leaderboard requests. The host activity, when it implements
 * MenuClickListener, receives navigation and refresh calls; the reference is held from onAttach to
 * onDetach, so every use checks for null. onResume refreshes the map, plays any queued unlock and
 * starts a one-second tick chain on eventHandler for the event countdown, and onPause removes it.
 * Delayed work posted on the map view checks activity before touching views, since the fragment
 * may have left meanwhile.
 */
package com.jalsario.tower.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import butterknife.BindView;
import butterknife.OnClick;

import com.github.florent37.viewanimator.ViewAnimator;
import com.jalsario.tower.R;
import com.jalsario.tower.activity.BaseGameActivity;
import com.jalsario.tower.activity.MenuClickListener;
import com.jalsario.tower.dialog.DialogAchievements;
import com.jalsario.tower.dialog.DialogUnlockGame;
import com.jalsario.tower.model.Achievement;
import com.jalsario.tower.model.Game;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.EventUtils;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.view.MapView;

public class MapFragment extends BaseFragment {

    @BindView(R.id.mapView) MapView mapView;
    @BindView(R.id.mapAchievementsBtn) ImageView achievementsBtn;
    @BindView(R.id.mapAchievementsCounter) TextView mapAchievementsCounter;
    @BindView(R.id.mapEventBtn) ImageView eventBtn;
    @BindView(R.id.mapEventTimer) TextView eventTimer;
    /**
     * Kept so a second tap does not open a second dialog and so onDetach can dismiss it.
     */
    private DialogAchievements achievementsDialog;
    private MenuClickListener listener;

    /**
     * Handler bound to the looper of the thread that constructs the fragment; updateEventRunnable
     * is the pending tick, kept so stopEventTimer can remove it.
     */
    private Handler eventHandler = new Handler();
    private Runnable updateEventRunnable;
    private Dialog dialog;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_map;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MenuClickListener) {
            this.listener = (MenuClickListener) context;
        }
    }

    /**
     * Dismisses the achievements dialog and ends the countdown so neither outlives the host
     * activity.
     */
    @Override
    public void onDetach() {
        if (achievementsDialog != null && achievementsDialog.isShowing()) {
            achievementsDialog.dismiss();
        }
        achievementsDialog = null;
        listener = null;
        stopEventTimer();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView.setClickListener(new MapView.MapClickListener() {
            @Override
            public void onLevelClick(int gameId) {
                if (Prefs.isGameUnlocked(gameId)) {
                    Prefs.setFirstStart();
                    mapView.hideTutorialHand();

                    Intent intent = BaseGameActivity.getGameIntent(getContext(), gameId, BaseGameActivity.GAME_MODE_DEFAULT);
                    startActivity(intent);
                } else {
                    showUnlockGameDialog(gameId);
                }
            }

            @Override
            public void onLeaderBoardClick(int gameId) {
                mapView.hideTopScoreTutorialHand();
                if (listener != null) {
                    Game game = DataManager.get().getGameById(gameId);
                    listener.onLeaderBoardClick(game.getName(), DataManager.getScoresByGameId(gameId), gameId);
                }
            }
        });
        // Starts at position 0 without animation; showUnlockedGame later scrolls to a queued game.
        mapView.scrollToPosition(0, false);

        // The hint appears two seconds after the view is created, and only when Prefs still
        // reports a first start and the fragment still has an activity.
        mapView.postDelayed(() -> {
            if (Prefs.isFirstStart() && activity != null) {
                mapView.showTutorialHand();
            }
        }, 2000);

        if (listener != null) {
            listener.hideEventBar();
            listener.showBars();
        }
    }

    /**
     * Needs both the game and the one with the previous id; if either lookup returns null, no
     * dialog appears. Confirming queues the game in Prefs and runs showUnlockedGame, which plays
     * the unlock on the map.
     */
    private void showUnlockGameDialog(int gameId) {
        Game previousGame = DataManager.get().getGameById(gameId - 1);
        Game game = DataManager.get().getGameById(gameId);
        if (previousGame == null || game == null) {
            return;
        }
        new DialogUnlockGame(getContext(), previousGame, game, view -> {
            Prefs.setNextGameToUnlock(game.getId());
            showUnlockedGame();
            if (listener != null) {
                listener.onUpdateUi();
            }
        }).show();
    }

    private void startEventTimer() {
        if (isDetached()) {
            return;
        }
        long startTime = EventUtils.getStartEventDate();

        // Event stage 6 hides the event button and timer and starts no ticks.
        if (Prefs.getEventStage() == 6) {
            eventBtn.setVisibility(View.GONE);
            eventTimer.setVisibility(View.GONE);
            return;
        }

        // the event lasts 15 hours from its start
        long endEventDate = startTime + 1000 * 60 * 60 * 15;
        // An event that has not started yet, or one whose 15 hours have passed, also hides both
        // views.
        if (startTime > System.currentTimeMillis()) {
            eventBtn.setVisibility(View.GONE);
            eventTimer.setVisibility(View.GONE);
            return;
        }

        long result = endEventDate - System.currentTimeMillis();
        if (result <= 0) {
            eventBtn.setVisibility(View.GONE);
            eventTimer.setVisibility(View.GONE);
            return;
        }

        eventBtn.setVisibility(View.VISIBLE);
        eventTimer.setVisibility(View.VISIBLE);

        final String format = getString(R.string.event_timer);
        // Each run recomputes the remaining time from the clock rather than counting ticks, so a
        // late tick still shows the right value, and it reposts itself one second later while time
        // remains.
        updateEventRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                long result = endEventDate - System.currentTimeMillis();
                if (result > 0) {
                    // For 3,723,000 ms left: 3723000 / 3600000 = 1 hour, 3723000 / 60000 = 62 and
                    // 62 % 60 = 2 minutes, 3723 % 60 = 3 seconds, passed as 1, 2, 3 to the
                    // event_timer format.
                    long hour = result / (60 * 60 * 1000) % 24;
                    long min = result / (60 * 1000) % 60;
                    long sec = result / 1000 % 60;
                    eventTimer.setText(String.format(format, hour, min, sec));
                    // The button pulses on even seconds, so once every two ticks.
                    if (sec % 2 == 0) {
                        ViewAnimator.animate(eventBtn)
                                .duration(200)
                                .pulse()
                                .start();
                    }
                    eventHandler.postDelayed(this, 1000);
                } else {
                    // When time runs out the chain stops reposting; both views shrink to zero
                    // scale over 500 ms and are then hidden.
                    ViewAnimator
                            .animate(eventBtn, eventTimer)
                            .duration(500)
                            .scale(1, 0)
                            .onStop(() -> {
                                eventBtn.setVisibility(View.GONE);
                                eventTimer.setVisibility(View.GONE);
                            })
                            .start();
                }
            }
        };
        eventHandler.post(updateEventRunnable);
    }

    /**
     * Removes the pending tick, if any, and forgets the runnable so the next startEventTimer
     * builds a fresh one.
     */
    private void stopEventTimer() {
        eventHandler.removeCallbacks(updateEventRunnable);
        updateEventRunnable = null;
    }

    @Override
    public void onPause() {
        // Each resume starts a new tick chain, so the running one ends here.
        stopEventTimer();
        super.onPause();
    }

    /**
     * Refreshes the map on every return to this screen; the top-score hint is shown once, since
     * its flag is cleared before the hand appears.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUi();

        if (Prefs.isShowTopScoreTutorial()) {
            Prefs.setShowTopScoreTutorial(false);
            mapView.showTopScoreTutorialHand();
        }
        startEventTimer();
    }

    private void updateUi() {
        mapView.updateTopScore();
        showUnlockedGame();
        updateAchievements();
    }

    /**
     * Counts achievements that reached 100 progress but are not yet completed. For progress 100,
     * 120 and 40 with the 120 one completed, only the first counts and the counter shows 1; with
     * zero ready, the inactive icon is set and the counter hidden.
     */
    private void updateAchievements() {
        int readyCounter = 0;
        List<Achievement> achievements = DataManager.get().getAchievements();
        for (Achievement achievement : achievements) {
            if (achievement.getProgress() >= 100 && !achievement.isCompleted()) {
                readyCounter += 1;
            }
        }

        achievementsBtn.setImageResource(readyCounter > 0 ? R.drawable.achivements_icon : R.drawable.none_achivements_icon);

        if (readyCounter > 0) {
            mapAchievementsCounter.setVisibility(View.VISIBLE);
            mapAchievementsCounter.setText(String.valueOf(readyCounter));
        } else {
            mapAchievementsCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Waits 500 ms, scrolls to the queued game, waits another 500 ms, then plays the unlock, about
     * one second after the call. The game is marked unlocked in Prefs only after mapView.unlock
     * runs, and the achievement counter is refreshed after that.
     */
    private void showUnlockedGame() {
        mapView.postDelayed(() -> {
            int gameId = Prefs.getNextGameToUnlock();
            // A value of 0 or below means nothing is queued. A map left meanwhile has no views;
            // the game stays queued for the next visit.
            if (gameId <= 0 || activity == null) {
                return;
            }
            mapView.scrollToPosition(gameId, true);
            mapView.postDelayed(() -> {
                // Checked again because the fragment can leave during the second delay.
                if (activity == null) {
                    return;
                }
                mapView.unlock(gameId);
                Prefs.setGameUnlocked(gameId, true);
                updateAchievements();
            }, 500);
        }, 500);
    }

    @OnClick(R.id.mapAchievementsBtn)
    void onAchievementsClick() {
        if (achievementsDialog != null && achievementsDialog.isShowing()) {
            return;
        }
        achievementsDialog = new DialogAchievements(getContext());
        // Closing the dialog refreshes this map, when the fragment still has an activity, and
        // notifies the host through onUpdateUi.
        achievementsDialog.setOnDismissListener(dialogInterface -> {
            if (activity != null) {
                updateUi();
            }
            if (listener != null) {
                listener.onUpdateUi();
            }
        });
        achievementsDialog.show();
    }

    @OnClick(R.id.mapEventBtn)
    void onEventClick() {
        if (listener == null) {
            return;
        }
        listener.onMenuEventsClick();
    }
}
