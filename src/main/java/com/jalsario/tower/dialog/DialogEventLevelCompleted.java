/*
 * Builds the dialog shown after an event level is won. It paints a five-step level strip from the
 * stored event stage, fills the goal rows from the task, and forwards the Play button to
 * ClickListener. Back and outside touches cannot cancel it, and the class itself never calls
 * dismiss. The listener fires at most once, since it is cleared after the first call.
 */
package com.jalsario.tower.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.model.EventTask;
import com.jalsario.tower.utils.Prefs;

public class DialogEventLevelCompleted extends AppCompatDialog {

    @BindView(R.id.goal1Bg) ImageView goal1Bg;
    @BindView(R.id.goal2Bg) ImageView goal2Bg;
    @BindView(R.id.goal1Icon) ImageView goal1Icon;
    @BindView(R.id.goal2Icon) ImageView goal2Icon;
    @BindView(R.id.goal1Text) TextView goal1Text;
    @BindView(R.id.goal2Text) TextView goal2Text;
    @BindView(R.id.eventGoal1) ImageView goal1Done;
    @BindView(R.id.eventGoal2) ImageView goal2Done;
    @BindView(R.id.level1) TextView level1;
    @BindView(R.id.level2) TextView level2;
    @BindView(R.id.level3) TextView level3;
    @BindView(R.id.level4) TextView level4;
    @BindView(R.id.level5) TextView level5;

    private ClickListener listener;

    /**
     * Prefs.getEventStage is read once here, so the strip shows the stage at construction time and
     * does not change while the dialog is open.
     */
    public DialogEventLevelCompleted(Context context, EventTask eventTask, ClickListener listener) {
        super(context, R.style.AppTheme);
        this.listener = listener;
        setCancelable(false);
        setContentView(R.layout.dialog_event_level_completed);
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ButterKnife.bind(this);

        // Stage n marks levels 1 to n-1 done, unlocks level n and labels it with its number, and
        // leaves the rest locked; for stage 3 that is done, done, unlocked "3", locked, locked.
        // Stage 6 marks all five done, and any value outside 1 to 6 leaves every background and
        // text as inflated.
        switch (Prefs.getEventStage()){
            case 1:
                level1.setBackgroundResource(R.drawable.event_level_unlocked_bg);
                level2.setBackgroundResource(R.drawable.event_level_locked_bg);
                level3.setBackgroundResource(R.drawable.event_level_locked_bg);
                level4.setBackgroundResource(R.drawable.event_level_locked_bg);
                level5.setBackgroundResource(R.drawable.event_level_locked_bg);
                // Only the unlocked level receives text here; the other level views keep whatever
                // text the layout gives them.
                level1.setText(String.valueOf(1));
                break;
            case 2:
                level1.setBackgroundResource(R.drawable.event_level_done_icon);
                level2.setBackgroundResource(R.drawable.event_level_unlocked_bg);
                level3.setBackgroundResource(R.drawable.event_level_locked_bg);
                level4.setBackgroundResource(R.drawable.event_level_locked_bg);
                level5.setBackgroundResource(R.drawable.event_level_locked_bg);
                level2.setText(String.valueOf(2));
                break;
            case 3:
                level1.setBackgroundResource(R.drawable.event_level_done_icon);
                level2.setBackgroundResource(R.drawable.event_level_done_icon);
                level3.setBackgroundResource(R.drawable.event_level_unlocked_bg);
                level4.setBackgroundResource(R.drawable.event_level_locked_bg);
                level5.setBackgroundResource(R.drawable.event_level_locked_bg);
                level3.setText(String.valueOf(3));
                break;
            case 4:
                level1.setBackgroundResource(R.drawable.event_level_done_icon);
                level2.setBackgroundResource(R.drawable.event_level_done_icon);
                level3.setBackgroundResource(R.drawable.event_level_done_icon);
                level4.setBackgroundResource(R.drawable.event_level_unlocked_bg);
                level5.setBackgroundResource(R.drawable.event_level_locked_bg);
                level4.setText(String.valueOf(4));
                break;
            case 5:
                level1.setBackgroundResource(R.drawable.event_level_done_icon);
                level2.setBackgroundResource(R.drawable.event_level_done_icon);
                level3.setBackgroundResource(R.drawable.event_level_done_icon);
                level4.setBackgroundResource(R.drawable.event_level_done_icon);
                level5.setBackgroundResource(R.drawable.event_level_unlocked_bg);
                level5.setText(String.valueOf(5));
                break;
            case 6:
                level1.setBackgroundResource(R.drawable.event_level_done_icon);
                level2.setBackgroundResource(R.drawable.event_level_done_icon);
                level3.setBackgroundResource(R.drawable.event_level_done_icon);
                level4.setBackgroundResource(R.drawable.event_level_done_icon);
                level5.setBackgroundResource(R.drawable.event_level_done_icon);
                break;
        }

        goal1Icon.setImageResource(eventTask.getIcon());
        goal1Text.setText(eventTask.getTextGoalGameTask());
        // A positive time limit shows the whole second goal row, including its goal2Done mark,
        // with the limit divided by 1000 using integer division; otherwise all four views are set
        // to GONE and take no space.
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
     * The listener is nulled after its first call, so later taps, even past the debounce, notify
     * nobody and leave the dialog as it is.
     */
    @OnClick(R.id.playBtn)
    void onPlayClick() {
        if(listener != null) {
            listener.onNextClick();
            listener = null;
        }
    }

    /**
     * Callback for the Play button on the completed dialog; it is invoked at most once per dialog.
     */
    public interface ClickListener {
        void onNextClick();
    }
}
