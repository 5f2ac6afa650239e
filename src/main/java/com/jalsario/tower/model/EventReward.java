/*
 * Coins plus two booster slots, each a type and a count, fixed once built and read through
 * getters.
 */
package com.jalsario.tower.model;

/**
 * The event's reward, stored in Prefs as Gson JSON: the field names are the stored keys.
 */
public class EventReward {
    /**
     * Renaming any field changes its stored key, so rewards saved earlier read that field back as
     * 0.
     */
    private int coinsCount;
    private int booster1Type;
    private int booster1Count;
    private int booster2Type;
    private int booster2Count;

    public EventReward(int coinsCount, int booster1Type, int booster1Count, int booster2Type, int booster2Count) {
        this.coinsCount = coinsCount;
        this.booster1Type = booster1Type;
        this.booster1Count = booster1Count;
        this.booster2Type = booster2Type;
        this.booster2Count = booster2Count;
    }

    public int getCoinsCount() {
        return coinsCount;
    }

    public int getBooster1Type() {
        return booster1Type;
    }

    public int getBooster1Count() {
        return booster1Count;
    }

    public int getBooster2Type() {
        return booster2Type;
    }

    public int getBooster2Count() {
        return booster2Count;
    }
}
