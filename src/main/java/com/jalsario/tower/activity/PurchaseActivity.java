/*
 * Base activity that runs in-app billing through the Checkout library and leaves screen refresh to
 * subclasses through updateUi. onCreate starts checkout, registers this activity as the
 * purchase-flow listener and loads the inventory. onLoaded caches store prices as JSON in default
 * SharedPreferences for getPrice and getShopItems. It also makes the remove-ads flag match
 * ownership and consumes any coin packs still owned. Coins are credited only after a consume
 * request succeeds, both for new purchases from onSuccess and for leftovers found at load.
 */
package com.jalsario.tower.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalsario.tower.App;
import com.jalsario.tower.R;
import com.jalsario.tower.ads.DelayedAdsInitializer;
import com.jalsario.tower.model.ShopItem;
import com.jalsario.tower.utils.AnalyticsHelper;
import com.jalsario.tower.utils.DataManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

public abstract class PurchaseActivity extends AppCompatActivity implements RequestListener<Purchase>, Inventory.Callback {

    /**
     * Every product id whose details and purchases are loaded from the store.
     */
    private static final String[] IN_APP_SKUS = {
            Sku.SKU_REMOVE_ADS,
            Sku.SKU_COINS_250,
            Sku.SKU_COINS_900,
            Sku.SKU_COINS_1800,
            Sku.SKU_COINS_4250,
            Sku.SKU_COINS_12000,
            Sku.SKU_COINS_28000,
            Sku.SKU_COINS_99000,
    };

    /**
     * SKUS_COINS and SKUS_COINS_COUNT are parallel arrays: the sku at index i grants the count at
     * index i. For example, SKU_COINS_1800 at index 2 grants 1800. Both must keep the same order
     * and length, because consumeCoins and getShopItems index them together.
     */
    private static final String[] SKUS_COINS = {
            Sku.SKU_COINS_250,
            Sku.SKU_COINS_900,
            Sku.SKU_COINS_1800,
            Sku.SKU_COINS_4250,
            Sku.SKU_COINS_12000,
            Sku.SKU_COINS_28000,
            Sku.SKU_COINS_99000,
    };

    public static final int[] SKUS_COINS_COUNT = {
            250,
            900,
            1800,
            4250,
            12000,
            28000,
            99000,
    };

    /**
     * Created during construction, before onCreate, and bound to this activity and the app's
     * shared billing object.
     */
    private ActivityCheckout checkout = Checkout.forActivity(this, App.get().getBilling());
    private Inventory.Products products;
    public static final String PREF_SKU_DETAILS = "skuDetailsInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checkout must be started before the purchase flow is created and the inventory is
        // requested.
        checkout.start();
        checkout.createPurchaseFlow(this);

