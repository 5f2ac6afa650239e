/*
 * Manages the daily event: the start of its window, the reward, each game's task list and a few
 * flags kept in Prefs. getStartEventDate clears all stored event state once more than 23 hours
 * have passed since the stored start. The reset stores an empty reward string, so the next
 * getEventReward call generates a new random reward and saves it as JSON. Task lists are rebuilt
 * from fixed tables on every call.
 */
package com.jalsario.tower.utils;

import android.app.AlarmManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.model.EventReward;
import com.jalsario.tower.model.EventTask;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class EventUtils {

    /**
     * Lives are restored to this count whenever getStartEventDate resets the event.
     */
    public static final int DEFAULT_EVENT_LIVES = 5;

    private EventUtils() {
        //util
    }

    /**
     * The window is a rolling 23 hours from the stored start, not a calendar day. For example,
     * with a start at 10:00, the event still holds at 08:59 the next day but resets just after
     * 09:00. The Calendars are used only as holders for milliseconds.
     */
    public static long getStartEventDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        Calendar startValidCalendar = Calendar.getInstance();
        startValidCalendar.setTimeInMillis(Prefs.getLastStartEventMillis());
        if (calendar.getTimeInMillis() > (startValidCalendar.getTimeInMillis() + AlarmManager.INTERVAL_HOUR * 23)) {
            // The reset clears the saved game, stages, lives, dialog flag, reward and start time
            // together. After that, the method calls itself to read the start time from Prefs
            // again.
            Prefs.setSavedEventGameId(-1);
            Prefs.setPrevEventStage(1);
            Prefs.setEventStage(1);
            Prefs.setEventLives(DEFAULT_EVENT_LIVES);
            Prefs.setTodayEventDialogShown(false);
            Prefs.setEventReward("");
            Prefs.setLastStartEventMillis(0);
            return getStartEventDate();
        }

        return startValidCalendar.getTimeInMillis();
    }

    public static int getEventGameId() {
        return Prefs.getEventGameId();
    }

    /**
     * Every newly generated reward carries this fixed coin amount.
     */
    public static final int COINS_REWARD = 150;
    /**
     * Random draws use this count as their bound, giving the four booster constants 0 to 3 below.
     */
    private static final int BOOSTER_TYPES_COUNT = 4;
    public static final int BOOSTER_TYPE_HAMMER = 0;
    public static final int BOOSTER_TYPE_SHIELD = 1;
    public static final int BOOSTER_TYPE_LIGHTNING = 2;
    public static final int BOOSTER_TYPE_TIMER = 3;

    /**
     * An empty stored reward triggers generation, and the result is saved at once. Until a reset
     * clears it, every later call deserializes the same reward. Otherwise the stored JSON is
     * parsed with Gson.
     */
    public static EventReward getEventReward() {
        String rewardString = Prefs.getEventReward();
        final Gson gson = new Gson();
        // EventReward is a plain class, so this token resolves to EventReward itself.
        final Type type = new TypeToken<EventReward>() {
        }.getType();
        final EventReward eventReward;
        if (rewardString.isEmpty()) {
            // Seeded with the current time in milliseconds.
            Random random = new Random(System.currentTimeMillis());
            int boosterType1 = random.nextInt(BOOSTER_TYPES_COUNT);
            int boosterType2 = random.nextInt(BOOSTER_TYPES_COUNT);
            // Redraws until the two boosters differ. With four types, each redraw succeeds three
            // times out of four.
            while (boosterType1 == boosterType2) {
                boosterType2 = random.nextInt(BOOSTER_TYPES_COUNT);
            }

            // nextInt(3) gives 0 to 2, so each quantity is 3, 4 or 5.
            int quantity1 = random.nextInt(3) + 3;
            int quantity2 = random.nextInt(3) + 3;

            eventReward = new EventReward(EventUtils.COINS_REWARD, boosterType1, quantity1, boosterType2, quantity2);
            Prefs.setEventReward(gson.toJson(eventReward, type));
        } else {
            eventReward = gson.fromJson(rewardString, type);
        }

        return eventReward;
    }

    /**
     * Each known game id gets five tasks in a fixed order. Any other id, including -1, returns an
     * empty list. The target number is passed both in the label and as the target, so the two must
     * change together. The last two numbers are handed to EventTask as written.
     */
    public static List<EventTask> getTasks(int gameId) {
        List<EventTask> tasks = new ArrayList<>();
        switch (gameId) {
            case DataManager.GAME_ID_DROP_DOM:
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(5_000), 5_000, 0, -1));
                tasks.add(new EventTask(R.drawable.goal_rainbow_icon, R.drawable.goal_progress_rainbow_icon,
                        App.get().getString(R.string.dropdom_rainbow_goal_text, 5), 5, 0, -1));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(10_000), 10_000, 4, -1));
                tasks.add(new EventTask(R.drawable.goal_rainbow_icon, R.drawable.goal_progress_rainbow_icon,
                        App.get().getString(R.string.dropdom_rainbow_goal_text, 5), 5, 0,
                        90_000));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(12_000), 12_000, 4, 120_000));
                break;
            case DataManager.GAME_ID_DROP_THE_NUMBER:
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(3_000), 3_000, 0, -1));
                tasks.add(new EventTask(R.drawable.goal_numbers_512_icon, R.drawable.goal_progress_512_icon,
                        App.get().getString(R.string.numbers_goal_text, 512), 512, 0, 180_000));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(5_000), 5_000, 2, -1));
                tasks.add(new EventTask(R.drawable.goal_numbers_1024_icon, R.drawable.goal_progress_1024_icon,
                        App.get().getString(R.string.numbers_goal_text, 1024), 1024, 0, 360_000));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(8_000), 8_000, 4, -1));
                break;
            case DataManager.GAME_ID_T_REX:
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(10_000), 10_000, 0, -1));
                tasks.add(new EventTask(R.drawable.goal_trex_icon, R.drawable.goal_progress_star_icon,
                        App.get().getString(R.string.trex_goal_text, 10), 10, 0, -1));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(15_000), 15_000, 12, -1));
                tasks.add(new EventTask(R.drawable.goal_trex_icon, R.drawable.goal_progress_star_icon,
                        App.get().getString(R.string.trex_goal_text, 20), 20, 0, 180_000));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(20_000), 20_000, 15, -1));
                break;
            case DataManager.GAME_ID_BLOCK_JEWELS:
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(7_000), 7_000, 0, -1));
                tasks.add(new EventTask(R.drawable.goal_jewels_icon, R.drawable.goal_progress_jewels_icon,
                        App.get().getString(R.string.jewels_goal_text, 10), 10, 0, 90_000));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(10_000), 10_000, 2, -1));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(15_000), 15_000, 3, -1));
                tasks.add(new EventTask(R.drawable.goal_jewels_icon, R.drawable.goal_progress_jewels_icon,
                        App.get().getString(R.string.jewels_goal_text, 15), 15, 3, 120_000));
                break;
            case DataManager.GAME_ID_MAKE_7:
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(7_000), 7_000, 0, -1));
                tasks.add(new EventTask(R.drawable.goal_make_7_icon, R.drawable.goal_progress_combo_icon,
                        App.get().getString(R.string.make_7_goal_text, 5), 5, 0, 60_000));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(10_000), 10_000, 2, -1));
                tasks.add(new EventTask(R.drawable.goal_make_7_icon, R.drawable.goal_progress_combo_icon,
                        App.get().getString(R.string.make_7_goal_text, 10), 10, 3, -1));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(15_000), 15_000, 1, 180_000));
                break;
            case DataManager.GAME_ID_RINGS:
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(5_000), 5_000, 0, -1));
                tasks.add(new EventTask(R.drawable.goal_rings_icon, R.drawable.goal_progress_combo_icon,
                        App.get().getString(R.string.rings_goal_text, 3), 3, 0, 120_000));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(8_000), 8_000, 2, -1));
                tasks.add(new EventTask(R.drawable.goal_rings_icon, R.drawable.goal_progress_combo_icon,
                        App.get().getString(R.string.rings_goal_text, 6), 6, 3, -1));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(15_000), 15_000, 1, 240_000));
                break;
            case DataManager.GAME_ID_SLICES:
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(20_000), 20_000, 0, -1));
                tasks.add(new EventTask(R.drawable.goal_slices_icon, R.drawable.goal_progress_slices_icon,
                        App.get().getString(R.string.slices_goal_text, 3), 3, 0, 60_000));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(20_000), 20_000, 3, -1));
                tasks.add(new EventTask(R.drawable.goal_slices_icon, R.drawable.goal_progress_slices_icon,
                        App.get().getString(R.string.slices_goal_text, 5), 5, 2, 120_000));
                tasks.add(new EventTask(R.drawable.goal_points_icon, R.drawable.goal_icon,
                        String.valueOf(40_000), 40_000, 2, 90_000));
                break;
        }


        return tasks;
    }

    /**
     * The flag lives in Prefs and is set back to false by the reset in getStartEventDate.
     */
    public static boolean isTodayEventDialogShown() {
        return Prefs.isTodayEventDialogShown();
    }

    public static void setTodayEventDialogShown(boolean todayEventDialogShown) {
        Prefs.setTodayEventDialogShown(todayEventDialogShown);
    }

    public static long getLastEventLive() {
        return Prefs.getLastEventLive();
    }

    /**
     * Takes no value, so Prefs decides which timestamp is stored.
     */
    public static void setLastEventLive() {
        Prefs.setLastEventLive();
    }
}
