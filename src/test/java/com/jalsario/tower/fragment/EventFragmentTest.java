/*
 * Plays the daily event end to end on a real MenuActivity, with the app's clock, the main looper
 * and animation frames all driven by the test. setUp moves each test onto fresh days at noon and
 * pauses the Choreographer, so idle() must step time in frame-sized pieces for animations to run.
 * openMenu waits for the menu to be inflated, openEvent taps its event button, and
 * playCurrentLevel hands over to the game activity that a level starts. backToMenu then resumes
 * the menu the way Android would. Prefs are seeded before opening, because the screens read the
 * stage, lives and tutorial flags when they show.
 */
package com.jalsario.tower.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.activity.BaseGameActivity;
import com.jalsario.tower.activity.MenuActivity;
import com.jalsario.tower.dialog.DialogEvent;
import com.jalsario.tower.dialog.DialogEventIntro;
import com.jalsario.tower.dialog.DialogEventLevel;
import com.jalsario.tower.dialog.DialogEventLevelCompleted;
import com.jalsario.tower.dialog.DialogEventLevelFailed;
import com.jalsario.tower.dialog.DialogEventNoLives;
import com.jalsario.tower.dialog.DialogEventReward;
import com.jalsario.tower.model.EventReward;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.EventUtils;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.view.PulseDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;

