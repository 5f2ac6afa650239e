/*
 * Shows a five-star rating prompt that back presses and outside taps cannot cancel, and reports
 * the choice to a RateUsListener. Each star carries its 1-based position as its tag. Tapping a
 * star selects it and every star before it, then after a short delay passes the count to the
 * listener and closes the dialog. The close button appears with a scale animation after three
 * seconds and reports a count of 0.
 */
package com.jalsario.tower.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.florent37.viewanimator.ViewAnimator;
import com.jalsario.tower.R;

import java.util.List;

public class DialogRateUs extends AppCompatDialog {

    @BindView(R.id.background)
    ImageView background;

    @BindViews({R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5})
    List<ImageView> stars;

    private int starCount;

    private final RateUsListener listener;

    public DialogRateUs(Context context, RateUsListener listener) {
        super(context, R.style.AppTheme);
        setContentView(R.layout.dialog_rate_us);
        ButterKnife.bind(this);
        setCancelable(false);

        this.listener = listener;

        for (int i = 0; i < stars.size(); i++) {
            ImageView star = stars.get(i);
            // Tags run 1 to 5 in list order, and onStarClick compares against them to decide which
            // stars are selected.
            star.setTag(i + 1);
        }

        background.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimator.animate(findViewById(R.id.rateCloseBtn)).duration(500).scale(0f, 1f)
                        .start();
            }
        }, 3000);
    }

    @OnClick({R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5})
    void onStarClick(View starView) {

        // Example: tapping star3 gives starCount 3, so the stars tagged 1 to 3 are selected and 4
        // and 5 are cleared.
        starCount = (int) starView.getTag();
        for (ImageView iv : stars) {
            iv.setSelected((Integer) iv.getTag() <= starCount);
        }

        // The 500 ms wait lets the selection show before the listener runs. A dialog already
        // closed by an earlier tap or the close button has called it, so it is not called again.
        background.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isShowing()) {
                    return;
                }
                handleStarClick(starCount);
                DialogRateUs.this.dismiss();
            }
        }, 500);
    }

    private void handleStarClick(int count) {
        if (listener != null) {
            // Example: 4 or 5 stars call onYesClick with the count, while 0 to 3 call onNoClick. A
            // null listener skips both.
            if (count > 3) {
                listener.onYesClick(count);
            } else {
                listener.onNoClick();
            }
        }
        background.postDelayed(this::dismiss, 200);
    }

    @OnClick(R.id.rateCloseBtn)
    void onCloseClick() {
        handleStarClick(0);
        dismiss();
    }

    public interface RateUsListener {
        void onYesClick(int starCount);

        void onNoClick();
    }
}
