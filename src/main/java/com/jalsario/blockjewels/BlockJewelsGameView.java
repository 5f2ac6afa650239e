/*
 * Runs a block-placing puzzle inside one custom View: it lays out a square grid and three tray
 * slots from the canvas size, lets the user drag a tray figure onto the grid, and clears every
 * full row and column with fly-off animations. Touch events feed updatePreview, which marks
 * preview cells while dragging and fills cells on release, then chains two removeLines passes, a
 * step count and a lose check through animation callbacks. Animations share state with drawing:
 * onDraw renders every AnimatedCell list in animatedCellsSet and blocks input while any remain.
 * Hammer and lightning boosters, a tray refresh and an optional tutorial overlay reuse the same
 * grid, score and listener callbacks. setLevelJson must run before the board can draw or take
 * touches.
 */
package com.jalsario.blockjewels;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Block puzzle board. Three tray figures are dragged onto a square grid of cells, full rows and
 * columns clear with fly-off animations, and hammer and lightning boosters remove cells. Rows are
 * the first index of gameField and gameRects.
 */
public class BlockJewelsGameView extends View {

    /**
     * Fraction used twice: the grid takes 1 - PADDING of the view width, leaving PADDING / 2 on
     * each side, and the gap between grid cells (and between tray-figure cells in drawFigure) is
     * PADDING times the cell size.
     */
    private static final float PADDING = 0.05f;
    /**
     * Number of tray slots; figures, figureBitmaps and rectFigures are indexed in step, so slot i
     * draws figures.get(i) with figureBitmaps.get(i) inside rectFigures.get(i).
     */
    private static final int FIGURES_COUNT = 3;
    private static final int MAX_FIGURE_SIZE = 5;

    /**
     * Shared by all drawing; its style and color change as cells, previews and overlays are drawn,
     * so each drawing step sets the style it relies on first.
     */
    private Paint paint;

    private Bitmap figuresBackgroundBitmap;
    /**
     * One jewel bitmap per tray slot, picked at random from filledBitmaps each time the tray is
     * refilled; a placed figure's cells keep its slot's bitmap.
     */
    private List<Bitmap> figureBitmaps = new ArrayList<>();
    /**
     * Palette that random picks draw from for tray slots and for pre-filled tutorial cells.
     */
    private List<Bitmap> filledBitmaps;

    private Random random;
    /**
     * Drag offset from the touch-down point; the dragged figure and its preview come from the slot
     * rect shifted by deltaX, deltaY.
     */
    private float deltaX;
    private float deltaY;
    /**
     * Touch-down position of the current drag, subtracted from each ACTION_MOVE position.
     */
    private float startX;
    private float startY;
    /**
     * Horizontal tray offset as a fraction of view width: 1 to 0 slides new figures in from the
     * right, 0 to -1 slides the old ones out to the left. Any value other than 0 blocks touches
     * and every booster.
     */
    private float figureAnimationPosition = 1f;
    /**
     * The tray figure being dragged, matched to its slot by reference; null when no drag is
     * active.
     */
    private Figure movingFigure;
    /**
     * Screen rects of grid cells, [row][column], built in onDraw when the view size changes;
     * entries stay null until the first draw.
     */
    private RectF[][] gameRects;
    private RectF gameFieldRect;
    /**
     * Area behind the three tray slots; a copy is also handed to the listener for the refresh
     * animation.
     */
    private RectF movingFiguresBackground;
    /**
     * Tray slot squares, left to right; null until the first layout, so onTouchEvent treats null
     * here as layout not built yet.
     */
    private List<RectF> rectFigures;
    /**
     * Scratch rect reused by the drawing code instead of allocating one per cell; its value only
     * holds until the next set call.
     */
    private RectF drawFigureRect;

    /**
     * Current tray figures; a slot becomes null once its figure is placed, and the list is
     * replaced when all slots are null, on refresh and on restart.
     */
    private List<Figure> figures;
    /**
     * Board state, [row][column]; each GameCell holds EMPTY, PREVIEW or FILL plus its bitmaps.
     * Flash sets and the hammer refer to these GameCell objects directly.
     */
    private GameCell[][] gameField;
    private Bitmap emptyBitmap;
    /**
     * Paints in CLEAR mode, so shapes drawn with it cut transparent holes in the tutorial overlay
     * instead of adding color.
     */
    private Paint eraser;
    private LevelJson levelJson;
    private GameListener gameListener;
    /**
     * Running score: one point per placed figure cell plus line bonuses from getFilledLines and
     * the lightning bonus, reported through onScoreChanged.
     */
    private int score = 0;
    /**
     * Completed drops, incremented after the first line-clear pass of each drop; also selects
     * which tutorialStep cells are revealed.
     */
    private int steps = 0;

    Bitmap tutorialBitmap;
    /**
     * Starting board for the tutorial, [row][column]; non-zero values are used directly as cell
     * states. While non-null the tray deals tutorial figures.
     */
    int[][] tutorialField;
    /**
     * Tutorial reveal plan: cells whose value equals steps + 1 are cut out of the dark overlay.
     * Null when no tutorial is shown.
     */
    int[][] tutorialStep;
    Canvas tutorialCanvas;
    private final int filledCellColor = Color.parseColor("#E4A570");
    private final int selectedLineColor = Color.parseColor("#371B10");

    private final int overlayColor = Color.parseColor("#77000000");
    private boolean usingHammer = false;
    /**
     * True from a hammer hit on a filled cell until that cell's fly-off ends; refresh and both
     * boosters refuse to start meanwhile.
     */
    private boolean animatingHammer = false;
    /**
     * First lightning stage: filled cells of the chosen band, drawn with a frame only. While
     * non-empty, touches and boosters are blocked.
     */
    private Set<GameCell> flashDarkCells = new HashSet<>();
    /**
     * Second lightning stage: filled and empty cells of the band, drawn with frame and lightning;
     * removeFlashLines removes the filled ones among them.
     */
    private Set<GameCell> flashLightningCells = new HashSet<>();
    private Bitmap lightningBitmap, lightningFrameBitmap;
    /**
     * Recomputed on each onDraw: false while any cell list is in animatedCellsSet, which makes
     * onTouchEvent ignore input.
     */
    private boolean playable = true;
    private boolean gameOver = false;

    /**
     * Cell states. Tutorial data uses the same numbers, so a tutorialField value of 2 starts that
     * cell filled.
     */
    public static final int CELL_STATE_EMPTY = 0;
    public static final int CELL_STATE_PREVIEW = 1;
    public static final int CELL_STATE_FILL = 2;

    public BlockJewelsGameView(Context context) {
        super(context);
        init();
    }

