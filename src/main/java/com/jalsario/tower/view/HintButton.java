/*
 * A compound view that lays an icon over a progress bar, inflated from the hint_button layout.
 * Each constructor leads into init, which binds the child views and then applies the optional XML
 * attributes for icon, bar drawable and start progress. onUsed drains the bar from 1000 to 0 at a
 * steady rate over the given timeout as a cooldown, and pause and resume act on that latest
 * animation.
 */
package com.jalsario.tower.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalsario.tower.R;

public class HintButton extends FrameLayout {

    @BindView(R.id.icon)
    ImageView icon;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    private ValueAnimator animator;

    public HintButton(Context context) {
        super(context);
        init(context, null);
    }

    public HintButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HintButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public HintButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Binding must come before the attribute steps below, because icon and progressBar stay
        // null until then.
        ButterKnife.bind(this, LayoutInflater.from(context).inflate(R.layout.hint_button, this));

        int imageResId = 0;
        int progressDrawableResId = 0;
        int progress = 0;

        // With null attrs, as from the one-argument constructor, the reads below give back their
        // defaults of 0.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.HintButton,
                0, 0);
        try {
            // attribute order: icon, progress drawable, progress
            imageResId = a.getResourceId(R.styleable.HintButton_hintIcon, 0);
            progressDrawableResId = a.getResourceId(R.styleable.HintButton_hintProgressDrawable, 0);
            progress = a.getInteger(R.styleable.HintButton_hintStartProgress, 0);
        } finally {
            // Recycling in finally returns the array even if a read throws.
            a.recycle();
        }

        // A 0 id means the attribute was absent, so the layout's own drawable is kept.
        if (imageResId != 0) {
            icon.setImageResource(imageResId);
        }
        if (progressDrawableResId != 0) {
            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, progressDrawableResId));
        }
        progressBar.setProgress(progress);
    }

    public int getProgress() {
        return progressBar.getProgress();
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void onUsed(long timeout) {
        // Progress falls linearly from 1000 to 0. For example, with a timeout of 3000 ms the bar
        // shows 500 after 1500 ms.
        animator = ValueAnimator.ofInt(1000, 0);
        animator.setDuration(timeout);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(valueAnimator -> {
            int value = (int) valueAnimator.getAnimatedValue();
            progressBar.setProgress(value);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Forcing 0 leaves the bar empty even if the last update frame stopped short of
                // it.
                progressBar.setProgress(0);
            }
        });
        animator.start();
    }

    public void pause() {
        // Animator.pause and resume exist only from KITKAT on. Below that, these calls do nothing
        // and the cooldown keeps running.
        if (animator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            animator.pause();
    }

    public void resume() {
        if (animator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            animator.resume();
    }
}
