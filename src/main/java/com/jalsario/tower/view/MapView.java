/*
 * Draws a vertically scrolling map of games, with the first game at the bottom and each later one
 * placed higher, alternately right and left of center. Layout waits for the first draw at a
 * nonzero size, which records the view size and calls create() to build the games, rocks, clouds,
 * birds and tutorial hands; scroll requests made before that are queued and posted after create().
 * While the view is attached, a handler loop advances every cloud, bird and game by the elapsed
 * milliseconds and invalidates about every 17 ms. onDraw paints all layers shifted by the shared
 * offsetY, which scroll and fling gestures change within clamps. Taps are hit-tested against the
 * rects from the last draw and passed to the MapClickListener.
 */
package com.jalsario.tower.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.FloatPropertyCompat;

import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.model.Game;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.Prefs;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MapView extends View {

    /**
     * Animation periods in milliseconds: MapGame.update and Bird.update divide the game clock
     * modulo these values to get a phase in [0, 1).
     */
    private static final int HEX_ANIMATION_TIME = 1000;
    private static final int RINGS_ANIMATION_TIME = 1500;
    private static final int BIRD_ANIMATION_TIME = 400;
    private static final int MILL_ANIMATION_TIME = 7000;
    private static final int DROPDOM_ANIMATION_TIME = 2000;
    private static final int DROP_THE_NUMBER_ANIMATION_TIME = 5000;

    /**
     * Turns raw touches into scroll, fling and tap callbacks. The fling field keeps the running
     * fling so a new touch can stop it.
     */
    private GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {

        FlingAnimation fling;

        // Returning true claims the gesture, so onTouchEvent reports the down event as handled and
        // the later moves still reach onScroll and onFling.
        @Override
        public boolean onDown(MotionEvent e) {
            if (fling != null) {
                fling.cancel();
            }
            return true;
        }

        // distanceY is positive when the finger moves up, so subtracting it moves content with the
        // finger. The upper clamp is minus Background.getTop(), which keeps the highest rock at
        // least 10% of the view height below the top edge. The lower clamp is -15% of the view
        // height, the same value onDraw uses as the starting offset. Example: with a view height
        // of 2000 the offset never goes below -300. The redraw comes from the update loop, not
        // from this method.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            offsetY -= distanceY;
            if (offsetY > -background.getTop()) {
                offsetY = -background.getTop();
            }

            if (offsetY < - viewHeight * 0.15f) {
                offsetY = - viewHeight * 0.15f;
            }
            return false;
        }

        // The fling drives offsetY through a custom property that applies the same two clamps as
        // onScroll on every step. FlingAnimation does not invalidate the view; the update loop
        // repaints each frame.
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            fling = new FlingAnimation(MapView.this, new FloatPropertyCompat<MapView>("offsetY") {
                @Override
                public float getValue(MapView object) {
                    return object.offsetY;
                }

                @Override
                public void setValue(MapView object, float value) {
                    object.offsetY = value;
                    if (object.offsetY > -background.getTop()) {
                        object.offsetY = -background.getTop();
                    }
                    if (offsetY < - viewHeight * 0.15f) {
                        offsetY = - viewHeight * 0.15f;
                    }
                }
            });

            // The end listener runs on both finish and cancel and clears fling, so onDown cancels
            // only a fling that is still running.
            fling.setStartVelocity(velocityY).addEndListener((animation, canceled, value, velocity) -> {
                fling = null;
            }).start();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            for (MapGame mapGame : mapGames) {
                // The rects hold screen positions from the last draw. The game image is checked
                // before its score plate, which only unlocked games draw, and the first hit ends
                // the search. mapClickListener must be set by the time a tap arrives.
                if (mapGame.rect.contains(e.getX(), e.getY())) {
                    mapClickListener.onLevelClick(mapGame.id);
                    break;
                }
                if (mapGame.isUnlocked && mapGame.scoreRect.contains(e.getX(), e.getY())) {
                    mapClickListener.onLeaderBoardClick(mapGame.id);
                    break;
                }
            }
            return super.onSingleTapUp(e);
        }
    });

    /**
     * Built by create(); its top bounds the upward scroll.
     */
    private Background background;
    /**
     * Zero until the first draw at a nonzero size; onDraw treats zero as "not laid out yet" and
     * calls create() then.
     */
    private int viewWidth, viewHeight;
    /**
     * Vertical shift added to every content y when drawing. Content is laid out with the first
     * game's bottom at viewHeight and higher games at smaller or negative y, so a larger offsetY
     * shows higher games.
     */
    private float offsetY;

    private Bitmap bigRock = BitmapFactory.decodeResource(getResources(), R.drawable.big_rock);
    private Bitmap smallRock = BitmapFactory.decodeResource(getResources(), R.drawable.small_rock);

    private Bitmap timerLock = BitmapFactory.decodeResource(getResources(), R.drawable.game_locked_timer_lock);
    private Bitmap pointsLock = BitmapFactory.decodeResource(getResources(), R.drawable.game_locked_points_lock);

    private Bitmap timerPlate = BitmapFactory.decodeResource(getResources(), R.drawable.game_locked_timer_plate);
    private Bitmap pointsPlate = BitmapFactory.decodeResource(getResources(), R.drawable.game_locked_points_plate);

    private List<Bitmap> frontCloudBitmaps = new ArrayList<Bitmap>() {
        {
            add(BitmapFactory.decodeResource(getResources(), R.drawable.cloud_1));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.cloud_3));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.cloud_5));
        }
    };

    private List<Bitmap> backCloudBitmaps = new ArrayList<Bitmap>() {
        {
            add(BitmapFactory.decodeResource(getResources(), R.drawable.cloud_2));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.cloud_4));
        }
    };

    private List<Bitmap> birdBitmaps = new ArrayList<Bitmap>() {
        {
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an_1));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an_2));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an_3));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an_4));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an_5));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an_6));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an_7));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an_8));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an_9));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an_10));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an_11));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an_12));
        }
    };

    private List<Bitmap> birdBitmaps2 = new ArrayList<Bitmap>() {
        {
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an2_1));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an2_2));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an2_3));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an2_4));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an2_5));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an2_6));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an2_7));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an2_8));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an2_9));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an2_10));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an2_11));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.bird_an2_12));
        }
    };

    /**
     * The six decoded frames are followed by frames 5, 4, 3 and 2 again, giving a 10-frame cycle
     * of 1-2-3-4-5-6-5-4-3-2. When it wraps back to frame 1, no end frame is shown twice in a row.
     */
    private List<Bitmap> hexAnim = new ArrayList<Bitmap>() {
        {
            add(BitmapFactory.decodeResource(getResources(), R.drawable.level_10_an_1));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.level_10_an_2));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.level_10_an_3));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.level_10_an_4));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.level_10_an_5));
            add(BitmapFactory.decodeResource(getResources(), R.drawable.level_10_an_6));
            add(get(4));
            add(get(3));
            add(get(2));
            add(get(1));
        }
    };

    private List<Cloud> backClouds = new LinkedList<>();
    private List<Cloud> frontClouds = new LinkedList<>();
    private List<Bird> birds = new ArrayList<>();
    private Bitmap topScoreBg = BitmapFactory.decodeResource(getResources(), R.drawable.map_result_bg);

    /**
     * Kept in the order DataManager returns the games; index 0 is the bottom game, and the
     * tutorial hands are anchored to it.
     */
    private List<MapGame> mapGames = new LinkedList<>();

    private MapClickListener mapClickListener;

    private Paint scorePaint;
    private Paint alphaPaint;

    /**
     * Runs the update loop and is the target of removeCallbacks in onDetachedFromWindow.
     */
    private Handler handler = new Handler();
    private Runnable updateRunnable;

    private long lastUpdateTime;
    private boolean showTutorial, showTopScoreTutorial;

    private TutorialHand tutorialHand;

    private TutorialHand topScoreTutorialHand;

    /**
     * Scroll requests made before create(); create() posts each one, so they run after the games
     * have positions.
     */
    private List<Runnable> runnables = new LinkedList<>();

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * Starts the frame loop. lastUpdateTime is reset here so time spent detached is not counted as
     * one huge step. Each run measures the elapsed milliseconds, advances every cloud, bird and
     * game by that amount and invalidates. It then reschedules itself after 17 ms, which is
     * roughly 60 frames per second.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        lastUpdateTime = System.currentTimeMillis();
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                long spf = System.currentTimeMillis() - lastUpdateTime;

                // When no whole millisecond has passed, the update and the timestamp reset are
                // both skipped, so the time carries over to the next run instead of being lost;
                // the loop is still rescheduled.
                if (spf > 0) {

                    for (Cloud cloud : backClouds) {
                        cloud.update(spf);
                    }

                    for (Cloud cloud : frontClouds) {
                        cloud.update(spf);
                    }

                    for (Bird bird : birds) {
                        bird.update(spf);
                    }

                    for (MapGame mapGame : mapGames) {
                        mapGame.update(spf);
                    }

                    invalidate();

                    lastUpdateTime = System.currentTimeMillis();
                }

                handler.postDelayed(this, 17);
            }
        };
        handler.post(updateRunnable);
    }

    /**
     * Removing the callbacks ends the self-rescheduling loop. The hands' animators are cancelled
     * and cleared, after which TutorialHand.drawOn draws nothing.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
        }
        updateRunnable = null;

        if (tutorialHand != null) {
            tutorialHand.onDetached();
        }

        if (topScoreTutorialHand != null) {
            topScoreTutorialHand.onDetached();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Sets up the white, centered, anti-aliased paint used for the score text on each unlocked
     * game's plate.
     */
    private void init() {
        scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scorePaint.setColor(0xFFFFFFFF);
        scorePaint.setTextAlign(Paint.Align.CENTER);
        scorePaint.setTextSize(App.get().getResources().getDimensionPixelSize(R.dimen.map_score_text_size));

        alphaPaint = new Paint();
    }

    /**
     * Builds all map objects from the recorded view size, so it must run after viewWidth and
     * viewHeight are set. Games stack upward: the first game's top is at viewHeight minus its
     * height, and each later game moves up by 1.5 times its own height. Example: with a view
     * height of 2000 and 300-pixel images, the tops are at 1700, 1250 and 800. Games are shifted
     * by 20% of the image width, to the right at even indexes and to the left at odd ones.
     * Example: with a width of 1080 and a 400-pixel image, centered x is 340, so even games sit at
     * 420 and odd ones at 260.
     */
    private void create() {
        List<Game> games = DataManager.get().getGames();

        // One rock fewer than there are games. Background reads the first point, so at least two
        // games are needed.
        background = new Background(games.size() - 1);

        mapGames.clear();
        int yPos = 0;

        for (Game game : games) {

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), game.getMapImage());
            Bitmap animatedBitmap;

            // When the animation image resource is the same as the map image, the decoded bitmap
            // is reused; a resource id of 0 means no animation bitmap.
            if (game.getMapAnimationImage() == game.getMapImage()) {
                animatedBitmap = bitmap;
            } else if (game.getMapAnimationImage() == 0) {
                animatedBitmap = null;
            } else {
                animatedBitmap = BitmapFactory.decodeResource(getResources(), game.getMapAnimationImage());
            }
            int index = games.indexOf(game);
            if (index == 0) {
                yPos += bitmap.getHeight();
            } else {
                yPos += bitmap.getHeight() * 1.5f;
            }
            int xPos = (int) (viewWidth / 2.0f - bitmap.getWidth() / 2.0f + (index % 2 == 0 ? bitmap.getWidth() : -bitmap.getWidth()) * 0.2f);
            mapGames.add(new MapGame(game, bitmap, animatedBitmap, xPos, viewHeight - yPos));
        }

        // Clouds and birds start at index 1, so each game except the bottom one gets one back
        // cloud, one front cloud and one bird. Back clouds sit in the top half of their game's
        // image height at scale 0.30–0.49. Front clouds sit in the bottom half at scale 0.50–0.74.
        Random random = new Random(System.currentTimeMillis());

        backClouds.clear();
        for (int i = 1; i < mapGames.size(); i++) {
            MapGame mapGame = mapGames.get(i);
            Bitmap cloud = backCloudBitmaps.get(random.nextInt(backCloudBitmaps.size()));
            backClouds.add(new Cloud(-cloud.getWidth(), mapGame.y + random.nextInt(mapGame.image.getHeight()) / 2, 0.3f + (random.nextInt(20) / 100f), cloud));
        }

        frontClouds.clear();
        for (int i = 1; i < mapGames.size(); i++) {
            MapGame mapGame = mapGames.get(i);
            Bitmap cloud = frontCloudBitmaps.get(random.nextInt(frontCloudBitmaps.size()));
            frontClouds.add(new Cloud(-cloud.getWidth(), mapGame.y + mapGame.image.getHeight() / 2 + random.nextInt(mapGame.image.getHeight()) / 2, 0.5f + (random.nextInt(25) / 100f), cloud));
        }

        birds.clear();
        // Bird directions alternate, starting with left-to-right, and each bird picks one of the
        // two flap sequences at random.
        boolean reverse = false;
        for (int i = 1; i < mapGames.size(); i++) {
            MapGame mapGame = mapGames.get(i);
            Bird bird = new Bird(mapGame.y + random.nextInt(mapGame.image.getHeight()), 0.5f + (random.nextInt(25) / 100f), reverse, random.nextBoolean() ? birdBitmaps : birdBitmaps2, random);
            birds.add(bird);
            reverse = !reverse;
        }

        // post() defers the queued scroll requests until after the current onDraw, when every game
        // has its position.
        for (Runnable runnable : runnables) {
            post(runnable);
        }

        // Both hands use content coordinates and are shifted by offsetY when drawn. The level hand
        // rests its bottom on the bottom game's top edge and swings by a tenth of the image
        // height. The score hand rests on the middle of the score plate's unscrolled position and
        // swings by a tenth of half the plate height.
        MapGame mapGame = mapGames.get(0);
        tutorialHand = new TutorialHand(
                mapGame.x + mapGame.image.getWidth() / 2.0f,
                mapGame.y,
                mapGame.x,
                mapGame.y - mapGame.image.getHeight());

        topScoreTutorialHand  = new TutorialHand(
                mapGame.scoreRect.centerX(),
                mapGame.scoreRect.bottom - mapGame.scoreRect.height() / 2f,
                mapGame.scoreRect.centerX(),
                mapGame.scoreRect.top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetectorCompat.onTouchEvent(event);
    }

    /**
     * Layers are painted back to front: back clouds, rocks, game images, score plates, front
     * clouds, birds, then the tutorial hands. The view size is recorded only on this first sized
     * draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            // If no offset has been set yet, the map starts at the lower scroll clamp, with the
            // bottom game lifted by 15% of the view height.
            if (offsetY == 0) {
                offsetY = -viewHeight * 0.15f;
            }

            create();
        }

        for (Cloud cloud : backClouds) {
            cloud.drawOn(canvas, offsetY);
        }

        background.drawOn(canvas, offsetY);

        for (MapGame mapGame : mapGames) {
            mapGame.drawOn(canvas, offsetY);
        }

        for (MapGame mapGame : mapGames) {
            mapGame.drawScore(canvas, offsetY);
        }

        for (Cloud cloud : frontClouds) {
            cloud.drawOn(canvas, offsetY);
        }

        for (Bird bird : birds) {
            bird.drawOn(canvas, offsetY);
        }

        // The hands are created by create() earlier in the same first draw, so they exist whenever
        // these flags are read here.
        if (showTutorial) {
            tutorialHand.drawOn(canvas, offsetY);
        }

        if (showTopScoreTutorial) {
            topScoreTutorialHand.drawOn(canvas, offsetY);
        }
    }

    public void setClickListener(MapClickListener mapClickListener) {
        this.mapClickListener = mapClickListener;
    }

    /**
     * Centers the game with the given id vertically. Its screen top becomes viewHeight/2 minus
     * half its height, so offsetY is -y + viewHeight/2 - height/2. Example: y 800, view height
     * 2000, height 300 gives offsetY 50. The result is not clamped to the gesture limits. The
     * animated form moves over 300 ms and relies on the update loop to repaint. An unknown id
     * changes nothing.
     */
    public void scrollToPosition(final int id, boolean animated) {

        // Returns without scrolling when the id is 0 and offsetY is still 0.
        if (id == 0 && offsetY == 0) return;

        Runnable runnable = () -> {
            for (MapGame mapGame : mapGames) {
                if (mapGame.id != id) continue;
                if (animated) {
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(offsetY, -mapGame.y + viewHeight / 2f - mapGame.rect.height() / 2f);
                    valueAnimator.addUpdateListener((ValueAnimator animation) -> offsetY = (float) animation.getAnimatedValue());
                    valueAnimator.setDuration(300);
                    valueAnimator.start();
                } else {
                    offsetY = -mapGame.y + viewHeight / 2f - mapGame.rect.height() / 2f;
                }
                break;
            }
        };

        // An empty list means create() has not run, so the request is queued for create() to post.
        if (!mapGames.isEmpty()) {
            runnable.run();
        } else {
            runnables.add(runnable);
        }
    }

    /**
     * Changes only the in-memory flag of the matching game; Prefs is not written here.
     */
    public void unlock(int id) {
        for (MapGame mapGame : mapGames) {
            if (mapGame.id == id) {
                mapGame.setUnlocked(true);
                break;
            }
        }
    }

    /**
     * Rereads each game's best score from Prefs for its score plate.
     */
    public void updateTopScore() {
        for (MapGame mapGame : mapGames) {
            mapGame.updateTopScore();
        }
    }

    /**
     * The flags take effect on the next draw; onDraw reads them after the hands have been built.
     */
    public void showTutorialHand() {
        showTutorial = true;
    }

    public void hideTutorialHand() {
        showTutorial = false;
    }

    public void showTopScoreTutorialHand() {
        showTopScoreTutorial = true;
    }

    public void hideTopScoreTutorialHand() {
        showTopScoreTutorial = false;
    }

    public interface MapClickListener {
        void onLevelClick(int id);

        void onLeaderBoardClick(int id);
    }

    /**
     * A flapping bird that crosses the screen horizontally at a fixed content y and wraps around
     * after flying some distance beyond the edge.
     */
    private class Bird {

        private final RectF rect = new RectF();
        private final int y;
        private final List<Bitmap> bitmaps;

        private int frame = 0;
        private float speed;
        private boolean reverse;
        private Matrix matrix;
        private long gameTime = 0;
        private float flyDelay;
        private long startDelay;

        /**
         * flyDelay (1.5–3.0) sets how far past the far edge the bird flies before wrapping, which
         * spaces out its passes. startDelay shifts its wing cycle so the birds do not flap in
         * step. The start x is random in [-width, viewWidth - width/2). The speed covers the
         * bird's own width in 200–399 ms; for example, a 100-pixel bird moves 0.25–0.5 pixels per
         * millisecond.
         */
        Bird(int y, float scale, boolean reverse, List<Bitmap> bitmaps, Random random) {
            this.y = y;
            this.bitmaps = bitmaps;
            this.reverse = reverse;
            if (reverse) {
                matrix = new Matrix();
            }
            flyDelay = 1.5f + random.nextFloat() * 1.5f;
            startDelay = random.nextInt(BIRD_ANIMATION_TIME);
            rect.set(0, y, bitmaps.get(0).getWidth() * scale, bitmaps.get(0).getHeight() * scale + y);
            rect.offset(random.nextInt((int) (viewWidth + rect.width() / 2)) - rect.width(), 0);

            speed = rect.width() / (random.nextInt(200) + 200f);
        }

        /**
         * The bird is drawn if its top or bottom edge falls inside the view. A reversed bird is
         * mirrored with a negative x scale and then translated by the rect's right edge, so the
         * flipped image lands inside the rect.
         */
        void drawOn(Canvas canvas, float offsetY) {
            rect.offsetTo(rect.left, y + offsetY);

            if ((!((y + offsetY < 0) || (y + offsetY > viewHeight))) || (!((y + offsetY + rect.height() < 0) || (y + offsetY + rect.height() > viewHeight)))) {
                Bitmap bitmap = bitmaps.get(frame);

                if (reverse) {
                    float scaleFactor = rect.width() / bitmap.getWidth();
                    matrix.reset();
                    matrix.setScale(-scaleFactor, scaleFactor);
                    matrix.postTranslate(rect.right, rect.top);
                    canvas.drawBitmap(bitmap, matrix, null);
                } else {
                    canvas.drawBitmap(bitmap, null, rect, null);
                }

            }
        }

        /**
         * The frame comes from the phase within the 400 ms cycle. Example: gameTime plus
         * startDelay of 250 gives 250/400 = 0.625, and 0.625 × 12 = 7.5, which truncates to frame
         * 7. A forward bird wraps to just left of the screen once its left edge passes viewWidth ×
         * flyDelay. A reversed bird restarts at the right edge once its right edge is beyond
         * -viewWidth × (flyDelay - 1). Example: with flyDelay 2 and width 1000, both fly 1000
         * pixels beyond the screen before wrapping.
         */
        void update(long spf) {
            gameTime += spf;
            frame = (int) (bitmaps.size() * (((gameTime + startDelay) % BIRD_ANIMATION_TIME) / (float)BIRD_ANIMATION_TIME));
            if (reverse) {
                rect.offset(-speed * spf, 0);
                if (rect.right < -viewWidth * (flyDelay - 1)) {
                    rect.offsetTo(viewWidth, rect.top);
                }
            } else {
                rect.offset(speed * spf, 0);
                if (rect.left > viewWidth * flyDelay) {
                    rect.offsetTo(-rect.width(), rect.top);
                }
            }
        }
    }

    /**
     * A cloud that drifts left to right at a fixed content y and re-enters from the left once it
     * passes the right edge.
     */
    private class Cloud {

        private final RectF rect = new RectF();
        private final Bitmap image;
        private final int y;

        private float speed;

        /**
         * The start x is random in [-width, viewWidth - width/2), and the x argument plays no
         * part. The speed covers the cloud's own width in 15–30 seconds.
         */
        Cloud(int x, int y, float scale, Bitmap image) {
            Random rand = new Random();
            this.y = y;
            this.image = image;
            rect.set(0, y, image.getWidth() * scale, image.getHeight() * scale + y);
            rect.offset(rand.nextInt((int) (viewWidth + rect.width() / 2)) - rect.width(), 0);

            speed = rect.width() / (rand.nextInt(15000) + 15000f);
        }

        void drawOn(Canvas canvas, float offsetY) {
            rect.offsetTo(rect.left, y + offsetY);

            if ((!((y + offsetY < 0) || (y + offsetY > viewHeight))) || (!((y + offsetY + rect.height() < 0) || (y + offsetY + rect.height() > viewHeight)))) {
                canvas.drawBitmap(image, null, rect, null);
            }
        }

        void update(long spf) {
            rect.offset(speed * spf, 0);
            if (rect.left > viewWidth) {
                rect.offsetTo(-rect.width(), rect.top);
            }
        }
    }

    /**
     * One game on the map: its image, lock state, countdown, best score and id-specific animation.
     * Ids 0–6 each have their own effect; other ids draw only the base image.
     */
    private class MapGame {

        /**
         * rect holds the image's on-screen position from the last draw; scoreRect holds the score
         * plate's position, which drawScore moves. Both are used by the tap hit-test.
         */
        private final RectF rect = new RectF();
        private final RectF scoreRect = new RectF();
        private final int y;
        private final int x;
        private Bitmap image;
        private Bitmap animationImage;

        private int id;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Rect sourceRect;
        private RectF animationRectF;
        private Matrix animationMatrix;
        private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private long blinkDuration;
        private long blinkTime;

        private long gameTime;
        private long timeToUnlock;
        private String unlockText;
        private boolean isUnlocked;
        private float animationValue;
        private String topScore;

        /**
         * The unlock state is worked out in this order. A persisted unlock comes first. Next, the
         * game unlocks when its unlock score is at most Prefs.getMaxScore(-1), and the unlock is
         * persisted. Next, a nonzero timer persists its start time the first time the game is seen
         * and unlocks once start + hours × 3,600,000 ms has passed. Example: 24 hours adds
         * 86,400,000 ms. If the timer is still running, timeToUnlock holds the finish time.
         * Otherwise timeToUnlock stays 0 and the points text is shown.
         */
        MapGame(Game game, Bitmap image, Bitmap animationImage, int x, int y) {
            this.id = game.getId();
            this.image = image;
            this.animationImage = animationImage;
            this.x = x;
            this.y = y;
            this.topScore = String.valueOf(Prefs.getMaxScore(id));

            rect.set(x, y, x + image.getWidth(), y + image.getHeight());
            scoreRect.set(
                    x + image.getWidth() / 2f - topScoreBg.getWidth() / 2f,
                    y - viewHeight * 0.1f,
                    x + image.getWidth() / 2f - topScoreBg.getWidth() / 2f + topScoreBg.getWidth(),
                    y - viewHeight * 0.1f + topScoreBg.getHeight());
            gameTime = 0;

            // The unlock score is divided by 1000 with integer division before formatting; for
            // example, 25000 becomes 25.
            unlockText = App.get().getString(R.string.game_points_unlock_text, game.getUnlockScore() / 1000);

            if (Prefs.isGameUnlocked(id)) {
                isUnlocked = true;
            } else {
                if (game.getUnlockScore() <= Prefs.getMaxScore(-1)) {
                    Prefs.setGameUnlocked(id, true);
                    isUnlocked = true;
                } else if (game.getUnlockTimerHours() != 0) {
                    long millis = Prefs.getGameUnlockStartTime(id);
                    if (millis == 0) {
                        millis = System.currentTimeMillis();
                        Prefs.setGameUnlockStartTime(id, millis);
                    }
                    long finishTime = millis + game.getUnlockTimerHours() * 60 * 60 * 1000L;
                    if (finishTime < System.currentTimeMillis()) {
                        Prefs.setGameUnlocked(id, true);
                        isUnlocked = true;
                    } else {
                        timeToUnlock = finishTime;
                    }
                }
            }

            // A saturation of 0 renders whatever is drawn with this paint in grayscale; it is used
            // for locked games.
            ColorMatrix desaturateColorMatrix = new ColorMatrix();
            desaturateColorMatrix.setSaturation(0);

            paint.setColorFilter(new ColorMatrixColorFilter(desaturateColorMatrix));

            // Ids 0, 1, 4 and 5 crop their overlay through sourceRect into animationRectF. Id 3
            // rotates its overlay with animationMatrix. Ids 2 and 6 blink, and the first blink
            // lasts 300 ms. Every id here except 2 and 6 reads the animation bitmap's size, so
            // that bitmap must exist for them.
            switch (id) {
                case 0:
                    sourceRect = new Rect();
                    animationRectF = new RectF();
                    animationRectF.set(x, y, x + animationImage.getWidth(), y + animationImage.getHeight());
                    break;
                case 1:
                    sourceRect = new Rect();
                    animationRectF = new RectF();
                    animationRectF.set(x, y, x + animationImage.getWidth(), y + animationImage.getHeight());
                    break;
                case 2:
                    blinkDuration = 300;
                    break;
                case 3:
                    animationMatrix = new Matrix();
                    animationRectF = new RectF();
                    animationRectF.set(x, y, x + animationImage.getWidth(), y + animationImage.getHeight());
                    break;
                case 4:
                    sourceRect = new Rect();
                    animationRectF = new RectF();
                    animationRectF.set(x, y, x + animationImage.getWidth(), y + animationImage.getHeight());
                    break;
                case 5:
                    sourceRect = new Rect();
                    animationRectF = new RectF();
                    animationRectF.set(x, y, x + animationImage.getWidth(), y + animationImage.getHeight());
                    break;
                case 6:
                    blinkDuration = 300;
                    break;
            }

            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTypeface(ResourcesCompat.getFont(App.get(), R.font.comfortaa_bold));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(App.get().getResources().getDimensionPixelSize(R.dimen.game_unlock_text_size));
        }

        /**
         * Drawing happens only when the image top, or the bottom of the small rock below the
         * image, falls inside the view. rect is moved to its screen position only then.
         */
        void drawOn(Canvas canvas, float offsetY) {

            if ((!((y + offsetY < 0) || (y + offsetY > viewHeight))) || (!((y + offsetY + image.getHeight() + smallRock.getHeight() < 0) || (y + offsetY + image.getHeight() + smallRock.getHeight() > viewHeight)))) {
                rect.offsetTo(x, y + offsetY);

                // Animations drawn below the base image
                switch (id) {
                    // The rotation is drawn before the base image, so the base covers it. The mill
                    // overlay turns by animationValue degrees around its own center.
                    case 3:
                        animationRectF.offsetTo(x, y + offsetY);
                        if (isUnlocked) {
                            animationMatrix.setTranslate(x, y + offsetY);
                            animationMatrix.postRotate(animationValue, animationRectF.centerX(), animationRectF.centerY());
                            canvas.drawBitmap(animationImage, animationMatrix, null);
                        } else {
                            canvas.drawBitmap(image, null, animationRectF, paint);
                        }
                        break;
                    case 4:
                        // The frame is the phase times 10, capped at the last frame. Example: a
                        // phase of 0.55 gives 5.5, which becomes frame index 5, the sixth frame.
                        // The hex frames replace the base image, so the base draw below skips id
                        // 4.
                        int frame = Math.min(((int) (hexAnim.size() * animationValue)), hexAnim.size() - 1);
                        if (isUnlocked) {
                            canvas.drawBitmap(hexAnim.get(frame), null, rect, null);
                        } else {
                            canvas.drawBitmap(image, null, rect, paint);
                        }
                        break;
                }

                if (id != 4) {
                    canvas.drawBitmap(image, null, rect, isUnlocked ? null : paint);
                }

                // Animations drawn over the base image
                switch (id) {
                    // animationValue falls from 1 to 0. In the upper half the overlay shows its
                    // bottom slice, which grows to the full height at 0.5. Below 0.5 it shows a
                    // top slice that shrinks to nothing. Example: with a height of 200 and a value
                    // of 0.75, source rows 100–200 fill the bottom 100 pixels.
                    case 0:
                        animationRectF.set(rect);
                        if (animationValue < 0.5) {
                            animationRectF.bottom = animationRectF.top + (animationImage.getHeight() * animationValue * 2f);
                            sourceRect.set(0, 0, animationImage.getWidth(), (int) (animationImage.getHeight() * animationValue * 2f));
                        } else {
                            animationRectF.top = animationRectF.bottom - (animationImage.getHeight() * (1 - animationValue) * 2f);
                            sourceRect.set(0, (int) (animationImage.getHeight() * (animationValue - 0.5f) * 2), animationImage.getWidth(), animationImage.getHeight());
                        }
                        if (isUnlocked) {
                            canvas.drawBitmap(animationImage, sourceRect, animationRectF, null);
                        } else {
                            canvas.drawBitmap(image, sourceRect, animationRectF, paint);
                        }
                        break;
                    // The factor 6.6667 is about 1/0.15, so each 15% stretch of the falling value
                    // sweeps the full width. From 1 down to 0.65 nothing is shown. From 0.65 to
                    // 0.5 the overlay grows leftward from the right edge. From 0.5 to 0.15 it is
                    // fully visible. Below 0.15 it shrinks toward the left edge. Example: a width
                    // of 300 at a value of 0.1 shows 200 pixels.
                    case 1:
                        animationRectF.set(rect);
                        if (isUnlocked) {
                            if (animationValue < 0.15) {
                                animationRectF.right = animationRectF.left + (animationImage.getWidth() * animationValue * 6.6667f);
                                sourceRect.set(0, 0, (int) (animationImage.getWidth() * animationValue * 6.6667f), animationImage.getHeight());
                                canvas.drawBitmap(animationImage, sourceRect, animationRectF, null);
                            } else if (animationValue < 0.5) {
                                canvas.drawBitmap(animationImage, null, animationRectF, null);
                            } else if (animationValue < 0.65) {
                                animationRectF.left = animationRectF.right - (animationImage.getWidth() * (0.65f - animationValue) * 6.6667f);
                                sourceRect.set((int) (animationImage.getWidth() * (animationValue - 0.5f) * 6.6667f), 0, animationImage.getWidth(), animationImage.getHeight());
                                canvas.drawBitmap(animationImage, sourceRect, animationRectF, null);
                            }
                        } else {
                            canvas.drawBitmap(animationImage, sourceRect, animationRectF, paint);
                        }
                        break;
                    // Alpha rises linearly to 196 at a value of 0.5 and falls back to 0 at 1.
                    // Example: a value of 0.25 gives an alpha of 98. A value held at 1 between
                    // blinks hides the overlay. Locked games draw it at full opacity through the
                    // grayscale paint.
                    case 2:
                        if (animationValue < 0.5f) {
                            alphaPaint.setAlpha((int) ((animationValue * 2f) * 196));
                        } else {
                            alphaPaint.setAlpha((int) ((1 - animationValue) * 196 * 2f));
                        }
                        canvas.drawBitmap(animationImage, null, rect, isUnlocked ? alphaPaint : paint);
                        break;
                    // The value folds into a 0→1→0 triangle. Only the bottom (1 - value) of the
                    // overlay's height is drawn, so it shrinks into the bottom edge and grows
                    // back. Example: a height of 200 at a phase of 0.25 gives value 0.5, so the
                    // bottom 100 pixels are shown.
                    case 5:
                        animationRectF.set(rect);
                        if (isUnlocked) {
                            float value;
                            if (animationValue < 0.5) {
                                value = animationValue;
                            } else {
                                value = (1 - animationValue);
                            }
                            value *= 2f;
                            animationRectF.top = animationRectF.bottom - (animationImage.getHeight() * (1 - value));
                            sourceRect.set(0, (int) (animationImage.getHeight() * value), animationImage.getWidth(), animationImage.getHeight());
                            canvas.drawBitmap(animationImage, sourceRect, animationRectF, null);
                        } else {
                            canvas.drawBitmap(image, sourceRect, animationRectF, paint);
                        }
                        break;
                    case 6:
                        if (animationValue < 0.5f) {
                            alphaPaint.setAlpha((int) ((animationValue * 2f) * 196));
                        } else {
                            alphaPaint.setAlpha((int) ((1 - animationValue) * 196 * 2f));
                        }
                        canvas.drawBitmap(animationImage, null, rect, isUnlocked ? alphaPaint : paint);
                        break;
                }

                // The small rock's top sits at 90% of the image height, so it overlaps the image's
                // lower edge.
                canvas.drawBitmap(smallRock, x, y + offsetY + image.getHeight() * 0.9f, null);

                // A running timer gets the timer plate; otherwise the points plate is used. Either
                // lock icon is raised above its plate's top by 75% of the icon's height.
                if (!isUnlocked) {
                    if (timeToUnlock > 0) {
                        canvas.drawBitmap(timerPlate, rect.centerX() - timerPlate.getWidth() / 2f, rect.centerY() - timerPlate.getHeight() / 2f, null);
                        canvas.drawBitmap(timerLock, rect.centerX() - timerLock.getWidth() / 2f, rect.centerY() - timerPlate.getHeight() / 2f - timerLock.getHeight() * 0.75f, null);
                    } else {
                        canvas.drawBitmap(pointsPlate, rect.centerX() - pointsPlate.getWidth() / 2f, rect.centerY() - pointsPlate.getHeight() / 2f, null);
                        canvas.drawBitmap(pointsLock, rect.centerX() - pointsLock.getWidth() / 2f, rect.centerY() - pointsPlate.getHeight() / 2f - pointsLock.getHeight() * 0.75f, null);
                    }

                    // The remaining milliseconds are formatted as h:mm:ss, with hours not wrapped
                    // at 24. Example: 3,725,000 ms shows 1:02:05. Once the time runs out, the game
                    // unlocks and is persisted during this draw, and it is drawn in color from the
                    // next frame on. Subtracting half of ascent plus descent centers the text
                    // vertically on the image.
                    if (timeToUnlock != 0) { // timer
                        long timeDiff = timeToUnlock - System.currentTimeMillis();
                        if (timeDiff > 0) {
                            int seconds = (int) ((timeDiff / 1000) % 60);
                            int minutes = (int) ((timeDiff / (1000 * 60)) % 60);
                            int hours = (int) ((timeDiff / (1000 * 60 * 60)));

                            unlockText = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
                            canvas.drawText(unlockText, rect.centerX(), rect.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
                        } else {
                            isUnlocked = true;
                            Prefs.setGameUnlocked(id, true);
                        }
                    } else {
                        canvas.drawText(unlockText, rect.centerX(), rect.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
                    }
                }
            }
        }

        /**
         * Only unlocked games whose plate overlaps the view are drawn, and only then is scoreRect
         * moved to the screen. The plate sits 10% of the view height above the image top, centered
         * on the image.
         */
        public void drawScore(Canvas canvas, float offsetY) {
            if (isUnlocked && !((y + offsetY - viewHeight * 0.1f + topScoreBg.getHeight() < 0) || (y + offsetY - viewHeight * 0.1f > viewHeight))) {
                scoreRect.offsetTo(
                        x + image.getWidth() / 2f - topScoreBg.getWidth() / 2f,
                        y + offsetY - viewHeight * 0.1f);
                canvas.drawBitmap(topScoreBg, null, scoreRect, null);
                canvas.drawText(
                        topScore,
                        x + image.getWidth() / 2f,
                        offsetY + y - viewHeight * 0.1f + topScoreBg.getHeight() * 0.97f + (scorePaint.ascent() + scorePaint.descent()) / 2f,
                        scorePaint);
            }
        }

        /**
         * gameTime accumulates elapsed milliseconds and is turned into the id's animationValue.
         * Ids 0 and 1 ramp down from 1 to 0 over 2 s and 5 s. Id 3 gives an angle from 0 to 360
         * over 7 s. Ids 4 and 5 ramp up from 0 to 1 over 1 s and 1.5 s.
         */
        void update(long spf) {
            gameTime += spf;

            switch (id) {
                case 0:
                    animationValue = 1 - (gameTime % DROPDOM_ANIMATION_TIME) / (float) DROPDOM_ANIMATION_TIME;
                    break;
                case 1:
                    animationValue = 1 - (gameTime % DROP_THE_NUMBER_ANIMATION_TIME) / (float) DROP_THE_NUMBER_ANIMATION_TIME;
                    break;
                case 2:
                    // A blink ramps from 0 to 1 over blinkDuration, counted from blinkTime. When
                    // the ramp passes 1, the value stays at 1, which means alpha 0, until the next
                    // blinkTime. That time is moved forward by a new duration plus a random gap.
                    // Example: starting at blinkTime 0 with a duration of 300, gameTime 150 gives
                    // 0.5, the peak. Id 2 picks 50–449 ms blinks with 0–199 ms gaps.
                    if (gameTime > blinkTime) {
                        float blinkProgress = (gameTime - blinkTime) / (float) blinkDuration;
                        if (blinkProgress > 1) {
                            blinkProgress = 1;
                            blinkDuration = (long) (Math.random() * 400) + 50;
                            blinkTime += blinkDuration + (long) (Math.random() * 200);
                        }
                        animationValue = blinkProgress;
                    }
                    break;
                case 3:
                    animationValue = ((gameTime % MILL_ANIMATION_TIME) / ((float) MILL_ANIMATION_TIME)) * 360f;
                    break;
                case 4:
                    animationValue = (gameTime % HEX_ANIMATION_TIME) / ((float) HEX_ANIMATION_TIME);
                    break;
                case 5:
                    animationValue = (gameTime % RINGS_ANIMATION_TIME) / ((float) RINGS_ANIMATION_TIME);
                    break;
                case 6:
                    // Same blink scheme as id 2, but slower: blinks last 1000–1399 ms, with gaps
                    // of 0–999 ms.
                    if (gameTime > blinkTime) {
                        float blinkProgress = (gameTime - blinkTime) / (float) blinkDuration;
                        if (blinkProgress > 1) {
                            blinkProgress = 1;
                            blinkDuration = (long) (Math.random() * 400) + 1000;
                            blinkTime += blinkDuration + (long) (Math.random() * 1000);
                        }
                        animationValue = blinkProgress;
                    }
                    break;
            }
        }

        void setUnlocked(boolean isUnlocked) {
            this.isUnlocked = isUnlocked;
        }

        void updateTopScore() {
            topScore = String.valueOf(Prefs.getMaxScore(id));
        }
    }

    /**
     * Positions the column of big rocks behind the games and reports the highest one for the
     * scroll clamp.
     */
    private class Background {

        private List<Point> points = new LinkedList<>();
        private int top;

        /**
         * Rocks are centered horizontally, and each one sits 61% of a rock's height below the
         * previous one, so neighbors overlap by 39%. The start y puts the last rock's bottom at
         * viewHeight. Example: with a rock height of 400, a view height of 2000 and 3 rocks, the
         * tops are 1112, 1356 and 1600.
         */
        Background(int lvlViewCount) {

            int xPos = viewWidth / 2 - bigRock.getWidth() / 2;
            int yPos = (int) (viewHeight - bigRock.getHeight() * lvlViewCount + bigRock.getHeight() * 0.39f * (lvlViewCount - 1));
            for (int i = 0; i < lvlViewCount; i++) {
                this.points.add(new Point(xPos, yPos));
                yPos += bigRock.getHeight() * 0.61f;
            }
            top = points.get(0).y;
        }

        /**
         * A rock is drawn when its top lies within half a rock's height of the view, or when its
         * bottom lies inside the view.
         */
        void drawOn(Canvas canvas, float offsetY) {
            for (Point point : points) {
                if ((!((point.y + offsetY < -bigRock.getHeight() / 2f) || (point.y + offsetY > viewHeight + bigRock.getHeight() / 2f))) ||
                        (!((point.y + offsetY + bigRock.getHeight() < 0) || (point.y + offsetY + bigRock.getHeight() > viewHeight)))) {
                    canvas.drawBitmap(bigRock, point.x, point.y + offsetY, null);
                }
            }
        }

        /**
         * The highest rock's top minus 10% of the view height. Example: with top -596 and a view
         * height of 2000, this returns -796. That allows offsetY up to 796, where the top rock
         * sits 200 pixels below the screen top.
         */
        int getTop() {
            return (int) (top - viewHeight * 0.1f);
        }
    }

    /**
     * A hand icon that bobs vertically around a point in content coordinates while its animator
     * runs.
     */
    class TutorialHand {

        private Bitmap handBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hand);
        private RectF rect = new RectF();
        private float y;
        private final float distance;

        private ValueAnimator animator;

        /**
         * The hand's left edge sits at x and its bottom at startY. distance is the signed gap to
         * y1, which is negative for a target above. The animator swings between 0.1 and -0.1 in 1
         * s legs, reversing forever, and it starts at once even while the hand is hidden.
         */
        TutorialHand(float x, float startY, float x1, float y1) {
            rect.set(0, 0, handBitmap.getWidth(), handBitmap.getHeight());
            rect.offsetTo(x, startY - handBitmap.getHeight());
            y = startY - handBitmap.getHeight();
            distance = y1 - startY;
            animator = ValueAnimator.ofFloat(0.1f, -0.1f);
            animator.setDuration(1000);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }

        /**
         * Example: a distance of -300 moves the hand up to 30 pixels either way from its rest
         * position.
         */
        void drawOn(Canvas canvas, float offsetY) {
            if (animator != null) {
                rect.offsetTo(rect.left, y + offsetY + (float) animator.getAnimatedValue() * distance);
                canvas.drawBitmap(handBitmap, null, rect, null);
            }
        }

        /**
         * Cancelling the animator and clearing it stops drawOn from drawing this hand from now on.
         */
        public void onDetached() {
            if (animator != null) {
                animator.cancel();
            }
            animator = null;
        }
    }
}
