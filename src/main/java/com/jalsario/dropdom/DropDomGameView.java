/*
 * Runs a falling-block puzzle on an 8-by-10 grid of horizontal blocks and draws it as a custom
 * view. Touches drag one block sideways within the free span of its row. A release that changes
 * the block's column starts a callback chain: dropBlocks, then moveBlocks (which raises every
 * block one row and brings in the preview row from generateBlocks), then dropBlocks again, then
 * addLines; clearLines runs each time dropping settles. The animators only change block rectangles
 * and alphas, and onDraw invalidates itself every frame so those changes appear. isAnimating is
 * set before each chain and cleared in its final callback, and while it is set onTouchEvent
 * ignores input.
 */
package com.jalsario.dropdom;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Grid state is kept in two forms. Each Block holds its column span and row, while each Cell holds
 * only a screen rectangle, and layout code turns block indices into pixel rects through the cells.
 */
public class DropDomGameView extends View {

    /**
     * Number of columns; clearLines treats a row as full when the lengths of its blocks add up to
     * this.
     */
    private static final int FIELD_WIDTH = 8;
    /**
     * Number of rows, indexed from 0 at the top; new rows enter at FIELD_HEIGHT - 1, and a block
     * in row 0 ends the game.
     */
    private static final int FIELD_HEIGHT = 10;
    /**
     * Largest generated block length. randomSizes holds 1 through this value, and
     * rainbowCellBitmap is indexed by length - 1, so it needs one bitmap per length.
     */
    private static final int MAX_FIGURE_SIZE = 4;
    /**
     * Upper bound for the random number of cells each generated row keeps empty. The number is
     * drawn from 1 to this value, so a new row never arrives full.
     */
    private static final int MAX_EMPTY_FIELDS = 3;
    private static final int MIN_LINES = 2;
    /**
     * Chance, per generated block, of it being a rainbow block; in clearLines a rainbow block also
     * removes overlapping blocks in the rows directly above and below.
     */
    private static final double RAINBOW_BLOCK_PROBABILTY = 0.05;

    private Paint paint = new Paint();
    private RectF fieldRect;
    private int viewWidth;
    private int viewHeight;

    private int backgroundColor1;
    private int backgroundColor2;

    private boolean showTutorial;
    /**
     * Additional rows the first addLines fills beyond the default. It is reset to 0 once filling
     * ends, so later addLines calls only top up to the default height.
     */
    private int extraRows = 0;
    /**
     * Becomes 1 after the first fixed tutorial row is generated. While it is above 0, only
     * single-cell blocks can be picked up, and a release away from column 3 is sent back to column
     * 0.
     */
    private int tutorialRow = 0;
    /**
     * Set while a drop, shift or clear chain runs; onTouchEvent consumes and ignores every event
     * while it is true.
     */
    private boolean isAnimating;
    private boolean isFinished;
    /**
     * Makes onDraw hand the tutorial path to the listener only once.
     */
    private boolean showingTutorial;

    /**
     * Indexed [column][row]; each cell only carries the screen rectangle computed in onDraw.
     */
    private Cell[][] cells;
    /**
     * One cell per column for the thin preview strip under the field, where the next row is shown
     * before it enters.
     */
    private Cell[] bottomCells;
    private List<Block> blocks;
    /**
     * The next row, waiting in the preview strip; moveBlocks moves these into blocks and
     * generateBlocks replaces them.
     */
    private List<Block> bottomBlocks;
    private List<NinePatchDrawable> cellDrawables;
    private List<Bitmap> rainbowCellBitmap;
    private List<Bitmap> rainbowAnimationCellBitmap;
    private Random random;
    /**
     * Column indices 0..FIELD_WIDTH-1 and, below, lengths 1..MAX_FIGURE_SIZE. Both are reshuffled
     * in place on each use, so placements are tried in a random order.
     */
    private List<Integer> randomPositions;
    private List<Integer> randomSizes;
    /**
     * The block under the finger during a drag, or null when none is held; onDraw draws it at half
     * alpha.
     */
    private Block shadowBlock;
    /**
     * Finger x already applied to shadowBlock. It only advances by the applied offset, so finger
     * movement past a clamp has no effect until the finger comes back.
     */
    private float clickX;
    /**
     * Pixel bounds of the free span around shadowBlock in its row, set on ACTION_DOWN by
     * calculateAvailablePosition.
     */
    private float minXPosition;
    private float maxXPosition;
    private int points;

    private EraseBlockListener eraseBlockListener;
    private DropDomGameListener dropDomGameListener;
    /**
     * usingHammer means the next touched block will be hammered; animatingHammer stays true from
     * that touch until the removal chain finishes.
     */
    private boolean usingHammer;
    private boolean animatingHammer;

    public DropDomGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DropDomGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Only this constructor can turn on the tutorial or extra starting rows; the layout-inflation
     * constructors leave both off.
     */
    public DropDomGameView(Context context, boolean showTutorial, int extraRows) {
        super(context);
        this.showTutorial = showTutorial;
        this.extraRows = extraRows;
        initialize();
    }

