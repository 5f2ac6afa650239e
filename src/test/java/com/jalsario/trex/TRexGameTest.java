/*
 * Plays game 2 frame by frame. Robolectric's Choreographer is paused with a 16 ms frame delay, and
 * each helper advances the looper with TestSupport.idle and then draws the view onto an off-screen
 * bitmap, which is what moves the game. Private fields of TRexGameView are read and written
 * through ReflectionHelpers, so their names here must match the view. start() fixes the enemy type
 * through the view's random; countdown() waits until the pause button is enabled. The tests then
 * tap, press the HintButtons and check score, position, loss and dialogs.
 */
package com.jalsario.trex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsario.tower.R;
import com.jalsario.tower.TRexActivity;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.dialog.DialogContinue;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.view.HintButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Random;

/** TRex (game 2) started from the map and played with taps; the game clock follows the test's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalsario.trex")
public class TRexGameTest {
    /** Enemy type picks: a ground rock (type 0) and a high flyer (type 7, a star in event stages 2 and 4). */
    private static final double ROCK = 0.1;
    private static final double HIGH_FLYER = 0.88;

    private TRexActivity activity;
    private TRexGameView view;
    private Canvas canvas;

    /** Starts game 2 as the map does; from then on every enemy has the given type, one each 720 game ms. */
    private void start(int mode, double type) {
        activity = TestSupport.<TRexActivity>startGame(2, mode).get();
        TestSupport.idle(16); // the first frame lays the screen out
        view = TestSupport.gameView(activity);
        // Every nextDouble call returns the chosen type and every nextInt call returns 0; all
        // other Random methods are left as they are.
        ReflectionHelpers.setField(view, "random", new Random() {
            @Override
            public double nextDouble() {
                return type;
            }

            @Override
            public int nextInt(int bound) {
                return 0;
            }
        });
        // The canvas is sized from the view only after the first frame has laid it out. Before
        // that the width is 0, and Bitmap.createBitmap throws for a zero size.
        canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
    }

    /** Frames until the 3-2-1 countdown has ended. */
    private void countdown() {
        View pause = activity.findViewById(R.id.pauseBtn);
        // Stops after 4000 ms, 250 frames, so the assertion fails instead of the loop hanging.
        for (int t = 0; t < 4000 && !pause.isEnabled(); t += 16) {
            frames(16);
        }
        assertTrue(pause.isEnabled());
    }

    private void noEnemies() {
        // Long.MAX_VALUE means the time for the next enemy is never reached.
        ReflectionHelpers.setField(view, "nextEnemyTime", Long.MAX_VALUE);
    }

    /** Frames of 16 ms, as the screen draws them. */
    private void frames(long ms) {
        // Rounds up to whole frames: frames(100) runs 7 frames, or 112 ms.
        for (long t = 0; t < ms; t += 16) {
            TestSupport.idle(16);
            view.draw(canvas);
        }
    }

    /** Frames until the game clock has moved on by ms. */
    private void game(long ms) {
        // Waits on the game clock rather than the test clock, because the game clock runs slower
        // when the game is slowed.
        long end = ReflectionHelpers.<Long>getField(view, "gameTime") + ms;
        while (ReflectionHelpers.<Long>getField(view, "gameTime") < end) {
            frames(16);
        }
    }

    /** One frame after ms: the score gained in it (the coefficient of the frame before applies). */
    private int step(long ms) {
        int before = score();
        // One idle of the whole interval and then a single draw, so the score gained comes from a
        // single frame.
        TestSupport.idle(ms);
        view.draw(canvas);
        return score() - before;
    }

    private void tap() {
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        TestSupport.touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    private int score() {
        // Works only while the field shows a number; in the event stage it shows a goal count such
        // as "10/10", which the event test reads as text.
        return Integer.parseInt(((TextView) activity.findViewById(R.id.currentScoreTextView)).getText().toString());
    }

    private RectF player() {
        return ReflectionHelpers.getField(view, "playerRect");
    }

    private float ground() {
        return ReflectionHelpers.getField(view, "fieldPlayer");
    }

    private boolean lost() {
        return ReflectionHelpers.getField(view, "isLose");
    }

    private List<Enemy> enemies() {
        return ReflectionHelpers.getField(view, "enemies");
    }

    @Before
    public void framesAtTheScreensPace() {
        // Set before each test so that frames arrive 16 ms apart as TestSupport.idle moves the
        // clock; the helpers rely on that pace.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @Test
    public void runScoresWithTimeAndEndsWhenOpaquePixelsOfARockMeetTheDino() {
        // Marks the tutorial as done so the first-run stop before the rock does not happen.
        Prefs.setTutorialShown(2);
        start(0, ROCK);
        assertFalse(activity.findViewById(R.id.pauseBtn).isEnabled());
        frames(1000);
        // One second into the countdown, the counter shows "2" and no points have been scored yet.
        assertTrue(counterShows("2"));
        assertEquals(0, score());
        countdown();
        frames(300);
        int score = score();
        assertTrue(score > 0);
        // The score is half the game time in milliseconds: 600 game ms give 300 points.
        assertEquals(ReflectionHelpers.<Long>getField(view, "gameTime") / 2, score);

        // the boxes meet first over the dino's transparent margin: the run goes on
        for (int t = 0; t < 3000 && !RectF.intersects(enemies().get(0).getRect(), player()); t += 16) {
            frames(16);
        }
        // The rectangles already overlap here, yet the run goes on until opaque pixels meet, which
        // must happen within the next second.
        assertTrue(RectF.intersects(enemies().get(0).getRect(), player()));
        assertFalse(lost());
        frames(1000);
        assertTrue(lost());
        Dialog end = ShadowDialog.getLatestDialog();
        assertNotNull(end);
        assertTrue(end.isShowing());
        score = score();
        frames(500);
        // After the loss the score is frozen, and it has been stored as the best score for game 2.
        assertEquals(score, score());
        assertEquals(score, Prefs.getMaxScore(2));
    }

    @Test
    public void tapJumpsAndATapOnTheWayDownQueuesTheNextJump() {
        Prefs.setTutorialShown(2);
        start(0, ROCK);
        countdown();
        noEnemies();
        frames(100);
        // The bottom of the player's box while at rest on the ground.
        float ground = player().bottom;
        tap();
        game(100);
        // 100 game ms into the jump, the dino must be more than 10 px above the ground.
        assertTrue(player().bottom < ground - 10);
        tap(); // still rising: dropped
        game(700); // a jump lasts 720 game ms
        // 100 + 700 = 800 game ms, past the 720 ms jump, and the tap that was dropped started no
        // second jump.
        assertEquals(ground, player().bottom, 0.01);

        tap();
        game(500); // falling
        tap();
        // The tap at 500 ms is queued; landing at 720 starts the next jump, so the dino is in the
        // air by 800.
        game(300); // landed at 720, and the queued jump has started
        assertTrue(player().bottom < ground - 10);
        // The view's fieldPlayer must equal the resting bottom measured above.
        assertEquals(ground(), ground, 0.01);
    }

    @Test
    public void slowHalvesTheSpeedFor15SecondsFromStockThenCoinsAndSpeedStepsUpWithScore() {
        Prefs.setTutorialShown(2);
        Prefs.addTimers(1);
        Prefs.setCoins(50);
        start(0, ROCK);
        countdown();
        noEnemies();
        frames(16);
        // The full-speed ratio is 1.5 here, so halving the speed makes the ratio 3: 1500 / 3 = 500
        // game ms, giving 250 points.
        assertEquals(500, step(1500)); // 1500 ms / 1.5 = 1000 game ms, half of it in points

        HintButton slow = activity.findViewById(R.id.slowBtn);
        // The timer in stock is used before any coins are spent: timers go from 1 to 0 and the bar
        // is full at 1000.
        slow.performClick();
        assertEquals(0, Prefs.getTimers());
        assertEquals(1000, slow.getProgress());
        // One short frame lets the slow coefficient take effect before the measured frame.
        step(16);
        assertEquals(250, step(1500));
        slow.performClick(); // already slow: nothing is spent
        assertEquals(50, Prefs.getCoins());

        // 1.5 + 7.5 s have passed, plus the short frames; 6 of the 15 s are left, so the progress
        // is 1000 × 6 / 15 = 400.
        TestSupport.idle(7500);
        assertEquals(400, slow.getProgress(), 20); // 9 of the 15 s are gone
        // Runs past the end of the 15 s.
        step(7500);
        step(16);
        // back to full speed, and past 1000 points the game runs at 1 / 1.4
        assertTrue(score() > 1000);
        // Above 1000 points the ratio is 1.4: 1500 / 1.4 ≈ 1071 game ms, giving 535 points.
        assertEquals(Math.round(1500 / 1.4f) / 2, step(1500), 1);

        slow.performClick();
        // With no timers left, slowing costs the 50 coins.
        assertEquals(0, Prefs.getCoins());
        step(16);
        // Slowing doubles 1.4 to 2.8: 1500 / 2.8 ≈ 536 game ms, giving 268 points.
        assertEquals(Math.round(1500 / 2.8f) / 2, step(1500), 1);
    }

    @Test
    public void armorSmashesRocksFor15SecondsThenARockEndsTheRun() {
        Prefs.setTutorialShown(2);
        Prefs.setCoins(150);
        start(0, ROCK);
        countdown();
        activity.findViewById(R.id.armorBtn).performClick();
        // Armor costs 100 coins, leaving 50 of the 150.
        assertEquals(50, Prefs.getCoins());

        frames(6000);
        assertFalse(lost());
        assertTrue(score() > 1000);
        for (Enemy enemy : enemies()) {
            assertTrue(enemy.getRect().right > player().left); // smashed, none got past
        }
        // 6000 + 9500 ms takes the run past the 15 s of armor; within the next 2000 ms a rock must
        // end it.
        frames(9500);
        frames(2000);
        assertTrue(lost());
    }

    @Test
    public void firstRunStopsTheWorldBeforeTheRockUntilTheTap() {
        // The tutorial is not marked as shown, so this run is a first run.
        start(0, ROCK);
        countdown();
        float ground = player().bottom;
        View hand = activity.findViewById(R.id.tutorialHandContainer);
        TextView text = activity.findViewById(R.id.tutorialText);
        frames(100);
        tap(); // taps before the prompt are ignored
        frames(100);
        // The early tap made no jump: the dino is still on the ground.
        assertEquals(ground(), player().bottom, 0.01);

        for (int t = 0; t < 3000 && hand.getVisibility() != View.VISIBLE; t += 16) {
            frames(16);
        }
        assertEquals(View.VISIBLE, hand.getVisibility());
        assertEquals(activity.getString(R.string.tap), text.getText().toString());
        int score = score();
        frames(1000);
        assertEquals(score, score());
        // While the prompt shows, the score is frozen and the tutorial is not yet recorded as
        // shown.
        assertFalse(Prefs.isTutorialShown(2));

        tap();
        // The tap at the prompt hides the hand, records the tutorial as shown and lets the run go
        // on.
        assertEquals(View.GONE, hand.getVisibility());
        assertTrue(Prefs.isTutorialShown(2));
        frames(1000);
        assertFalse(lost());
        assertTrue(score() > score);

        // the prompt comes once more for the next rock
        for (int t = 0; t < 3000 && hand.getVisibility() != View.VISIBLE; t += 16) {
            frames(16);
        }
        // The prompt appears again for the next rock in the same run, even though the tutorial is
        // now recorded as shown.
        assertEquals(View.VISIBLE, hand.getVisibility());
        tap();
        assertEquals(View.GONE, hand.getVisibility());
        frames(1000);
        assertFalse(lost());
    }

    @Test
    public void pauseStopsTheRunAndResumeCountsDownAgain() {
        Prefs.setTutorialShown(2);
        start(0, ROCK);
        countdown();
        noEnemies();
        frames(500);
        View pause = activity.findViewById(R.id.pauseBtn);
        pause.performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // Pause opens the settings dialog; during it taps are ignored and the score and the dino's
        // position stay frozen.
        assertTrue(settings.isShowing());
        int score = score();
        float y = player().bottom;
        tap();
        frames(2000);
        assertEquals(score, score());
        assertEquals(y, player().bottom, 0.01);

        settings.findViewById(R.id.settingsClose).performClick();
        // Closing the settings must bring back the "3" of a new countdown within 500 ms.
        for (int t = 0; t < 500 && !counterShows("3"); t += 16) {
            frames(16);
        }
        assertTrue(counterShows("3"));
        assertFalse(pause.isEnabled());
        frames(1500);
        assertEquals(score, score());
        // 1500 + 2000 ms cover the countdown; only then do the pause button and scoring resume.
        frames(2000);
        assertTrue(pause.isEnabled());
        assertTrue(score() > score);
    }

    private boolean counterShows(String digit) {
        // Looks for a TextView child of the container showing the given digit; that is where the
        // countdown digits are checked.
        ViewGroup container = activity.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView && digit.equals(((TextView) child).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void continueAfterGameOverClearsTheRocksLandsTheDinoAndCountsDown() {
        Prefs.setTutorialShown(2);
        Prefs.setMaxScore(2, 3000);
        start(0, ROCK);
        countdown();
        ReflectionHelpers.setField(view, "gameTime", 4800L); // a run of 2400 points so far
        // Rocks keep coming and nothing taps, so a rock must end the run within 3000 ms.
        for (int t = 0; t < 3000 && !lost(); t += 16) {
            frames(16);
        }
        assertTrue(lost());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof DialogContinue);
        offer.findViewById(R.id.continueWatchAdBtn).performClick();
        // Lets the click on the watch-ad button take effect before the next frame is drawn.
        TestSupport.idle(100);

        view.draw(canvas);
        assertFalse(lost());
        assertTrue(enemies().isEmpty());
        assertEquals(ground(), player().bottom, 0.01);
        // The continued run restarts with no rocks, the dino on the ground and a new countdown
        // with pause disabled. The score stays frozen through that countdown.
        assertFalse(activity.findViewById(R.id.pauseBtn).isEnabled());
        int score = score();
        frames(1500);
        assertEquals(score, score());
        frames(2000);
        assertTrue(score() > score);
    }

    @Test
    public void eventStageTwoTurnsHighFlyersIntoStarsAndCaughtStarsReachTheGoal() {
        Prefs.setTutorialShown(2);
        Prefs.setEventStage(2);
        start(1, HIGH_FLYER);
        countdown();
        // Keeps the list object the field holds now, and reads the stars from it on every frame.
        List<Star> stars = ReflectionHelpers.getField(view, "eventStars");
        Star tapped = null;
        for (int t = 0; t < 20000 && Prefs.getEventStage() == 2; t += 16) {
            frames(16);
            // In event stage 2 the high flyer type must bring stars only, never enemies.
            assertTrue(enemies().isEmpty());
            // a player jumps as a star comes within a third of the width
            for (Star star : stars) {
                // Remembering the last star tapped for means each star gets a single jump.
                if (star != tapped && star.getRect().left < view.getWidth() / 3f) {
                    tapped = star;
                    tap();
                }
            }
        }
        // Catching the goal moves the event to stage 3. The score field then shows the goal count
        // as text instead of points.
        assertEquals(3, Prefs.getEventStage());
        assertEquals("10/10", ((TextView) activity.findViewById(R.id.currentScoreTextView)).getText().toString());
    }
}