/** The event screen as a player reaches it: from the start menu's event button. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the app reads its clock from the test's SystemClock.
@Config(instrumentedPackages = "com.jalsario")
public class EventFragmentTest {

    /**
     * Static, so it keeps growing across tests in the same JVM. Each test may use day and day + 1,
     * so stepping by 2 keeps tests from sharing a day.
     */
    private static int day;

    private ActivityController<MenuActivity> menu;

    @Before
    public void setUp() {
        // Frames come at the looper's pace, so animations take the time the test moves on.
        ShadowChoreographer.setPaused(true);
        // The main Choreographer keeps its last frame time across tests, so each test runs on
        // later days than the one before.
        day += 2;
        // Noon leaves the event running for the test; the countdown test moves the clock close to
        // its end instead.
        setClock(0, 12, 0, 0);
        Prefs.setPrivacyPolicyAccepted();
    }

    @After
    public void tearDown() {
        // Lets ButterKnife's click debounce, a static flag, be re-enabled before the next test.
        idle(100);
    }

    /** Moves the app's clock (it only goes forward) to a local time, days after the test's first day. */
    private static void setClock(int days, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time fields, so only the date and time set next count, with
        // milliseconds at zero.
        c.clear();
        c.set(2026, Calendar.JANUARY, day + days, hour, minute, second);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
    }

    /** Moves time on frame by frame; the paused Choreographer starts animations only then. */
    private static void idle(long ms) {
        // Steps of at most 16 ms, one frame each: idle(100) is six 16 ms steps and then a final 4
        // ms one.
        for (long t = 0; t < ms; t += 16) {
            TestSupport.idle(Math.min(16, ms - t));
        }
    }

    private MenuActivity openMenu() {
        TestSupport.mediaInfo();
        menu = Robolectric.buildActivity(MenuActivity.class).setup();
        // AsyncLayoutInflater inflates on its own thread and delivers through the main looper.
        for (int i = 0; i < 6000 && menu.get().findViewById(R.id.menuEventBtn) == null; i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(10);
        }
        // Gives posted work 300 ms to run before the screen is read.
        idle(300);
        return menu.get();
    }

    private MenuActivity openEvent() {
        MenuActivity activity = openMenu();
        View eventBtn = activity.findViewById(R.id.menuEventBtn);
        // The event button is only visible while an event runs, so this also checks that the clock
        // landed inside one.
        assertEquals(View.VISIBLE, eventBtn.getVisibility());
        eventBtn.performClick();
        idle(100);
        return activity;
    }

    private <T extends View> T view(int id) {
        return menu.get().findViewById(id);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(100);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Compares by the resource the drawable was made from, which tells the done, active and locked
     * level art apart.
     */
    private static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Returns to the menu activity after another screen, as Android resumes it. */
    private void backToMenu() {
        // Runs the full stop, restart and resume sequence Android uses when another screen closes,
        // so the event screen reads Prefs again.
        menu.pause().stop().restart().start().resume();
        idle(100);
    }

    /** Plays the current level from its task dialog and returns the game Android would start. */
    private ActivityController<BaseGameActivity> playCurrentLevel(int levelId) throws Exception {
        // Clicks the level and then Play in its task dialog. The game class is built from the
        // started Intent, so it gets the same extras. The menu is paused and stopped first, as the
        // game would cover it.
        view(levelId).performClick();
        idle(100);
        click(ShadowDialog.getLatestDialog(), R.id.playBtn);
        Intent intent = shadowOf(menu.get()).getNextStartedActivity();
        menu.pause().stop();
        @SuppressWarnings("unchecked")
        Class<BaseGameActivity> cls = (Class<BaseGameActivity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<BaseGameActivity> game = Robolectric.buildActivity(cls, intent).setup();
        idle(100);
        return game;
    }

    @Test
    public void firstVisitShowsTwoPageIntroThenHandOverLevel1() {
        openEvent();
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro instanceof DialogEventIntro);
        ViewPager pager = intro.findViewById(R.id.viewPager);
        ViewGroup dots = intro.findViewById(R.id.dotIndicator);
        // One dot per intro page, so two pages.
        assertEquals(2, ((ViewGroup) dots.getChildAt(0)).getChildCount());
        assertEquals("Next", text(intro, R.id.nextBtn));

        click(intro, R.id.nextBtn);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("OK", text(intro, R.id.nextBtn));
        click(intro, R.id.nextBtn);
        assertFalse(intro.isShowing());

        ImageView hand = view(R.id.tutorialHand);
        // After a short delay the hand shows above level 1, with a negative vertical offset.
        idle(500);
        assertEquals(View.VISIBLE, hand.getVisibility());
        assertTrue(hand.getTranslationY() < 0);

        // With the intro closed, level 1 is the current level and opens its task dialog.
        view(R.id.level1).performClick();
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogEventLevel);
    }

    @Test
    public void mapShowsDoneCurrentPulsingAndLockedLevels() {
        Prefs.setEventTutorialShown();
        // Equal current and previous stages mean there is no fade to play: levels 1 and 2 are
        // done, 3 is current, and 4 and 5 are locked.
        Prefs.setEventStage(3);
        Prefs.setPrevEventStage(3);
        openEvent();
        // One second lets the pulse and scale animations start.
        idle(1000);

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(R.drawable.event_level_done, image(view(R.id.level1)));
        assertEquals(R.drawable.event_level_done, image(view(R.id.level2)));
        assertEquals(R.drawable.event_level_3_active, image(view(R.id.level3)));
        assertEquals(R.drawable.event_level_4_unactive, image(view(R.id.level4)));
        assertEquals(R.drawable.event_level_5_unactive, image(view(R.id.level5)));
        // Only the current level pulses and is scaled above 1.
        assertTrue(view(R.id.levelThreePulseView).getBackground() instanceof PulseDrawable);
        assertNull(view(R.id.levelTwoPulseView).getBackground());
        assertNull(view(R.id.levelFourPulseView).getBackground());
        assertTrue(view(R.id.level3).getScaleX() > 1f);
        // Scenery shows only for passed levels, so level 2's tree and mushroom are visible but
        // level 3's tree is not.
        assertEquals(View.VISIBLE, view(R.id.level2BigTree).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.level2Mushroom).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.level3BigTree).getVisibility());

        // A done level does nothing.
        view(R.id.level1).performClick();
        idle(100);
        // Still no dialog at all: the intro is skipped because the tutorial is marked shown, and a
        // done level opens nothing.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void droppedStageFadesBackLevelByLevelWithClicksBlocked() {
        Prefs.setEventTutorialShown();
        Prefs.setEventStage(1);
        // A previous stage of 4 above the current stage of 1 makes the map start at level 4 and
        // fade back to level 1.
        Prefs.setPrevEventStage(4);
        openEvent();

        assertEquals(View.VISIBLE, view(R.id.level3BigTree).getVisibility());
        // While the fade runs, level taps are ignored, so no dialog appears.
        view(R.id.level1).performClick();
        idle(100);
        assertNull(ShadowDialog.getLatestDialog());

        // Levels 4 and 3 have faded after two steps of 800 ms; level 1 has not yet.
        idle(1900);
        assertEquals(View.INVISIBLE, view(R.id.level3BigTree).getVisibility());
        assertEquals(R.drawable.event_level_3_unactive, image(view(R.id.level3)));
        assertEquals(View.VISIBLE, view(R.id.level1BigTree).getVisibility());

        // With 2500 ms more the fade reaches level 1, which becomes current, and the previous
        // stage is saved as 1 so the fade does not play again.
        idle(2500);
        assertEquals(View.INVISIBLE, view(R.id.level1BigTree).getVisibility());
        assertEquals(R.drawable.event_level_1_active, image(view(R.id.level1)));
        assertTrue(view(R.id.levelOnePulseView).getBackground() instanceof PulseDrawable);
        assertEquals(1, Prefs.getPrevEventStage());

        view(R.id.level1).performClick();
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogEventLevel);

        // Level 1 won again: its faded trees show once more.
        Prefs.setEventStage(2);
        backToMenu();
        assertEquals(View.VISIBLE, view(R.id.level1BigTree).getVisibility());
        assertEquals(1f, view(R.id.level1BigTree).getAlpha(), 0f);
    }

    @Test
    public void lockedLevelAndCupShowOverviewAndCurrentLevelStartsEventGame() {
        Prefs.setEventTutorialShown();
        // The saved game id fixes which game the event uses, here rings, so the title and goals
        // are known.
        Prefs.setSavedEventGameId(DataManager.GAME_ID_RINGS);
        Prefs.setEventStage(2);
        Prefs.setPrevEventStage(2);
        MenuActivity activity = openEvent();
        EventReward reward = EventUtils.getEventReward();

        // A locked level opens the event overview rather than a task.
        view(R.id.level4).performClick();
        idle(100);
        Dialog overview = ShadowDialog.getLatestDialog();
        assertTrue(overview instanceof DialogEvent);
        assertEquals("Event: " + App.get().getString(R.string.rings_name), text(overview, R.id.eventTitle));
        assertEquals("2", text(overview, R.id.level2));
        // The overview shows the 150-coin reward and the booster counts that EventUtils reports.
        assertEquals("150", text(overview, R.id.coinsCount));
        assertEquals(String.valueOf(reward.getBooster1Count()), text(overview, R.id.eventBoosterCounter1));
        click(overview, R.id.closeBtn);
        assertFalse(overview.isShowing());

        view(R.id.cupSpaceClickView).performClick();
        idle(100);
        overview = ShadowDialog.getLatestDialog();
        assertTrue(overview instanceof DialogEvent);
        // Play in the overview leads to the current level's task, here level 2.
        click(overview, R.id.playBtn);
        Dialog task = ShadowDialog.getLatestDialog();
        assertTrue(task instanceof DialogEventLevel);
        assertEquals("Level 2", text(task, R.id.eventTitle));
        // The label names the goal the game checks: three combos.
        assertEquals("Make 3 combos", text(task, R.id.goal1Text));
        assertEquals("Finish in 120 s", text(task, R.id.goal2Text));
        // The second booster slot is hidden for this game.
        assertEquals(View.GONE, task.findViewById(R.id.gameBoost2).getVisibility());

        click(task, R.id.playBtn);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.jalsario.tower.RingsActivity", intent.getComponent().getClassName());
        // The game is told through the game_mode_extra extra that it runs in event mode; 0 is read
        // if the extra is missing.
        assertEquals(BaseGameActivity.GAME_MODE_EVENT, intent.getIntExtra("game_mode_extra", 0));
    }

    @Test
    public void noLivesDialogCountsDownAndALifeComesBackAfterHalfAnHour() {
        Prefs.setEventTutorialShown();
        // With no lives left, tapping the current level opens the no-lives dialog and its
        // countdown.
        Prefs.setEventLives(0);
        openEvent();

        view(R.id.level1).performClick();
        idle(100);
        Dialog noLives = ShadowDialog.getLatestDialog();
        assertTrue(noLives instanceof DialogEventNoLives);
        // The countdown starts just under 30:00, and one minute later it reads 28.
        assertTrue(text(noLives, R.id.timerText).startsWith("29:"));
        idle(60_000);
        assertTrue(text(noLives, R.id.timerText).startsWith("28:"));
        click(noLives, R.id.mapBtn);
        assertFalse(noLives.isShowing());

        // Sets the clock 29 minutes past uptime; together with the minute already waited, this
        // passes the half hour, so one life is back on resume.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 29 * 60_000);
        backToMenu();
        assertEquals(1, Prefs.getEventLives());
        view(R.id.level1).performClick();
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogEventLevel);
    }

    @Test
    public void lostLevelCostsALifeAndRestartSendsTheEventBackToStage1() throws Exception {
        Prefs.setEventTutorialShown();
        Prefs.setSavedEventGameId(DataManager.GAME_ID_BLOCK_JEWELS);
        Prefs.setEventStage(2);
        Prefs.setPrevEventStage(2);
        openEvent();

        ActivityController<BaseGameActivity> game = playCurrentLevel(R.id.level2);
        // The 90 s limit runs out with no jewels collected.
        idle(91_000);
        // Losing costs one of the five starting lives.
        assertEquals(4, Prefs.getEventLives());
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(failed instanceof DialogEventLevelFailed);
        assertEquals("2", text(failed, R.id.currentLevelNumber));
        // With no jewels collected, progress is 0%.
        assertEquals("0%", text(failed, R.id.progressText));
        // Restart sets the stage back to 1 and closes the game.
        click(failed, R.id.failRestartBtn);
        assertEquals(1, Prefs.getEventStage());
        assertTrue(game.get().isFinishing());

        backToMenu();
        // Gives the map time to fade back from level 2 to level 1.
        idle(2000);
        assertEquals(R.drawable.event_level_1_active, image(view(R.id.level1)));
        assertEquals(R.drawable.event_level_2_unactive, image(view(R.id.level2)));
        assertEquals(View.INVISIBLE, view(R.id.level1BigTree).getVisibility());
    }

    @Test
    public void wonLastLevelRaisesStageAndTheRewardIsGivenOnceThenTheMenuReturns() throws Exception {
        Prefs.setEventTutorialShown();
        Prefs.setSavedEventGameId(DataManager.GAME_ID_SLICES);
        Prefs.setEventStage(5);
        Prefs.setPrevEventStage(5);
        openEvent();
        EventReward reward = EventUtils.getEventReward();
        int coins = DataManager.get().getCoins();

        ActivityController<BaseGameActivity> game = playCurrentLevel(R.id.level5);
        // The player has reached the 40000 points of level 5 when the 90 s run out.
        Field points = BaseGameActivity.class.getDeclaredField("currentPoints");
        points.setAccessible(true);
        points.setInt(game.get(), 40_000);
        idle(91_000);
        // Winning level 5 raises the stage to 6, past the last level.
        assertEquals(6, Prefs.getEventStage());
        Dialog completed = ShadowDialog.getLatestDialog();
        assertTrue(completed instanceof DialogEventLevelCompleted);
        click(completed, R.id.playBtn);
        assertTrue(game.get().isFinishing());

        backToMenu();
        // On return to the menu, the reward dialog shows.
        Dialog rewardDialog = ShadowDialog.getLatestDialog();
        assertTrue(rewardDialog instanceof DialogEventReward);
        assertEquals("150", text(rewardDialog, R.id.coinsCount));
        // Leaving the app and coming back while the reward is up brings no second one.
        backToMenu();
        assertTrue(rewardDialog == ShadowDialog.getLatestDialog());
        click(rewardDialog, R.id.collectBtn);
        // Collecting adds 150 coins and gives the reward's two booster counts, summed across the
        // four booster kinds.
        assertEquals(coins + 150, DataManager.get().getCoins());
        assertEquals(reward.getBooster1Count() + reward.getBooster2Count(),
                Prefs.getHammers() + Prefs.getShields() + Prefs.getLightnings() + Prefs.getTimers());

        // Back on the start menu, with the event button gone until the next event.
        assertTrue(menu.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof MenuFragment);
        assertEquals(View.GONE, view(R.id.menuEventBtn).getVisibility());
        // Checked again after the return to the menu: only one 150-coin reward was added.
        assertEquals(coins + 150, DataManager.get().getCoins());
    }

    @Test
    public void eventButtonCountsDownAndHidesWhenTheEventEnds() {
        // Ten seconds before 22:00; by the time the menu is open the timer reads 9 seconds, so the
        // 11 s idled next carries the clock past the end.
        setClock(0, 21, 59, 50);
        openMenu();
        assertEquals("00:00:09", ((TextView) view(R.id.menuEventTimer)).getText().toString());
        idle(11_000);
        assertEquals(View.GONE, view(R.id.menuEventBtn).getVisibility());
        assertEquals(View.GONE, view(R.id.menuEventTimer).getVisibility());
    }

    @Test
    public void nextDayBringsANewEventWithAnotherGame() {
        Prefs.setEventTutorialShown();
        // Read on the first day so the first event and its game are set before the clock moves.
        EventUtils.getStartEventDate();
        int firstGame = EventUtils.getEventGameId();
        // Stage 6 marks the first day's event as won.
        Prefs.setEventStage(6);

        setClock(1, 12, 0, 0);
        openEvent();
        // Gives the map time to settle on the new event's first level.
        idle(5000);
        assertEquals(R.drawable.event_level_1_active, image(view(R.id.level1)));
        view(R.id.cupSpaceClickView).performClick();
        idle(100);
        Dialog overview = ShadowDialog.getLatestDialog();
        assertTrue(overview instanceof DialogEvent);
        int newGame = EventUtils.getEventGameId();
        // The new day's event uses a different game, and its overview starts at level 1.
        assertNotEquals(firstGame, newGame);
        assertEquals("Event: " + App.get().getString(DataManager.get().getGameById(newGame).getName()),
                text(overview, R.id.eventTitle));
        assertEquals("1", text(overview, R.id.level1));
    }
}
