/*
 * Builds the non-cancellable dialog shown after an event level is lost. It shows the current and
 * next stage from Prefs, the task's goal rows, and how far the player got toward the goal as a bar
 * and a percentage. Restart is the only action wired here; it notifies FailClickListener and then
 * closes the dialog.
 */
package com.jalsario.tower.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.model.EventTask;
import com.jalsario.tower.utils.Prefs;

import java.util.Locale;

public class DialogEventLevelFailed extends AppCompatDialog {

    @BindView(R.id.eventGoal1) ImageView goal1Done;
    @BindView(R.id.eventGoal2) ImageView goal2Done;
    @BindView(R.id.goal1Icon) ImageView goal1Icon;
    @BindView(R.id.goal2Icon) ImageView goal2Icon;
    @BindView(R.id.goal1Text) TextView goal1Text;
    @BindView(R.id.goal2Text) TextView goal2Text;
    @BindView(R.id.goal1Bg) ImageView goal1Bg;
    @BindView(R.id.goal2Bg) ImageView goal2Bg;
    @BindView(R.id.currentLevelNumber) TextView currentLevelNumber;
    @BindView(R.id.nextLevelNumber) TextView nextLevelNumber;
    @BindView(R.id.cup) ImageView cup;
    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.progressText) TextView progressText;

    private FailClickListener listener;

    public DialogEventLevelFailed(Context context, int eventProgress, EventTask eventTask, FailClickListener failListener) {
        super(context, R.style.AppTheme);
        this.listener = failListener;
        setContentView(R.layout.dialog_event_level_failed);
        setCancelable(false);
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ButterKnife.bind(this);

        // Stage 5 has no next level, so the next number is hidden with INVISIBLE, which keeps its
        // space, and the cup is shown; otherwise stage 2, for example, shows "2" and "3".
        int stage = Prefs.getEventStage();
        if(stage == 5) {
            currentLevelNumber.setText(String.valueOf(stage));
            nextLevelNumber.setVisibility(View.INVISIBLE);
            cup.setVisibility(View.VISIBLE);
        } else {
            currentLevelNumber.setText(String.valueOf(stage));
            nextLevelNumber.setText(String.valueOf(stage + 1));
        }

        goal1Icon.setImageResource(eventTask.getIcon());
        goal1Text.setText(eventTask.getTextGoalGameTask());
        // The bar runs from 0 to the goal count. The percentage divides as float and truncates
        // through the int cast: 7 of 20 gives 35%, and 1 of 3 gives 33%. A goal of 0 yields NaN or
        // Infinity before the cast, which becomes 0 or Integer.MAX_VALUE.
        progressBar.setMax(eventTask.getGoalGameTask());
        progressBar.setProgress(eventProgress);
        progressText.setText(String.format(Locale.getDefault(), "%d%%", (int) (((float) eventProgress / eventTask.getGoalGameTask()) * 100f)));
        // A positive time limit shows the second goal row, including goal2Done, with the limit
        // divided by 1000; otherwise all four views are GONE.
        if(eventTask.getMaxLevelTime() > 0) {
            goal2Bg.setVisibility(View.VISIBLE);
            goal2Icon.setVisibility(View.VISIBLE);
            goal2Text.setVisibility(View.VISIBLE);
            goal2Done.setVisibility(View.VISIBLE);
            goal2Text.setText(App.get().getString(R.string.event_time_text, eventTask.getMaxLevelTime()/1000));
        } else {
            goal2Bg.setVisibility(View.GONE);
            goal2Icon.setVisibility(View.GONE);
            goal2Text.setVisibility(View.GONE);
            goal2Done.setVisibility(View.GONE);
        }
    }

    /**
     * The caller is notified before the dialog dismisses itself.
     */
    @OnClick(R.id.failRestartBtn)
    void onRestartClick() {
        listener.onRestartClick();
        dismiss();
    }

    /**
     * Callback for the restart button, invoked on each tap that reaches onRestartClick.
     */
    public interface FailClickListener {
        void onRestartClick();
    }

}
