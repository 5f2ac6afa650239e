/*
 * Application entry point that keeps a static handle to itself, owns one Billing instance for
 * purchases, and initializes the background helper and remote config at startup.
 */
package com.jalsario.tower;

import androidx.multidex.MultiDexApplication;

import com.jalsario.tower.purchases.MyPurchaseVerifier;
import com.jalsario.tower.utils.AppBackgroundHelper;
import com.jalsario.tower.utils.RemoteConfig;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.PurchaseVerifier;

public class App extends MultiDexApplication {

    /**
     * Null until onCreate runs, so App.get() returns null before then.
     */
    private static App instance;
    public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";

    private static final String BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY" ;

    /**
     * Built with the application object; its verifier uses the same public key the configuration
     * returns.
     */
    private final Billing billing = new Billing(this, new Billing.DefaultConfiguration() {
        @Override
        public String getPublicKey() {
            return BASE_64_ENCODED_PUBLIC_KEY;
        }

        @Nonnull
        @Override
        public PurchaseVerifier getPurchaseVerifier() {
            return new MyPurchaseVerifier(getPublicKey());
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the helpers start, so App.get() is already set for them.
        instance = this;

        AppBackgroundHelper.init(this);

        RemoteConfig.init();
    }

    public static App get() {
        return instance;
    }

    public Billing getBilling() {
        return billing;
    }
}
