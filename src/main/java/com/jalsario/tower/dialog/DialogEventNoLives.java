/*
 * Shows a non-cancelable, dimmed dialog with a countdown that ends half an hour after the last
 * event life time reported by EventUtils. The constructor inflates the layout, binds the views and
 * then starts the timer. A Handler re-posts one runnable, which redraws minutes and seconds once
 * per second. Detaching from the window removes that runnable, and the map button only dismisses
 * the dialog.
 */
package com.jalsario.tower.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.utils.EventUtils;

import java.util.concurrent.TimeUnit;

public class DialogEventNoLives extends AppCompatDialog {

    @BindView(R.id.timerText)
    TextView timerText;

    /**
     * The no-argument Handler uses the Looper of the thread that builds the dialog, so the
     * runnable that writes to timerText runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable updateRunnable;

    public DialogEventNoLives(Context context) {
        super(context, R.style.AppTheme);
        setContentView(R.layout.dialog_event_no_lives);
        setCancelable(false);

        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Binding has to come after setContentView so the views exist. It also has to come before
        // startTimer, because the runnable writes to timerText.
        ButterKnife.bind(this);

        startTimer();
    }

    @Override
    public void onDetachedFromWindow() {
        stopTimer();
        super.onDetachedFromWindow();
    }

    private void startTimer() {
        // The deadline is the last event life time plus 1,800,000 ms. If that moment has already
        // passed, no runnable is posted and timerText keeps its layout text.
        long deadline = EventUtils.getLastEventLive() + DateUtils.HOUR_IN_MILLIS / 2;
        long time = deadline - System.currentTimeMillis();
        if (time > 0) {
            final String format = App.get().getString(R.string.live_timer);
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    long time = deadline - System.currentTimeMillis();
                    if (time > 0) {
                        // Example: 754,000 ms left gives toMinutes 12 and toSeconds 754 % 60 = 34,
                        // so the format string receives 12 and 34.
                        timerText.setText(String.format(format,
                                TimeUnit.MILLISECONDS.toMinutes(time) % 60,
                                TimeUnit.MILLISECONDS.toSeconds(time) % 60));
                        handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    } else {
                        handler.postDelayed(updateRunnable, DateUtils.SECOND_IN_MILLIS / 10);
                    }
                }
            };
            handler.post(updateRunnable);
        }
    }

    private void stopTimer() {
        // Removing the pending post stops the runnable from re-posting itself and touching views
        // after the dialog leaves the window.
        handler.removeCallbacks(updateRunnable);
        updateRunnable = null;
    }

    @OnClick(R.id.mapBtn)
    void onMapClick() {
        dismiss();
    }
}
