/*
 * Robolectric tests of the shared game screen, played through DropDom and Drop the Number. The
 * tests drive the activity directly with changeScore and finishGame, clicks and the lifecycle
 * controller, then read the HUD views, the top dialog, the sound pool and the stored preferences.
 * endGame and click both idle the looper, so delayed dialogs and posted work are in place before
 * each check. Continue, unlock, rating and result dialogs are checked in the order they open.
 */
package com.jalsario.tower.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalsario.tower.DropDomActivity;
import com.jalsario.tower.R;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.dialog.DialogContinue;
import com.jalsario.tower.dialog.DialogEventLevelCompleted;
import com.jalsario.tower.dialog.DialogEventLevelFailed;
import com.jalsario.tower.dialog.DialogFail;
import com.jalsario.tower.dialog.DialogRateUs;
import com.jalsario.tower.dialog.DialogSettings;
import com.jalsario.tower.dialog.DialogShop;
import com.jalsario.tower.dialog.DialogUnlockedGame;
import com.jalsario.tower.dialog.DialogWin;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.utils.SoundUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The shared game screen, driven through DropDom (game 0) and Drop the Number (game 1). The level
 * timer and the continue countdown read System.currentTimeMillis: instrumenting their packages
 * puts them on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jalsario.tower.activity", "com.jalsario.tower.dialog"})
public class BaseGameActivityTest {

    private ActivityController<BaseGameActivity> controller;
    private BaseGameActivity game;

    private void start(int gameId, int mode) {
        // The static sound pool survives from one test to the next, so its played history is
        // cleared before each start.
        SoundPool pool = ReflectionHelpers.getStaticField(SoundUtils.class, "soundPool");
        if (pool != null) {
            shadowOf(pool).clearPlayed(); // the sound pool outlives a test
        }
        controller = TestSupport.startGame(gameId, mode);
        game = controller.get();
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(View view) {
        assertTrue(view.performClick());
        TestSupport.idle(0);
    }

    private void click(int id) {
        click(game.findViewById(id));
    }

    /** The dialog on top, if it is showing and of the given type. */
    private static <T extends Dialog> T dialog(Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the top dialog is of another type or has been dismissed.
        return type.isInstance(dialog) && dialog.isShowing() ? type.cast(dialog) : null;
    }

    private float progress() {
        // Reads the progress view's private field by reflection.
        return ReflectionHelpers.getField(game.findViewById(R.id.customProgressView), "progress");
    }

    /** The game reports its final score and ends; the end dialogs open after their delay. */
    private void endGame(int points) {
        // changeScore sets the total score rather than adding to it: 500 and then 1500 leave 1500.
        game.changeScore(points);
        game.finishGame();
        TestSupport.idle(600);
    }

    private static boolean played(int rawRes) {
        SoundPool pool = ReflectionHelpers.getStaticField(SoundUtils.class, "soundPool");
        return pool != null && shadowOf(pool).wasResourcePlayed(rawRes);
    }

    private static int adsCounter() {
        // -1 means the counter was never written.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("ads_counter", -1);
    }

    @Test
    public void hudShowsScoreRecordAndCoinsAndKeepsANewRecordAtOnce() {
        Prefs.setMaxScore(0, 1000);
        Prefs.setCoins(250);
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);

        assertEquals("0", text(R.id.currentScoreTextView));
        assertEquals("1000", text(R.id.maxScoreTextView));
        assertEquals("250", text(R.id.coinsTextView));
        assertEquals(View.GONE, game.findViewById(R.id.timerProgressBar).getVisibility());

        game.changeScore(500);
        assertEquals("500", text(R.id.currentScoreTextView));
        // 500 of the record's 1000 gives 0.5. From 1000 on, the bar stays full.
        assertEquals(0.5f, progress(), 0.001f);

        game.changeScore(1500);
        assertEquals("1500", text(R.id.maxScoreTextView));
        assertEquals(1500, Prefs.getMaxScore(0));
        assertEquals(1f, progress(), 0.001f);
    }

