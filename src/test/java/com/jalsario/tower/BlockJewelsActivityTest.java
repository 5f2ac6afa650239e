/*
 * Robolectric tests that start BlockJewels (game 3) the way the map does, wrap the screen in a
 * Board helper and play it through deals, fills, drags and taps. Each test then checks board rows,
 * the HUD score text, tray slots, dialogs and Prefs. Board rows are eight-character strings: '.'
 * is empty, '1' is a jewel and 'p' is a previewed cell. Drops and holds take a tray slot, a row
 * and then a column. Every test except the tutorial one marks the tutorial as shown first, so the
 * first-run board and hand stay out of the way.
 */
package com.jalsario.tower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.jalsario.blockjewels.Board;
import com.jalsario.blockjewels.Figure;
import com.jalsario.tower.utils.Prefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


/** The jobs of BlockJewels, started as the map starts it and played with a finger. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BlockJewelsActivityTest {

    /**
     * One board row with no jewel in any of its eight columns.
     */
    static final String EMPTY = "........";

    /** Lone holes in every row and column, and a 2x2 hole at rows 3-4, columns 3-4: only a square fits. */
    static final String[] SQUARE_HOLE = {
            ".1111111", "111.1111", "111111.1", "1.1..111", "111...11", "1111111.", "1111.111", "11.11111"};

    /**
     * Swaps Lottie's executor around each test so the combo animations are parsed at once;
     * otherwise the composition read in the combo test may not have loaded yet.
     */
    @Rule
    public final TestRule combos = TestSupport.lottieAtOnce();

    /**
     * Game id 3 opens BlockJewels. Mode 0 is a normal game; the event test passes 1.
     */
    static BlockJewelsActivity start(int mode) {
        return TestSupport.<BlockJewelsActivity>startGame(3, mode).get();
    }

    /**
     * Reads the HUD score as shown. In the event stage it reads as cleared lines over the goal,
     * such as "6/10", so only normal-mode tests parse it as a number.
     */
    static String score(BlockJewelsActivity a) {
        return ((TextView) a.findViewById(R.id.currentScoreTextView)).getText().toString();
    }

    @Test
    public void play_previewThenDropScoresEachCellAndANewSetComesAfterThree() {
        Prefs.setTutorialShown(3);
        BlockJewelsActivity a = start(0);
        Board b = Board.of(a);
        b.deal("11,11", "111", "1");

        // Holding the 2x2 figure over row 2, column 2 only previews its four cells as 'p'; nothing
        // is placed or scored until release.
        b.hold(0, 2, 2);
        assertEquals("..pp....", b.row(2));
        assertEquals("..pp....", b.row(3));
        assertEquals("0", score(a));
        b.release();
        b.settle();
        assertEquals("..11....", b.row(3));
        // Four placed cells give 4 points.
        assertEquals("4", score(a));
        // A used tray slot stays empty until all three figures are spent.
        assertNull(b.tray().get(0));

        // The three-cell bar adds 3 and the single adds 1, so 4 + 3 + 1 = 8.
        b.drop(1, 6, 0);
        b.drop(2, 0, 7);
        assertEquals("111.....", b.row(6));
        assertEquals(".......1", b.row(0));
        assertEquals("8", score(a));
        // With all three slots spent, a new set is dealt into every slot.
        for (int i = 0; i < 3; i++) {
            assertNotNull(b.tray().get(i));
        }
    }

    @Test
    public void play_figureSnapsToTheNearestFreePlaceAndOffTheBoardGoesBack() {
        Prefs.setTutorialShown(3);
        BlockJewelsActivity a = start(0);
        Board b = Board.of(a);
        b.fill(EMPTY, EMPTY, "...1....", "..1111..");
        b.deal("1", "1", "1");

        // Cell (3,3) already holds row 3's jewel, so the single snaps to the nearest free cell,
        // (4,3), just below it, and scores 1.
        b.drop(0, 3, 3);
        assertEquals("...1....", b.row(4));
        assertEquals("1", score(a));

        Figure held = b.tray().get(1);
        // The drag starts and ends on tray slots, so the figure is released off the board. The
        // same Figure object must return to slot 1, and the score must not change.
        TestSupport.drag(b.view, b.slot(1).centerX(), b.slot(1).centerY(), b.slot(2).centerX(), b.slot(2).centerY(), 4);
        b.settle();
        assertSame(held, b.tray().get(1));
        assertEquals("1", score(a));
    }

    @Test
    public void play_gameGoesOnWhileAFigureFitsAndEndsWhenNoneDoes() {
        Prefs.setTutorialShown(3);
        BlockJewelsActivity a = start(0);
        Board b = Board.of(a);
        // Row 0 has two holes and every other row one hole, plus the 2x2 hole at rows 3-4, columns
        // 3-4. No two free cells are side by side except inside that square.
        b.fill(".1.11111", "111.1111", ".11111.1", "1.1..111", "111...11", "1111111.", "1111.111", "11.11111");
        b.deal("11,11", "1", "11");

        // Once the square fills its hole only lone holes are left. The "11" fits nowhere, but the
        // single still does, so no game-over dialog may open.
        b.drop(0, 3, 3);
        TestSupport.idle(1000);
        assertNull(ShadowDialog.getLatestDialog());

        // With the single spent, nothing in the tray fits any more, and the game-over dialog opens
        // within the second of idle.
        b.drop(1, 0, 0);
        TestSupport.idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    /** A line scores 1000, and each extra line at once adds half of that to every line. */
    @Test
    public void combo_linesScoreMoreTogetherAndTwoLinesPlayTheTwoLineAnimation() {
        Prefs.setTutorialShown(3);
        BlockJewelsActivity a = start(0);
        Board b = Board.of(a);
        ViewGroup container = a.findViewById(R.id.container);
        // The combo animation view is the last child added to the container.
        LottieAnimationView combo = (LottieAnimationView) container.getChildAt(container.getChildCount() - 1);
        b.deal("1", "1", "1");

        // Row 0 lacks only column 7. The single placed there completes one line: 1000 for the line
        // plus 1 for the cell, 1001 in all.
        b.fill("1111111.");
        b.hold(0, 0, 7);
        b.release();
        assertEquals(1000 + 1, Integer.parseInt(score(a)));
        // A single line plays no combo animation.
        assertFalse(combo.isAnimating());
        b.settle();

        // Row 0 lacks column 0 and column 0 lacks row 0. A single at (0,0) completes both lines at
        // once: each scores 1000 + 500, so 3000, plus 1 for the cell.
        b.fill(".1111111", "1.......", "1.......", "1.......", "1.......", "1.......", "1.......", "1.......");
        b.hold(1, 0, 0);
        b.release();
        assertEquals(EMPTY, b.row(0));
        assertEquals(1001 + 3000 + 1, Integer.parseInt(score(a)));
        assertTrue(combo.isAnimating());
        assertEquals(View.VISIBLE, combo.getVisibility());
        // The two-line animation is expected to be 140 dp wide. At the configured xhdpi density of
        // 2 that is 280 pixels, allowed to be off by one.
        assertEquals(140 * a.getResources().getDisplayMetrics().density, combo.getComposition().getBounds().width(), 1);
        b.settle();

        // The vertical three-bar in column 0 completes rows 0-2 together. Each line scores 1000 +
        // 500 + 500 = 2000, so 6000, plus 3 for the cells.
        b.fill(".1111111", ".1111111", ".1111111");
        b.deal(null, null, "1,1,1");
        b.drop(2, 0, 0);
        assertEquals(4002 + 6000 + 3, Integer.parseInt(score(a)));
    }

    @Test
    public void tutorial_firstRunShowsTheHandAndTheFirstDropAlongItEndsTheTutorial() {
        // No tutorial flag is set, so the game deals its first-run setup: row 7 missing columns
        // 0-2 and a three-cell bar in slot 0.
        BlockJewelsActivity a = start(0);
        Board b = Board.of(a);
        View hand = a.findViewById(R.id.tutorialHandContainer);
        assertEquals(View.VISIBLE, hand.getVisibility());
        assertEquals("...11111", b.row(7));
        assertEquals(1, b.tray().get(0).getSchema().length);
        assertEquals(3, b.tray().get(0).getSchema()[0].length);

        // The finger ends at the top-left corner of cell (7,1), and the bar must land so that it
        // completes row 7.
        TestSupport.drag(b.view, b.slot(0).centerX(), b.slot(0).centerY(), b.cell(7, 1).left, b.cell(7, 1).top, 6);
        b.settle();

        assertEquals(View.GONE, hand.getVisibility());
        assertTrue(Prefs.isTutorialShown(3));
        assertEquals(EMPTY, b.row(7));
        // The completed line scores 1000 plus 3 for the bar's cells.
        assertEquals("1003", score(a));
    }

    @Test
    public void hammer_tappedJewelIsRemovedAndPaidWithCoins() {
        Prefs.setTutorialShown(3);
        BlockJewelsActivity a = start(0);
        Board b = Board.of(a);
        b.fill(EMPTY, EMPTY, "..11....");

        // The hammer costs 50 coins here, taking the balance from 100 to 50.
        a.findViewById(R.id.hummerBtn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.hummerHint).getVisibility());
        assertEquals(50, Prefs.getCoins());
        // Tapping a jewel in hammer mode removes only that cell and leaves hammer mode.
        b.tapCell(2, 3);
        b.settle();

        assertEquals("..1.....", b.row(2));
        assertEquals(View.GONE, a.findViewById(R.id.hummerHint).getVisibility());
    }

    @Test
    public void hammer_tapOnAnEmptyCellLeavesHammerModeAndAnEmptyBoardChargesNothing() {
        Prefs.setTutorialShown(3);
        BlockJewelsActivity a = start(0);
        Board b = Board.of(a);

        // On an empty board the hammer has nothing to hit: no coins are taken and the hint does
        // not open.
        a.findViewById(R.id.hummerBtn).performClick();
        assertEquals(100, Prefs.getCoins());
        assertEquals(View.GONE, a.findViewById(R.id.hummerHint).getVisibility());

        b.fill(EMPTY, EMPTY, "..11....");
        a.findViewById(R.id.hummerBtn).performClick();
        // A tap on the empty cell (5,5) ends hammer mode, so the later tap on (2,3) leaves the
        // jewel in place.
        b.tapCell(5, 5);
        assertEquals(View.GONE, a.findViewById(R.id.hummerHint).getVisibility());
        b.tapCell(2, 3);
        b.settle();
        assertEquals("..11....", b.row(2));
    }

    @Test
    public void lightning_clearsTheDensestBandOfThreeRows() {
        Prefs.setTutorialShown(3);
        Prefs.addLightnings(1);
        BlockJewelsActivity a = start(0);
        Board b = Board.of(a);
        // The three-row bands hold 10 jewels at rows 5-7 and 9 at rows 4-6; every other band holds
        // fewer. So the lightning must clear rows 5 to 7 and keep rows 0 and 4.
        b.fill("1.......", EMPTY, EMPTY, EMPTY, "11......", "1111....", "111.....", "111.....");

        a.findViewById(R.id.lightningBtn).performClick();
        b.settle();

        // The owned lightning is used up.
        assertEquals(0, Prefs.getLightnings());
        assertEquals("1.......", b.row(0));
        assertEquals("11......", b.row(4));
        for (int r = 5; r < 8; r++) {
            assertEquals(EMPTY, b.row(r));
        }
        assertEquals("60", score(a));
    }

    @Test
    public void continue_afterGameOverClearsTheDensestBandAndPlayGoesOn() {
        Prefs.setTutorialShown(3);
        // A record of 5 makes the score of 4 from the square's drop more than three quarters of
        // it. That is what lets the continue offer open.
        Prefs.setMaxScore(3, 5);
        BlockJewelsActivity a = start(0);
        Board b = Board.of(a);
        b.fill(SQUARE_HOLE);
        b.deal("11,11", "11", "1,1");
        // The square fills the only 2x2 hole. No line completes, and the "11" and "1,1" fit no
        // lone hole, so the game ends.
        b.drop(0, 3, 3);

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.continueWatchAdBtn).performClick();
        b.settle();

        // After the drop every row holds seven jewels, so all bands tie, and the continue clears
        // rows 0 to 2 while row 3 stays as it was.
        for (int r = 0; r < 3; r++) {
            assertEquals(EMPTY, b.row(r));
        }
        assertEquals("1.111111", b.row(3));
        b.drop(1, 1, 0);
        assertEquals("11......", b.row(1));
        // The score of 4 from before the continue plus 2 for the "11".
        assertEquals("6", score(a));
    }

    @Test
    public void event_linesStageCountsClearedLinesUntilItsGoal() {
        Prefs.setTutorialShown(3);
        Prefs.setEventStage(2);
        BlockJewelsActivity a = start(1);
        Board b = Board.of(a);
        // Each 3x3 figure dropped at (0,0) completes rows 0-2 and, with the filled rows 3-7 below,
        // columns 0-2: six lines per drop.
        String[] sixLines = {"...11111", "...11111", "...11111", "111.1111", "1111.111", "11111.11", "111111.1", "1111111."};
        b.fill(sixLines);
        b.deal("111,111,111", "111,111,111", "1");

        b.drop(0, 0, 0);
        // Stage 2's goal is ten lines, and one drop has cleared six of them.
        assertEquals("6/10", score(a));
        b.fill(sixLines);
        // Six more lines make twelve, which passes the goal of ten and raises the event stage to
        // 3.
        b.drop(1, 0, 0);

        assertEquals(3, Prefs.getEventStage());
    }
}
