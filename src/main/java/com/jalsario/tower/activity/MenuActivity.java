/*
 * Hosts the game's main menu screen, swapping a start menu, three tabs (map, progress, shop) and
 * an event screen in one fragment container, and showing settings, rate-us, leaderboard and
 * privacy dialogs. The layout is inflated off the main thread, and only once it arrives are views
 * bound, listeners set and the first fragment shown. Until then, viewInflated stays false and
 * every method that touches views returns early. The flags isStartScreen and isEventScreen,
 * together with which tab button is selected, record where the user is, and onBackPressed reads
 * them to choose where to go next.
 */
package com.jalsario.tower.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.fragment.app.Fragment;

import com.github.florent37.viewanimator.ViewAnimator;
import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.ads.DelayedAdsInitializer;
import com.jalsario.tower.dialog.DialogLeaderBoard;
import com.jalsario.tower.dialog.DialogPrivacyPolicy;
import com.jalsario.tower.dialog.DialogRateUs;
import com.jalsario.tower.dialog.DialogSettings;
import com.jalsario.tower.dialog.DialogShop;
import com.jalsario.tower.fragment.EventFragment;
import com.jalsario.tower.fragment.MapFragment;
import com.jalsario.tower.fragment.MenuFragment;
import com.jalsario.tower.fragment.ProgressFragment;
import com.jalsario.tower.fragment.ShopFragment;
import com.jalsario.tower.model.LeaderBoardItem;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.EventUtils;
import com.jalsario.tower.utils.GoogleMobileAdsConsentManager;
import com.jalsario.tower.utils.Prefs;
import com.jalsario.tower.utils.SoundUtils;

import java.util.List;

/**
 * Fragments reach this activity through MenuClickListener. Billing callbacks from PurchaseActivity
 * refresh the counters through updateUi.
 */
public class MenuActivity extends PurchaseActivity implements MenuClickListener {

