/*
 * Builds the pre-level dialog for an event. It inflates the layout, dims the screen behind a
 * transparent window, binds views through ButterKnife, and fills the title, goal rows and booster
 * icons from the constructor arguments. The Play button hands control back through
 * PlayClickListener and then closes the dialog, while Close only dismisses it. The listener is
 * dropped once the window detaches, so Play does nothing after that.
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
import com.jalsario.tower.utils.DataManager;

/**
 * Dialog shown before an event level. It displays the level number, the task's goals and the
 * boosters for gameId, and reports Play through PlayClickListener.
 */
public class DialogEventLevel extends AppCompatDialog {

    @BindView(R.id.eventTitle) TextView title;
    @BindView(R.id.goal1Bg) ImageView goal1Bg;
    @BindView(R.id.goal2Bg) ImageView goal2Bg;
    @BindView(R.id.goal1Icon) ImageView goal1Icon;
    @BindView(R.id.goal2Icon) ImageView goal2Icon;
    @BindView(R.id.goal1Text) TextView goal1Text;
    @BindView(R.id.goal2Text) TextView goal2Text;
    @BindView(R.id.gameBoost1) ImageView gameBoost1;
    @BindView(R.id.gameBoost2) ImageView gameBoost2;
    private PlayClickListener listener;

    public DialogEventLevel(Context context, int gameId, int number, EventTask task, PlayClickListener listener) {
        super(context, R.style.AppTheme);
        this.listener = listener;
        // The layout must be set before ButterKnife.bind, because the binding looks up every view
        // in the window's decor view and throws on any that is missing.
        setContentView(R.layout.dialog_event_level);
        // The 0.6 dim amount only takes effect together with FLAG_DIM_BEHIND below; the
        // transparent background removes the window's default frame so only the layout is drawn.
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ButterKnife.bind(this);
        title.setText(App.get().getString(R.string.level_pattern, number));
        goal1Icon.setImageResource(task.getIcon());
        goal1Text.setText(task.getTextGoalGameTask());
        // The second goal row appears only for a positive time limit. The limit is divided by 1000
        // with integer division, so 90500 shows as 90.
        if(task.getMaxLevelTime() > 0) {
            goal2Bg.setVisibility(View.VISIBLE);
            goal2Icon.setVisibility(View.VISIBLE);
            goal2Text.setVisibility(View.VISIBLE);
            goal2Text.setText(App.get().getString(R.string.event_time_text, task.getMaxLevelTime()/1000));
        } else {
            goal2Bg.setVisibility(View.GONE);
            goal2Icon.setVisibility(View.GONE);
            goal2Text.setVisibility(View.GONE);
        }
        // Games 0 and 3 show two boosters, games 1, 4, 5 and 6 show one, and game 2 shows two
        // others.
        switch (gameId) {
            case DataManager.GAME_ID_DROP_DOM:
            case DataManager.GAME_ID_BLOCK_JEWELS:
                gameBoost2.setVisibility(View.VISIBLE);
                gameBoost1.setImageResource(R.drawable.hummer_booster);
                gameBoost2.setImageResource(R.drawable.lightning_booster);
                break;
            case DataManager.GAME_ID_DROP_THE_NUMBER:
            case DataManager.GAME_ID_MAKE_7:
            case DataManager.GAME_ID_RINGS:
            case DataManager.GAME_ID_SLICES:
                gameBoost2.setVisibility(View.GONE);
                gameBoost1.setImageResource(R.drawable.hummer_booster);
                break;
            case DataManager.GAME_ID_T_REX:
                gameBoost2.setVisibility(View.VISIBLE);
                gameBoost1.setImageResource(R.drawable.timer_booster);
                gameBoost2.setImageResource(R.drawable.shield_booster);
                break;
            // Any other id leaves both booster views as inflated.
            default:
                break;
        }
    }

    /**
     * With no listener, as after detach, the tap is ignored and the dialog stays open; otherwise
     * the caller is notified before the dialog dismisses itself.
     */
    @OnClick(R.id.playBtn)
    void onPlayClick() {
        if(listener != null) {
            listener.onPlayClick();
            dismiss();
        }
    }

    @OnClick(R.id.closeBtn)
    void onCloseClick() {
        dismiss();
    }

    /**
     * Clearing the listener here stops a late Play tap from reaching the caller and drops the
     * dialog's reference to it.
     */
    @Override
    public void onDetachedFromWindow() {
        listener = null;
        super.onDetachedFromWindow();
    }

    /**
     * Callback for the Play button, run just before the dialog dismisses.
     */
    public interface PlayClickListener {
        void onPlayClick();
    }
}
