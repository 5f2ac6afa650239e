/*
 * Stand-in for the Google Mobile Ads SDK (pre-20 API) rewarded ad: a load succeeds on the main
 * thread's next turn; show() runs the callbacks of an ad that opens, is watched to its reward and
 * is closed. A shown ad is used up; an unloaded one fails to show.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {

    /** The error code of a show with no loaded ad. */
    public static final int ERROR_CODE_AD_NOT_READY = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    /**
     * Ignores the request and never fails; the SDK can call onRewardedAdFailedToLoad.
     */
    public void loadAd(AdRequest adRequest, RewardedAdLoadCallback callback) {
        handler.post(() -> {
            loaded = true;
            callback.onRewardedAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            callback.onRewardedAdFailedToShow(ERROR_CODE_AD_NOT_READY);
            return;
        }
        loaded = false;
        callback.onRewardedAdOpened();
        handler.post(() -> {
            // Unlike the SDK's reward, this one has no type or amount.
            callback.onUserEarnedReward(new RewardItem() {
            });
            callback.onRewardedAdClosed();
        });
    }
}