    /**
     * Loads the graphics, builds the grids and randomizers, then generates a preview row and
     * starts addLines to fill the starting rows. The grids and lists must exist before
     * generateBlocks and addLines run, because both read them. Cell rectangles are still all zero
     * at this point, so block positions set during these first animations are only corrected once
     * onDraw lays out the cells and calls updateBlocksCoordinates.
     */
    private void initialize() {
        cellDrawables = new ArrayList<>();

        cellDrawables.add((NinePatchDrawable) getResources().getDrawable(R.drawable.blue));
        cellDrawables.add((NinePatchDrawable) getResources().getDrawable(R.drawable.green));
        cellDrawables.add((NinePatchDrawable) getResources().getDrawable(R.drawable.green_blue));
        cellDrawables.add((NinePatchDrawable) getResources().getDrawable(R.drawable.purple));
        cellDrawables.add((NinePatchDrawable) getResources().getDrawable(R.drawable.red));
        cellDrawables.add((NinePatchDrawable) getResources().getDrawable(R.drawable.yellow));

        rainbowCellBitmap = new ArrayList<>();
        rainbowCellBitmap.add(BitmapFactory.decodeResource(getResources(), (R.drawable.rainbow_1)));
        rainbowCellBitmap.add(BitmapFactory.decodeResource(getResources(), (R.drawable.rainbow_2)));
        rainbowCellBitmap.add(BitmapFactory.decodeResource(getResources(), (R.drawable.rainbow_3)));
        rainbowCellBitmap.add(BitmapFactory.decodeResource(getResources(), (R.drawable.rainbow_4)));

        // The animation frames are stored in reverse numeric order, and each rainbow Block
        // receives the whole list for its removal animation.
        rainbowAnimationCellBitmap = new ArrayList<>();
        rainbowAnimationCellBitmap.add(BitmapFactory.decodeResource(getResources(), (R.drawable.lighteen_8)));
        rainbowAnimationCellBitmap.add(BitmapFactory.decodeResource(getResources(), (R.drawable.lighteen_7)));
        rainbowAnimationCellBitmap.add(BitmapFactory.decodeResource(getResources(), (R.drawable.lighteen_6)));
        rainbowAnimationCellBitmap.add(BitmapFactory.decodeResource(getResources(), (R.drawable.lighteen_5)));
        rainbowAnimationCellBitmap.add(BitmapFactory.decodeResource(getResources(), (R.drawable.lighteen_4)));
        rainbowAnimationCellBitmap.add(BitmapFactory.decodeResource(getResources(), (R.drawable.lighteen_3)));
        rainbowAnimationCellBitmap.add(BitmapFactory.decodeResource(getResources(), (R.drawable.lighteen_2)));
        rainbowAnimationCellBitmap.add(BitmapFactory.decodeResource(getResources(), (R.drawable.lighteen_1)));

        paint.setAntiAlias(true);
        paint.setStrokeWidth(4);

        cells = new Cell[FIELD_WIDTH][FIELD_HEIGHT];
        for (int i = 0; i < FIELD_WIDTH; i++) {
            for (int j = 0; j < FIELD_HEIGHT; j++) {
                cells[i][j] = new Cell(i, j);
            }
        }
        bottomCells = new Cell[FIELD_WIDTH];
        for (int i = 0; i < FIELD_WIDTH; i++) {
            bottomCells[i] = new Cell(i, 0);
        }

        blocks = new ArrayList<>();
        bottomBlocks = new ArrayList<>();

        random = new Random();
        randomPositions = new ArrayList<>();
        for (int i = 0; i < FIELD_WIDTH; i++) {
            randomPositions.add(i);
        }
        randomSizes = new ArrayList<>();
        for (int i = 0; i < MAX_FIGURE_SIZE; i++) {
            randomSizes.add(i + 1);
        }

        generateBlocks();
        // Touches stay blocked until the initial fill completes and its callback clears the flag.
        isAnimating = true;
        addLines(() -> isAnimating = false);
        fieldRect = new RectF();

        backgroundColor1 = Color.parseColor("#401C87");
        backgroundColor2 = Color.parseColor("#2D0E59");

    }

