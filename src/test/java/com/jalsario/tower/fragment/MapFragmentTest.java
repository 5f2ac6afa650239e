/*
 * Drives MenuActivity under Robolectric with native graphics on a fixed screen size, presses Play
 * to reach the map, and checks it by recording what MapView draws into a Screen canvas. Tests find
 * games by comparing each drawn bitmap with a decoded drawable, then tap or drag at the recorded
 * rectangles with MotionEvents sent straight to MapView. Prefs holds the shared state: tests seed
 * it before openMap and assert on it after taps, dialog clicks, waits and lifecycle calls. Every
 * test must call openMap first, because controller, activity and mapView are set there, and play
 * looks mapView up again on each return to the map.
 */
package com.jalsario.tower.fragment;

import static com.jalsario.tower.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalsario.tower.DropDomActivity;
import com.jalsario.tower.R;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.activity.MenuActivity;
import com.jalsario.tower.dialog.DialogAchievements;
import com.jalsario.tower.dialog.DialogLeaderBoard;
import com.jalsario.tower.dialog.DialogUnlockGame;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.view.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The map tab as MenuActivity shows it: what MapView draws, taps at the places it drew, and the map's dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapFragmentTest {

    /**
     * Kept so tests can pause and resume the activity, which is when the badge and event button
     * are read again.
     */
    private ActivityController<MenuActivity> controller;
    private MenuActivity activity;
    /**
     * Reassigned by every play(), since leaving the map and pressing Play again may give a
     * different view.
     */
    private MapView mapView;

    /** Records the bitmaps and texts MapView draws, so a test reads the screen the player sees. */
    static class Screen extends Canvas {
        /**
         * bitmaps, rects and grey are parallel lists: index i of each describes the same draw
         * call, in drawing order. texts is kept apart and records no positions.
         */
        final List<Bitmap> bitmaps = new ArrayList<>();
        final List<RectF> rects = new ArrayList<>();
        /**
         * True when the draw's paint carries any colour filter; the tests read that as the locked
         * look, whatever the filter is.
         */
        final List<Boolean> grey = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        /**
         * Drawing still reaches a real bitmap, so overriding the draw calls only adds recording
         * and changes nothing drawn.
         */
        Screen(Bitmap b) {
            super(b);
        }

        /**
         * Callers pass a copied rectangle, so a later change to the RectF given to drawBitmap
         * cannot alter what was recorded.
         */
        private void add(Bitmap b, RectF r, Paint p) {
            bitmaps.add(b);
            rects.add(r);
            grey.add(p != null && p.getColorFilter() != null);
        }

        /**
         * Only these two drawBitmap overloads and this drawText are recorded; anything drawn
         * through other Canvas methods never shows in the lists.
         */
        @Override
        public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) {
            add(b, new RectF(dst), p);
            super.drawBitmap(b, src, dst, p);
        }

        @Override
        public void drawBitmap(Bitmap b, float left, float top, Paint p) {
            // With no destination rectangle the drawn area is the bitmap's own size at left and
            // top, e.g. a 40x30 bitmap at (10, 20) records (10, 20, 50, 50).
            add(b, new RectF(left, top, left + b.getWidth(), top + b.getHeight()), p);
            super.drawBitmap(b, left, top, p);
        }

        @Override
        public void drawText(String text, float x, float y, Paint p) {
            texts.add(text);
            super.drawText(text, x, y, p);
        }

        /** Index of the first draw of a drawable, -1 when it is not on screen. */
        int find(int drawable) {
            // sameAs matches only a bitmap of identical size, config and pixels, so a drawable
            // that was drawn scaled or from a different decode would not be found.
            Bitmap wanted = BitmapFactory.decodeResource(mapResources(), drawable);
            for (int i = 0; i < bitmaps.size(); i++) {
                if (bitmaps.get(i).sameAs(wanted)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Counts every draw that matches, e.g. 2 when the same hand bitmap is drawn twice in one
         * pass.
         */
        int count(int drawable) {
            Bitmap wanted = BitmapFactory.decodeResource(mapResources(), drawable);
            int n = 0;
            for (Bitmap b : bitmaps) {
                if (b.sameAs(wanted)) {
                    n++;
                }
            }
            return n;
        }

        /**
         * Fails the test instead of returning null, so callers can use the rectangle directly.
         */
        RectF rect(int drawable) {
            int i = find(drawable);
            assertTrue("not drawn: " + drawable, i >= 0);
            return rects.get(i);
        }

        /**
         * For a drawable that is not on screen find gives -1 and grey.get throws, so the test ends
         * with an exception rather than an assertion message.
         */
        boolean isGrey(int drawable) {
            return grey.get(find(drawable));
        }

        /** The score plate drawn over a game, null when there is none. */
        RectF plateOver(int game) {
            // A plate counts when it ends at or above the game's top and spans the game's
            // horizontal centre; for a game at x 100..200 with top 300, a plate at (120, 250, 180,
            // 290) matches. The first match in drawing order wins, even one far above the game.
            RectF g = rect(game);
            Bitmap plate = BitmapFactory.decodeResource(mapResources(), R.drawable.map_result_bg);
            for (int i = 0; i < bitmaps.size(); i++) {
                RectF r = rects.get(i);
                if (bitmaps.get(i).sameAs(plate) && r.bottom <= g.top && r.left < g.centerX() && r.right > g.centerX()) {
                    return r;
                }
            }
            return null;
        }

        /**
         * String.matches must match the whole text, so "1:59:\\d\\d" does not match "11:59:05".
         */
        boolean shows(String regex) {
            for (String t : texts) {
                if (t.matches(regex)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static Resources mapResources() {
        return RuntimeEnvironment.getApplication().getResources();
    }

    /** Starts the menu as the launcher does, waits for its background inflate and presses Play. */
    private void openMap() throws InterruptedException {
        // Seeded before setup so the state is already stored when the activity starts.
        Prefs.setPrivacyPolicyAccepted();
        TestSupport.mediaInfo();
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        activity = controller.get();
        // Polls up to 500 times with 10 ms of wall-clock sleep, running the looper each round; if
        // the button never appears, play() fails with a NullPointerException on the null view.
        for (int i = 0; i < 500 && activity.findViewById(R.id.menuPlayBtn) == null; i++) {
            Thread.sleep(10);
            idle(0);
        }
        play();
    }

    private void play() {
        activity.findViewById(R.id.menuPlayBtn).performClick();
        idle(100);
        mapView = activity.findViewById(R.id.mapView);
        // createBitmap rejects a zero width or height, so the view must be laid out before
        // screen() can build its canvas.
        assertTrue(mapView.getWidth() > 0 && mapView.getHeight() > 0);
        screen();
    }

    private Screen screen() {
        // A fresh bitmap and recorder on every call, so each Screen holds exactly one draw pass at
        // the current scroll and animation state.
        Screen s = new Screen(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
        mapView.draw(s);
        return s;
    }

    /** Taps the middle of the part of r that is on screen. */
    private void tapAt(RectF r) {
        // Copied because intersect clips the rectangle in place; it returns false when r lies
        // wholly off screen, which fails the tap.
        RectF v = new RectF(r);
        assertTrue(v.intersect(0, 0, mapView.getWidth(), mapView.getHeight()));
        finger(v.centerX(), 0, v.centerY());
    }

    /**
     * A finger on the map: down at the first y, moves 16 ms apart, resting restMs before it lifts at the last y.
     * The looper does not run in between, as within one frame: under Robolectric any looper run after the down
     * makes GestureDetector report a long press, which swallows the rest of the gesture.
     */
    private void finger(float x, long restMs, float... ys) {
        // All events share down time t and step 16 ms per y: with five ys and restMs 300, moves
        // come at t+16 to t+64, then a move at the last y and the up both at t+364, so the finger
        // stands still for restMs before it lifts.
        long t = SystemClock.uptimeMillis();
        int last = ys.length - 1;
        send(t, t, MotionEvent.ACTION_DOWN, x, ys[0]);
        for (int i = 1; i <= last; i++) {
            send(t, t + 16 * i, MotionEvent.ACTION_MOVE, x, ys[i]);
        }
        if (restMs > 0) {
            send(t, t + 16 * last + restMs, MotionEvent.ACTION_MOVE, x, ys[last]);
        }
        send(t, t + 16 * last + restMs, MotionEvent.ACTION_UP, x, ys[last]);
        // Only after the up does the looper run, so the whole gesture is seen as within one frame.
        idle(0);
    }

    private void send(long down, long time, int action, float x, float y) {
        // Obtained events come from a shared pool, so each is recycled once dispatch returns.
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        mapView.dispatchTouchEvent(e);
        e.recycle();
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Runs the work the click posted before the test asserts on its result.
        idle(0);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mapShowsSevenGamesWithLocksAndPlatesAndScrolls() throws Exception {
        openMap();
        // The foot of the map: two open games with their score plates, the first locked one with its countdown.
        Screen s = screen();
        assertFalse(s.isGrey(R.drawable.level_9_2));
        assertFalse(s.isGrey(R.drawable.level_2));
        assertNotNull(s.plateOver(R.drawable.level_9_2));
        assertNotNull(s.plateOver(R.drawable.level_2));
        assertTrue(s.isGrey(R.drawable.level_3));
        assertNull(s.plateOver(R.drawable.level_3));
        // Exactly one countdown plate and one 1:59 timer: no other locked game shows a countdown
        // at the start scroll.
        assertEquals(1, s.count(R.drawable.game_locked_timer_plate));
        assertTrue(s.shows("1:59:\\d\\d"));
        // level_4 is not drawn at all yet, so it lies beyond the visible part of the map.
        assertEquals(-1, s.find(R.drawable.level_4));

        RectF third = s.rect(R.drawable.level_3);
        // Drags from y 100 to 800 in 175 px steps, a 700 px pull held still for 300 ms; the next
        // check expects level_3 to have moved down by those same 700 px within half a pixel.
        finger(third.centerX(), 300, 100, 275, 450, 625, 800);
        s = screen();
        assertEquals(third.top + 700, s.rect(R.drawable.level_3).top, 0.5f);
        assertTrue(s.isGrey(R.drawable.level_4));
        assertTrue(s.shows("9:59:\\d\\d"));

        // A second 600 px drag with no rest; idle(3000) lets any movement that continues after the
        // lift settle before the screen is read.
        finger(third.centerX(), 0, 200, 400, 600, 800);
        idle(3000);
        s = screen();
        assertTrue(s.isGrey(R.drawable.level_5));
        assertTrue(s.isGrey(R.drawable.level_7_2));
        assertTrue(s.isGrey(R.drawable.slices_tower_full));
        // The higher games show one points plate instead of a timer, with its value drawn as
        // "480K".
        assertEquals(1, s.count(R.drawable.game_locked_points_plate));
        assertTrue(s.texts.contains("480K"));
        assertTrue(s.shows("19:59:\\d\\d") && s.shows("43:59:\\d\\d"));
    }

    @Test
    public void tapOnOpenGameStartsItInDefaultMode() throws Exception {
        openMap();
        tapAt(screen().rect(R.drawable.level_9_2));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DropDomActivity.class.getName(), started.getComponent().getClassName());
        // The -1 default makes a missing extra fail the check instead of passing as 0.
        assertEquals(0, started.getIntExtra("game_mode_extra", -1));
        assertFalse(Prefs.isFirstStart());
    }

    @Test
    public void tapOnLockedGameUnlocksItForCoinsWithItsRevealAndRefusesTooFewCoins() throws Exception {
        // One coin below the 4000 price the dialog shows, so the first press must be refused.
        // Games are counted from 0 in Prefs here: level_3 is game 2 and level_4 is game 3.
        Prefs.setCoins(3999);
        openMap();
        tapAt(screen().rect(R.drawable.level_3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogUnlockGame);
        assertEquals("4000", text(dialog.getWindow().getDecorView(), R.id.unlockPrice));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.text).contains(activity.getString(R.string.t_rex_name)));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.text).contains("50000"));

        click(dialog, R.id.unlockBtn);
        assertEquals(activity.getString(R.string.not_enough_coins_to_unlock_game), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(3999, Prefs.getCoins());
        // Waits past the delay after which a paid unlock is recorded, to show a refused press is
        // never applied later.
        idle(1100);
        assertFalse(Prefs.isGameUnlocked(2));

        Prefs.setCoins(4000);
        click(dialog, R.id.unlockBtn);
        assertFalse(dialog.isShowing());
        assertEquals(0, Prefs.getCoins());
        // Paying takes the coins and closes the dialog at once, but the game keeps its locked look
        // and stays locked in Prefs until the 1100 ms wait below.
        assertTrue(screen().isGrey(R.drawable.level_3));
        idle(1100);
        assertTrue(Prefs.isGameUnlocked(2));
        Screen s = screen();
        assertFalse(s.isGrey(R.drawable.level_3));
        assertNotNull(s.plateOver(R.drawable.level_3));

        // OK closes the offer for the next game and changes nothing.
        tapAt(screen().rect(R.drawable.level_4));
        dialog = ShadowDialog.getLatestDialog();
        // The OK button closes the offer without paying.
        click(dialog, R.id.unlockOkBtn);
        assertFalse(dialog.isShowing());
        idle(1100);
        assertFalse(Prefs.isGameUnlocked(3));
    }

    @Test
    public void tapOnScorePlateOpensThatGamesLeaderboard() throws Exception {
        // Game 1's best score; the plate over level_2 shows it and tapping it opens the
        // leaderboard named for that game.
        Prefs.setMaxScore(1, 1234);
        openMap();
        Screen s = screen();
        assertTrue(s.texts.contains("1234"));
        RectF plate = s.plateOver(R.drawable.level_2);
        assertNotNull(plate);
        tapAt(plate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogLeaderBoard);
        assertEquals(activity.getString(R.string.drop_the_number_name), text(dialog.getWindow().getDecorView(), R.id.bardLabel));
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xhdpi")
    public void tapWhereALockedGamesPlateWouldBeOpensNoLeaderboard() throws Exception {
        openMap();
        // Dragged down by 15 % of its height, the map sits where its games were placed before any scroll; on this
        // taller screen the place above the first locked game, where an open game shows its plate, is on screen.
        finger(screen().rect(R.drawable.level_3).centerX(), 300, 100, 100 + mapView.getHeight() * 0.15f);
        Screen s = screen();
        RectF open = s.rect(R.drawable.level_2);
        RectF locked = s.rect(R.drawable.level_3);
        // A copy of the open game's plate shifted by the offset between the two games, so it lands
        // where the locked game's plate would be while the recorded rectangle stays unchanged.
        RectF place = new RectF(s.plateOver(R.drawable.level_2));
        place.offset(locked.centerX() - open.centerX(), locked.top - open.top);
        tapAt(place);
        // Passes both when no dialog opened and when some other dialog is the latest.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogLeaderBoard);
    }

    @Test
    public void achievementsBadgeCountsReadyOnesAndGetPaysOnce() throws Exception {
        openMap();
        TextView counter = activity.findViewById(R.id.mapAchievementsCounter);
        // Reads the badge before earning, 0 when hidden, so the check holds whatever achievements
        // are already ready in the default state.
        int before = counter.getVisibility() == View.VISIBLE ? Integer.parseInt(counter.getText().toString()) : 0;
        // 2,000 earned coins make achievement 8 ready; the badge counts it on the next resume.
        Prefs.addEarnedCoins(2000);
        controller.pause().resume();
        idle(0);
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals(String.valueOf(before + 1), counter.getText().toString());

        int coins = Prefs.getCoins();
        // Row 7 is achievement 8: rows count from 0, achievement ids from 1.
        View row = openAchievements(7);
        assertEquals(View.VISIBLE, row.findViewById(R.id.getBtn).getVisibility());
        row.findViewById(R.id.getBtn).performClick();
        idle(0);
        assertEquals(coins + 100, Prefs.getCoins());
        assertTrue(Prefs.isAchievementCompleted(8));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The coins text in the achievements dialog shows the new balance at once, before it
        // closes.
        assertEquals(String.valueOf(coins + 100), text(dialog.getWindow().getDecorView(), R.id.mapCoinsText));
        click(dialog, R.id.closeBtn);
        idle(0);
        // After the claim the badge falls back to its earlier count, hidden when that was 0.
        assertEquals(before == 0 ? View.GONE : View.VISIBLE, counter.getVisibility());

        // Opening the list again shows the row as done with no Get button, and the balance is
        // unchanged, so the reward is paid once only.
        row = openAchievements(7);
        assertEquals(View.GONE, row.findViewById(R.id.getBtn).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.doneText).getVisibility());
        assertEquals(coins + 100, Prefs.getCoins());
    }

    /** Opens the achievements dialog from the map and returns the row at the position, after checking it lists ten. */
    private View openAchievements(int position) {
        activity.findViewById(R.id.mapAchievementsBtn).performClick();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogAchievements);
        // getChildCount counts only rows the RecyclerView has laid out, so the dialog is laid out
        // tall enough for all ten rows to be bound.
        TestSupport.layout(dialog.getWindow().getDecorView(), 720, 4000);
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        assertEquals(10, list.getChildCount());
        return list.getChildAt(position);
    }

    @Test
    public void achievementRowsShowProgressFromTheGameState() throws Exception {
        // With game 2 unlocked on top of the two games open at the start, three games are open.
        Prefs.setGameUnlocked(2, true);
        openMap();
        idle(0);
        View row = openAchievements(0);
        // Three of seven games open: 42.86 % shown rounded up.
        assertEquals("43%", text(row, R.id.progressPercents));
        // The progress bar gets the same rounded value as the text, 43.
        assertEquals(43, ((android.widget.ProgressBar) row.findViewById(R.id.progressBar)).getProgress());
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressRoot).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.getBtn).getVisibility());
        assertEquals(activity.getString(R.string.achievement_1_title), text(row, R.id.title));
    }

    @Test
    public void queuedGameIsRevealedOnTheNextVisit() throws Exception {
        openMap();
        // Waits out the first visit's delayed work before leaving, so nothing from it is still
        // pending on return.
        idle(1100);
        activity.onBackPressed();
        idle(100);
        // As the end of a game does when the total score reaches the next game's unlock score.
        Prefs.setNextGameToUnlock(3);
        play();
        // On return the queued game is not unlocked at once; after 1100 ms it is, and the queue is
        // cleared to -1.
        assertFalse(Prefs.isGameUnlocked(3));
        idle(1100);
        assertTrue(Prefs.isGameUnlocked(3));
        assertEquals(-1, Prefs.getNextGameToUnlock());
        Screen s = screen();
        assertFalse(s.isGrey(R.drawable.level_4));
        // The map scrolled so that the revealed game sits in the middle.
        assertEquals(mapView.getHeight() / 2f, s.rect(R.drawable.level_4).centerY(), 1f);
    }

    @Test
    public void mapLeftDuringTheRevealKeepsTheGameQueuedForTheNextVisit() throws Exception {
        // Enough coins for the 4000 price.
        Prefs.setCoins(5000);
        openMap();
        tapAt(screen().rect(R.drawable.level_3));
        click(ShadowDialog.getLatestDialog(), R.id.unlockBtn);
        // Leaves the map after 600 ms, before the 1100 ms after which the unlock is recorded in
        // the other tests.
        idle(600);
        activity.onBackPressed();
        idle(1000);
        // Leaving mid-reveal leaves the game locked but still queued as game 2, so the next visit
        // finishes the reveal.
        assertFalse(Prefs.isGameUnlocked(2));
        assertEquals(2, Prefs.getNextGameToUnlock());
        play();
        idle(1100);
        assertTrue(Prefs.isGameUnlocked(2));
        assertFalse(screen().isGrey(R.drawable.level_3));
    }

    @Test
    public void tutorialHandsShowOnce() throws Exception {
        Prefs.setShowTopScoreTutorial(true);
        openMap();
        Screen s = screen();
        RectF plate = s.rect(R.drawable.map_result_bg);
        assertEquals(1, s.count(R.drawable.hand));
        RectF hand = s.rect(R.drawable.hand);
        assertEquals(plate.centerX(), hand.left, 1f);
        // The tutorial flag is cleared as soon as the first hand is drawn, not when the player
        // taps.
        assertFalse(Prefs.isShowTopScoreTutorial());
        idle(2000);
        // A second hand appears only after 2 s on the map.
        assertEquals(2, screen().count(R.drawable.hand));
        // Tapping the plate removes one hand, and tapping a game removes the other.
        tapAt(plate);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(1, screen().count(R.drawable.hand));
        tapAt(screen().rect(R.drawable.level_9_2));
        assertEquals(0, screen().count(R.drawable.hand));

        activity.onBackPressed();
        idle(100);
        play();
        idle(2500);
        // On the next visit, even after 2.5 s, no hands are drawn, because the flag is already
        // off.
        assertEquals(0, screen().count(R.drawable.hand));
    }

    @Test
    public void eventButtonShowsTimeLeftAndOpensTheEventScreen() throws Exception {
        Prefs.setLastStartEventMillis(System.currentTimeMillis() - 60 * 60 * 1000L);
        openMap();
        idle(0);
        View button = activity.findViewById(R.id.mapEventBtn);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Accepts either leading hour, so the check holds at both sides of an hour boundary while
        // the test runs.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.mapEventTimer).matches("1[34]:\\d\\d:\\d\\d"));
        button.performClick();
        idle(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof EventFragment);
    }

    @Test
    public void eventTimerCountsDownTheEventReadAtTheLastResume() throws Exception {
        long hour = 60 * 60 * 1000L;
        // The first resume reads an event started 14 hours ago; after the pause the start moves to
        // one hour ago, so any tick still counting the first event would show a different hour and
        // fail the match below.
        Prefs.setLastStartEventMillis(System.currentTimeMillis() - 14 * hour);
        openMap();
        idle(400);
        controller.pause();
        Prefs.setLastStartEventMillis(System.currentTimeMillis() - hour);
        controller.resume();
        // For a second, no tick of the first resume's countdown shows its own time.
        for (int i = 0; i < 10; i++) {
            idle(100);
            assertTrue(text(activity.getWindow().getDecorView(), R.id.mapEventTimer).matches("13:\\d\\d:\\d\\d"));
        }
    }

    @Test
    public void eventButtonIsHiddenOutsideTheEventWindowAndAfterTheLastStage() throws Exception {
        long hour = 60 * 60 * 1000L;
        long now = System.currentTimeMillis();
        // A start one hour in the future lies before the event window, so the button is hidden.
        Prefs.setLastStartEventMillis(now + hour);
        openMap();
        View button = activity.findViewById(R.id.mapEventBtn);
        View timer = activity.findViewById(R.id.mapEventTimer);
        assertEquals(View.GONE, button.getVisibility());

        controller.pause();
        Prefs.setLastStartEventMillis(now - 14 * hour);
        controller.resume();
        idle(0);
        assertEquals(View.VISIBLE, button.getVisibility());

        controller.pause();
        Prefs.setLastStartEventMillis(now - 16 * hour);
        controller.resume();
        // No idle is needed: hiding the button and its timer is done by the time resume returns.
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.GONE, timer.getVisibility());

        controller.pause();
        Prefs.setLastStartEventMillis(now - hour);
        // At stage 6 the button stays hidden even though the start lies inside the window.
        Prefs.setEventStage(6);
        controller.resume();
        assertEquals(View.GONE, button.getVisibility());
    }
}