    public BlockJewelsGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BlockJewelsGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Loads every bitmap and creates both paints once per view; the board itself stays unset until
     * setLevelJson.
     */
    private void init() {
        // Printing the seed lets this view's random sequence (jewel picks, fly-off directions) be
        // replayed, since Random with the same seed repeats its values.
        long seed = System.currentTimeMillis();
        System.err.println("seed = " + seed);
        random = new Random(seed);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(getContext().getResources().getDimension(R.dimen.stroke));

        eraser = new Paint();
        eraser.setColor(0xFFFFFFFF);
        eraser.setAntiAlias(true);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        figuresBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.board_for_figures);
        emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.place_for_diamond);
        filledBitmaps = new ArrayList<>();
        filledBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.blue));
        filledBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.green));
        filledBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.green_blue));
        filledBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.purple));
        filledBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.red));
        filledBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.yellow));

        drawFigureRect = new RectF();

        lightningBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lightning);
        lightningFrameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gold_frame);
    }

    /**
     * Sizes the grid arrays for the level, loads tutorial data when asked, and starts a fresh
     * board. Tutorial data must be set before restart, since restart and generateNewFigures both
     * read tutorialField.
     */
    public void setLevelJson(LevelJson levelJson, boolean showTutorial) {
        this.levelJson = levelJson;
        gameField = new GameCell[levelJson.getSize()][levelJson.getSize()];
        gameRects = new RectF[levelJson.getSize()][levelJson.getSize()];
        tutorialField = showTutorial ? BlockJewelsDataManager.getInstance().getTutorialField() : null;
        tutorialStep = showTutorial ? BlockJewelsDataManager.getInstance().getTutorialSteps() : null;
        generateNewFigures();
        restart();
    }

    /**
     * Resets score, steps and game-over state, deals new tray figures and rebuilds every cell as a
     * new GameCell, filled only where the tutorial says so. Zeroing previousWidth and
     * previousHeight forces onDraw to rebuild the layout, which also re-creates the tutorial
     * bitmap and calls showHand.
     */
    public void restart() {
        score = 0;
        steps = 0;
        previousWidth = 0;
        previousHeight = 0;
        gameOver = false;
        generateNewFigures();
        for (int row = 0; row < levelJson.getSize(); row++) {
            for (int column = 0; column < levelJson.getSize(); column++) {
                int state = tutorialField != null && tutorialField[row][column] != 0 ? tutorialField[row][column] : 0;
                gameField[row][column] = new GameCell(state, emptyBitmap);
                if (state == CELL_STATE_FILL) {
                    // Pre-filled tutorial cells get a random jewel from the palette; other cells
                    // keep only the empty-slot bitmap.
                    gameField[row][column].setFilledBitmap(filledBitmaps.get(random.nextInt(filledBitmaps.size())));
                }
            }
        }
        invalidate();
    }

    /**
     * Refills the tray only once all three slots are null, so placing one figure leaves the other
     * two where they are.
     */
    private void generateNewFiguresIfNeeded() {
        boolean isEmpty = true;
        for (Figure f : figures) {
            if (f != null) {
                isEmpty = false;
                break;
            }
        }
        if (isEmpty) {
            generateNewFigures();
        }
    }

    /**
     * Replaces all three figures (level shapes normally, fixed tutorial figures while
     * tutorialField is set), picks a random jewel per slot and slides the tray in from the right.
     */
    private void generateNewFigures() {
        figures = tutorialField == null
                ? BlockJewelsDataManager.getInstance().getFigures(getContext(), FIGURES_COUNT, levelJson.getShapes())
                : BlockJewelsDataManager.getInstance().getTutorialFigures(getContext());
        figureBitmaps.clear();
        for (int i = 0; i < FIGURES_COUNT; i++) {
            figureBitmaps.add(filledBitmaps.get(random.nextInt(filledBitmaps.size())));
        }
        // Runs figureAnimationPosition from 1 to 0 over 500 ms; onDraw shifts each tray figure
        // right by width times this value, so in a view 1000 px wide they start 1000 px to the
        // right. Touches are ignored until it reaches 0.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f).setDuration(500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                figureAnimationPosition = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ignores input until layout and level exist, while cells are animating and after game
        // over; returning true still consumes the event.
        if (figures == null || rectFigures == null || levelJson == null || !playable || gameOver) {
            return true;
        }
        if (figureAnimationPosition != 0f) {
            return true;
        }
        if (!flashDarkCells.isEmpty() || !flashLightningCells.isEmpty()) {
            return true;
        }
        // Hammer mode takes over ACTION_DOWN only: the first filled cell under the finger is hit.
        // Other actions fall through to the drag handling below.
        if (usingHammer && event.getAction() == MotionEvent.ACTION_DOWN) {
            for (int row = 0; row < levelJson.getSize(); row++) {
                for (int column = 0; column < levelJson.getSize(); column++) {
                    RectF rect = gameRects[row][column];
                    if (rect.contains(event.getX(), event.getY())) {
                        GameCell gameCell = gameField[row][column];
                        if (gameCell.getState() == CELL_STATE_FILL) {
                            usingHammer = false;
                            animatingHammer = true;
                            invalidate();
                            if (gameListener != null) {
                                gameListener.animateHammer((int) rect.centerX(), (int) rect.centerY(), (int) rect.width());
                            }
                            // The 650 ms delay lets the listener's hammer animation play before
                            // the cell flies off. animatingHammer stays true until that removal
                            // finishes, which blocks the other boosters.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    removeHammerCell(new AnimationFinishedListener() {
                                        @Override
                                        public void onAnimationFinished() {
                                            animatingHammer = false;
                                        }
                                    }, gameCell);
                                    gameCell.setState(CELL_STATE_EMPTY);
                                }
                            }, 650);
                            return true;
                        }
                    }
                }
            }
            // A tap that hits no filled cell leaves hammer mode on and only asks the listener for
            // a hint.
            if (gameListener != null) {
                gameListener.onHammerHint();
            }
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Picks the first tray slot containing the touch. A slot whose figure is already
                // placed gives a null movingFigure, so that drag previews and places nothing.
                for (int i = 0; i < rectFigures.size(); i++) {
                    RectF rect = rectFigures.get(i);
                    Figure figure = figures.get(i);
                    if (rect.contains(event.getX(), event.getY())) {
                        startX = event.getX();
                        startY = event.getY();
                        movingFigure = figure;
                        deltaX = 0;
                        deltaY = 0;
                        updatePreview(false);
                        invalidate();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Offsets are measured from the touch-down point, not from the previous move, so
                // the figure follows the finger without drift.
                deltaX = event.getX() - startX;
                deltaY = event.getY() - startY;
                updatePreview(false);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Commits the drop if the figure snaps to a legal cell, then clears the drag
                // state. The second call, with movingFigure null, only wipes leftover preview
                // cells. A cancelled drag commits nothing and only clears the drag state.
                updatePreview(true);
            case MotionEvent.ACTION_CANCEL:
                movingFigure = null;
                startX = 0;
                startY = 0;
                deltaX = 0;
                deltaY = 0;
                updatePreview(false);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Size the cached layout was built for; 0 forces a rebuild on the next draw. Also bounds the
     * hammer dimming rect.
     */
    int previousWidth = 0;
    int previousHeight = 0;

    /**
     * Cell lists in flight; each animator adds its list on start and removes it on end or cancel,
     * and onDraw draws every cell of every list each frame.
     */
    Set<List<AnimatedCell>> animatedCellsSet = new HashSet<>();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Builds the layout when the size changes, then paints in this order: tray, hammer
        // dimming, grid cells, lines the drag would complete, dragged figure, flying cells,
        // tutorial overlay. Later layers cover earlier ones.
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        if (width == 0 || height == 0 || levelJson == null) {
            return;
        }

        // The grid is 95% of the view width, and n cells plus n - 1 gaps of PADDING cells fill it.
        // For width 1000 and size 8: 950 / (8 + 7 * 0.05) = 950 / 8.35 ≈ 113.8 px per cell, gap ≈
        // 5.7 px, side offset 25 px, and each tray slot (1000 - 50) / 3 ≈ 316.7 px square.
        final float originalFieldWidth = width * (1 - PADDING);
        final float gameFieldSize =  originalFieldWidth / ((levelJson.getSize() + (levelJson.getSize() - 1) * PADDING));

        final float gap = PADDING * gameFieldSize;
        final float leftFieldOffset = (width - originalFieldWidth) / 2;
        final float originalFigureWidth = (width - 2 * leftFieldOffset) / FIGURES_COUNT;
        // Space left over above the tray is split: half sits above the grid, the rest plus the
        // side offset lies between grid and tray. With height 1800: 1800 - 316.7 - 50 - 950 =
        // 483.3, so the grid top is at about 241.7 px.
        final float originalGameFieldTop = height - originalFigureWidth - 2 * leftFieldOffset - originalFieldWidth;
        final float topFieldOffset = originalGameFieldTop / 2f;
        // Rects are cached and rebuilt only when the canvas size changes or a piece of layout is
        // missing, because touches and previews read them between draws.
        if (previousWidth != width || previousHeight != height
                || gameFieldRect == null || rectFigures == null || movingFiguresBackground == null) {
            previousWidth = width;
            previousHeight = height;
            gameFieldRect = new RectF(leftFieldOffset, topFieldOffset, leftFieldOffset + originalFieldWidth, topFieldOffset + originalFieldWidth);
            for (int row = 0; row < levelJson.getSize(); row++) {
                for (int column = 0; column < levelJson.getSize(); column++) {
                    // Cell (row, column) starts after column cells and column gaps; e.g. column 2
                    // at width 1000, size 8 starts at 25 + 2 * 113.8 + 2 * 5.7 ≈ 264 px.
                    RectF rect = new RectF(
                            leftFieldOffset + column * gameFieldSize + column * gap,
                            topFieldOffset + row * gameFieldSize + row * gap,
                            leftFieldOffset + (column + 1) * gameFieldSize + column * gap,
                            topFieldOffset + (row + 1) * gameFieldSize + row * gap
                    );
                    gameRects[row][column] = rect;
                }
            }

            rectFigures = new ArrayList<>();
            for (int i = 0; i < FIGURES_COUNT; i++) {
                // Slots sit side by side along the bottom, leftFieldOffset above the bottom edge.
                RectF rect = new RectF(leftFieldOffset + i * originalFigureWidth, height - originalFigureWidth - leftFieldOffset,
                        leftFieldOffset + (i + 1) * originalFigureWidth, height - leftFieldOffset);
                rectFigures.add(rect);
            }

            movingFiguresBackground = new RectF(leftFieldOffset, height - leftFieldOffset - originalFigureWidth,
                    width - leftFieldOffset, height - leftFieldOffset);

            // The overlay bitmap matches the grid's size, so all overlay drawing uses
            // grid-relative coordinates.
            if (tutorialStep != null) {
                tutorialBitmap = Bitmap.createBitmap(
                        (int) gameFieldRect.width(), (int) gameFieldRect.height(), Bitmap.Config.ARGB_8888
                );
                tutorialCanvas = new Canvas(tutorialBitmap);
                showHand();
            }
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(figuresBackgroundBitmap, null, movingFiguresBackground, paint);
        // Tray figures go first; the dragged one is skipped here and drawn later above the grid.
        for (int i = 0; i < FIGURES_COUNT; i++) {
            if (movingFigure == null || figures.get(i) != movingFigure) {
                if (figureAnimationPosition != 0) {
                    RectF rect = new RectF(rectFigures.get(i));
                    rect.offset(width * figureAnimationPosition, 0);
                    drawFigure(canvas, rect, figures.get(i), figureBitmaps.get(i));
                } else {
                    drawFigure(canvas, rectFigures.get(i), figures.get(i), figureBitmaps.get(i));
                }
            }
        }
        // The dim layer covers the whole view but is painted before the grid, so the grid cells
        // drawn next stay bright. The color is then reset to opaque because drawBitmap uses the
        // paint's alpha.
        if (usingHammer) {
            paint.setColor(Color.parseColor("#99000000"));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, previousWidth, previousHeight, paint);
            paint.setColor(0xFF000000);
        }
        // Every cell draws its empty-slot bitmap first; its state then adds an outline, a jewel or
        // lightning on top.
        for (int row = 0; row < levelJson.getSize(); row++) {
            for (int column = 0; column < levelJson.getSize(); column++) {
                RectF rect = gameRects[row][column];
                GameCell gameCell = gameField[row][column];
                final Bitmap cellEmpty = gameCell.getEmptyBitmap();
                canvas.drawBitmap(cellEmpty, null, rect, paint);
                // Preview cells show only an outline inset by the stroke width, with a corner
                // radius equal to the gap.
                if (gameCell.getState() == CELL_STATE_PREVIEW) {
                    paint.setColor(filledCellColor);
                    paint.setStyle(Paint.Style.STROKE);
                    drawFigureRect.set(
                            rect.left + paint.getStrokeWidth(), rect.top + paint.getStrokeWidth(),
                            rect.right - paint.getStrokeWidth(), rect.bottom - paint.getStrokeWidth()
                    );
                    canvas.drawRoundRect(drawFigureRect, gap, gap, paint);
                    // The dark stage shows the frame alone; the lightning stage adds the lightning
                    // bitmap over it.
                    if (flashDarkCells.contains(gameCell)) {
                        canvas.drawBitmap(lightningFrameBitmap, null, rect, paint);
                    } else if (flashLightningCells.contains(gameCell)) {
                        canvas.drawBitmap(lightningFrameBitmap, null, rect, paint);
                        canvas.drawBitmap(lightningBitmap, null, rect, paint);
                    }
                } else if (gameCell.getState() == CELL_STATE_FILL) {
                    // Filled jewels are raised by 2.5% of the cell height, about 2.8 px for a
                    // 113.8 px cell.
                    drawFigureRect.set(rect.left, rect.top, rect.right, rect.bottom);
                    drawFigureRect.offset(0, -rect.height() * 0.025f);
                    canvas.drawBitmap(gameCell.getFilledBitmap(), null, drawFigureRect, paint);
                    if (flashDarkCells.contains(gameCell)) {
                        canvas.drawBitmap(lightningFrameBitmap, null, rect, paint);
                    } else if (flashLightningCells.contains(gameCell)) {
                        canvas.drawBitmap(lightningFrameBitmap, null, rect, paint);
                        canvas.drawBitmap(lightningBitmap, null, rect, paint);
                    }
                } else if (flashLightningCells.contains(gameCell)) {
                    // The empty cells of the flashed band show the lightning too.
                    canvas.drawBitmap(lightningFrameBitmap, null, rect, paint);
                    canvas.drawBitmap(lightningBitmap, null, rect, paint);
                }
            }
        }
        paint.setStyle(Paint.Style.FILL);
        // While dragging, getFilledLines counts PREVIEW cells as occupied, so it returns the rows
        // and columns the drop would complete; their filled and preview cells are repainted with
        // the dragged slot's jewel.
        for (int i = 0; i < FIGURES_COUNT; i++) {
            if (movingFigure != null && figures.get(i) == movingFigure) {
                for (Point cell : getFilledLines().getCells()) {
                    final GameCell gameCell = gameField[cell.x][cell.y];
                    if (gameCell.getState() == CELL_STATE_FILL || gameCell.getState() == CELL_STATE_PREVIEW) {
                        RectF rect = gameRects[cell.x][cell.y];
                        drawFigureRect.set(rect.left, rect.top, rect.right, rect.bottom);
                        drawFigureRect.offset(0, -rect.height() * 0.025f);
                        canvas.drawBitmap(figureBitmaps.get(i), null, drawFigureRect, paint);
                    }
                }
                // The dragged figure keeps its tray size, shifted by the drag offset and drawn
                // above the grid.
                RectF rect = new RectF(rectFigures.get(i));
                rect.offset(deltaX, deltaY);
                drawFigure(canvas, rect, movingFigure, figureBitmaps.get(i));

            }
        }
        // playable is derived here, so input unlocks on the first frame after the last animation
        // leaves the set.
        if (animatedCellsSet.isEmpty()) {
            playable = true;
        } else {
            playable = false;
            for (List<AnimatedCell> animated : animatedCellsSet) {
                for (AnimatedCell animatedCell : animated) {
                    RectF rect = gameRects[animatedCell.getX()][animatedCell.getY()];
                    // A cell whose prevX is not -1 slides vertically from row x toward row prevX
                    // as translation goes from 0 to 1; its column stays the same.
                    if (animatedCell.getPrevX() != -1) {
                        final RectF rectTo = gameRects[animatedCell.getPrevX()][animatedCell.getY()];
                        rect = new RectF(rect);
                        final float diffY = rectTo.top - rect.top;
                        float progressY = diffY * animatedCell.getTranslation();
                        rect.offset(0, progressY);
                    } else if (animatedCell.getNextX() != 0 || animatedCell.getNextY() != 0) {
                        // removed cells fly sideways along a parabola
                        rect = new RectF(rect);
                        // Horizontal travel is translation times nextX (plus or minus half the
                        // view width). The vertical offset is 5(t - 0.1732)² - 0.15 times |nextX|:
                        // about 0 at t = 0, most upward (0.15 times |nextX|) near t = 0.17, and
                        // about 3.27 times |nextX| down at t = 1. In a view 1000 px wide the cell
                        // ends 500 px sideways and about 1634 px lower.
                        final float translationX = animatedCell.getTranslation() * animatedCell.getNextX();
                        final float translationY = (5f * (Math.abs(animatedCell.getTranslation()) - 0.1732f)
                                * (Math.abs(animatedCell.getTranslation()) - 0.1732f)) - 0.15f;
                        final float progressY = translationY * Math.abs(animatedCell.getNextX());
                        rect.offset(translationX, progressY);
                    }

                    // Each point is scaled first (preScale), then rotated, then translated, so the
                    // pivot is given in scaled units: the center of the shrunken image. The
                    // translation keeps that shrunken image centered in rect.
                    final Matrix m = new Matrix();
                    m.setRotate(animatedCell.getRotation(),
                            rect.width() / 2 * animatedCell.getScale(),
                            rect.height() / 2 * animatedCell.getScale());
                    m.postTranslate(
                            rect.left + rect.width() / 2 * (1f - animatedCell.getScale()),
                            rect.top + rect.width() / 2 * (1f - animatedCell.getScale())
                    );
                    // k maps bitmap pixels to cell pixels; e.g. a 200 px bitmap in a 113.8 px cell
                    // gives k ≈ 0.57.
                    float k = rect.width() / animatedCell.getBitmap().getWidth();
                    m.preScale(
                            k * animatedCell.getScale(),
                            k * animatedCell.getScale()
                    );
                    // An optional background fills the cell rect unrotated, under the turning
                    // jewel.
                    if (animatedCell.getBitmapBackground() != null) {
                        canvas.drawBitmap(animatedCell.getBitmapBackground(), null, rect, paint);
                    }
                    canvas.drawBitmap(animatedCell.getBitmap(), m, paint);
                }
            }
        }
        // Drawn only when no cells are flying. The overlay is rebuilt every frame: cleared, filled
        // with the overlay color, then holes cut around the cells of the current step.
        if (tutorialStep != null && animatedCellsSet.isEmpty()) {
            tutorialBitmap.eraseColor(0);
            tutorialCanvas.drawColor(overlayColor);
            boolean shouldDrawTips = false;
            for (int row = 0; row < levelJson.getSize(); row++) {
                for (int column = 0; column < levelJson.getSize(); column++) {
                    // Step numbers are one ahead of steps, so before the first drop (steps 0) the
                    // cells marked 1 are revealed.
                    if (tutorialStep[row][column] == steps + 1) {
                        // A negative padding enlarges the rect, here by three gaps on each side,
                        // about 17 px for a 5.7 px gap.
                        final RectF rectF = paddingRect(gameRects[row][column], -gap * 3);
                        // Moves the hole from screen coordinates into the overlay bitmap, whose
                        // origin is the grid's top-left corner.
                        rectF.offset(-gameFieldRect.left, -gameFieldRect.top);
                        tutorialCanvas.drawRoundRect(rectF, gap * 2, gap * 2, eraser);
                        shouldDrawTips = true;
                    }
                }
            }
            // When no cell matches the step the overlay is skipped, leaving the board undimmed.
            if (shouldDrawTips) {
                canvas.drawBitmap(tutorialBitmap, gameFieldRect.left, gameFieldRect.top, null);
            }
        }
    }

    /**
     * Gives the listener the center of the first tray slot and the top-left corner of cell [7][1].
     * It runs from onDraw after layout, since both rects must exist, and needs a grid of at least
     * 8 rows and 2 columns.
     */
    private void showHand() {
        if (gameListener == null) return;
        if (rectFigures != null && tutorialField != null && tutorialStep != null) {
            gameListener.showTutorial(
                    rectFigures.get(0).centerX(),
                    rectFigures.get(0).centerY(),
                    gameRects[7][1].left,
                    gameRects[7][1].top
            );
        }
    }

    /**
     * Returns a copy inset by padding on every side; a negative value enlarges it. The input rect
     * stays unchanged.
     */
    private RectF paddingRect(RectF rect, float padding) {
        final RectF result = new RectF(rect);
        result.top += padding;
        result.bottom -= padding;
        result.left += padding;
        result.right -= padding;
        return result;
    }

    /**
     * Clears every preview cell, then, if a figure is dragged over the grid and fits near the drag
     * position, either marks its cells PREVIEW or, with doMove, fills them and starts line
     * clearing. Called on touch-down, on every move and twice on release.
     */
    private void updatePreview(boolean doMove) {
        for (int row = 0; row < levelJson.getSize(); row++) {
            for (int column = 0; column < levelJson.getSize(); column++) {
                if (gameField[row][column].getState() == CELL_STATE_PREVIEW) {
                    gameField[row][column].setState(CELL_STATE_EMPTY);
                }
            }
        }
        if (movingFigure == null) {
            return;
        }
        float centerX = 0;
        float centerY = 0;
        Bitmap bitmap = null;
        for (int i = 0; i < FIGURES_COUNT; i++) {
            // Slot lookup is by reference, so the figure's index selects its tray rect and jewel
            // bitmap.
            if (figures.get(i) != movingFigure) {
                continue;
            }
            RectF rect = new RectF(rectFigures.get(i));
            rect.offset(deltaX, deltaY);
            // RectF.intersect shrinks rect to its overlap with the grid when they meet, so the
            // snap target is the center of the part over the grid, not of the whole dragged rect.
            // No overlap means no preview and no drop.
            if (!rect.intersect(gameFieldRect)) {
                return;
            }
            centerX = rect.centerX();
            centerY = rect.centerY();
            // Snaps to the legal placement nearest that center; null means the figure fits
            // nowhere, so nothing is previewed or placed.
            final Point point = getNearestCell(movingFigure, centerX, centerY);
            if (point == null) {
                return;
            }
            // From here centerX and centerY are the snapped cell's center, later passed to
            // removeLines and onScoreChanged.
            centerX = gameRects[point.x][point.y].centerX();
            centerY = gameRects[point.x][point.y].centerY();
            final int figureSizeX = movingFigure.getSchema()[0].length;
            final int figureSizeY = movingFigure.getSchema().length;
            // Same centering as getNearestCell, which already checked bounds and emptiness, so
            // these indices stay in range. These local startX and startY are row and column and
            // shadow the drag fields.
            final int startX = point.x - figureSizeY / 2;
            final int startY = point.y - figureSizeX / 2;
            bitmap = figureBitmaps.get(i);
            int score = 0;
            for (int row = 0; row < figureSizeY; row++) {
                for (int column = 0; column < figureSizeX; column++) {
                    if (movingFigure.getSchema()[row][column]) {
                        if (doMove) {
                            // Each placed cell scores one point, e.g. 4 for a four-cell figure.
                            score++;
                            gameField[startX + row][startY + column].setState(CELL_STATE_FILL);
                            gameField[startX + row][startY + column].setFilledBitmap(bitmap);
                        } else {
                            gameField[startX + row][startY + column].setState(CELL_STATE_PREVIEW);
                        }
                    }
                }
            }
            // The slot is nulled before the refill check, so placing the last of the three figures
            // deals a new tray.
            if (doMove) {
                this.score += score;
                figures.set(i, null);
                generateNewFiguresIfNeeded();
            }
            break;
        }
        // Reached on each drop that lands; the early returns above skip it when the figure missed
        // the grid or fit nowhere.
        if (doMove && gameListener != null) {
            gameListener.hideTutorial();
            gameListener.onPut();
        }
        final float finalCenterX = centerX;
        final float finalCenterY = centerY;
        final Bitmap finalBitmap = bitmap;

        // Two clearing passes run in sequence: the first animates the full lines with the placed
        // figure's jewel; when it ends, steps rises and a second pass rescans the board with a
        // null bitmap. After the second ends, the lose check runs and the listener gets the new
        // step count.
        if (doMove) {
            removeLines(finalCenterX, finalCenterY, finalBitmap, new AnimationFinishedListener() {
                @Override
                public void onAnimationFinished() {
                    steps++;
                    removeLines(finalCenterX, finalCenterY, null, new AnimationFinishedListener() {
                        @Override
                        public void onAnimationFinished() {
                            // This method reports a loss only through onLose; gameOver itself is
                            // set by setGameOver.
                            if (isLose()) {
                                if (gameListener != null) {
                                    gameListener.onLose();
                                }
                            } else {
                                // Any drop that does not lose ends the tutorial, so later draws
                                // skip the overlay and later refills deal level figures.
                                tutorialField = null;
                                tutorialStep = null;
                            }
                            if (gameListener != null) {
                                gameListener.onStepsChanged(steps);
                                gameListener.onInvalidate();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Pop-in animation: over 300 ms each cell's scale grows from 0 to 1 while its rotation unwinds
     * from 270 to 0. An empty list calls back at once without an animator.
     */
    private void addCellAnimation(List<AnimatedCell> animatedCells, AnimationFinishedListener finishedListener) {
        if (animatedCells.isEmpty()) {
            finishedListener.onAnimationFinished();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1f).setDuration(300);
        animator.setInterpolator(new LinearInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                for (AnimatedCell animatedCell : animatedCells) {
                    animatedCell.setScale(progress);
                    animatedCell.setRotation(270 * (1 - progress));
                }
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animatedCellsSet.add(animatedCells);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finishAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                finishAnimation();
            }

            private void finishAnimation() {
                animatedCellsSet.remove(animatedCells);
                finishedListener.onAnimationFinished();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();

    }

    /**
     * The game is lost when no remaining tray figure fits anywhere. getNearestCell serves only as
     * a fit test here; the point (0, 0) just decides which fit it keeps.
     */
    private boolean isLose() {
        for (Figure f : figures) {
            if (f != null && getNearestCell(f, 0f, 0f) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empties every cell of the full rows and columns at once, scores them, notifies the listener,
     * then flies the removed cells off over 700 ms and calls finishedListener when done. With no
     * full lines it calls back immediately.
     */
    private void removeLines(float centerX, float centerY, Bitmap bitmap, AnimationFinishedListener finishedListener) {
        FilledLinesResult filledLinesResult = getFilledLines();
        Set<Point> filledLines = filledLinesResult.getCells();
        score += filledLinesResult.getScore();

        List<AnimatedCell> animatedCells = new ArrayList<>();
        for (Point point : filledLines) {
            // A null bitmap takes the jewel of the first cell visited, and that jewel is then used
            // for every cell in this pass.
            if (bitmap == null) {
                bitmap = gameField[point.x][point.y].getFilledBitmap();
            }
            final AnimatedCell animatedCell = new AnimatedCell(
                    gameField[point.x][point.y].getState(), point.x, point.y, bitmap
            );
            // Each cell flies left or right by half the view width, chosen at random; nextY is
            // read by onDraw only in its test for the fly-off branch.
            animatedCell.setNextX(random.nextBoolean() ? (getWidth() / 2) : -(getWidth() / 2));
            animatedCell.setNextY(getHeight());
            animatedCells.add(animatedCell);
            // The grid cell is emptied before the animation runs, so the grid shows an empty slot
            // while the jewel flies away from it.
            gameField[point.x][point.y].setState(CELL_STATE_EMPTY);
        }

        if (filledLinesResult.getLineCount() > 0 && gameListener != null) {
            gameListener.onLineDone();
        }

        // Called even when no line cleared, with a line count of 0 and the running score.
        if (gameListener != null) {
            gameListener.onScoreChanged(score, filledLinesResult.getLineCount(), centerX, centerY);
        }
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f).setDuration(700);
        animator.setInterpolator(new AccelerateInterpolator());

        if (!animatedCells.isEmpty()) {
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (float) animation.getAnimatedValue();
                    for (AnimatedCell animatedCell : animatedCells) {
                        // translation rises from 0 to 1 and rotation from 0 to 270 degrees as the
                        // accelerated value falls from 1 to 0.
                        animatedCell.setTranslation(1 - progress);
                        animatedCell.setRotation(270 * (1 - progress));
                    }
                    invalidate();
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animatedCellsSet.add(animatedCells);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animatedCellsSet.remove(animatedCells);
                    finishedListener.onAnimationFinished();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animatedCellsSet.remove(animatedCells);
                    finishedListener.onAnimationFinished();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }

        // With nothing to animate the animator is never started, so the callback is made directly
        // to keep the chain in updatePreview going.
        if (animatedCells.isEmpty()) {
            finishedListener.onAnimationFinished();
        }
    }

    /**
     * Finds full rows and columns and scores them. Any non-EMPTY cell counts, previews included,
     * which onDraw relies on to highlight lines a drag would complete.
     */
    private FilledLinesResult getFilledLines() {
        List<Integer> filledHorLines = new ArrayList<>();
        List<Integer> filledVertLines = new ArrayList<>();

        for (int row = 0; row < levelJson.getSize(); row++) {
            boolean filled = true;
            for (int column = 0; column < levelJson.getSize(); column++) {
                if (gameField[row][column].getState() == CELL_STATE_EMPTY) {
                    filled = false;
                    break;
                }
            }
            if (filled) {
                filledHorLines.add(row);
            }
        }
        for (int column = 0; column < levelJson.getSize(); column++) {
            boolean filled = true;
            for (int row = 0; row < levelJson.getSize(); row++) {
                if (gameField[row][column].getState() == CELL_STATE_EMPTY) {
                    filled = false;
                    break;
                }
            }
            if (filled) {
                filledVertLines.add(column);
            }
        }
        int lineCount = filledHorLines.size() + filledVertLines.size();

        // Cells where a full row and a full column cross appear once, since Point equality
        // compares x and y.
        Set<Point> linePoints = new HashSet<>();
        for (int row : filledHorLines) {
            for (int column = 0; column < levelJson.getSize(); column++) {
                linePoints.add(new Point(row, column));
            }
        }
        for (int column : filledVertLines) {
            for (int row = 0; row < levelJson.getSize(); row++) {
                linePoints.add(new Point(row, column));
            }
        }
        final int count = filledHorLines.size() + filledVertLines.size();
        double koef = 1;
        for (int l = 2; l <= count; l++) {
            koef += 0.5;
        }
        int lineScore = (int) Math.round(count * 1000 * koef);
        return new FilledLinesResult(lineCount, lineScore, linePoints);
    }

    /**
     * Returns the grid cell (x = row, y = column) nearest to (x, y) on which the figure, centered
     * there, lies fully inside the grid over EMPTY cells only; null if there is none. Ties keep
     * the first cell in row-major order.
     */
    private Point getNearestCell(Figure figure, float x, float y) {
        Point point = null;
        double minDistance = Double.MAX_VALUE;
        final int figureSizeX = figure.getSchema()[0].length;
        final int figureSizeY = figure.getSchema().length;
        for (int row = 0; row < levelJson.getSize(); row++) {
            for (int column = 0; column < levelJson.getSize(); column++) {
                RectF rect = gameRects[row][column];
                float centerX = rect.centerX();
                float centerY = rect.centerY();
                final double distance = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
                // Only cells closer than the best so far are tested for fit, so once a near fit is
                // found, farther cells cost just a distance check.
                if (distance < minDistance) {
                    boolean available = true;
                    // The figure's middle cell sits on (row, column): its rows start at
                    // row - rows/2 and its columns at column - cols/2. A 3x3 figure at (4,4) covers
                    // rows and columns 3 to 5; a 2x2 one covers 3 to 4. Throughout, x is the row
                    // and y the column.
                    final int startX = row - figureSizeY / 2;
                    final int startY = column - figureSizeX / 2;
                    // Bounds checks: a 3-wide figure at column 0 would start at column -1 and is
                    // skipped; at column 7 on a size-8 grid it would end at column 8 and is
                    // skipped too.
                    if (startX + figureSizeY - 1 >= levelJson.getSize()) {
                        continue;
                    }
                    if (startY + figureSizeX - 1 >= levelJson.getSize()) {
                        continue;
                    }
                    if (startX < 0 || startY < 0) {
                        continue;
                    }
                    for (int i = 0; i < figureSizeY; i++) {
                        for (int j = 0; j < figureSizeX; j++) {
                            // Only true schema cells must land on EMPTY cells; blank parts of the
                            // figure may cover anything.
                            if (figure.getSchema()[i][j] && gameField[startX + i][startY + j].getState() != CELL_STATE_EMPTY) {
                                available = false;
                            }
                        }
                    }
                    if (available) {
                        minDistance = distance;
                        point = new Point(row, column);
                    }
                }
            }
        }
        return point;
    }

    /**
     * Draws a figure centered in rect with cells sized from the rect, independent of grid cell
     * size; a null figure (a placed slot) draws nothing.
     */
    private void drawFigure(Canvas canvas, RectF rect, Figure figure, Bitmap bitmap) {
        if (figure == null) {
            return;
        }
        final float originalFigureWidth = Math.min(rect.width(), rect.height());
        final int figureSizeX = figure.getSchema()[0].length;
        final int figureSizeY = figure.getSchema().length;
        // Cell size is the rect's shorter side divided by 5.3, gap 5% of that. For a 316.7 px
        // slot: cells ≈ 59.8 px, gap ≈ 3 px.
        final float fieldSizeX = originalFigureWidth / 5.3f;
        final float fieldSizeY = originalFigureWidth / 5.3f;
        final float gap = PADDING * fieldSizeX;
        // The block spans n cells and n + 1 gaps and is centered by halving the leftover. A 3-wide
        // figure there spans 3 * 59.8 + 4 * 3 ≈ 191.3 px, leaving about 62.7 px on each side.
        float moveFigureX = rect.left + (rect.width() - (figureSizeX * fieldSizeX + gap * (figureSizeX + 1))) / 2;
        float moveFigureY = rect.top + (rect.height() - (figureSizeY * fieldSizeY + gap * (figureSizeY + 1))) / 2;

        for (int row = 0; row < figureSizeY; row++) {
            for (int column = 0; column < figureSizeX; column++) {
                if (figure.getSchema()[row][column]) {
                    drawFigureRect.set(
                            moveFigureX + (column + 1) * gap + column * fieldSizeX,
                            moveFigureY + (row + 1) * gap + row * fieldSizeY,
                            moveFigureX + (column + 1) * gap + (column + 1) * fieldSizeX,
                            moveFigureY + (row + 1) * gap + (row + 1) * fieldSizeY
                    );
                    canvas.drawBitmap(bitmap, null, drawFigureRect, paint);
                }
            }
        }
    }

    /**
     * Refresh booster: returns false while a booster or tray animation runs; otherwise slides the
     * current figures out to the left and deals a new set, which slides in from the right.
     */
    public boolean animateGenerateNewFigures() {
        if (usingHammer || animatingHammer || figureAnimationPosition != 0f) {
            return false;
        }
        if (!flashDarkCells.isEmpty() || !flashLightningCells.isEmpty()) {
            return false;
        }
        if (gameListener != null) {
            gameListener.animateRefresh(new RectF(movingFiguresBackground));
        }
        // 0 to -1 moves the tray left by up to one view width; the end or cancel callback then
        // deals new figures, whose own animator restarts the position from 1.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, -1f).setDuration(500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                figureAnimationPosition = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                generateNewFigures();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                generateNewFigures();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
        return true;
    }

    /**
     * Only FILL counts; previews alone leave the field empty as far as the boosters are concerned.
     */
    private boolean isFieldEmpty() {
        for (int row = 0; row < levelJson.getSize(); row++) {
            for (int column = 0; column < levelJson.getSize(); column++) {
                if (gameField[row][column].getState() == CELL_STATE_FILL) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Finds the target cell by reference, empties it and flies its jewel off over 700 ms like a
     * cleared line, with no scoring or line check. If the cell is not on the grid it calls back at
     * once.
     */
    private void removeHammerCell(AnimationFinishedListener finishedListener, GameCell targetGameCell) {
        List<AnimatedCell> animatedCells = new ArrayList<>();
        for (int row = 0; row < levelJson.getSize(); row++) {
            for (int column = 0; column < levelJson.getSize(); column++) {
                final GameCell gameCell = gameField[row][column];
                if (targetGameCell != gameCell) {
                    continue;
                }
                final AnimatedCell animatedCell = new AnimatedCell(
                        gameCell.getState(), row, column, gameCell.getFilledBitmap()
                );
                animatedCell.setNextX(random.nextBoolean() ? (getWidth() / 2) : -(getWidth() / 2));
                animatedCell.setNextY(getHeight());
                animatedCells.add(animatedCell);
                gameCell.setState(CELL_STATE_EMPTY);
            }
        }
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f).setDuration(700);
        animator.setInterpolator(new AccelerateInterpolator());

        if (!animatedCells.isEmpty()) {
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (float) animation.getAnimatedValue();
                    for (AnimatedCell animatedCell : animatedCells) {
                        animatedCell.setTranslation(1 - progress);
                        animatedCell.setRotation(270 * (1 - progress));
                    }
                    invalidate();
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animatedCellsSet.add(animatedCells);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animatedCellsSet.remove(animatedCells);
                    finishedListener.onAnimationFinished();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animatedCellsSet.remove(animatedCells);
                    finishedListener.onAnimationFinished();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }

        if (animatedCells.isEmpty()) {
            finishedListener.onAnimationFinished();
        }
    }

    /**
     * While true, onTouchEvent ignores all input; onContinue clears it again.
     */
    public void setGameOver(final boolean gameOver) {
        this.gameOver = gameOver;
    }

    public void setGameListener(GameListener gameListener) {
        this.gameListener = gameListener;
    }

    /**
     * Arms hammer mode when nothing else is running and some cell is filled; the next ACTION_DOWN
     * on a filled cell removes it. Returns false when refused.
     */
    public boolean callAnimateHammer() {
        if (usingHammer || animatingHammer || figureAnimationPosition != 0f) {
            return false;
        }
        if (!flashDarkCells.isEmpty() || !flashLightningCells.isEmpty()) {
            return false;
        }
        if (isFieldEmpty()) {
            return false;
        }
        usingHammer = true;
        invalidate();
        return true;
    }

    /**
     * Lightning booster: picks the band of three consecutive rows with the most filled cells,
     * frames its jewels, after 400 ms switches the whole band to lightning, and after another 400
     * ms removes the band's filled cells and adds a fixed bonus. Returns false when busy or when
     * nothing is filled. Needs a grid of at least three rows.
     */
    public boolean callAnimateFlash() {
        if (usingHammer || animatingHammer || figureAnimationPosition != 0f) {
            return false;
        }
        if (!flashDarkCells.isEmpty() || !flashLightningCells.isEmpty()) {
            return false;
        }
        if (isFieldEmpty()) {
            return false;
        }
        final int lineWidth = 3;
        // Filled cells per row, e.g. [0, 2, 5, 1, 4] on a size-5 grid.
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < levelJson.getSize(); i++) {
            int count = 0;
            for (int j = 0; j < levelJson.getSize(); j++) {
                if (gameField[i][j].getState() == CELL_STATE_FILL) {
                    count++;
                }
            }
            counts.add(count);
        }
        List<Integer> maxCountRange = new ArrayList<>();
        // Sums of each three-row window: for the counts above, [7, 8, 10].
        for (int i = 0; i < counts.size() - lineWidth + 1; i++) {
            maxCountRange.add(counts.get(i) + counts.get(i + 1) + counts.get(i + 2));
        }
        int maxLineIndex = -1;
        int max = -1;
        for (int i = 0; i < maxCountRange.size(); i++) {
            // Strict greater-than keeps the earliest window on ties; with [7, 8, 10] rows 2 to 4
            // are chosen.
            if (maxCountRange.get(i) > max) {
                max = maxCountRange.get(i);
                maxLineIndex = i;
            }
        }
        for (int i = maxLineIndex; i <= maxLineIndex + lineWidth - 1; i++) {
            for (int j = 0; j < levelJson.getSize(); j++) {
                if (gameField[i][j].getState() == CELL_STATE_FILL) {
                    flashDarkCells.add(gameField[i][j]);
                }
            }
        }
        if (flashDarkCells.isEmpty()) {
            return false;
        }
        final int finalMaxLineIndex = maxLineIndex;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                flashDarkCells.clear();
                flashLightningCells.clear();
                for (int i = finalMaxLineIndex; i <= finalMaxLineIndex + lineWidth - 1; i++) {
                    for (int j = 0; j < levelJson.getSize(); j++) {
                        // Preview cells are left out, so only the band's filled and empty cells
                        // show lightning.
                        if (gameField[i][j].getState() == CELL_STATE_FILL || gameField[i][j].getState() == CELL_STATE_EMPTY) {
                            flashLightningCells.add(gameField[i][j]);
                        }
                    }
                }
                invalidate();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // removeFlashLines reads flashLightningCells to pick its cells, so it must
                        // run before that set is cleared below.
                        removeFlashLines(new AnimationFinishedListener() {
                            @Override
                            public void onAnimationFinished() {

                            }
                        });
                        flashLightningCells.clear();
                        invalidate();
                        // The bonus does not depend on how many cells were removed: koef = 1 + 0.5
                        // * 2 = 2 and 10 * 3 = 30 points, so 60 are added.
                        double koef = 1;
                        for (int l = 2; l <= lineWidth; l++) {
                            koef += 0.5;
                        }
                        final int scorePoints = 10 * lineWidth;
                        score += (int) Math.round(scorePoints * koef);
                        if (gameListener != null) {
                            // The score is reported at the band's middle row and middle column
                            // (size / 2, e.g. column 4 on a size-8 grid).
                            gameListener.onScoreChanged(
                                    score,
                                    lineWidth,
                                    gameRects[finalMaxLineIndex + 1][levelJson.getSize() / 2].centerX(),
                                    gameRects[finalMaxLineIndex + 1][levelJson.getSize() / 2].centerY()
                            );
                            // Passes the band's pixel height, from the top of its first row to the
                            // bottom of its last, and its top edge.
                            gameListener.animateFlash(
                                    (int) (gameRects[finalMaxLineIndex + lineWidth - 1][0].bottom - gameRects[finalMaxLineIndex][0].top),
                                    (int) gameRects[finalMaxLineIndex][0].top);
                        }
                    }
                }, 400);
            }
        }, 400);
        invalidate();
        return true;
    }

    /**
     * Flies off and empties every filled cell in flashLightningCells over 700 ms; calls back at
     * once when none is filled.
     */
    private void removeFlashLines(AnimationFinishedListener finishedListener) {
        List<AnimatedCell> animatedCells = new ArrayList<>();
        for (int row = 0; row < levelJson.getSize(); row++) {
            for (int column = 0; column < levelJson.getSize(); column++) {
                final GameCell gameCell = gameField[row][column];
                if (!flashLightningCells.contains(gameCell)) {
                    continue;
                }
                if (gameCell.getState() != CELL_STATE_FILL) {
                    continue;
                }
                final AnimatedCell animatedCell = new AnimatedCell(
                        gameCell.getState(), row, column, gameCell.getFilledBitmap()
                );
                animatedCell.setNextX(random.nextBoolean() ? (getWidth() / 2) : -(getWidth() / 2));
                animatedCell.setNextY(getHeight());
                animatedCells.add(animatedCell);
                gameCell.setState(CELL_STATE_EMPTY);
            }
        }
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f).setDuration(700);
        animator.setInterpolator(new AccelerateInterpolator());

        if (!animatedCells.isEmpty()) {
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (float) animation.getAnimatedValue();
                    for (AnimatedCell animatedCell : animatedCells) {
                        animatedCell.setTranslation(1 - progress);
                        animatedCell.setRotation(270 * (1 - progress));
                    }
                    invalidate();
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animatedCellsSet.add(animatedCells);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animatedCellsSet.remove(animatedCells);
                    finishedListener.onAnimationFinished();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animatedCellsSet.remove(animatedCells);
                    finishedListener.onAnimationFinished();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }

        if (animatedCells.isEmpty()) {
            finishedListener.onAnimationFinished();
        }
    }

    /**
     * Leaves hammer mode and clears the animation flag so boosters and refresh can start again.
     */
    public void cancelHammer() {
        usingHammer = false;
        animatingHammer = false;
        invalidate();
    }

    /**
     * Resumes after game over by clearing gameOver and unlocking input, then, if nothing is busy
     * and some cell is filled, removes the filled cells of the fullest three-row band at once, the
     * same band callAnimateFlash would choose, with no delay, bonus or listener calls.
     */
    public void onContinue() {
        gameOver = false;
        playable = true;
        if (usingHammer || animatingHammer || figureAnimationPosition != 0f) {
            return;
        }
        if (!flashDarkCells.isEmpty() || !flashLightningCells.isEmpty()) {
            return;
        }
        if (isFieldEmpty()) {
            return;
        }
        final int lineWidth = 3;
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < levelJson.getSize(); i++) {
            int count = 0;
            for (int j = 0; j < levelJson.getSize(); j++) {
                if (gameField[i][j].getState() == CELL_STATE_FILL) {
                    count++;
                }
            }
            counts.add(count);
        }
        List<Integer> maxCountRange = new ArrayList<>();
        for (int i = 0; i < counts.size() - lineWidth + 1; i++) {
            maxCountRange.add(counts.get(i) + counts.get(i + 1) + counts.get(i + 2));
        }
        int maxLineIndex = -1;
        int max = -1;
        for (int i = 0; i < maxCountRange.size(); i++) {
            if (maxCountRange.get(i) > max) {
                max = maxCountRange.get(i);
                maxLineIndex = i;
            }
        }
        for (int i = maxLineIndex; i <= maxLineIndex + lineWidth - 1; i++) {
            for (int j = 0; j < levelJson.getSize(); j++) {
                if (gameField[i][j].getState() == CELL_STATE_FILL) {
                    flashDarkCells.add(gameField[i][j]);
                }
            }
        }
        flashDarkCells.clear();
        flashLightningCells.clear();
        for (int i = maxLineIndex; i <= maxLineIndex + lineWidth - 1; i++) {
            for (int j = 0; j < levelJson.getSize(); j++) {
                if (gameField[i][j].getState() == CELL_STATE_FILL || gameField[i][j].getState() == CELL_STATE_EMPTY) {
                    flashLightningCells.add(gameField[i][j]);
                }
            }
        }
        // Removal reads the lightning set built just above, so that set is cleared only after this
        // call.
        removeFlashLines(new AnimationFinishedListener() {
            @Override
            public void onAnimationFinished() {

            }
        });
        flashLightningCells.clear();
        invalidate();
    }
}