    /**
     * Lays out the cells whenever the view size changes, then draws the field background, a
     * checkerboard, the grid outlines, the placed blocks, the preview row and, once, the tutorial
     * path. It ends by invalidating itself, which keeps redrawing every frame so the rect and
     * alpha changes made by the animators are shown.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no size, nothing can be laid out yet, so it requests another frame and tries again.
        if (getWidth() <= 0 || getHeight() <= 0) {
            invalidate();
            return;
        }
        if (getWidth() != viewWidth || getHeight() != viewHeight) {
            viewWidth = getWidth();
            viewHeight = getHeight();

            float padding = dpToPx(8);

            // Four paddings are reserved across the width: one outside the frame on each side and
            // one inside it on each side. Example: a 1080 px wide view at density 3 gives padding
            // 24 and cellSize (1080 - 96) / 8 = 123.
            float cellSize = (viewWidth - padding * 4) / FIELD_WIDTH;
            float bottomCellSize = cellSize * 0.33f;

            // Centers the grid of FIELD_HEIGHT cells vertically, then shifts it up by one padding.
            float fieldYCoord = viewHeight / 2f - cellSize * FIELD_HEIGHT / 2 - padding;
            // The frame spans from one padding in from the left to one padding in from the right.
            // Vertically it covers the cells and the preview strip, plus one padding above and
            // below.
            fieldRect.set(padding, fieldYCoord, padding + padding * 2 + cellSize * FIELD_WIDTH, padding * 2 + fieldYCoord + cellSize * FIELD_HEIGHT + bottomCellSize);

            // Cells start two paddings from the left edge, which is one padding inside the frame.
            float xCoord = padding + padding;
            float yCoord = fieldYCoord + padding;

            for (int i = 0; i < FIELD_WIDTH; i++) {
                for (int j = 0; j < FIELD_HEIGHT; j++) {
                    cells[i][j].getRect().left = xCoord + i * cellSize;
                    cells[i][j].getRect().top = yCoord + j * cellSize;
                    cells[i][j].getRect().right = cells[i][j].getRect().left + cellSize;
                    cells[i][j].getRect().bottom = cells[i][j].getRect().top + cellSize;
                }
            }
            // The preview strip sits directly below the last row and is a third of a cell high.
            for (int i = 0; i < FIELD_WIDTH; i++) {
                bottomCells[i].getRect().left = xCoord + i * cellSize;
                bottomCells[i].getRect().top = yCoord + FIELD_HEIGHT * cellSize;
                bottomCells[i].getRect().right = bottomCells[i].getRect().left + cellSize;
                bottomCells[i].getRect().bottom = bottomCells[i].getRect().top + bottomCellSize;
            }

            // Block pixel rects are derived from the cells, so they must be rebuilt after every
            // relayout.
            updateBlocksCoordinates();

       }

        paint.setColor(backgroundColor1);
        paint.setStyle(Paint.Style.FILL);

        // In hammer mode the whole view is dimmed, and the field background is drawn black instead
        // of backgroundColor1.
        if (usingHammer) {
            paint.setColor(Color.parseColor("#99000000"));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, viewWidth, viewHeight, paint);

            paint.setColor(Color.BLACK);
        }

        float radius = dpToPx(12);
        canvas.drawRoundRect(fieldRect, radius, radius, paint);

        paint.setColor(backgroundColor2);
        // chessFiller flips after every cell and once more after each column. FIELD_HEIGHT is 10,
        // an even number, so the per-cell flips alone would start every column with the same value
        // and draw stripes. The extra flip makes neighbouring columns start on opposite values.
        boolean chessFiller = true;
        for (int i = 0; i < FIELD_WIDTH; i++) {
            for (int j = 0; j < FIELD_HEIGHT; j++) {
                if (chessFiller) {
                    canvas.drawRect(cells[i][j].getRect(), paint);
                }
                chessFiller = !chessFiller;
            }
            chessFiller = !chessFiller;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(backgroundColor2);
        // Outlines the whole grid including the preview strip, then outlines the strip on its own.
        canvas.drawRect(cells[0][0].getRect().left, cells[0][0].getRect().top, bottomCells[bottomCells.length - 1].getRect().right,
                bottomCells[bottomCells.length - 1].getRect().bottom, paint);
        canvas.drawRect(bottomCells[0].getRect().left, bottomCells[0].getRect().top, bottomCells[bottomCells.length - 1].getRect().right,
                bottomCells[bottomCells.length - 1].getRect().bottom, paint);


        paint.setStyle(Paint.Style.FILL);

        float cornerRadius = dpToPx(2);

        // The earlier setColor calls in this frame reset the alpha, so each block sets its own:
        // 128 for the dragged block, otherwise the block's fade value.
        for (Block block : blocks) {
            if (block == shadowBlock) {
                paint.setAlpha(128);
            } else {
                paint.setAlpha(block.getAlpha());
            }

            block.draw(canvas, paint, cornerRadius);
        }

        // Preview blocks are drawn faint.
        paint.setAlpha(72);

        for (Block block : bottomBlocks) {
            block.draw(canvas, paint, cornerRadius);
        }

        // Shown only once, and only after a tutorial row was generated and a listener is set; the
        // path runs from column 0 to column 3 along row 6.
        if (!showingTutorial && tutorialRow > 0 && dropDomGameListener != null) {
            showingTutorial = true;

            Cell startCell = cells[0][6];
            Cell endCell = cells[3][6];

            Path path = new Path();
            path.moveTo(startCell.getRect().centerX(), startCell.getRect().centerY());
            path.lineTo(endCell.getRect().centerX(), endCell.getRect().centerY());

            dropDomGameListener.onShowTutorial(path);
        }


        invalidate();
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Handles three modes in order: the tutorial filter, hammer targeting, and normal dragging.
     * Normal dragging picks a block on ACTION_DOWN and slides its rect horizontally on
     * ACTION_MOVE, within the bounds found on DOWN. On ACTION_UP or CANCEL, placeBlock snaps the
     * block to a column, and only a change of column starts the turn chain.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isAnimating) {
            return true;
        }
        // During the tutorial a press on a block longer than one cell is refused, so only a
        // single-cell block can be moved.
        if (tutorialRow > 0 && event.getAction() == MotionEvent.ACTION_DOWN) {
            for (Block block : new ArrayList<>(blocks)) {
                if (block.getRect().contains(event.getX(), event.getY()) && (block.getxFinish() - block.getxStart() > 0)) {
                    return false;
                }
            }
        }
        // A press in hammer mode targets the block under it. If it hits no block, it only asks the
        // listener for a hint, and hammer mode stays armed.
        if (usingHammer && event.getAction() == MotionEvent.ACTION_DOWN) {
            for (Block block : new ArrayList<>(blocks)) {
                if (block.getRect().contains(event.getX(), event.getY())) {
                    usingHammer = false;
                    animatingHammer = true;
                    isAnimating = true;
                    invalidate();
                    if (dropDomGameListener != null) {
                        dropDomGameListener.animateHammer((int) block.getRect().centerX(), (int) block.getRect().centerY(), (int) block.getRect().height());
                    }
                    // The delay gives the listener's hammer animation time to play before the
                    // block disappears; isAnimating keeps touches blocked until the chain's final
                    // callback.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            blocks.remove(block);
                            if (eraseBlockListener != null) {
                                List<Cell> cellList = new ArrayList<>();
                                for (int x = block.getxStart(); x <= block.getxFinish(); x++) {
                                    cellList.add(cells[x][block.getY()]);
                                }
                                eraseBlockListener.onErase(cellList);
                            }
                            // Same chain as a normal move: settle and clear, raise the field with
                            // a new row, settle and clear again, then add rows while the highest
                            // block is below row 8, and finally check for a loss.
                            dropBlocks(() -> moveBlocks(() -> dropBlocks(() -> addLines(() -> {
                                if (isLose()) {
                                    finishGame();
                                }

                                updateBlocksCoordinates();

                                isAnimating = false;
                                animatingHammer = false;
                            }))));
                        }
                    }, 650);
                    return true;
                }
            }

            if (dropDomGameListener != null) {
                dropDomGameListener.onHammerHint();
            }

            return true;
        }

        int action = event.getAction();

        float touchX = event.getX();
        float touchY = event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            if (isFinished) {
                return true;
            }

            // Picks the first block, in list order, whose rect contains the touch. A press on
            // empty space leaves nothing held, and the following MOVE and UP events are then
            // ignored.
            shadowBlock = getNearestBlock(touchX, touchY);
            if (shadowBlock == null) {
                return true;
            }

            calculateAvailablePosition(shadowBlock);
            clickX = touchX;

        } else if (action == MotionEvent.ACTION_MOVE) {
            if (shadowBlock == null) {
                return true;
            }
            // Clamps the offset so the rect stays between minXPosition and maxXPosition. Example:
            // with left at 300, minXPosition at 200 and a move of -150, diff becomes -100 and
            // clickX moves by only -100.
            float diff = touchX - clickX;
            if (shadowBlock.getRect().left + diff < minXPosition) {
                diff = minXPosition - shadowBlock.getRect().left;
            } else if (shadowBlock.getRect().right + diff > maxXPosition) {
                diff = maxXPosition - shadowBlock.getRect().right;
            }

            shadowBlock.getRect().offset(diff, 0);
            clickX += diff;

        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (shadowBlock == null) {
                return true;
            }

            // placeBlock snaps the block to a column and reports whether its column changed;
            // releasing it in its original column does not count as a turn.
            boolean animate = placeBlock(shadowBlock);
            // In the tutorial only a move to column 3 is accepted. Any other move is undone by
            // putting the block back at column 0 as a single cell, without starting a turn.
            if (tutorialRow > 0 && animate) {
                if (shadowBlock.getxStart() == 3) {
                    tutorialRow = 0;
                    dropDomGameListener.onHideTutorial();
                } else {
                    shadowBlock.setxStart(0);
                    shadowBlock.setxFinish(0);

                    shadowBlock.getRect().offsetTo(fieldRect.left + dpToPx(8), shadowBlock.getRect().top);
                    shadowBlock = null;

                    return false;
                }
            }
            // Clears the drag state before the chain so the next touch starts fresh.
            shadowBlock = null;
            minXPosition = 0;
            maxXPosition = 0;

            if (animate) {
                isAnimating = true;
                dropBlocks(() -> moveBlocks(() -> dropBlocks(() -> addLines(() -> {
                    if (isLose()) {
                        finishGame();
                    }

                    updateBlocksCoordinates();

                    isAnimating = false;
                }))));
            }
        }

        return true;
    }

    /**
     * Keeps raising the field with the preview row and settling until addMoreLines says the stack
     * is high enough. Then it resets extraRows, re-syncs all rects and calls the callback. Example
     * from an empty field with extraRows 0: the first pass puts a row at 9. The second moves it to
     * 8 and adds another row at 9. If no block of row 8 fell into a gap, the top row is now 8 and
     * the loop stops.
     */
    private void addLines(Callback callback) {
        if (addMoreLines()) {
            moveBlocks(() -> dropBlocks(() -> addLines(callback)));
        } else {
            extraRows = 0;
            updateBlocksCoordinates();
            callback.onDone();
        }
    }

