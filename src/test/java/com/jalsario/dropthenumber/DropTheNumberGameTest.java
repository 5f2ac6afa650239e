/*
 * Plays DropTheNumber through its activity, tapping columns of the game view and reading or
 * writing its private fields by reflection. run is the only thing that moves the clock: each 50 ms
 * of idle is followed by a drawn frame, because the game moves the falling number in onDraw. Tests
 * set cells and currentNumber directly. tapColumn then resets dropTime so each drop starts from
 * the top, and run lets it land and merge. fallen measures progress as lastUpdateTime minus
 * dropTime, so a value that stops changing shows a stopped fall.
 */
package com.jalsario.dropthenumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalsario.tower.TestSupport;
import com.jalsario.tower.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * DropTheNumber (game 1) played through its activity with taps into the game view. The package is
 * instrumented so that its clock (System.currentTimeMillis) follows Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalsario.dropthenumber", qualifiers = "w360dp-h640dp")
public class DropTheNumberGameTest {

    private Activity activity;
    private DropTheNumberGameView view;

    private void start(int mode) {
        activity = TestSupport.startGame(1, mode).get();
        view = TestSupport.gameView(activity);
        // Two 50 ms frames pass before the test reads any field.
        run(100);
    }

    /** Moves time on frame by frame; Robolectric never draws on its own and the game clock runs in onDraw. */
    private void run(long ms) {
        // Steps of 50 ms: run(1000) gives 20 frames, and any ms from 1 to 50 still gives one.
        for (long t = 0; t < ms; t += 50) {
            TestSupport.idle(50);
            // While the hammer hint shows, the screen layout leaves the board no height.
            if (view.getHeight() > 0) {
                view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    private Object get(String name) throws Exception {
        Field f = DropTheNumberGameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    private void set(String name, Object value) throws Exception {
        Field f = DropTheNumberGameView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(view, value);
    }

    private Cell cell(int x, int y) throws Exception {
        // Indexed [x][y]: column first, with row 0 at the top and row 6 at the bottom, where drops
        // land.
        return ((Cell[][]) get("cells"))[x][y];
    }

    private void column(int x, int... numbers) throws Exception {
        // Numbers go from row 0 down; column(x, 0, 2, 4, 2, 4, 2, 4) leaves only the top cell
        // free, with no equal numbers one above another.
        for (int y = 0; y < numbers.length; y++) {
            cell(x, y).setNumber(numbers[y]);
        }
    }

    private int number(int x, int y) throws Exception {
        return cell(x, y).getNumber();
    }

    /** How far the falling number has come, in ms of game time. */
    private long fallen() throws Exception {
        return (long) get("lastUpdateTime") - (long) get("dropTime");
    }

    /** Taps column x while the falling number is still at the top. */
    private void tapColumn(int x) throws Exception {
        set("dropTime", get("lastUpdateTime"));
        // Row 3 is just a point inside the column, since only the tap's x picks the column; one
        // second of frames lets the drop land and any merge end.
        RectF r = cell(x, 3).getRect();
        TestSupport.tap(view, r.centerX(), r.centerY());
        run(1000);
    }

    private String score() {
        return ((TextView) activity.findViewById(com.jalsario.tower.R.id.currentScoreTextView)).getText().toString();
    }

    @Test
    public void playDropsIntoTappedColumnAndMergesEqualNeighbour() throws Exception {
        Prefs.setTutorialShown(1);
        start(0);
        int n = (int) get("currentNumber");

        tapColumn(0);
        assertEquals(n, number(0, 6));

        set("currentNumber", n);
        // The same number again beside it: the two merge into column 1 as 2n, and 2n is scored.
        tapColumn(1);
        assertEquals(0, number(0, 6));
        assertEquals(2 * n, number(1, 6));
        assertEquals(String.valueOf(2 * n), score());
    }

    @Test
    public void numberFallsAndGameEndsWhenItsColumnIsFull() throws Exception {
        Prefs.setTutorialShown(1);
        start(0);
        int x = (int) get("fallingPosition");
        // Fills column x but for row 0; the 8 set next equals none of its neighbours, so it stays
        // and fills the column.
        column(x, 0, 2, 4, 2, 4, 2, 4);
        set("currentNumber", 8);
        long before = fallen();
        run(300);
        assertTrue(fallen() > before);

        run(2000);
        assertEquals(8, number(x, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
    }

    @Test
    public void mergeDoublesOncePerNeighbourScoresNewValueAndChains() throws Exception {
        Prefs.setTutorialShown(1);
        start(0);
        // A 2 lands between two 2s: it becomes 8; the 8 above the left one falls and merges on.
        cell(1, 6).setNumber(2);
        cell(3, 6).setNumber(2);
        cell(1, 5).setNumber(8);
        set("currentNumber", 2);

        // The 2 doubles once for each of its two neighbours, from 2 to 8, scoring 8; the 8 from
        // (1, 5) then falls to row 6 and merges into 16, scoring 16, so 8 + 16 = 24.
        tapColumn(2);
        assertEquals(16, number(2, 6));
        assertEquals(0, number(1, 6));
        assertEquals(0, number(3, 6));
        assertEquals("24", score());
    }

    @Test
    public void tapIsRefusedOnceNumberHasPassedTheFreeCell() throws Exception {
        Prefs.setTutorialShown(1);
        start(0);
        column(4, 0, 2, 4, 2, 4, 2, 4);
        set("dropTime", get("lastUpdateTime"));
        // After 1.5 s the number is 1.65 cells down, past the only free cell of column 4.
        run(1500);

        // The tap into column 4 is refused, so its top cell stays empty.
        RectF r = cell(4, 3).getRect();
        TestSupport.tap(view, r.centerX(), r.centerY());
        run(300);
        assertEquals(0, number(4, 0));
        // A tap into another column still works afterwards.
        tapColumn(3);
        assertTrue(number(3, 6) > 0);
    }

    @Test
    public void firstRunTutorialAcceptsOnlyTheMarkedColumn() throws Exception {
        start(0);
        View hand = activity.findViewById(com.jalsario.tower.R.id.tutorialHandContainer);
        assertEquals(View.VISIBLE, hand.getVisibility());

        // Column 0 is not the marked column, so nothing drops.
        tapColumn(0);
        assertEquals(0, number(0, 6));

        // Drops of 2, 2 and 4, all into column 2.
        tapColumn(2);
        tapColumn(2);
        tapColumn(2);
        // 2 + 2 make 4, scoring 4, and the next 4 makes 8, scoring 8: 12 in all.
        assertEquals(8, number(2, 6));
        assertEquals("12", score());
        assertFalse(Prefs.isTutorialShown(1));

        // The tutorial is marked shown only on the drop after the merge to 8.
        tapColumn(0);
        assertTrue(Prefs.isTutorialShown(1));
        assertEquals(View.GONE, hand.getVisibility());
    }

    @Test
    public void hammerClearsTappedCellAndFallStopsWhileChoosing() throws Exception {
        Prefs.setTutorialShown(1);
        start(0);
        // A 4 at row 5 over a 2 at row 6.
        column(0, 0, 0, 0, 0, 0, 4, 2);
        int coins = Prefs.getCoins();

        activity.findViewById(com.jalsario.tower.R.id.hummerBtn).performClick();
        // Arming the hammer takes 50 coins at once, before any cell is chosen.
        assertEquals(coins - 50, Prefs.getCoins());
        long stopped = fallen();
        run(500);
        assertEquals(stopped, fallen());

        RectF r = cell(0, 6).getRect();
        TestSupport.tap(view, r.centerX(), r.centerY());
        run(1500);
        // Tapping (0, 6) clears the 2, and the 4 falls into its place.
        assertEquals(4, number(0, 6));
        assertEquals(0, number(0, 5));
        long resumed = fallen();
        run(300);
        assertTrue(fallen() > resumed);
    }

    @Test
    public void pauseFreezesFallAndResumeRestartsIt() throws Exception {
        Prefs.setTutorialShown(1);
        start(0);
        activity.findViewById(com.jalsario.tower.R.id.pauseBtn).performClick();
        run(100);
        long paused = fallen();
        run(500);
        assertEquals(paused, fallen());

        ShadowDialog.getLatestDialog().dismiss();
        run(500);
        assertTrue(fallen() > paused);
    }

    @Test
    public void continueClearsBottomThreeRowsAndGameRunsAgain() throws Exception {
        Prefs.setTutorialShown(1);
        Prefs.setMaxScore(1, 10);
        start(0);
        cell(0, 6).setNumber(4);
        set("currentNumber", 4);
        // The record of 10 stays above the 8 scored here.
        tapColumn(1);
        assertEquals("8", score());

        int x = (int) get("fallingPosition");
        column(x, 0, 2, 4, 2, 4, 2, 4);
        set("currentNumber", 16);
        // The 16 equals no neighbour, fills row 0 and ends the game within 3 s.
        run(3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(com.jalsario.tower.R.id.continueWatchAdBtn).performClick();
        // Only the reward runs, so the column is still falling when it is tapped. The tap drops
        // nothing: its 32 could land in a cell that a falling block fills after it.
        while ((boolean) get("isFinished")) {
            // Runs main-looper tasks one at a time until the reward clears isFinished, drawing
            // nothing, so game time does not move meanwhile.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        set("currentNumber", 32);
        RectF r = cell(x, 3).getRect();
        TestSupport.tap(view, r.centerX(), r.centerY());
        // The board was paused by the game over; after continuing the number falls again.
        run(100);
        long before = fallen();
        run(300);
        assertTrue(fallen() > before);
        // Rows 4 to 6 went and the column above fell three rows.
        run(1000);
        // Before this the column held 16, 2, 4, 2 in rows 0..3 over 4, 2, 4; with rows 4..6 gone
        // they fall three rows, leaving 2 at row 6 and the top empty.
        assertEquals(0, number(x, 0));
        assertEquals(0, number(x, 1));
        assertEquals(2, number(x, 6));
    }

    @Test
    public void eventStageTwoEndsWhenMergeReachesGoal() throws Exception {
        Prefs.setTutorialShown(1);
        Prefs.setEventStage(2);
        start(1);
        assertEquals("0/1", score());

        cell(0, 6).setNumber(256);
        set("currentNumber", 256);
        // 256 + 256 = 512 reaches the stage goal, giving 1 of 1, and the event moves on to stage
        // 3.
        tapColumn(1);
        assertEquals(512, number(1, 6));
        assertEquals("1/1", score());
        assertEquals(3, Prefs.getEventStage());
    }
}
