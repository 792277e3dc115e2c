package com.sysavan.afgeprijsdstore.activities;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

public class SettingsManagerMarketActivityTest extends ShopTestBase {

    @Test
    public void accountManagerPicksAStoreOfAChainAndIsMovedThere() throws Exception {
        logIn("accountmanager", "manager123");
        RealmDiscount cached = new RealmDiscount();
        cached.setNid("4001");
        store(cached);

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).create();
        SettingsActivity settings = controller.get();
        // Tapped before the manager's stores have come in: only a warning
        settings.findViewById(R.id.supermarket_info_section).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loading_manager_switch_markets_warning), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());
        controller.start().resume();
        waitFor("the manager's stores", () -> ShopClient.prefs.contains("mngr_markets"));
        settings.findViewById(R.id.supermarket_info_section).performClick();
        Intent pickerIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsManagerMarketActivity.class.getName(), pickerIntent.getComponent().getClassName());

        SettingsManagerMarketActivity picker = Robolectric.buildActivity(SettingsManagerMarketActivity.class, pickerIntent).setup().get();
        ListView list = picker.getListView();
        assertEquals("Buurtsuper Noord, Buurtsuper Zuid", rows(list, R.id.chain_title));
        shadowOf(list).performItemClick(0);
        assertEquals("Buurtsuper Noord Amersfoort, Buurtsuper Noord Zwolle", rows(list, R.id.store_title));
        shadowOf(list).performItemClick(1);

        waitFor("the picker closing", picker::isFinishing);
        assertEquals("Gegevens aangepast!", ShadowToast.getTextOfLatestToast());
        JsonObject user = user("503");
        assertEquals("111", user.get("supermarket").getAsString());
        assertEquals("11", user.get("supermarketchain").getAsString());
        assertEquals("111", ShopClient.appdata.getSuperMarket().getNid());
        assertEquals("111", ShopClient.appdata.getShopUser().getSupermarketID());
        assertTrue(Realm.getDefaultInstance().where(RealmDiscount.class).findAll().isEmpty());
    }

    /** The texts of one view in every row of the list, in order. */
    private static String rows(ListView list, int textId) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(textId);
            texts.append(i == 0 ? "" : ", ").append(text.getText());
        }
        return texts.toString();
    }
}
