/*
 * Starts the app through Launcher with the privacy policy accepted, switches tabs by clicking
 * bottom-bar buttons, and reads the RecyclerView of whichever fragment then fills the fragment
 * container. The progress test seeds best scores in Prefs and recomputes the expected share from
 * the top score DataManager holds for a game. The shop test checks the coin pack rows and that no
 * store prices were cached, then records the checkout library's log to see that a buy press queues
 * a purchase request while the balance stays at 100.
 */
package com.jalsario.tower.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsario.tower.Launcher;
import com.jalsario.tower.R;
import com.jalsario.tower.TestSupport;
import com.jalsario.tower.utils.DataManager;
import com.jalsario.tower.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Logger;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The progress and shop tabs, opened from the bottom bar of the started app. */
@RunWith(RobolectricTestRunner.class)
public class ProgressAndShopTabsTest {

    private FragmentActivity launch() {
        Prefs.setPrivacyPolicyAccepted();
        // Cast because the tabs are read through the support fragment manager.
        Activity activity = Launcher.start().get();
        return (FragmentActivity) activity;
    }

    private static RecyclerView openTab(FragmentActivity menu, int tabId, int listId) {
        menu.findViewById(R.id.bottomBar).findViewById(tabId).performClick();
        // Idles before the lookup, so the fragment found in the container is the tab just opened.
        TestSupport.idle(700);
        RecyclerView list = menu.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                .getView().findViewById(listId);
        // getChildCount counts only laid-out rows, so the list is laid out tall enough to hold
        // every row.
        TestSupport.layout(list, 720, 20000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void progressShowsEachGameShareOfItsBoardTop() {
        // The first entry of the game's board is used as its top score.
        int top = DataManager.getScoresByGameId(DataManager.GAME_ID_DROP_DOM).get(0).getScore();
        Prefs.setMaxScore(DataManager.GAME_ID_DROP_DOM, 2500);
        Prefs.setMaxScore(DataManager.GAME_ID_RINGS, 1_000_000);
        FragmentActivity menu = launch();

        RecyclerView list = openTab(menu, R.id.menuProgressBtn, R.id.progressRecyclerView);
        assertEquals(7, list.getChildCount());
        View dropDom = list.getChildAt(0);
        assertEquals(menu.getString(R.string.drop_dom_name), text(dropDom, R.id.gameName));
        // (sqrt(best) + 15) / (sqrt(top) + 15), in percent
        float share = (float) ((50 + 15) / (Math.sqrt(top) + 15) * 100);
        assertEquals(String.format("%.1f%%", share), text(dropDom, R.id.progressText));
        // The bar takes the share truncated to an int, 56 in that example.
        assertEquals((int) share, ((ProgressBar) dropDom.findViewById(R.id.progressBar)).getProgress());
        // A game with no best score shows "0%" with no decimal.
        assertEquals("0%", text(list.getChildAt(1), R.id.progressText));
        assertEquals("100.0%", text(list.getChildAt(5), R.id.progressText));
        assertEquals(menu.getString(R.string.slices_name), text(list.getChildAt(6), R.id.gameName));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.bottomBar).getVisibility());
    }

    @Test
    public void shopListsTheCoinPacksAndBuyingWithoutAStoreGivesNothing() {
        FragmentActivity menu = launch();
        // the inventory loaded with billing unavailable: no prices were cached
        assertEquals("{}", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("skuDetailsInfo", null));

        RecyclerView list = openTab(menu, R.id.menuShopBtn, R.id.shopFragmentRecyclerView);
        assertEquals(7, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("250", text(first, R.id.shopTextLabel));
        assertEquals("coins", text(first, R.id.shopText));
        assertEquals("test USD", text(first, R.id.shopBuyBtn));
        assertEquals("99000", text(list.getChildAt(6), R.id.shopTextLabel));

        // the checkout client's log shows the purchase request the button starts
        List<String> billingLog = new ArrayList<>();
        // Every Logger call is recorded by its second argument as text, which the check below
        // reads as the message.
        Billing.setLogger((Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
                (proxy, method, args) -> billingLog.add(String.valueOf(args[1]))));
        list.getChildAt(0).findViewById(R.id.shopBuyBtn).performClick();
        TestSupport.idle(1000);
        // Restores the library's default logger, so later calls are no longer added to this list.
        Billing.setLogger(Billing.newLogger());
        assertTrue(billingLog.toString(), billingLog.contains("Adding pending request: PurchaseRequest"));
        // The balance stays at 100 both in DataManager and in the coins text, so the press added
        // no coins.
        assertEquals(100, DataManager.get().getCoins());
        assertEquals("100", ((TextView) menu.findViewById(R.id.mapCoinsText)).getText().toString());
        openTab(menu, R.id.menuProgressBtn, R.id.progressRecyclerView);
        // Switching to the progress tab still works after the purchase attempt.
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ProgressFragment);
    }
}
