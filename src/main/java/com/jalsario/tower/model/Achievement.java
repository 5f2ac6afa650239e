/*
 * A value object for one achievement row: resource ids for the icon and strings, a percentage, and
 * a completion flag, which is the only field that can change after construction.
 */
package com.jalsario.tower.model;

/**
 * One achievement row: its icon and texts, progress in percent (0 to 100) and whether its reward
 * was claimed.
 */
public class Achievement {
    private final int id;
    private final int iconRes;
    private final int titleRes;
    private final int descriptionRes;
    private final int progress;
    private boolean completed;

    public Achievement(int id, int iconRes, int titleRes, int descriptionRes, int progress, boolean completed) {
        this.id = id;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.progress = progress;
        this.completed = completed;
    }

    public int getId() {
        return id;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Changes only this object; other Achievement instances with the same id keep their own flag.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
