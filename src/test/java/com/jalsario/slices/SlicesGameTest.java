/*
 * Plays Slices through its real activity under Robolectric with the frame clock paused, so frames
 * advance only as the tests idle the looper. start launches game 6, seeds the view's generator so
 * every run deals the same items, draws once to lay the six plates out, and settles. Plates, the
 * centre item and flags are read by reflection; a plate's slots are true where free, and the item
 * covers pieces slots from position onward, wrapping past 5. playToTheEnd acts as a player and
 * predicts every score, while the other tests check tutorial, hammer, continue and event stages.
 */
package com.jalsario.slices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.jalsario.tower.R;
import com.jalsario.tower.SlicesActivity;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.dialog.DialogContinue;
import com.jalsario.tower.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Random;

/** Slices (game 6) started from the map and played by tapping plates. */
@RunWith(RobolectricTestRunner.class)
public class SlicesGameTest {
    private SlicesActivity activity;
    private SlicesGameView view;
    private Canvas canvas;

    @Before
    public void framesAtTheScreensPace() {
        // While paused, frames come only from idling, each 16 ms long, so settle and frame decide
        // when animations step.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** Starts game 6 as the map does and waits until the first item has grown in the centre. */
    private void start(int mode) {
        activity = TestSupport.<SlicesActivity>startGame(6, mode).get();
        TestSupport.idle(16);
        view = TestSupport.gameView(activity);
        canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        ReflectionHelpers.setField(view, "random", new Random(6)); // the same items every run
        view.draw(canvas); // the first frame lays the plates out
        settle();
    }

    /** Frames until the moves and the growing of the next item have ended. */
    private void settle() {
        // Always at least two 50 ms steps (t = 0 and 50), then more while isAnimating holds,
        // stopping at 2000 ms (40 steps) if it never clears.
        for (int t = 0; t < 2000 && (t < 100 || ReflectionHelpers.<Boolean>getField(view, "isAnimating")); t += 50) {
            TestSupport.idle(50);
        }
    }

    private void frame(long ms) {
        // Draws before and after the wait; used for the hammer clear, which is checked after 700
        // ms.
        view.draw(canvas);
        TestSupport.idle(ms);
        view.draw(canvas);
    }

    private List<Object> plates() {
        return ReflectionHelpers.getField(view, "rings");
    }

    private Object plate(int i) {
        return plates().get(i);
    }

    private boolean[] slots(Object plate) {
        return ReflectionHelpers.getField(plate, "slots");
    }

    private int pieces(Object plate) {
        int n = 0;
        for (boolean free : slots(plate)) {
            n += free ? 0 : 1;
        }
        return n;
    }

    private Object item() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(view, "centerRing"), "item");
    }

    private int itemPieces() {
        return ReflectionHelpers.getField(item(), "pieces");
    }

    private boolean fits(Object plate) {
        int position = ReflectionHelpers.getField(item(), "position");
        // Walks itemPieces slots from the item's position, wrapping modulo 6: position 5 with 3
        // pieces checks slots 5, 0 and 1.
        for (int i = position; i < position + itemPieces(); i++) {
            if (!slots(plate)[i % 6]) {
                return false;
            }
        }
        return true;
    }

    /** The plate a player picks for the centre item: the fitting one with the fewest (or most) pieces. */
    private Object choose(boolean most) {
        Object best = null;
        for (Object plate : plates()) {
            // The strict comparison keeps the earliest plate in list order on a tie; null means
            // the item fits no plate.
            if (fits(plate) && (best == null || (most ? pieces(plate) > pieces(best) : pieces(plate) < pieces(best)))) {
                best = plate;
            }
        }
        return best;
    }

    /** Taps the plate; the item flies in (200 ms) and the next one grows (200 ms). */
    private void put(Object plate) {
        RectF rect = ReflectionHelpers.getField(plate, "rect");
        // The tap goes to the centre of the plate's rect; settle then waits out the flight and the
        // growing of the next item.
        TestSupport.tap(view, rect.centerX(), rect.centerY());
        settle();
    }

    private int score() {
        return Integer.parseInt(((TextView) activity.findViewById(R.id.currentScoreTextView)).getText().toString());
    }

    private boolean lost() {
        return ReflectionHelpers.getField(view, "isLose");
    }

    /** Plays until the game ends, checking the score and the clears of every move; returns the clears with pieces beside. */
    private int playToTheEnd() {
        int clearsBeside = 0;
        int expected = ReflectionHelpers.<Integer>getField(view, "points");
        for (int turn = 0; turn < 1000 && !lost(); turn++) {
            // a plate without room for the item takes nothing (nor any points, checked below)
            for (Object plate : plates()) {
                // Tapping each plate the item can't fit must leave that plate unchanged; the score
                // check after the real move shows these taps scored nothing either.
                if (!fits(plate)) {
                    int pieces = pieces(plate);
                    put(plate);
                    assertEquals(pieces, pieces(plate));
                }
            }
            // Turns 0, 3, 6, ... pick the fullest fitting plate and the rest the emptiest, so both
            // full and partial plates occur.
            boolean most = turn % 3 == 0;
            Object plate = choose(most);
            assertNotNull(plate);
            int index = plates().indexOf(plate);
            // The plates form a ring of six: (index + 5) % 6 is the one before, e.g. plate 5 for
            // plate 0.
            Object left = plate((index + 5) % 6);
            Object right = plate((index + 1) % 6);
            boolean full = pieces(plate) + itemPieces() == 6;
            if (full && pieces(left) + pieces(right) > 0) {
                clearsBeside++;
            }
            // A full plate scores 500 for each of its six slices and each slice on its two
            // neighbours, all cleared: 2 beside it gives 500 * 8 = 4000; otherwise 500 per slice
            // placed, e.g. 1500 for three.
            expected += full ? 500 * (6 + pieces(left) + pieces(right)) : 500 * itemPieces();
            put(plate);
            assertEquals(expected, score());
            if (full) {
                assertEquals(0, pieces(plate) + pieces(left) + pieces(right));
            }
            // The game must be lost exactly when no plate fits the new item.
            assertEquals(choose(false) == null, lost());
        }
        assertTrue(lost());
        return clearsBeside;
    }

    @Test
    public void aRoundFillsAndClearsPlatesUntilTheCentreItemFitsNoPlate() {
        Prefs.setTutorialShown(6);
        start(0);
        assertTrue(playToTheEnd() > 0); // some full plates also cleared slices beside them
        // 600 ms for the end dialog to show.
        TestSupport.idle(600);
        Dialog end = ShadowDialog.getLatestDialog();
        assertTrue(end.isShowing());
        assertEquals(score(), Prefs.getMaxScore(6));
    }

    @Test
    public void firstRunPutsTheTutorialItemsOnPlateZeroWithTheHand() {
        start(0);
        View hand = activity.findViewById(R.id.tutorialHandContainer);
        assertEquals(View.VISIBLE, hand.getVisibility());
        // Plate 2 is off the tutorial's path, so the item stays and nothing scores.
        put(plate(2)); // not the tutorial's plate
        assertEquals(0, pieces(plate(2)));
        assertEquals(0, score());

        put(plate(0)); // 3 slices
        put(plate(0)); // 2 slices
        assertEquals(5, pieces(plate(0)));
        // 3 + 2 slices at 500 each: 2500.
        assertEquals(2500, score());
        assertEquals(View.VISIBLE, hand.getVisibility());
        assertFalse(Prefs.isTutorialShown(6));
        put(plate(0)); // the last slice: the plate is full and cleared
        assertEquals(0, pieces(plate(0)));
        // The sixth slice fills plate 0 with empty neighbours: 500 * 6 more.
        assertEquals(2500 + 500 * 6, score());
        assertEquals(View.GONE, hand.getVisibility());
        assertTrue(Prefs.isTutorialShown(6));
    }

    @Test
    public void hammerClearsATappedPlateFromStockThenCoins() {
        Prefs.setTutorialShown(6);
        Prefs.addHammers(1);
        Prefs.setCoins(50);
        start(0);
        View hammer = activity.findViewById(R.id.hummerBtn);
        View hint = activity.findViewById(R.id.hummerHint);
        hammer.performClick(); // nothing on the plates yet: nothing is spent
        assertEquals(1, Prefs.getHammers());
        assertEquals(View.GONE, hint.getVisibility());

        Object plate = choose(false);
        put(plate);
        hammer.performClick();
        assertEquals(0, Prefs.getHammers());
        assertEquals(View.VISIBLE, hint.getVisibility());
        Object empty = plate((plates().indexOf(plate) + 1) % 6);
        put(empty); // a plate without pieces ends the hammer
        assertEquals(View.GONE, hint.getVisibility());
        assertTrue(pieces(plate) > 0);

        // With no hammer left, the click takes the 50 coins instead.
        hammer.performClick();
        assertEquals(0, Prefs.getCoins());
        put(plate);
        frame(700);
        assertEquals(0, pieces(plate));
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void continueAfterGameOverClearsTheFullestPlate() {
        Prefs.setTutorialShown(6);
        Prefs.setMaxScore(6, 1_000_000);
        start(0);
        // playToTheEnd reads points at its start, so every expected score there begins from
        // 800,000.
        ReflectionHelpers.setField(view, "points", 800_000); // a long run so far
        playToTheEnd();
        Object fullest = plate(0);
        // The first of the fullest plates in list order; continuing must empty it.
        for (Object plate : plates()) {
            if (pieces(plate) > pieces(fullest)) {
                fullest = plate;
            }
        }
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof DialogContinue);
        offer.findViewById(R.id.continueWatchAdBtn).performClick();
        TestSupport.idle(100);

        assertFalse(lost());
        assertEquals(0, pieces(fullest));
        int score = score();
        put(choose(false));
        assertTrue(score() > score);
    }

    @Test
    public void eventStageTwoCountsCompletedPlatesToTheGoal() {
        Prefs.setTutorialShown(6);
        Prefs.setEventStage(2);
        start(1);
        // Taking the fullest fitting plate each turn completes plates quickly; the loop stops once
        // the stage moves on, or after 200 turns.
        for (int turn = 0; turn < 200 && Prefs.getEventStage() == 2; turn++) {
            put(choose(true));
        }
        assertEquals(3, Prefs.getEventStage());
        assertEquals("3/3", ((TextView) activity.findViewById(R.id.currentScoreTextView)).getText().toString());
    }

    @Test
    public void eventStageThreeStartsWithThreeExtraSlicesOnThreePlates() {
        Prefs.setTutorialShown(6);
        Prefs.setEventStage(3);
        start(1);
        // Sums the slices on all plates: a total of three with no plate over one means three
        // plates hold one each.
        int plates = 0;
        for (Object plate : plates()) {
            assertTrue(pieces(plate) <= 1);
            plates += pieces(plate);
        }
        assertEquals(3, plates);
    }
}
