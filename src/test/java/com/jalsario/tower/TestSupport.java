/*
 * Test helpers that stand in for what Android and a player would do. They supply media info to
 * Robolectric's MediaPlayer and reset static singletons between tests. They start a game from the
 * same intent the map builds, advance the paused main looper, and send synthetic touches.
 * startGame and the touch helpers all end with idle, so work posted by a launch or a gesture has
 * run before the test checks anything.
 */
package com.jalsario.tower;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieTask;
import com.jalsario.tower.activity.BaseGameActivity;
import com.jalsario.tower.utils.AppBackgroundHelper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Executor;

/** The host's part in the tests: media info for MediaPlayer, starting screens as Android does, touches as a player gives them. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Robolectric's MediaPlayer needs media info for every source it is given; real devices read it from the file. */
    public static void mediaInfo() {
        // Every data source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Robolectric makes a new Application for each test but keeps the app's static singletons, which a real
     * process would not: this gives the foreground tracker and the music player a fresh start, as a new process has.
     * The tracker that App.onCreate registered is unregistered first, so that one tracker counts played time.
     */
    public static void newProcess() throws ReflectiveOperationException {
        // The old tracker is unregistered while the static field still points to it; after the
        // reset it could no longer be found.
        if (AppBackgroundHelper.get() != null) {
            RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(AppBackgroundHelper.get());
        }
        // Clears both static fields by reflection, so the next init or use creates new objects.
        for (String[] field : new String[][]{{"AppBackgroundHelper", "instance"}, {"SoundUtils", "mediaPlayer"}}) {
            Field f = Class.forName("com.jalsario.tower.utils." + field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Registers one new tracker on this test's Application.
        AppBackgroundHelper.init(RuntimeEnvironment.getApplication());
        mediaInfo();
    }

    /** Starts a game as the map does, through BaseGameActivity.getGameIntent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startGame(int gameId, int mode) {
        mediaInfo();
        // The intent decides which activity class is built, so a test starts whatever class the
        // map would start for that game id.
        Intent intent = BaseGameActivity.getGameIntent(RuntimeEnvironment.getApplication(), gameId, mode);
        Class<T> cls;
        try {
            cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // Runs the messages posted during setup before the test looks at the screen.
        idle(0);
        return controller;
    }

    /** The game's own view, which the game screen holds inside its container. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T gameView(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.container);
        // The game view sits one layout level down: first child of the container, then that
        // child's first child.
        return (T) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    /** A rule that has Lottie load the combo animations at once on the test's thread, as its own executor would later. */
    public static TestRule lottieAtOnce() {
        return new ExternalResource() {
            private Executor executor;

            @Override
            protected void before() {
                executor = LottieTask.EXECUTOR;
                LottieTask.EXECUTOR = Runnable::run;
            }

            @Override
            protected void after() {
                // after() runs even when the test fails, so the next test gets Lottie's own
                // executor back.
                LottieTask.EXECUTOR = executor;
            }
        };
    }

    /** Moves the paused main looper (handlers, animators) on by ms. */
    public static void idle(long ms) {
        // The looper's clock moves on by ms and every task due by then runs; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lays a view out at the given size so that game views get their onSizeChanged. */
    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Sends a single-pointer event with its down time and event time both set to now. The event is
     * recycled once the view has handled it.
     */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    public static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Down and up are 50 ms apart, so the view sees a short press.
        idle(50);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(0);
    }

    /** A finger drag from (x1, y1) to (x2, y2) in steps, then released. */
    public static void drag(View view, float x1, float y1, float x2, float y2, int steps) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= steps; i++) {
            // 16 ms between moves, about one frame at 60 Hz, so animators and handlers run between
            // steps.
            idle(16);
            // Positions step in a straight line: 4 steps from x 0 to 100 send moves at 25, 50, 75
            // and 100. The last move lands exactly on the target.
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y2);
        idle(0);
    }
}
