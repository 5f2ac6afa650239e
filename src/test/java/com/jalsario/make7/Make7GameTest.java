/*
 * Plays Make7 through its real activity under Robolectric and checks the board, the score label,
 * the dialogs and the saved preferences. start must run first. It launches game 4, swaps the
 * view's generator for a fixed one, draws once and keeps the view's own list of board cells. Tests
 * then write numbers into those cells with set, move the piece with touches in drag or drop, and
 * read the results back from the same shared fields.
 */
package com.jalsario.make7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.jalsario.tower.Make7Activity;
import com.jalsario.tower.R;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.utils.Prefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Random;

/** Make7 (game 4) started from the map and played with touches on its board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Make7GameTest {
    private Make7Activity activity;
    private Make7GameView view;
    /**
     * The view's own list, read by reflection, so setNumber on its elements changes the board the
     * game plays on; a number of 0 is an empty cell in every test below.
     */
    private List<Item> items;

    @Rule
    public final TestRule combos = TestSupport.lottieAtOnce();

    /** Starts game 4 as the map does; every piece is then numbered 1, a pair or a single cell. */
    private void start(int mode, boolean pairs) {
        activity = TestSupport.<Make7Activity>startGame(4, mode).get();
        view = TestSupport.gameView(activity);
        // The fixed generator goes in before the draw below, so the pieces laid out by that draw
        // are dealt from it.
        ReflectionHelpers.setField(view, "random", dealing(pairs, false));
        ReflectionHelpers.setField(view, "viewWidth", 0);
        // Drawing once into an off-screen bitmap of the view's size lays the board out; items is
        // read only after it, since the tests index it by cell.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        items = ReflectionHelpers.getField(view, "items");
    }

    /** A generator that always deals the same: a pair or a single cell, numbered the lowest or the highest it may be. */
    private static Random dealing(boolean pairs, boolean highest) {
        // Only nextDouble and nextInt are replaced: nextDouble gives 0.9 when pairs is set and 0.1
        // otherwise, and nextInt gives the lowest or highest value of its range, e.g. 0 or 4 for
        // nextInt(5).
        return new Random() {
            @Override
            public double nextDouble() {
                return pairs ? 0.9 : 0.1;
            }

            @Override
            public int nextInt(int bound) {
                return highest ? bound - 1 : 0;
            }
        };
    }

    private List<BottomItem> piece() {
        // The live list of pieces waiting below the board: two entries for a pair, one for a
        // single cell.
        return ReflectionHelpers.getField(view, "bottomItems");
    }

    private void set(int number, int... cells) {
        for (int cell : cells) {
            items.get(cell).setNumber(number);
        }
    }

    private int number(int cell) {
        return items.get(cell).getNumber();
    }

    /** A finger takes the piece's first cell onto the given board cell, lets go, and the merges play out. */
    private void drop(int cell) {
        drag(cell);
        // The one-second wait lets merges and chains finish; tests that check an animation while
        // it still runs call drag instead.
        TestSupport.idle(1000);
    }

    private void drag(int cell) {
        BottomItem from = piece().get(0);
        Item to = items.get(cell);
        // Every point after the touch-down sits 5% of the view width above the cell it aims at (36
        // px on a 720 px wide view), the same offset at the start and at the target.
        float lift = view.getWidth() * 0.05f;
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, from.getX(), from.getY());
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, from.getX(), from.getY() - lift);
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, to.getX(), to.getY() - lift);
        TestSupport.touch(view, MotionEvent.ACTION_UP, to.getX(), to.getY() - lift);
    }

    private String score() {
        return ((TextView) activity.findViewById(R.id.currentScoreTextView)).getText().toString();
    }

    /** Numbers 2..4 with no two neighbours equal (three colours of the hex grid), except the given cells. */
    private void fillWithoutMerges(int... except) {
        Item first = items.get(0);
        // size is the horizontal step between neighbouring cells, taken from cells 0 and 1, which
        // this helper treats as side by side in the first row.
        float size = items.get(1).getX() - first.getX();
        for (int k = 0; k < items.size(); k++) {
            Item item = items.get(k);
            // Rows sit size times sin 60° apart, so this division gives the row index; the column
            // then takes off half a step per row, since hex rows are shifted by half a cell.
            long row = Math.round((item.getY() - first.getY()) / (size * Math.sin(Math.PI / 3)));
            long col = Math.round((item.getX() - first.getX()) / size - row / 2.0);
            // Neighbours differ in col - row by 1 or 2 modulo 3, never 0, so no two neighbours
            // share a number; floorMod keeps negative differences in 0..2, e.g. col 0, row 1 gives
            // 2 + 2 = 4.
            item.setNumber(2 + (int) Math.floorMod(col - row, 3L));
        }
        set(0, except);
    }

    @Test
    public void aTapTurnsAPair() {
        Prefs.setTutorialShown(4);
        start(0, true);
        BottomItem first = piece().get(0);
        TestSupport.tap(view, first.getX(), first.getY());
        TestSupport.idle(200);

        assertEquals(60f, first.getAngle(), 0.01f);
        assertEquals(240f, piece().get(1).getAngle(), 0.01f);
    }

    @Test
    public void aMergeOfFourPlaysTheCombo() {
        Prefs.setTutorialShown(4);
        start(0, false);
        set(1, 4, 8, 10);
        // drag without the wait, so the combo is still playing when checked; four 1s give 320,
        // where three give 120 in the tests below.
        drag(9);

        assertEquals("320", score());
        ViewGroup container = activity.findViewById(R.id.container);
        View combo = container.getChildAt(container.getChildCount() - 1);
        assertTrue(((LottieAnimationView) combo).isAnimating());
    }

    @Test
    public void firstRunLeadsThreePiecesToTheCentreRowWhereTheyMerge() {
        start(0, false);
        View hand = activity.findViewById(R.id.tutorialHandContainer);
        assertEquals(View.VISIBLE, hand.getVisibility());

        // Cell 0 is not where the tutorial leads, so the drop is refused and the piece goes back
        // to the horizontal centre.
        drop(0);
        assertEquals(0, number(0));
        assertEquals(view.getWidth() / 2f, piece().get(0).getX(), 0.5f);

        drop(8);
        drop(9);
        assertFalse(Prefs.isTutorialShown(4));
        drop(10);

        assertTrue(Prefs.isTutorialShown(4));
        assertEquals(View.GONE, hand.getVisibility());
        // the three 1s merge into the cell placed last
        assertEquals(0, number(8));
        assertEquals(0, number(9));
        assertEquals(2, number(10));
        assertEquals("120", score());
    }

    @Test
    public void theHammerEmptiesATappedNumber() {
        Prefs.setTutorialShown(4);
        Prefs.addHammers(1);
        start(0, false);
        drop(9);
        activity.findViewById(R.id.hummerBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hummerHint).getVisibility());
        assertEquals(0, Prefs.getHammers());

        Item cell = items.get(9);
        TestSupport.tap(view, cell.getX(), cell.getY());
        TestSupport.idle(700);

        assertEquals(0, number(9));
        drop(9);
        assertEquals(1, number(9));
    }

    @Test
    public void hammerBranches() {
        Prefs.setTutorialShown(4);
        Prefs.addHammers(1);
        start(0, false);
        View hint = activity.findViewById(R.id.hummerHint);

        // An empty board takes no hammer.
        activity.findViewById(R.id.hummerBtn).performClick();
        assertEquals(1, Prefs.getHammers());
        assertTrue(hint.getVisibility() != View.VISIBLE);

        // A tap beside the numbers ends hammer mode and the board plays on.
        drop(9);
        activity.findViewById(R.id.hummerBtn).performClick();
        assertEquals(0, Prefs.getHammers());
        TestSupport.tap(view, items.get(0).getX(), items.get(0).getY());
        assertTrue(hint.getVisibility() != View.VISIBLE);
        assertEquals(1, number(9));
        drop(0);
        assertEquals(1, number(0));
    }

    @Test
    public void continueEmptiesTheCentreAndItsNeighbours() {
        Prefs.setTutorialShown(4);
        Prefs.setMaxScore(4, 150);
        start(0, false);
        set(1, 8, 10);
        drop(9);
        assertEquals("120", score());
        // Every cell but 18 is filled with no merge possible, and the drop on 18 fills the last
        // cell, which brings up the continue dialog.
        fillWithoutMerges(18);
        drop(18);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.continueWatchAdBtn));
        dialog.findViewById(R.id.continueWatchAdBtn).performClick();
        TestSupport.idle(1000);

        for (int cell = 0; cell < items.size(); cell++) {
            // Cell 9 and its six neighbours 4, 5, 8, 10, 13 and 14 must be empty after continuing;
            // every other cell keeps its number.
            boolean centre = cell == 4 || cell == 5 || cell == 8 || cell == 9 || cell == 10 || cell == 13 || cell == 14;
            assertEquals("cell " + cell, centre, number(cell) == 0);
        }
        drop(9);
        assertEquals(1, number(9));
    }

    @Test
    public void eventModeCountsMergesOfMoreThanThree() {
        Prefs.setTutorialShown(4);
        Prefs.setEventStage(2);
        start(1, false);
        set(1, 8, 10);
        drop(9);
        // Three merged 1s leave the goal at 0/5; only a merge of more than three counts.
        assertEquals("0/5", score());

        set(1, 0, 1, 4);
        // The drop on 3 joins the 1s on 0, 1 and 4 into one merge of four, which counts one toward
        // the goal.
        drop(3);
        assertEquals("1/5", score());
    }

    @Test
    public void mergesChainAndTheFirstCellOfTheGroupTakesTheRepeat() {
        Prefs.setTutorialShown(4);
        start(0, false);
        set(1, 8, 10);
        set(2, 4, 5);
        drop(9);

        // 1+1+1 -> 2 on cell 9 (120), then 2+2+2 -> 3 on cell 4, the group's first cell (240).
        assertEquals(3, number(4));
        assertEquals(0, number(5));
        assertEquals(0, number(9));
        assertEquals("360", score());
    }

    @Test
    public void aSixMergedIntoASevenBesideTwoSevensMakesAnEightThatClearsItsArea() {
        Prefs.setTutorialShown(4);
        start(0, false);
        // the highest number the game deals: with a 6 on the board, a 5
        ReflectionHelpers.setField(view, "random", dealing(false, true));
        set(6, 18);
        // Dealing again after the swap makes the current piece a 5, the highest the game gives
        // with a 6 on the board, as asserted in the loop.
        ReflectionHelpers.callInstanceMethod(view, "generateBottomItems");
        // cell 3 has 0, 4, 7 and 8 around it
        int[] scores = {2680, 2680 + 2160};
        for (int round = 0; round < 2; round++) {
            set(5, 13, 14);
            set(6, 8, 10);
            set(7, 3, 7);
            // Cells 0 and 4 get their 3 and 2 only in round 0; the 8 of round 0 empties them, so
            // round 1 finds its 8 with nothing around it.
            if (round == 0) {
                set(3, 0);
                set(2, 4);
            }
            assertEquals(5, piece().get(0).getNumber());
            drop(9);

            // 5s at 9 (600), 6s at 8 (720), 7s at 3 (840); round 0: the 8 with a 3 and a 2, 40 * 13 * (3 - 2) = 520;
            // round 1: an 8 with nothing around it takes no points away
            assertEquals(String.valueOf(scores[round]), score());
            for (int cell : new int[]{0, 3, 4, 7, 8, 9, 10, 13, 14}) {
                assertEquals(0, number(cell));
            }
            assertEquals(6, number(18));
        }
    }

    @Test
    public void aPairNeedsTwoEmptyNeighboursAndAFullBoardEndsTheGame() {
        Prefs.setTutorialShown(4);
        start(0, true);
        fillWithoutMerges(0, 1, 18);
        // Only cells 0, 1 and 18 are empty and the drop on 0 is refused: the pair is still
        // waiting.
        drop(0);
        assertEquals(0, number(0));
        assertEquals(2, piece().size());

        drop(1);
        assertEquals(1, number(0));
        assertEquals(1, number(1));
        // With only cell 18 free, the next piece is a single cell although the generator keeps
        // asking for pairs.
        assertEquals(1, piece().size());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        drop(18);
        assertEquals(1, number(18));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        BottomItem next = piece().get(0);
        drop(0);
        assertEquals(next.getX(), piece().get(0).getX(), 0.01f);
    }
}
