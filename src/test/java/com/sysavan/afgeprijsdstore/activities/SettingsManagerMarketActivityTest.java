/*
 * Tests the picker an account manager uses to move to another store. The settings screen loads the
 * manager's stores into the mngr_markets preference. The picker then lists the chains, and after a
 * chain is clicked it lists that chain's stores. A pick updates the chain and then the store, both
 * on the server and in the app data. The second test has the server refuse each of these two
 * updates in turn by changing the stored password between requests.
 */
package com.sysavan.afgeprijsdstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import io.realm.Realm;
import okhttp3.Dispatcher;

public class SettingsManagerMarketActivityTest extends ShopTestBase {

    @Test
    public void accountManagerPicksAStoreOfAChainAndIsMovedThere() throws Exception {
        logIn("accountmanager", "manager123");
        // A discount is cached in Realm before the switch; the Realm must be empty after the move.
        RealmDiscount cached = new RealmDiscount();
        cached.setNid("4001");
        store(cached);

        // Only create is run, so the screen exists but the manager's stores have not come in,
        // which allows the early tap.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).create();
        SettingsActivity settings = controller.get();
        // Tapped before the manager's stores have come in: only a warning
        settings.findViewById(R.id.supermarket_info_section).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loading_manager_switch_markets_warning), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());
        // start and resume begin the loading, and the preference key appears once the stores are
        // stored.
        controller.start().resume();
        waitFor("the manager's stores", () -> ShopClient.prefs.contains("mngr_markets"));
        settings.findViewById(R.id.supermarket_info_section).performClick();
        Intent pickerIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsManagerMarketActivity.class.getName(), pickerIntent.getComponent().getClassName());

        SettingsManagerMarketActivity picker = Robolectric.buildActivity(SettingsManagerMarketActivity.class, pickerIntent).setup().get();
        ListView list = picker.getListView();
        assertEquals("Buurtsuper Noord, Buurtsuper Zuid", rows(list, R.id.chain_title));
        // Clicking the first chain replaces the rows with that chain's stores; the second store
        // row is then picked.
        shadowOf(list).performItemClick(0);
        assertEquals("Buurtsuper Noord Amersfoort, Buurtsuper Noord Zwolle", rows(list, R.id.store_title));
        shadowOf(list).performItemClick(1);

        waitFor("the picker closing", picker::isFinishing);
        assertEquals("Gegevens aangepast!", ShadowToast.getTextOfLatestToast());
        JsonObject user = user("503");
        // Store 111 of chain 11 is now set on the server user and in both places in the app data.
        assertEquals("111", user.get("supermarket").getAsString());
        assertEquals("11", user.get("supermarketchain").getAsString());
        assertEquals("111", ShopClient.appdata.getSuperMarket().getNid());
        assertEquals("111", ShopClient.appdata.getShopUser().getSupermarketID());
        assertTrue(Realm.getDefaultInstance().where(RealmDiscount.class).findAll().isEmpty());
    }

    @Test
    public void refusedChainOrStoreUpdateIsReportedAndGoesNoFurther() throws Exception {
        logIn("accountmanager", "manager123");
        Robolectric.buildActivity(SettingsActivity.class).setup();
        waitFor("the manager's stores", () -> ShopClient.prefs.contains("mngr_markets"));
        SettingsManagerMarketActivity picker = Robolectric.buildActivity(SettingsManagerMarketActivity.class).setup().get();
        ListView list = picker.getListView();
        shadowOf(list).performItemClick(1);
        String error = "Er ging iets mis bij het aanpassen. Probeer nogmaals.", store = user("503").get("supermarket").getAsString();
        // OkHttp's dispatcher counts the calls still in flight, which shows when the refused chain
        // request has finished.
        Dispatcher requests = AfgeprijsdApiManager.getOkHttpClient().dispatcher();

        // The chain update is refused (the password was changed on another device), the store update would not be
        ShopClient.prefs.edit().putString("password", "verlopen").commit();
        // The wrong password is in place only while the chain request runs. It is restored before
        // the looper handles the reply, so that request alone is refused.
        shadowOf(list).performItemClick(0);
        withoutLooperUntil(() -> requests.runningCallsCount() == 0);
        ShopClient.prefs.edit().putString("password", "manager123").commit();
        waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(picker.isFinishing());

        // The chain update goes through, then the password changes: the store update is refused
        ShadowToast.reset();
        shadowOf(list).performItemClick(0);
        // The test waits on the server until the chain reads 12, without handling the reply. It
        // then breaks the password, so the store update sent after the reply is handled gets
        // refused.
        withoutLooperUntil(() -> user("503").get("supermarketchain").getAsString().equals("12"));
        ShopClient.prefs.edit().putString("password", "verlopen").commit();
        waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(picker.isFinishing());
        // The store on the server keeps its old value, so a refused step stops the sequence.
        assertEquals(store, user("503").get("supermarket").getAsString());
    }

    /** Waits without running the main looper, so that the answers which come in wait there. */
    private static void withoutLooperUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 2000 rounds, about 20 seconds, then fails with "timed out".
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            Thread.sleep(10);
        }
    }

    /** The texts of one view in every row of the list, in order. */
    private static String rows(ListView list, int textId) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no view to reuse, so rows not on
            // screen are read too.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(textId);
            texts.append(i == 0 ? "" : ", ").append(text.getText());
        }
        return texts.toString();
    }
}
