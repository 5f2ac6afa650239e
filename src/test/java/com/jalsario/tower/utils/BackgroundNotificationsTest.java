/*
 * Tests SoundUtils' music and sound switches, what MainActivity does when it goes to the
 * background, and how NotificationReceiver turns alarms into notifications, all under Robolectric.
 * The private helpers read SoundUtils' static players by reflection and list the alarms in the
 * shadow AlarmManager by the NOTIFICATION_ID extra of each alarm's PendingIntent. They also call
 * NotificationReceiver.onReceive directly and fetch the notification posted under the same id.
 * setUp takes the Robolectric application and calls TestSupport.newProcess() before every test, so
 * the tests below assume they start from that call.
 */
package com.jalsario.tower.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.jalsario.tower.MainActivity;
import com.jalsario.tower.R;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.activity.MenuActivity;
import com.jalsario.tower.receiver.NotificationReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Music and sounds, the app going to the background, and the notifications its alarms bring. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundNotificationsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.newProcess();
    }

    /**
     * Reads SoundUtils' private static "mediaPlayer" by reflection; the tests treat null as "no
     * music is playing". If the field is renamed, getDeclaredField throws NoSuchFieldException.
     */
    private static MediaPlayer music() throws Exception {
        Field f = SoundUtils.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(null);
    }

    /**
     * Keys each scheduled alarm by the NOTIFICATION_ID extra of its saved intent, with -1 when the
     * extra is absent. When two alarms carry the same id, HashMap.put keeps the one listed last.
     */
    private Map<Integer, ScheduledAlarm> alarmsById() {
        Map<Integer, ScheduledAlarm> byId = new HashMap<>();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            byId.put(intent.getIntExtra(NotificationReceiver.NOTIFICATION_ID, -1), alarm);
        }
        return byId;
    }

    /**
     * setup() runs the activity through create, start and resume. The 100 ms sleep is real wall
     * time, so the played time added on stop is at least 100. pause().stop() is what the tests
     * count as going to the background, and the controller is returned so a test can bring the
     * screen back with restart().
     */
    private ActivityController<MainActivity> toBackground() throws InterruptedException {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(100);
        screen.pause().stop();
        return screen;
    }

    /**
     * Calls onReceive directly rather than firing an alarm, with UNLOCKED_GAME_ID set to the T-Rex
     * game for every id. The shadow NotificationManager returns null when nothing was posted under
     * that id, and the tests use that null as "no notification".
     */
    private Notification receive(int id) {
        new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class)
                .putExtra(NotificationReceiver.NOTIFICATION_ID, id)
                .putExtra(NotificationReceiver.UNLOCKED_GAME_ID, DataManager.GAME_ID_T_REX));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void musicPlaysOnResumeAlternatesAndStopsInTheBackground() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MediaPlayer first = music();
        // The player is expected to be playing right after setup, with the first background track
        // as its source.
        assertTrue(first.isPlaying());
        assertEquals(R.raw.tower_background, shadowOf(first).getSourceResId());

        TestSupport.idle(1_100); // the track ends
        assertEquals(R.raw.tower_background_2, shadowOf(music()).getSourceResId());
        assertTrue(music().isPlaying());

        // Stopping the screen must drop the player, not just pause it, because music() is then
        // expected to read null.
        screen.pause().stop();
        assertNull(music());
    }

    @Test
    public void musicAndSoundFollowTheSwitches() throws Exception {
        // Music is turned off before the activity exists, so no player is created. Turning it back
        // on must create one and start it without the activity being recreated.
        SoundUtils.setMusicEnabled(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(music());
        SoundUtils.setMusicEnabled(true);
        assertTrue(music().isPlaying());

        // Sound is off here, so the LIGHTNING request must never reach the SoundPool.
        // NEW_TOP_SCORE, requested after sound is back on, is expected to play R.raw.windialog.
        SoundUtils.setSoundEnabled(false);
        SoundUtils.playSound(SoundUtils.GameSounds.LIGHTNING);
        SoundUtils.setSoundEnabled(true);
        SoundUtils.playSound(SoundUtils.GameSounds.NEW_TOP_SCORE);
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.windialog));
        assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.lightning));
    }

    @Test
    public void theRunLoopStopsAfterTheSoundIsTurnedOff() throws Exception {
        SoundUtils.playRunTrex();
        // stopRunTrex is called while sound is off and must still stop the loop; the replay below
        // depends on that.
        SoundUtils.setSoundEnabled(false);
        SoundUtils.stopRunTrex();
        SoundUtils.setSoundEnabled(true);
        // Clears the record of the first playRunTrex so that the check below can only be satisfied
        // by the replay.
        shadowOf(soundPool()).clearPlayed();
        SoundUtils.playRunTrex(); // a stopped loop starts again; one still playing would not
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.trex_run));
    }

    private static android.media.SoundPool soundPool() throws Exception {
        Field f = SoundUtils.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return (android.media.SoundPool) f.get(null);
    }

    @Test
    public void goingToTheBackgroundAddsPlayedTimeOnceAndSchedulesTheAlarms() throws Exception {
        // With 3 lives and a full count of 5 (see fullLivesScheduleNoLivesAlarm), two lives are
        // missing.
        Prefs.setEventLives(3);
        long lastLive = EventUtils.getLastEventLive();
        // Taken before the first background visit, so it is the lower bound for the return
        // reminder's base time.
        long now = System.currentTimeMillis();
        Prefs.setGameUnlockStartTime(DataManager.GAME_ID_T_REX, now);

        ActivityController<MainActivity> screen = toBackground();
        long firstSession = Prefs.getTodayPlayedTime();
        assertTrue(firstSession >= 100);
        // Taken before the restart, so the second visit cannot have lasted longer than the time
        // elapsed since this value.
        long back = System.currentTimeMillis();
        screen.restart().resume();
        Thread.sleep(100);
        screen.pause().stop();
        // the second visit adds its own length once, not twice and not the time since the process started
        long secondVisit = Prefs.getTodayPlayedTime() - firstSession;
        assertTrue(secondVisit >= 100 && secondVisit <= System.currentTimeMillis() - back);

        Map<Integer, ScheduledAlarm> alarms = alarmsById();
        // One day in milliseconds, 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        // remote_config_defaults: the return reminder after 2 days
        long returnAt = alarms.get(NotificationUtils.RETURN_NOTIFICATION_ID).getTriggerAtMs() - 2 * day;
        // Subtracting the two days must give a base time that lies between the start of the test
        // and now, so the reminder was timed from the clock at backgrounding. Both trips to the
        // background schedule it, and alarmsById keeps only one alarm per id.
        assertTrue(returnAt >= now && returnAt <= System.currentTimeMillis());
        // T-Rex, the first locked game with a timer: 2 hours from its start time
        assertEquals(now + 2 * 60 * 60 * 1000L, alarms.get(NotificationUtils.GAME_UNLOCKED_NOTIFICATION_ID).getTriggerAtMs());
        // two lives missing, 30 minutes each
        assertEquals(lastLive + 60 * 60 * 1000L, alarms.get(NotificationUtils.EVENT_LIVES_RESTORED_NOTIFICATION_ID).getTriggerAtMs());
        // Only the existence of the event start alarm is checked here; its day and hour are
        // covered by eventStartAlarmFollowsTheDaySequence.
        assertNotNull(alarms.get(NotificationUtils.EVENT_START_NOTIFICATION_ID));
    }

    @Test
    public void fullLivesScheduleNoLivesAlarm() throws Exception {
        // With 5 lives nothing is missing, so no lives-restored alarm may be scheduled.
        Prefs.setEventLives(5);
        toBackground();
        assertFalse(alarmsById().containsKey(NotificationUtils.EVENT_LIVES_RESTORED_NOTIFICATION_ID));
    }

    @Test
    public void eventStartAlarmFollowsTheDaySequence() {
        // Each row is {notification day, days ahead of today, hour}. For example, {4, 4, 12} means
        // that day 4 must schedule the alarm four calendar days from now at 12:00.
        int[][] dayOffsetHour = {{1, 1, 9}, {2, 1, 12}, {3, 1, 9}, {4, 4, 12}};
        for (int[] expected : dayOffsetHour) {
            Prefs.setEventNotificationDay(expected[0]);
            // Every call schedules the event start alarm again, and the map below holds only one
            // alarm for that id.
            NotificationUtils.scheduleEventStartNotification();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarmsById().get(NotificationUtils.EVENT_START_NOTIFICATION_ID).getTriggerAtMs());
            Calendar day = Calendar.getInstance();
            // Calendar.add rolls over into the next year, which is why YEAR is compared as well as
            // DAY_OF_YEAR.
            day.add(Calendar.DAY_OF_YEAR, expected[1]);
            assertEquals(day.get(Calendar.YEAR), at.get(Calendar.YEAR));
            assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
            assertEquals(expected[2], at.get(Calendar.HOUR_OF_DAY));
        }
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(
                alarmsById().get(NotificationUtils.EVENT_START_NOTIFICATION_ID).operation);
        // The day-4 alarm was cancelled just above, so a leftover alarm cannot satisfy the final
        // check; day 5 is expected to schedule nothing.
        Prefs.setEventNotificationDay(5);
        NotificationUtils.scheduleEventStartNotification();
        assertFalse(alarmsById().containsKey(NotificationUtils.EVENT_START_NOTIFICATION_ID));
    }

    @Test
    public void eachAlarmShowsItsNotificationThatOpensTheMenu() {
        // Each of these ids must post a notification whose tap intent targets MenuActivity.
        for (int id : new int[]{0, 100, 200, 300}) {
            Notification notification = receive(id);
            assertNotNull("notification " + id, notification);
            // The intent saved in the shadow of the content PendingIntent is the one a tap would
            // start.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MenuActivity.class.getName(), tap.getComponent().getClassName());
        }
    }

    @Test
    public void eventStartNotificationAdvancesTheDayAndSchedulesTheNext() {
        Prefs.setEventNotificationDay(1);
        // Receiving the event start notification on day 1 must move the stored day to 2 and
        // schedule the next event start alarm.
        receive(NotificationUtils.EVENT_START_NOTIFICATION_ID);
        assertEquals(2, Prefs.getEventNotificationDay());
        assertTrue(alarmsById().containsKey(NotificationUtils.EVENT_START_NOTIFICATION_ID));
    }

    @Test
    public void notificationsOffShowAndScheduleNothing() {
        // With notifications off, neither id may post anything, the stored day stays at 1, and no
        // alarm of any id is left scheduled.
        Prefs.setNotificationsEnabled(false);
        Prefs.setEventNotificationDay(1);
        assertNull(receive(NotificationUtils.EVENT_START_NOTIFICATION_ID));
        assertNull(receive(NotificationUtils.RETURN_NOTIFICATION_ID));
        assertEquals(1, Prefs.getEventNotificationDay());
        assertTrue(alarmsById().isEmpty());
    }
}
