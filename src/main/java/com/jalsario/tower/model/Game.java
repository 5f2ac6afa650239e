/*
 * An immutable description of one game: its image and name ints and three unlock values, read
 * through getters.
 */
package com.jalsario.tower.model;

/**
 * One of the seven games: its map images, name, and what unlocks it (score, coin price or hours).
 */
public class Game {
    private final int id;
    private final int mapImage;
    private final int mapAnimationImage;
    private final int name;
    /**
     * Score, price and hours are separate fields, so one game can carry more than one unlock
     * value.
     */
    private final int unlockScore;
    private final int unlockPrice;
    /**
     * Counted in hours; to compare with a millisecond clock, multiply by 3 600 000, so 24 gives 86
     * 400 000.
     */
    private final int unlockTimerHours;

    public Game(int id, int mapImage, int mapAnimationImage, int name, int unlockScore, int unlockPrice, int unlockTimerHours) {
        this.id = id;
        this.mapImage = mapImage;
        this.mapAnimationImage = mapAnimationImage;
        this.name = name;
        this.unlockScore = unlockScore;
        this.unlockPrice = unlockPrice;
        this.unlockTimerHours = unlockTimerHours;
    }

    public int getId() {
        return id;
    }

    public int getMapImage() {
        return mapImage;
    }

    public int getMapAnimationImage() {
        return mapAnimationImage;
    }

    public int getName() {
        return name;
    }

    public int getUnlockScore() {
        return unlockScore;
    }

    public int getUnlockPrice() {
        return unlockPrice;
    }

    public int getUnlockTimerHours() {
        return unlockTimerHours;
    }
}
