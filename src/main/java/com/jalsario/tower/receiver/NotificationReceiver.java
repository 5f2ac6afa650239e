/*
 * Turns scheduled notification broadcasts into posted notifications. The intent's id extra picks
 * which notification NotificationUtils builds, and the same id is passed to the
 * NotificationManager. Nothing is done while notifications are disabled in Prefs. The
 * game-unlocked and event-start branches schedule their next notification after building the
 * current one, and an id matching no branch leaves the notification null so nothing is posted.
 */
package com.jalsario.tower.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalsario.tower.model.Game;
import com.jalsario.tower.utils.AnalyticsHelper;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.NotificationUtils;
import com.jalsario.tower.utils.Prefs;

public class NotificationReceiver extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification_id";
    public static String UNLOCKED_GAME_ID = "unlocked_game_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        // This check comes first, so when notifications are off, no analytics event is logged and
        // this broadcast schedules no follow-up notification.
        if (!Prefs.isNotificationsEnabled()) {
            return;
        }

        // Because the id is reused for notify, a later notification of the same kind replaces the
        // one already shown.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        Notification noti = null;
        if (id == NotificationUtils.RETURN_NOTIFICATION_ID) {
            AnalyticsHelper.logEvent(AnalyticsHelper.Event.ReturnNotificationShown);
            noti = NotificationUtils.getReturnNotification();
        } else if (id == NotificationUtils.GAME_UNLOCKED_NOTIFICATION_ID) {
            int gameId = intent.getIntExtra(UNLOCKED_GAME_ID, -1);
            // A missing game id or an unknown game returns early, before the follow-up unlock
            // notification is scheduled.
            if (gameId == -1) {
                return;
            }
            Game game = DataManager.get().getGameById(gameId);
            if (game == null) {
                return;
            }
            noti = NotificationUtils.getUnlockedGameNotification(game);
            NotificationUtils.scheduleGameUnlockedNotification();
        } else if (id == NotificationUtils.EVENT_START_NOTIFICATION_ID) {
            AnalyticsHelper.logEvent(AnalyticsHelper.Event.EventStartNotificationShown);
            noti = NotificationUtils.getEventStartNotification();
            // The stored event day is advanced before the next event-start notification is
            // scheduled.
            Prefs.setEventNotificationDay(Prefs.getEventNotificationDay() + 1);
            NotificationUtils.scheduleEventStartNotification();
        } else if (id == NotificationUtils.EVENT_LIVES_RESTORED_NOTIFICATION_ID) {
            AnalyticsHelper.logEvent(AnalyticsHelper.Event.EventLivesRestoredNotificationShown);
            noti = NotificationUtils.getEventLivesRestoredNotification();
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Covers both a null system service and an id that matched no branch.
        if (notificationManager != null && noti != null) {
            notificationManager.notify(id, noti);
        }
    }
}
