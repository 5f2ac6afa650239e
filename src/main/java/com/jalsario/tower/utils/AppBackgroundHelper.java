/*
 * Tracks whether the app is in the foreground by counting resumed minus paused activities,
 * ignoring ad activities. When a stopped activity leaves that count at zero or below, the app is
 * treated as backgrounded: music stops, played time is saved to Prefs and notifications are
 * scheduled. The next resume restarts the play timer. init registers one shared instance, and get
 * returns null until init has run.
 */
package com.jalsario.tower.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.AdActivity;

public class AppBackgroundHelper implements Application.ActivityLifecycleCallbacks {

    private static AppBackgroundHelper instance;
    /**
     * When switching from activity A to B, A pauses (1→0), B resumes (0→1) and only then A stops,
     * so the count is 1 and no background work runs.
     */
    private int activitiesCount = 0;
    /**
     * Set when the helper is created and again when the app returns from the background. Played
     * time is measured from this moment.
     */
    private long startMillis;
    /**
     * Lets only the first resume after going to the background reset startMillis, rather than
     * every activity switch.
     */
    private boolean inBackground;

    private AppBackgroundHelper() {
        startMillis = System.currentTimeMillis();
        Prefs.setLastPlayedDate();
    }

    public static void init(Application application) {
        // Repeated calls do nothing, so the callbacks are registered only once.
        if (instance == null) {
            instance = new AppBackgroundHelper();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static AppBackgroundHelper get() {
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Ad screens are excluded, so showing an ad does not count as leaving the app and play
        // time keeps running.
        if (activity instanceof AdActivity) {
            return;
        }
        if (inBackground) {
            inBackground = false;
            startMillis = System.currentTimeMillis();
        }
        activitiesCount++;
        SoundUtils.playBackgroundMusic(0);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof AdActivity) {
            return;
        }
        activitiesCount--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof AdActivity) {
            return;
        }
        if (activitiesCount <= 0) {
            SoundUtils.stopBackgroundMusic();
            SoundUtils.stopRunTrex();
            // startMillis is not reset here. It is reset on the next resume, so each foreground
            // stretch is added once.
            Prefs.addTodayPlayedTime(System.currentTimeMillis() - startMillis);
            inBackground = true;
            NotificationUtils.scheduleNotifications();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public long getStartMillis() {
        return startMillis;
    }
}
