/*
 * Callbacks from the menu's fragments to their host activity, covering bar visibility, navigation,
 * dialogs, the leaderboard and UI refresh requests.
 */
package com.jalsario.tower.activity;

import com.jalsario.tower.model.LeaderBoardItem;

import java.util.List;

public interface MenuClickListener {

    void showBars();

    void hideBars();

    void showEventBar();

    void hideEventBar();

    void onMenuPlayClick();

    void onMenuShopClick();

    void onMenuRateUsClick();

    void onMenuSettingsClick();

    void onLeaderBoardClick(int title, List<LeaderBoardItem> leaderBoardItems, int gameId);

    void onUpdateUi();

    void onMenuEventsClick();
}
