/*
 * Runs a slice-matching puzzle on one custom view. Six rings of six slots sit around a centre
 * piece, and tapping a ring drops the centre piece's slices into that ring. onDraw lays out the
 * board whenever the size changes and repaints every frame. onTouchEvent sends taps either to the
 * hammer or to a placement, and the merge animation's end callback scores the move, clears a full
 * ring with its two neighbours and asks CenterRing for the next piece. Drawing, touch handling and
 * animator callbacks share the rings, the turn and point counters and the isAnimating, usingHammer
 * and isLose flags, and results leave through the optional SlicesGameListener and
 * AnimationListener.
 */
package com.jalsario.slices;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class SlicesGameView extends View {
    private Paint paint;
    private Paint dimPaint;
    /**
     * Holds exactly six rings, created in init. onDraw places them in 60-degree steps in list
     * order, so neighbouring indices are neighbouring rings and index 5 sits next to index 0.
     */
    private List<Ring> rings;
    private CenterRing centerRing;
    private NextRing nextRing;
    private int viewWidth;
    private int viewHeight;
    private Bitmap circlePlate;
    private Bitmap centerPlate;
    private Bitmap nextRingPlate;
    /**
     * Counts placed pieces. CenterRing.generateNewItem reads it to decide piece sizes and whether
     * start positions are chosen to fit.
     */
    private int turns;
    private int points;
    /**
     * Set by finishGame and cleared by onContinueGame; while it is true every touch is rejected.
     */
    private boolean isLose;
    private Bitmap hammerBitmap;
    /**
     * While true, the next ACTION_DOWN on a ring with pieces clears that ring, and every other
     * touch is consumed without effect.
     */
    private boolean usingHammer;
    /**
     * Blocks touches from the start of a merge or piece animation until the new centre piece has
     * finished growing in.
     */
    private boolean isAnimating;
    private boolean animatingHammer;
    private boolean showTutorial;
    private AnimationListener animationListener;
    /**
     * Number of single pieces scattered into empty rings once the first centre piece has appeared.
     */
    private int extraCircles;
    private Random random;

    /**
     * Six slice images of one fruit picked at random in init; slot i is always drawn with
     * bitmaps[i % bitmaps.length].
     */
    private Bitmap[] bitmaps;
    private SlicesGameListener slicesGameListener;

    /**
     * Sent to AnimationListener with the rect of every ring that is cleared; init sets it to match
     * the chosen fruit set.
     */
    private Integer animationColor = Color.WHITE;
    private int dimColor = Color.parseColor("#99000000");

    private List<TutorialStep> tutorialSteps = new ArrayList<>();
    /**
     * Index into tutorialSteps, advanced both by CenterRing.generateNewItem and by each accepted
     * tutorial tap.
     */
    private int tutorialStep;

    public SlicesGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlicesGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Only this constructor can turn on the tutorial or extra pieces; the two XML constructors
     * leave both off.
     */
    public SlicesGameView(Context context, boolean showTutorial, int extraCircles) {
        super(context);
        this.showTutorial = showTutorial;
        this.extraCircles = extraCircles;
        init();
    }

    private void init() {
        // One time-seeded Random drives the fruit set, piece sizes, piece positions and the extra
        // pieces.
        random = new Random(System.currentTimeMillis());

        centerPlate = BitmapFactory.decodeResource(getResources(), R.drawable.place_holder_center);
        circlePlate = BitmapFactory.decodeResource(getResources(), R.drawable.ring_plate);
        nextRingPlate = BitmapFactory.decodeResource(getResources(), R.drawable.next_ring_placeholder);
        hammerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slices_hummer);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dimPaint.setStyle(Paint.Style.FILL);
        dimPaint.setColor(dimColor);

        // nextInt(3) returns 0, 1 or 2, so exactly one case runs and bitmaps is always filled.
        int fruitSet = random.nextInt(3);
        switch (fruitSet) {
            case 0:
                bitmaps = new Bitmap[]{
                        BitmapFactory.decodeResource(getResources(), R.drawable.watermelon_1),
                        BitmapFactory.decodeResource(getResources(), R.drawable.watermelon_2),
                        BitmapFactory.decodeResource(getResources(), R.drawable.watermelon_3),
                        BitmapFactory.decodeResource(getResources(), R.drawable.watermelon_4),
                        BitmapFactory.decodeResource(getResources(), R.drawable.watermelon_5),
                        BitmapFactory.decodeResource(getResources(), R.drawable.watermelon_6)
                };
                animationColor = Color.parseColor("#e5392e");
                break;
            case 1:
                bitmaps = new Bitmap[]{
                        BitmapFactory.decodeResource(getResources(), R.drawable.orange_1),
                        BitmapFactory.decodeResource(getResources(), R.drawable.orange_2),
                        BitmapFactory.decodeResource(getResources(), R.drawable.orange_3),
                        BitmapFactory.decodeResource(getResources(), R.drawable.orange_4),
                        BitmapFactory.decodeResource(getResources(), R.drawable.orange_5),
                        BitmapFactory.decodeResource(getResources(), R.drawable.orange_6),
                };
                animationColor = Color.parseColor("#fda008");
                break;
            case 2:
                bitmaps = new Bitmap[]{
                        BitmapFactory.decodeResource(getResources(), R.drawable.kiwi_1),
                        BitmapFactory.decodeResource(getResources(), R.drawable.kiwi_2),
                        BitmapFactory.decodeResource(getResources(), R.drawable.kiwi_3),
                        BitmapFactory.decodeResource(getResources(), R.drawable.kiwi_4),
                        BitmapFactory.decodeResource(getResources(), R.drawable.kiwi_5),
                        BitmapFactory.decodeResource(getResources(), R.drawable.kiwi_6),
                };
                animationColor = Color.parseColor("#afeb1e");
                break;
        }

        // Every ring starts with all slots empty; their rects stay zero-sized until onDraw calls
        // applyValues.
        rings = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            rings.add(new Ring());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the view has no size, so it asks for another frame and skips drawing.
        if (getWidth() <= 0 || getHeight() <= 0) {
            postInvalidate();
            return;
        }

        // viewWidth and viewHeight start at 0, so the first sized frame always builds the board;
        // any later size change rebuilds it and empties the rings through applyValues.
        if (getWidth() != viewWidth || getHeight() != viewHeight) {
            viewWidth = getWidth();
            viewHeight = getHeight();

            // For example, a 1000 x 1600 view gives a 1000-pixel square centred in the view, which
            // a 20-pixel margin on each side shrinks to 960.
            int smallestBorder = Math.min(viewWidth, viewHeight);
            RectF rect = new RectF(viewWidth / 2.0f - smallestBorder / 2.0f, viewHeight / 2.0f - smallestBorder / 2.0f,
                    viewWidth / 2.0f + smallestBorder / 2.0f, viewHeight / 2.0f + smallestBorder / 2.0f);

            float margin = smallestBorder * 0.02f;
            rect.inset(margin, margin);

            // The value called a radius is used as the side length of each ring's square. With a
            // 960-pixel board, each ring is about 342.9 pixels wide and its centre sits 384 pixels
            // from the board centre.
            float smallRadius = rect.width() / 2.8f;
            float bigRadius = rect.width() * 0.4f;
            centerRing = new CenterRing(rect.centerX(), rect.centerY(), smallRadius);
            // The preview ring, half a ring wide, shares the x of the right-hand rings and sits
            // above the top ring position by half a ring width (sin of 270 degrees is -1).
            nextRing = new NextRing((float) (rect.centerX() + bigRadius * Math.cos(Math.toRadians(30))),
                    (float) (rect.centerY() + bigRadius * Math.sin(Math.toRadians(270)) - smallRadius / 2.0f), smallRadius / 2.0f);

            // Screen y grows downward, so 30 degrees is the lower right, 90 degrees is straight
            // below and 270 degrees is straight above.
            int angle = 30;
            for (int i = 0; i < 6; i++) {
                float x = (float) (rect.centerX() + bigRadius * Math.cos(Math.toRadians(angle)));
                float y = (float) (rect.centerY() + bigRadius * Math.sin(Math.toRadians(angle)));
                rings.get(i).applyValues(x, y, smallRadius);
                angle += 60;
            }

            // Every step targets ring 0. Three slices at slot 0 fill slots 0 to 2, two at slot 4
            // fill slots 4 and 5, and one at slot 3 completes the ring so it clears, leaving a
            // final single slice at slot 1.
            if (showTutorial) {
                tutorialSteps.add(new TutorialStep(rings.get(0), 3, 0));
                tutorialSteps.add(new TutorialStep(rings.get(0), 2, 4));
                tutorialSteps.add(new TutorialStep(rings.get(0), 1, 3));
                tutorialSteps.add(new TutorialStep(rings.get(0), 1, 1));
            }

            // Touches stay blocked until the first centre piece has grown in.
            isAnimating = true;
            centerRing.generateNewItem(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isAnimating = false;
                    if (showTutorial) {
                        showTutorialHand();
                    }
                    if (extraCircles > 0) {
                        // Only empty rings receive an extra piece; otherwise another ring is picked.
                        for (int i = 0; i < extraCircles; i++) {
                            Ring ring = rings.get(random.nextInt(rings.size()));
                            if (ring.getFullPieces() == 0) {
                                // The Item is used only for its random slot; with one piece the
                                // loop marks just that slot as filled.
                                Item item = new Item(1, random.nextInt(6), new RectF());
                                for (int index = item.position; index < item.position + item.pieces; index++) {
                                    ring.slots[index % ring.slots.length] = false;
                                }
                            } else {
                                // Repeats this round so that a ring which already has pieces does
                                // not count toward extraCircles.
                                i--;
                            }
                        }
                    }
                }
            });
        }
        // Rings are drawn first, then the centre piece, so a piece moving into a ring is painted
        // over it.
        for (Ring ring : rings) {
            ring.drawOn(canvas);
        }
        centerRing.drawOn(canvas);
        nextRing.drawOn(canvas);

        // Hammer mode darkens the whole frame, then repaints only the rings that have pieces so
        // they stand out as targets.
        if (usingHammer) {
            canvas.drawColor(dimColor);
            for (Ring ring : rings) {
                if (ring.getFullPieces() > 0) {
                    ring.drawOn(canvas);
                }
            }
        }
        // Asks for another frame every time, which is what makes changes to animated rects show
        // up.
        postInvalidate();
    }

    /**
     * Builds a short downward stroke from the top edge of the step's ring to a quarter of its
     * height above the centre, and passes it to the listener to show.
     */
    private void showTutorialHand() {
        if (tutorialSteps != null) {
            TutorialStep tutorialStep = tutorialSteps.get(this.tutorialStep);
            Path path = new Path();
            path.moveTo(tutorialStep.ring.rect.centerX(), tutorialStep.ring.rect.centerY() - tutorialStep.ring.rect.height() / 2.0f);
            path.lineTo(tutorialStep.ring.rect.centerX(), tutorialStep.ring.rect.centerY() - tutorialStep.ring.rect.height() / 4.0f);
            if (slicesGameListener != null) {
                slicesGameListener.onShowTutorial(path);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While any of these flags is set, the touch is left unhandled.
        if (isAnimating || isLose || animatingHammer) {
            return false;
        }
        // In hammer mode, only a press on a ring that has pieces does anything; the first ring
        // whose rect contains the point is used.
        if (usingHammer && event.getAction() == MotionEvent.ACTION_DOWN) {
            for (Ring ring : rings) {
                if (ring.getFullPieces() > 0 && ring.rect.contains(event.getX(), event.getY())) {
                    animatingHammer = true;
                    isAnimating = true;
                    if (slicesGameListener != null) {
                        slicesGameListener.animateHammer((int) ring.rect.centerX(), (int) ring.rect.centerY(),
                                (int) ring.rect.width() / 2);
                    }
                    // The 650 ms delay lets the listener's hammer animation play before the ring
                    // is cleared; the flags are reset in the same callback, so touches stay
                    // blocked until then.
                    postDelayed(() -> {
                        if (animationListener != null) {
                            animationListener.onAnimation(ring.rect, animationColor);
                        }
                        usingHammer = false;
                        animatingHammer = false;
                        isAnimating = false;
                        ring.clear();
                    }, 650);
                    return true;
                }
            }
            // A press that misses every ring with pieces gives a hint and leaves hammer mode on.
            if (slicesGameListener != null) {
                slicesGameListener.onHammerHint();
            }
            return true;
        } else if (usingHammer) {
            return true;
        }

        // Only a press starts a placement, aimed at the first ring whose rect contains the touch
        // point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Ring touchedRing = null;
            for (Ring ring : rings) {
                if (ring.rect.contains(event.getX(), event.getY())) {
                    touchedRing = ring;
                    break;
                }
            }
            // Taps that miss every ring, or land where the centre piece does not fit, do nothing
            // but still report the event as handled.
            if (touchedRing != null && touchedRing.canMerge(centerRing.item)) {
                if (showTutorial) {
                    // During the tutorial, any ring other than the current step's ring is refused.
                    if (touchedRing != tutorialSteps.get(tutorialStep).ring) {
                        return false;
                    }
                }
                // Set before the merge starts and cleared only in the callback of the next
                // generateNewItem.
                isAnimating = true;
                if (slicesGameListener != null) {
                    slicesGameListener.onPut();
                }
                if (showTutorial) {
                    if (slicesGameListener != null) {
                        // The pre-increment passes true once the last step has been used;
                        // showTutorial is turned off only inside this listener check.
                        slicesGameListener.onHideTutorial(++tutorialStep >= tutorialSteps.size());
                        if (tutorialStep >= tutorialSteps.size()) {
                            showTutorial = false;
                        }
                    }
                }
                Ring finalTouchedRing = touchedRing;
                touchedRing.merge(centerRing, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // merge has already written the slots before calling this listener, so
                        // isFull sees the placed piece.
                        if (finalTouchedRing.isFull()) {
                            Ring leftRing;
                            Ring rightRing;
                            // Neighbours wrap around the circle: index 0 gets rings 5 and 1, and
                            // index 5 gets rings 4 and 0.
                            int ringIndex = rings.indexOf(finalTouchedRing);
                            if (ringIndex == rings.size() - 1) {
                                leftRing = rings.get(ringIndex - 1);
                                rightRing = rings.get(0);
                            } else if (ringIndex == 0) {
                                leftRing = rings.get(rings.size() - 1);
                                rightRing = rings.get(ringIndex + 1);
                            } else {
                                leftRing = rings.get(ringIndex - 1);
                                rightRing = rings.get(ringIndex + 1);
                            }
                            // The full ring always gets the clear effect, and a neighbour gets it
                            // only if it had pieces.
                            if (animationListener != null) {
                                animationListener.onAnimation(finalTouchedRing.rect, animationColor);
                                if (leftRing.getFullPieces() != 0) {
                                    animationListener.onAnimation(leftRing.rect, animationColor);
                                }
                                if (rightRing.getFullPieces() != 0) {
                                    animationListener.onAnimation(rightRing.rect, animationColor);
                                }
                            }
                            if (slicesGameListener != null) {
                                slicesGameListener.onMerge();
                            }
                            // Neighbour pieces must be counted before the rings are cleared.
                            int neighbourPieces = leftRing.getFullPieces() + rightRing.getFullPieces();
                            finalTouchedRing.clear();
                            leftRing.clear();
                            rightRing.clear();
                            // For example, if the left neighbour held 2 pieces and the right held
                            // none, the score is 500 * (6 + 2) = 4000.
                            addPoints(500 * (6 + neighbourPieces), true);
                        } else {
                            // centerRing.item is still the piece just placed, because
                            // generateNewItem runs afterwards; a two-piece placement scores 1000.
                            addPoints(500 * centerRing.item.pieces, false);
                        }
                        // The turn count rises before the next piece is generated, so the new
                        // count already affects its size.
                        turns++;
                        generateNewItem();
                    }
                });
            }
            return true;
        }
        return true;
    }

    /**
     * After the new centre piece has grown in, touches are unblocked, the tutorial hint is
     * refreshed and the board is checked for a loss.
     */
    private void generateNewItem() {
        centerRing.generateNewItem(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isAnimating = false;
                if (showTutorial) {
                    showTutorialHand();
                }
                if (isGameEnd()) {
                    finishGame();
                }
            }
        });
    }

    /**
     * Returns true when the current centre piece fits into no ring's empty slots.
     */
    private boolean isGameEnd() {

        Item item = centerRing.item;
        for (Ring ring : rings) {
            if (ring.canMerge(item)) {
                return false;
            }
        }
        return true;
    }

    private void finishGame() {
        isLose = true;
        if (slicesGameListener != null) {
            slicesGameListener.onEndGame();
        }
    }

    /**
     * Adds the points to the running total and reports the new total and whether rings were
     * cleared.
     */
    private void addPoints(int points, boolean lineRemoved) {
        this.points += points;
        if (slicesGameListener != null) {
            slicesGameListener.onScoreChanged(this.points, lineRemoved);
        }
    }

    public void setSlicesGameListener(SlicesGameListener slicesGameListener) {
        this.slicesGameListener = slicesGameListener;
    }

    /**
     * Enters hammer mode and returns true only if it is not already active and at least one ring
     * has pieces; otherwise nothing changes and it returns false.
     */
    public boolean callAnimateHammer() {
        boolean noFull = true;
        for (Ring ring : rings) {
            if (ring.getFullPieces() > 0) {
                noFull = false;
                break;
            }
        }
        if (!usingHammer && !animatingHammer && !noFull) {
            usingHammer = true;
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Leaves hammer mode without changing isAnimating, so a hammer strike already posted still
     * clears its ring.
     */
    public void cancelHammer() {
        usingHammer = false;
        animatingHammer = false;
        invalidate();
    }

    /**
     * Lets play go on after a loss by clearing the ring with the most pieces; the strict
     * comparison keeps the first of equal rings, so with counts 4, 5, 5 the first ring holding 5
     * is cleared.
     */
    public void onContinueGame() {
        isLose = false;
        Ring fullestRing = null;
        for (Ring ring : rings) {
            if (fullestRing == null || fullestRing.getFullPieces() < ring.getFullPieces()) {
                fullestRing = ring;
            }
        }
        if (fullestRing != null) {
            if (animationListener != null) {
                animationListener.onAnimation(fullestRing.rect, animationColor);
            }
            fullestRing.clear();
        }
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    /**
     * Returns one (ring, start slot) pair for each place where a piece of the given size would
     * fit, wrapping past slot 5. Sizes other than 1 to 3 give an empty list. Because each ring
     * adds its own pairs, a start slot that fits in several rings is more likely to be picked.
     */
    private List<android.util.Pair<Ring, Integer>> getEmptySlots(int pieces) {
        List<android.util.Pair<Ring, Integer>> pairs = new ArrayList<>();
        for (Ring ring : rings) {
            for (int i = 0; i < ring.slots.length; i++) {
                if (ring.slots[i]) {
                    if (pieces == 1) {
                        pairs.add(new android.util.Pair<>(ring, i));
                    } else if (pieces == 2) {
                        // The modulo wraps around, so with i = 5 a two-slice piece needs slots 5
                        // and 0.
                        if (ring.slots[i] && ring.slots[(i + 1) % ring.slots.length]) {
                            pairs.add(new android.util.Pair<>(ring, i));
                        }
                    } else if (pieces == 3) {
                        if (ring.slots[i] && ring.slots[(i + 1) % ring.slots.length] && ring.slots[(i + 2) % ring.slots.length]) {
                            pairs.add(new android.util.Pair<>(ring, i));
                        }
                    }

                }
            }
        }
        return pairs;
    }

    private class Ring {
        private RectF rect;
        private RectF piecesRect;
        /**
         * true marks an empty slot; the index is the slice position and selects the bitmap used to
         * draw it.
         */
        private boolean[] slots = {true, true, true, true, true, true};

        Ring() {
            this.rect = new RectF();
            this.piecesRect = new RectF();
        }

        /**
         * Centres a square of side radius on (x, y), keeps the pieces 4 percent of the width in
         * from each edge, and empties the ring.
         */
        void applyValues(float x, float y, float radius) {
            rect.set(x, y, x + radius, y + radius);
            rect.offset(-radius / 2.0f, -radius / 2.0f);
            piecesRect.set(rect);
            piecesRect.inset(piecesRect.width() * 0.04f, piecesRect.height() * 0.04f);
            clear();
        }

        void drawOn(Canvas canvas) {
            canvas.drawBitmap(circlePlate, null, rect, null);
            // A full ring draws no slices; it is full only between a merge ending and the clear
            // that follows.
            if (!isFull()) {
                for (int i = 0; i < slots.length; i++) {
                    if (!slots[i]) {
                        canvas.drawBitmap(bitmaps[i % bitmaps.length], null, piecesRect, null);
                    }
                }
            }
            if (usingHammer && getFullPieces() > 0) {
                canvas.drawBitmap(hammerBitmap, null, rect, null);
            }
        }

        /**
         * Checks the piece's slots with wrap-around; for example, position 4 with 3 pieces needs
         * slots 4, 5 and 0 empty.
         */
        public boolean canMerge(Item item) {
            boolean canMerge = true;
            for (int i = item.position; i < item.position + item.pieces; i++) {
                if (!slots[i % slots.length]) {
                    canMerge = false;
                    break;
                }
            }
            return canMerge;
        }

        public boolean isFull() {
            for (boolean empty : slots) {
                if (empty) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Moves the centre piece's rect onto this ring over 200 ms, then marks its slots filled
         * and only then calls the given listener.
         */
        public void merge(CenterRing centerRing, Animator.AnimatorListener listener) {
            ValueAnimator animator = ValueAnimator.ofObject(new RectEvaluator(), centerRing.item.rect, this.rect);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(200);
            // The evaluator returns the same shared RectF on every frame, so its values are copied
            // into the item's own rect.
            animator.addUpdateListener(animation -> centerRing.item.rect.set((RectF) animation.getAnimatedValue()));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    for (int i = centerRing.item.position; i < centerRing.item.position + centerRing.item.pieces; i++) {
                        slots[i % slots.length] = false;
                    }
                    listener.onAnimationEnd(animation);
                }
            });
            animator.start();
        }

        public void clear() {
            Arrays.fill(slots, true);
        }

        /**
         * Counts filled slots, from 0 for an empty ring to 6 for a full one.
         */
        public int getFullPieces() {
            int count = 0;
            for (boolean empty : slots) {
                if (!empty) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Holds the piece that is placed next (item) and the one shown in the preview (nextItem); each
     * call shifts the preview piece into the centre.
     */
    private class CenterRing {
        private RectF rect;
        private RectF plateRect;
        private Item item;
        private Item nextItem;

        CenterRing(float x, float y, float radius) {
            this.rect = new RectF();
            this.plateRect = new RectF();

            rect.set(x, y, x + radius, y + radius);
            rect.offset(-radius / 2.0f, -radius / 2.0f);
            // The plate is 1.15 times the piece size, centred on the same point, so it frames the
            // piece.
            plateRect.set(x, y, x + radius * 1.15f, y + radius * 1.15f);
            plateRect.offset(-radius * 1.15f / 2.0f, -radius * 1.15f / 2.0f);
        }

        void drawOn(Canvas canvas) {
            canvas.drawBitmap(centerPlate, null, plateRect, null);
            if (item != null) {
                item.drawOn(canvas);
            }
        }

        /**
         * Chooses a size and start slot for a new preview piece, then either fills the empty queue
         * or moves the preview piece into the centre and animates it growing in.
         */
        public void generateNewItem(Animator.AnimatorListener listener) {
            int pieces, position;
            if (!showTutorial) {
                int randPieces = random.nextInt(100);
                // Integer division makes the threshold step by 5 every 50 turns, capped at 25: 10
                // percent of pieces are multi-slice before turn 50, 15 percent from turn 50, and
                // 35 percent from turn 250.
                if (randPieces >= 90 - Math.min((turns / 50 * 5), 25)) {
                    // Values 91 to 99 make 9 percent of multi-slice pieces three slices wide, and
                    // only before turn 50.
                    if (turns < 50 && random.nextInt(100) > 90) {
                        pieces = 3;
                    } else {
                        pieces = 2;
                    }
                } else {
                    pieces = 1;
                }
                // Before turn 50 the start slot is taken from places that currently fit, and if
                // none fit the piece size is lowered until one does.
                if (turns < 50) {
                    List<android.util.Pair<Ring, Integer>> emptySlots = getEmptySlots(pieces);
                    if (emptySlots.isEmpty()) {
                        for (int i = pieces; i > 0; i--) {
                            emptySlots = getEmptySlots(i);
                            if (!emptySlots.isEmpty()) {
                                pieces = i;
                                break;
                            }
                        }
                    }
                    int size = emptySlots.size();
                    if (size == 0) {
                        // When not even a single slice fits anywhere, the position is random and
                        // the loss check will end the game once this piece reaches the centre.
                        position = random.nextInt(6);
                    } else {
                        // nextInt(size) gives an index from 0 to size - 1 in the list of fitting
                        // start slots.
                        position = emptySlots.get(random.nextInt(size)).second;
                    }
                } else {
                    position = random.nextInt(6);
                }
            } else {
                // In the tutorial, sizes and positions come from the steps. The extra increment on
                // the first call leaves tutorialStep pointing at the preview piece, one step ahead
                // of the centre piece.
                TutorialStep tutorialStep = SlicesGameView.this.tutorialSteps.get(SlicesGameView.this.tutorialStep);
                if (nextItem == null) {
                    SlicesGameView.this.tutorialStep++;
                }
                pieces = tutorialStep.pieces;
                position = tutorialStep.position;
            }

            // The first call only fills the preview and recurses once, so the listener is attached
            // to the grow animation of the first centre piece.
            if (nextItem == null) {
                nextItem = new Item(pieces, position, rect);
                generateNewItem(listener);
            } else {
                item = nextItem;
                nextItem = new Item(pieces, position, rect);
                nextRing.pieces = nextItem.pieces;
                nextRing.position = nextItem.position;

                // Grows the piece from a point to full size around its own centre by animating
                // half its side from 0 to half the centre rect's width.
                ValueAnimator animator = ValueAnimator.ofFloat(0, rect.width() / 2.0f);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.setDuration(200);
                animator.addUpdateListener(animation -> {
                    float dx = (float) animation.getAnimatedValue();
                    item.rect.set(item.rect.centerX() - dx, item.rect.centerY() - dx, item.rect.centerX() + dx, item.rect.centerY() + dx);
                });
                animator.addListener(listener);
                animator.start();
            }
        }

    }

    /**
     * Draws the preview of the upcoming piece; CenterRing copies pieces and position into it
     * whenever the queue shifts.
     */
    private class NextRing {
        private RectF rect;
        private RectF piecesRect;
        private int pieces;
        private int position;

        NextRing(float x, float y, float radius) {
            this.rect = new RectF();
            this.piecesRect = new RectF();

            rect.set(x, y, x + radius, y + radius);
            rect.offset(-radius / 2, -radius / 2);
            piecesRect.set(rect);
            piecesRect.inset(piecesRect.width() * 0.04f, piecesRect.height() * 0.04f);
        }

        void drawOn(Canvas canvas) {
            canvas.drawBitmap(nextRingPlate, null, rect, null);
            // Draws each slot the piece covers, wrapping the index into the six bitmaps.
            for (int i = position; i < position + pieces; i++) {
                canvas.drawBitmap(bitmaps[i % bitmaps.length], null, piecesRect, null);
            }
        }
    }

    /**
     * A piece of 1 to 3 slices starting at a slot index, with its own drawing rect.
     */
    private class Item {
        private RectF rect;
        private int pieces;
        private int position;

        Item(int pieces, int position, RectF rect) {
            this.rect = new RectF();
            this.pieces = pieces;
            this.position = position;
            // The rect is copied so that animating a piece never moves the rect it was created
            // from.
            this.rect.set(rect);
        }

        public void drawOn(Canvas canvas) {
            for (int i = position; i < position + pieces; i++) {
                canvas.drawBitmap(bitmaps[i % bitmaps.length], null, rect, null);
            }
        }
    }

    /**
     * Interpolates each edge linearly. It returns one reused RectF, so callers must copy the value
     * before the next frame.
     */
    private static class RectEvaluator implements TypeEvaluator<RectF> {

        private RectF betweenRect = new RectF();

        @Override
        public RectF evaluate(float fraction, RectF startValue, RectF endValue) {
            betweenRect.bottom = startValue.bottom + (endValue.bottom - startValue.bottom) * fraction;
            betweenRect.top = startValue.top + (endValue.top - startValue.top) * fraction;
            betweenRect.left = startValue.left + (endValue.left - startValue.left) * fraction;
            betweenRect.right = startValue.right + (endValue.right - startValue.right) * fraction;
            return betweenRect;
        }
    }

    /**
     * One scripted tutorial move: the ring to tap and the piece size and start slot to generate.
     */
    private class TutorialStep {
        private Ring ring;
        private int pieces;
        private int position;

        public TutorialStep(Ring ring, int pieces, int position) {
            this.ring = ring;
            this.pieces = pieces;
            this.position = position;
        }
    }
}
