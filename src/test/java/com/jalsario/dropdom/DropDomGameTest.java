/*
 * Plays DropDom through its activity, moving blocks with finger events sent to the game view and
 * reading the view's private lists by reflection. start makes each run repeatable before the first
 * frame. board then swaps in a hand-built field and preview row and recomputes coordinates, so
 * drag and tap can aim at cell centres. Every move is followed by a long idle, so the turn it
 * starts, with any clears and the preview coming up, has ended before the asserts run. Scores are
 * read from the score text, counted from base in mode 0.
 */
package com.jalsario.dropdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalsario.tower.TestSupport;
import com.jalsario.tower.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** DropDom (game 0) played through its activity, with drags and taps into the game view. */
@RunWith(RobolectricTestRunner.class)
public class DropDomGameTest {

    private Activity activity;
    private DropDomGameView view;
    /**
     * Score after start's opening turns in mode 0, else 0; in mode 1 the score text has the form
     * cleared/goal, as the rainbow test reads it, so points() is used only in mode 0.
     */
    private int base;

    @SuppressWarnings("unchecked")
    private void start(int mode) {
        activity = TestSupport.startGame(0, mode).get();
        view = TestSupport.gameView(activity);
        // Rows are the same in every run: a seeded generator, the shuffled position and size
        // orders kept as they are, and the first preview row made again with them.
        try {
            Field f = DropDomGameView.class.getDeclaredField("random");
            f.setAccessible(true);
            // Seed 1 gives the same random rows in every run.
            f.set(view, new Random(1));
            for (String name : new String[]{"randomPositions", "randomSizes"}) {
                Field order = DropDomGameView.class.getDeclaredField(name);
                order.setAccessible(true);
                // Wrapped so any later shuffle of these orders writes nothing back.
                order.set(view, fixedOrder((List<Integer>) order.get(view)));
            }
            Method generate = DropDomGameView.class.getDeclaredMethod("generateBlocks");
            generate.setAccessible(true);
            // Remakes the preview row with the seeded generator and the fixed orders, replacing
            // the one made at start-up.
            generate.invoke(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        frame();
        // Three seconds let the opening turns finish before base is read.
        TestSupport.idle(3000);
        // The opening turns may already clear a row; what a test's own moves score counts from here.
        base = mode == 0 ? Integer.parseInt(score()) : 0;
    }

    /** A list that Collections.shuffle leaves in its order. */
    private static List<Integer> fixedOrder(List<Integer> values) {
        return new AbstractList<Integer>() {
            @Override
            public Integer get(int index) {
                return values.get(index);
            }

            // Returns the current value and stores nothing; Collections.shuffle writes through
            // set, so the list keeps its order. Add and remove stay unsupported, as in
            // AbstractList.
            @Override
            public Integer set(int index, Integer element) {
                return values.get(index);
            }

            @Override
            public int size() {
                return values.size();
            }
        };
    }

    /** Robolectric never draws on its own; the view lays its cells out in onDraw. */
    private void frame() {
        // Lays out at 480 by 800 only while the view has no size, so later frames keep the same
        // cell rects.
        if (view.getWidth() == 0) {
            TestSupport.layout(view, 480, 800);
        }
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private Block block(int x1, int x2, int y) {
        // A plain block drawn with the blue nine-patch, used wherever colour must not matter.
        Block block = new Block((NinePatchDrawable) view.getResources().getDrawable(R.drawable.blue));
        return place(block, x1, x2, y);
    }

    private Block rainbow(int x1, int x2, int y) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        return place(new Block(bitmap, Arrays.asList(bitmap)), x1, x2, y);
    }

    private static Block place(Block block, int x1, int x2, int y) {
        // Columns xStart..xFinish are inclusive, and y counts rows from 0 at the top to 9 at the
        // bottom, as the tests' boards read.
        block.setxStart(x1);
        block.setxFinish(x2);
        block.setY(y);
        return block;
    }

    /** Sets the field and the preview row. */
    private void board(List<Block> field, Block... preview) throws Exception {
        List<Block> blocks = blocks();
        // Clears and refills the view's own lists, so the view sees the new blocks without its
        // fields being reassigned.
        blocks.clear();
        blocks.addAll(field);
        List<Block> bottom = get("bottomBlocks");
        bottom.clear();
        bottom.addAll(Arrays.asList(preview));
        Method update = DropDomGameView.class.getDeclaredMethod("updateBlocksCoordinates");
        update.setAccessible(true);
        // Run so the new blocks get their coordinates before any drag or draw.
        update.invoke(view);
    }

    private List<Block> blocks() throws Exception {
        return get("blocks");
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String name) throws Exception {
        Field f = DropDomGameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(view);
    }

    private RectF cell(int x, int y) throws Exception {
        Cell[][] cells = get("cells");
        // Indexed column first, then row.
        return cells[x][y].getRect();
    }

    /** Drags the block under cell (x1, y) to column x2 and lets the turn run. */
    private void drag(int x1, int y, int x2) throws Exception {
        // Six move steps from the start cell's centre to the target cell's centre in the same row;
        // 3 s of idle let the turn end.
        TestSupport.drag(view, cell(x1, y).centerX(), cell(x1, y).centerY(), cell(x2, y).centerX(), cell(x2, y).centerY(), 6);
        TestSupport.idle(3000);
    }

    private void tap(int x, int y) throws Exception {
        TestSupport.tap(view, cell(x, y).centerX(), cell(x, y).centerY());
    }

    /** The points scored since the start's opening turns. */
    private int points() {
        return Integer.parseInt(score()) - base;
    }

    private String score() {
        return ((TextView) activity.findViewById(com.jalsario.tower.R.id.currentScoreTextView)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle(0);
    }

    private int topRow() throws Exception {
        // 10 is one below the bottom row and is returned when the field is empty.
        int top = 10;
        for (Block b : blocks()) {
            top = Math.min(top, b.getY());
        }
        return top;
    }

    /**
     * Row 9 lacks column 4; block a (row 8, column 6) slides to column 4, drops into the gap and
     * fills the row. Rows: 9 = [0..3] [5..7], 8 = c[0..2] a[6]; the preview p[0..1] comes up next.
     */
    private Block[] clearingBoard() throws Exception {
        Block a = block(6, 6, 8);
        Block c = block(0, 2, 8);
        Block p = block(0, 1, 9);
        board(new ArrayList<>(Arrays.asList(block(0, 3, 9), block(5, 7, 9), c, a)), p);
        // Returned as a, c, p so tests read them as b[0], b[1] and b[2].
        return new Block[]{a, c, p};
    }

    @Test
    public void playClearsFullRowForFortyACellThenPushesPreviewUp() throws Exception {
        Prefs.setTutorialShown(0);
        start(0);
        Block[] b = clearingBoard();

        drag(6, 8, 4);

        // Row 9 fills all 8 columns: 8 × 40 = 320.
        assertEquals(320, points());
        // The cleared row is gone, c fell into it and the turn pushed it up again over the preview.
        assertEquals(Arrays.asList(b[1], b[2]), blocks());
        assertEquals(8, b[1].getY());
        assertEquals(9, b[2].getY());
        // The turn that pushed p up brought a new preview row.
        assertFalse(((List<?>) get("bottomBlocks")).isEmpty());
    }

    @Test
    public void dragStopsAtNeighboursAndSnapsToNearestColumn() throws Exception {
        Prefs.setTutorialShown(0);
        start(0);
        Block a = block(4, 5, 8);
        List<Block> preview = new ArrayList<>(Arrays.asList(block(0, 1, 9)));
        board(new ArrayList<>(Arrays.asList(block(0, 3, 9), block(5, 7, 9), block(0, 1, 8), a)), preview.get(0));

        // Half a cell to the right, then back: released where it was, so no turn is used.
        RectF r = cell(4, 8);
        // 0.4 of a cell width is under half, so column 4 stays the nearest and the block snaps
        // back.
        TestSupport.drag(view, r.centerX(), r.centerY(), r.centerX() + r.width() * 0.4f, r.centerY(), 4);
        TestSupport.idle(1000);
        assertEquals(4, a.getxStart());
        assertEquals(preview, get("bottomBlocks"));

        // Far to the left: the block stops at its neighbour in column 1 and lands in column 2.
        TestSupport.drag(view, r.centerX(), r.centerY(), cell(0, 8).left - 50, r.centerY(), 6);
        // Block [0..1] in row 8 stops it, so a lands on columns 2..3, and the turn's push moves it
        // from row 8 to 7.
        TestSupport.idle(3000);
        assertEquals(2, a.getxStart());
        assertEquals(3, a.getxFinish());
        assertEquals(7, a.getY());
    }

    @Test
    public void boardStartsTwoRowsHighAndEventExtraRowsAddMore() throws Exception {
        Prefs.setTutorialShown(0);
        start(0);
        // The opening field fills rows 8 and 9, so the top row is 8.
        assertEquals(8, topRow());

        // Event stage 3 starts with four extra rows.
        Prefs.setEventStage(3);
        start(1);
        // Top row 4 means rows 4..9, six rows: the usual two plus four extra.
        assertEquals(4, topRow());
    }

    @Test
    public void firstRunTutorialLetsOnlyItsBlockMoveToColumnThree() throws Exception {
        // With no setTutorialShown(0) call, the first-run tutorial starts with its fixed field.
        start(0);
        // Fixed rows: 8 = [0] [4..5] [6..7], 9 = [0..2] [4..5] [6..7].
        List<String> rows = new ArrayList<>();
        for (Block b : blocks()) {
            rows.add(b.getxStart() + ".." + b.getxFinish() + "@" + b.getY());
        }
        Collections.sort(rows);
        assertEquals(Arrays.asList("0..0@8", "0..2@9", "4..5@8", "4..5@9", "6..7@8", "6..7@9"), rows);
        // The same rows again in plain colours, as any block may have come up as a rainbow.
        Block single = block(0, 0, 8);
        // These rebuilt rows match the sorted list above, block for block.
        Block wide = block(4, 5, 8);
        board(new ArrayList<>(Arrays.asList(single, wide, block(6, 7, 8), block(0, 2, 9), block(4, 5, 9), block(6, 7, 9))), block(4, 7, 9));
        assertEquals(View.VISIBLE, activity.findViewById(com.jalsario.tower.R.id.tutorialHandContainer).getVisibility());

        drag(4, 8, 2);
        // Only the tutorial's single block may move, so the wide block stays at column 4.
        assertEquals(4, wide.getxStart());

        // Any column but 3 snaps back and uses no turn.
        drag(0, 8, 2);
        // Column 2 is refused, so the single block returns to 0 and the tutorial is not marked
        // shown.
        assertEquals(0, single.getxStart());
        assertFalse(Prefs.isTutorialShown(0));

        // Column 3 is the gap in row 9 below: the block drops in and fills the row, scoring 8 × 40
        // = 320, which is asserted below.
        drag(0, 8, 3);
        assertTrue(Prefs.isTutorialShown(0));
        assertEquals(View.GONE, activity.findViewById(com.jalsario.tower.R.id.tutorialHandContainer).getVisibility());
        // Its drop filled row 9. The preview under 4..7 then holds the rest two rows high, so no
        // random row comes up that could fill another.
        assertEquals(320, points());
    }

    @Test
    public void hammerRemovesTappedBlockAndATapBesideEveryBlockLeavesHammerMode() throws Exception {
        Prefs.setTutorialShown(0);
        start(0);
        Block[] b = clearingBoard();

        click(com.jalsario.tower.R.id.hummerBtn);
        // Row 3 is empty, so the tap hits no block, hides the hint and leaves all four blocks.
        tap(7, 3);
        assertEquals(View.GONE, activity.findViewById(com.jalsario.tower.R.id.hummerHint).getVisibility());
        assertEquals(4, blocks().size());

        // c is taken out after the swing and the turn runs; a drag before then starts no turn of its own.
        click(com.jalsario.tower.R.id.hummerBtn);
        // Press and release on c, which covers columns 0..2 of row 8; the drag right after comes
        // during the swing.
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, cell(1, 8).centerX(), cell(1, 8).centerY());
        TestSupport.touch(view, MotionEvent.ACTION_UP, cell(1, 8).centerX(), cell(1, 8).centerY());
        drag(6, 8, 4);
        assertFalse(blocks().contains(b[1]));
        // a is where it started, so the drag was ignored.
        assertEquals(6, b[0].getxStart());
        assertEquals(8, b[0].getY());
        assertEquals(9, b[2].getY());
    }

    @Test
    public void lightningRemovesBottomRowAndIsChargedOnlyWhenItActs() throws Exception {
        Prefs.setTutorialShown(0);
        start(0);
        Block[] b = clearingBoard();
        Prefs.addLightnings(1);

        // While a hammer is armed the flash does not start and costs nothing.
        click(com.jalsario.tower.R.id.hummerBtn);
        click(com.jalsario.tower.R.id.lightningBtn);
        assertEquals(1, Prefs.getLightnings());
        // The second click disarms the hammer.
        click(com.jalsario.tower.R.id.hummerBtn);

        // A drag while the flash's turn runs starts no turn of its own.
        activity.findViewById(com.jalsario.tower.R.id.lightningBtn).performClick();
        // performClick above had no idle, so this drag of c comes while the flash's turn still
        // runs.
        drag(1, 8, 4);
        assertEquals(0, Prefs.getLightnings());
        assertEquals(0, b[1].getxStart());
        // Row 9 went; a and c fell into it and came up to row 8 over the preview.
        assertEquals(Arrays.asList(b[1], b[0], b[2]), blocks());
        assertEquals(8, b[1].getY());
        assertEquals(9, b[0].getY());
        // Clearing by lightning scores nothing.
        assertEquals(0, points());

        // Nor does a flash start while a drag's turn runs.
        Prefs.addLightnings(1);
        // The touch starts on a, now in row 9, and moves it one column right; no idle follows, so
        // the click comes while this turn runs.
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, cell(6, 9).centerX(), cell(6, 9).centerY());
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, cell(7, 9).centerX(), cell(6, 9).centerY());
        TestSupport.touch(view, MotionEvent.ACTION_UP, cell(7, 9).centerX(), cell(6, 9).centerY());
        click(com.jalsario.tower.R.id.lightningBtn);
        assertEquals(1, Prefs.getLightnings());
    }

