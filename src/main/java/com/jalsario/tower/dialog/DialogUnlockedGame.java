/*
 * Shows a dialog announcing a newly unlocked game with its map image; the OK button dismisses it
 * and does nothing else.
 */
package com.jalsario.tower.dialog;

import android.content.Context;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalsario.tower.R;
import com.jalsario.tower.model.Game;

public class DialogUnlockedGame extends AppCompatDialog {

    @BindView(R.id.unlockedImage)
    ImageView image;

    public DialogUnlockedGame(Context context, Game unlockedGame) {
        super(context, R.style.AppTheme);
        setContentView(R.layout.dialog_unlocked_game);
        ButterKnife.bind(this);
        // getMapImage must return a drawable resource id, since setImageResource loads the image
        // from resources.
        image.setImageResource(unlockedGame.getMapImage());
    }

    @OnClick(R.id.okBtn)
    void onOkClick() {
        this.dismiss();
    }

}
