/*
 * An immutable description of one event stage, built through the constructor and read through
 * getters; nothing here tracks progress toward goalGameTask.
 */
package com.jalsario.tower.model;

/**
 * One stage of the daily event: its icons, goal text and target, extra start items, and the level
 * time in milliseconds (-1 for no time limit).
 */
public class EventTask {
    private final int icon;
    private final int progressIcon;
    private final String textGoalGameTask;
    private final int goalGameTask;
    private final int extraStartItems;
    /**
     * -1 is a flag, not a duration: check for it before using the value as milliseconds to count
     * down.
     */
    private final long maxLevelTime;

    public EventTask(int icon, int progressIcon, String textGoalGameTask, int goalGameTask, int extraStartItems, long maxLevelTime) {
        this.icon = icon;
        this.progressIcon = progressIcon;
        this.textGoalGameTask = textGoalGameTask;
        this.goalGameTask = goalGameTask;
        this.extraStartItems = extraStartItems;
        this.maxLevelTime = maxLevelTime;
    }

    public int getIcon() {
        return icon;
    }

    public int getProgressIcon() {
        return progressIcon;
    }

    public String getTextGoalGameTask() {
        return textGoalGameTask;
    }

    public int getGoalGameTask() {
        return goalGameTask;
    }

    public int getExtraStartItems() {
        return extraStartItems;
    }

    public long getMaxLevelTime() {
        return maxLevelTime;
    }
}