    /**
     * The top row is the smallest y among the blocks, or FIELD_HEIGHT when there are none, so an
     * empty field always asks for more. More rows are needed while the top row is below row
     * FIELD_HEIGHT - 2 - extraRows. With extraRows 3 that is row 5, so filling continues until
     * some block reaches row 5 or higher.
     */
    private boolean addMoreLines() {
        int top = FIELD_HEIGHT;
        for (Block block : blocks) {
            if (block.getY() < top) {
                top = block.getY();
            }
        }
        return top > FIELD_HEIGHT - 2 - extraRows;
    }

    /**
     * The game is lost as soon as any block sits in the top row.
     */
    private boolean isLose() {
        for (Block block : blocks) {
            if (block.getY() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds every row whose block lengths add up to FIELD_WIDTH, adds the blocks hit by rainbow
     * blocks, and fades them out. It then removes them and calls dropBlocks with the same
     * callback, so clearing and falling alternate until neither changes anything. Only when no row
     * is full does it call the callback directly.
     */
    private void clearLines(Callback callback) {
        Set<Block> removingBlocksSet = new HashSet<>();

        SparseArray<List<Block>> blockPerYMap = new SparseArray<>();

        for (Block block : blocks) {
            int y = block.getY();
            List<Block> yList = blockPerYMap.get(y);
            if (yList == null) {
                yList = new ArrayList<>();
                blockPerYMap.put(y, yList);
            }
            yList.add(block);
        }

        boolean hasRainbow = false;
        int lineCounter = 0;
        for (int y = 0; y < FIELD_HEIGHT; y++) {
            List<Block> yList = blockPerYMap.get(y);
            if (yList != null && !yList.isEmpty()) {
                int cellCount = 0;
                for (Block block : yList) {
                    cellCount += block.getxFinish() - block.getxStart() + 1;
                }
                // Blocks in a row never overlap, so a sum of 8 means every column is covered.
                // Example: lengths 3, 2, 2 and 1 in one row sum to 8.
                if (cellCount == FIELD_WIDTH) {
                    lineCounter++;
                    removingBlocksSet.addAll(yList);
                }
            }
        }

        if (!removingBlocksSet.isEmpty()) {
            // Rainbow blocks also take out the overlapping blocks directly above and below them
            Set<Block> additionalBlockSet = null;
            // Repeats until a pass adds nothing, so a rainbow block that was pulled in by another
            // rainbow block also spreads to its own neighbours. Rows come from the grouping made
            // before any removal, and each pass only checks the rows directly adjacent to each
            // rainbow block.
            while ((additionalBlockSet == null || !additionalBlockSet.isEmpty())) {
                additionalBlockSet = new HashSet<>();
                for (Block block : removingBlocksSet) {
                    if (block.isRainbow()) {
                        List<Block> yList = blockPerYMap.get(block.getY() - 1);
                        List<Block> nextYList = blockPerYMap.get(block.getY() + 1);
                        if (yList != null) {
                            for (Block otherBlock : yList) {
                                if (isIntersect(block, otherBlock) && !removingBlocksSet.contains(otherBlock)) {
                                    additionalBlockSet.add(otherBlock);
                                }
                            }
                        }
                        if (nextYList != null) {
                            for (Block otherBlock : nextYList) {
                                if (isIntersect(block, otherBlock) && !removingBlocksSet.contains(otherBlock)) {
                                    additionalBlockSet.add(otherBlock);
                                }
                            }
                        }

                        // hasRainbow ends up true whenever any removed block is a rainbow block,
                        // including one pulled in only by another rainbow block.
                        hasRainbow = true;
                    }
                }

                if (!additionalBlockSet.isEmpty()) {
                    removingBlocksSet.addAll(additionalBlockSet);
                }
            }

            // The animated value goes from 255 to 0 over 300 ms. Plain blocks use it as their
            // alpha, and rainbow blocks pass it on to their frame selection.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(255, 0).setDuration(300);
            valueAnimator.addUpdateListener(animation -> {
                int value = (int) animation.getAnimatedValue();
                for (Block block : removingBlocksSet) {
                    if (block.isRainbow()) {
                        block.setAnimationBitmapFrame(value);
                    } else {
                        block.setAlpha(value);
                    }
                }
            });

            int finalLineCounter = lineCounter;
            boolean finalHasRainbow = hasRainbow;
            valueAnimator.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (dropDomGameListener != null) {
                        // When choosing which event to report, two or more full rows take
                        // precedence over a rainbow.
                        if (finalLineCounter > 1) {
                            dropDomGameListener.onBonusCrush();
                        } else if (finalHasRainbow) {
                            dropDomGameListener.onRainbowElement();
                        } else {
                            dropDomGameListener.onCrush();
                        }
                    }
                }

                @Override
                protected void onEnd() {
                    // Removal waits for the fade to end, so the faded blocks stay in the list and
                    // are drawn until then.
                    blocks.removeAll(removingBlocksSet);
                    dropBlocks(callback);
                }
            });
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.start();

            // Score is only added when an erase listener is set. Each removed cell is worth 40
            // points; one full row plus a two-cell block taken by a rainbow gives 10 cells and 400
            // points.
            if (eraseBlockListener != null) {
                List<Cell> cellList = new ArrayList<>();
                for (Block block : removingBlocksSet) {
                    for (int x = block.getxStart(); x <= block.getxFinish(); x++) {
                        cellList.add(cells[x][block.getY()]);
                    }
                }
                eraseBlockListener.onErase(cellList);

                addPoints(cellList.size() * 40, hasRainbow);
            }

            return;
        }

        callback.onDone();
    }

