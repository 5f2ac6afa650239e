/*
 * Plays Rings through its real activity under Robolectric. start launches game 5, draws once so
 * the grid is laid out, and keeps the view's cells, its bottom piece and its colour list; each
 * cell has three ring slots where null means no ring. Tests write colours into those slots with
 * rings, drag the bottom piece with touches, and compare slots, score label, hint, dialogs and
 * saved preferences with what the rules give.
 */
package com.jalsario.rings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.jalsario.tower.R;
import com.jalsario.tower.RingsActivity;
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

/** Rings (game 5) started from the map and played with touches on its grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RingsGameTest {
    private RingsActivity activity;
    private RingsGameView view;
    /**
     * Indexed [column][row] over a 3 by 3 grid; these are the view's own cells, so writing their
     * colour arrays changes the grid the game plays on.
     */
    private Cell[][] cells;
    private Cell bottom;
    /**
     * Tests name colours by their index in this list; fillWithoutMatches uses indexes up to 7, so
     * at least eight colours are needed.
     */
    private List<Integer> colors;

    @Rule
    public final TestRule combos = TestSupport.lottieAtOnce();

    /** Starts game 5 as the map does and lays out its grid; cells[column][row]. */
    private void start(int mode) {
        activity = TestSupport.<RingsActivity>startGame(5, mode).get();
        view = TestSupport.gameView(activity);
        ReflectionHelpers.setField(view, "viewWidth", 0);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        cells = ReflectionHelpers.getField(view, "cells");
        bottom = ReflectionHelpers.getField(view, "bottomCell");
        colors = view.getColors();
    }

    /** Puts rings of the given colour indexes (-1 = none) into a cell, slot 0 innermost. */
    private void rings(Cell cell, int... colorIndexes) {
        // colorIndexes needs at least three entries; each maps through the view's colour list, or
        // to null when negative.
        for (int i = 0; i < 3; i++) {
            cell.getColors()[i] = colorIndexes[i] < 0 ? null : colors.get(colorIndexes[i]);
        }
    }

    private Integer[] ringsOf(int... colorIndexes) {
        // A fresh Cell is used only for its three-slot array, giving an expected value for
        // assertArrayEquals.
        Cell cell = new Cell();
        rings(cell, colorIndexes);
        return cell.getColors();
    }

    /** A finger drags the bottom piece onto the target and lets go. */
    private void drop(Cell target) {
        drag(target);
        TestSupport.idle(1000);
    }

    private void drag(Cell target) {
        // Down on the bottom piece, one move and the release over the target; drag leaves out the
        // wait so tests can look at the animation lists.
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, bottom.getX(), bottom.getY());
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, target.getX(), target.getY());
        TestSupport.touch(view, MotionEvent.ACTION_UP, target.getX(), target.getY());
    }

    private String score() {
        return ((TextView) activity.findViewById(R.id.currentScoreTextView)).getText().toString();
    }

    private boolean empty(Cell cell) {
        return cell.getColors()[0] == null && cell.getColors()[1] == null && cell.getColors()[2] == null;
    }

    /** A full grid with no cell of one colour and no colour in all three cells of a line. */
    private void fillWithoutMatches() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Slots 0 and 2 share colour b = (i + 2j) % 8 and slot 1 has b + 4, so no cell is
                // of one colour; b runs 0,1,2 / 2,3,4 / 4,5,6 by row, and no line shares a colour,
                // e.g. the diagonal through [1][1] holds {0,4}, {3,7}, {6,2}.
                rings(cells[i][j], (i + 2 * j) % 8, (i + 2 * j + 4) % 8, (i + 2 * j) % 8);
            }
        }
    }

    @Test
    public void aColourAlongARowIsErasedForAHundredARing() {
        Prefs.setTutorialShown(5);
        start(0);
        rings(cells[0][0], 0, -1, -1);
        rings(cells[1][0], -1, -1, 0);
        rings(bottom, 0, 1, -1);
        // Colour 0 lies along row 0 in slots 0, 2 and 0: three rings erased at 100 each, 300,
        // while the colour-1 ring stays in slot 1.
        drag(cells[2][0]);

        // Checked right after drag, before the wait: all nine cells animate and one line is
        // marked.
        assertEquals(9, ((List<?>) ReflectionHelpers.getField(view, "animationCells")).size());
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(view, "lineAnimationCells")).size());
        TestSupport.idle(1000);
        assertEquals("300", score());
        assertTrue(empty(cells[0][0]));
        assertTrue(empty(cells[1][0]));
        assertArrayEquals(ringsOf(-1, 1, -1), cells[2][0].getColors());
        assertFalse(empty(bottom));
    }

    @Test
    public void aMatchOfTwoLinesPlaysTheCombo() {
        Prefs.setTutorialShown(5);
        start(0);
        rings(cells[0][0], 0, -1, -1);
        rings(cells[1][0], 0, -1, -1);
        rings(cells[2][1], -1, 1, -1);
        rings(cells[2][2], -1, -1, 1);
        rings(bottom, 0, 1, -1);
        // Colour 0 along row 0 and colour 1 down column 2 meet in cells[2][0]: two lines, six
        // rings, 600, and the combo plays.
        drag(cells[2][0]);

        assertEquals("600", score());
        ViewGroup container = activity.findViewById(R.id.container);
        View combo = container.getChildAt(container.getChildCount() - 1);
        assertTrue(((LottieAnimationView) combo).isAnimating());
    }

    @Test
    public void firstRunLeadsThreeRingsUpTheMiddleColumn() {
        start(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorialHandContainer).getVisibility());
        // cells[0][0] is off the tutorial's path, so the piece comes back; the tutorial's first
        // piece is a colour-0 ring in slot 0.
        drop(cells[0][0]);
        assertTrue(empty(cells[0][0]));
        assertArrayEquals(ringsOf(0, -1, -1), bottom.getColors());

        drop(cells[1][2]);
        drop(cells[1][1]);
        assertFalse(Prefs.isTutorialShown(5));
        drop(cells[1][0]);

        assertTrue(Prefs.isTutorialShown(5));
        assertEquals(View.GONE, activity.findViewById(R.id.tutorialHandContainer).getVisibility());
        assertEquals("300", score());
        assertTrue(empty(cells[1][0]) && empty(cells[1][1]) && empty(cells[1][2]));
    }

    @Test
    public void theHammerEmptiesATappedCell() {
        Prefs.setTutorialShown(5);
        Prefs.addHammers(1);
        start(0);
        rings(cells[1][1], 0, 1, 2);
        activity.findViewById(R.id.hummerBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hummerHint).getVisibility());
        assertEquals(0, Prefs.getHammers());

        TestSupport.tap(view, cells[1][1].getX(), cells[1][1].getY());
        TestSupport.idle(700);
        assertTrue(empty(cells[1][1]));
    }

    @Test
    public void hammerBranches() {
        Prefs.setTutorialShown(5);
        Prefs.addHammers(1);
        start(0);
        View hint = activity.findViewById(R.id.hummerHint);

        // An empty grid takes no hammer.
        activity.findViewById(R.id.hummerBtn).performClick();
        assertEquals(1, Prefs.getHammers());
        assertTrue(hint.getVisibility() != View.VISIBLE);

        // A tap on an empty cell ends hammer mode; the rings stay and the piece can be dragged.
        rings(cells[0][0], 0, -1, -1);
        activity.findViewById(R.id.hummerBtn).performClick();
        assertEquals(0, Prefs.getHammers());
        // cells[2][2] is empty, so this tap ends hammer mode without clearing cells[0][0].
        TestSupport.tap(view, cells[2][2].getX(), cells[2][2].getY());
        TestSupport.idle(700);
        assertTrue(hint.getVisibility() != View.VISIBLE);
        assertFalse(empty(cells[0][0]));
        rings(bottom, -1, 2, -1);
        drop(cells[2][2]);
        assertArrayEquals(ringsOf(-1, 2, -1), cells[2][2].getColors());
    }

    @Test
    public void continueClearsALineAndGivesANewPiece() {
        Prefs.setTutorialShown(5);
        Prefs.setMaxScore(5, 350);
        start(0);
        rings(cells[0][0], 0, -1, -1);
        rings(cells[1][0], 0, -1, -1);
        rings(bottom, 0, -1, -1);
        drop(cells[2][0]);
        assertEquals("300", score());

        fillWithoutMatches();
        // With slot 2 of cells[1][1] freed, the colour-3 drop there puts back the same rings
        // without a match and fills the grid, which brings up the continue dialog.
        cells[1][1].getColors()[2] = null;
        rings(bottom, -1, -1, 3);
        drop(cells[1][1]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.continueWatchAdBtn));

        // Set before continuing so the new piece is dealt from it: nextInt always 0 and
        // nextBoolean always true.
        ReflectionHelpers.setField(view, "random", new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }

            @Override
            public boolean nextBoolean() {
                return true;
            }
        });
        dialog.findViewById(R.id.continueWatchAdBtn).performClick();
        TestSupport.idle(1000);

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // After continuing, row 0 (j == 0) is empty in every column while rows 1 and 2
                // keep their rings.
                assertEquals(j == 0, empty(cells[i][j]));
            }
        }
        assertEquals(colors.get(0), bottom.getColors()[0]);
        drop(cells[0][0]);
        assertEquals(colors.get(0), cells[0][0].getColors()[0]);
    }

    @Test
    public void eventModeCountsMultiLineMatches() {
        Prefs.setTutorialShown(5);
        Prefs.setEventStage(2);
        start(1);
        rings(cells[0][0], 0, -1, -1);
        rings(cells[1][0], 0, -1, -1);
        rings(bottom, 0, -1, -1);
        drop(cells[2][0]);
        assertEquals("0/3", score());

        rings(cells[1][0], -1, -1, 0);
        rings(cells[2][0], -1, 0, -1);
        rings(cells[1][1], -1, 0, -1);
        rings(cells[2][2], 0, -1, -1);
        rings(bottom, 0, -1, -1);
        // Colour 0 at cells[0][0] completes both row 0 and the diagonal through cells[1][1] and
        // cells[2][2]: two lines at once count one toward the goal.
        drop(cells[0][0]);
        assertEquals("1/3", score());
    }

    @Test
    public void aDropOnTakenSlotsOrBesideTheGridGivesThePieceBack() {
        Prefs.setTutorialShown(5);
        start(0);
        rings(cells[0][0], 1, -1, -1);
        rings(bottom, 0, -1, 2);

        // While dragged, the rings leave the bottom piece.
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, bottom.getX(), bottom.getY());
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, cells[0][0].getX(), cells[0][0].getY());
        assertTrue(empty(bottom));
        // Slot 0 of cells[0][0] is taken, so the release gives the rings back to the piece and
        // leaves the cell as it was.
        TestSupport.touch(view, MotionEvent.ACTION_UP, cells[0][0].getX(), cells[0][0].getY());
        assertArrayEquals(ringsOf(0, -1, 2), bottom.getColors());
        assertArrayEquals(ringsOf(1, -1, -1), cells[0][0].getColors());

        // A drag ending at x = 1, beside the grid, also gives the rings back.
        TestSupport.drag(view, bottom.getX(), bottom.getY(), 1, bottom.getY(), 5);
        assertArrayEquals(ringsOf(0, -1, 2), bottom.getColors());

        drop(cells[1][1]);
        assertArrayEquals(ringsOf(0, -1, 2), cells[1][1].getColors());
    }

    @Test
    public void aCellOfOneColourAndADiagonalWithTwoRingsInACellAreErased() {
        Prefs.setTutorialShown(5);
        start(0);
        rings(cells[0][0], -1, 2, 2);
        rings(bottom, 2, -1, -1);
        // Colour 2 fills the last slot and makes a cell of one colour: three rings, 300.
        drop(cells[0][0]);
        assertEquals("300", score());
        assertTrue(empty(cells[0][0]));

        rings(cells[0][2], 3, -1, 3);
        rings(cells[1][1], -1, 3, 1);
        rings(bottom, 3, -1, -1);
        // The diagonal cells[0][2], cells[1][1], cells[2][0] then holds colour 3 in four rings,
        // two of them in cells[0][2]: 400 more, 700, while the colour-1 ring of cells[1][1] stays.
        drop(cells[2][0]);
        assertEquals("700", score());
        assertTrue(empty(cells[0][2]) && empty(cells[2][0]));
        assertArrayEquals(ringsOf(-1, -1, 1), cells[1][1].getColors());
    }

    @Test
    public void theNextPieceFitsTheFreeSlotsAndAFullGridEndsTheGame() {
        Prefs.setTutorialShown(5);
        start(0);
        // nextInt always returns 0, so the next colour dealt is index 0.
        ReflectionHelpers.setField(view, "random", new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        });
        fillWithoutMatches();
        cells[1][1].getColors()[1] = null;
        cells[1][1].getColors()[2] = null;
        rings(bottom, -1, 7, -1);
        // cells[1][1] now holds colours 3 and 7 with only slot 2 free; the next piece is a
        // colour-0 ring in that slot and no dialog opens yet.
        drop(cells[1][1]);

        assertArrayEquals(ringsOf(-1, -1, 0), bottom.getColors());
        assertNull(ShadowDialog.getLatestDialog());

        // That ring fills the last slot without a match, so the end dialog shows.
        drop(cells[1][1]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
