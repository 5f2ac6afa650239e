/*
 * Persists the game's per-user state in one private SharedPreferences file. This covers settings,
 * per-game scores and unlock flags, coin and power-up balances, daily counters, a play streak and
 * the state of a daily event. Each method opens the file through getPrefs and reads or writes one
 * or a few keys, with writes queued by apply. Keys ending in an underscore are prefixes joined to
 * a game id or a date string, so one constant names a whole family of keys. The add methods, the
 * streak and the event game picker read the stored value before writing the new one.
 */
package com.jalsario.tower.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalsario.tower.App;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

public class Prefs {
    /**
     * Key constants; the ones ending in "_" are never used alone but suffixed with a game id, an
     * achievement id or a "dd:MM:yyyy" date.
     */
    private static final String MUSIC_ENABLED = "music_enabled";
    private static final String SOUND_ENABLED = "sound_enabled";
    private static final String ADS_REMOVED = "ads_removed";
    private static final String IS_GAME_UNLOCKED = "is_game_unlocked";
    private static final String MAX_SCORE = "maxScore_";
    private static final String USER_COINS = "user_coins";
    private static final String IS_TUTORIAL_SHOWN = "is_tutorial_shown_";
    private static final String PRIVACY_POLICY_ACCEPTED = "privacy_policy_accepted";
    private static final String NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String ACHIEVEMENT_COMPLETED_ID = "achievement_completed_id_";
    private static final String EARNED_COINS = "earned_coins";
    private static final String USED_HINTS_COUNT = "used_hints_count";
    private static final String TODAY_TOTAL_SCORE = "today_total_score_";
    private static final String TODAY_RECORDS_COUNT = "today_records_count";
    private static final String TODAY_PLAYED_TIME = "today_played_time_";
    private static final String ACHIEVEMENT_TODAY_TOTAL_SCORE_COMPLETED = "achievement_today_total_score_completed";
    private static final String ACHIEVEMENT_RECORDS_COUNT_COMPLETED = "achievement_records_count_completed";
    private static final String ACHIEVEMENT_TODAY_PLAYED_TIME_COMPLETED = "achievement_today_played_time_completed";
    private static final String LAST_PLAYED_DATE = "last_played_date";
    private static final String PLAYED_DAYS_IN_A_ROW = "played_days_in_a_row";
    private static final String TODAY_DATE_COUNTED = "today_date_counted";
    private static final String IS_FIRST_START = "is_first_start";
    private static final String SHOW_TOP_SCORE_TUTORIAL = "show_top_score_tutorial";
    private static final String UNLOCK_TUTORIAL_SHOWN = "unlock_tutorial_shown";
    private static final String NEXT_GAME_TO_UNLOCK = "next_game_to_unlock";
    private static final String GAME_UNLOCK_START_TIME = "game_unlock_start_time_";
    private static final String STARTED_GAMES_COUNT = "level_started_counter";
    private static final String LAST_START_EVENT_MILLIS = "last_start_event_millis";
    private static final String EVENT_LIVES = "event_lives";
    private static final String EVENT_STAGE = "event_stage";
    private static final String PREV_EVENT_STAGE = "prev_event_stage";
    private static final String SAVED_EVENT_GAME_ID = "saved_event_game_id";
    private static final String EVENT_GAME_IDS = "event_game_ids";
    private static final String TODAY_EVENT_DIALOG_SHOWN = "today_event_dialog_shown";
    private static final String EVENT_REWARD = "event_reward";
    private static final String USER_HAMMERS = "user_hummers";
    private static final String USER_LIGHTNINGS = "user_lightnings";
    private static final String USER_SHIELDS = "user_shields";
    private static final String USER_TIMERS = "user_timers";
    private static final String LAST_EVENT_LIVE = "last_even_live";
    private static final String IS_EVENT_TUTORIAL_SHOWN = "is_event_tutorial_shown";
    private static final String EVENT_NOTIFICATION_DAY = "event_notification_day";