    /**
     * Marks the columns taken by other blocks in the same row, then widens the held block's span
     * left and right over free columns. It then picks the start column whose cell's top-left
     * corner is closest to the dragged rect's top-left. width is xFinish - xStart, one less than
     * the length, so candidates run from leftPoint to rightPoint - width. Example: a block at
     * columns 2..3 with columns 1 to 5 free has candidates 1 to 4. If it is dragged nearest column
     * 4, it ends at columns 4..5 and the method returns true.
     */
    private boolean placeBlock(Block block) {
        boolean[] fields = new boolean[FIELD_WIDTH];
        for (Block b : blocks) {
            if (b.getY() == block.getY() && b != block) {
                for (int i = b.getxStart(); i <= b.getxFinish(); i++) {
                    fields[i] = true;
                }
            }
        }

        int leftPoint = block.getxStart();
        // Starts at the block's own column, which is free because the block itself was not marked,
        // and stops at the first occupied column.
        for (int i = block.getxStart(); i >= 0; i--) {
            if (!fields[i]) {
                leftPoint = i;
            } else {
                break;
            }
        }

        int rightPoint = block.getxFinish();
        for (int i = block.getxFinish(); i < FIELD_WIDTH; i++) {
            if (!fields[i]) {
                rightPoint = i;
            } else {
                break;
            }
        }
        int width = block.getxFinish() - block.getxStart();

        int selectedX = block.getxStart();
        double distance = Double.MAX_VALUE;

        float baseX = block.getRect().left;
        float baseY = block.getRect().top;

        // Snap to the free cell closest to where the block was released
        for (int i = leftPoint; i <= rightPoint - width; i++) {
            float nextX = cells[i][block.getY()].getRect().left;
            float nextY = cells[i][block.getY()].getRect().top;

            float dx = nextX - baseX;
            float dy = nextY - baseY;
            double nextDistance = Math.sqrt(dx * dx + dy * dy);
            if (nextDistance < distance) {
                distance = nextDistance;
                selectedX = i;
            }
        }

        // On ties the leftmost candidate wins, because only a strictly smaller distance replaces
        // the choice.
        boolean changed = block.getxStart() != selectedX;

        block.setxStart(selectedX);
        block.setxFinish(selectedX + width);

        // Rebuilds the rect from the cells, which also returns a block released in its own column
        // onto the grid.
        updateBlockCoordinates(block);

        return changed;
    }

