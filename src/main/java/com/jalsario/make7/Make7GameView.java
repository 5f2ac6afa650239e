/*
 * Runs a hexagonal merge puzzle inside one custom view. It lays out 19 board cells whenever the
 * view size changes, deals a one- or two-cell piece below them, and redraws itself every frame by
 * posting another invalidate from onDraw. A tap rotates the piece and a drag moves it. On release,
 * the piece's numbers are written into the nearest free cells and a chain of asynchronous merges
 * runs, each animation handing a callback to the next step, until no group of three or more equal
 * neighbours is left. A merged group becomes one cell one higher, and a cell that reaches 8 clears
 * itself and its neighbours. The isAnimating, isLose and hammer flags shut off touch input while
 * that chain or the hammer animation runs, and scores, merges, the end of the game and tutorial
 * steps are reported through the listener fields.
 */
package com.jalsario.make7;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Board view for the game: a 19-cell hexagonal board, the one- or two-cell piece under it,
 * dragging and rotating that piece, merging, scoring and the "Hammer" eraser mode.
 */
public class Make7GameView extends View {

    /**
     * Number of board rows, and also the cell count of the widest row; the cell width is the view
     * width minus both margins divided by this.
     */
    private static final int HORIZONTAL_ITEMS = 5;
    /**
     * Number of cells in a two-cell piece; the layout also reserves this many cell heights below
     * the board for the piece.
     */
    private static final int BOTTOM_ITEMS = 2;
    /**
     * Highest number that is shown. Cells at or above it draw the seven bitmap, and a cell merged
     * past it explodes in destroyCells.
     */
    private static final int MAX_NUMBER = 7;

    /**
     * One Paint is reused for every draw, so each draw sets its own color, alpha and style first.
     * Text size, stroke width and corner effect follow the cell size and are set in onDraw.
     */
    private Paint paint;
    /**
     * Cell width in pixels, set on each layout pass and 0 before the first one. Neighbour tests
     * use 1.5 × itemSize as their radius.
     */
    private float itemSize;
    private int viewWidth;
    private int viewHeight;
    /**
     * Board cells in row order as built in onDraw; code elsewhere addresses them by fixed index (8
     * to 10 in the tutorial, the centre group in onContinueGame).
     */
    private List<Item> items;
    /**
     * Cells of the current piece: one or two, and empty while a merge chain runs.
     */
    private List<BottomItem> bottomItems;
    /**
     * Board cells the dragged piece would land on. Entry i pairs with bottomItems entry i, and the
     * list is either empty or the same size as bottomItems.
     */
    private List<Item> markedItems;

    /**
     * Touch-down point; it is only used to decide when a drag begins.
     */
    private float startX;
    private float startY;
    /**
     * Last finger position during a drag; each move shifts the piece by the change since this
     * point.
     */
    private float movingX;
    private float movingY;
    private boolean isMoving;

    private Random random;
    private Bitmap rotatingBitmap;
    private RectF rotatingRect;
    /**
     * True while a merge chain or a rotation runs; touches are ignored meanwhile.
     */
    private boolean isAnimating;

    /**
     * Stroke colors indexed by cell number 0 to 8. The last one also tints empty cells swept by an
     * explosion.
     */
    private List<Integer> colors;
    /**
     * Fill colors for numbers 0 to 7. Fills are only looked up below MAX_NUMBER, so eight entries
     * cover every case.
     */
    private List<Integer> innerColors;
    private int selectedCellColor;

    private Bitmap bitmap7;
    /**
     * Short-lived overlay cells drawn above everything during slide, fade and explosion
     * animations; each animation clears this list when it ends.
     */
    private List<MovingItem> movingItems;
    private float textPadding;
    private int textColor1;
    private int textColor2;
    private int textColor3;
    private Make7GameListener make7GameListener;
    /**
     * Running score, changed only in addPoints.
     */
    private int points;
    private AnimationListener animationListener;
    /**
     * Set when no board cell is free after a move. It blocks touches until onContinueGame clears
     * it.
     */
    private boolean isLose;

    /**
     * The tutorial flag set here is first read when the first piece is dealt at layout. The two
     * XML constructors leave it false.
     */
    public Make7GameView(Context context,
                         boolean showTutorial) {
        super(context);
        this.showTutorial = showTutorial;
        init();
    }