    /**
     * Every accessor goes through this, so App.get() must already return a live context before any
     * preference is read or written.
     */
    private static SharedPreferences getPrefs() {
        return App.get().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static int getMaxScore(int id) {
        return getPrefs().getInt(MAX_SCORE + id, 0);
    }

    public static void setMaxScore(int id, int maxScore) {
        getPrefs().edit().putInt(MAX_SCORE + id, maxScore).apply();
    }

    /**
     * Game 0 reports unlocked without touching storage, so it is playable on a fresh install;
     * other ids default to locked.
     */
    public static boolean isGameUnlocked(int id) {
        if (id == 0) {
            return true;
        }
        return getPrefs().getBoolean(IS_GAME_UNLOCKED + id, false);
    }

    /**
     * Whatever value is stored, the pending next-game-to-unlock marker is reset to -1 in the same
     * edit, so getNextGameToUnlock reports none afterwards.
     */
    public static void setGameUnlocked(int id, boolean isUnlocked) {
        getPrefs().edit()
                .putBoolean(IS_GAME_UNLOCKED + id, isUnlocked)
                .putInt(NEXT_GAME_TO_UNLOCK, -1)
                .apply();
    }

    public static int getNextGameToUnlock() {
        return getPrefs().getInt(NEXT_GAME_TO_UNLOCK, -1);
    }

    public static void setNextGameToUnlock(int nextId) {
        getPrefs().edit().putInt(NEXT_GAME_TO_UNLOCK, nextId).apply();
    }

    public static boolean isMusicEnabled() {
        return getPrefs().getBoolean(MUSIC_ENABLED, true);
    }

    public static void setMusicEnabled(boolean isEnabled) {
        getPrefs().edit().putBoolean(MUSIC_ENABLED, isEnabled).apply();
    }

    public static boolean isSoundEnabled() {
        return getPrefs().getBoolean(SOUND_ENABLED, true);
    }

    public static void setSoundEnabled(boolean isEnabled) {
        getPrefs().edit().putBoolean(SOUND_ENABLED, isEnabled).apply();
    }

    /**
     * Reads with the same default of 100 as getCoins, so a first call of addCoins(50) on a fresh
     * install stores 150. Negative values subtract, with no lower bound.
     */
    public static void addCoins(int addedCoins) {
        int coins = getPrefs().getInt(USER_COINS, 100) + addedCoins;
        getPrefs().edit().putInt(USER_COINS, coins).apply();
    }

    public static int getCoins() {
        return getPrefs().getInt(USER_COINS, 100);
    }

    public static void setCoins(int coins) {
        getPrefs().edit().putInt(USER_COINS, coins).apply();
    }

    public static boolean isAdsRemoved() {
        return getPrefs().getBoolean(ADS_REMOVED, false);
    }

    public static void setAdsRemoved(boolean isAdsRemoved) {
        getPrefs().edit().putBoolean(ADS_REMOVED, isAdsRemoved).apply();
    }

    /**
     * Sums stored best scores for keys "maxScore_0" up to "maxScore_(n-1)", where n is the length
     * of DataManager.gameIds; it uses the index, not the values held in that array. Missing keys
     * count as 0.
     */
    public static int getTotalScore() {
        int totalScore = 0;
        SharedPreferences prefs = getPrefs();
        for (int i = 0; i < DataManager.gameIds.length; i++) {
            totalScore += prefs.getInt(MAX_SCORE + i, 0);
        }
        return totalScore;
    }

    public static boolean isTutorialShown(int id) {
        return getPrefs().getBoolean(IS_TUTORIAL_SHOWN + id, false);
    }

    public static void setTutorialShown(int id) {
        getPrefs().edit().putBoolean(IS_TUTORIAL_SHOWN + id, true).apply();
    }

    public static boolean isPrivacyPolicyAccepted() {
        return getPrefs().getBoolean(PRIVACY_POLICY_ACCEPTED, false);
    }

    public static void setPrivacyPolicyAccepted() {
        getPrefs().edit().putBoolean(PRIVACY_POLICY_ACCEPTED, true).apply();
    }

    public static boolean isNotificationsEnabled() {
        return getPrefs().getBoolean(NOTIFICATIONS_ENABLED, true);
    }

    public static void setNotificationsEnabled(boolean isEnabled) {
        getPrefs().edit().putBoolean(NOTIFICATIONS_ENABLED, isEnabled).apply();
    }

    public static boolean isAchievementCompleted(int id) {
        return getPrefs().getBoolean(ACHIEVEMENT_COMPLETED_ID + id, false);
    }

    public static void setAchievementCompleted(int id, boolean isCompleted) {
        getPrefs().edit().putBoolean(ACHIEVEMENT_COMPLETED_ID + id, isCompleted).apply();
    }

    /**
     * Running total of coins credited through addEarnedCoins, kept apart from the spendable
     * balance in USER_COINS.
     */
    public static int getEarnedCoins() {
        return getPrefs().getInt(EARNED_COINS, 0);
    }

    public static void addEarnedCoins(int addedCoins) {
        int coins = getEarnedCoins() + addedCoins;
        getPrefs().edit().putInt(EARNED_COINS, coins).apply();
    }

    public static int getUsedHintsCount() {
        return getPrefs().getInt(USED_HINTS_COUNT, 0);
    }

    public static void addUsedHintsCount() {
        int hintsCount = getUsedHintsCount() + 1;
        getPrefs().edit().putInt(USED_HINTS_COUNT, hintsCount).apply();
    }

    /**
     * The date suffix makes the counter reset on a new day, since a new key starts at 0. Once the
     * completion flag is set, this returns the cap of 300000 instead of the stored value, on any
     * later day too, because no method in this class clears the flag.
     */
    public static int getTodayTotalScore() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd:MM:yyyy", Locale.getDefault());
        if (getPrefs().getBoolean(ACHIEVEMENT_TODAY_TOTAL_SCORE_COMPLETED, false)) {
            return 300000;
        }
        return getPrefs().getInt(TODAY_TOTAL_SCORE + dateFormat.format(new Date()), 0);
    }