    @Test
    public void progressAimsAtTheNextLockedGameUntilItsUnlockScoreThenAtTheRecord() {
        // game 1 is followed by T-Rex, locked until 50 000 points
        Prefs.setMaxScore(1, 200_000);
        start(1, BaseGameActivity.GAME_MODE_DEFAULT);
        game.changeScore(25_000);
        // 25 000 of T-Rex's 50 000 unlock score gives 0.5. At 100 000 the unlock is passed and the
        // bar aims at the record: 100 000 of 200 000 is again 0.5.
        assertEquals(0.5f, progress(), 0.001f);
        game.changeScore(100_000);
        assertEquals(0.5f, progress(), 0.001f);
        controller.pause().stop().destroy();

        Prefs.setGameUnlocked(2, true);
        start(1, BaseGameActivity.GAME_MODE_DEFAULT);
        game.changeScore(25_000);
        // With T-Rex already unlocked the bar aims at the record from the start: 25 000 of 200 000
        // is 0.125.
        assertEquals(0.125f, progress(), 0.001f);
    }

    @Test
    public void pauseShowsSettingsAndClosingThemResumesTheLevelTimer() {
        Prefs.setEventStage(4); // DropDom's stage 4 runs against a 90 s timer
        start(0, BaseGameActivity.GAME_MODE_EVENT);
        ProgressBar timer = game.findViewById(R.id.timerProgressBar);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(90_000, timer.getMax());

        click(R.id.pauseBtn);
        DialogSettings settings = dialog(DialogSettings.class);
        assertNotNull(settings);
        int paused = timer.getProgress();
        TestSupport.idle(5000);
        // While the settings dialog is open, five seconds pass without the timer moving.
        assertEquals(paused, timer.getProgress());

        click(settings.findViewById(R.id.settingsClose));
        assertFalse(settings.isShowing());
        TestSupport.idle(1000);
        // After closing, the timer counts down again.
        assertTrue(timer.getProgress() < paused);

        // leaving the app pauses too
        controller.pause();
        assertNotNull(dialog(DialogSettings.class));
        int left = timer.getProgress();
        TestSupport.idle(3000);
        assertEquals(left, timer.getProgress());
    }

    @Test
    public void coinButtonOpensTheShopOnceTheTutorialWasShown() {
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);
        click(R.id.coinsRoot);
        assertNull(dialog(DialogShop.class));
        controller.pause().stop().destroy();

