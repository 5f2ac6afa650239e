/*
 * Wraps the number game view in a frame layout and, for each cell the view asks to animate, sprays
 * white square confetti upward from that cell. The bitmap, generator and fade curve are built once
 * in init and shared by every burst. The remaining methods, including pause and resume, forward to
 * the view.
 */
package com.jalsario.dropthenumber;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.Utils;

public class DropTheNumberGameViewContainer extends FrameLayout {
    private DropTheNumberGameView dropTheNumberGameView;

    private boolean showTutorial;
    private int extraRows;

    /**
     * The fields must be set before init passes them to the view; the XML constructors leave them
     * at false and 0.
     */
    public DropTheNumberGameViewContainer(Context context, boolean showTutorial, int extraRows) {
        super(context);
        this.showTutorial = showTutorial;
        this.extraRows = extraRows;
        init();
    }

    public DropTheNumberGameViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DropTheNumberGameViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        FrameLayout.LayoutParams lp = generateDefaultLayoutParams();

        dropTheNumberGameView = new DropTheNumberGameView(getContext(), showTutorial, extraRows);
        addView(dropTheNumberGameView, lp);

        // One white square sized by the size dimension; each confetto shows it at 0.33 to 1.0
        // scale with no start angle.
        final Bitmap bitmap = Utils.createSquareBitmap(Color.WHITE, getResources().getDimensionPixelSize(R.dimen.size));
        ConfettoGenerator confettoGenerator = random -> new ResizedBitmapConfetto(bitmap, random.nextFloat() * 0.67f + 0.33f, 0);

        // Holds one third for the first third of life, then becomes (1 - fraction) / 2, which
        // gives 0.3333 at one third and 0 at the end.
        Interpolator interpolator = fraction -> {
            if (fraction < 0.3333) {
                return 0.3333f;
            } else {
                return (1 - fraction) / 2;
            }
        };

        dropTheNumberGameView.setAnimationListener(cell -> {
            // Velocities scale with cell width: an 80-pixel cell gives a mean upward speed of 96
            // and a sideways deviation of 40. Emitting for 200 ms at 150 per second gives about
            // thirty pieces, and no gravity is set.
            float size = cell.getRect().width();
            float velocity = 1.2f * size;
            ConfettiSource confettiSource = new ConfettiSource(
                    (int) cell.getRect().left,
                    (int) cell.getRect().top,
                    (int) cell.getRect().right,
                    (int) cell.getRect().bottom);
            new ConfettiManager(getContext(), confettoGenerator, confettiSource, this)
                    .setEmissionDuration(200)
                    .setEmissionRate(150f)
                    .enableFadeOut(interpolator)
                    .setVelocityX(0, 0.5f * size)
                    .setVelocityY(-velocity, 0.3f * (-velocity))
                    .setTTL(1000)
                    .animate();
        });
    }

    public void setDropTheNumberGameListener(DropTheNumberGameListener dropTheNumberGameListener) {
        dropTheNumberGameView.setDropTheNumberGameListener(dropTheNumberGameListener);
    }

    public boolean callAnimateHammer() {
        return dropTheNumberGameView.callAnimateHammer();
    }

    public void cancelHammer() {
        dropTheNumberGameView.cancelHammer();
    }

    public void onPause() {
        dropTheNumberGameView.onPause();
    }

    public void onResume() {
        dropTheNumberGameView.onResume();
    }

    public void continueGame() {
        dropTheNumberGameView.onContinueGame();
    }
}
