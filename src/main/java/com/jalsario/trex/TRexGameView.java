/*
 * Runs an endless-runner game inside a custom View: each onDraw advances a game clock, moves the
 * scenery, rocks and bonus stars from right to left, animates the jumping player, and tests for
 * collisions before calling invalidate to request the next frame. Touches start jumps and dismiss
 * the tutorial prompt, while onPause, onResume, callSlowTrex and callArmorTrex change the shared
 * slowKoef speed factor and timed power-up flags. Game time starts frozen and touches are ignored
 * until onResume runs, because slowKoef begins at STOP_KOEF and canTouch begins false. Score,
 * jump, crash and tutorial events are reported through TrexGameListener and AnimationListener.
 */
package com.jalsario.trex;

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
import android.view.animation.Interpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class TRexGameView extends View {

    /**
     * Divisor that turns real milliseconds into game milliseconds while the score is under 1000:
     * at 1.5, game time advances at two thirds of real time.
     */
    private static final float START_COEFFICIENT = 1.5f;
    private List<Enemy> enemies;
    private List<Star> eventStars;
    /**
     * The next rock spawns between 720 and 1079 game ms after the previous one, because
     * nextInt(360) adds 0 to 359.
     */
    private static final int NEXT_ENEMY_TIME = 720;
    private static final int NEXT_ENEMY_TIME_DURATION = 360;
    private long nextEnemyTime;
    private long nextStarTime;

    /**
     * Game ms for the road to scroll one view width. Rocks and stars cross the view in the same
     * time, so they keep pace with the road.
     */
    private static final int MOVE_TIME = 1200;
    private static final int JUMP_TIME = 720;
    private static final int MOON_TIME = 48000;
    private static final int MOUNTAINS_TIME = 12000;
    private static final int MOUNTAINS2_TIME = 24000;
    private static final int CLOUD_TIME = 36000;
    /**
     * Share of the jump spent rising. FLY_TIME is the share held at the top and DOWN_TIME the
     * share spent falling, and the three add up to 1.
     */
    private static final float UP_TIME = 0.45f;
    private static final float DOWN_TIME = 0.45f;
    /**
     * Smallest divisor, used from 180000 points on, so game time then runs about 1.43 times faster
     * than real time.
     */
    private static final float FINAL_COEFFICIENT = 0.7f;
    private static final float FLY_TIME = 0.1f;

    private Random random;

    private static final int DOT_COUNT = 100;
    private static final long DOT_LIFE_TIME = 4000;
    /**
     * A slowKoef equal to this value freezes game time. The tutorial, pausing and losing all use
     * it as a stop flag.
     */
    private static final float STOP_KOEF = 10000;

    private RectF roadRect;
    private RectF mountainsRect;
    private RectF mountains2Rect;
    private RectF cloudsRect;
    private RectF moonRect;

    private float dpToPx(float dp) {
        return getResources().getDisplayMetrics().density * dp;
    }

    private List<Dot> dots;

    /**
     * Holds every decoded bitmap so onDetachedFromWindow can recycle them all from one list.
     */
    private LinkedList<Bitmap> allBitmaps;

    private List<Bitmap> trexBitmaps;
    private Bitmap roadBitmap;
    private Bitmap mountainsBitmap;
    private Bitmap mountains2Bitmap;
    private Bitmap cloudsBitmap;
    private Bitmap moonBitmap;
    private Bitmap starBitmap;
    /**
     * Indexed by enemy type. Types 5 and 6 share the rock_2 image and types 7 to 9 share rock_4,
     * and drawEnemies tells them apart only by their vertical offset.
     */
    private List<Bitmap> enemyBitmaps;

    /**
     * Screen pixels per bitmap pixel for rocks and stars. divider scales the scenery, and
     * trexDivider, at 0.7 times divider, scales the player.
     */
    private float enemyDivider;

    private float fieldPlayer;
    private float fieldY;
    /**
     * Jump height as a fraction from 0 (on the ground) to 1 (at maxJump).
     */
    private float playerPosition;
    private float divider;
    private float trexDivider;
    private int viewWidth;
    private int viewHeight;
    private float maxJump;
    /**
     * Set by a tap during the falling part of a jump, so a new jump starts the moment the current
     * one ends.
     */
    private boolean performNextJump;
    private RectF playerRect;
    private boolean performJumpAnimation;

    /**
     * Row-major ARGB copies of each bitmap, in the same order as trexBitmaps and enemyBitmaps,
     * read by the pixel collision test in checkLose.
     */
    private List<int[]> trexPixels;
    private List<int[]> enemyPixels;

    private static final int ANIMATION_TIME = 240;
    private static final int RUN_PARTICLE_DELAY = 100;
    private boolean performRunAnimation;
    private long lastRunAnimation;

    /**
     * Rock hit while armored. checkLose sets it and onDraw removes it and reports it.
     */
    private Enemy crashedEnemy;

    private Paint paint;
    /**
     * Current divisor from real to game time. It is the score-based speed multiplied by slowKoef,
     * so a slowKoef of 2 halves the game speed.
     */
    private float coefficient;
    private long jumpStartTime;
    private Interpolator upInterpolator;
    private Interpolator downInterpolator;
    private boolean canTouch;
    private long lastFrameTime;
    private long gameTime;
    private int currentPoints;
    private boolean isLose;
    private boolean isEventGame;
    private boolean showTutorial;
    private int tutorialJumps;
    private TrexGameListener trexGameListener;
    private AnimationListener animationListener;
    private long endSlowTime;
    private long endArmorTime;
    private boolean isSlow;
    private boolean isArmored;
    /**
     * 1 means normal speed, 2 means slow motion, and STOP_KOEF means frozen. It starts frozen
     * until onResume.
     */
    private float slowKoef = STOP_KOEF;
    /**
     * Wall-clock time of the last onPause. 0 means not paused, and the power-up expiry checks only
     * run while it is 0.
     */
    private long pausedTime;

    public TRexGameView(Context context, boolean showTutorial, boolean isEventGame) {
        super(context);
        this.showTutorial = showTutorial;
        this.isEventGame = isEventGame;
        init();
    }

    public TRexGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TRexGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Decodes every bitmap once, copies the player and rock pixels for collision tests, and
     * creates DOT_COUNT background dots with radii below 3dp.
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(dpToPx(2));
        paint.setTextSize(dpToPx(20));

        playerRect = new RectF();
        upInterpolator = new LinearOutSlowInInterpolator();
        downInterpolator = new FastOutLinearInInterpolator();

        enemies = new ArrayList<>();
        eventStars = new ArrayList<>();
        random = new Random();
        isLose = false;
        gameTime = 0;

        allBitmaps = new LinkedList<>();

        trexBitmaps = new ArrayList<>();
        trexBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.dino_1));

        trexBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.dino_2));
        trexBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.dino_3));
        trexBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.dino_4));
        trexBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.dino_5));
        trexBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.dino_6));
        trexBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.dino_7));
        trexBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.dino_8));
        trexBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.dino_9));
        trexBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.dino_10));
        roadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.road);
        mountainsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mountains_1);
        mountains2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mountains_2);
        cloudsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clouds);
        moonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.moon);
        starBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bonus_star);

        roadRect = new RectF();
        mountainsRect = new RectF();
        mountains2Rect = new RectF();
        cloudsRect = new RectF();
        moonRect = new RectF();

        enemyBitmaps = new ArrayList<>();
        enemyBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.high_rock));
        enemyBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.rock_3));
        enemyBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.rock_5));
        enemyBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.rock_6));
        enemyBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.rock_7));
        Bitmap rock2 = BitmapFactory.decodeResource(getResources(), R.drawable.rock_2);
        enemyBitmaps.add(rock2);
        enemyBitmaps.add(rock2);
        Bitmap rock4 = BitmapFactory.decodeResource(getResources(), R.drawable.rock_4);
        enemyBitmaps.add(rock4);
        enemyBitmaps.add(rock4);
        enemyBitmaps.add(rock4);

        allBitmaps.addAll(trexBitmaps);
        allBitmaps.add(roadBitmap);
        allBitmaps.add(mountainsBitmap);
        allBitmaps.add(mountains2Bitmap);
        allBitmaps.add(cloudsBitmap);
        allBitmaps.add(moonBitmap);
        allBitmaps.add(starBitmap);
        allBitmaps.addAll(enemyBitmaps);

        trexPixels = new ArrayList<>();
        for(Bitmap b : trexBitmaps) {
            int[] pix = new int[b.getHeight() * b.getWidth()];
            b.getPixels(pix, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            trexPixels.add(pix);
        }
        enemyPixels = new ArrayList<>();
        for(Bitmap b : enemyBitmaps) {
            int[] pix = new int[b.getHeight() * b.getWidth()];
            b.getPixels(pix, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            enemyPixels.add(pix);
        }

        dots = new ArrayList<>();
        float maxRadius = dpToPx(3);
        for(int i = 0; i < DOT_COUNT; i++) {
            dots.add(new Dot(random.nextFloat() * maxRadius));
        }


        coefficient = START_COEFFICIENT;
    }

    /**
     * Each frame updates the clock and score, adapts the scale to the view size, advances the jump
     * or run animation, draws the layers from back to front, resolves collisions, and then calls
     * invalidate so drawing continues every frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float progress = 0;
        int trexFrameNumber = 0;

        if (!isLose) {
            // Power-ups expire by wall clock, not game time. While paused, pausedTime is non-zero,
            // so they cannot expire; onResume then pushes their end times back by the pause
            // length.
            if (isSlow && System.currentTimeMillis() > endSlowTime && pausedTime == 0) {
                endSlowTime = 0;
                isSlow = false;
                slowKoef = 1;
            }
            if (isArmored && System.currentTimeMillis() > endArmorTime && pausedTime == 0) {
                endArmorTime = 0;
                isArmored = false;
            }

            if (lastFrameTime == 0) {
                lastFrameTime = System.currentTimeMillis();
            }
            long curTime = System.currentTimeMillis();
            // Elapsed real time is divided by the previous frame's coefficient. For example, 30 ms
            // at coefficient 1.5 rounds to 20 game ms.
            long deltaTime = Math.round((curTime - lastFrameTime) * (1 / coefficient));
            // While frozen, the delta is thrown away but lastFrameTime is still updated below, so
            // resuming does not make game time jump ahead.
            if(slowKoef == STOP_KOEF) {
                gameTime += deltaTime * 0;
            } else {
                gameTime += deltaTime;
            }
            lastFrameTime = curTime;
            int previousPoints = currentPoints;
            // The cast applies before the division, so the score is half of gameTime, truncated.
            // The speed tiers below use this score, so a lower coefficient means faster play as
            // the score rises.
            currentPoints = (int) gameTime / 2;

            if (currentPoints < 1000) {
                coefficient = START_COEFFICIENT;
            } else if (currentPoints < 20000) {
                coefficient = 1.4f;
            } else if (currentPoints < 40000) {
                coefficient = 1.3f;
            } else if (currentPoints < 60000) {
                coefficient = 1.2f;
            } else if (currentPoints < 80000) {
                coefficient = 1.1f;
            } else if (currentPoints < 100000) {
                coefficient = 1;
            } else if (currentPoints < 140000) {
                coefficient = 0.9f;
            } else if (currentPoints < 180000) {
                coefficient = 0.8f;
            } else {
                coefficient = FINAL_COEFFICIENT;
            }

//Slow motion logic
            coefficient = coefficient * slowKoef;


            // Listeners are told only when the score actually rises, so frozen frames send
            // nothing.
            if (currentPoints > previousPoints && trexGameListener != null) {
                trexGameListener.onScoreChanged(currentPoints);
            }
        }

        // A view with no size yet skips drawing but asks for another frame. This also keeps
        // viewWidth positive for the random.nextInt calls in drawStars.
        if (getWidth() <= 0 || getHeight() <= 0) {
            invalidate();
            return;
        }
        // Scale values are recomputed only when the size changes. divider makes the road, drawn at
        // twice its bitmap size, exactly fill the width: with a 1080 px view and a 540 px road
        // bitmap, divider is 1.
        if (getWidth() != viewWidth || getHeight() != viewHeight) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            maxJump = viewWidth * 0.35f;
            divider = viewWidth / (roadBitmap.getWidth() * 2.f);
            trexDivider = 0.7f * divider;
            enemyDivider = 0.5f * divider;
        }


        if (jumpStartTime > 0) {
            // Jump progress runs from 0 to 1 over JUMP_TIME game ms, so slow motion and pauses
            // stretch the jump arc too.
            progress = (gameTime - jumpStartTime) / (float) JUMP_TIME;
            // When the jump ends, the landing particles are requested. A buffered tap starts a new
            // jump right away; otherwise the player rests at position 0 this frame.
            if (progress > 1) {
                progress = 0;
                jumpStartTime = 0;
                performJumpAnimation = true;
                if (performNextJump) {
                    performNextJump = false;
                    jump();
                }
            }

            // Example: at progress 0.225 the rising curve is sampled at 0.5. Between 0.45 and 0.55
            // the player stays at the top. From 0.55 onward, 1 - progress shrinks from 0.45 to 0,
            // which is scaled to a fall from 1 to 0.
            if (progress < UP_TIME) {
                progress = progress / UP_TIME;
                playerPosition = upInterpolator.getInterpolation(progress);
            } else if (progress < UP_TIME + FLY_TIME) {
                playerPosition = 1;
            } else {
                progress = 1 - progress;
                progress = progress / DOWN_TIME;

                playerPosition = downInterpolator.getInterpolation(progress);
            }
            performRunAnimation = false;

        } else {

            // Cycles through the 10 running frames every ANIMATION_TIME of 240 game ms. For
            // example, gameTime % 240 = 130 gives frame 5. While jumping, frame 0 is used.
            trexFrameNumber = (int) (trexBitmaps.size() * ((gameTime % ANIMATION_TIME) / (float) ANIMATION_TIME));

            // Running dust is requested at most once every 100 game ms. The first such moment
            // after the first tutorial jump turns the tutorial back on, so it is shown a second
            // time.
            if (gameTime - lastRunAnimation > RUN_PARTICLE_DELAY) {
                performRunAnimation = true;
                lastRunAnimation = gameTime;
                if(!showTutorial && tutorialJumps == 1) {
                    showTutorial = true;
                }
            }
        }

        // fieldY is the top of the road strip, whose height keeps the road's aspect ratio at full
        // width. The ground line, fieldPlayer, lies 15% down into that strip.
        fieldY = getHeight() - roadBitmap.getHeight() * 2 * divider;
        fieldPlayer = fieldY + roadBitmap.getHeight() * 2 * divider * 0.15f;

        // The drawing order sets the layering: sky dots, moon, clouds, far and near mountains,
        // road, rocks, stars, then the player.
        drawStars(canvas);
        drawMoon(canvas);
        drawClouds(canvas);
        drawMountains2(canvas);
        drawMountains(canvas);
        drawRoad(canvas);
        drawEnemies(canvas);
        if(isEventGame) drawEventStars(canvas);
        drawPlayer(trexFrameNumber, canvas);
        // Collisions are tested after drawing, so playerRect and every rock rect already hold this
        // frame's positions.
        checkLose(trexFrameNumber);
        if(crashedEnemy != null && animationListener != null) {
            enemies.remove(crashedEnemy);
            animationListener.onEnemyCrush(crashedEnemy.getRect());
            if(trexGameListener != null) trexGameListener.onRockCrush();
            crashedEnemy = null;
        }
        invalidate();
    }

    /**
     * Two road copies, each one view width wide, are drawn side by side. The first slides from x =
     * viewWidth to 0 over MOVE_TIME and the second sits one width to its left, so the road scrolls
     * without a gap.
     */
    private void drawRoad(Canvas canvas) {

        roadRect.left = 0;
        roadRect.top = fieldY;
        roadRect.right = viewWidth;
        roadRect.bottom = getHeight();
        float r = 1 - (gameTime % MOVE_TIME) / (float) MOVE_TIME;
        roadRect.offset(viewWidth * r, 0);
        canvas.drawBitmap(roadBitmap, null, roadRect, paint);

        roadRect.offset(-viewWidth, 0);
        canvas.drawBitmap(roadBitmap, null, roadRect, paint);
    }

    /**
     * Each dot lives DOT_LIFE_TIME game ms at a random spot above the road, fading in over its
     * first 20% and out over its last 20%. For example, at 10% of its life the alpha is 255 * 0.5
     * = 127.
     */
    private void drawStars(Canvas canvas) {
        paint.setColor(Color.WHITE);
        int move = 0;
        for(Dot dot : dots) {
            // A show time of -1 marks a dot that has not been placed yet. These first placements
            // get show times 40 ms apart in the past, so they appear at staggered points in their
            // life.
            if(dot.getShowTime() == -1) {
                dot.setX(random.nextInt(viewWidth));
                dot.setY(random.nextInt((int) fieldY));
                dot.setShowTime(gameTime - move * 40);
                move++;
            } if(dot.getShowTime() + DOT_LIFE_TIME < gameTime) {
                dot.setX(random.nextInt(viewWidth));
                dot.setY(random.nextInt((int) fieldY));
                dot.setShowTime(gameTime + move * 40);
                move++;
            }
            if(dot.getShowTime() <= gameTime) {
                float oneDotLifeTime = (gameTime - dot.getShowTime()) / (float) DOT_LIFE_TIME;
                if(oneDotLifeTime < 0.2) {
                    paint.setAlpha((int) (255 *  oneDotLifeTime * 5));
                } else if(oneDotLifeTime > 0.8) {
                    paint.setAlpha((int) (255 * (1 - oneDotLifeTime)  * 5));
                } else {
                    paint.setAlpha(255);
                }
                canvas.drawCircle(dot.getX(), dot.getY(), dot.getRadius(), paint);
            }
        }
        // The alpha is reset because the same Paint draws every later bitmap.
        paint.setAlpha(255);
    }

    /**
     * The moon is a single copy that moves from just past the right edge (r = 1) to fully off the
     * left edge (offset -w) over MOON_TIME.
     */
    private void drawMoon(Canvas canvas) {

        float moonSize = divider * moonBitmap.getHeight();
        moonRect.left = 0;
        moonRect.top = 0;
        moonRect.right = moonSize;
        moonRect.bottom = moonSize;
        float r = 1 - (gameTime % MOON_TIME) / (float) MOON_TIME;
        float w = moonBitmap.getWidth() * divider;
        moonRect.offset(r * (viewWidth + w) - w, 0);
        canvas.drawBitmap(moonBitmap, null, moonRect, paint);
    }

    /**
     * Same scheme as the road with two tiled copies, but each copy is the bitmap's own scaled
     * width and the bottom sits on the ground line. The longer periods of the far mountains and
     * clouds make those layers scroll more slowly.
     */
    private void drawMountains(Canvas canvas) {

        mountainsRect.left = 0;
        mountainsRect.top = fieldPlayer - divider * (mountainsBitmap.getHeight() * 2);
        mountainsRect.right = divider * (mountainsBitmap.getWidth() * 2);
        mountainsRect.bottom = fieldPlayer;
        float r = 1 - (gameTime % MOUNTAINS_TIME) / (float) MOUNTAINS_TIME;
        float w = mountainsBitmap.getWidth() * 2 * divider;
        mountainsRect.offset(r * w, 0);
        canvas.drawBitmap(mountainsBitmap, null, mountainsRect, paint);

        mountainsRect.offset(-w, 0);
        canvas.drawBitmap(mountainsBitmap, null, mountainsRect, paint);
    }

    private void drawMountains2(Canvas canvas) {
        mountains2Rect.left = 0;
        mountains2Rect.top = fieldPlayer - divider * (mountains2Bitmap.getHeight() * 2);
        mountains2Rect.right = divider * (mountains2Bitmap.getWidth() * 2);
        mountains2Rect.bottom = fieldPlayer;
        float r = 1 - (gameTime % MOUNTAINS2_TIME) / (float) MOUNTAINS2_TIME;
        float w = mountains2Bitmap.getWidth() * 2 * divider;
        mountains2Rect.offset(r * w, 0);
        canvas.drawBitmap(mountains2Bitmap, null, mountains2Rect, paint);

        mountains2Rect.offset(-w, 0);
        canvas.drawBitmap(mountains2Bitmap, null, mountains2Rect, paint);
    }

    private void drawClouds(Canvas canvas) {
        cloudsRect.left = 0;
        cloudsRect.top = divider * (cloudsBitmap.getHeight() * 2) * 0.05f;
        cloudsRect.right = divider * (cloudsBitmap.getWidth() * 2);
        cloudsRect.bottom = divider * (cloudsBitmap.getHeight() * 2)  * 1.05f;
        float r = 1 - (gameTime % CLOUD_TIME) / (float) CLOUD_TIME;
        float w = cloudsBitmap.getWidth() * 2 * divider;
        cloudsRect.offset(r * w, 0);
        canvas.drawBitmap(cloudsBitmap, null, cloudsRect, paint);

        cloudsRect.offset(-w, 0);
        canvas.drawBitmap(cloudsBitmap, null, cloudsRect, paint);
    }

    /**
     * The player is drawn at a fixed x, a quarter of its width from the left edge, and lifted by
     * maxJump times playerPosition above the ground line.
     */
    private void drawPlayer(int trexFrameNumber, Canvas canvas) {
        float width = trexBitmaps.get(0).getWidth() * trexDivider;
        float height = trexBitmaps.get(0).getHeight() * trexDivider;
        playerRect.left = 0.25f * width;
        playerRect.top = fieldPlayer - height - maxJump * playerPosition;
        playerRect.right = playerRect.left + width;
        playerRect.bottom = playerRect.top + height;
        canvas.drawBitmap(trexBitmaps.get(trexFrameNumber), null, playerRect, paint);
        if (performJumpAnimation) {
            performJumpAnimation = false;
            if (animationListener != null) {
                // The particle origin is the player's bottom edge. The same call serves both
                // landing and running dust.
                animationListener.onAnimationRun(playerRect.left, playerRect.bottom, playerRect.right, -1);
            }
        } else if (performRunAnimation) {
            performRunAnimation = false;
            if (animationListener != null) {
                animationListener.onAnimationRun(playerRect.left, playerRect.bottom, playerRect.right, -1);
                trexGameListener.onRun();
            }
        }
    }

    /**
     * Iterates backwards so remove(i) does not skip the next element. Stars move like rocks but
     * are drawn ten of their own heights above the ground.
     */
    private void drawEventStars(Canvas canvas) {
        for(int i = eventStars.size() - 1; i >= 0; i--) {
            Star star = eventStars.get(i);
            float progress = 1 - (gameTime - star.getStartTime()) / (float) MOVE_TIME;
            star.setXPosition(progress);
            float width = starBitmap.getWidth() * enemyDivider;
            float height = starBitmap.getHeight() * enemyDivider;
            float left = viewWidth * star.getXPosition();
            float top = fieldPlayer - height;
            star.getRect().left = left;
            star.getRect().top = top;
            star.getRect().right = star.getRect().left + width;
            star.getRect().bottom = star.getRect().top + height;
            star.getRect().offset(0, star.getRect().height() * -10);

            if(star.getRect().right < 0) {
                eventStars.remove(i);
            } else {
                canvas.drawBitmap(starBitmap, null, star.getRect(), paint);
            }
        }
    }

    private void drawEnemies(Canvas canvas) {
        // At most one rock is added per frame, and only once gameTime passes nextEnemyTime.
        if(gameTime > nextEnemyTime) {
            addEnemy();
        }

        for(int i = enemies.size() - 1; i >= 0; i--) {
            Enemy enemy = enemies.get(i);

            // Progress 1 puts the rock's left edge at the right edge of the view and 0 puts it at
            // x = 0. It keeps going negative until the rect's right edge is off screen, then the
            // rock is removed.
            float progress = 1 - (gameTime - enemy.getStartTime()) / (float) MOVE_TIME;
            enemy.setXPosition(progress);

            Bitmap enemyImage = enemyBitmaps.get(enemy.getType());

            float width = enemyImage.getWidth() * enemyDivider;
            float height = enemyImage.getHeight() * enemyDivider;
            float left = viewWidth * enemy.getXPosition();
            float top = fieldPlayer - height;
            enemy.getRect().left = left;
            enemy.getRect().top = top;
            enemy.getRect().right = enemy.getRect().left + width;
            enemy.getRect().bottom = enemy.getRect().top + height;

            // Types 5 to 9 are raised off the ground by a multiple of their own height, for
            // example 4 heights for type 7. Types 0 to 4 stay on the ground line.
            switch (enemy.getType()) {
                case 5:
                    enemy.getRect().offset(0, enemy.getRect().height() * -3);
                    break;
                case 6:
                    enemy.getRect().offset(0, enemy.getRect().height() * -0.75f);
                    break;
                case 7:
                    enemy.getRect().offset(0, enemy.getRect().height() * -4);
                    break;
                case 8:
                    enemy.getRect().offset(0, enemy.getRect().height() * -2);
                    break;
                case 9:
                    enemy.getRect().offset(0, enemy.getRect().height() * -1);
                    break;
            }


            if(enemy.getRect().right < 0) {
                enemies.remove(i);
            } else {
                canvas.drawBitmap(enemyImage, null, enemy.getRect(), paint);
            }

            // The tutorial freezes the game only for rocks that are not types 5 or 7. It triggers
            // when the rock's left edge comes within half its width of the player's right edge,
            // and only if the game is running at normal speed.
            if(showTutorial && enemy.getType() != 5 && enemy.getType() != 7) {
                if(enemy.getRect().left < playerRect.right + enemy.getRect().width() / 2 &&
                        slowKoef == 1) {
                    slowKoef = STOP_KOEF;

                    // The path is a one-pixel vertical segment centered on the player, one player
                    // height above its head.
                    final Path buttonTip = new Path();
                    buttonTip.moveTo(playerRect.centerX(), playerRect.top - playerRect.height());
                    buttonTip.lineTo(playerRect.centerX(), playerRect.top - playerRect.height() + 1);

                    if(trexGameListener != null) {
                        trexGameListener.onShowTutorial(buttonTip);
                    }
                }
            }
        }
    }

    /**
     * Runs a bounding-box test first and then a per-pixel test. It stops at the first real hit, so
     * at most one rock is handled per frame.
     */
    private void checkLose(int trexFrameNumber) {
        if(isLose) return;

        for(Enemy enemy : enemies) {
            if(enemy.getRect().intersects(playerRect.left, playerRect.top, playerRect.right, playerRect.bottom)) {
                int[] trexPixels = this.trexPixels.get(trexFrameNumber);
                Bitmap trexBmp = trexBitmaps.get(trexFrameNumber);
                RectF trexRect = playerRect;

                int[] enemyPixels = this.enemyPixels.get(enemy.getType());
                Bitmap enemyBmp = enemyBitmaps.get(enemy.getType());
                RectF enemyRect = enemy.getRect();

                int enemyWidth = enemyBmp.getWidth();
                int trexWidth = trexBmp.getWidth();
                int trexHeight = trexBmp.getHeight();

                // pixel-perfect collision: map each opaque enemy pixel into the trex bitmap
                for (int i = 0; i < enemyPixels.length; i++) {
                    if (Color.alpha(enemyPixels[i]) == 255) {
                        int x1 = i % enemyWidth;
                        int y1 = i / enemyWidth;
                        float newX = enemyRect.left + enemyDivider * x1;
                        float newY = enemyRect.top + enemyDivider * y1;
                        int x = (int) ((newX - trexRect.left) / trexDivider);
                        if (x >= 0 && x < trexWidth) {
                            int y = (int) ((newY - trexRect.top) / trexDivider);
                            if (y >= 0 && y < trexHeight) {
                                if (Color.alpha(trexPixels[trexWidth * y + x]) == 255) {
                                    // Armor turns a hit into a crushed rock: onDraw removes the
                                    // rock instead of ending the game.
                                    if(isArmored) {
                                        crashedEnemy = enemy;
                                    } else {
                                        isLose = true;

                                        canTouch = false;

                                        if(trexGameListener != null) {
                                            // Game time is frozen only when a game listener is
                                            // set. canTouch stays false until onResume sets it
                                            // again.
                                            slowKoef = STOP_KOEF;

                                            trexGameListener.onEndGame();
                                        }
                                    }

                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Stars use only the bounding-box test. If several overlap the player in one frame, each
        // is reported, but only the last one found is removed.
        Star starToRemove = null;
        for(Star star : eventStars) {
            if(star.getRect().intersects(playerRect.left, playerRect.top, playerRect.right, playerRect.bottom)) {
                if(trexGameListener != null) {
                    trexGameListener.onStarCollected();
                    trexGameListener.onScoreChanged(currentPoints);
                }
                starToRemove = star;
            }
        }

        if(starToRemove != null) {
            eventStars.remove(starToRemove);
        }
    }

    /**
     * Every event is consumed. Only ACTION_DOWN acts, and not after a loss or before onResume.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isLose) {
            return true;
        }

        if (!canTouch) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // While the tutorial is armed but not yet frozen, taps are ignored so the player
                // waits for the prompt.
                if(slowKoef == 1 && showTutorial) {
                    return true;
                }

                // A tap while frozen counts as a tutorial jump and restores normal speed.
                // onHideTutorial receives true only for the first such tap.
                if(slowKoef == STOP_KOEF) {
                    tutorialJumps++;

                    slowKoef = 1;
                    showTutorial = false;

                    if(trexGameListener != null) {
                        trexGameListener.onHideTutorial(tutorialJumps < 2);
                    }
                }

                if (jumpStartTime != 0) {
                    // During a jump, a tap is buffered only in the falling part, after 55% of the
                    // jump. Earlier taps are dropped.
                    if ((gameTime - jumpStartTime) / (float) JUMP_TIME > UP_TIME + FLY_TIME) {

                        performNextJump = true;
                    }
                } else {
                    jump();
                }
            }
            break;
        }

        return true;
    }

    private void jump() {
        trexGameListener.onJump();
        // The start is stored in game time, and onDraw treats a non-zero value as jumping.
        jumpStartTime = gameTime;
    }

    /**
     * In event games, types 5 and 7 become bonus stars instead of rocks. Either way, the next
     * spawn time is scheduled.
     */
    private void addEnemy() {
        Enemy newEnemy = new Enemy(random, gameTime);
        if(isEventGame) {
            if(newEnemy.getType() == 5 || newEnemy.getType() == 7) {
                eventStars.add(new Star(random, gameTime));
            } else {
                enemies.add(newEnemy);
            }
        } else {
            enemies.add(newEnemy);
        }
        nextEnemyTime = gameTime + NEXT_ENEMY_TIME + random.nextInt(NEXT_ENEMY_TIME_DURATION);
    }

    private void addEventStar() {
        Star newStar = new Star(random, gameTime);
        eventStars.add(newStar);
    }

    public void setTrexGameListener(TrexGameListener gameListener) {
        trexGameListener = gameListener;
    }

    public void setAnimationListener(AnimationListener listener) {
        animationListener = listener;
    }

    /**
     * Returns false and leaves the end time unchanged if slow motion is already active. Otherwise
     * it halves game speed for the given number of wall-clock ms.
     */
    public boolean callSlowTrex(long time) {
        if (isSlow) {
            return false;
        } else {
            isSlow = true;
            slowKoef = 2.0f;
            endSlowTime = System.currentTimeMillis() + time;
            return true;
        }
    }

    /**
     * Returns false if armor is already active. The end time is in wall-clock ms and is checked in
     * onDraw.
     */
    public boolean callArmorTrex(long time) {
        if (isArmored) {
            return false;
        } else {
            isArmored = true;
            endArmorTime = System.currentTimeMillis() + time;
            return true;
        }
    }

    /**
     * Freezes game time and blocks touches, and records when the pause started so onResume can
     * extend the timers.
     */
    public void onPause() {
        canTouch = false;
        pausedTime = System.currentTimeMillis();
        slowKoef = STOP_KOEF;
    }

    /**
     * Restores slow or normal speed, re-enables touches, and shifts both power-up end times by the
     * pause length. For example, a 5 s pause moves endSlowTime 5 s later.
     */
    public void onResume() {
        slowKoef = isSlow ? 2.0f : 1;
        canTouch = true;
        if (isSlow) {
            endSlowTime += System.currentTimeMillis() - pausedTime;
        }
        if (isArmored) {
            endArmorTime += System.currentTimeMillis() - pausedTime;
        }
        pausedTime = 0;
    }

    /**
     * Restarts play from the current score and clock: the rocks are removed and the player is back
     * on the ground.
     */
    public void onContinueGame() {
        isLose = false;
        slowKoef = 1;
        enemies.clear();

        jumpStartTime = 0;
        playerPosition = 0;
        invalidate();
    }

    /**
     * Every bitmap is recycled through allBitmaps, after the lists and fields that also point to
     * them are cleared or set to null.
     */
    @Override
    protected void onDetachedFromWindow() {
        trexBitmaps.clear();
        roadBitmap = null;
        mountainsBitmap = null;
        mountains2Bitmap = null;
        cloudsBitmap = null;
        moonBitmap = null;
        enemyBitmaps.clear();

        for(Bitmap b : allBitmaps) {
            if(b != null) b.recycle();
        }
        allBitmaps.clear();
        enemyPixels.clear();

        super.onDetachedFromWindow();
    }
}
