/*
 * Adds rewarded video ads on top of the purchase activity, using the Google Mobile Ads rewarded
 * API. An ad is loaded 2 seconds after creation. showAd either shows a loaded ad at once or
 * records the listener and sets showRewardedAfterLoaded, so that the load callback later shows the
 * ad or hides the loading state and shows a toast. After an ad closes, the listener is rewarded
 * only if the user earned the reward, the music resumes and the next ad is loaded.
 */
package com.jalsario.tower.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.ads.DelayedAdsInitializer;
import com.jalsario.tower.utils.SoundUtils;

public abstract class AdsActivity extends PurchaseActivity {

    public interface RewardedAdsListener {
        void onRewarded();

        void onShowLoading();

        void onHideLoading();
    }

    private static final String REWARDED_AD_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    private RewardedAd rewardedAd;
    private RewardedAdLoadCallback adLoadCallback;
    /**
     * Set when showAd is waiting on a load; both load outcomes clear it.
     */
    private boolean showRewardedAfterLoaded;
    private RewardedAdsListener rewardedAdsListener;
    /**
     * True from the loadAd call until either load callback runs.
     */
    protected boolean rewardedLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load video ads with a short delay
        new Handler().postDelayed(this::loadRewardedAd, 2000);
    }

    public void loadRewardedAd() {
        // Each call replaces rewardedAd and its load callback with fresh objects, after triggering
        // the ads initializer.
        DelayedAdsInitializer.get().initialize();
        rewardedAd = new RewardedAd(App.get(), REWARDED_AD_ID);
        adLoadCallback = new RewardedAdLoadCallback() {

            @Override
            public void onRewardedAdLoaded() {
                rewardedLoading = false;

                // Shows the ad automatically only if a caller is waiting. The flag is then cleared
                // so that later loads do not show an ad nobody asked for.
                if (showRewardedAfterLoaded) {
                    if (rewardedAdsListener != null) {
                        showAd(rewardedAdsListener);
                    }
                }
                showRewardedAfterLoaded = false;
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Only a waiting caller gets its loading state hidden and a toast; a background
                // load fails silently.
                if (showRewardedAfterLoaded) {
                    if (rewardedAdsListener != null) {
                        rewardedAdsListener.onHideLoading();
                        Toast.makeText(App.get(), R.string.no_video_ads_available, Toast.LENGTH_SHORT).show();
                    }
                }
                rewardedLoading = false;
                showRewardedAfterLoaded = false;
            }
        };

        rewardedLoading = true;
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    public void showAd(RewardedAdsListener listener) {
        RewardedAdCallback adCallback = new RewardedAdCallback() {
            // Set per show by onUserEarnedReward and read on close, so closing early gives no
            // reward.
            boolean isRewarded = false;

            @Override
            public void onRewardedAdOpened() {
                SoundUtils.stopBackgroundMusic();
            }

            @Override
            public void onRewardedAdClosed() {
                // Skipped after onDestroy has nulled rewardedAd. Otherwise the reward is delivered
                // only if earned, and a new ad is loaded for the next call.
                if (rewardedAd != null && listener != null) {
                    if (isRewarded) {
                        listener.onRewarded();
                    }
                    isRewarded = false;
                    SoundUtils.playBackgroundMusic(0);
                    loadRewardedAd();
                }
            }

            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                isRewarded = true;
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {

            }
        };

        // Three cases: ready, so show now; loading, so remember the listener and show on load;
        // otherwise start a new load and show once it is loaded.
        if (!rewardedLoading && (rewardedAd != null && rewardedAd.isLoaded())) {
            // The ad is ready, so the loading state is hidden and the ad is shown immediately.
            listener.onHideLoading();
            rewardedAd.show(this, adCallback);
            showRewardedAfterLoaded = false;
        } else if (rewardedLoading) {
            showRewardedAfterLoaded = true;
            rewardedAdsListener = listener;
            listener.onShowLoading();
        } else {
            showRewardedAfterLoaded = true;
            rewardedAdsListener = listener;
            loadRewardedAd();
            listener.onShowLoading();
        }
    }

    @Override
    protected void onDestroy() {
        // References are dropped so that a close callback arriving later sees a null rewardedAd
        // and skips the reward and reload.
        adLoadCallback = null;
        rewardedAd = null;
        rewardedAdsListener = null;
        super.onDestroy();
    }
}
