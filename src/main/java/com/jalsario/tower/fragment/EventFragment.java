/*
 * Draws a five-stage event map and lets the player open the current stage's task. On each resume,
 * updateUi reads the previous and current stage from Prefs and draws the previous state: stage
 * images, tree and mushroom decorations for passed stages, and no pulse. When the stage has gone
 * down, it queues one fade step per stage, from the previous stage down to 1, then a final step
 * that draws the current stage. All steps are posted on level1, spaced FADE_DURATION apart. Taps
 * on a stage are checked against isAnimating and the saved stage, then open the event, task or
 * no-lives dialog. onPause drops pending steps, and onDetach closes dialogs and stops animations.
 */
package com.jalsario.tower.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.github.florent37.viewanimator.ViewAnimator;
import com.jalsario.tower.R;
import com.jalsario.tower.activity.BaseGameActivity;
import com.jalsario.tower.activity.MenuClickListener;
import com.jalsario.tower.dialog.DialogEvent;
import com.jalsario.tower.dialog.DialogEventIntro;
import com.jalsario.tower.dialog.DialogEventLevel;
import com.jalsario.tower.dialog.DialogEventNoLives;
import com.jalsario.tower.dialog.DialogEventReward;
import com.jalsario.tower.model.EventTask;
import com.jalsario.tower.utils.EventUtils;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.view.PulseDrawable;

import java.util.ArrayList;
import java.util.List;

public class EventFragment extends BaseFragment {

    /**
     * Length in milliseconds of each decoration fade, and also the gap between the posted steps of
     * updateUi. Each fade therefore ends about when the next step starts.
     */
    private static final long FADE_DURATION = 800;

    /**
     * Host callbacks, set only when the host implements MenuClickListener. Every use checks for
     * null, so the fragment also works under another host.
     */
    private MenuClickListener listener;

    /**
     * The five stage buttons. Each shows an active, inactive or done image depending on the saved
     * stage, and each has its own click handler below.
     */
    @BindView(R.id.level1)
    ImageView level1;
    @BindView(R.id.level2)
    ImageView level2;
    @BindView(R.id.level3)
    ImageView level3;
    @BindView(R.id.level4)
    ImageView level4;
    @BindView(R.id.level5)
    ImageView level5;

    /**
     * Backgrounds that hold a PulseDrawable behind the current stage. updateUi clears all five,
     * and its final step sets at most one.
     */
    @BindView(R.id.levelOnePulseView)
    View pulse1;
    @BindView(R.id.levelTwoPulseView)
    View pulse2;
    @BindView(R.id.levelThreePulseView)
    View pulse3;
    @BindView(R.id.levelFourPulseView)
    View pulse4;
    @BindView(R.id.levelFivePulseView)
    View pulse5;

    /**
     * Decorations for stage 1. updateUi makes them visible once stage 1 is passed, and a backward
     * fade hides them again.
     */
    @BindView(R.id.level1BigTree)
    ImageView level1BigTree;
    @BindView(R.id.level1Mushroom)
    ImageView level1Mushroom;
    @BindView(R.id.level1MediumTree)
    ImageView level1MediumTree;
    @BindView(R.id.level1SmallTree)
    ImageView level1SmallTree;

    @BindView(R.id.level2BigTree)
    ImageView level2BigTree;
    @BindView(R.id.level2Mushroom)
    ImageView level2Mushroom;
    @BindView(R.id.level2MediumTree)
    ImageView level2MediumTree;
    @BindView(R.id.level2SmallTree)
    ImageView level2SmallTree;

    /**
     * Stage 3 has no mushroom, so its fade and visibility blocks handle three views instead of
     * four.
     */
    @BindView(R.id.level3BigTree)
    ImageView level3BigTree;
    @BindView(R.id.level3MediumTree)
    ImageView level3MediumTree;
    @BindView(R.id.level3SmallTree)
    ImageView level3SmallTree;

    @BindView(R.id.level4BigTree)
    ImageView level4BigTree;
    @BindView(R.id.level4Mushroom)
    ImageView level4Mushroom;
    @BindView(R.id.level4MediumTree)
    ImageView level4MediumTree;
    @BindView(R.id.level4SmallTree)
    ImageView level4SmallTree;

