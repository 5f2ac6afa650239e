/*
 * Offers to unlock the next game for coins in a dimmed dialog. The dialog shows the price and a
 * message built from the next game's name and unlock score. The unlock button checks the coin
 * balance in DataManager. With too few coins it shows a toast and stays open; otherwise it
 * subtracts the price, calls the caller's listener and closes.
 */
package com.jalsario.tower.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.model.Game;
import com.jalsario.tower.utils.DataManager;

public class DialogUnlockGame extends AppCompatDialog {

    private Game nextGame;

    @BindView(R.id.unlockPrice)
    TextView unlockPrice;

    @BindView(R.id.text)
    TextView text;

    private final View.OnClickListener unlockListener;

    public DialogUnlockGame(Context context, Game currentGame, Game nextGame, View.OnClickListener
            unlockListener) {
        super(context, R.style.AppTheme);
        this.nextGame = nextGame;
        setContentView(R.layout.dialog_unlock_game);
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ButterKnife.bind(this);
        this.unlockListener = unlockListener;
        unlockPrice.setText(String.valueOf(nextGame.getUnlockPrice()));

        text.setText(App.get().getResources().getString(R.string.game_locked_text, App.get().getString(nextGame.getName()), nextGame.getUnlockScore()));
    }

    @OnClick(R.id.unlockBtn)
    void onUnlockClick() {
        // Example: with 80 coins and a price of 100, the toast shows and nothing changes. With
        // exactly 100 coins the unlock goes ahead and the balance drops to 0.
        if (DataManager.get().getCoins() < nextGame.getUnlockPrice()) {
            Toast.makeText(App.get(), R.string.not_enough_coins_to_unlock_game, Toast.LENGTH_SHORT).show();
        } else {
            DataManager.get().addCoins(-nextGame.getUnlockPrice());
            // The listener receives null as its view, so it must not rely on that argument.
            unlockListener.onClick(null);
            this.dismiss();
        }
    }

    @OnClick(R.id.unlockOkBtn)
    void onOkClick() {
        this.dismiss();
    }

}