        reloadInventory();
    }

    private void reloadInventory() {
        Inventory.Request request = Inventory.Request.create();
        request.loadPurchases(ProductTypes.IN_APP);
        request.loadSkus(ProductTypes.IN_APP, IN_APP_SKUS);
        checkout.loadInventory(request, this);
    }

    @Override
    public void onSuccess(@Nonnull Purchase purchase) {
        // Results in any state other than PURCHASED are ignored.
        if (Purchase.State.PURCHASED != purchase.state) {
            return;
        }
        AnalyticsHelper.logEvent(AnalyticsHelper.Event.PurchasesSuccess, Pair.create("sku", purchase.sku));
        switch (purchase.sku) {
            case Sku.SKU_REMOVE_ADS: {
                DataManager.get().setAdsRemoved(true);
                break;
            }
            default: {
                // Any product other than remove-ads goes to consumeCoins, which does nothing if
                // the sku is not a coin pack.
                consumeCoins(purchase);
            }
        }
        updateUi();
    }

    /**
     * Finds the pack's coin count by position and asks the store to consume the purchase. Coins
     * are added only in the success callback, so a failed consume credits nothing.
     */
    private void consumeCoins(Purchase purchase) {
        for (int i = 0; i < SKUS_COINS.length; i++) {
            final String key = SKUS_COINS[i];
            final int coins = SKUS_COINS_COUNT[i];
            if (key.equals(purchase.sku)) {
                checkout.whenReady(new Checkout.EmptyListener() {
                    @Override
                    public void onReady(@Nonnull BillingRequests requests) {
                        requests.consume(purchase.token, makeRequestListenerCoins(purchase.sku, coins));
                    }
                });
                break;
            }
        }
    }

    private <T> RequestListener<T> makeRequestListenerCoins(final String sku, final int coins) {
        return new RequestListener<T>() {
            @Override
            public void onSuccess(@Nonnull T result) {
                AnalyticsHelper.logEvent(AnalyticsHelper.Event.GemsConsumed, Pair.create("sku", sku));
                DataManager.get().addCoins(coins);
                updateUi();
            }

            @Override
            public void onError(int response, @Nonnull Exception e) {
                updateUi();
            }
        };
    }

    @Override
    public void onError(int response, @Nonnull Exception e) {
        updateUi();
    }

    /**
     * Runs each time the inventory loads, and the cached price map is overwritten every time.
     */
    @Override
    public void onLoaded(@Nonnull Inventory.Products products) {
        PurchaseActivity.this.products = products;

        // set skus prices
        List<org.solovyev.android.checkout.Sku> skuList = products.get("inapp").getSkus();
        Map<String, String> skus = new HashMap<>();
        for (org.solovyev.android.checkout.Sku sku : skuList) {
            // Maps each product code to its localized price string. getPrice reads this back from
            // the JSON.
            skus.put(sku.id.code, sku.price);
        }

        String json = new Gson().toJson(skus);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.edit().putString(PREF_SKU_DETAILS, json).apply();

        List<Purchase> purchases = products.get(ProductTypes.IN_APP).getPurchases();

        boolean adsRemoved = DataManager.get().isAdsRemoved();
        boolean purchasedAdsRemoved = false;
        // Coin purchases are expected to be consumed. Any still owned here are consumed and
        // credited now.
        for (Purchase purchase : purchases) {
            switch (purchase.sku) {
                case Sku.SKU_REMOVE_ADS: {
                    purchasedAdsRemoved = true;
                    break;
                }
                default: {
                    consumeCoins(purchase);
                }
            }
        }
        // The local flag follows the store. For example, a stored true with no remove-ads purchase
        // owned is reset to false.
        if (adsRemoved != purchasedAdsRemoved) {
            DataManager.get().setAdsRemoved(purchasedAdsRemoved);
        }
        updateUi();
    }

    protected abstract void updateUi();

    @Override
    protected void onDestroy() {
        checkout.stop();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to checkout so the purchase flow can deliver them to onSuccess or
        // onError.
        checkout.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Waits until billing is ready before starting the purchase. The outcome arrives through
     * onSuccess or onError.
     */
    public void purchase(final String productId) {
        checkout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(@Nonnull BillingRequests requests) {
                AnalyticsHelper.logEvent(AnalyticsHelper.Event.PurchasesInit, Pair.create("sku", productId));
                requests.purchase(ProductTypes.IN_APP, productId, null, checkout.getPurchaseFlow());
            }
        });
    }

    /**
     * Returns null when no prices have been cached yet or when the sku is absent from the stored
     * map.
     */
    public static String getPrice(String sku) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.get());
        String stringInfo = sharedPref.getString(PREF_SKU_DETAILS, "");
        Map<String, String> skus = new HashMap<>();
        if (!TextUtils.isEmpty(stringInfo)) {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            skus = new Gson().fromJson(stringInfo, type);
        }
        return skus.get(sku);
    }

    /**
     * Builds the seven coin packs in a fixed order. Each label is formatted with its coin count,
     * and a pack's price is null until the inventory has loaded at least once.
     */
    public static List<ShopItem> getShopItems() {
        List<ShopItem> dataList = new ArrayList<>();
        dataList.add(new ShopItem(Sku.SKU_COINS_250, App.get().getString(R.string.shop_item_text, SKUS_COINS_COUNT[0]),
                getPrice(Sku.SKU_COINS_250), R.drawable.gold_1, R.drawable.shop_rect_orange, R.drawable.gold_1_fragment));

        dataList.add(new ShopItem(Sku.SKU_COINS_900, App.get().getString(R.string.shop_item_text, SKUS_COINS_COUNT[1]),
                getPrice(Sku.SKU_COINS_900), R.drawable.gold_2, R.drawable.shop_rect_green, R.drawable.gold_2_fragment));

        dataList.add(new ShopItem(Sku.SKU_COINS_1800, App.get().getString(R.string.shop_item_text, SKUS_COINS_COUNT[2]),
                getPrice(Sku.SKU_COINS_1800), R.drawable.gold_3, R.drawable.shop_rect_orange, R.drawable.gold_3_fragment));

        dataList.add(new ShopItem(Sku.SKU_COINS_4250, App.get().getString(R.string.shop_item_text, SKUS_COINS_COUNT[3]),
                getPrice(Sku.SKU_COINS_4250), R.drawable.gold_4, R.drawable.shop_rect_green, R.drawable.gold_4_fragment));

        dataList.add(new ShopItem(Sku.SKU_COINS_12000, App.get().getString(R.string.shop_item_text, SKUS_COINS_COUNT[4]),
                getPrice(Sku.SKU_COINS_12000), R.drawable.gold_5, R.drawable.shop_rect_orange, R.drawable.gold_5_fragment));

        dataList.add(new ShopItem(Sku.SKU_COINS_28000, App.get().getString(R.string.shop_item_text, SKUS_COINS_COUNT[5]),
                getPrice(Sku.SKU_COINS_28000), R.drawable.gold_6, R.drawable.shop_rect_green, R.drawable.gold_6_fragment));

        dataList.add(new ShopItem(Sku.SKU_COINS_99000, App.get().getString(R.string.shop_item_text, SKUS_COINS_COUNT[6]),
                getPrice(Sku.SKU_COINS_99000), R.drawable.gold_7, R.drawable.shop_rect_orange, R.drawable.gold_7_fragment));

        return dataList;
    }

    /**
     * A public entry point to the protected updateUi.
     */
    public void forceUpdateUi() {
        updateUi();
    }

    @Override
    protected void onResume() {
        // The ads initializer is resumed with this activity before the normal resume runs.
        DelayedAdsInitializer.get().resume(this);
        super.onResume();
    }

    /**
     * Source-only annotation used as a holder for the store product ids.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Sku {
        String SKU_REMOVE_ADS = "removeads";
        String SKU_COINS_250 = "1dollar";
        String SKU_COINS_900 = "3dollar";
        String SKU_COINS_1800 = "5dollar";
        String SKU_COINS_4250 = "10dollar";
        String SKU_COINS_12000 = "25dollar";
        String SKU_COINS_28000 = "50dollar";
        String SKU_COINS_99000 = "99dollar";
    }
}
