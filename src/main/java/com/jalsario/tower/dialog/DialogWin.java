/*
 * Shows the win dialog with coins and score earned, and a teaser with the next game's name and
 * unlock price when that game is still locked. When the tutorial flag is set, a hand image loops
 * over the map button to point at it. The constructor sets the layout, binds the views and fills
 * in every text. Button clicks go to a WinClickListener and then dismiss the dialog. The looping
 * animation, created later from a posted runnable, is cancelled when the window detaches.
 */
package com.jalsario.tower.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.florent37.viewanimator.ViewAnimator;
import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.activity.BaseGameActivity;
import com.jalsario.tower.model.Game;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.Prefs;

public class DialogWin extends AppCompatDialog {
    @BindView(R.id.winCoinsEarned)
    TextView coinsEarnedText;
    @BindView(R.id.winScoreEarned)
    TextView scoreEarnedText;
    @BindView(R.id.failNextGameGroup)
    Group failNextGameGroup;
    @BindView(R.id.failNextGameName)
    TextView failNextGameName;
    @BindView(R.id.failNextGamePrice)
    TextView failNextGamePrice;
    @BindView(R.id.winTutorialHand)
    ImageView winTutorialHand;
    @BindView(R.id.winMapBtn)
    View winMapBtn;

    /**
     * Gets one callback per handled button press, always before the dialog dismisses itself.
     */
    private final WinClickListener listener;
    /**
     * Stays null unless showTutorial is set and the posted runnable has run; cleared again in
     * onDetachedFromWindow.
     */
    private ViewAnimator animator;

    private final boolean showTutorial;

    public DialogWin(Context context, int gameId, int coins, int scoreEarned, boolean showTutorial,  WinClickListener listener) {
        super(context, R.style.AppTheme);

        this.showTutorial = showTutorial;
        this.listener = listener;

        // Must come before ButterKnife.bind below, because binding looks up required views in the
        // window's decor view and would fail on an empty window.
        setContentView(R.layout.dialog_win);

        // Back press and outside taps do not close the dialog, so only the buttons can. In
        // tutorial mode restart is ignored, which leaves the map button as the only exit.
        setCancelable(false);
        getWindow().getAttributes().dimAmount = 0.6f;

        // The window background is transparent so only the layout's own drawables show. The game
        // behind is dimmed to 0.6 by FLAG_DIM_BEHIND.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ButterKnife.bind(this);

        coinsEarnedText.setText(String.valueOf(coins));
        scoreEarnedText.setText(String.valueOf(scoreEarned));

        // The teaser group is visible only when the next game is not unlocked, its id is
        // non-negative, and DataManager returns data for it. Every other branch hides the group.
        int nextGameId = BaseGameActivity.getNextGameId(gameId);
        if (!Prefs.isGameUnlocked(nextGameId)) {
            if (nextGameId >= 0) {
                Game nextGameData = DataManager.get().getGameById(nextGameId);
                if (nextGameData != null) {
                    failNextGameGroup.setVisibility(View.VISIBLE);
                    // getName returns a string resource id, so it is resolved first and then
                    // formatted into the template.
                    failNextGameName.setText(App.get().getString(R.string.fail_next_game_name, App.get().getString(nextGameData.getName())));
                    failNextGamePrice.setText(App.get().getString(R.string.fail_next_game_price, nextGameData.getUnlockScore()));
                } else {
                    failNextGameGroup.setVisibility(View.GONE);
                }
            } else {
                failNextGameGroup.setVisibility(View.GONE);
            }
        } else {
            failNextGameGroup.setVisibility(View.GONE);
        }

        if (showTutorial) {
            // The runnable is posted so it runs after layout. Before layout, getLocationInWindow
            // would not give the button's real position.
            winTutorialHand.post(new Runnable() {
                @Override
                public void run() {

                    // inJustDecodeBounds fills only outWidth and outHeight without decoding
                    // pixels. These bitmap sizes give the button and hand dimensions used for the
                    // path.
                    BitmapFactory.Options mapBtnOptions = new BitmapFactory.Options();
                    mapBtnOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(App.get().getResources(), R.drawable.map_bt, mapBtnOptions);

                    BitmapFactory.Options handOptions = new BitmapFactory.Options();
                    handOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(App.get().getResources(), R.drawable.hand, handOptions);

                    Path path = new Path();

                    int[] mapLocation = new int[2];
                    winMapBtn.getLocationInWindow(mapLocation);

                    // Hand moves from above the map button down onto it, centered horizontally
                    path.moveTo(mapLocation[0] + mapBtnOptions.outWidth / 2f - handOptions.outWidth / 2f,  mapLocation[1] - handOptions.outHeight);
                    // Example: button at (100, 500), 200x80, hand 60x60. Then x = 100 + 100 - 30 =
                    // 170 on both points, and the hand moves from y = 500 - 60 = 440 down to y =
                    // 500 + 20 - 60 = 460.
                    path.lineTo(mapLocation[0] + mapBtnOptions.outWidth / 2f - handOptions.outWidth / 2f,  mapLocation[1] + mapBtnOptions.outHeight/4f - handOptions.outHeight);

                    // REVERSE with INFINITE makes the hand slide down and back while fading in and
                    // out, without end until cancelled. The hand is made visible only once the
                    // animation starts.
                    animator = ViewAnimator.animate(winTutorialHand)
                            .duration(1000)
                            .onStart(() -> winTutorialHand.setVisibility(View.VISIBLE))
                            .path(path)
                            .alpha(0, 1)
                            .repeatMode(ValueAnimator.REVERSE)
                            .repeatCount(ValueAnimator.INFINITE)
                            .start();
                }
            });
        }


    }

    @OnClick(R.id.winMapBtn)
    void onMapClick() {
        // Passes the tutorial flag on so the receiver can tell the tutorial exit apart from a
        // normal one.
        listener.onHomeClick(showTutorial);
        dismiss();
    }

    @OnClick(R.id.winRestartBtn)
    void onRestartClick() {
        // In tutorial mode a restart tap does nothing and the dialog stays open.
        if (showTutorial) {
            return;
        }
        listener.onRestartClick();
        dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling stops the infinite animation on the detached hand view. The null check covers
        // non-tutorial dialogs and repeated detaches.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    public interface WinClickListener {
        void onHomeClick(boolean showTutorial);
        void onRestartClick();
    }


}
