/*
 * Non-cancelable dialog that offers to continue the game by watching an ad, with a countdown that
 * closes it when time runs out. Attaching to the window starts a runnable that redraws the
 * remaining time every 200 ms. Once the deadline passes, it reports a close to the listener and
 * dismisses. Tapping watch stops the countdown, tapping close reports and dismisses, and detaching
 * cancels the ticks and drops the listener.
 */
package com.jalsario.tower.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalsario.tower.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DialogContinue extends AppCompatDialog {
    @BindView(R.id.continueTimerText)
    TextView timerText;

    @BindView(R.id.loadingRoot)
    ViewGroup loadingRoot;

    @BindView(R.id.continueSkipAds)
    Button continueSkipAds;

    private long time;
    private ContinueDialogClickListener listener;
    private Handler updateHandler;
    private Runnable updateRunnable;

    public DialogContinue(Context context, DialogContinue.ContinueDialogClickListener listener) {
        super(context, R.style.AppTheme);
        setContentView(R.layout.dialog_continue);
        setCancelable(false);
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        updateHandler = new Handler();
        // The deadline is counted from construction, not from display, so any delay before showing
        // shortens the visible countdown.
        time = System.currentTimeMillis() + 6000;

        ButterKnife.bind(this);

        this.listener = listener;

        // Hidden from the start; nothing in this class makes it visible again.
        continueSkipAds.setVisibility(View.GONE);
    }

    public void showLoading() {
        loadingRoot.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingRoot.setVisibility(View.GONE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        updateRunnable = new Runnable() {
            DateFormat df = new SimpleDateFormat("mm:ss", Locale.getDefault());

            {
                // The remaining time is a duration, not a clock time, so no zone offset applies.
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            @Override
            public void run() {
                long remainingMillis = DialogContinue.this.time - System.currentTimeMillis();
                if (remainingMillis >= 0) {
                    // The remainder is formatted as a time after the epoch, so 4,300 ms left shows
                    // as 00:04.
                    timerText.setText(df.format(new Date(remainingMillis)));
                    updateHandler.postDelayed(this, 200);
                } else if (listener != null) {
                    listener.onCloseClick();
                    DialogContinue.this.dismiss();
                }
            }
        };

        updateHandler.post(updateRunnable);
    }

    @Override
    public void onDetachedFromWindow() {
        // Callbacks are removed before the listener is cleared, so no pending tick can run against
        // a detached dialog.
        updateHandler.removeCallbacks(updateRunnable);
        listener = null;
        super.onDetachedFromWindow();
    }

    @OnClick(R.id.continueWatchAdBtn)
    void onWatchAdsClick() {
        if (listener != null) {
            listener.onWatchClick();
        }
        // Stopping the ticks keeps the timeout from later firing onCloseClick; the dialog itself
        // stays open.
        updateHandler.removeCallbacks(updateRunnable);
        timerText.setText("00:00");
    }

    @OnClick(R.id.loadingRoot)
    void onLoadingClick() {
        // nothing here
    }

    @OnClick(R.id.continueCloseBtn)
    void onCloseClick() {
        if (listener != null) {
            listener.onCloseClick();
        }
        dismiss();
    }

    @OnClick(R.id.continueSkipAds)
    void onContinueDebugClick() {
        if (listener != null) {
            listener.onDebugContinueClick();
        }
        dismiss();
    }

    public interface ContinueDialogClickListener {
        void onWatchClick();

        void onCloseClick();

        void onDebugContinueClick();
    }
}
