/*
 * Runs a 3×3 ring-stacking puzzle as a self-drawing Android View. Each grid cell and the bottom
 * piece holds three ring slots, drawn as concentric circles from inner to outer. The player drags
 * the bottom piece onto a grid cell, and its rings merge in when no slots collide. eraseCells then
 * finds matches, runs a timed animation and clears them, and generateCell builds the next piece or
 * ends the game. Touch handling, erase animations and hammer mode share the isAnimating,
 * animatingHammer, usingHammer and isFinished flags that gate input. onDraw lays out the geometry
 * on each size change and keeps redrawing itself so the time-based effects advance.
 */
package com.jalsario.rings;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Outside events reach a RingsGameListener, and cleared rings reach an AnimationListener. Both are
 * optional setters, and most calls check them for null first.
 */
public class RingsGameView extends View {
    /**
     * Both constants are 3, and the code uses them interchangeably, as the grid's side length and
     * as the number of ring slots per cell.
     */
    static final int RING_COUNT = 3;
    static final int CELL_COUNT = 3;

    /**
     * One timing drives both the ValueAnimator that delays clearing matched rings and the fade of
     * each match line, so the line disappears as the rings are removed.
     */
    private static final long ERASE_CELL_ANIMATION_DURATION = 700;

    private Paint paint;

    /**
     * The first index is the column and the second is the row: onDraw derives x from the first
     * index and y from the second.
     */
    private Cell[][] cells;

    private float cellRadius;
    /**
     * Non-null only while a drag that began on the bottom piece is in progress. It is drawn on top
     * of everything and moved by the touch deltas.
     */
    private Cell movingCell;
    /**
     * Holds the piece the player places next. A failed drop writes the dragged slots back into it,
     * and a successful one regenerates it.
     */
    private Cell bottomCell;

    private int viewWidth;
    private int viewHeight;

    private float strokeWidth;

    /**
     * The last touch position, so that each ACTION_MOVE shifts movingCell only by the distance
     * moved since the previous event.
     */
    private float movingX;
    private float movingY;

    private Random random;

    /**
     * The palette order matters: the tutorial always uses entry 0, and generateCell draws only
     * from the first difficulty entries.
     */
    private List<Integer> colors;
    private RectF fieldRect;
    private int fieldColor;
    private int strokeColor;
    /**
     * Each erased ring adds three pulse entries with staggered start times. onDraw removes them
     * once they expire.
     */
    private List<CircleAnimationCell> animationCells;
    private List<LineAnimationCell> lineAnimationCells;
    /**
     * True from the start of an erase animation until its rings are cleared. While it is set,
     * onTouchEvent ignores all input.
     */
    private boolean isAnimating;
    private AnimationListener animationListener;
    private RingsGameListener ringsGameListener;
    private int points;
    private boolean usingHammer;
    /**
     * usingHammer means the view is waiting for the player to pick a cell. animatingHammer means a
     * cell was picked and its delayed clearing is still pending.
     */
    private boolean animatingHammer;
    private boolean isFinished;
    /**
     * Counts matched ring entries over the whole game and raises the number of colors generateCell
     * uses.
     */
    private int erasedRings;
    private boolean showTutorial;
    /**
     * Counts tutorial pieces placed. It selects both the slot the tutorial piece fills and its
     * target cell, cells[1][2 - tutorialStep].
     */
    private int tutorialStep;

    /**
     * Only this constructor can enable the tutorial. showTutorial is set before init so that the
     * first generated piece is already a tutorial piece.
     */
    public RingsGameView(Context context, boolean showTutorial) {
        super(context);
        this.showTutorial = showTutorial;
        init();
    }

    public RingsGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RingsGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Builds the empty grid and the palette, then generates the first bottom piece. On an empty
     * grid a non-tutorial piece can only use the patterns "100" or "110": one inner ring or the
     * two inner rings.
     */
    private void init() {
        cells = new Cell[RING_COUNT][CELL_COUNT];
        for (int i = 0; i < RING_COUNT; i++) {
            for (int j = 0; j < CELL_COUNT; j++) {
                cells[i][j] = new Cell();
            }
        }
        bottomCell = new Cell();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);

