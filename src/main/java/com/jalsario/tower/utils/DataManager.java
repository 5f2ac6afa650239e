/*
 * Supplies the fixed game catalogue, the ten achievements and each game's progress, and forwards
 * coin, booster and ad-flag changes to Prefs. Leaderboards are read from bundled raw text
 * resources by the static getScoresByGameId. getAchievementProgress and getGameProgress both
 * reload those boards and compare them with the player's scores stored in Prefs. Instance methods
 * are reached through the lazily created object returned by get(). Every list-returning method
 * builds a new list on each call, so results reflect Prefs at the moment of the call.
 */
package com.jalsario.tower.utils;

import android.app.AlarmManager;
import android.text.TextUtils;

import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.model.Achievement;
import com.jalsario.tower.model.Game;
import com.jalsario.tower.model.LeaderBoardItem;
import com.jalsario.tower.model.ProgressItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataManager {

    /**
     * Ids run 0 to 6 without gaps. They are the keys passed to Prefs for unlock and max-score
     * lookups, and the case labels in EventUtils.getTasks.
     */
    public static final int GAME_ID_DROP_DOM = 0;
    public static final int GAME_ID_DROP_THE_NUMBER = 1;
    public static final int GAME_ID_T_REX = 2;
    public static final int GAME_ID_BLOCK_JEWELS = 3;
    public static final int GAME_ID_MAKE_7 = 4;
    public static final int GAME_ID_RINGS = 5;
    public static final int GAME_ID_SLICES = 6;

    public static final int DEFAULT_USER_COINS = 100;
    /**
     * Achievements 1, 9 and 10 loop over this array. Achievement 1 gives each game a share of 100
     * divided by its length (7 games, so about 14.29 each), so adding an id here changes that
     * share.
     */
    public static final int[] gameIds = new int[]{
            GAME_ID_DROP_DOM,
            GAME_ID_DROP_THE_NUMBER,
            GAME_ID_T_REX,
            GAME_ID_BLOCK_JEWELS,
            GAME_ID_MAKE_7,
            GAME_ID_RINGS,
            GAME_ID_SLICES
    };

    /**
     * getScoresByGameId hands these out by row index modulo the length. With 27 entries, row 27
     * gets the first avatar again.
     */
    public static final int[] avatars = new int[]{R.drawable.wolverine, R.drawable.turtle_2, R.drawable.turtle, R.drawable.treekangaroo, R.drawable.tiger,
            R.drawable.terrier, R.drawable.sphynx, R.drawable.spaniel, R.drawable.snowshoe, R.drawable.schnauzer, R.drawable.rottweiler, R.drawable.redpanda,
            R.drawable.persian, R.drawable.muskox, R.drawable.lemur, R.drawable.husky, R.drawable.havana, R.drawable.genet, R.drawable.european,
            R.drawable.chameleon, R.drawable.bullterrier, R.drawable.cattle, R.drawable.british, R.drawable.bengal, R.drawable.basset, R.drawable.angora, R.drawable.afghan};

    public static final int ACHIEVEMENT_RECORDS_COUNT = 10;
    /**
     * Case 3 of getAchievementProgress writes this target as the literal factor 0.00033333333,
     * which is 100 / 300,000. Changing the target here does not change that factor.
     */
    public static final int ACHIEVEMENT_TODAY_TOTAL_SCORE = 300_000;
    /**
     * Two hours is 7,200,000 ms. Case 5 uses the literal factor 0.000013888889, which is 100 /
     * 7,200,000, so a change here must be repeated there.
     */
    public static final long ACHIEVEMENT_TODAY_PLAYED_TIME = 2 * AlarmManager.INTERVAL_HOUR;

    /**
     * Created on the first call to get() and kept afterwards.
     */
    private static DataManager instance;

    public static DataManager get() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Maps the id to a raw resource, and any id outside 0 to 6 reads the total board. Each
     * non-blank line must hold a name and a score separated by a comma, and rows keep file order.
     * Only IOException is caught, so a read failure returns the rows parsed so far. A malformed
     * row throws a RuntimeException or NumberFormatException straight to the caller.
     */
    public static List<LeaderBoardItem> getScoresByGameId(int gameId) {
        List<LeaderBoardItem> res = new ArrayList<>();
        try {

            int resId;
            switch (gameId) {
                case GAME_ID_DROP_DOM:
                    resId = R.raw.leaderboard_dropdom;
                    break;
                case GAME_ID_DROP_THE_NUMBER:
                    resId = R.raw.leaderboard_dropthenumber;
                    break;
                case GAME_ID_T_REX:
                    resId = R.raw.leaderboard_trex;
                    break;
                case GAME_ID_BLOCK_JEWELS:
                    resId = R.raw.leaderboard_jewels;
                    break;
                case GAME_ID_MAKE_7:
                    resId = R.raw.leaderboard_make_7;
                    break;
                case GAME_ID_RINGS:
                    resId = R.raw.leaderboard_rings;
                    break;
                case GAME_ID_SLICES:
                    resId = R.raw.leaderboard_slices;
                    break;
                default:
                    resId = R.raw.leaderboard_total;
                    break;
            }

            InputStream inputStream = App.get().getResources().openRawResource(resId);

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            // Counts only accepted rows, so blank lines do not shift which avatar a row gets.
            int i = 0;
            String line = reader.readLine();
            while (line != null) {
                if (TextUtils.isEmpty(line)) {
                    line = reader.readLine();
                    continue;
                }
                // "Alice,1200" splits into two columns. A name that itself contains a comma yields
                // three columns and is rejected below.
                String[] columns = line.split(",");
                if (columns.length != 2) {
                    throw new RuntimeException("Wrong data in line \"" + line + "\"");
                }

                String username = columns[0].trim();
                int score;
                if (TextUtils.isEmpty(username)) {
                    throw new RuntimeException("Empty task in line \"" + line + "\"");
                }
                // Trimming lets " 1200 " parse as 1200. Non-numeric text throws here and is not
                // caught.
                score = Integer.parseInt(columns[1].trim());
                res.add(new LeaderBoardItem(false, avatars[i % avatars.length], username, score));
                i++;
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * A negative amount is treated as spending on a hint and raises the used-hints count that
     * drives achievement 7. The signed amount is then added, so -20 lowers the balance by 20. Zero
     * changes nothing but the stored balance call.
     */
    public void addCoins(int coins) {
        if (coins < 0) {
            Prefs.addUsedHintsCount();
        }
        Prefs.addCoins(coins);
    }

    public int getCoins() {
        return Prefs.getCoins();
    }

    /**
     * Games are listed in the same order as gameIds. The numeric arguments after the name string
     * are passed to Game as written.
     */
    public List<Game> getGames() {
        List<Game> games = new ArrayList<>();
        games.add(new Game(GAME_ID_DROP_DOM, R.drawable.level_9_2, R.drawable.level_9_1, R.string.drop_dom_name, 0, 0, 0));
        games.add(new Game(GAME_ID_DROP_THE_NUMBER, R.drawable.level_2, R.drawable.level_8_1, R.string.drop_the_number_name, 0, 0, 0));
        games.add(new Game(GAME_ID_T_REX, R.drawable.level_3, R.drawable.level_1_anim_3, R.string.t_rex_name, 50_000, 4_000, 2));
        games.add(new Game(GAME_ID_BLOCK_JEWELS, R.drawable.level_4, R.drawable.level_6_mill_1, R.string.jewels_name, 200_000, 4_000, 10));
        games.add(new Game(GAME_ID_MAKE_7, R.drawable.level_5, R.drawable.level_5, R.string.make_7_name, 300_000, 4_000, 20));
        games.add(new Game(GAME_ID_RINGS, R.drawable.level_7_2, R.drawable.level_7_1, R.string.rings_name, 480_000, 4_000, 0));
        games.add(new Game(GAME_ID_SLICES, R.drawable.slices_tower_full, R.drawable.slices_tower_empty, R.string.slices_name, 650_000, 4_000, 44));
        return games;
    }

    /**
     * Rebuilds the whole catalogue and scans it linearly. Returns null when no game has the id.
     */
    public Game getGameById(int gameId) {
        List<Game> games = getGames();
        for (Game game : games) {
            if (game.getId() == gameId)
                return game;
        }
        return null;
    }

    public boolean isAdsRemoved() {
        return Prefs.isAdsRemoved();
    }

    public void setAdsRemoved(boolean adsRemoved) {
        Prefs.setAdsRemoved(adsRemoved);
    }

    public void addHammers(int count) {
        Prefs.addHammers(count);
    }

    public void addLightnings(int count) {
        Prefs.addLightnings(count);
    }

    public void addShields(int count) {
        Prefs.addShields(count);
    }

    public void addTimers(int count) {
        Prefs.addTimers(count);
    }

    /**
     * Each achievement's progress and completed flag are read separately. A completed one still
     * reports 100 through getAchievementProgress.
     */
    public List<Achievement> getAchievements() {
        List<Achievement> achievements = new ArrayList<>();
        achievements.add(new Achievement(1, R.drawable.achievement_1_icon, R.string.achievement_1_title, R.string.achievement_1_text, getAchievementProgress(1), Prefs.isAchievementCompleted(1)));
        achievements.add(new Achievement(2, R.drawable.achievement_2_icon, R.string.achievement_2_title, R.string.achievement_2_text, getAchievementProgress(2), Prefs.isAchievementCompleted(2)));
        achievements.add(new Achievement(3, R.drawable.achievement_3_icon, R.string.achievement_3_title, R.string.achievement_3_text, getAchievementProgress(3), Prefs.isAchievementCompleted(3)));
        achievements.add(new Achievement(4, R.drawable.achievement_4_icon, R.string.achievement_4_title, R.string.achievement_4_text, getAchievementProgress(4), Prefs.isAchievementCompleted(4)));
        achievements.add(new Achievement(5, R.drawable.achievement_5_icon, R.string.achievement_5_title, R.string.achievement_5_text, getAchievementProgress(5), Prefs.isAchievementCompleted(5)));
        achievements.add(new Achievement(6, R.drawable.achievement_6_icon, R.string.achievement_6_title, R.string.achievement_6_text, getAchievementProgress(6), Prefs.isAchievementCompleted(6)));
        achievements.add(new Achievement(7, R.drawable.achievement_7_icon, R.string.achievement_7_title, R.string.achievement_7_text, getAchievementProgress(7), Prefs.isAchievementCompleted(7)));
        achievements.add(new Achievement(8, R.drawable.achievement_8_icon, R.string.achievement_8_title, R.string.achievement_8_text, getAchievementProgress(8), Prefs.isAchievementCompleted(8)));
        achievements.add(new Achievement(9, R.drawable.achievement_9_icon, R.string.achievement_9_title, R.string.achievement_9_text, getAchievementProgress(9), Prefs.isAchievementCompleted(9)));
        achievements.add(new Achievement(10, R.drawable.achievement_10_icon, R.string.achievement_10_title, R.string.achievement_10_text, getAchievementProgress(10), Prefs.isAchievementCompleted(10)));
        return achievements;
    }

    /**
     * A completed achievement returns 100 at once. Otherwise each case builds a float percentage,
     * which is rounded up and capped at 100. An id outside 1 to 10 matches no case and yields 0.
     */
    private int getAchievementProgress(int achievementId) {
        if (Prefs.isAchievementCompleted(achievementId)) return 100;

        float progress = 0f;

        switch (achievementId) {
            case 1:
                // With 3 of 7 games unlocked, progress is 3 × 14.2857 = 42.857, which reports as
                // 43. With all 7 unlocked, the ceiling and the cap at the end give 100 whatever
                // the float sum's last digits.
                float part = 100f / DataManager.gameIds.length;
                for (int gameId : DataManager.gameIds) {
                    if (Prefs.isGameUnlocked(gameId)) {
                        progress += part;
                    }
                }
                break;
            case 2:
                // A total score of 1,000,000 reaches 100. A score of 4,321 gives 0.43, which
                // rounds up to 1.
                progress = Prefs.getTotalScore() * 0.0001f;
                break;
            case 3:
                // Today's score of 150,000 gives 50.
                progress = Prefs.getTodayTotalScore() * 0.00033333333f;
                break;
            case 4:
                // Ten records today reach 100.
                progress = Prefs.getTodayRecordsCount() * 10f;
                break;
            case 5:
                // Adds the stored play time for today to the time elapsed in the current session
                // since AppBackgroundHelper's start. One hour (3,600,000 ms) gives 50.
                progress = (Prefs.getTodayPlayedTime() + (System.currentTimeMillis() - AppBackgroundHelper.get().getStartMillis()))
                        * 0.000013888889f;
                break;
            case 6:
                // Five days in a row reach 100.
                progress = Prefs.getPlayedDaysInRow() * 20f;
                break;
            case 7:
                // Fifty used hints reach 100.
                progress = Prefs.getUsedHintsCount() * 2f;
                break;
            case 8:
                // Two thousand earned coins reach 100.
                progress = Prefs.getEarnedCoins() * 0.05f;
                break;
            case 9:
                // Completed once the player is in the top 10 of any game
                for (Integer gameId : DataManager.gameIds) {
                    // For each game, the player's max score is appended to that board and the
                    // board is sorted high to low. A position of 0 to 9 counts as top ten.
                    // Collections.sort is stable, so on a tied score the appended player stays
                    // behind rows already holding that score. An empty board puts the player at
                    // position 0.
                    List<LeaderBoardItem> scores = DataManager.getScoresByGameId(gameId);
                    LeaderBoardItem playerItem = new LeaderBoardItem(true, R.drawable.avatar_1, "You", gameId == -1
                            ? Prefs.getTotalScore()
                            : Prefs.getMaxScore(gameId));
                    scores.add(playerItem);
                    Collections.sort(scores, (o1, o2) -> o2.getScore() - o1.getScore());
                    if (scores.indexOf(playerItem) <= 9) {
                        progress = 100f;
                        // This break leaves only the for loop. The break after the loop leaves the
                        // switch.
                        break;
                    }
                }
                break;
            case 10:
                // Completed once the player leads the board of any game
                for (Integer gameId : DataManager.gameIds) {
                    List<LeaderBoardItem> scores = DataManager.getScoresByGameId(gameId);
                    LeaderBoardItem playerItem = new LeaderBoardItem(true, R.drawable.avatar_1, "You", gameId == -1
                            ? Prefs.getTotalScore()
                            : Prefs.getMaxScore(gameId));
                    scores.add(playerItem);
                    Collections.sort(scores, (o1, o2) -> o2.getScore() - o1.getScore());
                    // The player must come first after the sort. Because the sort is stable,
                    // matching the top score is not enough; it has to be beaten, unless the board
                    // is empty.
                    if (scores.get(0).equals(playerItem)) {
                        progress = 100f;
                        break;
                    }
                }
                break;
        }
        // Rounding up makes any partial progress show at least 1.
        return (int) Math.min(Math.ceil(progress), 100);
    }

    /**
     * Every game starts at 0. The first row of its board is taken as the best score, so the raw
     * file is expected to list the highest score first. Progress is (√player + 15) / (√best + 15)
     * × 100, capped at 100. For example, a player score of 2,500 against 10,000 gives 65 / 115 ≈
     * 56.5, and 100 against 10,000 gives about 21.7. Games with no player score or an empty board
     * stay at 0.
     */
    public List<ProgressItem> getGameProgress() {
        List<ProgressItem> progressItems = new ArrayList<>();
        progressItems.add(new ProgressItem(GAME_ID_DROP_DOM, R.drawable.progress_dropdom_icon, R.string.drop_dom_name, R.drawable.progress_orange, 0f));
        progressItems.add(new ProgressItem(GAME_ID_DROP_THE_NUMBER, R.drawable.progress_numbers_icon, R.string.drop_the_number_name, R.drawable.progress_blue, 0f));
        progressItems.add(new ProgressItem(GAME_ID_T_REX, R.drawable.progress_t_rex_icon, R.string.t_rex_name, R.drawable.progress_green, 0f));
        progressItems.add(new ProgressItem(GAME_ID_BLOCK_JEWELS, R.drawable.progress_jewels_icon, R.string.jewels_name, R.drawable.progress_orange, 0f));
        progressItems.add(new ProgressItem(GAME_ID_MAKE_7, R.drawable.progress_make_7_icon, R.string.make_7_name, R.drawable.progress_blue, 0f));
        progressItems.add(new ProgressItem(GAME_ID_RINGS, R.drawable.progress_rings_icon, R.string.rings_name, R.drawable.progress_green, 0f));
        progressItems.add(new ProgressItem(GAME_ID_SLICES, R.drawable.progress_slices_icon, R.string.slices_name, R.drawable.progress_orange, 0f));

        for (ProgressItem progressItem : progressItems) {
            List<LeaderBoardItem> leaderBoard = DataManager.getScoresByGameId(progressItem.getGameId());
            if (!leaderBoard.isEmpty()) {
                int maxScore = leaderBoard.get(0).getScore();
                int playerScore = Prefs.getMaxScore(progressItem.getGameId());
                if (playerScore > 0) {
                    progressItem.setProgress(Math.min(100f,
                            (float) ((Math.sqrt(playerScore) + 15) / (Math.sqrt(maxScore) + 15) * 100)));
                }
            }
        }

        return progressItems;
    }
}
