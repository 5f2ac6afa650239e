/*
 * Runs a falling-block merge game as a custom view on a 5-by-7 grid. A power of two falls from a
 * row of top cells at a fixed rate. Tapping a column sends it straight to that column's lowest
 * free cell; otherwise it lands on the first occupied cell it meets. Each landing starts a
 * callback chain in which mergeCell absorbs equal neighbours, dropBlocks lets blocks fall row by
 * row, and mergeCells looks for further merges until none is left; the final callback then picks
 * the next number or ends the game. onDraw is both renderer and clock: each frame it stamps
 * lastUpdateTime and re-invalidates unless paused or in hammer mode, and the block's height comes
 * from lastUpdateTime minus dropTime, which pause, resume and hammer code shift together.
 */
package com.jalsario.dropthenumber;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DropTheNumberGameView extends View {

    /**
     * Fall rate in cell heights per second: elapsed ms times 0.001 times SPEED times cell height
     * gives pixels fallen, so after 2 s a 59.2 px cell has fallen 2*1.1*59.2 = 130.24 px.
     */
    private static final float SPEED = 1.1f;
    /**
     * Layout and scans use these counts, but onDraw's column highlight also assumes the last row
     * index is 6.
     */
    private static final int FIELD_WIDTH = 5;
    private static final int FIELD_HEIGHT = 7;

    /**
     * One cell per column above the field, built with row -1; the falling block starts at its
     * rect, and its top is the zero point of every fall distance.
     */
    private Cell topCells[];
    /**
     * Tutorial step; values 0 to 2 select the scripted numbers and columns in generateNextNumber
     * and the uncovered strips in updateTutorialBitmap.
     */
    private int tutorialCounter;
    private boolean showTutorial;
    private int extraRows;
    /**
     * Running score, raised by each merge result in addPoints.
     */
    private int points;

    /**
     * Indexed [column][row], with row 0 at the top and FIELD_HEIGHT-1 at the bottom; a number of 0
     * marks an empty cell.
     */
    private Cell[][] cells;
    /**
     * Value of the falling block; -1 means nothing is falling, which hides it in onDraw and keeps
     * checkMerge from running while a landing plays.
     */
    private int currentNumber = -1;
    /**
     * Column of the falling block, also set to the tapped column; landing callbacks read it to
     * check that column's top cell.
     */
    private int fallingPosition;
    /**
     * Reused each frame for the falling block's rect, so checkMerge compares against the position
     * just drawn.
     */
    private RectF dropRect;

    private int viewWidth;
    private int viewHeight;
    private RectF gameFieldRect;

    /**
     * Fall clock: lastUpdateTime minus dropTime is the elapsed fall time in ms. dropTime is set
     * when a number is generated; lastUpdateTime is stamped by onDraw each frame and restamped by
     * the resume, hammer and continue code.
     */
    private long dropTime, lastUpdateTime;

    private Random random;
    /**
     * Copies of blocks in motion, drawn above the board each frame; the moved value is written
     * into the grid only when its animation ends.
     */
    private List<AnimatedCell> animatedCells;
    private boolean isFinished = false;
    private DropTheNumberGameListener dropTheNumberGameListener;
    private Paint paint;
    /**
     * Block images keyed by value 2 to 1024; getCellBitmap falls back to the 1024 image for any
     * other value.
     */
    private Map<Integer, Bitmap> cellBitmaps;
    private Bitmap cellBitmap;
    private Bitmap topCellBitmap;
    private Bitmap arrowBitmap;
    private Bitmap activeArrowBitmap;
    private Bitmap tutorialBitmap;
    private NinePatchDrawable gameFieldDrawable;
    private NinePatchDrawable gameField2Drawable;
    private NinePatchDrawable gradientDrawable;
    private NinePatchDrawable arrowBgDrawable;

    // highlight params
    private Map<Integer, Integer> highLightColors;
    private int highLightColor;
    /**
     * Ranges from 0 to 96 and is driven by putNumber's animator.
     */
    private int highLightAlpha;
    /**
     * -1 means no column highlight; putNumber sets it to the tapped column and its animation
     * resets it at the end.
     */
    private int highLightColumn;

    /**
     * Offset of the two underlying text passes in drawText.
     */
    private float textPadding;
    private int textColor1;
    private int textColor2;
    private int textColor3;

    /**
     * Layout-inflation constructors leave showTutorial false and extraRows 0.
     */
    public DropTheNumberGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DropTheNumberGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * The flags are set before initialize because initialize already generates the first number,
     * and tutorial mode decides that number.
     */
    public DropTheNumberGameView(Context context, boolean showTutorial, int extraRows) {
        super(context);
        this.showTutorial = showTutorial;
        this.extraRows = extraRows;
        initialize();
    }

    /**
     * Builds the board, paint, images and colours; cell rects stay empty here and get their
     * coordinates in onDraw on the first frame with a nonzero size.
     */
    private void initialize() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(dpToPx(2));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.comfortaa_bold));
        paint.setStyle(Paint.Style.FILL);

        cells = new Cell[FIELD_WIDTH][FIELD_HEIGHT];
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                cells[i][j] = new Cell(i, j);
            }
        }

        topCells = new Cell[FIELD_WIDTH];
        for (int i = 0; i < topCells.length; i++) {
            topCells[i] = new Cell(i, -1);
        }

        // Random is seeded from the clock, and the seed is printed to standard error.
        long seed = System.currentTimeMillis();
        System.err.println("seed = " + seed);
        random = new Random(seed);

        // lastUpdateTime is still 0 here, so generateNextNumber starts the fall clock at the
        // current time.
        currentNumber = generateNextNumber();

        animatedCells = new ArrayList<>();
        // The fall starts in the middle of the five columns.
        fallingPosition = 2;
        dropRect = new RectF();
        gameFieldRect = new RectF();
        cellBitmaps = new HashMap<>();
        cellBitmaps.put(2, BitmapFactory.decodeResource(getResources(), R.drawable.grey_cell));
        cellBitmaps.put(4, BitmapFactory.decodeResource(getResources(), R.drawable.green_cell));
        cellBitmaps.put(8, BitmapFactory.decodeResource(getResources(), R.drawable.ocean_cell));
        cellBitmaps.put(16, BitmapFactory.decodeResource(getResources(), R.drawable.orange_cell));
        cellBitmaps.put(32, BitmapFactory.decodeResource(getResources(), R.drawable.pink_cell));
        cellBitmaps.put(64, BitmapFactory.decodeResource(getResources(), R.drawable.red_cell));
        cellBitmaps.put(128, BitmapFactory.decodeResource(getResources(), R.drawable.rose_cell));
        cellBitmaps.put(256, BitmapFactory.decodeResource(getResources(), R.drawable.salmon_cell));
        cellBitmaps.put(512, BitmapFactory.decodeResource(getResources(), R.drawable.sunny_cell));
        cellBitmaps.put(1024, BitmapFactory.decodeResource(getResources(), R.drawable.yellow_cell));

        highLightColors = new HashMap<>();
        highLightColors.put(2, Color.parseColor("#ACA9BC"));
        highLightColors.put(4, Color.parseColor("#9DB681"));
        highLightColors.put(8, Color.parseColor("#81ADAC"));
        highLightColors.put(16, Color.parseColor("#D57D61"));
        highLightColors.put(32, Color.parseColor("#C46DA7"));
        highLightColors.put(64, Color.parseColor("#D7575B"));
        highLightColors.put(128, Color.parseColor("#B93E7C"));
        highLightColors.put(256, Color.parseColor("#D09F88"));
        highLightColors.put(512, Color.parseColor("#D39549"));
        highLightColors.put(1024, Color.parseColor("#D8AD55"));
        highLightColumn = -1;

        cellBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_cell_2);
        topCellBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.top_cell_background);
        arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.inactive_cell);
        activeArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.active_cell);
        // The casts require these resources to be nine-patch drawables; any other drawable type
        // throws ClassCastException.
        gameFieldDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.cells_bg);
        gameField2Drawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.light_rect_bg);
        gradientDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.gradient);
        arrowBgDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.arrow_bg);

        textPadding = dpToPx(0.5f);
        textColor1 = ContextCompat.getColor(getContext(), R.color.textColor1);
        textColor2 = ContextCompat.getColor(getContext(), R.color.textColor2);
        textColor3 = ContextCompat.getColor(getContext(), R.color.textColor3);
    }

    /**
     * For example, at density 2, 16 dp gives 32 px.
     */
    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Picks the next falling value and restarts the fall clock. Once frames run, dropTime takes
     * the last frame's time, so elapsed fall time starts at 0.
     */
    private int generateNextNumber() {
        dropTime = lastUpdateTime == 0 ? System.currentTimeMillis() : lastUpdateTime;

        // Tutorial steps 0, 1 and 2 return fixed cases: 2 in column 2, 2 in column 3, then 4 in
        // column 1. From step 3 the random path below runs.
        if (showTutorial) {
            updateTutorialBitmap();

            if (tutorialCounter == 0) {
                fallingPosition = 2;
                return 2;
            } else if (tutorialCounter == 1) {
                fallingPosition = 3;
                return 2;
            } else if (tutorialCounter == 2) {
                fallingPosition = 1;
                return 4;
            }
        }

        int maxNumber = 0;
        for (int i = 0; i < FIELD_WIDTH; i++) {
            for (int j = 0; j < FIELD_HEIGHT; j++) {
                if (cells[i][j].getNumber() > maxNumber) {
                    maxNumber = cells[i][j].getNumber();
                }
            }
        }
        // Degree cap from the largest value on the board: maxDigit = maxNumber/16, and maxDegree
        // counts doublings from 1 while below maxDigit. With 1024 on the board, maxDigit is 64 and
        // the loop counts 1, 2, 4, 8, 16 and 32, so maxDegree is 6; an empty board gives 0.
        int maxDigit = maxNumber / 16;
        int maxDegree = 0;
        for (int i = 1; i < maxDigit; i *= 2) {
            maxDegree++;
        }
        // degree lies in 1 to max(maxDegree, 5), so 2 to 32 are always possible. With maxDegree 6,
        // a 6 comes up with chance 1/6 and is kept only when nextBoolean is false; otherwise it is
        // rerolled in 1 to 5.
        int degree = random.nextInt(Math.max(maxDegree, 5)) + 1;
        if (degree > 5 && random.nextBoolean()) {
            degree = random.nextInt(5) + 1;
        }
        // Rounding the double keeps exact powers of two, e.g. degree 5 gives 32.
        return (int) Math.round(Math.pow(2, degree));
    }

    /**
     * Renders the tutorial overlay: a translucent dark layer over the whole view, with the columns
     * of the current step cut out. It needs the view size, so it returns early before the first
     * layout, and onDraw calls it again once sizes exist.
     */
    private void updateTutorialBitmap() {
        if (viewWidth == 0 || viewHeight == 0 || !showTutorial) {
            return;
        }

        tutorialBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Paint transparentPaint = new Paint();
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Cell topCell1 = null;
        Cell topCell2 = null;

        // Steps 0 to 2 pick the falling column and target column 2; any other step leaves both
        // null and returns before drawing, keeping the bitmap already built.
        switch (tutorialCounter) {
            case 0:
                topCell1 = topCells[2];
                topCell2 = topCells[2];
                break;
            case 1:
                topCell1 = topCells[2];
                topCell2 = topCells[3];
                break;
            case 2:
                topCell1 = topCells[2];
                topCell2 = topCells[1];
                break;
        }
        if (topCell1 == null || topCell2 == null) {
            return;
        }
        // Hands the listener a one-pixel path at the falling column's centre x.
        if (dropTheNumberGameListener != null) {
            Path tutorialPath = new Path();
            tutorialPath.moveTo(topCell1.getRect().centerX(), gameFieldRect.height() - topCell1.getRect().height() * 1.5f);
            tutorialPath.lineTo(topCell1.getRect().centerX(), gameFieldRect.height() - topCell1.getRect().height() * 1.5f + 1);
            dropTheNumberGameListener.onShowTutorial(tutorialPath);
        }

        Canvas canvas = new Canvas(tutorialBitmap);
        canvas.drawColor(Color.parseColor("#99000000"));
        // CLEAR mode writes fully transparent pixels, so the board shows through these full-height
        // strips.
        canvas.drawRect(new RectF(topCell1.getRect().left, 0, topCell1.getRect().right, viewHeight), transparentPaint);
        canvas.drawRect(new RectF(topCell2.getRect().left, 0, topCell2.getRect().right, viewHeight), transparentPaint);
    }

    /**
     * usingHammer means the player is choosing a block; animatingHammer covers the 650 ms hit
     * delay; isPaused makes onDraw stop advancing the clock and requesting frames.
     */
    private boolean usingHammer;
    private boolean animatingHammer;
    private boolean isPaused;

    /**
     * Always returns true to keep receiving the gesture; game input reacts only to ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are swallowed while the game is over or a chain or hammer hit is running, so two
        // chains never change the grid from touch input at once.
        if (isFinished || isAnimation || animatingHammer) {
            return true;
        }

        // In hammer mode, tapping a non-empty block removes it after 650 ms, which leaves time for
        // the listener's hammer animation. A tap on empty space asks the listener for a hint, and
        // the mode stays on.
        if (usingHammer && event.getAction() == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells[i].length; j++) {
                    Cell cell = cells[i][j];
                    if (cell.getNumber() > 0 && cell.getRect().contains(event.getX(), event.getY())) {
                        // Both flags stay set through the delay and the drop chain that follows,
                        // keeping touches blocked.
                        animatingHammer = true;
                        isAnimation = true;
                        invalidate();
                        final int column = i;
                        if (dropTheNumberGameListener != null) {
                            dropTheNumberGameListener.animateHammer((int) cell.getRect().centerX(), (int) cell.getRect().centerY(), (int)cell.getRect().width());
                        }

                        // After the delay the block is cleared and hammer mode ends; dropBlocks
                        // closes the gap, and isAnimation clears only when that chain and any
                        // merges are done.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (animationListener != null) {
                                    animationListener.onAnimation(cell);
                                }
                                usingHammer = false;
                                animatingHammer = false;
                                isPaused = false;
                                cell.setNumber(0);
                                dropBlocks(column, () -> {
                                    isAnimation = false;
                                });
                                // While paused, onDraw left lastUpdateTime unchanged, freezing the
                                // elapsed fall time. Shifting both stamps to now keeps that time,
                                // so the block resumes at the height it had.
                                long timeDelta = lastUpdateTime - dropTime;
                                lastUpdateTime = System.currentTimeMillis();
                                dropTime = lastUpdateTime - timeDelta;
                                invalidate();
                            }
                        }, 650);
                        return true;
                    }
                }
            }
            if (dropTheNumberGameListener != null) {
                dropTheNumberGameListener.onHammerHint();
            }
            return true;
        }

        // Outside hammer mode, only the first touch down picks a column; moves and ups are
        // ignored.
        int action = event.getAction();
        float x = event.getX();
        if (action == MotionEvent.ACTION_DOWN) {
            onTouchDown(x);
        }
        return true;
    }

    /**
     * Sends the falling block to the tapped column if it can still reach that column's lowest free
     * cell.
     */
    private void onTouchDown(float x) {
        int clickedX = getClickedX(x);
        // In tutorial steps 0 to 2 only column 2 is accepted. Each accepted tap advances the step,
        // and the listener gets true only for a tap made at step 3.
        if (showTutorial) {
            if (clickedX == 2 || tutorialCounter >= 3) {
                if (dropTheNumberGameListener != null) {
                    dropTheNumberGameListener.onHideTutorial(tutorialCounter == 3);
                }
                tutorialCounter++;
            } else {
                return;
            }
        }

        // clickedX is -1 when the tap was outside every column.
        if (clickedX != -1 && isMovePossible(clickedX)) {
            fallingPosition = clickedX;
            isAnimation = true;
            // After the landing, merges and drops, the callback ends the game if the played
            // column's top cell is filled; otherwise it starts the next number.
            putNumber(clickedX, () -> {
                if (dropTheNumberGameListener != null) {
                    dropTheNumberGameListener.onDrop();
                }
                isAnimation = false;
                if (!isFinished) {
                    Cell firstCell = cells[fallingPosition][0];
                    if (firstCell.getNumber() > 0) {
                        finishGame();
                    } else {
                        currentNumber = generateNextNumber();
                    }
                }
            });
        }
    }

    /**
     * Uses row 0's bounds, since every row shares its column's left and right edges. Adjacent
     * columns share an edge, so a tap exactly on it goes to the lower index.
     */
    private int getClickedX(float x) {
        for (int i = 0; i < FIELD_WIDTH; i++) {
            if (x >= cells[i][0].getRect().left && x <= cells[i][0].getRect().right) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans the column bottom up for the lowest empty cell and tells whether the falling block is
     * still above it. With 59.2 px cells and 16 px padding, row 6 sits 16+7*59.2 = 430.4 px below
     * the top cell. After 2 s the block has fallen 130.24 px, leaving 300.16 > 0, so the move is
     * allowed. A full column returns false.
     */
    public boolean isMovePossible(int clickedX) {
        for (int i = FIELD_HEIGHT - 1; i >= 0; i--) {
            if (cells[clickedX][i].getNumber() == 0) {
                Cell firstCell = cells[clickedX][i];
                // check that the falling block has not passed the free cell yet
                float time = lastUpdateTime - dropTime;
                float ticks = time * 0.001f * SPEED * firstCell.getRect().height();
                float distance = firstCell.getRect().top - topCells[clickedX].getRect().top - ticks;
                return distance > 0;
            }
        }
        return false;
    }

    /**
     * Animates the falling block from its current height down to the column's lowest empty cell,
     * then runs mergeCell there and dropBlocks for the column before the callback.
     */
    private void putNumber(int x, Callback callback) {
        for (int y = FIELD_HEIGHT - 1; y >= 0; y--) {
            if (cells[x][y].getNumber() == 0) {
                Cell cell = cells[x][y];
                highLightColor = getCellColor(currentNumber);
                highLightColumn = x;
                highLightAlpha = 0;

                float t = lastUpdateTime - dropTime;
                float ticks = t * 0.001f * SPEED * cell.getRect().height();
                // Pixels between the falling block and its target, e.g. 300.16 in the
                // isMovePossible example.
                float deltaY = cell.getRect().top - topCells[x].getRect().top - ticks;
                float deltaX = 0;

                AnimatedCell animatedCell = new AnimatedCell(cell, deltaX, deltaY);
                animatedCell.setNumber(currentNumber);
                animatedCell.getRect().set(cell.getRect());
                animatedCells.add(animatedCell);
                // Clearing currentNumber hides the falling block and keeps checkMerge from landing
                // it a second time while the move plays.
                currentNumber = -1;

                // Duration is 70 ms per cell height covered, so 300.16/59.2 ≈ 5.07 cells take
                // about 354 ms.
                ValueAnimator va = ValueAnimator.ofFloat(1, 0).setDuration((long) (70 * (deltaY / cell.getRect().height())));
                va.addUpdateListener(animation -> {
                    // v runs from 1 to 0, so the copy starts deltaY above the target and ends on
                    // it.
                    float v = (float) animation.getAnimatedValue();
                    float animDeltaX = animatedCell.getDeltaX() * v;
                    float animDeltaY = animatedCell.getDeltaY() * v;
                    animatedCell.getRect().set(cell.getRect().left - animDeltaX,
                            cell.getRect().top - animDeltaY,
                            cell.getRect().right - animDeltaX,
                            cell.getRect().bottom - animDeltaY);

                    // Alpha ramps from 0 to 96 while v goes from 1 to 0.75, holds at 96, then
                    // fades back to 0 over the last quarter.
                    if (v < 0.25) {
                        highLightAlpha = (int) ((v * 4) * 96);
                    } else if (v > 0.75) {
                        highLightAlpha = (int) (((1 - v) * 4) * 96);
                    } else {
                        highLightAlpha = 96;
                    }
                });
                int finalY = y;
                va.addListener(new AnimatorEndListener() {
                    @Override
                    protected void onEnd() {
                        highLightColumn = -1;
                        // The value reaches the grid only at the end, so the target cell reads
                        // empty while the copy moves.
                        cell.setNumber(animatedCell.getNumber());
                        animatedCells.remove(animatedCell);
                        mergeCell(x, finalY, () -> dropBlocks(x, callback));
                    }
                });
                va.setInterpolator(new LinearInterpolator());
                va.start();
                return;
            }
        }
        // Reached only when the column has no empty cell; the game ends and the callback still
        // runs.
        finishGame();
        callback.onDone();
    }

    /**
     * Finds one more merge after a drop step: first in the given column from top to bottom, then
     * anywhere else in column-then-row order. Each merge is followed by dropBlocks, which calls
     * back here, so merging repeats until none is left; then the callback runs.
     */
    private void mergeCells(final int column, final Callback callback) {
        for (int j = 0; j < FIELD_HEIGHT; j++) {
            if (cells[column][j].getNumber() != 0 && mergeCellAvailable(column, j)) {
                mergeCell(column, j, () -> dropBlocks(column, callback));
                return;
            }
        }

        for (int i = 0; i < FIELD_WIDTH; i++) {
            for (int j = 0; j < FIELD_HEIGHT; j++) {
                if (i != column && cells[i][j].getNumber() != 0 && mergeCellAvailable(i, j)) {
                    mergeCell(i, j, () -> dropBlocks(column, callback));
                    return;
                }
            }
        }
        callback.onDone();
    }

    /**
     * True when at least one of the four orthogonal neighbours holds the same number; callers pass
     * only non-empty cells, so empty neighbours never match.
     */
    private boolean mergeCellAvailable(int x, int y) {
        int counter = 0;
        if (x > 0 && cells[x - 1][y].getNumber() == cells[x][y].getNumber()) {
            counter++;
        }
        if (x < FIELD_WIDTH - 1 && cells[x + 1][y].getNumber() == cells[x][y].getNumber()) {
            counter++;
        }
        if (y > 0 && cells[x][y - 1].getNumber() == cells[x][y].getNumber()) {
            counter++;
        }
        if (y < FIELD_HEIGHT - 1 && cells[x][y + 1].getNumber() == cells[x][y].getNumber()) {
            counter++;
        }
        return counter > 0;
    }

    /**
     * Pulls every equal orthogonal neighbour into the cell at (x, y). Each neighbour is cleared at
     * once and a copy slides into the cell over 150 ms. The cell's value then doubles once per
     * absorbed neighbour, and the result is added to the score.
     */
    private void mergeCell(int x, int y, Callback callback) {
        Cell cell = cells[x][y];
        // animationListener is called here without a null check, so it has to be set before the
        // first landing.
        animationListener.onAnimation(cell);

        List<AnimatedCell> animList = new ArrayList<>();
        float deltaX, deltaY;
        if (x > 0 && cells[x - 1][y].getNumber() == cell.getNumber()) {
            // Delta is the target's offset from the neighbour; subtracting delta times v puts the
            // copy on the neighbour at v = 1 and on the target at v = 0.
            deltaX = cell.getRect().left - cells[x - 1][y].getRect().left;
            deltaY = 0;
            AnimatedCell animatedCell = new AnimatedCell(cell, deltaX, deltaY);
            animatedCell.setNumber(cells[x - 1][y].getNumber());
            animatedCell.getRect().set(cell.getRect());
            cells[x - 1][y].setNumber(0);
            animList.add(animatedCell);
        }
        if (x < FIELD_WIDTH - 1 && cells[x + 1][y].getNumber() == cell.getNumber()) {
            deltaX = cell.getRect().left - cells[x + 1][y].getRect().left;
            deltaY = 0;
            AnimatedCell animatedCell = new AnimatedCell(cell, deltaX, deltaY);
            animatedCell.setNumber(cells[x + 1][y].getNumber());
            animatedCell.getRect().set(cell.getRect());
            cells[x + 1][y].setNumber(0);
            animList.add(animatedCell);
        }
        if (y > 0 && cells[x][y - 1].getNumber() == cell.getNumber()) {
            deltaX = 0;
            deltaY = cell.getRect().top - cells[x][y - 1].getRect().top;
            AnimatedCell animatedCell = new AnimatedCell(cell, deltaX, deltaY);
            animatedCell.setNumber(cells[x][y - 1].getNumber());
            animatedCell.getRect().set(cell.getRect());
            cells[x][y - 1].setNumber(0);
            animList.add(animatedCell);
        }
        if (y < FIELD_HEIGHT - 1 && cells[x][y + 1].getNumber() == cell.getNumber()) {
            deltaX = 0;
            deltaY = cell.getRect().top - cells[x][y + 1].getRect().top;
            AnimatedCell animatedCell = new AnimatedCell(cell, deltaX, deltaY);
            animatedCell.setNumber(cells[x][y + 1].getNumber());
            animatedCell.getRect().set(cell.getRect());
            cells[x][y + 1].setNumber(0);
            animList.add(animatedCell);
        }
        if (animList.isEmpty()) {
            callback.onDone();
        } else {
            // Marks the cell so onDraw strokes an outline around it during the merge.
            cell.setMerging(true);
            animatedCells.addAll(animList);
            ValueAnimator va = ValueAnimator.ofFloat(1, 0).setDuration(150);
            va.addUpdateListener(animation -> {
                float v = (float) animation.getAnimatedValue();
                for (AnimatedCell animatedCell : animList) {
                    Cell oldCell = animatedCell.getCell();
                    float animDeltaX = animatedCell.getDeltaX() * v;
                    float animDeltaY = animatedCell.getDeltaY() * v;
                    animatedCell.getRect().set(oldCell.getRect().left - animDeltaX,
                            oldCell.getRect().top - animDeltaY,
                            oldCell.getRect().right - animDeltaX,
                            oldCell.getRect().bottom - animDeltaY);
                }
            });
            va.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (dropTheNumberGameListener != null) {
                        dropTheNumberGameListener.onMerge();
                    }
                }

                @Override
                protected void onEnd() {
                    // One doubling per absorbed block: a 4 with two neighbouring 4s becomes 8,
                    // then 16, and 16 points are added.
                    for (int i = 0; i < animList.size(); i++) {
                        cell.setNumber(cell.getNumber() * 2);
                    }
                    addPoints(cell.getNumber());

                    cell.setMerging(false);
                    animatedCells.removeAll(animList);
                    callback.onDone();
                }
            });
            va.setInterpolator(new LinearInterpolator());
            va.start();
        }
    }

    /**
     * Moves every block over an empty cell down one row across the whole grid in a single 150 ms
     * animation. It then calls itself again until nothing moves, and finally hands off to
     * mergeCells with the same column and callback.
     */
    private void dropBlocks(int column, Callback callback) {
        List<AnimatedCell> animatedCellList = new ArrayList<>();
        // Rows are scanned from the second-lowest upward and each source is cleared at once, so
        // the block above sees an empty cell and a whole stack moves in one pass. Blocks in rows 3
        // and 4 over empty rows 5 and 6 both move now and again on the next pass.
        for (int y = FIELD_HEIGHT - 2; y >= 0; y--) {
            for (int x = 0; x < FIELD_WIDTH; x++) {
                Cell cell = cells[x][y];
                Cell cell2 = cells[x][y + 1];
                if (cell.getNumber() != 0 && cell2.getNumber() == 0) {
                    float deltaX = 0;
                    float deltaY = cell2.getRect().top - cell.getRect().top;
                    AnimatedCell animatedCell = new AnimatedCell(cell2, deltaX, deltaY);
                    animatedCell.setNumber(cell.getNumber());
                    animatedCell.getRect().set(cell2.getRect());
                    // The source is cleared now and the target gets the value only at animation
                    // end, so only the moving copy is drawn meanwhile.
                    cell.setNumber(0);
                    animatedCellList.add(animatedCell);
                }
            }
        }
        if (animatedCellList.isEmpty()) {
            mergeCells(column, callback);
        } else {
            animatedCells.addAll(animatedCellList);
            ValueAnimator va = ValueAnimator.ofFloat(1, 0).setDuration(150);
            va.addUpdateListener(animation -> {
                float v = (float) animation.getAnimatedValue();
                for (AnimatedCell animatedCell : animatedCellList) {
                    Cell oldCell = animatedCell.getCell();
                    float animDeltaY = animatedCell.getDeltaY() * v;
                    animatedCell.getRect().set(oldCell.getRect().left,
                            oldCell.getRect().top - animDeltaY,
                            oldCell.getRect().right,
                            oldCell.getRect().bottom - animDeltaY);
                }
            });
            va.addListener(new AnimatorEndListener() {
                @Override
                protected void onEnd() {
                    for (AnimatedCell animatedCell : animatedCellList) {
                        Cell oldCell = animatedCell.getCell();
                        oldCell.setNumber(animatedCell.getNumber());
                    }
                    animatedCells.removeAll(animatedCellList);
                    dropBlocks(column, callback);
                }
            });
            va.setInterpolator(new LinearInterpolator());
            va.start();
        }
    }

    /**
     * Draws the board and drives the game loop: it lays out the cells on size changes, draws the
     * falling block from the clock and lands it through checkMerge.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no size yet, it keeps requesting frames until layout provides one.
        if (getWidth() <= 0 || getHeight() <= 0) {
            invalidate();
            return;
        }
        // Layout is recomputed only when the size changes, and lastUpdateTime is restamped then.
        if (getWidth() != viewWidth || getHeight() != viewHeight) {
            lastUpdateTime = System.currentTimeMillis();
            viewWidth = getWidth();
            viewHeight = getHeight();

            float sidePadding = dpToPx(16);
            float innerPadding = dpToPx(16);
            float topExtraPadding = dpToPx(0);
            // Five equal columns fit between two 16 dp side paddings and two 16 dp inner paddings.
            float cellWidth = (viewWidth - sidePadding * 2 - innerPadding * 2) / (FIELD_WIDTH);
            // This is the vertical offset of the top row. It centres eight cell
            // heights (the top row plus seven field rows) in the view. At density 1 and 360x640,
            // cells are (360-64)/5 = 59.2 px wide and the offset is (640-8*59.2)/2-16 = 67.2 px.
            float topRowY = (viewHeight - (FIELD_HEIGHT + 1) * cellWidth - topExtraPadding) / 2 - innerPadding;
            for (int i = 0; i < topCells.length; i++) {
                Cell topCell = topCells[i];
                topCell.getRect().left = sidePadding + innerPadding + cellWidth * i;
                topCell.getRect().top = topRowY;
                topCell.getRect().right = topCell.getRect().left + cellWidth;
                topCell.getRect().bottom = topCell.getRect().top + cellWidth;
            }
            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells[i].length; j++) {
                    Cell cell = cells[i][j];
                    cell.getRect().left = sidePadding + innerPadding + cellWidth * i;
                    // Row j sits at topRowY + innerPadding + cellWidth*(j+1), one cell plus
                    // padding below the top row.
                    cell.getRect().top = topRowY + innerPadding + topExtraPadding + cellWidth * (j + 1);
                    cell.getRect().right = cell.getRect().left + cellWidth;
                    cell.getRect().bottom = cell.getRect().top + cellWidth;
                }
            }
            // The frame spans the field plus inner padding on both sides, from below the top row
            // to past the last row.
            gameFieldRect.set(sidePadding, topRowY + cellWidth + topExtraPadding, cellWidth * FIELD_WIDTH + sidePadding + innerPadding * 2, topRowY + topExtraPadding + cellWidth * (FIELD_HEIGHT + 1) + innerPadding * 2);

            // Text size is 35% of the cell width; drawText shrinks it further for wide numbers.
            paint.setTextSize(cellWidth * 0.35f);
            // Rebuilds the tutorial overlay, which was skipped while the size was unknown.
            updateTutorialBitmap();
        }

        paint.setStyle(Paint.Style.FILL);

        gameFieldDrawable.setBounds((int) gameFieldRect.left,
                (int) gameFieldRect.top,
                (int) gameFieldRect.right,
                (int) (gameFieldRect.bottom));
        gameFieldDrawable.draw(canvas);

        gameField2Drawable.setBounds((int) gameFieldRect.left,
                (int) gameFieldRect.top,
                (int) gameFieldRect.right,
                (int) (gameFieldRect.bottom));
        gameField2Drawable.draw(canvas);

        arrowBgDrawable.setBounds((int) gameFieldRect.left,
                (int) topCells[0].getRect().top,
                (int) gameFieldRect.right,
                (int) (topCells[0].getRect().bottom));
        arrowBgDrawable.draw(canvas);

        // Columns 0, 2 and 4 get a gradient strip and top-cell background, striping the board.
        for (int x = 0; x < FIELD_WIDTH; x += 2) {
            gradientDrawable.setBounds((int) cells[x][0].getRect().left,
                    (int) gameFieldRect.top,
                    (int) cells[x][0].getRect().right,
                    (int) (gameFieldRect.bottom));
            gradientDrawable.draw(canvas);

            canvas.drawBitmap(topCellBitmap, null, topCells[x].getRect(), paint);
        }

        paint.setColor(Color.WHITE);
        for (int x = 0; x < FIELD_WIDTH; x++) {
            // The active arrow marks the falling column.
            canvas.drawBitmap(x == fallingPosition ? activeArrowBitmap : arrowBitmap, null, topCells[x].getRect(), paint);
            for (int y = 0; y < FIELD_HEIGHT; y++) {
                Cell cell = cells[x][y];
                canvas.drawBitmap(cellBitmap, null, cell.getRect(), paint);
            }
        }

        if (highLightColumn > -1) {
            paint.setColor(highLightColor);
            paint.setAlpha(highLightAlpha);
            // The highlight runs from below the top cell to the bottom of row 6, the last row.
            canvas.drawRect(topCells[highLightColumn].getRect().left, topCells[highLightColumn].getRect().bottom, cells[highLightColumn][0].getRect().right, cells[highLightColumn][6].getRect().bottom, paint);
        }

        // setColor also resets alpha to 255, undoing the highlight's alpha before the bitmaps are
        // drawn.
        paint.setColor(Color.WHITE);
        // Moving copies are drawn before placed blocks, so a placed cell covers copies that reach
        // it.
        for (AnimatedCell animatedCell : animatedCells) {
            canvas.drawBitmap(getCellBitmap(animatedCell.getNumber()), null, animatedCell.getRect(), paint);
            drawText(canvas, animatedCell.getRect(), animatedCell.getNumber());
        }
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                Cell cell = cells[i][j];
                if (cell.getNumber() != 0) {
                    canvas.drawBitmap(getCellBitmap(cell.getNumber()), null, cell.getRect(), paint);
                    if (cell.isMerging()) {
                        paint.setStyle(Paint.Style.STROKE);
                        float extraSize = (cell.getRect().width() * 0.44f);
                        // This float overload of drawRoundRect needs API 21, so older devices show
                        // no merge outline.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            canvas.drawRoundRect(cell.getRect().centerX() - extraSize, cell.getRect().centerY() - extraSize, cell.getRect().centerX() + extraSize, cell.getRect().centerY() + extraSize, extraSize * 0.2f, extraSize * 0.2f, paint);
                        }
                        paint.setStyle(Paint.Style.FILL);
                    }
                    drawText(canvas, cell.getRect(), cell.getNumber());
                }
            }
        }

        if (currentNumber > 0) {
            // paint falling cell for particular x
            float t = lastUpdateTime - dropTime;
            float ticks = t * 0.001f * SPEED;
            Cell topCell = topCells[fallingPosition];
            float deltaY = ticks * topCell.getRect().height();
            dropRect.set(topCell.getRect());
            dropRect.offset(0, deltaY);

            canvas.drawBitmap(getCellBitmap(currentNumber), null, dropRect, paint);
            drawText(canvas, dropRect, currentNumber);

            // Runs every frame while a block falls, so landing is detected during drawing.
            checkMerge();
        }

        // The overlay is drawn last so it dims everything beneath it.
        if (tutorialBitmap != null) {
            canvas.drawBitmap(tutorialBitmap, 0, 0, null);
        }
        // Each frame stamps the clock and requests the next. In hammer mode or while paused the
        // loop stops and the clock freezes until something invalidates again.
        if (!usingHammer && !isPaused) {
            lastUpdateTime = System.currentTimeMillis();
            invalidate();
        }
    }

    /**
     * Draws the number three times: textColor1 shifted left and down by textPadding, textColor2
     * right and down, then textColor3 centred on top. Text wider than 80% of the cell is shrunk
     * for this call: a 60 px text in a 59.2 px cell has a limit of 47.36, so its size scales by
     * about 0.79. The size is restored at the end.
     */
    private void drawText(Canvas canvas, RectF rect, int number) {
        String text = number + "";
        float textSize = paint.getTextSize();
        float width = paint.measureText(text);
        if (width > rect.width() * 0.8f) {
            paint.setTextSize(rect.width() * 0.8f / width * textSize);
        }

        paint.setColor(textColor1);
        canvas.drawText(text, rect.centerX() - textPadding,
                rect.centerY() - (paint.ascent() + paint.descent()) / 2 + textPadding,
                paint);

        paint.setColor(textColor2);
        canvas.drawText(text, rect.centerX() + textPadding,
                rect.centerY() - (paint.ascent() + paint.descent()) / 2 + textPadding,
                paint);

        paint.setColor(textColor3);
        canvas.drawText(text, rect.centerX(),
                rect.centerY() - (paint.ascent() + paint.descent()) / 2,
                paint);

        paint.setTextSize(textSize);
    }

    /**
     * Values without their own image, such as anything above 1024, use the 1024 image.
     */
    private Bitmap getCellBitmap(int number) {
        Bitmap bitmap = cellBitmaps.get(number);
        if (bitmap == null) {
            bitmap = cellBitmaps.get(1024);
        }
        return bitmap;
    }

    /**
     * Applies the same 1024 fallback to highlight colours.
     */
    private int getCellColor(int number) {
        Integer color = highLightColors.get(number);
        if (color == null) {
            color = highLightColors.get(1024);
        }
        return color;
    }

    /**
     * Set for a whole landing, merge and drop chain and cleared in its final callback;
     * onTouchEvent ignores touches while it is set.
     */
    private boolean isAnimation = false;
    private AnimationListener animationListener;

    /**
     * Detects a landing. It walks the falling column top to bottom and stops at the first occupied
     * cell whose top the block's bottom has reached; the floor counts as always blocked. Reaching
     * a filled row 0 ends the game; otherwise the number goes into the cell above and the merge
     * and drop chain runs.
     */
    private void checkMerge() {
        for (int i = 0; i <= FIELD_HEIGHT; i++) {
            float bottom;
            boolean blocked;
            if (i == FIELD_HEIGHT) {
                // i == FIELD_HEIGHT stands for the floor at the last row's bottom, so in an empty
                // column the block stops in the last row.
                bottom = cells[fallingPosition][i - 1].getRect().bottom;
                blocked = true;
            } else {
                bottom = cells[fallingPosition][i].getRect().top;
                blocked = cells[fallingPosition][i].getNumber() != 0;
            }
            // top align
            if (blocked && bottom <= dropRect.bottom) {
                // A filled row 0 has been reached, leaving no room, so the game ends.
                if (i == 0) {
                    finishGame();
                    currentNumber = -1;
                } else {
                    // The value is written straight into the grid, so it shows at once in its row
                    // while the chain runs with touches blocked.
                    cells[fallingPosition][i - 1].setNumber(currentNumber);
                    currentNumber = -1;
                    isAnimation = true;
                    mergeCell(fallingPosition, i - 1, () -> dropBlocks(fallingPosition, () -> {
                        isAnimation = false;
                        if (!isFinished) {
                            Cell firstCell = cells[fallingPosition][0];
                            if (firstCell.getNumber() > 0) {
                                finishGame();
                            } else {
                                currentNumber = generateNextNumber();
                            }
                        }
                    }));
                }
                return;
            }
        }
    }

    public AnimationListener getAnimationListener() {
        return animationListener;
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    /**
     * isFinished blocks touches and makes the landing callbacks skip the next number.
     */
    private void finishGame() {
        isFinished = true;
        if (dropTheNumberGameListener != null) {
            dropTheNumberGameListener.onEndGame();
        }
    }

    private void addPoints(int n) {
        points += n;
        if (dropTheNumberGameListener != null) {
            dropTheNumberGameListener.onScoreChanged(points, n);
        }
    }

    public void setDropTheNumberGameListener(DropTheNumberGameListener dropTheNumberGameListener) {
        this.dropTheNumberGameListener = dropTheNumberGameListener;
    }

    /**
     * Enters hammer mode only if the bottom row holds a block and no hammer is active. It pauses
     * the fall clock and returns whether the mode was entered.
     */
    public boolean callAnimateHammer() {
        boolean isEmpty = true;
        for (int i = 0; i < FIELD_WIDTH; i++) {
            if (cells[i][FIELD_HEIGHT - 1].getNumber() != 0) {
                isEmpty = false;
                break;
            }
        }

        if (usingHammer || animatingHammer || isEmpty) {
            return false;
        } else {
            usingHammer = true;
            isPaused = true;
            invalidate();
            return true;
        }
    }

    /**
     * Leaves hammer mode and shifts both stamps, so the falling block resumes at its height.
     */
    public void cancelHammer() {
        usingHammer = false;
        animatingHammer = false;
        isPaused = false;
        long timeDelta = lastUpdateTime - dropTime;
        lastUpdateTime = System.currentTimeMillis();
        dropTime = lastUpdateTime - timeDelta;
        invalidate();
    }

    /**
     * Only sets the flag; the next onDraw then stops the frame loop and freezes lastUpdateTime.
     */
    public void onPause() {
        isPaused = true;
    }

    /**
     * Shifts both stamps so the elapsed fall time is kept, then restarts the frame loop.
     */
    public void onResume() {
        isPaused = false;
        long timeDelta = lastUpdateTime - dropTime;
        lastUpdateTime = System.currentTimeMillis();
        dropTime = lastUpdateTime - timeDelta;
        invalidate();
    }

    /**
     * Revives a finished game by clearing every block in rows 4 to 6. Each cleared block goes to
     * the animation listener, starts its own drop chain and causes a new falling number.
     */
    public void onContinueGame() {
        isFinished = false;
        for (int i = 0; i < cells.length; i++) {
            for (int j = cells[i].length - 3; j < cells[i].length; j++) {
                final Cell cell = cells[i][j];
                if (cell.getNumber() > 0) {
                    if (animationListener != null) {
                        animationListener.onAnimation(cell);
                    }
                    cell.setNumber(0);
                    // Each cleared cell starts its own drop; touches stay off until the last one
                    // has settled.
                    isAnimation = true;
                    dropBlocks(i, () -> {
                        // Chains may overlap, so touches open only once no moving copy remains.
                        isAnimation = !animatedCells.isEmpty();
                    });
                    long timeDelta = lastUpdateTime - dropTime;
                    lastUpdateTime = System.currentTimeMillis();
                    dropTime = lastUpdateTime - timeDelta;
                    // generateNextNumber sets dropTime to lastUpdateTime, so the new number starts
                    // from the top row.
                    currentNumber = generateNextNumber();
                    invalidate();
                }
            }
        }
    }
}
