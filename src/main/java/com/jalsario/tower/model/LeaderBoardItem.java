/*
 * An immutable leaderboard row with no equals or hashCode of its own, so lists and sets match rows
 * by Object identity; isPlayer marks the player's own row.
 */
package com.jalsario.tower.model;

/**
 * One leaderboard row. Rows are compared by identity, so the player's row is found even when a
 * bundled row has the same values.
 */
public class LeaderBoardItem {

    private final boolean isPlayer;
    private final int avatar;
    private final String name;
    private final int score;

    public LeaderBoardItem(boolean isPlayer, int avatar, String name, int score) {
        this.isPlayer = isPlayer;
        this.avatar = avatar;
        this.name = name;
        this.score = score;
    }

    public boolean isPlayer() {
        return isPlayer;
    }

    public int getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }
}
