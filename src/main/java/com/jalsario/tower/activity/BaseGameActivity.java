/*
 * Shared base for the game screens. It inflates a common frame with a score bar, coin counter,
 * pause button and four power-up slots, puts the subclass's game view beneath them, and runs the
 * flow from level start to the end dialogs. Subclasses supply the game id, view, background and
 * event setup, report points through changeScore and call finishGame when a round ends. In event
 * mode the score is measured against an event task, sometimes under a countdown timer, and the
 * result moves the stored event stage or lives; in default mode points raise the stored record and
 * earn coins. The buttons of the win, fail and event result dialogs go through showAds, which
 * counts down a stored counter before running the button's action, either at once or after an
 * interstitial closes.
 */
package com.jalsario.tower.activity;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.florent37.viewanimator.ViewAnimator;
import com.jalsario.tower.App;
import com.jalsario.tower.BlockJewelsActivity;
import com.jalsario.tower.CustomProgressView;
import com.jalsario.tower.DropDomActivity;
import com.jalsario.tower.DropTheNumberActivity;
import com.jalsario.tower.Make7Activity;
import com.jalsario.tower.R;
import com.jalsario.tower.RingsActivity;
import com.jalsario.tower.SlicesActivity;
import com.jalsario.tower.TRexActivity;
import com.jalsario.tower.ads.AdCloseListener;
import com.jalsario.tower.ads.AdMobWrapper;
import com.jalsario.tower.ads.AdsWrapper;
import com.jalsario.tower.dialog.DialogContinue;
import com.jalsario.tower.dialog.DialogEventLevelCompleted;
import com.jalsario.tower.dialog.DialogEventLevelFailed;
import com.jalsario.tower.dialog.DialogFail;
import com.jalsario.tower.dialog.DialogSettings;
import com.jalsario.tower.dialog.DialogShop;
import com.jalsario.tower.dialog.DialogUnlockedGame;
import com.jalsario.tower.dialog.DialogWin;
import com.jalsario.tower.model.EventTask;
import com.jalsario.tower.model.Game;
import com.jalsario.tower.utils.AnalyticsHelper;
import com.jalsario.tower.utils.AppRater;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.EventUtils;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.utils.RemoteConfig;
import com.jalsario.tower.utils.SoundUtils;
import com.jalsario.tower.view.HintButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BaseGameActivity extends AdsActivity {
    /**
     * Values of the game_mode_extra intent extra read in onCreate; an intent without the extra
     * runs in default mode.
     */
    public static final int GAME_MODE_DEFAULT = 0;
    public static final int GAME_MODE_EVENT = 1;

    private static final String GAME_MODE_EXTRA = "game_mode_extra";

    /**
     * Divisor for coins at round end. Integer division, so 7500 points give 2 coins and any score
     * below 3000 gives none.
     */
    private static final int COINS_PER_POINTS = 3000;
    /**
     * Compared with hintsUsed in canUseHint, and only applied when no event task is loaded.
     */
    protected static final int MAX_HINTS_PER_GAME = 5;

    /**
     * Coin prices shown under the power-up slots; canUseHint compares the coin balance against a
     * price like these.
     */
    protected static final int HAMMER_PRICE = 50;
    protected static final int LIGHTNING_PRICE = 100;
    protected static final int SLOW_PRICE = 50;
    protected static final int ARMOR_PRICE = 100;

    public static final long SLOW_DURATION = 15000;
    public static final long ARMOR_DURATION = 15000;

    private static final String PREF_ADS_LAST_NUMBER = "ads_last_number";
    /**
     * Stored count of actions left before showAds tries an interstitial. It is seeded from the
     * remote interval when absent.
     */
    private static final String PREF_COUNT_BEFORE_ADS = "ads_counter";

    private static final String SCENARIO_REALTIME_ADMOB = "ca-app-pub-0000000000000000/0000000000";

    protected TextView currentScoreTextView;
    protected TextView maxScoreTextView;
    protected ViewGroup maxScoreRoot;

    protected CustomProgressView customProgressView;
    protected ProgressBar timerProgressBar;

    protected ImageView progressIcon;

    protected TextView coinsTextView;

    protected TextView hammerPrice;
    protected TextView lightningPrice;
    protected TextView slowPrice;
    protected TextView armorPrice;

    protected TextView hammerHint;
    protected HintButton slowBtn;
    protected HintButton armorBtn;

    protected TextView hammerHintCounter;
    protected TextView lightningHintCounter;
    protected TextView slowHintCounter;
    protected TextView armorHintCounter;

    protected ViewGroup hammerRoot;
    protected ViewGroup lightningRoot;
    protected ViewGroup slowRoot;
    protected ViewGroup armorRoot;

    protected ViewGroup hammerPriceRoot;
    protected ViewGroup lightningPriceRoot;
    protected ViewGroup slowPriceRoot;
    protected ViewGroup armorPriceRoot;

    private ViewGroup tutorialHandRoot;
    private ImageView tutorialHand;
    protected TextView tutorialText;

    /**
     * Set when a round ends so finishGame runs its end flow once. A continue clears it, and
     * onPause checks it so no pause dialog opens after the end.
     */
    protected boolean isGameEnd;

    protected View pauseBtn;
    protected ViewGroup coinsRoot;

    /**
     * In default mode the stored best score, which changeScore raises live. In event mode it is
     * the value finishGame compares the score or goal points against.
     */
    protected int maxPoints;
    protected int currentPoints;
    /**
     * Read once in onCreate. While false, the progress bar measures toward the next game's unlock
     * score rather than the record.
     */
    private boolean nextGameUnlocked;

    /**
     * Compared with MAX_HINTS_PER_GAME in canUseHint; nothing in this class changes it.
     */
    protected int hintsUsed;

    protected View bottomDim;
    protected View hammer;

    private DialogContinue continueDialog;
    /**
     * Allows one continue per activity instance. It is set when the rewarded ad pays out or the
     * debug continue is used.
     */
    private boolean continueUsed;

    private Game nextGame;

    protected EventTask eventTask;
    /**
     * When isEventPointsGoal is set, the score text, progress and event result use eventGoalPoints
     * instead of currentPoints.
     */
    protected int eventGoalPoints;
    protected boolean isEventPointsGoal;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so the
     * timer runnable runs on the UI thread and may touch the progress bar.
     */
    private Handler updateHandler = new Handler();
    private Runnable updateTimeRunnable;
    /**
     * Wall-clock time of the last timer tick. Each start resets it, so time spent paused is not
     * subtracted.
     */
    private long lastUpdateTime;

    private ViewAnimator handAnimation;

    private List<AdMobWrapper> adsList;

    /**
     * Action to run when the interstitial closes. Dialog buttons set it before calling showAds,
     * and only handleAdsClosed clears it.
     */
    private View.OnClickListener adsClickListener;

    protected int gameMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);

        // The mode comes from the extra added by getGameIntent. Restart intents built in the
        // finish dialogs carry no extra, so a restart runs in default mode.
        gameMode = getIntent().getIntExtra(GAME_MODE_EXTRA, GAME_MODE_DEFAULT);

        int gameId = getGameId();
        // getNextGameId throws for ids outside 0 to 6, so a subclass with another id fails here.
        // The next game's lock state and unlock score set the progress scale in changeScore.
        int nextGameId = getNextGameId(gameId);
        nextGameUnlocked = Prefs.isGameUnlocked(nextGameId);
        nextGame = DataManager.get().getGameById(nextGameId);

        maxPoints = Prefs.getMaxScore(getGameId());

        maxScoreTextView = findViewById(R.id.maxScoreTextView);
        maxScoreTextView.setText(String.valueOf(maxPoints));
        currentScoreTextView = findViewById(R.id.currentScoreTextView);
        coinsTextView = findViewById(R.id.coinsTextView);

        customProgressView = findViewById(R.id.customProgressView);
        timerProgressBar = findViewById(R.id.timerProgressBar);

        maxScoreRoot = findViewById(R.id.maxScoreRoot);

        progressIcon = findViewById(R.id.progressIcon);

        // Needs the score, max-score and progress views found above. It sets the starting text and
        // progress to 0.
        changeScore(0);

        if (gameMode == GAME_MODE_EVENT) {
            maxScoreRoot.setVisibility(View.INVISIBLE);

            int stage = Prefs.getEventStage();

            // Stages are 1-based: stage 3 needs at least three tasks and uses index 2. If the
            // stored stage is above the task count, eventTask stays null, no timer starts and
            // canUseHint applies the per-game limit.
            List<EventTask> tasks = EventUtils.getTasks(getGameId());
            if (tasks.size() >= stage) {
                eventTask = tasks.get(stage - 1);
                setupEventTask(stage, eventTask);
                // Called again after setupEventTask so the score text and progress show the values
                // the subclass set there.
                changeScore(0);

                if (eventTask.getMaxLevelTime() > 0) {
                    timerProgressBar.setVisibility(View.VISIBLE);
                    // The bar's max and start are the level time itself, and the timer subtracts
                    // elapsed milliseconds, so one unit is one millisecond. A level time of 30000
                    // starts the bar full at 30000.
                    timerProgressBar.setMax((int) eventTask.getMaxLevelTime());
                    timerProgressBar.setProgress((int) eventTask.getMaxLevelTime());

                    // T-Rex starts the level timer itself
                    if (getGameId() != 2) {
                        startLevelTimer();
                    }
                }
            }

        }

        FrameLayout container = findViewById(R.id.container);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 puts the game view beneath the container's other children.
        container.addView(getView(), 0, params);

        View root = findViewById(R.id.root);

        int backgroundResId = getBackgroundResId();
        if (backgroundResId != 0) {
            root.setBackgroundResource(backgroundResId);
        }

        findViewById(R.id.topMenu).setBackgroundResource(getTopMenuBackgroundResId());

        hammer = findViewById(R.id.hummer);
        hammerHint = findViewById(R.id.hummerHint);

        bottomDim = findViewById(R.id.bottomPanelDim);

        View hammerBtn = findViewById(R.id.hummerBtn);
        View lightningBtn = findViewById(R.id.lightningBtn);
        slowBtn = findViewById(R.id.slowBtn);
        armorBtn = findViewById(R.id.armorBtn);

        hammerBtn.setOnClickListener(v -> onHammerClick());
        lightningBtn.setOnClickListener(v -> onLightningClick());
        slowBtn.setOnClickListener(v -> onSlowClick());
        armorBtn.setOnClickListener(v -> onArmorClick());

        hammerRoot = findViewById(R.id.hummerRoot);
        lightningRoot = findViewById(R.id.lightningRoot);
        slowRoot = findViewById(R.id.slowRoot);
        armorRoot = findViewById(R.id.armorRoot);

        hammerPriceRoot = findViewById(R.id.hummerPriceRoot);
        lightningPriceRoot = findViewById(R.id.lightningPriceRoot);
        slowPriceRoot = findViewById(R.id.slowPriceRoot);
        armorPriceRoot = findViewById(R.id.armorPriceRoot);

        // A slot is hidden with GONE unless the subclass enables that power-up; the default canUse
        // methods return false.
        hammerRoot.setVisibility(canUseHammer() ? View.VISIBLE : View.GONE);
        lightningRoot.setVisibility(canUseLightning() ? View.VISIBLE : View.GONE);
        slowRoot.setVisibility(canUseSlow() ? View.VISIBLE : View.GONE);
        armorRoot.setVisibility(canUseArmor() ? View.VISIBLE : View.GONE);

        hammerPrice = findViewById(R.id.hummerPrice);
        hammerPrice.setText(String.valueOf(HAMMER_PRICE));

        lightningPrice = findViewById(R.id.lightningPrice);
        lightningPrice.setText(String.valueOf(LIGHTNING_PRICE));

        slowPrice = findViewById(R.id.slowPrice);
        slowPrice.setText(String.valueOf(SLOW_PRICE));

        armorPrice = findViewById(R.id.armorPrice);
        armorPrice.setText(String.valueOf(ARMOR_PRICE));

        hammerHintCounter = findViewById(R.id.hummerHintCounter);
        lightningHintCounter = findViewById(R.id.lightningHintCounter);
        slowHintCounter = findViewById(R.id.slowHintCounter);
        armorHintCounter = findViewById(R.id.armorHintCounter);

        tutorialHandRoot = findViewById(R.id.tutorialHandContainer);
        tutorialHand = findViewById(R.id.tutorialHand);
        tutorialText = findViewById(R.id.tutorialText);

        pauseBtn = findViewById(R.id.pauseBtn);
        pauseBtn.setOnClickListener(v -> onPauseClick());

        coinsRoot = findViewById(R.id.coinsRoot);
        coinsRoot.setOnClickListener(v -> onShopClick());

        // Fills in the coin and power-up counters, so it must run after the counter and price
        // views are looked up above.
        updateUi();

        logLevelStarted();

        initAds();
    }

    private void initAds() {
        AdCloseListener listener = () -> handleAdsClosed();

        adsList = new ArrayList<>();
        // A single interstitial wrapper. Its close callback runs the pending adsClickListener
        // through handleAdsClosed.
        adsList.add(new AdMobWrapper(this, SCENARIO_REALTIME_ADMOB, "Scenario REALTIME Admob", listener));
    }

    private void handleAdsClosed() {
        if (adsClickListener != null) {
            // The listener gets a null view; every listener set in this class ignores its
            // argument.
            adsClickListener.onClick(null);
        }

        adsClickListener = null;
    }

    private void showAds(View.OnClickListener onClickListener) {
        // Example with interval 3: no stored count gives 3, decremented to 2, so the action runs
        // now and 2 is saved. The next call saves 1. The one after reaches 0 and tries to show an
        // ad.
        int startCount = RemoteConfig.get().getInterstitialInterval();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.get());

        int countBeforeAds = sharedPreferences.getInt(PREF_COUNT_BEFORE_ADS, startCount);

        countBeforeAds--;

        // With adsList null no ad is tried; the action runs now and the decremented count is still
        // saved.
        if (countBeforeAds > 0 || adsList == null) {
            onClickListener.onClick(null);
        } else {
            boolean adsShowed = false;
            for (AdsWrapper ads : adsList) {
                if (ads.isLoaded()) {
                    sharedPreferences.edit().putInt(PREF_ADS_LAST_NUMBER, startCount).apply();

                    // The action is not run here. handleAdsClosed runs adsClickListener when the
                    // ad closes, so callers set that field before calling.
                    ads.show();

                    adsShowed = true;

                    break;
                }
            }

            // With no ad loaded the action runs at once and the count stays at 0 or below, so the
            // next call tries again (0 becomes -1).
            if (!adsShowed) {
                AnalyticsHelper.logEvent(AnalyticsHelper.Event.AdsNotAvailable);

                onClickListener.onClick(null);
            } else {
                // restart the countdown after an ad was shown
                countBeforeAds = startCount;
            }
        }

        // Saved on every path, so the countdown carries across rounds and app restarts.
        sharedPreferences.edit().putInt(PREF_COUNT_BEFORE_ADS, countBeforeAds).apply();
    }

    protected void startLevelTimer() {
        // Does nothing outside an event level with a time limit, so pause and resume leave default
        // mode untouched.
        if (eventTask == null || eventTask.getMaxLevelTime() <= 0) return;

        lastUpdateTime = System.currentTimeMillis();

        updateTimeRunnable = new Runnable() {
            @Override
            public void run() {
                // Once the activity is finishing the runnable is not posted again and the ticking
                // stops.
                if (isFinishing()) return;

                long currentUpdateTime = System.currentTimeMillis();
                long timeDiff = currentUpdateTime - lastUpdateTime;

                // A tick in the same millisecond is posted again without delay instead of
                // subtracting zero.
                if (timeDiff > 0) {
                    // Real elapsed time is subtracted, not the 50 ms delay: progress 30000 with 52
                    // ms elapsed becomes 29948.
                    int newProgress = (int) (timerProgressBar.getProgress() - timeDiff);
                    if (newProgress > 0) {
                        timerProgressBar.setProgress(newProgress);

                        updateHandler.postDelayed(this, 50);
                    } else {
                        timerProgressBar.setProgress(0);

                        // Reaching zero ends the round. In event mode finishGame removes the
                        // callbacks and decides the result.
                        finishGame();
                    }

                    // Taken after the work, so the next difference covers only the wait.
                    lastUpdateTime = System.currentTimeMillis();
                } else {
                    updateHandler.post(this);
                }
            }
        };
        // First tick. Each start builds a new runnable, which stopLevelTimer later removes.
        updateHandler.post(updateTimeRunnable);
    }

    protected void stopLevelTimer() {
        updateHandler.removeCallbacks(updateTimeRunnable);
    }

    private void logLevelStarted() {
        AnalyticsHelper.logEvent(AnalyticsHelper.Event.LevelStarted);

        // Milestone events fire only when the stored counter hits these exact values; every other
        // count logs only LevelStarted.
        int startedGames = Prefs.incrementAndGetStartedGames();
        switch (startedGames) {
            case 10:
                AnalyticsHelper.logEvent(AnalyticsHelper.Event.LevelStarted10);
                break;
            case 25:
                AnalyticsHelper.logEvent(AnalyticsHelper.Event.LevelStarted25);
                break;
            case 50:
                AnalyticsHelper.logEvent(AnalyticsHelper.Event.LevelStarted50);
                break;
            case 100:
                AnalyticsHelper.logEvent(AnalyticsHelper.Event.LevelStarted100);
                break;
            case 150:
                AnalyticsHelper.logEvent(AnalyticsHelper.Event.LevelStarted150);
                break;
            case 250:
                AnalyticsHelper.logEvent(AnalyticsHelper.Event.LevelStarted250);
                break;
            case 500:
                AnalyticsHelper.logEvent(AnalyticsHelper.Event.LevelStarted500);
                break;
        }
    }

    private DialogSettings settingsDialog;

    protected void onPauseClick() {
        // The timer stops even when the settings dialog is already open; dismissing that dialog
        // resumes it.
        pauseGame();

        if (settingsDialog != null && settingsDialog.isShowing()) {
            return;
        }

        settingsDialog = new DialogSettings(this);
        // Closing the settings dialog restarts the timer, and startLevelTimer resets
        // lastUpdateTime so the paused span is not counted.
        settingsDialog.setOnDismissListener(dialog -> resumeGame());
        settingsDialog.show();
    }

    protected void pauseGame() {
        stopLevelTimer();
    }

    protected void resumeGame() {
        startLevelTimer();
    }

    /**
     * Empty handlers wired to the slot buttons in onCreate; a click does nothing unless a subclass
     * overrides them.
     */
    protected void onHammerClick() {

    }

    protected void onLightningClick() {

    }

    protected void onSlowClick() {

    }

    protected void onArmorClick() {

    }

    protected int getTopMenuBackgroundResId() {
        return R.drawable.top_menu_stone_board;
    }

    /**
     * Games form a chain from 0 to 6. The last returns -1, and onCreate passes that id to
     * getGameById. Any other id throws.
     */
    public static int getNextGameId(int gameId) {
        switch (gameId) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return -1;
        }

        throw new RuntimeException("Next gameId not found for gameId=" + gameId);
    }

    protected void changeScore(int value) {
        if (gameMode == GAME_MODE_EVENT) {
            if (isEventPointsGoal) {
                if (getGameId() == 1) {
                    // Game 1 shows 0/1 or 1/1: any positive goal points count as complete.
                    currentScoreTextView.setText(String.format(Locale.getDefault(), "%d/%d", eventGoalPoints > 0 ? 1 : 0, 1));
                } else {
                    currentScoreTextView.setText(String.format(Locale.getDefault(), "%d/%d", eventGoalPoints, maxPoints));
                }

                // Float division, so a zero maxPoints gives NaN or Infinity rather than an
                // exception.
                customProgressView.setProgress((float) eventGoalPoints / maxPoints);
            } else {
                currentPoints = value;
                currentScoreTextView.setText(String.valueOf(value));

                customProgressView.setProgress((float) currentPoints / maxPoints);
            }
        } else {
            currentPoints = value;
            currentScoreTextView.setText(String.valueOf(value));

            // Scaled to the next game's unlock score while it is locked and not yet reached. With
            // unlock 5000 and 2000 points the bar shows 0.4; from 5000 points on, or once
            // unlocked, the scale is maxPoints.
            customProgressView.setProgress((float) currentPoints / (nextGameUnlocked || nextGame == null || nextGame.getUnlockScore() <= currentPoints ? maxPoints : nextGame.getUnlockScore()));

            // The record is saved as soon as it is passed. finishGame counts a round as won when
            // the final score equals the stored max, which holds after a new record and also for a
            // tie.
            if (currentPoints > maxPoints) {
                maxPoints = currentPoints;
                maxScoreTextView.setText(String.valueOf(maxPoints));

                Prefs.setMaxScore(getGameId(), maxPoints);
            }
        }
    }

    protected void finishGame() {
        // Stops a second end flow when the timer and the game both end the round.
        if (isGameEnd) return;

        isGameEnd = true;

        if (gameMode == GAME_MODE_EVENT) {
            stopLevelTimer();

            boolean currentWin;

            if (isEventPointsGoal) {
                // Reaching the target exactly counts as a win, for example 500 goal points against
                // a maxPoints of 500.
                currentWin = eventGoalPoints >= maxPoints;
            } else {
                currentWin = currentPoints >= maxPoints;
            }

            if (currentWin) {
                // A win advances the stored stage; a loss takes one stored life. Both happen
                // before any dialog is shown.
                Prefs.setEventStage(Prefs.getEventStage() + 1);

                SoundUtils.playSound(SoundUtils.GameSounds.NEW_TOP_SCORE);
            } else {
                Prefs.setEventLives(Prefs.getEventLives() - 1);

                SoundUtils.playSound(SoundUtils.GameSounds.GAME_OVER);
            }

            confirmFinishEventGame(currentWin);
        } else {

            boolean win = false;
            // A final score of 0 against a stored max of 0 also counts as a win here.
            if (currentPoints == Prefs.getMaxScore(getGameId())) {
                SoundUtils.playSound(SoundUtils.GameSounds.NEW_TOP_SCORE);
                win = true;

                Prefs.addTodayRecordsCount();
            } else {
                SoundUtils.playSound(SoundUtils.GameSounds.GAME_OVER);
            }

            // offer a continue when the score came close to the record
            if (!continueUsed && Prefs.getMaxScore(getGameId()) * 0.75f < currentPoints && !win) {
                // Effectively final copy for the anonymous class; on this path win is false.
                boolean finalWin = win;
                continueDialog = new DialogContinue(BaseGameActivity.this, new DialogContinue.ContinueDialogClickListener() {

                    @Override
                    public void onWatchClick() {
                        showAd(new RewardedAdsListener() {
                            @Override
                            public void onRewarded() {

                                // Reopens the round: finishGame can run again, and continueUsed
                                // blocks a second offer.
                                continueUsed = true;
                                isGameEnd = false;

                                continueDialog.dismiss();

                                continueGame();
                            }

                            @Override
                            public void onShowLoading() {
                                continueDialog.showLoading();
                            }

                            @Override
                            public void onHideLoading() {
                                continueDialog.hideLoading();
                            }
                        });

                    }

                    @Override
                    public void onDebugContinueClick() {
                        continueUsed = true;
                        isGameEnd = false;

                        continueGame();
                    }

                    @Override
                    public void onCloseClick() {
                        // Declining ends the round through the normal crediting and finish-dialog
                        // path.
                        confirmFinishGame(finalWin);
                    }
                });

                continueDialog.show();
            } else {
                confirmFinishGame(win);
            }
        }
    }

    protected abstract void continueGame();

    protected void confirmFinishEventGame(boolean eventWin) {
        // Posted through a view's message queue after 500 ms. The finishing check keeps a dialog
        // from opening on a closing activity.
        maxScoreTextView.postDelayed(() -> {
            if (isFinishing()) return;

            showEventFinishDialog(eventWin);
        }, 500);
    }

    private void confirmFinishGame(boolean win) {
        // Coins and score are credited before the delay, so they count even if the activity
        // finishes before the dialog appears.
        final int coinsEarned = currentPoints / COINS_PER_POINTS;
        DataManager.get().addCoins(coinsEarned);
        Prefs.addTodayTotalScore(currentPoints);
        if (coinsEarned > 0) {
            Prefs.addEarnedCoins(coinsEarned);
        }

        maxScoreTextView.postDelayed(() -> {
            if (isFinishing()) return;

            Game gameToUnlock = null;
            // Takes the first game, in DataManager order, that has a positive unlock score and is
            // still locked.
            for (Game game : DataManager.get().getGames()) {
                if (game.getUnlockScore() > 0 && !Prefs.isGameUnlocked(game.getId())) {
                    gameToUnlock = game;

                    break;
                }
            }

            int unlockScore = gameToUnlock == null ? -1 : gameToUnlock.getUnlockScore();
            // Compared with the stored total score, not this round's points. A total of 9000
            // against an unlock score of 8000 opens the unlock dialog first, and the finish dialog
            // follows when it is dismissed.
            int totalScore = Prefs.getTotalScore();
            if (unlockScore > 0 && totalScore >= unlockScore) {
                if (!Prefs.isGameUnlocked(gameToUnlock.getId())) {
                    Prefs.setNextGameToUnlock(gameToUnlock.getId());

                    Dialog dialog = new DialogUnlockedGame(BaseGameActivity.this, gameToUnlock);
                    dialog.setOnDismissListener(dialogInterface ->
                            showFinishDialog(win, coinsEarned, currentPoints));
                    dialog.show();
                } else {
                    showFinishDialog(win, coinsEarned, currentPoints);
                }
            } else {
                showFinishDialog(win, coinsEarned, currentPoints);
            }
        }, 300);
    }

    protected void showEventFinishDialog(boolean win) {
        // The result dialog opens only from the callback passed to AppRater.levelCompleted.
        AppRater.levelCompleted(BaseGameActivity.this, v -> {
            if (win) {
                showEventWinDialog();
            } else {
                showEventFailDialog();
            }
        });
    }

    private Dialog dialog;

    private void showEventWinDialog() {
        // The dialog's callback closes the activity after the ad step; finishGame has already
        // advanced the stage.
        dialog = new DialogEventLevelCompleted(BaseGameActivity.this, eventTask, () -> {
            adsClickListener = v -> {
                if (isFinishing()) return;

                finish();
            };

            showAds(adsClickListener);
        });
        dialog.show();
    }

    private void showEventFailDialog() {
        dialog = new DialogEventLevelFailed(BaseGameActivity.this, isEventPointsGoal ? eventGoalPoints : currentPoints, eventTask, () -> {
            adsClickListener = v -> {
                if (isFinishing()) return;

                // After a failed event level is acknowledged, the stored stage goes back to 1;
                // finishGame has already taken the life.
                Prefs.setEventStage(1);

                finish();
            };

            showAds(adsClickListener);
        });
        dialog.show();
    }

    protected void showFinishDialog(boolean win, int coinsEarned, int score) {
        AppRater.levelCompleted(BaseGameActivity.this, v -> {
            if (win) {
                showWinDialog(coinsEarned, score);
            } else {
                showFailDialog(coinsEarned, score);
            }
        });
    }

    private void showFailDialog(int coinsEarned, int score) {
        // Returns while a result dialog is showing, so a repeated call opens none.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        dialog = new DialogFail(BaseGameActivity.this, getGameId(), coinsEarned, score, new DialogFail.FailClickListener() {
            @Override
            public void onRestartClick() {
                adsClickListener = v -> {
                    if (isFinishing()) return;

                    // Restart relaunches the same subclass with a fresh intent and closes this
                    // one; the new intent has no mode extra.
                    Intent intent = new Intent(BaseGameActivity.this, BaseGameActivity.this.getClass());
                    BaseGameActivity.this.startActivity(intent);
                    BaseGameActivity.this.finish();
                };

                showAds(adsClickListener);
            }

            @Override
            public void onHomeClick() {
                adsClickListener = v -> {
                    if (isFinishing()) return;

                    BaseGameActivity.this.finish();
                };

                showAds(adsClickListener);
            }
        });
        dialog.show();
    }

    private void showWinDialog(int coinsEarned, int score) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        // The top-score part appears only for game 0 on its first win; setFirstStart then marks it
        // so later wins skip it.
        boolean showTopScore = getGameId() == 0 && Prefs.isFirstStart(getGameId());
        Prefs.setFirstStart(getGameId());

        dialog = new DialogWin(BaseGameActivity.this, getGameId(), coinsEarned,
                score,
                showTopScore,
                new DialogWin.WinClickListener() {
                    @Override
                    public void onRestartClick() {
                        adsClickListener = v -> {
                            if (isFinishing()) return;

                            Intent intent = new Intent(BaseGameActivity.this, BaseGameActivity.this.getClass());
                            BaseGameActivity.this.startActivity(intent);
                            BaseGameActivity.this.finish();
                        };

                        showAds(adsClickListener);
                    }

                    @Override
                    public void onHomeClick(boolean isTopScoreTutorial) {
                        adsClickListener = v -> {
                            if (isFinishing()) return;

                            if (isTopScoreTutorial) {
                                // Stores the flag only when the home button came from the
                                // top-score tutorial.
                                Prefs.setShowTopScoreTutorial(true);
                            }

                            BaseGameActivity.this.finish();
                        };

                        showAds(adsClickListener);
                    }
                });
        dialog.show();
    }

    /**
     * All power-ups are off by default. Returning true shows the slot in onCreate and its stock
     * counter in updateUi.
     */
    protected boolean canUseHammer() {
        return false;
    }

    protected boolean canUseLightning() {
        return false;
    }

    protected boolean canUseArmor() {
        return false;
    }

    protected boolean canUseSlow() {
        return false;
    }

    protected boolean canUseHint(int price) {
        // The per-game limit applies only when no event task is loaded. The toast shows how many
        // hints were used.
        if (hintsUsed >= MAX_HINTS_PER_GAME && eventTask == null) {
            Toast.makeText(App.get(), App.get().getResources().getString(R.string.too_many_hints_used, hintsUsed), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Only checks; it deducts no coins and leaves hintsUsed unchanged.
        if (DataManager.get().getCoins() < price) {
            return false;
        }

        return true;
    }

    protected void onShopClick() {
        if (shopDialog != null && shopDialog.isShowing()) {
            return;
        }

        // The shop stays closed until this game's tutorial is marked shown through
        // hideTutorialHand.
        if (!isTutorialShown(getGameId())) {
            return;
        }

        // Paused while the shop is open. The dismiss listener resumes, and onPause skips the pause
        // dialog while the shop is showing.
        pauseGame();

        shopDialog = new DialogShop(BaseGameActivity.this);
        shopDialog.setOnDismissListener(dialog -> resumeGame());

        shopDialog.show();
    }

    private DialogShop shopDialog;

    @Override
    protected void updateUi() {
        // Null checks make this do nothing for views not yet looked up.
        if (coinsTextView != null) {
            coinsTextView.setText(String.valueOf(DataManager.get().getCoins()));
        }

        if (canUseHammer() && hammerHintCounter != null && hammerPriceRoot != null) {
            int hammerCount = Prefs.getHammers();
            hammerHintCounter.setText(String.valueOf(hammerCount));
            hammerHintCounter.setVisibility(hammerCount > 0 ? View.VISIBLE : View.GONE);
            // With stock, the counter shows and the price goes INVISIBLE, which keeps its layout
            // space; with none, the counter is GONE and the price shows.
            hammerPriceRoot.setVisibility(hammerCount > 0 ? View.INVISIBLE : View.VISIBLE);
        }

        if (canUseLightning() && lightningHintCounter != null && lightningPriceRoot != null) {
            int lightningCount = Prefs.getLightnings();
            lightningHintCounter.setText(String.valueOf(lightningCount));
            lightningHintCounter.setVisibility(lightningCount > 0 ? View.VISIBLE : View.GONE);
            lightningPriceRoot.setVisibility(lightningCount > 0 ? View.INVISIBLE : View.VISIBLE);

        }

        if (canUseSlow() && slowHintCounter != null && slowPriceRoot != null) {
            int timersCount = Prefs.getTimers();
            slowHintCounter.setText(String.valueOf(timersCount));
            slowHintCounter.setVisibility(timersCount > 0 ? View.VISIBLE : View.GONE);
            slowPriceRoot.setVisibility(timersCount > 0 ? View.INVISIBLE : View.VISIBLE);
        }
        if (canUseArmor() && armorHintCounter != null && armorPriceRoot != null) {
            int armorCount = Prefs.getShields();
            armorHintCounter.setText(String.valueOf(armorCount));
            armorHintCounter.setVisibility(armorCount > 0 ? View.VISIBLE : View.GONE);
            armorPriceRoot.setVisibility(armorCount > 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    protected boolean isTutorialShown(int id) {
        return Prefs.isTutorialShown(id);
    }

    protected void setTutorialShown(int id) {
        Prefs.setTutorialShown(id);
    }

    protected abstract int getBackgroundResId();

    protected abstract View getView();

    protected abstract int getGameId();

    protected abstract void setupEventTask(int stage, EventTask eventTask);

    protected void showTutorialHand(Path animPath) {
        if (tutorialHand == null || tutorialHandRoot == null) {
            return;
        }

        tutorialHandRoot.setVisibility(View.VISIBLE);
        // Posted so the animation starts after the pending layout pass, once the hand view has
        // been measured and placed.
        tutorialHand.post(() -> {
            // Game 6 swings the hand back and forth along the path every 500 ms, reversing each
            // repeat.
            if (getGameId() == 6) { // Slices
                handAnimation = ViewAnimator
                        .animate(tutorialHand)
                        .duration(500)
                        .repeatCount(ValueAnimator.INFINITE)
                        .onStart(() -> tutorialHand.setVisibility(View.VISIBLE))
                        .repeatMode(ValueAnimator.REVERSE)
                        .interpolator(new AccelerateInterpolator())
                        .path(animPath)
                        .start();
            } else {
                // Other games replay the path every 2000 ms from the start. Twelve alpha
                // keyframes, zero at both ends, fade the hand in at the start and out at the end.
                handAnimation = ViewAnimator
                        .animate(tutorialHand)
                        .duration(2000)
                        .repeatCount(ValueAnimator.INFINITE)
                        .onStart(() -> tutorialHand.setVisibility(View.VISIBLE))
                        .repeatMode(ValueAnimator.RESTART)
                        .interpolator(new AccelerateDecelerateInterpolator())
                        .path(animPath)
                        .alpha(0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0)
                        .start();
            }
        });
    }

    protected void hideTutorialHand(boolean markAsShown) {
        if (tutorialHand == null || tutorialHandRoot == null) {
            return;
        }

        tutorialHandRoot.setVisibility(View.GONE);
        tutorialHand.setVisibility(View.GONE);

        // Marking persists the tutorial as shown for this game, which also unlocks onShopClick.
        if (markAsShown) {
            setTutorialShown(getGameId());
        }

        // The animation repeats forever, so it must be cancelled here or in onDestroy.
        if (handAnimation != null) {
            handAnimation.cancel();
            handAnimation = null;
        }
    }

    public static Intent getGameIntent(Context context, int gameId, int gameMode) {
        Intent intent;

        // Maps each game id from 0 to 6 to its activity; any other id throws.
        switch (gameId) {
            case 0:
                intent = new Intent(context, DropDomActivity.class);
                break;
            case 1:
                intent = new Intent(context, DropTheNumberActivity.class);
                break;
            case 2:
                intent = new Intent(context, TRexActivity.class);
                break;
            case 3:
                intent = new Intent(context, BlockJewelsActivity.class);
                break;
            case 4:
                intent = new Intent(context, Make7Activity.class);
                break;
            case 5:
                intent = new Intent(context, RingsActivity.class);
                break;
            case 6:
                intent = new Intent(context, SlicesActivity.class);
                break;
            default:
                throw new RuntimeException("Can't create intent for gameId = " + gameId);
        }

        // onCreate reads this extra to pick the mode.
        intent.putExtra(GAME_MODE_EXTRA, gameMode);

        return intent;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen opens the pause dialog and stops the timer, except after the round
        // ended or while the shop has already paused the game.
        if (!isGameEnd && !(shopDialog != null && shopDialog.isShowing())) {
            onPauseClick();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog still showing and drops the references, so none outlives the
        // activity's window.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }

        if (settingsDialog != null) {
            if (settingsDialog.isShowing()) {
                settingsDialog.dismiss();
            }
            settingsDialog = null;
        }

        if (continueDialog != null) {
            if (continueDialog.isShowing()) {
                continueDialog.dismiss();
            }
            continueDialog = null;
        }

        if (shopDialog != null) {
            if (shopDialog.isShowing()) {
                shopDialog.dismiss();
            }
            shopDialog = null;
        }

        if (handAnimation != null) {
            handAnimation.cancel();
            handAnimation = null;
        }

        System.gc();

        super.onDestroy();
    }

    /**
     * isGameEnd is set before leaving so the onPause that follows does not open the pause dialog.
     * Coins and score are credited the same way as at a normal game end, unless the game has
     * already ended: its end has settled them.
     */
    @Override
    public void onBackPressed() {
        if (!isGameEnd) {
            int coinsEarned = currentPoints / COINS_PER_POINTS;
            DataManager.get().addCoins(coinsEarned);
            Prefs.addTodayTotalScore(currentPoints);
            if (coinsEarned > 0) {
                Prefs.addEarnedCoins(coinsEarned);
            }
        }
        isGameEnd = true;

        // The next game here is looked up as id plus one and compared with this round's points
        // only. confirmFinishGame instead compares the stored total score.
        Game nextGame = DataManager.get().getGameById(getGameId() + 1);

        int unlockScore = nextGame == null ? -1 : nextGame.getUnlockScore();
        if (unlockScore > 0 && currentPoints >= unlockScore && !Prefs.isGameUnlocked(nextGame.getId())) {
            Prefs.setNextGameToUnlock(nextGame.getId());
        }

        super.onBackPressed();
    }
}
