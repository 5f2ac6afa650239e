/*
 * Shows the current event reward and credits it when the player collects it. The reward is a coin
 * count plus two booster slots, each with a type and a count. The constructor reads the reward
 * from EventUtils once, keeps it in eventReward, and fills in the texts and icons from it.
 * onCollectClick uses that same stored object, so the amounts added through DataManager are the
 * ones that were shown. It then dismisses the non-cancelable dialog.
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

import com.jalsario.tower.R;
import com.jalsario.tower.model.EventReward;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.EventUtils;

public class DialogEventReward extends AppCompatDialog {
    @BindView(R.id.coinsCount)
    TextView coinsCount;
    @BindView(R.id.eventBooster1)
    ImageView booster1;
    @BindView(R.id.eventBooster2)
    ImageView booster2;
    @BindView(R.id.eventBoosterCounter1)
    TextView eventBoosterCounter1;
    @BindView(R.id.eventBoosterCounter2)
    TextView eventBoosterCounter2;

    /**
     * Read once in the constructor and reused by onCollectClick, so a later change in EventUtils
     * does not change what gets credited.
     */
    private final EventReward eventReward;

    public DialogEventReward(Context context) {
        super(context, R.style.AppTheme);
        setCancelable(false);
        setContentView(R.layout.dialog_event_reward);

        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Binding must come before the setText and setImageResource calls below, or the fields
        // would still be null.
        ButterKnife.bind(this);

        eventReward = EventUtils.getEventReward();

        coinsCount.setText(String.valueOf(eventReward.getCoinsCount()));
        eventBoosterCounter1.setText(String.valueOf(eventReward.getBooster1Count()));
        eventBoosterCounter2.setText(String.valueOf(eventReward.getBooster2Count()));

        // Maps the first slot's type constant to its icon. A type that matches none of the four
        // cases sets no image, and the ImageView keeps whatever the layout gave it.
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

        // Same mapping for the second slot, which is handled independently, so both slots may show
        // the same booster.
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

    @OnClick(R.id.collectBtn)
    void onCollectClick() {
        // Coins are always added. Boosters are added per slot according to their type, and a slot
        // with an unknown type adds nothing.
        DataManager.get().addCoins(eventReward.getCoinsCount());
        // If both slots hold the same type, the matching add method is called twice. For example,
        // hammers 2 and 3 give addHammers(2) and then addHammers(3).
        switch (eventReward.getBooster1Type()) {

            case EventUtils.BOOSTER_TYPE_HAMMER:
                DataManager.get().addHammers(eventReward.getBooster1Count());
                break;
            case EventUtils.BOOSTER_TYPE_SHIELD:
                DataManager.get().addShields(eventReward.getBooster1Count());
                break;
            case EventUtils.BOOSTER_TYPE_LIGHTNING:
                DataManager.get().addLightnings(eventReward.getBooster1Count());
                break;
            case EventUtils.BOOSTER_TYPE_TIMER:
                DataManager.get().addTimers(eventReward.getBooster1Count());
        }

        switch (eventReward.getBooster2Type()) {

            case EventUtils.BOOSTER_TYPE_HAMMER:
                DataManager.get().addHammers(eventReward.getBooster2Count());
                break;
            case EventUtils.BOOSTER_TYPE_SHIELD:
                DataManager.get().addShields(eventReward.getBooster2Count());
                break;
            case EventUtils.BOOSTER_TYPE_LIGHTNING:
                DataManager.get().addLightnings(eventReward.getBooster2Count());
                break;
            case EventUtils.BOOSTER_TYPE_TIMER:
                DataManager.get().addTimers(eventReward.getBooster2Count());
        }
        // Dismissal happens only after both slots are credited, and nothing else closes this
        // dialog because it is not cancelable.
        dismiss();
    }
}