    /**
     * Finds the same free span as placeBlock and converts it to pixels: the left edge of its first
     * cell and the right edge of its last. onTouchEvent uses these bounds to clamp dragging.
     */
    private void calculateAvailablePosition(Block block) {
        boolean[] fields = new boolean[FIELD_WIDTH];
        for (Block b : blocks) {
            if (b.getY() == block.getY() && b != block) {
                for (int i = b.getxStart(); i <= b.getxFinish(); i++) {
                    fields[i] = true;
                }
            }
        }

        int leftPoint = block.getxStart();
        for (int i = block.getxStart(); i >= 0; i--) {
            if (!fields[i]) {
                leftPoint = i;
            } else {
                break;
            }
        }

        int rightPoint = block.getxFinish();
        for (int i = block.getxFinish(); i < FIELD_WIDTH; i++) {
            if (!fields[i]) {
                rightPoint = i;
            } else {
                break;
            }
        }
        minXPosition = cells[leftPoint][block.getY()].getRect().left;
        maxXPosition = cells[rightPoint][block.getY()].getRect().right;
    }

    private Block getNearestBlock(float x, float y) {
        for (Block block : blocks) {
            if (block.getRect().contains(x, y)) {
                return block;
            }
        }
        return null;
    }

    /**
     * In one pass, moves down one row every block that has no overlapping block in the row below,
     * animates that 150 ms fall, then calls itself again. When a pass moves nothing, it hands over
     * to clearLines. Rows are scanned from the second-to-last upward, and a moved block joins the
     * lower row's list at once, so a block resting only on a block that just moved also falls in
     * the same pass. The last row is never scanned.
     */
    private void dropBlocks(Callback callback) {
        List<Pair<Block, Float>> changedBlocks = new ArrayList<>();

        SparseArray<List<Block>> blockPerYMap = new SparseArray<>();

        for (Block block : blocks) {
            int y = block.getY();
            List<Block> yList = blockPerYMap.get(y);
            if (yList == null) {
                yList = new ArrayList<>();
                blockPerYMap.put(y, yList);
            }
            yList.add(block);
        }

        for (int y = FIELD_HEIGHT - 2; y >= 0; y--) {
            List<Block> yList = blockPerYMap.get(y);
            if (yList != null && !yList.isEmpty()) {
                List<Block> nextYList = blockPerYMap.get(y + 1);
                if (nextYList == null) {
                    nextYList = new ArrayList<>();
                    blockPerYMap.put(y + 1, nextYList);
                }
                // Walks the list backwards so that removing index i does not skip the next
                // element.
                for (int i = yList.size() - 1; i >= 0; i--) {
                    Block block = yList.get(i);
                    if (!isIntersect(block, nextYList)) {
                        // distance is one cell height. The rect starts that far above its new row,
                        // and the animation shrinks the offset to zero.
                        float distance = cells[block.getxStart()][block.getY() + 1].getRect().top - cells[block.getxStart()][block.getY()].getRect().top;
                        block.setY(block.getY() + 1);
                        changedBlocks.add(Pair.create(block, distance));

                        yList.remove(i);
                        nextYList.add(block);
                    }
                }
            }
        }

        if (changedBlocks.isEmpty()) {
            clearLines(callback);
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0).setDuration(150);
            valueAnimator.addUpdateListener(animation -> {
                float value = (float) animation.getAnimatedValue();
                for (Pair<Block, Float> changed : changedBlocks) {
                    Block block = changed.first;
                    float distance = changed.second;

                    float newTop = distance * value;
                    block.getRect().set(cells[block.getxStart()][block.getY()].getRect().left, cells[block.getxStart()][block.getY()].getRect().top - newTop,
                            cells[block.getxFinish()][block.getY()].getRect().right, cells[block.getxFinish()][block.getY()].getRect().bottom - newTop);
                }
            });
            valueAnimator.addListener(new AnimatorEndListener() {
                @Override
                protected void onEnd() {
                    dropBlocks(callback);
                }
            });
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.start();
        }
    }

    private boolean isIntersect(Block block, List<Block> blockList) {
        for (Block nextYBlock : blockList) {
            if (isIntersect(block, nextYBlock)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two blocks overlap when their inclusive column ranges share at least one column; blocks that
     * touch end to start, such as 0..2 and 3..4, do not.
     */
    private boolean isIntersect(Block block, Block anotherBlock) {
        return block.getxStart() <= anotherBlock.getxFinish() && block.getxFinish() >= anotherBlock.getxStart();
    }

    /**
     * Raises every placed block by one row and moves the preview row into the bottom row. It then
     * generates a new preview row and animates everything up by one cell over 150 ms before
     * calling the callback. It does not settle or clear anything itself.
     */
    private void moveBlocks(Callback callback) {
        List<Pair<Block, Float>> changedBlocks = new ArrayList<>();

        for (Block block : blocks) {
            // distance is negative, one cell height upward, so during the animation each rect
            // starts one cell lower and rises into its new row.
            float distance = cells[block.getxStart()][block.getY() - 1].getRect().top - cells[block.getxStart()][block.getY()].getRect().top;
            block.setY(block.getY() - 1);
            changedBlocks.add(Pair.create(block, distance));
        }

        // Preview blocks rise from the strip into the last row. Their bottom edge is clamped to
        // the strip's bottom so the rect never reaches below the field.
        for (Block block : bottomBlocks) {
            block.setY(FIELD_HEIGHT - 1);
            changedBlocks.add(Pair.create(block, (cells[block.getxStart()][block.getY() - 1].getRect().top - cells[block.getxStart()][block.getY()].getRect().top)));
            blocks.add(block);
        }
        // The preview list is replaced only after its blocks have been added to blocks, because
        // generateBlocks clears it.
        generateBlocks();

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0).setDuration(150);
        valueAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            for (Pair<Block, Float> changed : changedBlocks) {
                Block block = changed.first;
                float distance = changed.second;

                float newTop = distance * value;
                block.getRect().set(cells[block.getxStart()][block.getY()].getRect().left, cells[block.getxStart()][block.getY()].getRect().top - newTop,
                        cells[block.getxFinish()][block.getY()].getRect().right, Math.min(cells[block.getxFinish()][block.getY()].getRect().bottom - newTop, (bottomCells[0].getRect().bottom)));
            }
        });
        valueAnimator.addListener(new AnimatorEndListener() {
            @Override
            protected void onEnd() {
                callback.onDone();
            }
        });
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.start();
    }

    /**
     * Fills a column array with figure ids, where 0 means empty, then turns each run of equal ids
     * into a block in the preview row. Every figure gets a new id, so neighbouring figures always
     * form separate runs. Example: [0, 2, 2, 0, 1, 1, 1, 0] gives one block over columns 1..2 and
     * one over 4..6.
     */
    private void generateBlocks() {
        bottomBlocks.clear();

        int[] cols = new int[FIELD_WIDTH];
        // Between 1 and MAX_EMPTY_FIELDS cells of the row stay empty; figures keep being added
        // until placeFigureBySize reports that none can be placed.
        int maxEmptyFields = random.nextInt(MAX_EMPTY_FIELDS) + 1;
        int figureId = 1;
        while (placeFigureBySize(cols, maxEmptyFields, figureId++)) ;

        // Turn runs of equal figure ids into blocks
        int value = -1;
        int start = -1;
        int size = -1;
        // A run is closed when the value changes, and the final run is closed on the last column;
        // only runs with a positive id become blocks.
        for (int i = 0; i < FIELD_WIDTH; i++) {
            if (cols[i] != value) {
                if (value > 0 && size > 0) {
                    Block block;
                    if (random.nextDouble() < RAINBOW_BLOCK_PROBABILTY) {
                        // Rainbow bitmaps are chosen by block length, so a block of length 3 uses
                        // the third bitmap.
                        block = new Block(rainbowCellBitmap.get(size - 1), rainbowAnimationCellBitmap);
                    } else {
                        block = new Block(cellDrawables.get(random.nextInt(cellDrawables.size())));
                    }
                    block.setxStart(start);
                    block.setxFinish(start + size - 1);
                    block.setY(FIELD_HEIGHT - 1);
                    bottomBlocks.add(block);
                }
                value = cols[i];
                start = i;
                size = 1;
            } else {
                size++;
            }
            if (value > 0 && i == FIELD_WIDTH - 1) {
                Block block;
                if (random.nextDouble() < RAINBOW_BLOCK_PROBABILTY) {
                    block = new Block(rainbowCellBitmap.get(size - 1), rainbowAnimationCellBitmap);
                } else {
                    block = new Block(cellDrawables.get(random.nextInt(cellDrawables.size())));
                }
                block.setxStart(start);
                block.setxFinish(start + size - 1);
                block.setY(FIELD_HEIGHT - 1);
                bottomBlocks.add(block);
            }

        }

        updateBlocksCoordinates();

        System.err.println(Arrays.toString(cols));
    }

    private void updateBlocksCoordinates() {
        for (Block block : blocks) {
            updateBlockCoordinates(block);
        }
        for (Block block : bottomBlocks) {
            updateBottomBlockCoordinates(block);
        }
    }


    private void updateBlockCoordinates(Block block) {
        block.getRect().set(cells[block.getxStart()][block.getY()].getRect().left, cells[block.getxStart()][block.getY()].getRect().top,
                cells[block.getxFinish()][block.getY()].getRect().right, cells[block.getxFinish()][block.getY()].getRect().bottom);
    }

    /**
     * Maps a preview block onto the strip cells, which share their x positions with the grid
     * columns.
     */
    private void updateBottomBlockCoordinates(Block block) {
        block.getRect().set(bottomCells[block.getxStart()].getRect().left, bottomCells[block.getxStart()].getRect().top,
                bottomCells[block.getxFinish()].getRect().right, bottomCells[block.getxFinish()].getRect().bottom);
    }

    /**
     * Places at most one figure per call. availableSize is how many empty cells may still be
     * filled while keeping maxEmptyFields empty. The call fails once availableSize reaches 0, or
     * when no allowed length fits anywhere. Example: 8 empty cells with maxEmptyFields 2 allow
     * every length up to 4; after a 4 is placed, the remaining 4 empty cells leave availableSize
     * 2.
     */
    private boolean placeFigureBySize(int[] cols, int maxEmptyFields, int figureId) {
        Collections.shuffle(randomSizes);

        int emptyFields = 0;
        for (int col : cols) {
            if (col == 0) {
                emptyFields++;
            }
        }
        int availableSize = emptyFields - maxEmptyFields;
        if (availableSize == 0) {
            return false;
        }

        // In tutorial mode the row is fixed and written in a single call, which then returns false
        // so generation stops. The first pattern leaves columns 1 to 3 empty and sets tutorialRow.
        // The second leaves column 3 empty and turns tutorial mode off.
        if (showTutorial) {
            // Fixed rows for the tutorial
            if (tutorialRow == 0) {
                cols[0] = figureId + 1;
                cols[4] = cols[5] = figureId + 2;
                cols[6] = cols[7] = figureId;

                tutorialRow++;

            } else {
                cols[0] = cols[1] = cols[2] = figureId;
                cols[4] = cols[5] = figureId + 1;
                cols[6] = cols[7] = figureId + 2;

                showTutorial = false;
            }

        } else {
            for (int i = 0; i < randomSizes.size(); i++) {
                int size = randomSizes.get(i);
                // Sizes larger than availableSize are skipped, so the row never ends with fewer
                // than maxEmptyFields empty cells.
                if (size <= availableSize) {
                    if (placeFigureByPosition(cols, size, figureId)) {
                        return true;
                    }
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Tries each start column in a fresh random order and takes the first one where the whole
     * figure fits.
     */
    private boolean placeFigureByPosition(int[] cols, int size, int figureId) {
        Collections.shuffle(randomPositions);

        for (int i = 0; i < randomPositions.size(); i++) {
            int position = randomPositions.get(i);
            if (placeFigure(cols, position, size, figureId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes nothing and fails if the figure would run past the last column or cover a filled
     * cell; only when every covered column is free does it write the id into them.
     */
    private boolean placeFigure(int[] cols, int index, int size, int figureId) {
        for (int i = index; i < index + size; i++) {
            if (cols.length <= i || cols[i] != 0) {
                return false;
            }
        }

        for (int i = index; i < index + size; i++) {
            cols[i] = figureId;
        }

        return true;
    }

    public void setEraseBlockListener(EraseBlockListener eraseBlockListener) {
        this.eraseBlockListener = eraseBlockListener;
    }

    /**
     * Sets isFinished so ACTION_DOWN stops picking blocks, then notifies the listener.
     */
    private void finishGame() {
        isFinished = true;
        if (dropDomGameListener != null) {
            dropDomGameListener.onEndGame();
        }
    }

    /**
     * Keeps a running total and reports the new total along with whether a rainbow took part.
     */
    private void addPoints(int amount, boolean hasRainbow) {
        points += amount;
        if (dropDomGameListener != null) {
            dropDomGameListener.onScoreChanged(points, hasRainbow);
        }
    }

    public void setDropDomGameListener(DropDomGameListener dropDomGameListener) {
        this.dropDomGameListener = dropDomGameListener;
    }

    /**
     * Arms hammer mode so the next touch on a block removes it. It is refused when hammer mode is
     * already armed, when a hammer removal is running, or when the field is empty; the return
     * value tells whether it was armed.
     */
    public boolean callAnimateHammer() {
        if (usingHammer || animatingHammer || blocks.isEmpty()) {
            return false;
        }

        usingHammer = true;
        invalidate();

        return true;
    }

    /**
     * Removes every block in the bottom row at once and runs the usual turn chain. It is refused
     * while any animation or hammer use is in progress, and returns false when the bottom row is
     * empty.
     */
    public boolean callAnimateFlash() {
        if (usingHammer || animatingHammer || isAnimating || blocks.isEmpty()) {
            return false;
        }

        List<Block> blocksForRemove = new ArrayList<>();
        for (Block block : blocks) {
            if (block.getY() == FIELD_HEIGHT - 1) {
                blocksForRemove.add(block);
            }
        }

        if (blocksForRemove.isEmpty()) {
            return false;
        }

        blocks.removeAll(blocksForRemove);

        if (eraseBlockListener != null) {
            List<Cell> cellList = new ArrayList<>();
            for (Block block : blocksForRemove) {
                for (int x = block.getxStart(); x <= block.getxFinish(); x++) {
                    cellList.add(cells[x][block.getY()]);
                }
            }
            eraseBlockListener.onErase(cellList);
        }

        isAnimating = true;
        dropBlocks(() -> moveBlocks(() -> dropBlocks(() -> addLines(() -> {
            if (isLose()) {
                finishGame();
            }

            updateBlocksCoordinates();

            isAnimating = false;
            animatingHammer = false;
        }))));

        return true;
    }

    /**
     * Leaves hammer mode without removing anything and redraws to remove the dimmed overlay.
     */
    public void cancelHammer() {
        usingHammer = false;
        invalidate();
    }

    /**
     * Removes all blocks in rows 6 and below, which are the four bottom rows, and runs the turn
     * chain. isFinished is cleared only in the chain's final callback, so dragging stays disabled
     * until the chain ends. If those rows are empty, nothing happens and isFinished stays set.
     */
    public void onContinueGame() {
        List<Block> blocksForRemove = new ArrayList<>();
        for (Block block : blocks) {
            if (block.getY() >= 6) {
                blocksForRemove.add(block);
            }
        }

        if (blocksForRemove.isEmpty()) {
            return;
        }

        blocks.removeAll(blocksForRemove);

        if (eraseBlockListener != null) {
            List<Cell> cellList = new ArrayList<>();
            for (Block block : blocksForRemove) {
                for (int x = block.getxStart(); x <= block.getxFinish(); x++) {
                    cellList.add(cells[x][block.getY()]);
                }
            }
            eraseBlockListener.onErase(cellList);
        }

        isAnimating = true;
        dropBlocks(() -> moveBlocks(() -> dropBlocks(() -> addLines(() -> {
            if (isLose()) {
                finishGame();
            }

            updateBlocksCoordinates();

            isAnimating = false;
            animatingHammer = false;
            isFinished = false;
        }))));
    }
}