        Prefs.setTutorialShown(0);
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);
        click(R.id.coinsRoot);
        DialogShop shop = dialog(DialogShop.class);
        assertNotNull(shop);
        RecyclerView list = shop.findViewById(R.id.shopRecyclerView);
        // A RecyclerView creates its item views only when laid out, so it is given a size before
        // its first child is read.
        TestSupport.layout(list, 600, 2000);
        assertEquals(7, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("250", ((TextView) first.findViewById(R.id.shopTextLabel)).getText().toString());
        assertEquals("coins", ((TextView) first.findViewById(R.id.shopText)).getText().toString());

        click(shop.findViewById(R.id.shopCloseBtn));
        assertFalse(shop.isShowing());
    }

    @Test
    public void boostersShowTheirPriceOrTheOwnedCount() {
        Prefs.addHammers(3);
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);

        assertEquals(View.VISIBLE, game.findViewById(R.id.hummerRoot).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.lightningRoot).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.slowRoot).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.armorRoot).getVisibility());

        assertEquals("3", text(R.id.hummerHintCounter));
        assertEquals(View.VISIBLE, game.findViewById(R.id.hummerHintCounter).getVisibility());
        // Owning hammers shows the count and hides the price; INVISIBLE keeps the price's space in
        // the layout.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.hummerPriceRoot).getVisibility());

        assertEquals("100", text(R.id.lightningPrice));
        assertEquals(View.VISIBLE, game.findViewById(R.id.lightningPriceRoot).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.lightningHintCounter).getVisibility());
    }

    @Test
    public void hintsCostCoinsAreCheckedAgainstTheBalanceAndStopAtFivePerGame() {
        Prefs.setTutorialShown(0);
        Prefs.setCoins(1000);
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);

        click(R.id.hummerBtn);
        // The hammer costs 50 of the 1000 coins.
        assertEquals(950, Prefs.getCoins());
        assertEquals("950", text(R.id.coinsTextView));
        assertEquals(View.VISIBLE, game.findViewById(R.id.hummerHint).getVisibility());
        click(R.id.hummerBtn); // a second tap leaves hammer mode
        assertEquals(View.GONE, game.findViewById(R.id.hummerHint).getVisibility());

        // At the per-game limit of five the tap is refused with a toast: no coins are taken and
        // the shop does not open.
        game.hintsUsed = BaseGameActivity.MAX_HINTS_PER_GAME;
        click(R.id.hummerBtn);
        assertEquals(950, Prefs.getCoins());
        assertEquals("You have used 5 hints in this game", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(DialogShop.class));

        game.hintsUsed = 0;
        // 30 coins is short of the 50 price, so the shop opens instead of charging.
        Prefs.setCoins(30);
        click(R.id.hummerBtn);
        assertEquals(30, Prefs.getCoins());
        assertNotNull(dialog(DialogShop.class)); // short of coins: the shop opens
    }

    @Test
    public void theHintLimitDoesNotApplyInEvents() {
        Prefs.setTutorialShown(0);
        start(0, BaseGameActivity.GAME_MODE_EVENT);
        game.hintsUsed = 7;
        click(R.id.hummerBtn);
        // In events the seven hints already used do not block a hint, and 50 of the starting 100
        // coins are taken.
        assertEquals(50, Prefs.getCoins());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the hand follows its path through PathMeasure
    public void tutorialHandRunsAlongItsPathAndStopsOnceTheMoveIsDone() {
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);
        View handRoot = game.findViewById(R.id.tutorialHandContainer);
        View hand = game.findViewById(R.id.tutorialHand);
        assertEquals(View.GONE, handRoot.getVisibility());
        // Robolectric does not draw by itself; the board asks for the hand when it is drawn
        View board = TestSupport.gameView(game);
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
        TestSupport.idle(2500);
        assertEquals(View.VISIBLE, handRoot.getVisibility());
        assertEquals(View.VISIBLE, hand.getVisibility());

        // the path runs from column 0 to column 3 above the tutorial block (row 8); Robolectric
        // plays an endless animation through to its end at once
        Object[][] cells = ReflectionHelpers.getField(board, "cells");
        RectF end = ReflectionHelpers.getField(cells[3][6], "rect");
        assertEquals(end.centerX(), hand.getX(), 0.5f);
        assertEquals(end.centerY(), hand.getY(), 0.5f);

        RectF from = ReflectionHelpers.getField(cells[0][8], "rect");
        RectF to = ReflectionHelpers.getField(cells[3][8], "rect");
        // Dragging along row 8 from column 0 to column 3 makes the tutorial move. That hides the
        // hand and marks the tutorial shown, so the coin button opens the shop afterwards.
        TestSupport.drag(board, from.centerX(), from.centerY(), to.centerX(), to.centerY(), 6);
        TestSupport.idle(100);
        assertEquals(View.GONE, handRoot.getVisibility());
        assertEquals(View.GONE, hand.getVisibility());
        assertTrue(Prefs.isTutorialShown(0));
        click(R.id.coinsRoot);
        assertNotNull(dialog(DialogShop.class));
    }

    @Test
    public void aNewRecordPlaysTheRecordSoundAndShowsTheWinDialog() {
        Prefs.setMaxScore(0, 1000);
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);
        endGame(1200);

        // 1200 beats the record of 1000, so the record sound plays instead of the game-over sound.
        assertTrue(played(R.raw.windialog));
        assertFalse(played(R.raw.gameover));
        DialogWin win = dialog(DialogWin.class);
        assertNotNull(win);
        assertEquals("1200", text(win, R.id.winScoreEarned));
        assertEquals("0", text(win, R.id.winCoinsEarned));
        assertEquals(1, Prefs.getTodayRecordsCount());
    }

    @Test
    public void closeToTheRecordTheRewardedAdContinuesTheSameGameOnce() {
        Prefs.setMaxScore(0, 1000);
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);
        // 2500 ms lets the rewarded ad load before the game ends.
        TestSupport.idle(2500); // the rewarded ad has loaded
        // 800 is above three quarters of the record, 750, so a continue is offered.
        endGame(800);

        assertTrue(played(R.raw.gameover));
        DialogContinue offer = dialog(DialogContinue.class);
        assertNotNull(offer);
        // The 800 is set here, not played: DropDom's own continue (DropDomGameTest) clears rows 6 to 9 and may then
        // clear a row and show its own count. With no blocks it has nothing to clear.
        ReflectionHelpers.<List<?>>getField(TestSupport.gameView(game), "blocks").clear();
        click(offer.findViewById(R.id.continueWatchAdBtn));
        TestSupport.idle(100);
        assertFalse(offer.isShowing());
        assertFalse(game.isGameEnd);
        assertFalse(game.isFinishing());
        // The continued game keeps its score of 800.
        assertEquals("800", text(R.id.currentScoreTextView));

        endGame(900);
        // A continue is offered only once per game, so the second end goes straight to the fail
        // dialog.
        assertNull(dialog(DialogContinue.class));
        DialogFail fail = dialog(DialogFail.class);
        assertNotNull(fail);
        assertEquals("900", text(fail, R.id.failScoreEarned));
    }

    @Test
    public void aContinueAskedBeforeTheAdHasLoadedStillContinues() {
        Prefs.setMaxScore(0, 1000);
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);
        endGame(800);

        DialogContinue offer = dialog(DialogContinue.class);
        click(offer.findViewById(R.id.continueWatchAdBtn));
        TestSupport.idle(100);
        assertFalse(offer.isShowing());
        assertFalse(game.isGameEnd);
    }

    @Test
    public void noContinueAtThreeQuartersOfTheRecordOrLess() {
        Prefs.setMaxScore(0, 1000);
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);
        // 750 is exactly three quarters of 1000, which is not enough for a continue.
        endGame(750);
        assertNull(dialog(DialogContinue.class));
        assertNotNull(dialog(DialogFail.class));
    }

    @Test
    public void whenTheContinueRunsOutCoinsAreCreditedAndTheFailDialogShows() {
        Prefs.setMaxScore(0, 10_000);
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);
        endGame(8_000);
        assertNotNull(dialog(DialogContinue.class));
        // No coins are credited while the continue offer is open.
        assertEquals(100, Prefs.getCoins());

        // Once the offer's countdown has run out, the game's coins and score are credited and the
        // fail dialog follows.
        TestSupport.idle(7000);
        assertEquals(102, Prefs.getCoins());
        assertEquals(2, Prefs.getEarnedCoins());
        assertEquals(8_000, Prefs.getTodayTotalScore());
        DialogFail fail = dialog(DialogFail.class);
        assertNotNull(fail);
        assertEquals("2", text(fail, R.id.failCoinsEarned));
    }

    @Test
    public void reachingTheNextUnlockScoreQueuesThatGameAndShowsItBeforeTheResult() {
        // The best scores add up to 61 000, more than T-Rex's 50 000, so game 2 becomes the next
        // to unlock.
        Prefs.setMaxScore(1, 60_000); // total best scores pass T-Rex's 50 000
        Prefs.setMaxScore(0, 1000);
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);
        endGame(100);

        assertEquals(2, Prefs.getNextGameToUnlock());
        DialogUnlockedGame unlocked = dialog(DialogUnlockedGame.class);
        assertNotNull(unlocked);
        assertNull(dialog(DialogFail.class));

        // The fail dialog opens only after the unlock dialog is dismissed.
        click(unlocked.findViewById(R.id.okBtn));
        assertNotNull(dialog(DialogFail.class));
    }

    @Test
    public void restartAndHomeRunThroughAnInterstitialEveryThirdGameEnd() {
        Prefs.setMaxScore(0, 1000);
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);
        endGame(100);
        click(dialog(DialogFail.class).findViewById(R.id.failRestartBtn));

        // After one game end the stored counter reads 2, and the restart finishes the screen at
        // once.
        assertEquals(2, adsCounter());
        assertTrue(game.isFinishing());
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(DropDomActivity.class.getName(), restart.getComponent().getClassName());
        // A restart from a normal game sends no game-mode extra.
        assertFalse(restart.hasExtra("game_mode_extra"));

        // Starting the counter at 1 makes the next game end bring it to 3, which opens an
        // interstitial.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("ads_counter", 1).apply();
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);
        endGame(100);
        dialog(DialogFail.class).findViewById(R.id.failMapBtn).performClick();
        // the interstitial is open: home waits for it to close
        assertFalse(game.isFinishing());
        assertEquals(3, adsCounter());
        // Running the looper closes the interstitial, and only then does home finish the screen.
        TestSupport.idle(0);
        assertTrue(game.isFinishing());
    }

    @Test
    public void anEventWinRaisesTheStageAndShowsLevelCompleted() {
        start(0, BaseGameActivity.GAME_MODE_EVENT); // stage 1: 5000 points
        assertEquals(View.INVISIBLE, game.findViewById(R.id.maxScoreRoot).getVisibility());
        // Stage 1's goal is 5000, so this score wins. The stage rises to 2, lives stay at 5 and
        // coins stay at 100.
        endGame(5000);

        assertEquals(2, Prefs.getEventStage());
        assertEquals(5, Prefs.getEventLives());
        assertEquals(100, Prefs.getCoins());
        DialogEventLevelCompleted completed = dialog(DialogEventLevelCompleted.class);
        assertNotNull(completed);
        click(completed.findViewById(R.id.playBtn));
        assertTrue(game.isFinishing());
    }

    @Test
    public void anEventLossWhenTheTimerRunsOutCostsALifeAndShowsLevelFailed() {
        Prefs.setEventStage(4);
        start(0, BaseGameActivity.GAME_MODE_EVENT);
        ProgressBar timer = game.findViewById(R.id.timerProgressBar);
        // Idles in one-second steps, up to 200 of them, until the 90 s timer reaches zero. The
        // extra 600 ms lets the end dialog open.
        for (int i = 0; i < 200 && timer.getProgress() > 0; i++) {
            TestSupport.idle(1000);
        }
        TestSupport.idle(600);

        assertTrue(played(R.raw.gameover));
        // Losing by time costs one life, from 5 to 4.
        assertEquals(4, Prefs.getEventLives());
        DialogEventLevelFailed failed = dialog(DialogEventLevelFailed.class);
        assertNotNull(failed);
        click(failed.findViewById(R.id.failRestartBtn));
        // Restarting from the failed dialog leaves the event stage at 1.
        assertEquals(1, Prefs.getEventStage());
        assertTrue(game.isFinishing());
    }

    @Test
    public void backCreditsCoinsAndTodaysScoreAndLeaves() {
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);
        game.changeScore(6500);
        game.onBackPressed();
        controller.pause();

        assertTrue(game.isFinishing());
        // The pause that follows back does not open settings, because the screen is already
        // finishing.
        assertNull(dialog(DialogSettings.class));
        // The 6500 points are credited as 2 coins and added to today's total.
        assertEquals(102, Prefs.getCoins());
        assertEquals(6500, Prefs.getTodayTotalScore());
    }

    @Test
    public void theFifthCompletedGameAsksForARatingBeforeTheResult() {
        // With four games already counted, this end is the fifth, and the rating dialog opens
        // before the result.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_rater", Context.MODE_PRIVATE)
                .edit().putInt("game_counter", 4).apply();
        Prefs.setMaxScore(0, 1000);
        start(0, BaseGameActivity.GAME_MODE_DEFAULT);
        endGame(100);

        DialogRateUs rate = dialog(DialogRateUs.class);
        assertNotNull(rate);
        click(rate.findViewById(R.id.star5));
        TestSupport.idle(1000);
        // Five stars starts an ACTION_VIEW intent, and the fail dialog still follows.
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
        assertNotNull(dialog(DialogFail.class));
    }
}
