/*
 * Drives a BlockJewelsGameView in tests, taking it as the first child of the activity's container.
 * Reads go through get, which pulls the view's private fields by reflection, so fill and deal
 * change the live grid and tray and then draw a frame for the view to lay out again. Moves are
 * TestSupport finger events aimed by target and followed by settle. hold records the finger
 * position that release needs, so the two must come in that order.
 */
package com.jalsario.blockjewels;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.jalsario.tower.R;
import com.jalsario.tower.TestSupport;

import java.lang.reflect.Field;
import java.util.List;

/** Test side: the running BlockJewels board, read as the screen shows it and played with a finger. */
public final class Board {

    public final BlockJewelsGameView view;
    /**
     * Set by hold and read by release; it stays null until the first hold.
     */
    private float[] held;

    private Board(BlockJewelsGameView view) {
        this.view = view;
    }

    public static Board of(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.container);
        Board board = new Board((BlockJewelsGameView) container.getChildAt(0));
        // Waits out the opening animations so a test starts on a still board.
        board.settle();
        return board;
    }

    /** Draws a frame, as the screen does: the view lays itself out and frees input in onDraw. */
    public void frame() {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    /** Lets every running animation and delayed step end, drawing frames meanwhile. */
    public void settle() {
        // Six rounds of 400 ms idle, 2.4 s in all, each followed by a drawn frame.
        for (int i = 0; i < 6; i++) {
            TestSupport.idle(400);
            frame();
        }
    }

    public int state(int row, int col) {
        return this.<GameCell[][]>get("gameField")[row][col].getState();
    }

    /** Rows of '1' (filled jewel) and '.' (empty), from row 0; rows not given are emptied. */
    public void fill(String... rows) {
        GameCell[][] cells = get("gameField");
        Bitmap jewel = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                // Each given row must be at least as long as the row of cells, or charAt throws.
                boolean filled = row < rows.length && rows[row].charAt(col) == '1';
                cells[row][col].setState(filled ? BlockJewelsGameView.CELL_STATE_FILL : BlockJewelsGameView.CELL_STATE_EMPTY);
                // One shared 8x8 bitmap goes to every cell, empty ones too, so any cell set to
                // filled has a bitmap to draw.
                cells[row][col].setFilledBitmap(jewel);
            }
        }
        frame();
    }

    public String row(int row) {
        StringBuilder b = new StringBuilder();
        for (int col = 0; col < 8; col++) {
            // Assumes eight columns: CELL_STATE_FILL prints as '1', state 1 as 'p' and any other
            // state as '.'.
            b.append(state(row, col) == BlockJewelsGameView.CELL_STATE_FILL ? '1' : state(row, col) == 1 ? 'p' : '.');
        }
        return b.toString();
    }

    public List<Figure> tray() {
        return get("figures");
    }

    /** Puts these figures in the tray slots ("11,11" = rows separated by commas, null = empty slot). */
    public void deal(String... schemas) {
        for (int i = 0; i < schemas.length; i++) {
            // Slots past the given schemas keep their figures; giving more schemas than the tray
            // has slots makes set throw.
            tray().set(i, schemas[i] == null ? null : figure(schemas[i]));
        }
        frame();
    }

    public static Figure figure(String schema) {
        String[] rows = schema.split(",");
        // The width comes from the first row; a shorter later row leaves its tail false, and a
        // longer one throws.
        boolean[][] cells = new boolean[rows.length][rows[0].length()];
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length(); col++) {
                cells[row][col] = rows[row].charAt(col) == '1';
            }
        }
        return new Figure(cells);
    }

    public RectF slot(int i) {
        return this.<List<RectF>>get("rectFigures").get(i);
    }

    public RectF cell(int row, int col) {
        return this.<RectF[][]>get("gameRects")[row][col];
    }

    /** Drags tray figure i so that its top-left block lands on (row, col), and lets the move play out. */
    public void drop(int i, int row, int col) {
        float[] to = target(i, row, col);
        TestSupport.drag(view, slot(i).centerX(), slot(i).centerY(), to[0], to[1], 6);
        settle();
    }

    /** Holds tray figure i over (row, col) without letting go; release() lets it go there. */
    public void hold(int i, int row, int col) {
        held = target(i, row, col);
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, slot(i).centerX(), slot(i).centerY());
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, held[0], held[1]);
    }

    public void release() {
        TestSupport.touch(view, MotionEvent.ACTION_UP, held[0], held[1]);
    }

    public void tapCell(int row, int col) {
        TestSupport.tap(view, cell(row, col).centerX(), cell(row, col).centerY());
    }

    /** Where the finger goes: the view snaps the figure's middle block to the cell nearest the centre of its slot's overlap with the field. */
    private float[] target(int i, int row, int col) {
        boolean[][] schema = tray().get(i).getSchema();
        // The middle block sits half the schema's size in from the top-left: a 3-row, 2-column
        // figure aimed at (2, 4) uses cell (3, 5).
        RectF middle = cell(row + schema.length / 2, col + schema[0].length / 2);
        RectF field = get("gameFieldRect");
        RectF slot = slot(i);
        return new float[]{
                place(middle.centerX(), slot.width() / 2, field.left, field.right),
                place(middle.centerY(), slot.height() / 2, field.top, field.bottom)};
    }

    private static float place(float target, float half, float low, float high) {
        if (target + half > high) {
            // Past the high edge the finger moves out by the overhang, so the clipped slot centres
            // on target: target 100, half 30 and high 110 give 120, a slot over 90..150 clipped to
            // 90..110 with centre 100.
            return 2 * target - high + half;
        }
        if (target - half < low) {
            // The mirror case at the low edge: the finger moves in by as much as the slot
            // overhangs.
            return 2 * target - low - half;
        }
        return target;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
        try {
            // getDeclaredField looks only in BlockJewelsGameView itself; a missing name fails the
            // test as an AssertionError.
            Field field = BlockJewelsGameView.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
