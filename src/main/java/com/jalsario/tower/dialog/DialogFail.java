/*
 * Shows the result of a lost game: the coins and score earned, plus the name and price of the next
 * game when that game is still locked. The caller passes the game id, the earned values and a
 * FailClickListener. Restart notifies the listener and then dismisses. The map button only
 * notifies the listener, so closing the dialog in that case is up to the listener.
 */
package com.jalsario.tower.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.activity.BaseGameActivity;
import com.jalsario.tower.model.Game;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.Prefs;

public class DialogFail extends AppCompatDialog {

    @BindView(R.id.failNextGameGroup)
    Group failNextGameGroup;
    @BindView(R.id.failCoinsEarned)
    TextView coinsEarnedText;
    @BindView(R.id.failScoreEarned)
    TextView scoreEarnedText;
    @BindView(R.id.failNextGameName)
    TextView failNextGameName;
    @BindView(R.id.failNextGamePrice)
    TextView failNextGamePrice;

    /**
     * Must be non-null, because both click handlers call it without a check.
     */
    private FailClickListener listener;

    public DialogFail(Context context, int gameId, int coins, int score, FailClickListener listener) {
        super(context, R.style.AppTheme);
        this.listener = listener;
        setContentView(R.layout.dialog_fail);
        setCancelable(false);

        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Binding must come before the texts and group visibility below are set.
        ButterKnife.bind(this);

        coinsEarnedText.setText(String.valueOf(coins));
        scoreEarnedText.setText(String.valueOf(score));

        // The next-game group is visible only when three checks pass: the next game is not
        // unlocked, its id is non-negative, and DataManager finds it. Otherwise it is GONE. Note
        // that Prefs.isGameUnlocked runs before the non-negative check, so it can receive a
        // negative id.
        int nextGameId = BaseGameActivity.getNextGameId(gameId);
        if (!Prefs.isGameUnlocked(nextGameId)) {
            if (nextGameId >= 0) {
                Game game = DataManager.get().getGameById(nextGameId);
                if (game != null) {
                    failNextGameGroup.setVisibility(View.VISIBLE);
                    // game.getName() is a string resource id, which is resolved and then inserted
                    // into the fail_next_game_name format.
                    failNextGameName.setText(App.get().getString(R.string.fail_next_game_name,
                            App.get().getString(game.getName())));
                    // The price shown is the unlock score, inserted into the fail_next_game_price
                    // format.
                    failNextGamePrice.setText(App.get().getString(R.string.fail_next_game_price, game.getUnlockScore()));
                } else {
                    failNextGameGroup.setVisibility(View.GONE);
                }
            } else {
                failNextGameGroup.setVisibility(View.GONE);
            }
        } else {
            failNextGameGroup.setVisibility(View.GONE);
        }
    }

    @OnClick({R.id.failRestartBtn})
    void onRestartClick() {
        listener.onRestartClick();
        // The listener is called before dismissal, so it runs while the dialog is still showing.
        dismiss();
    }

    @OnClick(R.id.failMapBtn)
    void onHomeClick() {
        // The dialog is not dismissed here. It stays open unless the listener closes it or the
        // activity ends.
        listener.onHomeClick();
    }

    public interface FailClickListener {
        void onRestartClick();

        void onHomeClick();
    }
}
