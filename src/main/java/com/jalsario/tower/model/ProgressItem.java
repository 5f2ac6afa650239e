/*
 * One game's progress row. Every field is fixed at construction except progress, which setProgress
 * updates in place, so anything holding this object sees the new value.
 */
package com.jalsario.tower.model;

/**
 * One row of the progress screen; progress is a percentage from 0 to 100.
 */
public class ProgressItem {

    private final int gameId;
    private final int icon;
    private final int name;
    private final int progressDrawable;
    /**
     * A float, so fractions of a percent such as 42.5 are kept.
     */
    private float progress;

    public ProgressItem(int gameId, int icon, int name, int progressDrawable, float progress) {
        this.gameId = gameId;
        this.icon = icon;
        this.name = name;
        this.progressDrawable = progressDrawable;
        this.progress = progress;
    }

    public int getGameId() {
        return gameId;
    }

    public int getIcon() {
        return icon;
    }

    public int getName() {
        return name;
    }

    public int getProgressDrawable() {
        return progressDrawable;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
