/*
 * Schedules and builds the game's local notifications, all on one channel. The four schedulers
 * each put a notification id into a broadcast Intent for NotificationReceiver. They wrap it in a
 * PendingIntent whose request code is that same id, then set a one-shot RTC_WAKEUP alarm through
 * AlarmManager. The getters build the Notification for each kind from a custom collapsed
 * RemoteViews layout, with a tap action that opens MenuActivity over its parent stack. Each
 * scheduler registers the channel before setting its alarm, because on API 26 and later a
 * notification on an unregistered channel is not shown.
 */
package com.jalsario.tower.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.activity.MenuActivity;
import com.jalsario.tower.model.Game;
import com.jalsario.tower.receiver.NotificationReceiver;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class NotificationUtils {
    /**
     * Must match between createNotificationChannel and every NotificationCompat.Builder, or
     * notifications land on a channel that does not exist.
     */
    private static final String GAME_CHANNEL_ID = "tower_channel";
    /**
     * Extra key that carries the notification id into the MenuActivity intent, so the menu can
     * tell which notification was tapped.
     */
    public static final String KEY_NOTIFICATION_ID = "notification_key_id";
    public static final String FROM_SPLASH = "from_splash";
    /**
     * These ids double as PendingIntent request codes. Rescheduling a kind yields an equal
     * PendingIntent, so AlarmManager.set replaces the earlier alarm instead of adding a second
     * one.
     */
    public static final int RETURN_NOTIFICATION_ID = 0;
    public static final int GAME_UNLOCKED_NOTIFICATION_ID = 100;
    public static final int EVENT_START_NOTIFICATION_ID = 200;
    public static final int EVENT_LIVES_RESTORED_NOTIFICATION_ID = 300;

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private NotificationUtils() {}

    /**
     * Each scheduler is independent. Calling this again re-arms every alarm, and any alarm whose
     * kind is scheduled again is replaced.
     */
    public static void scheduleNotifications() {
        scheduleReturnNotification();
        scheduleGameUnlockedNotification();
        scheduleEventStartNotification();
        scheduleEventLivesRestored();
    }

    private static void scheduleEventLivesRestored() {
        // Nothing is scheduled while the event lives are already at or above the default count.
        if (Prefs.getEventLives() >= EventUtils.DEFAULT_EVENT_LIVES) {
            return;
        }
        createNotificationChannel();

        Intent notificationIntent = new Intent(App.get(), NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, EVENT_LIVES_RESTORED_NOTIFICATION_ID);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(App.get(), EVENT_LIVES_RESTORED_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Restoration is timed from this stored last-life time, not from the current time.
        long scheduleTime = EventUtils.getLastEventLive();
        // each missing life takes 30 minutes to restore
        int timeInterval = (EventUtils.DEFAULT_EVENT_LIVES - Prefs.getEventLives()) * 30 * 60 * 1000;
        AlarmManager alarmManager = (AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Worked example: with two lives missing, the interval is 2 * 30 * 60 * 1000 =
            // 3,600,000 ms, so the alarm fires one hour after the stored time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleTime + timeInterval, pendingIntent);
        }
    }

    public static void scheduleEventStartNotification() {
        createNotificationChannel();

        Intent notificationIntent = new Intent(App.get(), NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, EVENT_START_NOTIFICATION_ID);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(App.get(), EVENT_START_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The stored day picks the firing time. The calendar starts at now and moves one day
        // ahead, and only HOUR_OF_DAY is set, so minutes and seconds stay as they are now. At
        // 14:37 on day 2 the alarm is tomorrow at 12:37; day 4 moves three more days ahead, to
        // 12:37 four days from now.
        int day = Prefs.getEventNotificationDay();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        switch (day) {
            case 1: calendar.set(Calendar.HOUR_OF_DAY, 9); break;
            case 2: calendar.set(Calendar.HOUR_OF_DAY, 12); break;
            case 3: calendar.set(Calendar.HOUR_OF_DAY, 9); break;
            case 4: calendar.add(Calendar.DAY_OF_YEAR, 3); calendar.set(Calendar.HOUR_OF_DAY, 12); break;
            // Any day outside 1 to 4 returns without an alarm, although the channel has already
            // been created.
            default: return;
        }

        AlarmManager alarmManager = (AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    public static void scheduleReturnNotification() {
        createNotificationChannel();

        Intent notificationIntent = new Intent(App.get(), NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, RETURN_NOTIFICATION_ID);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(App.get(), RETURN_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        // Remote config supplies the delay in days, and zero turns this notification off.
        int notificationIntervalDays = RemoteConfig.get().getReturnNotificationInterval();
        if (notificationIntervalDays == 0) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The long cast comes before the multiplications. Thirty days is 2,592,000,000 ms,
            // which would overflow int arithmetic.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (long) notificationIntervalDays * 24 * 60 * 60 * 1000, pendingIntent);
        }
    }

    public static void scheduleGameUnlockedNotification() {
        createNotificationChannel();

        // A null game list schedules nothing.
        List<Game> games = DataManager.get().getGames();
        if (games == null) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // Picks the first game in list order that is still locked, has a positive timer, and
        // unlocks in the future. Only one alarm is set before the break, because every game shares
        // request code 100 and a later one would replace it.
        for (Game game : games) {
            if (Prefs.isGameUnlocked(game.getId())) {
                continue;
            }
            if (game.getUnlockTimerHours() <= 0) {
                continue;
            }

            // 60L makes the product long. A 24-hour timer adds 86,400,000 ms to the stored start
            // time for that game.
            long scheduleTime = game.getUnlockTimerHours() * 60L * 60 * 1000 + Prefs.getGameUnlockStartTime(game.getId());
            // Games whose unlock time has already passed get no alarm.
            if (scheduleTime <= System.currentTimeMillis()) {
                continue;
            }

            Intent notificationIntent = new Intent(App.get(), NotificationReceiver.class);
            notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, GAME_UNLOCKED_NOTIFICATION_ID);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the receiver sees this game id.
            notificationIntent.putExtra(NotificationReceiver.UNLOCKED_GAME_ID, game.getId());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(App.get(), GAME_UNLOCKED_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleTime, pendingIntent);
            break;
        }
    }

    /**
     * Builds the notification for the return reminder. Tapping it opens MenuActivity with its
     * parent activities stacked beneath, so Back leads up through them rather than out of the app.
     */
    public static Notification getReturnNotification() {
        Intent appIntent = new Intent(App.get(), MenuActivity.class);
        appIntent.putExtra(KEY_NOTIFICATION_ID, RETURN_NOTIFICATION_ID);
        appIntent.putExtra(FROM_SPLASH, false);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.get());
        stackBuilder.addParentStack(MenuActivity.class);
        stackBuilder.addNextIntent(appIntent);
        // The request code equals the notification id, which keeps each kind's content
        // PendingIntent separate from the others.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(RETURN_NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews collapsedView = new RemoteViews(App.get().getPackageName(),
                R.layout.view_collapsed_return_notification);
        collapsedView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
        collapsedView.setTextViewText(R.id.title, App.get().getString(R.string.app_name));
        collapsedView.setTextViewText(R.id.subtitle, App.get().getString(R.string.return_notification_subtitle));

        // Auto-cancel removes the notification once it is tapped.
        return new NotificationCompat.Builder(App.get(), GAME_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setColorized(true)
            .setCustomContentView(collapsedView)
            .build();
    }

    /**
     * Below API 26 there are no channels, so nothing is registered. Registering the same id again
     * on later calls does not create a second channel.
     */
    private static void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        CharSequence name = App.get().getString(R.string.app_name);
        String description = App.get().getString(R.string.channel_description);
        NotificationChannel channel = new NotificationChannel(GAME_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        NotificationManager notificationManager = App.get().getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Rebuilds a PendingIntent that matches the scheduled one by component and request code, so
     * AlarmManager.cancel drops the pending alarm. It does not remove a notification that is
     * already shown.
     */
    public static void cancelNotification(Notification notification, int notificationId) {
        Intent notificationIntent = new Intent(App.get(), NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, notificationId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(App.get(), notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Unlike the other builders, the tap intent carries no KEY_NOTIFICATION_ID. The game name is a
     * string resource id, resolved and then formatted into the subtitle.
     */
    public static Notification getUnlockedGameNotification(Game unlockedGame) {
        Intent appIntent = new Intent(App.get(), MenuActivity.class);
        appIntent.putExtra(FROM_SPLASH, false);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.get());
        stackBuilder.addParentStack(MenuActivity.class);
        stackBuilder.addNextIntent(appIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(GAME_UNLOCKED_NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);

        // Reuses the return notification's collapsed layout.
        RemoteViews collapsedView = new RemoteViews(App.get().getPackageName(),
                R.layout.view_collapsed_return_notification);
        collapsedView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
        collapsedView.setTextViewText(R.id.title, App.get().getString(R.string.app_name));
        collapsedView.setTextViewText(R.id.subtitle, App.get().getString(R.string.unlocked_game_notification_subtitle, App.get().getString(unlockedGame.getName())));

        return new NotificationCompat.Builder(App.get(), GAME_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setColorized(true)
                .setCustomContentView(collapsedView)
                .build();
    }

    public static Notification getEventStartNotification() {
        // The message follows the same stored day that chose the alarm time.
        String[] messages = App.get().getResources().getStringArray(R.array.event_notification_messages);
        int messageId = Prefs.getEventNotificationDay();

        Intent appIntent = new Intent(App.get(), MenuActivity.class);
        appIntent.putExtra(KEY_NOTIFICATION_ID, EVENT_START_NOTIFICATION_ID);
        appIntent.putExtra(FROM_SPLASH, false);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.get());
        stackBuilder.addParentStack(MenuActivity.class);
        stackBuilder.addNextIntent(appIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(EVENT_START_NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews collapsedView = new RemoteViews(App.get().getPackageName(),
                R.layout.view_collapsed_event_start_notification);
        collapsedView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
        collapsedView.setTextViewText(R.id.title, App.get().getString(R.string.app_name));
        // The modulo keeps the index in range for a non-negative day. Day 4 with three messages
        // shows index 1.
        collapsedView.setTextViewText(R.id.subtitle, messages[messageId % messages.length]);

        return new NotificationCompat.Builder(App.get(), GAME_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setColorized(true)
                .setCustomContentView(collapsedView)
                .build();
    }

    public static Notification getEventLivesRestoredNotification() {
        String[] messages = App.get().getResources().getStringArray(R.array.event_lives_restored_notification_messages);
        // Picks a random message on each build. nextInt already stays below the length, so an
        // empty array makes it throw.
        int messageId = new Random(System.currentTimeMillis()).nextInt(messages.length);

        Intent appIntent = new Intent(App.get(), MenuActivity.class);
        appIntent.putExtra(KEY_NOTIFICATION_ID, EVENT_LIVES_RESTORED_NOTIFICATION_ID);
        appIntent.putExtra(FROM_SPLASH, false);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.get());
        stackBuilder.addParentStack(MenuActivity.class);
        stackBuilder.addNextIntent(appIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(EVENT_LIVES_RESTORED_NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);

        // Reuses the event-start collapsed layout for this notification.
        RemoteViews collapsedView = new RemoteViews(App.get().getPackageName(),
                R.layout.view_collapsed_event_start_notification);
        collapsedView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
        collapsedView.setTextViewText(R.id.title, App.get().getString(R.string.app_name));
        collapsedView.setTextViewText(R.id.subtitle, messages[messageId % messages.length]);

        return new NotificationCompat.Builder(App.get(), GAME_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setColorized(true)
                .setCustomContentView(collapsedView)
                .build();
    }
}
