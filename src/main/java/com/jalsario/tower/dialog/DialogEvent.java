/*
 * Dimmed dialog describing a game event. Its title joins a fixed label with the event game's name.
 * A row of five level markers shows progress up to the current event level, and the reward panel
 * shows coins and two boosters taken from the current event reward. The play button forwards to
 * the listener and dismisses, while closing only dismisses. Detaching drops the listener, so play
 * does nothing afterwards.
 */
package com.jalsario.tower.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.model.EventReward;
import com.jalsario.tower.model.Game;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.EventUtils;

import java.util.Locale;

public class DialogEvent extends AppCompatDialog {
    @BindView(R.id.level1)
    TextView level1;

    @BindView(R.id.level2)
    TextView level2;

    @BindView(R.id.level3)
    TextView level3;

    @BindView(R.id.level4)
    TextView level4;

    @BindView(R.id.level5)
    TextView level5;

    @BindView(R.id.eventBoosterCounter1)
    TextView eventBoosterCounter1;
    @BindView(R.id.eventBoosterCounter2)
    TextView eventBoosterCounter2;

    @BindView(R.id.eventBooster1)
    ImageView booster1;

    @BindView(R.id.eventBooster2)
    ImageView booster2;

    @BindView(R.id.coinsCount)
    TextView coinsCount;

    @BindView(R.id.eventTitle)
    TextView eventTitle;

    /**
     * Cleared in onDetachedFromWindow; play clicks check it before acting.
     */
    private PlayClickListener listener;

    /**
     * eventLevel is handled for values 1 to 6; any other value leaves all five markers as the
     * layout defines them.
     */
    public DialogEvent(Context context, int eventGameId, int eventLevel, PlayClickListener listener) {
        super(context, R.style.AppTheme);
        this.listener = listener;
        setContentView(R.layout.dialog_event);
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Binding must come after setContentView, since the views are resolved from the window.
        ButterKnife.bind(this);

        Game game = DataManager.get().getGameById(eventGameId);
        // getName yields a string resource id that is resolved through the application context
        // like the label, and the two are joined by one space.
        eventTitle.setText(String.format(Locale.getDefault(), "%s %s",
                App.get().getString(R.string.dialog_event_title), App.get().getString(game.getName())));

        // Levels below eventLevel get the done icon, the current one gets the unlocked background
        // and its own number, and later ones get the locked background.
        switch (eventLevel) {
            case 1:
                level1.setBackgroundResource(R.drawable.event_level_unlocked_bg);
                level2.setBackgroundResource(R.drawable.event_level_locked_bg);
                level3.setBackgroundResource(R.drawable.event_level_locked_bg);
                level4.setBackgroundResource(R.drawable.event_level_locked_bg);
                level5.setBackgroundResource(R.drawable.event_level_locked_bg);
                // Only the current level's marker gets text; done and locked markers keep whatever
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
            // Example: level 3 marks markers 1 and 2 done, shows marker 3 unlocked with the text
            // "3", and leaves 4 and 5 locked.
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
            // Level 6 means all five are completed: every marker shows the done icon and none gets
            // a number.
            case 6:
                level1.setBackgroundResource(R.drawable.event_level_done_icon);
                level2.setBackgroundResource(R.drawable.event_level_done_icon);
                level3.setBackgroundResource(R.drawable.event_level_done_icon);
                level4.setBackgroundResource(R.drawable.event_level_done_icon);
                level5.setBackgroundResource(R.drawable.event_level_done_icon);
                break;
        }

        // The reward is fetched without the game id or level passed to this dialog.
        EventReward eventReward = EventUtils.getEventReward();
        coinsCount.setText(String.valueOf(eventReward.getCoinsCount()));
        eventBoosterCounter1.setText(String.valueOf(eventReward.getBooster1Count()));
        eventBoosterCounter2.setText(String.valueOf(eventReward.getBooster2Count()));

        // Each booster type maps to its drawable; an unlisted type leaves the image from the
        // layout untouched.
        switch (eventReward.getBooster1Type()) {
            case EventUtils.BOOSTER_TYPE_HAMMER:
                booster1.setImageResource(R.drawable.hummer_booster);
                break;
            case EventUtils.BOOSTER_TYPE_SHIELD:
                booster1.setImageResource(R.drawable.shield_booster);
                break;
            case EventUtils.BOOSTER_TYPE_LIGHTNING:
                booster1.setImageResource(R.drawable.lightning_booster);
                break;
            case EventUtils.BOOSTER_TYPE_TIMER:
                booster1.setImageResource(R.drawable.timer_booster);
                break;
        }

        // Same mapping as the first slot, applied to the second booster.
        switch (eventReward.getBooster2Type()) {
            case EventUtils.BOOSTER_TYPE_HAMMER:
                booster2.setImageResource(R.drawable.hummer_booster);
                break;
            case EventUtils.BOOSTER_TYPE_SHIELD:
                booster2.setImageResource(R.drawable.shield_booster);
                break;
            case EventUtils.BOOSTER_TYPE_LIGHTNING:
                booster2.setImageResource(R.drawable.lightning_booster);
                break;
            case EventUtils.BOOSTER_TYPE_TIMER:
                booster2.setImageResource(R.drawable.timer_booster);
                break;
        }
    }

    @OnClick(R.id.closeBtn)
    void onCloseClick() {
        dismiss();
    }

    @OnClick(R.id.eventPlayBtn)
    void onPlayClick() {
        // Without a listener the dialog stays open, unlike the close button, which always
        // dismisses.
        if (listener != null) {
            listener.onPlayClick();
            // Dismissal follows the callback, so the listener runs while the dialog is still
            // showing.
            dismiss();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Nulling the listener prevents calls back into the owner after the dialog leaves the
        // window.
        listener = null;
        super.onDetachedFromWindow();
    }


    /**
     * Callback for the play button, invoked before the dialog dismisses itself.
     */
    public interface PlayClickListener {
        void onPlayClick();
    }
}
