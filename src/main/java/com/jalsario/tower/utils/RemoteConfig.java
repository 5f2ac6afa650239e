/*
 * Wraps Firebase Remote Config as a lazily created singleton exposing two integer settings.
 * Creating the instance sets a one-hour minimum fetch interval, installs in-app defaults from an
 * XML resource and starts an asynchronous fetch-and-activate. The getters read whatever values are
 * active at call time, so before the fetch completes they return the defaults.
 */
package com.jalsario.tower.utils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.jalsario.tower.R;

public class RemoteConfig {
    private static final String INTERSTITIAL_INTERVAL = "interstitial_interval";
    private static final String RETURN_NOTIFICATION_INTERVAL = "return_notification_interval";
    /**
     * Seconds; passed as the minimum interval between fetches.
     */
    private static final long CACHE_EXPIRATION = 3600;

    private static RemoteConfig sInstance;

    private FirebaseRemoteConfig mRemoteConfig;

    private RemoteConfig() {
        mRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(CACHE_EXPIRATION)
                .build();

        mRemoteConfig.setConfigSettingsAsync(configSettings);
        mRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        fetchRemoteConfig();
    }

    /**
     * Creates the instance early so the fetch starts before any getter needs a value; get() would
     * otherwise create it on first use.
     */
    public static void init() {
        if (sInstance == null)
            sInstance = new RemoteConfig();
    }

    public static RemoteConfig get() {
        if (sInstance == null)
            sInstance = new RemoteConfig();
        return sInstance;
    }

    private void fetchRemoteConfig() {
        // The returned task is not awaited, so values fetched here take effect only after
        // activation completes in the background.
        mRemoteConfig.fetchAndActivate();
    }

    /**
     * The stored long is narrowed to int, so the setting must fit in int range.
     */
    public int getReturnNotificationInterval() {
        return (int) mRemoteConfig.getLong(RETURN_NOTIFICATION_INTERVAL);
    }

    public int getInterstitialInterval() {
        return (int) mRemoteConfig.getLong(INTERSTITIAL_INTERVAL);
    }
}