        random = new Random();
        colors = new ArrayList<>();
        colors.add(ContextCompat.getColor(getContext(), R.color.color1));
        colors.add(ContextCompat.getColor(getContext(), R.color.color2));
        colors.add(ContextCompat.getColor(getContext(), R.color.color3));
        colors.add(ContextCompat.getColor(getContext(), R.color.color4));
        colors.add(ContextCompat.getColor(getContext(), R.color.color5));
        colors.add(ContextCompat.getColor(getContext(), R.color.color6));
        colors.add(ContextCompat.getColor(getContext(), R.color.color7));
        colors.add(ContextCompat.getColor(getContext(), R.color.color8));

        generateCell(bottomCell);
        fieldRect = new RectF();
        fieldColor = ContextCompat.getColor(getContext(), R.color.filedColor);
        strokeColor = ContextCompat.getColor(getContext(), R.color.strokeColor);

        animationCells = new ArrayList<>();
        lineAnimationCells = new ArrayList<>();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All three states block input while the board is changing, and returning true still
        // consumes the gesture.
        if (isFinished) {
            return true;
        }
        if (isAnimating) {
            return true;
        }
        if (animatingHammer) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();

        // In hammer mode a single tap chooses a cell, and every other action is swallowed by the
        // check after this block.
        if (usingHammer && event.getAction() == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells[i].length; j++) {
                    Cell cell = cells[i][j];
                    // Hit tests compare against the cell's bounding square rather than its circle,
                    // so corners just outside the ring still count.
                    if (x > (cell.getX() - cellRadius) &&
                            y > (cell.getY() - cellRadius) &&
                            x < (cell.getX() + cellRadius) &&
                            y < (cell.getY() + cellRadius)) {
                        // The color found here only tests whether the cell holds any ring. The
                        // delayed clear below reports the last non-null slot instead.
                        Integer color = null;
                        for (Integer cellColor : cell.getColors()) {
                            if (cellColor != null) {
                                color = cellColor;
                                break;
                            }
                        }
                        // Tapping an empty cell shows a hint and leaves hammer mode. It is the
                        // only branch here that returns false.
                        if (color == null) {
                            if (ringsGameListener != null) {
                                ringsGameListener.onHammerHint();
                            }
                            usingHammer = false;
                            return false;
                        }
                        // The state moves from choosing to animating before the listener is
                        // called, so no second tap can start another hammer.
                        usingHammer = false;
                        animatingHammer = true;

                        invalidate();

                        RectF bounds = new RectF(cell.getX() - cellRadius,
                                cell.getY() - cellRadius,
                                cell.getX() + cellRadius,
                                cell.getY() + cellRadius);

                        if (ringsGameListener != null) {
                            // The bounds are 2·cellRadius wide, so the size passed is
                            // 1.2·cellRadius, centred on the cell.
                            ringsGameListener.animateHammer((int) bounds.centerX(),
                                    (int) bounds.centerY(),
                                    (int) (bounds.width() * 0.6f));
                        }

                        // The rings are cleared only after 650 ms. Until then animatingHammer
                        // makes onTouchEvent ignore all input. The listener is given the last
                        // non-null ring's color, and then all slots are emptied.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (animationListener != null) {
                                    Integer color = null;
                                    for (Integer cellColor : cell.getColors()) {
                                        if (cellColor != null) {
                                            color = cellColor;
                                        }
                                    }
                                    if (color != null) {
                                        animationListener.onAnimation(cell, color);
                                    }
                                }
                                Arrays.fill(cell.getColors(), null);
                                animatingHammer = false;
                                invalidate();
                            }
                        }, 650);

                        return true;
                    }
                }
            }
            // A tap that misses every cell shows the hint but stays in hammer mode, so the player
            // can try again.
            if (ringsGameListener != null) {
                ringsGameListener.onHammerHint();
            }
            return true;
        }
        if (usingHammer) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch inside the bottom piece's square starts a drag. Touches anywhere
                // else leave movingCell null, so the later MOVE and UP events do nothing.
                if (x > (bottomCell.getX() - cellRadius) &&
                        y > (bottomCell.getY() - cellRadius) &&
                        x < (bottomCell.getX() + cellRadius) &&
                        y < (bottomCell.getY() + cellRadius)) {
                    movingX = x;
                    movingY = y;
                    movingCell = new Cell(bottomCell);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (movingCell == null) {
                    return true;
                }
                // Deltas are used instead of absolute positions so the piece keeps its offset from
                // the finger. Grabbing it off-centre does not make it jump.
                float translateX = x - movingX;
                float translateY = y - movingY;

                movingCell.setX(movingCell.getX() + translateX);
                movingCell.setY(movingCell.getY() + translateY);

                movingX = x;
                movingY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (movingCell == null) {
                    return true;
                }
                // The drop target is the cell under the finger, not under the dragged piece's
                // centre.
                for (int i = 0; i < RING_COUNT; i++) {
                    for (int j = 0; j < CELL_COUNT; j++) {
                        Cell cell = cells[i][j];
                        if (x > (cell.getX() - cellRadius) &&
                                y > (cell.getY() - cellRadius) &&
                                x < (cell.getX() + cellRadius) &&
                                y < (cell.getY() + cellRadius)) {
                            // During the tutorial, only the scripted target cell accepts the
                            // piece. A drop anywhere else restores the bottom piece and places
                            // nothing.
                            if (showTutorial && !cell.equals(cells[1][CELL_COUNT - 1 - tutorialStep])) {
                                for(int k = 0; k < RING_COUNT; k++){
                                    bottomCell.getColors()[k] = movingCell.getColors()[k];
                                }
                                movingCell = null;
                                return true;
                            }
                            // A merge is allowed only when no slot is filled in both cells. For
                            // example, inner plus middle into a cell holding only the outer ring
                            // succeeds, but inner into a cell with an inner ring fails.
                            if (canMergeCells(cell, movingCell)) {
                                if (ringsGameListener != null) {
                                    ringsGameListener.onPut();
                                    // tutorialStep advances before the next piece is generated, so
                                    // generateCell fills the next slot and targets the next cell
                                    // up. The increment and onPut happen only while a listener is
                                    // set.
                                    if (showTutorial) {
                                        tutorialStep++;
                                        if (ringsGameListener != null && tutorialStep >= CELL_COUNT) {
                                            ringsGameListener.onHideTutorial(true);
                                        }
                                    }
                                }
                                // mergeCells must run first so the matches include the dropped
                                // rings. The next bottom piece is generated only after any erase
                                // animation finishes.
                                mergeCells(cell, movingCell);
                                eraseCells(() -> generateCell(bottomCell));
                            } else {
                                // A rejected drop writes the dragged slots back, so the bottom
                                // piece keeps its rings.
                                for(int k = 0; k < RING_COUNT; k++){
                                    bottomCell.getColors()[k] = movingCell.getColors()[k];
                                }
                            }
                            movingCell = null;
                            return true;
                        }
                    }
                }
                // The finger was released outside every grid cell, so the drag is undone in the
                // same way as a rejected drop.
                for(int k = 0; k < RING_COUNT; k++){
                    bottomCell.getColors()[k] = movingCell.getColors()[k];
                }
                movingCell = null;
                break;
        }

        return true;
    }

    private float dpToPx(float dp) {
        // Converts density-independent pixels to pixels. For example, 16 dp at density 3.0 gives
        // 48 px.
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The size is not known yet, so the view asks to be drawn again instead of laying out with
        // zero dimensions.
        if (getWidth() <= 0 || getHeight() <= 0) {
            invalidate();
            return;
        }

        // Geometry is recomputed only when the size changes, and every later frame reuses the
        // cached positions.
        if (getWidth() != viewWidth || getHeight() != viewHeight) {
            viewWidth = getWidth();
            viewHeight = getHeight();

            float padding = dpToPx(16);
            // Three cells span the width inside the padding. At 1080 px wide and density 3:
            // padding 48, cellWidth 328, cellRadius 164, strokeWidth 32.8.
            float cellWidth = (viewWidth - padding * 2) / 3f;
            cellRadius = cellWidth * 0.5f;
            strokeWidth = cellRadius * 0.2f;

            // Three grid rows plus the bottom piece take four cell heights, and the rest is split
            // into three equal gaps. At 1920 px high, freeSpace is (1920 − 1312)/3 ≈ 202.7: one
            // gap above the grid, one between the grid and the piece, and one below the piece.
            float freeSpace = (viewHeight - (4 * cellWidth)) / 3;

            for (int j = 0; j < CELL_COUNT; j++) {
                for (int i = 0; i < RING_COUNT; i++) {
                    Cell cell = cells[j][i];
                    cell.setX(padding + cellWidth * (j + 0.5f));
                    cell.setY(freeSpace + cellWidth * (i + 0.5f));
                }
            }

            bottomCell.setX(viewWidth / 2f);
            bottomCell.setY(freeSpace * 2 + cellWidth * 3.5f);

            // The field's rounded rectangle is the outer edge of the top-left and bottom-right
            // cells.
            fieldRect.set(cells[0][0].getX() - cellRadius,
                    cells[0][0].getY() - cellRadius,
                    cells[2][2].getX() + cellRadius,
                    cells[2][2].getY() + cellRadius);
        }

        long currentTime = System.currentTimeMillis();

        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fieldColor);
        canvas.drawRoundRect(fieldRect, cellRadius * 0.3f, cellRadius * 0.3f, paint);

        float shadowRadius = dpToPx(2);
        paint.setShadowLayer(shadowRadius, shadowRadius * 0.5f, shadowRadius * 0.5f, Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(cellRadius * 0.05f);
        canvas.drawRoundRect(fieldRect, cellRadius * 0.3f, cellRadius * 0.3f, paint);
        paint.clearShadowLayer();

        // The dark overlay marks hammer mode. Its color is left as black, so in hammer mode the
        // grid lines below are drawn black instead of strokeColor.
        if (usingHammer) {
            paint.setColor(Color.parseColor("#99000000"));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
            paint.setColor(Color.BLACK);
        }

        // The dividers sit one radius past the centres of the first two columns and rows, which
        // are the boundaries between neighbouring cells.
        for (int i = 0; i < CELL_COUNT - 1; i++) {
            Cell cell = cells[i][0];
            canvas.drawLine(
                    cell.getX() + cellRadius,
                    fieldRect.top,
                    cell.getX() + cellRadius,
                    fieldRect.bottom,
                    paint
            );
        }
        for (int i = 0; i < RING_COUNT - 1; i++) {
            Cell cell = cells[0][i];
            canvas.drawLine(
                    fieldRect.left,
                    cell.getY() + cellRadius,
                    fieldRect.right,
                    cell.getY() + cellRadius,
                    paint
            );
        }

        paint.setStyle(Paint.Style.FILL);
        // The list is walked backwards so that remove(i) does not skip the next entry. Entries
        // whose staggered start time is still in the future are not drawn yet.
        for (int i = animationCells.size() - 1; i >= 0; i--) {
            CircleAnimationCell cell = animationCells.get(i);
            if (cell.getStartTime() < currentTime) {
                // Progress is measured in units of 350 ms. From 0 to 1 a translucent disc grows
                // from half to full radius. From 1 to 1.5 it stays full size and fades from alpha
                // 64 to 0. After 525 ms it is removed.
                float index = (currentTime - cell.getStartTime()) / 350f;
                if (index > 1.5) {
                    animationCells.remove(i);
                } else if (index > 1) {
                    paint.setColor(cell.getColor());
                    paint.setAlpha((int) ((1.5f - index) * 128));
                    canvas.drawCircle(cell.getX(), cell.getY(), cellRadius, paint);
                } else {
                    paint.setColor(cell.getColor());
                    paint.setAlpha(64);
                    canvas.drawCircle(cell.getX(), cell.getY(), cellRadius * 0.5f + cellRadius * 0.5f * index, paint);
                }
            }
        }

        // Rings and the later match lines share this stroke width and drop shadow.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setShadowLayer(shadowRadius, shadowRadius * 0.5f, shadowRadius * 0.5f, Color.BLACK);
        for (int j = 0; j < CELL_COUNT; j++) {
            for (int i = 0; i < RING_COUNT; i++) {
                Cell cell = cells[j][i];
                drawCell(canvas, cell);
            }
        }

        drawCell(canvas, bottomCell);
        if (movingCell != null) {
            drawCell(canvas, movingCell);
        }

        // Each match line lasts ERASE_CELL_ANIMATION_DURATION. Its alpha rises 0→255 in the first
        // quarter, dips to about 127 at the half, rises back to 255, then fades to 0.
        for (int i = lineAnimationCells.size() - 1; i >= 0; i--) {
            LineAnimationCell cell = lineAnimationCells.get(i);
            float index = (currentTime - cell.getStartTime()) / (float) ERASE_CELL_ANIMATION_DURATION;
            if (index > 1) {
                lineAnimationCells.remove(i);
            } else {
                paint.setColor(cell.getColor());
                // For example, at index 0.4 the alpha is 127 + 0.1·512 ≈ 178, on the way down from
                // 255 toward 127.
                if (index < 0.25) {
                    paint.setAlpha((int) (index * 4 * 255));
                } else
                if (index < 0.5f) {
                    paint.setAlpha((int) (127 + (0.5f - index) * 4 * 128));
                } else
                if (index < 0.75f) {
                    paint.setAlpha((int) (127 + (index - 0.5f) * 4 * 128));
                } else
                if (index < 1f) {
                    paint.setAlpha((int) ((1f - index) * 4 * 255));
                }
                canvas.drawLine(cell.getPoint1().x, cell.getPoint1().y, cell.getPoint2().x, cell.getPoint2().y, paint);
            }
        }

        // Scheduling the next frame unconditionally keeps onDraw running continuously, which
        // advances the time-based animations even when the game state has not changed.
        postInvalidate();
    }

    /**
     * Cells conflict only when the same slot index is filled in both. Empty slots never block a
     * merge.
     */
    private boolean canMergeCells(Cell a, Cell b) {
        for (int i = 0; i < RING_COUNT; i++) {
            if (a.getColors()[i] != null && b.getColors()[i] != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Filled slots move from b into a, and b's copies are set to null.
     */
    private void mergeCells(Cell a, Cell b) {
        for (int i = 0; i < RING_COUNT; i++) {
            if (b.getColors()[i] != null) {
                a.getColors()[i] = b.getColors()[i];
                b.getColors()[i] = null;
            }
        }
    }

    /**
     * The ring entries collected here come from single-color cells and from every row, column and
     * diagonal. A ring found by more than one match appears more than once, which raises both
     * erasedRings and the score for it.
     */
    private void eraseCells(Callback callback) {
        List<Pair<Cell, Integer>> eraseCells = eraseSingleColorCells();
        int erasedLines = 0;

        // A fixed first index is one column, so this pass checks the three columns.
        for (int i = 0; i < CELL_COUNT; i++) {
            List<Cell> line = new ArrayList<>();
            for (int j = 0; j < CELL_COUNT; j++) {
                line.add(cells[i][j]);
            }
            List<Pair<Cell, Integer>> cellsToErase = eraseLine(line);
            if (cellsToErase.size() > 0) {
                erasedLines++;
            }
            eraseCells.addAll(cellsToErase);
        }
        // A fixed second index is one row, so this pass checks the three rows.
        for (int i = 0; i < RING_COUNT; i++) {
            List<Cell> line = new ArrayList<>();
            for (int j = 0; j < CELL_COUNT; j++) {
                line.add(cells[j][i]);
            }
            List<Pair<Cell, Integer>> cellsToErase = eraseLine(line);
            if (cellsToErase.size() > 0) {
                erasedLines++;
            }
            eraseCells.addAll(cellsToErase);
        }
        // The main diagonal runs from cells[0][0] to cells[2][2].
        List<Cell> line = new ArrayList<>();
        for (int i = 0; i < RING_COUNT; i++) {
            line.add(cells[i][i]);
        }
        List<Pair<Cell, Integer>> cellsToErase = eraseLine(line);
        if (cellsToErase.size() > 0) {
            erasedLines++;
        }
        eraseCells.addAll(cellsToErase);

        // The anti-diagonal runs from cells[0][2] to cells[2][0].
        line = new ArrayList<>();
        for (int i = 0; i < RING_COUNT; i++) {
            line.add(cells[i][RING_COUNT - i - 1]);
        }
        cellsToErase = eraseLine(line);
        if (cellsToErase.size() > 0) {
            erasedLines++;
        }
        eraseCells.addAll(cellsToErase);

        // With no matches, the callback runs at once, so the next piece is generated in the same
        // touch event.
        if (eraseCells.isEmpty()) {
            callback.onDone();
        } else {
            isAnimating = true;
            // Score and difficulty both count ring entries, not lines. For example, one matched
            // row with one red ring per cell gives three entries, so erasedRings rises by 3 and
            // the score by 300.
            erasedRings += eraseCells.size();

            // Three pulses per ring, started 0, 175 and 350 ms apart, give a rippling effect.
            for (Pair<Cell, Integer> cellPair : eraseCells) {
                Cell cell = cellPair.first;
                Integer color = cell.getColors()[cellPair.second];
                animationCells.add(new CircleAnimationCell(cell.getX(), cell.getY(), color, System.currentTimeMillis()));
                animationCells.add(new CircleAnimationCell(cell.getX(), cell.getY(), color, System.currentTimeMillis() + 175));
                animationCells.add(new CircleAnimationCell(cell.getX(), cell.getY(), color, System.currentTimeMillis() + 350));
            }

            // The animator's values are unused. It serves as a 700 ms timer with a start hook for
            // scoring and an end hook for clearing.
            ValueAnimator animator = ValueAnimator.ofFloat(1, 0).setDuration(ERASE_CELL_ANIMATION_DURATION);
            int finalErasedLines = erasedLines;
            animator.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    if (ringsGameListener != null) {
                        ringsGameListener.onMatch(finalErasedLines);
                        addPoints(eraseCells.size() * 100);
                    }
                }

                @Override
                protected void onEnd() {
                    // The null check skips entries whose slot was already cleared by an earlier
                    // duplicate, so each ring is reported and cleared only once.
                    for (Pair<Cell, Integer> cellPair : eraseCells) {
                        Integer color = cellPair.first.getColors()[cellPair.second];
                        if(color != null) {
                            animationListener.onAnimation(cellPair.first, color);
                            cellPair.first.getColors()[cellPair.second] = null;
                        }
                    }
                    isAnimating = false;
                    callback.onDone();
                }
            });
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        }
    }

    private void parseLine(List<Cell> line, int color) {
        // Turns a matched line into a match-line animation. The two end points are pushed outward
        // by three times the line's length, so the stroke reaches past the grid. For example, end
        // x 100 and 300 become −500 and 900.
        PointF point1 = new PointF(line.get(0).getX(), line.get(0).getY());
        PointF point2 = new PointF(line.get(line.size() - 1).getX(), line.get(line.size() - 1).getY());
        float dx = (point1.x - point2.x) * 3;
        float dy = (point1.y - point2.y) * 3;

        lineAnimationCells.add(new LineAnimationCell(new PointF(point1.x + dx, point1.y + dy),
                new PointF(point2.x - dx, point2.y - dy),
                color, System.currentTimeMillis()));
    }

    /**
     * Finds cells whose three slots are all filled with one color. Each such cell gives all three
     * slot entries.
     */
    private List<Pair<Cell, Integer>> eraseSingleColorCells() {
        List<Pair<Cell, Integer>> result = new ArrayList<>();
        for (int i = 0; i < RING_COUNT; i++) {
            for (int j = 0; j < CELL_COUNT; j++) {
                Cell cell = cells[i][j];
                Integer[] colors = cell.getColors();
                // Every slot must be non-null before equals is called, and one empty slot
                // disqualifies the cell.
                if (colors[0] != null && colors[1] != null && colors[2] != null &&
                        colors[0].equals(colors[1]) && colors[1].equals(colors[2])) {
                    result.add(Pair.create(cell, 0));
                    result.add(Pair.create(cell, 1));
                    result.add(Pair.create(cell, 2));
                }
            }
        }
        return result;
    }

    private List<Pair<Cell, Integer>> eraseLine(List<Cell> line) {
        List<Pair<Cell, Integer>> result = new ArrayList<>();
        // Counts, for each color, how many cells of the line contain it at least once. A color
        // counted in all three cells is a match.
        Map<Integer, Integer> colorCounts = new HashMap<>();

        for (int i = 0; i < CELL_COUNT; i++) {
            Integer[] colors = line.get(i).getColors();

            // The set counts a cell once per color, so two red rings in one cell cannot stand in
            // for a red ring missing from another cell.
            Set<Integer> hashSet = new HashSet<>();
            for (int j = 0; j < colors.length; j++) {
                if (colors[j] != null) {
                    hashSet.add(colors[j]);
                }
            }
            for (Integer color : hashSet) {
                if (colorCounts.containsKey(color)) {
                    colorCounts.put(color, colorCounts.get(color) + 1);
                } else {
                    colorCounts.put(color, 1);
                }
            }
        }

        for (Integer color : colorCounts.keySet()) {
            // A match takes every slot of that color in those cells, including a second ring of
            // the same color in one cell. Several colors can match on one line.
            if (colorCounts.get(color) == CELL_COUNT) {
                parseLine(line, color);
                for (int i = 0; i < CELL_COUNT; i++) {
                    Integer[] colors = line.get(i).getColors();
                    for (int j = 0; j < colors.length; j++) {
                        if (colors[j] != null && colors[j].equals(color)) {
                            result.add(Pair.create(line.get(i), j));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The tutorial ends lazily: the first piece requested after the third placement switches to
     * normal generation and tells the listener, passing false.
     */
    private void generateCell(Cell cell) {
        if (showTutorial) {
            if (tutorialStep >= CELL_COUNT) {
                showTutorial = false;
                if (ringsGameListener != null) {
                    ringsGameListener.onHideTutorial(false);
                }
            }
        }

        // Tutorial pieces hold one ring of palette color 0 in slot tutorialStep: inner, then
        // middle, then outer. Each is aimed at the middle column from bottom to top, so the third
        // placement completes that column as a match.
        if (showTutorial) {
            for (int i = 0; i < cell.getColors().length; i++) {
                if (i == tutorialStep) {
                    cell.getColors()[i] = colors.get(0);
                } else {
                    cell.getColors()[i] = null;
                }
            }
            // The path is built in a posted runnable, so it is computed on a later UI-thread pass,
            // not during the current call.
            post(() -> {
                Cell target  = cells[1][CELL_COUNT - 1 - tutorialStep];

                Path path = new Path();
                path.moveTo(cell.getX(), cell.getY());
                path.lineTo(target.getX(), target.getY());

                if (ringsGameListener != null) {
                    ringsGameListener.onShowTutorial(path);
                }
            });
        } else {
            // Each pattern is a slot mask, where '1' means the piece gets a ring there. A mask is
            // added only when it fits the empty slots of at least one cell, so every generated
            // piece can be placed somewhere.
            Set<String> patterns = new HashSet<>();
            for (int j = 0; j < CELL_COUNT; j++) {
                for (int i = 0; i < RING_COUNT; i++) {
                    Cell c = cells[j][i];
                    // For example, a cell with slot 0 and slot 2 empty but slot 1 filled adds
                    // "100" and "101".
                    if (c.getColors()[0] == null) {
                        patterns.add("100");
                        if (c.getColors()[1] == null) {
                            patterns.add("110");
                        } else if (c.getColors()[2] == null) {
                            patterns.add("101");
                        }
                    } else if (c.getColors()[1] == null) {
                        patterns.add("010");
                        if (c.getColors()[2] == null) {
                            patterns.add("011");
                        }
                    } else if (c.getColors()[2] == null) {
                        patterns.add("001");
                    }
                }
            }

            // No mask fits only when every slot of every cell is filled, and then the game is
            // over.
            if (patterns.isEmpty()) {
                finishGame();
            } else {
                List<String> list = new ArrayList<>(patterns);
                String selectedPattern = list.get(random.nextInt(list.size()));

                // The number of colors grows by one for every 50 erased ring entries, starting at
                // 4 and capped at the palette size. At 0–49 it is 4 colors, at 50–99 it is 5, and
                // from 200 up it is all 8.
                int difficulty = Math.min(erasedRings / 50 + 4, colors.size());
                for (int i = 0; i < selectedPattern.length(); i++) {
                    if (selectedPattern.charAt(i) == '1') {
                        cell.getColors()[i] = colors.get(random.nextInt(difficulty));
                    } else {
                        cell.getColors()[i] = null;
                    }
                }
            }
        }
    }

    /**
     * Slot i is drawn at radius strokeWidth·(0.5 + 1.5·i), that is 0.5, 2 and 3.5 stroke widths,
     * which leaves a half-stroke gap between rings. The outermost ring's outer edge lies at
     * 0.8·cellRadius.
     */
    private void drawCell(Canvas canvas, Cell cell) {
        for (int i = 0; i < cell.getColors().length; i++) {
            Integer color = cell.getColors()[i];
            if (color != null) {
                paint.setColor(color);
                canvas.drawCircle(cell.getX(), cell.getY(), strokeWidth * (0.5f + 1.5f * i), paint);
            }
        }
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public float getCellRadius() {
        return cellRadius;
    }

    /**
     * Returns the view's own palette list, not a copy.
     */
    public List<Integer> getColors() {
        return colors;
    }

    private void finishGame() {
        isFinished = true;
        if (ringsGameListener != null) {
            ringsGameListener.onEndGame();
        }
    }

    private void addPoints(int add) {
        points += add;
        if (ringsGameListener != null) {
            ringsGameListener.onScoreChanged(points);
        }
    }

    public void setRingsGameListener(RingsGameListener ringsGameListener) {
        this.ringsGameListener = ringsGameListener;
    }

    /**
     * Enters hammer mode only when no hammer is active and at least one ring is on the field. The
     * return value tells the caller whether that happened.
     */
    public boolean callAnimateHammer() {
        boolean fieldCleared = true;
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                if (cells[i][j] != null && cells[i][j].getColors() != null) {
                    for (Integer color : cells[i][j].getColors()) {
                        if (color != null) {
                            fieldCleared = false;
                            break;
                        }
                    }
                }
            }
        }

        // Returning false leaves the state untouched, so the caller can tell that the hammer was
        // not started.
        if (usingHammer || animatingHammer || fieldCleared) {
            return false;
        }

        usingHammer = true;

        invalidate();
        return true;
    }

    public void cancelHammer() {
        usingHammer = false;
        animatingHammer = false;
        invalidate();
    }

    /**
     * Clears one random row or column to let a finished game continue.
     */
    public void onContinueGame() {
        int hor = random.nextInt(3);
        int ver = random.nextInt(3);
        boolean lineType = random.nextBoolean();
        List<Cell> line = new ArrayList<>();
        // When lineType is true the second index is fixed, which selects row ver. When it is
        // false, column hor is selected.
        if (lineType) {
            for (int j = 0; j < RING_COUNT; j++) {
                line.add(cells[j][ver]);
            }
        } else {
            for (int i = 0; i < CELL_COUNT; i++) {
                line.add(cells[hor][i]);
            }
        }
        for (Cell cell : line) {
            if (cell != null && cell.getColors() != null) {
                Arrays.fill(cell.getColors(), null);
            }
        }
        // The line is cleared before the new piece is generated, so empty slots exist and
        // generateCell cannot end the game again at once.
        generateCell(bottomCell);
        isFinished = false;
        invalidate();
    }
}