    /**
     * Adds to the value getTodayTotalScore reports, so after completion the base is the cap.
     * Example: 290000 stored today plus 20000 gives 310000, which sets the flag and is stored;
     * later reads then return 300000.
     */
    public static void addTodayTotalScore(int score) {
        int totalScore = getTodayTotalScore() + score;
        if (totalScore >= 300000) {
            Prefs.getPrefs().edit().putBoolean(ACHIEVEMENT_TODAY_TOTAL_SCORE_COMPLETED, true).apply();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd:MM:yyyy", Locale.getDefault());
        getPrefs().edit().putInt(TODAY_TOTAL_SCORE + dateFormat.format(new Date()), totalScore).apply();
    }

    /**
     * Same pattern as the daily score, keyed by today's date: the completion flag short-circuits
     * to the target of 10.
     */
    public static int getTodayRecordsCount() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd:MM:yyyy", Locale.getDefault());
        if (getPrefs().getBoolean(ACHIEVEMENT_RECORDS_COUNT_COMPLETED, false)) {
            return 10;
        }
        return getPrefs().getInt(TODAY_RECORDS_COUNT + dateFormat.format(new Date()), 0);
    }

    /**
     * Each call counts one record. The tenth call today sets the completion flag, so from then on
     * the count reads as 10.
     */
    public static void addTodayRecordsCount() {
        int recordsCount = getTodayRecordsCount() + 1;
        if (recordsCount >= 10) {
            Prefs.getPrefs().edit().putBoolean(ACHIEVEMENT_RECORDS_COUNT_COMPLETED, true).apply();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd:MM:yyyy", Locale.getDefault());
        getPrefs().edit().putInt(TODAY_RECORDS_COUNT + dateFormat.format(new Date()), recordsCount).apply();
    }

    /**
     * Daily play time in milliseconds; 7200000 is two hours, returned directly once the completion
     * flag is set.
     */
    public static long getTodayPlayedTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd:MM:yyyy", Locale.getDefault());
        if (getPrefs().getBoolean(ACHIEVEMENT_TODAY_PLAYED_TIME_COMPLETED, false)) {
            return 7200000L;
        }
        return getPrefs().getLong(TODAY_PLAYED_TIME + dateFormat.format(new Date()), 0);
    }