    @BindView(R.id.level5BigTree)
    ImageView level5BigTree;
    @BindView(R.id.level5Mushroom)
    ImageView level5Mushroom;
    @BindView(R.id.level5MediumTree)
    ImageView level5MediumTree;
    @BindView(R.id.level5SmallTree)
    ImageView level5SmallTree;

    /**
     * Hand pointer shown after the intro dialog closes. It stays GONE except while
     * tutorialAnimation runs.
     */
    @BindView(R.id.tutorialHand)
    ImageView tutorialHand;
    /**
     * Endless scale pulse on the current stage's button. It is cancelled before a new one starts,
     * so only one stage pulses at a time.
     */
    private ViewAnimator animation;
    /**
     * Bouncing hand animation. A tap on stage 1 cancels it, and so does detaching.
     */
    private ViewAnimator tutorialAnimation;
    /**
     * The latest level fade of the backward transition.
     */
    private ViewAnimator fadeAnimation;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Without this check, a host that does not implement the interface would cause a
        // ClassCastException. Instead, listener stays null.
        if (context instanceof MenuClickListener) {
            this.listener = (MenuClickListener) context;
        }
    }

    @Override
    public void onDetach() {
        // The dialogs are dismissed and their references dropped before super.onDetach, so none of
        // them outlives the fragment's context. The endless animations are cancelled for the same
        // reason.
        listener = null;

        if (eventDialog != null && eventDialog.isShowing()) {
            eventDialog.dismiss();
        }
        eventDialog = null;

        if (eventLevelDialog != null && eventLevelDialog.isShowing()) {
            eventLevelDialog.dismiss();
        }
        eventLevelDialog = null;

        if (dialogReward != null && dialogReward.isShowing()) {
            dialogReward.dismiss();
        }
        dialogReward = null;

        if (animation != null) {
            animation.cancel();
            animation = null;
        }

        if (tutorialAnimation != null) {
            tutorialAnimation.cancel();
            tutorialAnimation = null;
        }

        super.onDetach();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_event;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Swaps the host's normal bars for the event bar while this screen is up.
        if (listener != null) {
            listener.hideBars();
            listener.showEventBar();
        }

        // The game id and its task list are loaded once per view. showTaskDialog indexes the task
        // list by stage, and both values are passed to the dialogs.
        currentEventGameId = EventUtils.getEventGameId();
        currentEventTasks = EventUtils.getTasks(currentEventGameId);
        EventUtils.setTodayEventDialogShown(true);

        // The flag is saved before the intro appears, so the tutorial runs once, even if the user
        // leaves during the dialog.
        if (!Prefs.isEventTutorialShown()) {
            Prefs.setEventTutorialShown();
            showTutorial();
        }
    }

    private void showTutorial() {
        eventIntroDialog = new DialogEventIntro(getContext());
        // The hand only starts after the intro dialog is dismissed. It moves up by the hand's own
        // height and back every second, without end, until cancelled.
        eventIntroDialog.setOnDismissListener(dialog ->
                tutorialAnimation = ViewAnimator
                        .animate(tutorialHand)
                        .duration(1000)
                        .onStart(() -> tutorialHand.setVisibility(View.VISIBLE))
                        .onStop(() -> tutorialHand.setVisibility(View.GONE))
                        .translationY(-getResources().getDimensionPixelSize(R.dimen.event_tutorial_hand_height))
                        .repeatMode(ValueAnimator.REVERSE)
                        .repeatCount(ValueAnimator.INFINITE)
                        .start());
        eventIntroDialog.show();
    }

    @Override
    public void onPause() {
        // The running fade ends and steps not yet run are dropped; onResume's updateUi posts them
        // again from the saved stage.
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }
        // Steps are posted on level1, so they must be removed from level1.
        for (Runnable step : runnableList) {
            level1.removeCallbacks(step);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // updateUi runs here rather than in onViewCreated, so a backward transition interrupted by
        // onPause starts again when the screen returns.
        updateUi();
    }

    private void updateUi() {
        final int prevLevel = Prefs.getPrevEventStage();
        final int currentLevel = Prefs.getEventStage();
        // Draws the previous stage's images. Stage 6 shows all five as done. Any value outside 1
        // to 6 leaves the images as they are.
        switch (prevLevel) {
            case 1:
                level1.setImageResource(R.drawable.event_level_1_active);
                level2.setImageResource(R.drawable.event_level_2_unactive);
                level3.setImageResource(R.drawable.event_level_3_unactive);
                level4.setImageResource(R.drawable.event_level_4_unactive);
                level5.setImageResource(R.drawable.event_level_5_unactive);
                break;
            case 2:
                level1.setImageResource(R.drawable.event_level_done);
                level2.setImageResource(R.drawable.event_level_2_active);
                level3.setImageResource(R.drawable.event_level_3_unactive);
                level4.setImageResource(R.drawable.event_level_4_unactive);
                level5.setImageResource(R.drawable.event_level_5_unactive);
                break;
            case 3:
                level1.setImageResource(R.drawable.event_level_done);
                level2.setImageResource(R.drawable.event_level_done);
                level3.setImageResource(R.drawable.event_level_3_active);
                level4.setImageResource(R.drawable.event_level_4_unactive);
                level5.setImageResource(R.drawable.event_level_5_unactive);
                break;
            case 4:
                level1.setImageResource(R.drawable.event_level_done);
                level2.setImageResource(R.drawable.event_level_done);
                level3.setImageResource(R.drawable.event_level_done);
                level4.setImageResource(R.drawable.event_level_4_active);
                level5.setImageResource(R.drawable.event_level_5_unactive);
                break;
            case 5:
                level1.setImageResource(R.drawable.event_level_done);
                level2.setImageResource(R.drawable.event_level_done);
                level3.setImageResource(R.drawable.event_level_done);
                level4.setImageResource(R.drawable.event_level_done);
                level5.setImageResource(R.drawable.event_level_5_active);
                break;
            case 6:
                level1.setImageResource(R.drawable.event_level_done);
                level2.setImageResource(R.drawable.event_level_done);
                level3.setImageResource(R.drawable.event_level_done);
                level4.setImageResource(R.drawable.event_level_done);
                level5.setImageResource(R.drawable.event_level_done);
        }

        // No pulse is shown while a transition may be running. The final step adds one for the
        // current stage.
        pulse1.setBackground(null);
        pulse2.setBackground(null);
        pulse3.setBackground(null);
        pulse4.setBackground(null);
        pulse5.setBackground(null);

        // Stage n's decorations show only when the previous stage is above n, meaning stage n was
        // passed. For example, previous stage 3 shows the decorations of stages 1 and 2. These
        // blocks only reveal views; hiding is done by the fade steps.
        if (prevLevel > 1) {
            level1BigTree.setVisibility(View.VISIBLE);
            level1MediumTree.setVisibility(View.VISIBLE);
            level1SmallTree.setVisibility(View.VISIBLE);
            level1Mushroom.setVisibility(View.VISIBLE);
        }
        if (prevLevel > 2) {
            level2BigTree.setVisibility(View.VISIBLE);
            level2MediumTree.setVisibility(View.VISIBLE);
            level2SmallTree.setVisibility(View.VISIBLE);
            level2Mushroom.setVisibility(View.VISIBLE);
        }
        if (prevLevel > 3) {
            level3BigTree.setVisibility(View.VISIBLE);
            level3MediumTree.setVisibility(View.VISIBLE);
            level3SmallTree.setVisibility(View.VISIBLE);
        }
        if (prevLevel > 4) {
            level4BigTree.setVisibility(View.VISIBLE);
            level4MediumTree.setVisibility(View.VISIBLE);
            level4SmallTree.setVisibility(View.VISIBLE);
            level4Mushroom.setVisibility(View.VISIBLE);
        }
        if (prevLevel > 5) {
            level5BigTree.setVisibility(View.VISIBLE);
            level5MediumTree.setVisibility(View.VISIBLE);
            level5SmallTree.setVisibility(View.VISIBLE);
            level5Mushroom.setVisibility(View.VISIBLE);
        }

        // Steps from an earlier call are dropped, so the list holds only this call's steps, which
        // onPause can then remove.
        runnableList.clear();

        // A backward move (for example, previous 3, current 1) fades decorations from the highest
        // stage down. Clicks are blocked until the final step clears isAnimating. When the stage
        // has not gone down, only the final step is queued.
        if (prevLevel > currentLevel) {
            isAnimating = true;
            //animate transition between levels
            for (int i = prevLevel; i > 0; i--) {
                // i starts at the previous stage. A previous stage of 6 has no case here, so the
                // fades start at 5.
                switch (i) {
                    case 5:
                        // Each fade step stores its animator in fadeAnimation, so onPause can
                        // cancel the one that is running.
                        Runnable runnable5 = () -> fadeAnimation = ViewAnimator
                                .animate(level5BigTree, level5MediumTree, level5SmallTree, level5Mushroom)
                                .duration(FADE_DURATION)
                                .alpha(1.0f, 0.f)
                                .onStop(() -> {
                                    // Alpha is set back to 1 after hiding, so the next reveal
                                    // shows the decorations fully opaque rather than faded out.
                                    level5BigTree.setVisibility(View.INVISIBLE);
                                    level5BigTree.setAlpha(1f);

                                    level5MediumTree.setVisibility(View.INVISIBLE);
                                    level5MediumTree.setAlpha(1f);

                                    level5SmallTree.setVisibility(View.INVISIBLE);
                                    level5SmallTree.setAlpha(1f);

                                    level5Mushroom.setVisibility(View.INVISIBLE);
                                    level5Mushroom.setAlpha(1f);

                                    // The stage button goes back to its inactive image once its
                                    // decorations are gone.
                                    level5.setImageResource(R.drawable.event_level_5_unactive);
                                })
                                .start();
                        runnableList.add(runnable5);
                        break;
                    case 4:
                        Runnable runnable4 = () -> fadeAnimation = ViewAnimator
                                .animate(level4BigTree, level4MediumTree, level4SmallTree, level4Mushroom)
                                .duration(FADE_DURATION)
                                .alpha(1.0f, 0.f)
                                .onStop(() -> {
                                    level4BigTree.setVisibility(View.INVISIBLE);
                                    level4BigTree.setAlpha(1f);

                                    level4MediumTree.setVisibility(View.INVISIBLE);
                                    level4MediumTree.setAlpha(1f);

                                    level4SmallTree.setVisibility(View.INVISIBLE);
                                    level4SmallTree.setAlpha(1f);

                                    level4Mushroom.setVisibility(View.INVISIBLE);
                                    level4Mushroom.setAlpha(1f);

                                    level4.setImageResource(R.drawable.event_level_4_unactive);
                                })
                                .start();
                        runnableList.add(runnable4);
                        break;
                    case 3:
                        Runnable runnable3 = () -> fadeAnimation = ViewAnimator
                                .animate(level3BigTree, level3MediumTree, level3SmallTree)
                                .duration(FADE_DURATION)
                                .alpha(1.0f, 0.f)
                                .onStop(() -> {
                                    level3BigTree.setVisibility(View.INVISIBLE);
                                    level3BigTree.setAlpha(1f);

                                    level3MediumTree.setVisibility(View.INVISIBLE);
                                    level3MediumTree.setAlpha(1f);

                                    level3SmallTree.setVisibility(View.INVISIBLE);
                                    level3SmallTree.setAlpha(1f);

                                    level3.setImageResource(R.drawable.event_level_3_unactive);
                                })
                                .start();
                        runnableList.add(runnable3);
                        break;
                    case 2:
                        Runnable runnable2 = () -> fadeAnimation = ViewAnimator
                                .animate(level2BigTree, level2MediumTree, level2SmallTree, level2Mushroom)
                                .duration(FADE_DURATION)
                                .alpha(1.0f, 0.f)
                                .onStop(() -> {
                                    level2BigTree.setVisibility(View.INVISIBLE);
                                    level2BigTree.setAlpha(1f);

                                    level2MediumTree.setVisibility(View.INVISIBLE);
                                    level2MediumTree.setAlpha(1f);

                                    level2SmallTree.setVisibility(View.INVISIBLE);
                                    level2SmallTree.setAlpha(1f);

                                    level2Mushroom.setVisibility(View.INVISIBLE);
                                    level2Mushroom.setAlpha(1f);

                                    level2.setImageResource(R.drawable.event_level_2_unactive);
                                })
                                .start();
                        runnableList.add(runnable2);
                        break;
                    case 1:
                        Runnable runnable1 = () -> fadeAnimation = ViewAnimator
                                .animate(level1BigTree, level1MediumTree, level1SmallTree, level1Mushroom)
                                .duration(FADE_DURATION)
                                .alpha(1.0f, 0.f)
                                .onStop(() -> {
                                    level1BigTree.setVisibility(View.INVISIBLE);
                                    level1BigTree.setAlpha(1f);

                                    level1MediumTree.setVisibility(View.INVISIBLE);
                                    level1MediumTree.setAlpha(1f);

                                    level1SmallTree.setVisibility(View.INVISIBLE);
                                    level1SmallTree.setAlpha(1f);

                                    level1Mushroom.setVisibility(View.INVISIBLE);
                                    level1Mushroom.setAlpha(1f);

                                    // Unlike the other fades, stage 1 is left with its active
                                    // image, since stage 1 is where a fully reset map starts.
                                    level1.setImageResource(R.drawable.event_level_1_active);
                                })
                                .start();
                        runnableList.add(runnable1);
                        break;
                }

            }
        }

        // The final step, always queued last, draws the current stage. It sets the images, the
        // single pulse and the looping scale, reveals decorations of passed stages, then saves the
        // current stage as the previous one.
        runnableList.add(() -> {
            View viewToScale = null;
            // Stage 6 means all five are done. It gets no pulse or scale and opens the reward
            // dialog instead. Any value outside 1 to 6 changes no images and starts no scale.
            switch (currentLevel) {
                case 1:
                    level1.setImageResource(R.drawable.event_level_1_active);
                    level2.setImageResource(R.drawable.event_level_2_unactive);
                    level3.setImageResource(R.drawable.event_level_3_unactive);
                    level4.setImageResource(R.drawable.event_level_4_unactive);
                    level5.setImageResource(R.drawable.event_level_5_unactive);
                    viewToScale = level1;
                    pulse1.setBackground(new PulseDrawable(Color.parseColor("#FF2C2C")));
                    pulse2.setBackground(null);
                    pulse3.setBackground(null);
                    pulse4.setBackground(null);
                    pulse5.setBackground(null);
                    break;
                case 2:
                    level1.setImageResource(R.drawable.event_level_done);
                    level2.setImageResource(R.drawable.event_level_2_active);
                    level3.setImageResource(R.drawable.event_level_3_unactive);
                    level4.setImageResource(R.drawable.event_level_4_unactive);
                    level5.setImageResource(R.drawable.event_level_5_unactive);
                    viewToScale = level2;
                    pulse1.setBackground(null);
                    pulse2.setBackground(new PulseDrawable(Color.parseColor("#FF2C2C")));
                    pulse3.setBackground(null);
                    pulse4.setBackground(null);
                    pulse5.setBackground(null);
                    break;
                case 3:
                    level1.setImageResource(R.drawable.event_level_done);
                    level2.setImageResource(R.drawable.event_level_done);
                    level3.setImageResource(R.drawable.event_level_3_active);
                    level4.setImageResource(R.drawable.event_level_4_unactive);
                    level5.setImageResource(R.drawable.event_level_5_unactive);
                    viewToScale = level3;
                    pulse1.setBackground(null);
                    pulse2.setBackground(null);
                    pulse3.setBackground(new PulseDrawable(Color.parseColor("#FF2C2C")));
                    pulse4.setBackground(null);
                    pulse5.setBackground(null);
                    break;
                case 4:
                    level1.setImageResource(R.drawable.event_level_done);
                    level2.setImageResource(R.drawable.event_level_done);
                    level3.setImageResource(R.drawable.event_level_done);
                    level4.setImageResource(R.drawable.event_level_4_active);
                    level5.setImageResource(R.drawable.event_level_5_unactive);
                    viewToScale = level4;
                    pulse1.setBackground(null);
                    pulse2.setBackground(null);
                    pulse3.setBackground(null);
                    pulse4.setBackground(new PulseDrawable(Color.parseColor("#FF2C2C")));
                    pulse5.setBackground(null);
                    break;
                case 5:
                    level1.setImageResource(R.drawable.event_level_done);
                    level2.setImageResource(R.drawable.event_level_done);
                    level3.setImageResource(R.drawable.event_level_done);
                    level4.setImageResource(R.drawable.event_level_done);
                    level5.setImageResource(R.drawable.event_level_5_active);
                    viewToScale = level5;
                    pulse1.setBackground(null);
                    pulse2.setBackground(null);
                    pulse3.setBackground(null);
                    pulse4.setBackground(null);
                    pulse5.setBackground(new PulseDrawable(Color.parseColor("#FF2C2C")));
                    break;
                case 6:
                    level1.setImageResource(R.drawable.event_level_done);
                    level2.setImageResource(R.drawable.event_level_done);
                    level3.setImageResource(R.drawable.event_level_done);
                    level4.setImageResource(R.drawable.event_level_done);
                    level5.setImageResource(R.drawable.event_level_done);

                    pulse1.setBackground(null);
                    pulse2.setBackground(null);
                    pulse3.setBackground(null);
                    pulse4.setBackground(null);
                    pulse5.setBackground(null);

                    showRewardDialog();
            }

            // The older scale animator is cancelled first. Otherwise, a repeat call would leave
            // two endless pulses running, one on the old stage and one on the new.
            if (viewToScale != null) {
                if (animation != null) {
                    animation.cancel();
                }

                animation = ViewAnimator
                        .animate(viewToScale)
                        .duration(1000)
                        .scale(1.f, 1.05f)
                        .repeatMode(ValueAnimator.REVERSE)
                        .repeatCount(ValueAnimator.INFINITE)
                        .start();
            }

            // Same rule as the earlier reveal, but for the current stage. Decorations appear for
            // every stage below it.
            if (currentLevel > 1) {
                level1BigTree.setVisibility(View.VISIBLE);
                level1MediumTree.setVisibility(View.VISIBLE);
                level1SmallTree.setVisibility(View.VISIBLE);
                level1Mushroom.setVisibility(View.VISIBLE);
            }
            if (currentLevel > 2) {
                level2BigTree.setVisibility(View.VISIBLE);
                level2MediumTree.setVisibility(View.VISIBLE);
                level2SmallTree.setVisibility(View.VISIBLE);
                level2Mushroom.setVisibility(View.VISIBLE);
            }
            if (currentLevel > 3) {
                level3BigTree.setVisibility(View.VISIBLE);
                level3MediumTree.setVisibility(View.VISIBLE);
                level3SmallTree.setVisibility(View.VISIBLE);
            }
            if (currentLevel > 4) {
                level4BigTree.setVisibility(View.VISIBLE);
                level4MediumTree.setVisibility(View.VISIBLE);
                level4SmallTree.setVisibility(View.VISIBLE);
                level4Mushroom.setVisibility(View.VISIBLE);
            }
            if (currentLevel > 5) {
                level5BigTree.setVisibility(View.VISIBLE);
                level5MediumTree.setVisibility(View.VISIBLE);
                level5SmallTree.setVisibility(View.VISIBLE);
                level5Mushroom.setVisibility(View.VISIBLE);
            }

            // Saving the current stage as the previous one means the next updateUi finds no
            // backward move and does not replay the fades. Clearing isAnimating here, as the very
            // last step, keeps taps blocked for the whole sequence.
            Prefs.setPrevEventStage(currentLevel);
            isAnimating = false;
        });

        // Steps are spaced FADE_DURATION apart. For example, previous 3 and current 1 give fade 3
        // at 0 ms, fade 2 at 800 ms, fade 1 at 1600 ms and the final step at 2400 ms. With no
        // backward move, the final step runs at 0 ms.
        long delay = 0;
        for (Runnable runnable : runnableList) {
            level1.postDelayed(runnable, delay);
            delay += FADE_DURATION;
        }
    }

    private void showRewardDialog() {
        // No dialog is built once the fragment has left its host, nor a second one when the
        // screen resumes while the reward is still up.
        if (isDetached() || (dialogReward != null && dialogReward.isShowing())) {
            return;
        }

        dialogReward = new DialogEventReward(getContext());
        // Closing the reward dialog asks the host to refresh its own UI, then leaves this screen
        // through the same path as the back button.
        dialogReward.setOnDismissListener(dialog -> {
            if (listener != null) {
                listener.onUpdateUi();
            }
            onBackClick();
        });

        dialogReward.show();
    }

    @OnClick(R.id.level1)
    void onLevel1Click() {
        // The same order is used for every stage: ignore taps during a transition, then ignore
        // passed stages. After that, a stage above the current one opens the event dialog, and the
        // current stage opens its task dialog.
        if (isAnimating) {
            return;
        }

        if (isLevelCompleted(1)) {
            return;
        }

        // Only stage 1's handler stops the tutorial hand, and only after the passed-stage check. A
        // tap that returns early leaves the hand running.
        if (tutorialAnimation != null) {
            tutorialAnimation.cancel();
            tutorialAnimation = null;
        }

        if (isLevelLocked(1)) {
            showEventDialog();
        } else {
            showTaskDialog(1);
        }
    }

    @OnClick(R.id.level2)
    void onLevel2Click() {
        if (isAnimating) {
            return;
        }

        // With the saved stage at 3, tapping 2 does nothing, tapping 4 opens the event dialog, and
        // tapping 3 opens the task dialog. The same holds for this and the other stage handlers.
        if (isLevelCompleted(2)) {
            return;
        }

        if (isLevelLocked(2)) {
            showEventDialog();
        } else {
            showTaskDialog(2);
        }
    }

    @OnClick(R.id.level3)
    void onLevel3Click() {
        if (isAnimating) {
            return;
        }

        if (isLevelCompleted(3)) {
            return;
        }

        if (isLevelLocked(3)) {
            showEventDialog();
        } else {
            showTaskDialog(3);
        }
    }

    @OnClick(R.id.level4)
    void onLevel4Click() {
        if (isAnimating) {
            return;
        }

        if (isLevelCompleted(4)) {
            return;
        }

        if (isLevelLocked(4)) {
            showEventDialog();
        } else {
            showTaskDialog(4);
        }
    }

    @OnClick(R.id.level5)
    void onLevel5Click() {
        if (isAnimating) {
            return;
        }

        if (isLevelCompleted(5)) {
            return;
        }

        if (isLevelLocked(5)) {
            showEventDialog();
        } else {
            showTaskDialog(5);
        }
    }

    /**
     * The cup opens the event dialog at any stage, but it is still blocked during a transition.
     */
    @OnClick(R.id.event)
    void onCupClick() {
        if (isAnimating) {
            return;
        }

        showEventDialog();
    }

    private void showEventDialog() {
        // No dialog is built once the fragment has left its host, since getContext would no longer
        // give a usable context.
        if (isDetached()) {
            return;
        }

        // The dialog gets the stage saved at creation. Its callback reads the stage again when
        // invoked and opens that stage's task dialog, which still goes through the lives check.
        eventDialog = new DialogEvent(getContext(), currentEventGameId, Prefs.getEventStage(), () -> showTaskDialog(Prefs.getEventStage()));
        eventDialog.show();
    }

    /**
     * True from the start of a backward transition until its final step runs. While true, stage
     * and cup taps are ignored.
     */
    private boolean isAnimating;
    /**
     * Steps posted by the latest updateUi, in run order. onPause reads this list to remove them
     * from level1.
     */
    private final List<Runnable> runnableList = new ArrayList<>();
    private DialogEvent eventDialog;
    private int currentEventGameId;
    /**
     * Tasks for currentEventGameId. Entry n - 1 belongs to stage n.
     */
    private List<EventTask> currentEventTasks;
    private DialogEventLevel eventLevelDialog;
    private DialogEventIntro eventIntroDialog;
    private DialogEventNoLives livesDialog;
    private DialogEventReward dialogReward;

    private void showTaskDialog(final int level) {
        // With zero or fewer lives, the no-lives dialog is shown instead and no task dialog is
        // built.
        if (Prefs.getEventLives() <= 0) {
            showLivesDialog();
            return;
        }

        // level - 1 turns stage 1 to 5 into index 0 to 4, so the task list must hold at least
        // level entries. The callback saves the first-start flag and then launches the game in
        // event mode for this event's game id.
        eventLevelDialog = new DialogEventLevel(getContext(), currentEventGameId, level, currentEventTasks.get(level - 1), () -> {
            Prefs.setFirstStart();
            startActivity(BaseGameActivity.getGameIntent(getContext(), currentEventGameId, BaseGameActivity.GAME_MODE_EVENT));
        });

        eventLevelDialog.show();
    }

    private void showLivesDialog() {
        livesDialog = new DialogEventNoLives(getContext());
        livesDialog.show();
    }

    /**
     * Strictly above the saved stage counts as locked, and strictly below counts as completed. So
     * each stage is exactly one of locked, completed or current. At saved stage 6, all five are
     * completed.
     */
    private boolean isLevelLocked(int level) {
        int currentLevel = Prefs.getEventStage();

        return currentLevel < level;
    }

    private boolean isLevelCompleted(int level) {
        int currentLevel = Prefs.getEventStage();

        return currentLevel > level;
    }

    /**
     * Closes the screen through the host activity's back handling. The instanceof test is also
     * false when listener is null, so nothing happens without a host activity.
     */
    @OnClick(R.id.back)
    void onBackClick() {
        if (listener instanceof Activity) {
            ((Activity) listener).onBackPressed();
        }
    }
}
