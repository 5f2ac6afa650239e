/*
 * After each completed level, decides whether to show a rate-us dialog, keeping a completion
 * counter in the "app_rater" SharedPreferences file. On every path shown, the caller's listener is
 * called so it can continue. It gets a non-null View only from the dialog's yes callback, and null
 * otherwise.
 */
package com.jalsario.tower.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.jalsario.tower.dialog.DialogRateUs;

public class AppRater {

    private static final String APP_RATER = "app_rater";
    private static final String GAME_COUNTER = "game_counter";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final int SHOW_RATE_US_FIRST_TIME_TYPE_LAUNCH = 5;
    private static final int SHOW_RATE_US_INTERVAL = 20;

    public static void levelCompleted(final Context context, final View.OnClickListener listener) {
        SharedPreferences prefs = context.getSharedPreferences(
                APP_RATER, 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            listener.onClick(null);
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        // The counter is saved before deciding. Counts 5, 25, 45 and so on show the dialog. At
        // count 3, (3-5)%20 is -2 in Java, so nothing is shown.
        int gameCount = prefs.getInt(GAME_COUNTER, 0) + 1;
        editor.putInt(GAME_COUNTER, gameCount).apply();
        if (gameCount == SHOW_RATE_US_FIRST_TIME_TYPE_LAUNCH ||
                (gameCount - SHOW_RATE_US_FIRST_TIME_TYPE_LAUNCH) % SHOW_RATE_US_INTERVAL == 0) {
            showLevelRateDialog(context, prefs, listener);
        } else {
            listener.onClick(null);
        }
    }

    private static void showLevelRateDialog(final Context context, final SharedPreferences prefs, final View.OnClickListener listener) {
        final DialogRateUs dialogRate = new DialogRateUs(context, new DialogRateUs.RateUsListener() {
            @Override
            public void onYesClick(int stars) {
                listener.onClick(new View(context));
                // Only ratings above 3 stop future prompts. Lower ratings still open the store,
                // and the prompt returns at the next interval.
                if (prefs != null && stars > 3) {
                    prefs.edit().putBoolean("dontshowagain", true).apply();
                }
                // The market: URI is tried first, then the https store page. If neither can be
                // handled, nothing happens.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + context.getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                + context.getPackageName())));
                    } catch (ActivityNotFoundException anfe2) {
                    }
                }
            }

            @Override
            public void onNoClick() {
                listener.onClick(null);
            }
        });
        // The context must be an Activity or this cast throws. A finishing activity skips the
        // dialog and calls the listener directly, so the caller is never left waiting.
        if (!((Activity) context).isFinishing()) {
            dialogRate.show();
        } else {
            listener.onClick(null);
        }
    }
}