    @Test
    public void blocksReachingTopEndGameAndContinueClearsRowsSixToNine() throws Exception {
        Prefs.setTutorialShown(0);
        start(0);
        // a record of 400 above what the opening turns scored: the game ends near it
        Prefs.setMaxScore(0, base + 400);
        // The record is written both to Prefs and to the running activity's private maxPoints
        // field.
        Field record = com.jalsario.tower.activity.BaseGameActivity.class.getDeclaredField("maxPoints");
        record.setAccessible(true);
        record.setInt(activity, base + 400);
        clearingBoard();
        drag(6, 8, 4);
        assertEquals(320, points());

        // A column from row 1 down: the next turn pushes it into row 0.
        List<Block> field = new ArrayList<>();
        // Column 0 fills rows 1..9; the block at column 3 of row 9 is the one dragged to 5, and
        // the turn's push lifts the column into row 0.
        for (int y = 1; y <= 9; y++) {
            field.add(block(0, 0, y));
        }
        field.add(block(3, 3, 9));
        board(field, block(0, 1, 9));
        drag(3, 9, 5);
        assertEquals(0, topRow());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        List<Block> rowsSixToNine = new ArrayList<>();
        for (Block b : blocks()) {
            if (b.getY() >= 6) {
                rowsSixToNine.add(b);
            }
        }
        // After the push, column 0 at rows 6, 7 and 8, the dragged block at 8 and the preview at 9
        // make 5.
        assertEquals(5, rowsSixToNine.size());
        ShadowDialog.getLatestDialog().findViewById(com.jalsario.tower.R.id.continueWatchAdBtn).performClick();
        TestSupport.idle(3000);
        for (Block b : rowsSixToNine) {
            assertFalse(blocks().contains(b));
        }
        for (Block b : blocks()) {
            // Nothing stays in the top row, so play can go on.
            assertTrue(b.getY() > 0);
        }
        // Play goes on: blocks can be dragged again.
        Block a = block(0, 0, 9);
        // A fresh one-block field for the last drag.
        board(new ArrayList<>(Arrays.asList(a)), block(5, 5, 9));
        drag(0, 9, 4);
        assertEquals(4, a.getxStart());
    }

    @Test
    public void eventRainbowStageCountsClearsWithRainbow() throws Exception {
        Prefs.setTutorialShown(0);
        Prefs.setEventStage(2);
        start(1);
        // The opening turns may already clear a row with a rainbow; the test's clears count on from there.
        int opening = Integer.parseInt(score().split("/")[0]);

        // Row 9 = [0..3] rainbow[5..7], gap at 4; d sits on the rainbow, a slides into the gap.
        Block d = block(5, 6, 8);
        // block(3, 3, 8) is a, above the row 9 block [0..3]; dragged to 4 it sits over the gap and
        // drops in.
        board(new ArrayList<>(Arrays.asList(block(0, 3, 9), rainbow(5, 7, 9), d, block(3, 3, 8))), block(0, 1, 9));
        drag(3, 8, 4);
        // a fell into the gap; the full row took the rainbow and d above it.
        assertFalse(blocks().contains(d));
        // The goal is 5 clears, and only the rainbow clear added one.
        assertEquals((opening + 1) + "/5", score());

        // A clear with no rainbow does not count.
        clearingBoard();
        // The same clear as in the play test, made of plain blocks only.
        drag(6, 8, 4);
        assertEquals((opening + 1) + "/5", score());
    }
}
