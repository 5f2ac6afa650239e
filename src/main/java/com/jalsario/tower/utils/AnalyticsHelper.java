/*
 * Sends analytics events to Firebase Analytics, using each Event constant's name as the event name
 * and optional key/value pairs as its parameter bundle.
 */
package com.jalsario.tower.utils;

import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsario.tower.App;

public class AnalyticsHelper {

    /**
     * Only String and Integer values are copied into the bundle, and any other type or a null
     * value is silently dropped. For example, Pair("level", 12) becomes putInt("level", 12). With
     * no pairs, an empty bundle is sent.
     */
    @SafeVarargs
    public static void logEvent(Event event, Pair<String, Object>... params) {
        Bundle bundle = new Bundle();
        for (Pair<String, Object> param : params) {
            String key = param.first;
            if (param.second instanceof String) {
                bundle.putString(key, (String) param.second);
            } else if (param.second instanceof Integer) {
                bundle.putInt(key, (Integer) param.second);
            }
        }
        // The reported name is the constant's identifier, so renaming a constant changes the event
        // seen in analytics. Reordering the constants changes nothing.
        FirebaseAnalytics.getInstance(App.get()).logEvent(event.name(), bundle);
    }

    public enum Event {
        RateScreenShown,
        RatingGiven,
        PurchasesSuccess,
        PurchasesInit,
        AppLaunched,
        LevelStarted,
        LevelStarted10,
        LevelStarted25,
        LevelStarted50,
        LevelStarted100,
        LevelStarted150,
        LevelStarted250,
        LevelStarted500,
        LevelFinished,
        ShopOpened,
        PackUnlocked,
        SettingsOpened,
        GameUnlockedByDiamonds,
        AdsShowed,
        TotalAdsShowed,
        AdsClosed,
        TotalAdsClosed,
        AdsNotAvailable,
        RewardedAdsShowed,
        RewardedAdsWatched,
        RewardedAdsNotAvailable,
        TotalRewardedAdsShowed,
        UseHint,
        UseShuffle,
        NoHints,
        NoShuffle,
        GemsConsumed,
        ReturnNotificationShown,
        FillWordsGameStarted,
        SearchFillWordsGameStarted,
        WordStacksGameStarted,
        PictureWordStacksGameStarted,
        OppositeWordsGameStarted,
        KnowledgeWordsGameStarted,
        CookieWordsGameStarted,
        CookieUseShuffle,
        QuizUserAnswers,
        EventStartNotificationShown,
        EventLivesRestoredNotificationShown,
    }
}
