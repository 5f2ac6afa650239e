/*
 * Drives the real start menu under Robolectric and checks what a player would see: the counters in
 * the top bars, the privacy dialog, the menu buttons, the bottom tabs and the Back key. Each test
 * seeds Prefs before launching, because the menu reads them as it builds its screen. It then
 * clicks views and checks either the fragment in fragmentContainer or the latest dialog recorded
 * by ShadowDialog. The helpers share the controller and activity that launch() sets, so launch
 * must run before any of them.
 */
package com.jalsario.tower.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsario.tower.Launcher;
import com.jalsario.tower.R;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.dialog.DialogLeaderBoard;
import com.jalsario.tower.dialog.DialogPrivacyPolicy;
import com.jalsario.tower.dialog.DialogRateUs;
import com.jalsario.tower.dialog.DialogSettings;
import com.jalsario.tower.fragment.EventFragment;
import com.jalsario.tower.fragment.MapFragment;
import com.jalsario.tower.fragment.MenuFragment;
import com.jalsario.tower.fragment.ProgressFragment;
import com.jalsario.tower.fragment.ShopFragment;
import com.jalsario.tower.model.LeaderBoardItem;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The start menu as a user meets it, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Kept so a test can pause, resume or destroy the same activity and make it read its state
     * again on resume.
     */
    private ActivityController<Activity> controller;
    private FragmentActivity menu;

    private void launch() {
        controller = Launcher.start();
        menu = (FragmentActivity) controller.get();
    }

    /**
     * Tabs and menu buttons replace the fragment in fragmentContainer, so the screen is looked up
     * again on every call rather than stored.
     */
    private Fragment screen() {
        return menu.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Menu buttons are looked up in the shown fragment's own view, so this only finds them while
     * the menu screen is the one shown.
     */
    private View menuButton(int id) {
        return screen().getView().findViewById(id);
    }

    /**
     * Tab buttons are found inside bottomBar, which belongs to the activity, so they stay
     * reachable whichever screen is shown.
     */
    private View bar(int id) {
        return menu.findViewById(R.id.bottomBar).findViewById(id);
    }

    /**
     * The rate-us test shows that taps within 500 ms count once, so the 700 ms pause lets the next
     * click in the same test register.
     */
    private static void click(View view) {
        view.performClick();
        TestSupport.idle(700);
    }

    /**
     * The latest dialog is still returned after it is dismissed, so callers check its type or
     * isShowing, not only that it exists.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsCountersAndThePrivacyPolicyOnlyUntilAccepted() {
        // The menu shows the sum of the best scores across games, so 1200 + 300 gives the 1500
        // checked in both the menu and the top bar.
        Prefs.setMaxScore(0, 1200);
        Prefs.setMaxScore(2, 300);
        launch();

        assertTrue(screen() instanceof MenuFragment);
        assertEquals("1500", text(screen().getView(), R.id.menuScoreText));
        assertEquals("1500", text(menu.findViewById(R.id.topBar), R.id.topScoreText));
        // Nothing sets coins, event coins or lives here, so 100, 100 and 5 are what the app starts
        // with.
        assertEquals("100", text(menu.findViewById(R.id.topBar), R.id.mapCoinsText));
        assertEquals("100", text(menu.findViewById(R.id.topEventBar), R.id.mapEventCoinsText));
        assertEquals("5", text(menu.findViewById(R.id.topEventBar), R.id.mapEventLives));

        Dialog privacy = dialog();
        assertTrue(privacy instanceof DialogPrivacyPolicy);
        assertTrue(privacy.isShowing());
        click(privacy.findViewById(R.id.acceptBtn));
        assertFalse(privacy.isShowing());
        assertTrue(Prefs.isPrivacyPolicyAccepted());

        // After the full relaunch the latest dialog is still the accepted one, which shows that no
        // new privacy dialog was created.
        controller.pause().stop().destroy();
        launch();
        assertTrue(screen() instanceof MenuFragment);
        assertEquals(privacy, dialog());
    }

    @Test
    public void menuButtonsDoWhatTheMenuSays() {
        // Accepted up front so the privacy dialog neither covers the menu nor becomes the latest
        // dialog.
        Prefs.setPrivacyPolicyAccepted();
        launch();

        // Play opens the map in MapFragmentTest; Event is followed in tabsAndTopBarSwitchScreensAndBackGoesWhereItShould
        click(menuButton(R.id.menuRateUsBtn));
        assertTrue(dialog() instanceof DialogRateUs);
        click(menuButton(R.id.menuSettingsBtn));
        assertTrue(dialog() instanceof DialogSettings);
        click(menuButton(R.id.menuScoreBtn));
        assertTrue(dialog() instanceof DialogLeaderBoard);
        // Opened from the menu, the leaderboard shows the all-games board.
        assertEquals(menu.getString(R.string.all_games), text(dialog().getWindow().getDecorView(), R.id.bardLabel));

        click(menuButton(R.id.menuShopBtn));
        assertTrue(screen() instanceof ShopFragment);
    }

    @Test
    public void tabsAndTopBarSwitchScreensAndBackGoesWhereItShould() {
        Prefs.setPrivacyPolicyAccepted();
        launch();

        // Choosing the Progress tab selects its button; going to the shop through the coin icon
        // clears that selection.
        click(bar(R.id.menuProgressBtn));
        assertTrue(screen() instanceof ProgressFragment);
        assertTrue(bar(R.id.menuProgressBtn).isSelected());
        click(menu.findViewById(R.id.mapCoinIcon));
        assertTrue(screen() instanceof ShopFragment);
        assertFalse(bar(R.id.menuProgressBtn).isSelected());
        click(bar(R.id.menuMapBtn));
        assertTrue(screen() instanceof MapFragment);
        click(menu.findViewById(R.id.mapSettingsBtn));
        assertTrue(dialog() instanceof DialogSettings);
        dialog().dismiss();
        // The score background in the top bar opens the leaderboard from the map as well.
        click(menu.findViewById(R.id.topScoreBg));
        assertTrue(dialog() instanceof DialogLeaderBoard);
        dialog().dismiss();

        // events from the map go back to the map; from a tab back goes to the menu
        click(screen().getView().findViewById(R.id.mapEventBtn));
        assertTrue(screen() instanceof EventFragment);
        menu.onBackPressed();
        // The pause lets the fragment swap finish before the screen is read.
        TestSupport.idle(500);
        assertTrue(screen() instanceof MapFragment);
        assertTrue(bar(R.id.menuMapBtn).isSelected());
        menu.onBackPressed();
        TestSupport.idle(500);
        assertTrue(screen() instanceof MenuFragment);
        assertFalse(bar(R.id.menuMapBtn).isSelected());

        // events from the menu go back to the menu; from the menu back leaves
        click(menuButton(R.id.menuEventBtn));
        assertTrue(screen() instanceof EventFragment);
        menu.onBackPressed();
        TestSupport.idle(500);
        assertTrue(screen() instanceof MenuFragment);
        // On the menu itself Back finishes the activity instead of swapping screens, so no pause
        // is needed before the check.
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void backWhileTheLayoutIsStillInflatingLeaves() {
        Prefs.setPrivacyPolicyAccepted();
        TestSupport.mediaInfo();
        // started and resumed with the main looper not yet idled: the background inflate is not delivered yet
        MenuActivity early = Robolectric.buildActivity(MenuActivity.class).create().start().resume().get();
        early.onBackPressed();
        assertTrue(early.isFinishing());
        Launcher.settle(early);
    }

    @Test
    public void leaderBoardPlacesThePlayerByScore() {
        Prefs.setPrivacyPolicyAccepted();
        // Game id -1 gives the board the player is placed into; the list shows these entries plus
        // one row for the player.
        List<LeaderBoardItem> board = DataManager.getScoresByGameId(-1);
        // The midpoint of the third and fourth scores places the player fourth: for example, 900
        // and 700 give 800, so the row at index 3 must be the player's.
        int score = (board.get(2).getScore() + board.get(3).getScore()) / 2;
        Prefs.setMaxScore(1, score);
        launch();

        click(menuButton(R.id.menuScoreBtn));
        RecyclerView list = dialog().findViewById(R.id.boardRecyclerView);
        // A 60000 px height makes RecyclerView bind every row as a child, not only those on
        // screen, so the child count is the board size plus one.
        TestSupport.layout(list, 720, 60000);
        assertEquals(board.size() + 1, list.getChildCount());
        View me = list.getChildAt(3);
        assertEquals("4", text(me, R.id.itemPosition));
        assertEquals("You", text(me, R.id.itemName));
        assertEquals(String.valueOf(score), text(me, R.id.itemScore));
        // Scores must never rise from top to bottom; starting from Integer.MAX_VALUE lets the
        // first row always pass.
        int previous = Integer.MAX_VALUE;
        for (int i = 0; i < list.getChildCount(); i++) {
            int rowScore = Integer.parseInt(text(list.getChildAt(i), R.id.itemScore));
            assertTrue(rowScore <= previous);
            previous = rowScore;
        }
    }

    @Test
    public void rateUsOpensTheStoreForFourOrFiveStarsAndThanksOtherwise() {
        Prefs.setPrivacyPolicyAccepted();
        launch();

        click(menuButton(R.id.menuRateUsBtn));
        dialog().findViewById(R.id.star4).performClick(); // two taps within the 500 ms rate once
        TestSupport.idle(200);
        // Five stars opens the market link for the app's package, and exactly one started activity
        // is recorded.
        click(dialog().findViewById(R.id.star5));
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("market://details?id=com.jalsario.tower", store.getDataString());
        assertNull(shadowOf(menu).getNextStartedActivity());

        click(menuButton(R.id.menuRateUsBtn));
        // Three stars starts nothing and shows the low-rating toast instead.
        click(dialog().findViewById(R.id.star3));
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        assertEquals(menu.getString(R.string.low_rating_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsSwitchesAreStoredAndShownAgain() {
        Prefs.setPrivacyPolicyAccepted();
        launch();

        click(menuButton(R.id.menuSettingsBtn));
        Dialog settings = dialog();
        // Each switch starts on, and one click turns it off and saves that in Prefs at once,
        // before the dialog closes.
        click(settings.findViewById(R.id.musicSwitch));
        click(settings.findViewById(R.id.soundSwitch));
        click(settings.findViewById(R.id.notificationSwitch));
        assertFalse(Prefs.isMusicEnabled());
        assertFalse(Prefs.isSoundEnabled());
        assertFalse(Prefs.isNotificationsEnabled());
        click(settings.findViewById(R.id.settingsClose));
        assertFalse(settings.isShowing());

        // Reopening builds a new dialog, which reads the saved off state back from Prefs.
        click(menuButton(R.id.menuSettingsBtn));
        assertFalse(((Switch) dialog().findViewById(R.id.musicSwitch)).isChecked());
        click(dialog().findViewById(R.id.musicSwitch));
        assertTrue(Prefs.isMusicEnabled());
    }

    @Test
    public void eventLivesComeBackOnePerFullHalfHourUpToFive() {
        Prefs.setPrivacyPolicyAccepted();
        // One life, with the last life stamped 65 minutes ago: two full half hours have passed, so
        // 1 + 2 = 3.
        Prefs.setEventLives(1);
        stampLastLife(65);
        launch();
        View eventBar = menu.findViewById(R.id.topEventBar);
        assertEquals("3", text(eventBar, R.id.mapEventLives));

        // Four lives and 95 minutes: three half hours would make 7, but the count stops at 5.
        Prefs.setEventLives(4);
        stampLastLife(95);
        // Pausing and resuming makes the activity recount lives, and the same top bar view then
        // shows the new value.
        controller.pause().resume();
        assertEquals("5", text(eventBar, R.id.mapEventLives));

        // 29 minutes falls short of a full half hour, so 2 stays 2.
        Prefs.setEventLives(2);
        stampLastLife(29);
        controller.pause().resume();
        assertEquals("2", text(eventBar, R.id.mapEventLives));
    }

    /**
     * Writes the stamp straight into the app's "prefs" file, minutesAgo minutes before now in
     * milliseconds; apply() sets the value in memory before it returns.
     */
    private static void stampLastLife(int minutesAgo) {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_even_live", System.currentTimeMillis() - minutesAgo * 60_000L).apply();
    }
}