    /**
     * Example: 7000000 ms already today plus 300000 gives 7300000, which reaches the two-hour
     * mark, sets the flag and stores the sum under today's key.
     */
    public static void addTodayPlayedTime(long playedTime) {
        long time = getTodayPlayedTime() + playedTime;
        if (time >= 7200000L) {
            Prefs.getPrefs().edit().putBoolean(ACHIEVEMENT_TODAY_PLAYED_TIME_COMPLETED, true).apply();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd:MM:yyyy", Locale.getDefault());
        getPrefs().edit().putLong(TODAY_PLAYED_TIME + dateFormat.format(new Date()), time).apply();
    }

    /**
     * Maintains the consecutive-days counter. An empty last date is treated as today. If the last
     * play was today or yesterday, the counter goes up by one only if today has not yet been
     * counted; any older date restarts it at 1. Example: last played yesterday with a streak of 3
     * gives 4. A second call today leaves it at 4. A last date from three days ago resets it to 1.
     * On the very first call the counter goes from 0 to 1.
     */
    public static void setLastPlayedDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd:MM:yyyy", Locale.getDefault());
        String lastDate = getPrefs().getString(LAST_PLAYED_DATE, "");
        Calendar calendar = GregorianCalendar.getInstance();
        String todayDate = dateFormat.format(calendar.getTime());
        // Subtracting a day of the year through Calendar rolls over month and year boundaries, so
        // yesterday's string is correct on the first of a month.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        String yesterdayDate = dateFormat.format(calendar.getTime());
        if (TextUtils.isEmpty(lastDate)) {
            lastDate = todayDate;
        }

        if (lastDate.equals(todayDate) || lastDate.equals(yesterdayDate)) {
            if (!getPrefs().getBoolean(TODAY_DATE_COUNTED + todayDate, false)) {
                int daysInRow = getPlayedDaysInRow();
                getPrefs().edit()
                        .putInt(PLAYED_DAYS_IN_A_ROW, ++daysInRow)
                        .apply();
            }
        } else {
            getPrefs().edit()
                    .putInt(PLAYED_DAYS_IN_A_ROW, 1)
                    .apply();
        }
        // Marks today as counted after either branch, so a reset to 1 is not followed by an
        // increment on a later call the same day.
        getPrefs().edit()
                .putBoolean(TODAY_DATE_COUNTED + todayDate, true)
                .apply();
        // Stores today's date as the new comparison point for the next call.
        getPrefs().edit().putString(LAST_PLAYED_DATE, dateFormat.format(new Date())).apply();
    }

    public static int getPlayedDaysInRow() {
        return getPrefs().getInt(PLAYED_DAYS_IN_A_ROW, 0);
    }

    public static boolean isFirstStart() {
        return getPrefs().getBoolean(IS_FIRST_START, true);
    }

    public static void setFirstStart() {
        getPrefs().edit().putBoolean(IS_FIRST_START, false).apply();
    }

    /**
     * Per-game variant stored under "is_first_start_<id>", separate from the app-wide flag above.
     */
    public static boolean isFirstStart(int id) {
        return getPrefs().getBoolean(IS_FIRST_START + "_" + id, true);
    }

    public static void setFirstStart(int id) {
        getPrefs().edit().putBoolean(IS_FIRST_START + "_" + id, false).apply();
    }

    public static boolean isShowTopScoreTutorial() {
        return getPrefs().getBoolean(SHOW_TOP_SCORE_TUTORIAL, false);
    }

    public static void setShowTopScoreTutorial(boolean show) {
        getPrefs().edit().putBoolean(SHOW_TOP_SCORE_TUTORIAL, show).apply();
    }