    private DialogShop shopDialog;
    private DialogSettings settingsDialog;
    private DialogRateUs rateUsDialog;
    private DialogLeaderBoard leaderBoardDialog;
    private ViewGroup topBar;
    private ViewGroup topEventBar;
    private ViewGroup bottomBar;
    private View mapBtn;
    private View progressBtn;
    private View shopBtn;
    private View settingsBtn;
    private View eventSettingsBtn;
    private View mapCoinIcon;
    private View mapEventCoinIcon;
    private TextView topScoreText;
    private TextView coinsText;
    private TextView eventCoinsText;
    private TextView eventLives;
    private View topScoreBg;
    /**
     * Set once the async layout has been bound. Guards every view access, because billing and
     * lifecycle callbacks can arrive before inflation finishes.
     */
    private boolean viewInflated;
    // The screen opens on the start menu, so a back press before the layout is in place leaves
    // as it does from there.
    private boolean isStartScreen = true;
    /**
     * True while the event fragment is shown. It is set without clearing isStartScreen, so back
     * can tell whether the event screen was opened from the start menu or from a tab.
     */
    private boolean isEventScreen;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AsyncLayoutInflater builds the view off the main thread and runs this callback on the
        // main thread. Binding and setup therefore happen here rather than directly in onCreate.
        new AsyncLayoutInflater(App.get()).inflate(R.layout.activity_menu, null, (view, resId, parent) -> {
            setContentView(view);
            bindViews();
            onViewInflated();
        });
    }

    private void bindViews() {
        topBar = findViewById(R.id.topBar);
        topEventBar = findViewById(R.id.topEventBar);
        bottomBar = findViewById(R.id.bottomBar);
        mapBtn = findViewById(R.id.menuMapBtn);
        progressBtn = findViewById(R.id.menuProgressBtn);
        shopBtn = findViewById(R.id.menuShopBtn);
        settingsBtn = findViewById(R.id.mapSettingsBtn);
        eventSettingsBtn = findViewById(R.id.mapEventSettingsBtn);
        topScoreText = findViewById(R.id.topScoreText);
        coinsText = findViewById(R.id.mapCoinsText);
        eventCoinsText = findViewById(R.id.mapEventCoinsText);
        eventLives = findViewById(R.id.mapEventLives);
        topScoreBg = findViewById(R.id.topScoreBg);
        mapCoinIcon = findViewById(R.id.mapCoinIcon);
        mapEventCoinIcon = findViewById(R.id.mapEventCoinIcon);
    }

    /**
     * Runs once, after binding. It wires the click listeners, shows the start menu first, asks for
     * privacy acceptance if needed, fills the counters and starts the ad consent flow.
     */
    private void onViewInflated() {
        viewInflated = true;
        SoundUtils.initSounds(App.get());
        mapBtn.setOnClickListener(view -> onMapClick());
        progressBtn.setOnClickListener(view -> onProgressClick());
        shopBtn.setOnClickListener(view -> onShopClick());
        settingsBtn.setOnClickListener(view -> onMenuSettingsClick());
        eventSettingsBtn.setOnClickListener(view -> onMenuSettingsClick());

        // Tapping the score shows the combined leaderboard, with the same -1 game id used for the
        // score lookup and for the dialog.
        topScoreBg.setOnClickListener(view -> onLeaderBoardClick(R.string.all_games, DataManager.getScoresByGameId(-1), -1));
        mapCoinIcon.setOnClickListener(view -> onShopClick());
        mapEventCoinIcon.setOnClickListener(view -> onShopClick());
        coinsText.setOnClickListener(view -> onShopClick());
        eventCoinsText.setOnClickListener(view -> onShopClick());

        // Shows the start menu with no slide and clears all tab selections.
        onMenuClick();

        showPrivacyPolicyDialog();
        updateUi();

        Prefs.setEventNotificationDay(1);

        // Initialize ads once consent allows requesting them.
        googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        googleMobileAdsConsentManager.gatherConsent(
                this,
                consentError -> {
                    if (consentError != null) {
                        // Consent gathering failed.
                        Log.d("Test", "mylog "  + String.format("%s: %s",
                                consentError.getErrorCode(),
                                consentError.getMessage()));
                    }

                    // Ads are initialized from the consent callback and also checked right away.
                    // Initialization happens on whichever path finds canRequestAds true.
                    if (googleMobileAdsConsentManager.canRequestAds()) {
                        DelayedAdsInitializer.get().initialize();
                    }
                });
        if (googleMobileAdsConsentManager.canRequestAds()) {
            DelayedAdsInitializer.get().initialize();
        }
    }

    /**
     * Maps the selected tab to its slide order: map 0, progress 1, shop 2. It returns -1 when no
     * tab is selected, as on the start menu, and showFragment then skips the animation.
     */
    private int getCurrentTabIndex() {
        return mapBtn.isSelected() ? 0 : (progressBtn.isSelected() ? 1 : (shopBtn.isSelected() ? 2 : -1));
    }

    /**
     * Clearing every tab's selection makes the next tab opened count as coming from index -1, so
     * it appears without a slide.
     */
    private void onMenuClick() {
        showFragment(new MenuFragment(), -1, -1);
        isStartScreen = true;
        isEventScreen = false;
        mapBtn.setSelected(false);
        progressBtn.setSelected(false);
        shopBtn.setSelected(false);
    }

    private void onMapClick() {
        // Tapping the tab already shown does nothing, so the fragment is not recreated.
        if (isFinishing() || mapBtn.isSelected()) {
            return;
        }
        isStartScreen = false;
        isEventScreen = false;
        // The index is read before the selection changes, because afterwards it would report the
        // target tab and the slide direction would be lost.
        int currentTabIndex = getCurrentTabIndex();
        mapBtn.setSelected(true);
        progressBtn.setSelected(false);
        shopBtn.setSelected(false);
        showFragment(new MapFragment(), currentTabIndex, 0);
    }

    private void onProgressClick() {
        if (isFinishing() || progressBtn.isSelected()) {
            return;
        }
        isStartScreen = false;
        isEventScreen = false;
        int currentTabIndex = getCurrentTabIndex();
        mapBtn.setSelected(false);
        progressBtn.setSelected(true);
        shopBtn.setSelected(false);
        showFragment(new ProgressFragment(), currentTabIndex, 1);
    }

    private void onShopClick() {
        if (isFinishing() || shopBtn.isSelected()) {
            return;
        }
        isStartScreen = false;
        isEventScreen = false;
        int currentTabIndex = getCurrentTabIndex();
        mapBtn.setSelected(false);
        progressBtn.setSelected(false);
        shopBtn.setSelected(true);
        showFragment(new ShopFragment(), currentTabIndex, 2);
    }

    /**
     * Leaves the tab selection and isStartScreen as they were, so onBackPressed can return to
     * where the event screen was opened from.
     */
    private void onEventsClick() {
        if (isFinishing()) {
            return;
        }
        isEventScreen = true;
        showFragment(new EventFragment(), -1, -1);
    }

    @Override
    public void showBars() {
        if (!viewInflated) {
            return;
        }
        ViewAnimator.animate(topBar)
                .duration(200L)
                .onStart(() -> topBar.setVisibility(View.VISIBLE))
                .translationY(0)
                .start();
        ViewAnimator.animate(bottomBar)
                .duration(200L)
                .onStart(() -> bottomBar.setVisibility(View.VISIBLE))
                .translationY(0)
                .start();
    }

    /**
     * Slides each bar off screen by its own height, the top one up and the bottom one down.
     * Visibility is left unchanged, and showBars slides them back to 0.
     */
    @Override
    public void hideBars() {
        if (!viewInflated) {
            return;
        }
        ViewAnimator.animate(topBar)
                .duration(200L)
                .translationY(-topBar.getHeight())
                .start();
        ViewAnimator.animate(bottomBar)
                .duration(200L)
                .translationY(bottomBar.getHeight())
                .start();
    }

    @Override
    public void showEventBar() {
        if (!viewInflated) {
            return;
        }
        ViewAnimator.animate(topEventBar)
                .duration(200L)
                .onStart(() -> topEventBar.setVisibility(View.VISIBLE))
                .translationY(0)
                .start();
    }

    @Override
    public void hideEventBar() {
        if (!viewInflated) {
            return;
        }
        ViewAnimator.animate(topEventBar)
                .duration(200L)
                .translationY(-topEventBar.getHeight())
                .start();
    }

    @Override
    public void onUpdateUi() {
        updateUi();
    }

    @Override
    public void onMenuEventsClick() {
        onEventsClick();
    }

    /**
     * A move to a higher tab index slides left, and any other move slides right. For example, map
     * (0) to shop (2) uses slide_left, while shop (2) to progress (1) uses slide_right. A negative
     * fromTabIndex replaces the fragment with no animation.
     */
    private void showFragment(Fragment fragment, int fromTabIndex, int toTabIndex) {
        if (fromTabIndex >= 0) {
            int in, out;
            if (toTabIndex > fromTabIndex) {
                in = R.anim.slide_left_in;
                out = R.anim.slide_left_out;
            } else {
                in = R.anim.slide_right_in;
                out = R.anim.slide_right_out;
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(in, out)
                    .replace(R.id.fragmentContainer, fragment)
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Also called from PurchaseActivity's billing callbacks, which can fire before the layout
     * exists. Hence the viewInflated check.
     */
    @Override
    protected void updateUi() {
        if (!viewInflated) {
            return;
        }
        topScoreText.setText(String.valueOf(Prefs.getTotalScore()));
        coinsText.setText(String.valueOf(DataManager.get().getCoins()));
        // The event bar shows the same coin total as the main bar.
        eventCoinsText.setText(String.valueOf(DataManager.get().getCoins()));

        long lastMillis = EventUtils.getLastEventLive();
        int eventLives = Prefs.getEventLives();
        // Counts whole 30-minute periods since the last stored event-life time, through ms to s to
        // min and then divided by 30. For example, 75 minutes gives 4,500,000 ms, then 4500 s,
        // then 75 min, then 2.
        int value = (int) ((System.currentTimeMillis() - lastMillis) / 1000 / 60 / 30);
        // Lives and the stored time are written only when at least one whole period has passed.
        // The refill is added to the current lives and capped at 5. For example, 4 lives plus 2
        // periods gives 6, which is stored as 5.
        if (value > 0) {
            value += eventLives;
            if (value > 5) {
                value = 5;
            }
            Prefs.setEventLives(value);
            EventUtils.setLastEventLive();
        }

        this.eventLives.setText(String.valueOf(Prefs.getEventLives()));

    }

    /**
     * Shown only until accepted. The dialog is given Prefs::setPrivacyPolicyAccepted as its
     * callback, and it is not shown on a finishing activity.
     */
    private void showPrivacyPolicyDialog() {
        if (Prefs.isPrivacyPolicyAccepted()) {
            return;
        }
        DialogPrivacyPolicy dialogPrivacyPolicy = new DialogPrivacyPolicy(this, Prefs::setPrivacyPolicyAccepted);
        if (!isFinishing()) {
            dialogPrivacyPolicy.show();
        }
    }

    @Override
    public void onMenuPlayClick() {
        onMapClick();
    }

    @Override
    public void onMenuShopClick() {
        onShopClick();
    }

    @Override
    public void onMenuRateUsClick() {
        rateUsDialog = new DialogRateUs(this, new DialogRateUs.RateUsListener() {
            @Override
            public void onYesClick(int rating) {
                try {
                    // Tries the store app's market URI first. If no activity handles it, the web
                    // listing is tried, and if that fails too, the tap does nothing.
                    MenuActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + App.get().getPackageName())));
                } catch (ActivityNotFoundException e) {
                    try {
                        MenuActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + App.get().getPackageName())));
                    } catch (ActivityNotFoundException e1) {
                        // nothing to do
                    }
                }
            }

            @Override
            public void onNoClick() {
                Toast.makeText(App.get(), R.string.low_rating_message, Toast.LENGTH_SHORT).show();
            }
        });
        rateUsDialog.show();
    }

    @Override
    public void onMenuSettingsClick() {
        settingsDialog = new DialogSettings(this);
        settingsDialog.show();
    }

    @Override
    public void onLeaderBoardClick(final int titleId, final List<LeaderBoardItem> leaderBoard, int gameId) {
        // A second tap while a leaderboard is open is ignored, so dialogs do not stack.
        if (leaderBoardDialog != null && leaderBoardDialog.isShowing()) {
            return;
        }
        leaderBoardDialog = new DialogLeaderBoard(this, titleId, leaderBoard, gameId);
        leaderBoardDialog.show();
    }

    /**
     * On the event screen, back returns to the start menu if the event was opened from there,
     * otherwise to the map tab. Elsewhere, back leaves from the start menu and returns to the
     * start menu from any tab.
     */
    @Override
    public void onBackPressed() {
        if (isEventScreen) {
            if (isStartScreen) {
                onMenuClick();
            } else {
                // Deselecting first stops onMapClick from returning early. With no tab selected,
                // the map then appears without a slide.
                mapBtn.setSelected(false);
                onMapClick();
            }
        } else {
            if (isStartScreen) {
                super.onBackPressed();
            } else {
                onMenuClick();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch onResume runs before inflation completes, and onViewInflated does the
        // first updateUi itself.
        if (!viewInflated) {
            return;
        }
        updateUi();
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed before the activity is destroyed, because a dialog
        // left open leaks its window.
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
        settingsDialog = null;
        if (rateUsDialog != null && rateUsDialog.isShowing()) {
            rateUsDialog.dismiss();
        }
        if (shopDialog != null && shopDialog.isShowing()) {
            shopDialog.dismiss();
        }
        shopDialog = null;
        if (leaderBoardDialog != null && leaderBoardDialog.isShowing()) {
            leaderBoardDialog.dismiss();
        }
        leaderBoardDialog = null;
        rateUsDialog = null;
        super.onDestroy();
    }
}