    public Make7GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Make7GameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Only creates collections and loads the font, bitmaps and colors. Everything that depends on
     * the cell width waits for onDraw, because the view size is not known yet.
     */
    private void init() {
        random = new Random();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.comfortaa_bold));

        items = new ArrayList<>();
        bottomItems = new ArrayList<>();
        markedItems = new ArrayList<>();
        movingItems = new ArrayList<>();
        rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rotation);
        rotatingRect = new RectF();

        colors = new ArrayList<>();
        colors.add(ContextCompat.getColor(getContext(), R.color.color0_stroke));
        colors.add(ContextCompat.getColor(getContext(), R.color.color1_stroke));
        colors.add(ContextCompat.getColor(getContext(), R.color.color2_stroke));
        colors.add(ContextCompat.getColor(getContext(), R.color.color3_stroke));
        colors.add(ContextCompat.getColor(getContext(), R.color.color4_stroke));
        colors.add(ContextCompat.getColor(getContext(), R.color.color5_stroke));
        colors.add(ContextCompat.getColor(getContext(), R.color.color6_stroke));
        colors.add(ContextCompat.getColor(getContext(), R.color.color7_stroke));
        colors.add(ContextCompat.getColor(getContext(), R.color.color8_stroke));

        innerColors = new ArrayList<>();
        innerColors.add(ContextCompat.getColor(getContext(), R.color.color0_inner));
        innerColors.add(ContextCompat.getColor(getContext(), R.color.color1_inner));
        innerColors.add(ContextCompat.getColor(getContext(), R.color.color2_inner));
        innerColors.add(ContextCompat.getColor(getContext(), R.color.color3_inner));
        innerColors.add(ContextCompat.getColor(getContext(), R.color.color4_inner));
        innerColors.add(ContextCompat.getColor(getContext(), R.color.color5_inner));
        innerColors.add(ContextCompat.getColor(getContext(), R.color.color6_inner));
        innerColors.add(ContextCompat.getColor(getContext(), R.color.color7_inner));

        selectedCellColor = ContextCompat.getColor(getContext(), R.color.selectedCellColor);

        // Half a dp offset for the two shadow copies drawn in drawText.
        textPadding = dpToPx(0.5f);
        textColor1 = ContextCompat.getColor(getContext(), R.color.textColor1);
        textColor2 = ContextCompat.getColor(getContext(), R.color.textColor2);
        textColor3 = ContextCompat.getColor(getContext(), R.color.textColor3);
        bitmap7 = BitmapFactory.decodeResource(getResources(), R.drawable.hexagon_seven);
    }

    /**
     * Builds the layout lazily on the first frame with a size, then draws the hint, the hammer
     * dimming, the board, the piece and the overlays in that order.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no size yet nothing is drawn, but postInvalidate keeps asking for frames until
        // layout provides one.
        if (getWidth() > 0 && getHeight() > 0) {
            // The board is rebuilt only when the size changes. Rebuilding empties every cell and
            // deals a new piece, so a resize loses the board's numbers.
            if (getWidth() != viewWidth || getHeight() != viewHeight) {
                viewWidth = getWidth();
                viewHeight = getHeight();

                items.clear();

                float sizeDp = 8;
                float sizePx = dpToPx(sizeDp);

                // Example: a 1080 px wide view at density 3 has an 8 dp margin of 24 px, so
                // itemSize = (1080 − 48) / 5 = 206.4 px.
                itemSize = (viewWidth - sizePx * 2) / HORIZONTAL_ITEMS;
                paint.setTextSize(itemSize * 0.5f);
                paint.setStrokeWidth(itemSize * 0.07f);
                paint.setPathEffect(new CornerPathEffect(itemSize * 0.03f));

                // The first centre sits half a cell in from the left margin. Vertically it sits
                // below half of the space left after reserving 5 board rows plus 2 piece rows.
                float x = sizePx + itemSize / 2;
                float y = (viewHeight - itemSize * HORIZONTAL_ITEMS - itemSize * BOTTOM_ITEMS) / 2 +
                        itemSize / 2;

                // Odd rows step down-right by 60° and hold one cell fewer, and even rows step back
                // down-left at 120°, so every cell is one width from its neighbours. After the
                // corners are dropped the rows hold 3, 4, 5, 4 and 3 cells, indices 0–2, 3–6,
                // 7–11, 12–15 and 16–18.
                for (int i = 0; i < HORIZONTAL_ITEMS; i++) {
                    int count;
                    if (i > 0) {
                        if (i % 2 == 1) {
                            x += itemSize * Math.cos(Math.toRadians(60));
                            y += itemSize * Math.sin(Math.toRadians(60));
                            count = HORIZONTAL_ITEMS - 1;
                        } else {
                            x += itemSize * Math.cos(Math.toRadians(120));
                            y += itemSize * Math.sin(Math.toRadians(120));
                            count = HORIZONTAL_ITEMS;

                        }
                    } else {
                        count = HORIZONTAL_ITEMS;
                    }

                    for (int j = 0; j < count; j++) {
                        // The four corner cells are left out of the hexagonal board
                        if ((i == 0 && j == 0 ||
                                (i == 0 && j == count - 1) ||
                                (i == HORIZONTAL_ITEMS - 1 && j == 0) ||
                                (i == HORIZONTAL_ITEMS - 1 && j == count - 1))) {
                            continue;
                        }
                        // Each cell starts empty (number 0) with a radius of half a cell.
                        Item item = new Item(
                                x + j * itemSize,
                                y,
                                itemSize * 0.5f,
                                0
                        );
                        items.add(item);
                    }
                }

                // Dealing must follow the layout, since it needs itemSize and the board cells for
                // its availability check.
                generateBottomItems();
            }

            // The rotation hint appears only behind a two-cell piece and makes a full turn every
            // 3000 ms. At 750 ms into the cycle, angle = 2250 / 3000 × 360 = 270°, drawn as −270°.
            if (bottomItems.size() > 1) {
                long currentTimeMillis = System.currentTimeMillis();
                currentTimeMillis %= 3000;
                float angle = ((3000 - currentTimeMillis) / 3000f) * 360;

                canvas.save();
                canvas.rotate(-angle, rotatingRect.centerX(), rotatingRect.centerY());
                canvas.drawBitmap(rotatingBitmap, null, rotatingRect, paint);
                canvas.restore();
            }

            // In hammer mode a translucent black layer covers the background and the rotation
            // hint; the cells are drawn after it, so they stay undimmed.
            if (usingHammer) {
                paint.setColor(Color.parseColor("#99000000"));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
                paint.setColor(Color.BLACK);
            }

            for (Item item : items) {
                drawItem(canvas, item);
            }

            for (BottomItem bottomItem : bottomItems) {
                drawItem(canvas, bottomItem);
            }


            for (MovingItem movingItem : movingItems) {
                drawItem(canvas, movingItem);
            }

            // Posting another invalidate on every frame keeps the hint spinning and lets animator
            // updates, which only change model values, reach the screen.
            postInvalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * Fills the cell (the bitmap for 7 and above, otherwise the inner color of its number),
     * strokes its outline and writes its number.
     */
    private void drawItem(Canvas canvas, Item item) {
        if (item.getNumber() >= MAX_NUMBER) {
            paint.setAlpha(item.getAlpha());
            canvas.drawBitmap(bitmap7, null, item.getRectF(), paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            int innerColor = innerColors.get(item.getNumber());
            paint.setColor(innerColor);
            paint.setAlpha(item.getAlpha());
            canvas.drawPath(item.getPath(), paint);
        }

        // A board cell under the dragged piece takes the stroke color of the piece cell paired
        // with it, as a preview of the drop. This works because markedItems and bottomItems share
        // indices.
        int index = markedItems.indexOf(item);
        if (index > -1) {
            paint.setColor(colors.get(bottomItems.get(index).getNumber()));
        } else {
            paint.setColor(colors.get(item.getNumber()));
        }
        paint.setAlpha(item.getAlpha());
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(item.getPath(), paint);

        // Empty cells show no digit, and neither do fading overlays with alpha below 255, so an
        // old value never covers the new one. Any value above 7 prints as 7.
        if (item.getNumber() != 0 && item.getAlpha() == 255) {
            paint.setStyle(Paint.Style.FILL);
            drawText(canvas, item.getX(), item.getY(), Math.min(item.getNumber(), MAX_NUMBER));
        }
    }

    /**
     * Draws the number three times: one copy half a dp up-left, one half a dp down-right, and the
     * main one on top, giving an embossed edge. The 0.2 × itemSize drop puts the baseline below
     * the centre so the digits look centred.
     */
    private void drawText(Canvas canvas, float x, float y, int number) {
        paint.setColor(textColor1);
        canvas.drawText("" + number, x - textPadding, y - textPadding + itemSize * 0.2f, paint);
        paint.setColor(textColor2);
        canvas.drawText("" + number, x + textPadding, y + textPadding + itemSize * 0.2f, paint);
        paint.setColor(textColor3);
        canvas.drawText("" + number, x, y + itemSize * 0.2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All input is refused during merges or rotation, after a loss and while the hammer plays.
        if (isAnimating || isLose || animatingHammer) {
            return false;
        }

        if (usingHammer) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                for (Item item : items) {
                    // Only a filled cell can be struck. Both flags switch at once, so every later
                    // touch is refused until the delayed erase finishes.
                    if (item.getRectF().contains(event.getX(), event.getY()) && item.getNumber() > 0) {
                        usingHammer = false;
                        animatingHammer = true;
                        invalidate();
                        if (make7GameListener != null) {
                            make7GameListener.animateHammer((int) item.getRectF().centerX(), (int) item.getRectF().centerY(), (int) item.getRectF().width());
                        }
                        // The cell is cleared 650 ms later, after the hammer animation, and the
                        // erase listener gets its rectangle first. No merge or loss check follows
                        // the erase.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (eraseCellListener != null) {
                                    eraseCellListener.onErase(item.getRectF());
                                }
                                item.setNumber(0);
                                animatingHammer = false;
                            }
                        }, 650);
                        return true;
                    }
                }
                // A tap that hits no filled cell keeps hammer mode on and only asks for a hint.
                if (make7GameListener != null) {
                    make7GameListener.onHammerHint();
                }
                return true;
            } else {
                // Moves and releases in hammer mode are consumed without effect.
                return true;
            }
        }

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A drag starts only once the finger is more than 0.2 cell widths from the touch-down
            // point. A shorter gesture counts as a tap and rotates the piece on release.
            if (!isMoving) {
                if ((getDistance(startX, startY, x, y)) > itemSize * 0.2) {
                    isMoving = true;
                    movingX = x;
                    movingY = y;
                }
            }
            if (isMoving) {
                // The piece moves by the change since the last event, so it keeps its offset from
                // the finger rather than jumping to it.
                float deltaX = x - movingX;
                float deltaY = y - movingY;
                for (BottomItem bottomItem : bottomItems) {
                    bottomItem.setCenterXY(bottomItem.getCenterX() + deltaX, bottomItem.getCenterY() + deltaY);
                }
                movingX = x;
                movingY = y;
                // Targets are recomputed on every move so that drawItem can preview the drop.
                updateNearestItems();
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (isMoving) {
                updateNearestItems();
                if (!markedItems.isEmpty()) {
                    // During the tutorial only the scripted cell is accepted; any other target
                    // snaps the piece back and nothing is placed.
                    if (showTutorial) {
                        Item targetItem = items.get(tutorialStep + 8);
                        if (!markedItems.get(0).equals(targetItem)) {
                            // Same rest position that generateBottomItems uses.
                            float margin = (viewHeight - itemSize * HORIZONTAL_ITEMS - itemSize * BOTTOM_ITEMS) / 2;
                            for (BottomItem bottomItem : bottomItems) {
                                bottomItem.setCenterXY(viewWidth / 2f, viewHeight - margin - itemSize);
                            }
                            markedItems.clear();
                            isMoving = false;
                            return true;
                        }
                    }
                    if (make7GameListener != null) {
                        make7GameListener.onPut();
                    }
                    // Steps 0, 1 and 2 target cells 8, 9 and 10, the middle three of the centre
                    // row. The third accepted drop ends the tutorial.
                    if (showTutorial) {
                        if (tutorialStep < 2) {
                            tutorialStep++;
                        } else {
                            if (make7GameListener != null) {
                                make7GameListener.onHideTutorial(true);
                            }
                            showTutorial = false;
                        }
                    }
                    // Relies on markedItems having as many entries as bottomItems, which
                    // updateNearestItems ensures whenever the list is not empty.
                    for (int i = 0; i < bottomItems.size(); i++) {
                        markedItems.get(i).setNumber(bottomItems.get(i).getNumber());
                    }
                    // Input stays blocked until the whole chain calls back. The piece is removed
                    // first, so neither it nor the hint shows while merges run. The next piece is
                    // dealt only once the board has settled, and the loss check then sees the
                    // final board.
                    isAnimating = true;
                    List<Item> selectedItems = new ArrayList<>(markedItems);
                    markedItems.clear();
                    bottomItems.clear();
                    mergeCells(selectedItems, () -> {
                        generateBottomItems();
                        checkLose();
                        isAnimating = false;
                    });
                } else {
                    // A release with no valid target returns the piece to its rest position
                    // unchanged.
                    float margin = (viewHeight - itemSize * HORIZONTAL_ITEMS - itemSize * BOTTOM_ITEMS) / 2;
                    for (BottomItem bottomItem : bottomItems) {
                        bottomItem.setCenterXY(viewWidth / 2f, viewHeight - margin - itemSize);
                    }
                }
                isMoving = false;
            } else {
                // A release without a drag is a tap, which rotates a two-cell piece.
                rotate();
            }
        } else if (action == MotionEvent.ACTION_CANCEL && isMoving) {
            // The system took the gesture, so the piece goes back to its rest position unplaced.
            float margin = (viewHeight - itemSize * HORIZONTAL_ITEMS - itemSize * BOTTOM_ITEMS) / 2;
            for (BottomItem bottomItem : bottomItems) {
                bottomItem.setCenterXY(viewWidth / 2f, viewHeight - margin - itemSize);
            }
            markedItems.clear();
            isMoving = false;
        }
        return true;
    }

    /**
     * Deals the next piece at the rest position below the board and moves the rotation hint's
     * square there. In the tutorial it also hands the listener a guide path from the piece to its
     * target cell.
     */
    private void generateBottomItems() {
        bottomItems.clear();
        float margin = (viewHeight - itemSize * HORIZONTAL_ITEMS - itemSize * BOTTOM_ITEMS) / 2;

        float x = viewWidth * 0.5f;
        float y = viewHeight - margin - itemSize;

        // The hint fills a square 1.8 cells wide around the piece centre.
        rotatingRect.set(
                x - itemSize * 0.9f,
                y - itemSize * 0.9f,
                x + itemSize * 0.9f,
                y + itemSize * 0.9f
        );

        // Tutorial pieces are always a single 1.
        if (showTutorial) {
            BottomItem bottomItem = new BottomItem(
                    viewWidth * 0.5f,
                    y,
                    0,
                    0,
                    itemSize * 0.5f,
                    getNextNumber()
            );
            bottomItems.add(bottomItem);

            if (make7GameListener != null && bottomItems.size() == 1) {
                BottomItem firstItem = bottomItems.get(0);
                Item targetItem = items.get(tutorialStep + 8);
                Path path = new Path();
                path.moveTo(firstItem.getCenterX(), firstItem.getCenterY());
                path.lineTo(targetItem.getX(), targetItem.getY());
                make7GameListener.onShowTutorial(path);
            }
        } else {
            // A single cell is dealt 25% of the time, and always when no two neighbouring empty
            // cells remain, so a dealt two-cell piece always has somewhere to go.
            boolean singleItemChance = random.nextDouble() < 0.25;

            if (singleItemChance || !isAvailablePosition()) {

                BottomItem bottomItem = new BottomItem(
                        viewWidth * 0.5f,
                        y,
                        0,
                        0,
                        itemSize * 0.5f,
                        getNextNumber()
                );
                bottomItems.add(bottomItem);
            } else {
                // The axis is 0°, 60° or 120°, and the second cell sits 180° further round. Each
                // cell gets the shared centre, a radius of half a cell and its own angle.
                float angle = random.nextInt(3) * 60;
                float radius = itemSize * 0.5f;
                for (int i = 0; i < BOTTOM_ITEMS; i++) {
                    BottomItem bottomItem = new BottomItem(
                            x,
                            y,
                            angle + 180f * i,
                            radius,
                            itemSize * 0.5f,
                            getNextNumber()
                    );
                    bottomItems.add(bottomItem);
                }
            }
        }
    }

    /**
     * Returns 1 in the tutorial, otherwise a uniform value from 1 to getMaxNumber() − 1. Example:
     * with a 6 as the highest non-7 cell, nextInt(5) + 1 gives 1 to 5; with nothing above 3 on the
     * board it gives 1 or 2.
     */
    private int getNextNumber() {
        if (showTutorial) {
            return 1;
        }
        int maxNumber = getMaxNumber() - 1;
        return 1 + random.nextInt(maxNumber);
    }

    /**
     * Highest number on the board, but at least 3 and ignoring 7s, so dealt values grow with the
     * board.
     */
    private int getMaxNumber() {
        int max = 3;
        for (Item item : items) {
            if (item.getNumber() != MAX_NUMBER && item.getNumber() > max) {
                max = item.getNumber();
            }
        }
        return max;
    }

    /**
     * The game is lost only when every board cell is filled; this runs after each settled move.
     */
    private void checkLose() {
        for (Item item : items) {
            if (item.getNumber() == 0) {
                return;
            }
        }
        finishGame();
    }

    /**
     * True when some empty cell has an empty neighbour, which means a two-cell piece fits
     * somewhere.
     */
    private boolean isAvailablePosition() {
        for (Item item : items) {
            if (isAvailablePosition(item)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAvailablePosition(Item item) {
        if (item.getNumber() != 0) {
            return false;
        } else {
            for (Item searchItem : items) {
                if (searchItem != item && searchItem.getNumber() == 0) {
                    // Board neighbours are exactly one width apart and the next nearest cells √3 ≈
                    // 1.73 widths, so under 1.5 widths matches direct neighbours only.
                    if (getDistance(item.getX(), item.getY(), searchItem.getX(), searchItem.getY()) < itemSize * 1.5f) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Tries the placed cells in order first. If any of them merged, it sweeps the whole board,
     * reusing this same callback, and repeats until a full sweep changes nothing, so every cascade
     * is resolved before the callback runs.
     */
    private void mergeCells(final List<Item> selectedItems, Callback callback) {
        mergePlacedCells(selectedItems, 0, false, new CallbackResult() {
            @Override
            public void onDone(boolean isChanged) {
                if (isChanged) {
                    mergePlacedCells(items, 0, false, this);
                } else {
                    callback.onDone();
                }
            }
        });
    }

    /**
     * Handles one cell at a time, starting the next only after the previous cell's animations have
     * called back. hasChanges ORs the results, so the final callback knows whether anything
     * merged.
     */
    private void mergePlacedCells(List<Item> selectedItems, int index, boolean hasChanges, CallbackResult callbackResult) {
        if (index >= selectedItems.size()) {
            callbackResult.onDone(hasChanges);
            return;
        }
        Item item = selectedItems.get(index);
        mergeCell(item, new CallbackResult() {
            @Override
            public void onDone(boolean isChanged) {
                mergePlacedCells(selectedItems, index + 1, isChanged || hasChanges, callbackResult);
            }
        });
    }

    /**
     * An empty cell never starts a merge; otherwise a group grows outward from this cell.
     */
    private void mergeCell(Item item, CallbackResult callbackResult) {
        if (item.getNumber() == 0) {
            callbackResult.onDone(false);
            return;
        }
        // A LinkedHashSet keeps the group free of duplicates and in the order found.
        Set<Item> addedItems = new LinkedHashSet<>();
        addedItems.add(item);
        mergeCells(item, addedItems, callbackResult);
    }

    /**
     * Grows the group of connected equal cells. Each pass collects every equal-number neighbour of
     * any member not yet in the group, and the recursion stops when a pass finds none.
     */
    private void mergeCells(Item item, Set<Item> addedItems, CallbackResult callbackResult) {
        Set<Item> nearestItems = new LinkedHashSet<>();
        for (Item addedItem : addedItems) {
            for (Item searchItem : items) {
                if (addedItem.getNumber() == searchItem.getNumber()) {
                    if (getDistance(addedItem.getX(), addedItem.getY(), searchItem.getX(), searchItem.getY()) < itemSize * 1.5f) {
                        if (!addedItems.contains(searchItem)) {
                            nearestItems.add(searchItem);
                        }
                    }
                }
            }
        }
        if (nearestItems.isEmpty()) {
            // Three or more equal cells merge into the starting cell, which keeps its place; a
            // smaller group leaves the board unchanged.
            if (addedItems.size() >= 3) {
                int currentNumber = item.getNumber();
                // Score is size × number × 40 × (size − 2). Three 2s give 3 × 2 × 40 × 1 = 240,
                // and four 2s give 4 × 2 × 40 × 2 = 640.
                addPoints((addedItems.size() * currentNumber * 40) * (addedItems.size() - 2), addedItems.size());
                for (Item itemToRemove : addedItems) {
                    // Every group cell, the starting one included, gets an overlay sliding into
                    // the starting cell and is emptied at once, so the board shows holes during
                    // the slide.
                    MovingItem movingItem = new MovingItem(itemToRemove.getX(), itemToRemove.getY(), item.getX(), item.getY(),
                            itemSize * 0.5f, currentNumber);
                    movingItems.add(0, movingItem);
                    if (animationListener != null) {
                        animationListener.onAnimation(
                                itemToRemove.getRectF(),
                                colors.get(currentNumber),
                                1
                        );
                    }
                    itemToRemove.setNumber(0);
                }

                // Over 200 ms every overlay's state goes linearly from 0 to 1.
                ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f)
                        .setDuration(200);
                animator.addUpdateListener(animation -> {
                    float floatValue = (float) animation.getAnimatedValue();
                    for (MovingItem movingItem : movingItems) {
                        movingItem.setState(floatValue);
                    }
                });
                animator.addListener(new AnimatorEndListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (make7GameListener != null) {
                            make7GameListener.onMerge1();
                        }
                    }

                    @Override
                    protected void onEnd() {
                        movingItems.clear();

                        // Only after the slide does the starting cell get the raised number. The
                        // fade then reveals it, and destroyCells runs in case the number went past
                        // 7.
                        item.setNumber(currentNumber + 1);
                        if (animationListener != null) {
                            animationListener.onAnimation(
                                    item.getRectF(),
                                    colors.get(item.getNumber()),
                                    1.5f
                            );
                        }
                        animateNewNumber(item, () -> destroyCells(item, () -> callbackResult.onDone(true)));
                    }
                });
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
            } else {
                callbackResult.onDone(false);
            }
        } else {
            addedItems.addAll(nearestItems);
            mergeCells(item, addedItems, callbackResult);
        }
    }

    /**
     * Places an overlay holding the previous number on the cell and fades it from 255 to 0 over
     * 200 ms, so the new value shows through. get(0) is this overlay, because the slide emptied
     * the list before it was added.
     */
    private void animateNewNumber(Item item, Callback callback) {
        MovingItem movingItem = new MovingItem(item.getX(), item.getY(), item.getX(), item.getY(),
                itemSize * 0.5f, item.getNumber() - 1);
        movingItems.add(movingItem);

        ValueAnimator animator = ValueAnimator.ofInt(255, 0)
                .setDuration(200);
        animator.addUpdateListener(animation -> {
            int intValue = (int) animation.getAnimatedValue();
            movingItems.get(0).setAlpha(intValue);
        });
        animator.addListener(new AnimatorEndListener() {

            @Override
            protected void onEnd() {
                movingItems.clear();
                callback.onDone();
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    /**
     * Only a value above 7 explodes. The cell and every neighbour are emptied, each gets a fading
     * overlay and is reported to animationListener, and the listener hears onMerge2 when the fade
     * starts.
     */
    private void destroyCells(final Item item, Callback callback) {
        if (item.getNumber() <= MAX_NUMBER) {
            callback.onDone();
            return;
        }
        int num = 0;
        // A local sum, separate from the score field that addPoints updates.
        int points = 0;
        for (Item searchItem : items) {
            if (getDistance(item.getX(), item.getY(), searchItem.getX(), searchItem.getY()) < itemSize * 1.5f) {
                int color;
                // Empty cells are tinted with the last stroke color and neither score nor count.
                if (searchItem.getNumber() == 0) {
                    color = colors.get(colors.size() - 1);
                } else {
                    color = colors.get(searchItem.getNumber());
                    points += (40 * searchItem.getNumber());
                    ++num;
                }
                MovingItem movingItem = new MovingItem(searchItem.getX(), searchItem.getY(), searchItem.getX(), searchItem.getY(),
                        itemSize * 0.5f, searchItem.getNumber());
                movingItems.add(movingItem);
                if (animationListener != null) {
                    animationListener.onAnimation(
                            movingItem.getRectF(),
                            color,
                            1
                    );
                }
                searchItem.setNumber(0);
            }
        }
        // Scores only from three cells on, so an 8 alone or with one neighbour takes no points
        // away. Example: the 8 plus a 3 and a 5 give 40 × 16 = 640, times (3 - 2) = 640.
        if (num > 2) {
            addPoints(points * (num - 2), num);
        }

        // All explosion overlays fade together from 255 to 0 over 200 ms before the chain
        // continues.
        ValueAnimator animator = ValueAnimator.ofInt(255, 0)
                .setDuration(200);
        animator.addUpdateListener(animation -> {
            int intValue = (int) animation.getAnimatedValue();
            for (MovingItem movingItem : movingItems) {
                movingItem.setAlpha(intValue);
            }
        });
        animator.addListener(new AnimatorEndListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (make7GameListener != null) {
                    make7GameListener.onMerge2();
                }
            }

            @Override
            protected void onEnd() {
                movingItems.clear();
                callback.onDone();
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    /**
     * Rebuilds markedItems from the piece's current position. The first cell takes the nearest
     * empty board cell within 1.5 widths anywhere in the view. The second must land on the empty
     * cell at the same offset from that target as between the piece's two halves. If either lookup
     * fails nothing is marked, and a drop then snaps back.
     */
    private void updateNearestItems() {
        markedItems.clear();
        BottomItem firstBottomItem = bottomItems.get(0);
        Item nearestItem1 = getNearestItem(firstBottomItem.getX(), firstBottomItem.getY(), 0, 0, viewWidth, viewHeight);
        if (nearestItem1 == null) {
            return;
        }
        if (bottomItems.size() == 1) {
            markedItems.add(nearestItem1);
        } else {
            BottomItem secondBottomItem = bottomItems.get(1);
            float distX = secondBottomItem.getX() - firstBottomItem.getX();
            float distY = secondBottomItem.getY() - firstBottomItem.getY();
            float expectedX = nearestItem1.getX() + distX;
            float expectedY = nearestItem1.getY() + distY;
            // The one-cell box around the expected point leaves exactly the neighbour on the
            // piece's axis as a candidate.
            Item nearestItem2 = getNearestItem(
                    secondBottomItem.getX(),
                    secondBottomItem.getY(),
                    expectedX - itemSize / 2,
                    expectedY - itemSize / 2,
                    expectedX + itemSize / 2,
                    expectedY + itemSize / 2
            );
            if (nearestItem2 != null) {
                markedItems.add(nearestItem1);
                markedItems.add(nearestItem2);
            }
        }
    }

    /**
     * Counts only empty cells whose centre lies strictly inside the box and closer than 1.5
     * widths. The closest wins, and on a tie the earlier cell in row order is kept.
     */
    private Item getNearestItem(float x, float y, float fromX, float fromY, float toX, float toY) {
        Item nearestItem = null;
        double nearestDistance = itemSize * 1.5f;
        for (Item item : items) {
            if (item.getNumber() == 0 &&
                    item.getX() > fromX && item.getY() > fromY &&
                    item.getX() < toX && item.getY() < toY) {
                double distance = getDistance(item.getX(), item.getY(), x, y);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestItem = item;
                }
            }
        }
        return nearestItem;
    }

    protected double getDistance(float x1, float y1, float x2, float y2) {
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Does nothing for a single cell. It turns the first half from its angle to +60° over 120 ms
     * while the second stays 180° behind, and isAnimating refuses taps until the turn ends.
     */
    private void rotate() {
        if (bottomItems.size() <= 1) {
            return;
        }
        isAnimating = true;
        float angle1 = bottomItems.get(0).getAngle();
        ValueAnimator animator = ValueAnimator.ofFloat(angle1, angle1 + 60f)
                .setDuration(120);
        animator.addUpdateListener(animation -> {
            float floatValue = (float) animation.getAnimatedValue();
            bottomItems.get(0).setAngle(floatValue);
            bottomItems.get(1).setAngle(floatValue + 180f);
        });
        animator.addListener(new AnimatorEndListener() {

            @Override
            protected void onEnd() {
                isAnimating = false;
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        // The listener is told when the turn starts, not when it ends.
        if (make7GameListener != null) {
            make7GameListener.onFigureRotate();
        }
    }

    private float dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Returns the view's own list, not a copy.
     */
    public List<Integer> getColors() {
        return colors;
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    private void finishGame() {
        isLose = true;
        if (make7GameListener != null) {
            make7GameListener.onEndGame();
        }
    }

    /**
     * size is the number of cells that scored, passed on to the listener with the new total.
     */
    private void addPoints(int addedPoints, int size) {
        points += addedPoints;
        if (make7GameListener != null) {
            make7GameListener.onScoreChanged(points, size);
        }
    }

    public void setMake7GameListener(Make7GameListener make7GameListener) {
        this.make7GameListener = make7GameListener;
    }

    /**
     * Count of accepted tutorial drops, 0 to 2; the target cell is items[tutorialStep + 8].
     */
    private int tutorialStep;

    private boolean showTutorial;

    /**
     * Hammer mode, waiting for a tap on a filled cell.
     */
    private boolean usingHammer;

    /**
     * True from the hammer tap until the delayed erase runs; input is refused meanwhile.
     */
    private boolean animatingHammer;

    private EraseCellListener eraseCellListener;

    /**
     * Enters hammer mode and returns true. It returns false without change when no board cell is
     * filled or the hammer is already waiting or playing.
     */
    public boolean callAnimateHammer() {
        boolean isEmpty = true;
        for (Item item : items) {
            if (item.getNumber() > 0) {
                isEmpty = false;
                break;
            }
        }
        if (isEmpty || usingHammer || animatingHammer) {
            return false;
        }
        usingHammer = true;
        invalidate();
        return true;
    }

    public void setEraseCellListener(EraseCellListener eraseCellListener) {
        this.eraseCellListener = eraseCellListener;
    }

    /**
     * Leaves hammer mode and clears the playing flag. An erase already posted still runs and
     * empties its cell.
     */
    public void cancelHammer() {
        usingHammer = false;
        animatingHammer = false;
        invalidate();
    }

    /**
     * Frees the centre cell (index 9) and its six neighbours (4, 5, 8, 10, 13, 14) and clears the
     * loss flag so touches work again. The current piece is kept. The board must already be laid
     * out, since the cells are addressed by index.
     */
    public void onContinueGame() {
        List<Item> toRemove = new ArrayList<>();
        toRemove.add(items.get(4));
        toRemove.add(items.get(5));
        toRemove.add(items.get(8));
        toRemove.add(items.get(9));
        toRemove.add(items.get(10));
        toRemove.add(items.get(13));
        toRemove.add(items.get(14));

        for (Item item : toRemove) {
            item.setNumber(0);
        }

        isLose = false;
    }
}