    public static boolean isUnlockTutorialShown() {
        return getPrefs().getBoolean(UNLOCK_TUTORIAL_SHOWN, false);
    }

    public static void setUnlockTutorialShown() {
        getPrefs().edit().putBoolean(UNLOCK_TUTORIAL_SHOWN, true).apply();
    }

    public static long getGameUnlockStartTime(int id) {
        return getPrefs().getLong(GAME_UNLOCK_START_TIME + id, 0);
    }

    public static void setGameUnlockStartTime(int nextId, long startTime) {
        getPrefs().edit().putLong(GAME_UNLOCK_START_TIME + nextId, startTime).apply();
    }

    /**
     * Read, increment and write in one call; the first call on a fresh install returns 1.
     */
    public static int incrementAndGetStartedGames() {
        int count = getPrefs().getInt(STARTED_GAMES_COUNT, 0);
        getPrefs().edit().putInt(STARTED_GAMES_COUNT, ++count).apply();
        return count;
    }

    /**
     * Lazily seeds the timestamp when none is stored, persisting it so later calls return the same
     * value rather than recomputing it.
     */
    public static long getLastStartEventMillis() {
        long time = getPrefs().getLong(LAST_START_EVENT_MILLIS, 0);
        if (time == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Defaults to 7:00 of the current day
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE), 7, 0, 0);
            setLastStartEventMillis(calendar.getTimeInMillis());
            time = calendar.getTimeInMillis();
        }
        return time;
    }

    public static void setLastStartEventMillis(long millis) {
        getPrefs().edit().putLong(LAST_START_EVENT_MILLIS, millis).apply();
    }

    public static int getEventLives() {
        return getPrefs().getInt(EVENT_LIVES, 5);
    }

    /**
     * Running out of lives (zero or below) stamps the current time via setLastEventLive before the
     * count is saved.
     */
    public static void setEventLives(int lives) {
        if (lives <= 0) {
            setLastEventLive();
        }
        getPrefs().edit().putInt(EVENT_LIVES, lives).apply();
    }

    public static int getEventStage() {
        return getPrefs().getInt(EVENT_STAGE, 1);
    }

    /**
     * Keeps a one-step history: the stage being replaced, or 1 if none was stored, is copied to
     * the previous-stage key first. Moving from 2 to 3 leaves prev at 2.
     */
    public static void setEventStage(int eventStage) {
        setPrevEventStage(getPrefs().getInt(EVENT_STAGE, 1));
        getPrefs().edit().putInt(EVENT_STAGE, eventStage).apply();
    }

    public static int getPrevEventStage() {
        return getPrefs().getInt(PREV_EVENT_STAGE, 1);
    }

    public static void setPrevEventStage(int eventStage) {
        getPrefs().edit().putInt(PREV_EVENT_STAGE, eventStage).apply();
    }

    public static int getSavedEventGameId() {
        return getPrefs().getInt(SAVED_EVENT_GAME_ID, -1);
    }

    public static void setSavedEventGameId(int gameId) {
        getPrefs().edit().putInt(SAVED_EVENT_GAME_ID, gameId).apply();
    }

    /**
     * Returns the saved event game if one is set; -1 means none. Otherwise it draws one at random
     * from a pool stored as a comma-separated list. When the pool is empty it refills it from
     * every id in DataManager.gameIds, so each id is drawn once before any repeats. The chosen id
     * is removed from the pool and saved, so later calls return it until the saved id is set back
     * to -1.
     */
    public static int getEventGameId() {
        int gameId = getSavedEventGameId();
        if (gameId == -1) {
            String pref = getPrefs().getString(EVENT_GAME_IDS, "");
            // StringTokenizer skips empty tokens, so the trailing comma written below and an empty
            // string both parse cleanly, the latter as an empty list.
            StringTokenizer tokenizer = new StringTokenizer(pref, ",");
            List<Integer> gameIds = new ArrayList<>();
            while (tokenizer.hasMoreTokens()) {
                gameIds.add(Integer.parseInt(tokenizer.nextToken()));
            }

            if (gameIds.size() == 0) {
                for (int id : DataManager.gameIds) {
                    gameIds.add(id);
                }
            }
            Random random = new Random(System.currentTimeMillis());
            // remove(int) takes the index form here, returning the Integer at the random position.
            // Example: pool [3, 7, 9] and index 1 pick 7 and leave "3,9,".
            gameId = gameIds.remove(random.nextInt(gameIds.size()));

            StringBuilder newPref = new StringBuilder();
            for (Integer id : gameIds) {
                newPref.append(id);
                newPref.append(",");
            }

            // The chosen id and the shrunken pool are written separately; both must be stored so
            // the draw is stable and not repeated.
            Prefs.setSavedEventGameId(gameId);
            getPrefs().edit().putString(EVENT_GAME_IDS, newPref.toString()).apply();
        }
        return gameId;
    }

    public static boolean isTodayEventDialogShown() {
        return getPrefs().getBoolean(TODAY_EVENT_DIALOG_SHOWN, false);
    }

    public static void setTodayEventDialogShown(boolean isShown) {
        getPrefs().edit().putBoolean(TODAY_EVENT_DIALOG_SHOWN, isShown).apply();
    }

    public static String getEventReward() {
        return getPrefs().getString(EVENT_REWARD, "");
    }

    public static void setEventReward(String prizes) {
        getPrefs().edit().putString(EVENT_REWARD, prizes).apply();
    }

    /**
     * The four power-up counters share this pattern: default 0, add a signed amount and store it
     * with no bounds check.
     */
    public static void addHammers(int addedValue) {
        int hammers = getPrefs().getInt(USER_HAMMERS, 0) + addedValue;
        getPrefs().edit().putInt(USER_HAMMERS, hammers).apply();
    }

    public static int getHammers() {
        return getPrefs().getInt(USER_HAMMERS, 0);
    }

    public static void addLightnings(int addedValue) {
        int lightnings = getPrefs().getInt(USER_LIGHTNINGS, 0) + addedValue;
        getPrefs().edit().putInt(USER_LIGHTNINGS, lightnings).apply();
    }

    public static int getLightnings() {
        return getPrefs().getInt(USER_LIGHTNINGS, 0);
    }

    public static void addShields(int addedValue) {
        int shields = getPrefs().getInt(USER_SHIELDS, 0) + addedValue;
        getPrefs().edit().putInt(USER_SHIELDS, shields).apply();
    }

    public static int getShields() {
        return getPrefs().getInt(USER_SHIELDS, 0);
    }

    public static void addTimers(int addedValue) {
        int timers = getPrefs().getInt(USER_TIMERS, 0) + addedValue;
        getPrefs().edit().putInt(USER_TIMERS, timers).apply();
    }

    public static int getTimers() {
        return getPrefs().getInt(USER_TIMERS, 0);
    }

    /**
     * When nothing is stored yet, the current time is both returned and persisted, so later calls
     * measure from this first read.
     */
    public static long getLastEventLive() {
        long lastEventLive = getPrefs().getLong(LAST_EVENT_LIVE, 0);

        if (lastEventLive == 0) {
            lastEventLive = System.currentTimeMillis();
            setLastEventLive();
        }

        return lastEventLive;
    }

    public static void setLastEventLive() {
        getPrefs().edit().putLong(LAST_EVENT_LIVE, System.currentTimeMillis()).apply();
    }

    public static boolean isEventTutorialShown() {
        return getPrefs().getBoolean(IS_EVENT_TUTORIAL_SHOWN, false);
    }

    public static void setEventTutorialShown() {
        getPrefs().edit().putBoolean(IS_EVENT_TUTORIAL_SHOWN, true).apply();
    }

    /**
     * Defaults to 1 when no day has been stored.
     */
    public static int getEventNotificationDay() {
        return getPrefs().getInt(EVENT_NOTIFICATION_DAY, 1);
    }

    public static void setEventNotificationDay(int day) {
        getPrefs().edit().putInt(EVENT_NOTIFICATION_DAY, day).apply();
    }
}
