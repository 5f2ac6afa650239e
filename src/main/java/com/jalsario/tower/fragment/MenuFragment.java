/*
 * Shows the main menu: the total score, navigation buttons and an event countdown. Each button
 * forwards to the host activity through MenuClickListener when the host implements it, and does
 * nothing otherwise. The countdown ticks once a second on eventHandler from onViewCreated until
 * onDestroyView or onDetach removes it; the score text is reloaded from Prefs on each resume.
 */
package com.jalsario.tower.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.github.florent37.viewanimator.ViewAnimator;
import com.jalsario.tower.R;
import com.jalsario.tower.activity.MenuClickListener;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.EventUtils;
import com.jalsario.tower.utils.Prefs;

public class MenuFragment extends BaseFragment {

    @BindView(R.id.menuScoreText) TextView menuScoreText;
    @BindView(R.id.menuEventBtn) ImageView eventBtn;
    @BindView(R.id.menuEventTimer) TextView eventTimer;
    private MenuClickListener listener;

    /**
     * Handler for the countdown; updateEventRunnable holds the current tick so stopEventTimer can
     * remove it.
     */
    private Handler eventHandler = new Handler();
    private Runnable updateEventRunnable;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_menu;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MenuClickListener) {
            this.listener = (MenuClickListener) context;
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        stopEventTimer();
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // The tick chain writes to this view, so it ends with it; onViewCreated starts a new one.
        stopEventTimer();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (listener != null) {
            listener.hideBars();
            listener.hideEventBar();
        }
        startEventTimer();
    }

    /**
     * Stage 6, an event not yet started, or an event past its 15 hours hides the button and timer;
     * otherwise a tick chain counts down to the end.
     */
    private void startEventTimer() {
        long startTime = EventUtils.getStartEventDate();

        if (Prefs.getEventStage() == 6) {
            eventBtn.setVisibility(View.GONE);
            eventTimer.setVisibility(View.GONE);
            return;
        }

        // the event lasts 15 hours from its start
        long endEventDate = startTime + 1000 * 60 * 60 * 15;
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
        updateEventRunnable = new Runnable() {
            @Override
            public void run() {
                // Only isDetached is checked here. stopEventTimer in onDestroyView and onDetach also
                // removes pending ticks.
                if (isDetached()) {
                    return;
                }
                // Remaining time is taken from the clock on every tick. For 45,296,000 ms left the
                // fields are 12 hours, 754 % 60 = 34 minutes and 45296 % 60 = 56 seconds; the % 24
                // on hours has no effect within a 15-hour event.
                long result = endEventDate - System.currentTimeMillis();
                if (result > 0) {
                    long hour = result / (60 * 60 * 1000) % 24;
                    long min = result / (60 * 1000) % 60;
                    long sec = result / 1000 % 60;
                    eventTimer.setText(String.format(format, hour, min, sec));
                    // Pulses on even seconds, once every other tick, and reposts itself for the
                    // next second.
                    if (sec % 2 == 0) {
                        ViewAnimator.animate(eventBtn)
                                .duration(200)
                                .pulse()
                                .start();
                    }
                    eventHandler.postDelayed(this, 1000);
                } else {
                    // After the end no tick is reposted; the views shrink over 500 ms and are
                    // hidden when the animation stops.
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
     * Removes the pending tick, if any; onViewCreated builds a new runnable for the next view.
     */
    private void stopEventTimer() {
        eventHandler.removeCallbacks(updateEventRunnable);
        updateEventRunnable = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        menuScoreText.setText(String.valueOf(Prefs.getTotalScore()));
    }

    /**
     * Uses the all-games title and -1 as both the score query id and the game id passed to the
     * host.
     */
    private void onLeaderBoardClick() {
        if (listener != null) {
            listener.onLeaderBoardClick(R.string.all_games, DataManager.getScoresByGameId(-1), -1);
        }
    }

    @OnClick(R.id.menuPlayBtn)
    void onPlayClick() {
        if (listener != null) {
            listener.onMenuPlayClick();
        }
    }

    @OnClick(R.id.menuShopBtn)
    void onShopClick() {
        if (listener != null) {
            listener.onMenuShopClick();
        }
    }

    @OnClick(R.id.menuRateUsBtn)
    void onRateClick() {
        if (listener != null) {
            listener.onMenuRateUsClick();
        }
    }

    @OnClick(R.id.menuSettingsBtn)
    void onSettingsClick() {
        if (listener != null) {
            listener.onMenuSettingsClick();
        }
    }

    /**
     * The score button opens the all-games leaderboard.
     */
    @OnClick(R.id.menuScoreBtn)
    void onScoreClick() {
        onLeaderBoardClick();
    }

    @OnClick(R.id.menuEventBtn)
    void onEventClick() {
        if (listener == null) {
            return;
        }
        listener.onMenuEventsClick();
    }
}
