/*
 * Checks EventUtils against a clock the test controls: at() builds whole-minute local times and
 * setClock moves SystemClock's wall time, which the instrumented app code reads. The event's
 * stage, lives, reward and drawn game are kept in Prefs, so the tests set them through Prefs and
 * read them back there to see whether a new event window wiped them.
 */
package com.jalsario.tower.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.jalsario.tower.model.EventReward;
import com.jalsario.tower.model.EventTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The daily event's rules: its window and reset, the game draw, the reward and the task labels. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the app reads its clock from the test's SystemClock.
@Config(instrumentedPackages = "com.jalsario")
public class EventUtilsTest {

    /** Local time on a January 2026 day; the app's clock is moved there with setClock. */
    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the exact millisecond comparisons
        // below are possible.
        c.clear();
        c.set(2026, Calendar.JANUARY, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    private static void setClock(long millis) {
        SystemClock.setCurrentTimeMillis(millis);
    }

    @Test
    public void eventStartsAt7AndResetsOnlyAfter23Hours() {
        // At 12:00 on the 15th, the event that is running started at 7:00 that morning.
        setClock(at(15, 12, 0));
        assertEquals(at(15, 7, 0), EventUtils.getStartEventDate());
        Prefs.setEventStage(4);
        Prefs.setEventLives(2);
        // Rolls and stores a reward, so the later reset can be seen to empty it.
        EventUtils.getEventReward();
        int game = EventUtils.getEventGameId();

        // At 5:59 the next day the old event still runs (7:00 plus 23 hours is 6:00 on the 16th),
        // so stage, game and start time are kept.
        setClock(at(16, 5, 59));
        assertEquals(at(15, 7, 0), EventUtils.getStartEventDate());
        assertEquals(4, Prefs.getEventStage());
        assertEquals(game, EventUtils.getEventGameId());

        // Past 6:00 the old event is over; the new one starts at 7:00.
        setClock(at(16, 6, 1));
        assertEquals(at(16, 7, 0), EventUtils.getStartEventDate());
        // After the reset, stage, lives, reward and game are back to their defaults: 1,
        // DEFAULT_EVENT_LIVES, the empty string and -1.
        assertEquals(1, Prefs.getEventStage());
        assertEquals(EventUtils.DEFAULT_EVENT_LIVES, Prefs.getEventLives());
        assertEquals("", Prefs.getEventReward());
        assertEquals(-1, Prefs.getSavedEventGameId());
    }

    @Test
    public void eachDayDrawsAnotherGameUntilAllSevenHaveBeenPlayed() {
        Set<Integer> games = new HashSet<>();
        for (int day = 1; day <= 7; day++) {
            setClock(at(day, 12, 0));
            // Called before the game is read, as in the reset test, where this call is the one
            // that brings a new day's reset.
            EventUtils.getStartEventDate();
            int game = EventUtils.getEventGameId();
            // A second read on the same day must return the same game, not draw again.
            assertEquals(game, EventUtils.getEventGameId());
            games.add(game);
        }
        assertEquals(7, games.size());

        // On the 8th, after all seven games have been drawn once, the draw still picks from those
        // same seven games.
        setClock(at(8, 12, 0));
        EventUtils.getStartEventDate();
        assertTrue(games.contains(EventUtils.getEventGameId()));
    }

    @Test
    public void rewardIsRolledOnceAndReadBackFromItsStoredJson() {
        setClock(at(15, 12, 0));
        EventReward first = EventUtils.getEventReward();
        // The reward is stored as JSON text in Prefs, and that text must hold 150 coins.
        assertTrue(Prefs.getEventReward().contains("\"coinsCount\":150"));
        assertNotEquals(first.getBooster1Type(), first.getBooster2Type());
        assertTrue(first.getBooster1Count() >= 3 && first.getBooster1Count() <= 5);

        // Twenty further reads, each one minute later on the same day, must return the stored
        // reward and not roll a new one.
        for (int i = 0; i < 20; i++) {
            setClock(at(15, 12, 1 + i));
            EventReward again = EventUtils.getEventReward();
            assertEquals(first.getBooster1Type(), again.getBooster1Type());
            assertEquals(first.getBooster1Count(), again.getBooster1Count());
            assertEquals(first.getBooster2Type(), again.getBooster2Type());
            assertEquals(first.getBooster2Count(), again.getBooster2Count());
        }
    }

    @Test
    public void everyGameHasFiveTasksWhoseLabelsNameTheirGoals() {
        for (int id : DataManager.gameIds) {
            List<EventTask> tasks = EventUtils.getTasks(id);
            assertEquals(5, tasks.size());
            for (EventTask task : tasks) {
                // The regular expression accepts the goal only as a whole number in the label.
                // With a goal of 3, "Make 3 combos" matches but "Make 30 combos" does not, because
                // the characters next to the number must be non-digits or the ends of the text.
                String goal = String.valueOf(task.getGoalGameTask());
                assertTrue(id + ": " + task.getTextGoalGameTask(),
                        String.valueOf(task.getTextGoalGameTask()).matches("(.*\\D)?" + goal + "(\\D.*)?"));
            }
        }
        // The second task of the rings game is checked word for word.
        assertEquals("Make 3 combos", EventUtils.getTasks(DataManager.GAME_ID_RINGS).get(1).getTextGoalGameTask());
    }
}
