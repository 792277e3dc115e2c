/*
 * Tests the restaurant's current orders list against the test server: which orders appear, the
 * texts each row shows, and the message when loading is refused or finds no server. Each row is
 * compared as the flat list of its TextView texts in layout order, collected by texts. The
 * comparison runs only after loaded has waited for the progress indicator to hide and for every
 * adapter item to be laid out.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CurrentOrdersActivityTest extends ShopTestBase {

    @Test
    public void listsTheOpenOrdersWithCodeTimesAndItems() throws Exception {
        logIn("restaurant", "resto123");
        CurrentOrdersActivity orders = Robolectric.buildActivity(CurrentOrdersActivity.class).setup().get();
        RecyclerView list = loaded(orders);

        // Order E5F6 is done and is not listed.
        assertEquals(2, list.getChildCount());
        // The order time is shown as the server sends it, while the pickup window is reformatted
        // to day-month-year.
        assertEquals(Arrays.asList("A1B2", "Besteld om 2024-06-01 16:05", "Ophalen tussen 01-06-2024 17:30 en 01-06-2024 18:00",
                "2x", "Caesar salade", "Frisse salade met kip en croutons"), texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("C3D4", "Besteld om 2024-06-01 16:20", "Ophalen tussen 01-06-2024 18:00 en 01-06-2024 18:30",
                "1x", "Caesar salade", "Frisse salade met kip en croutons", "1x", "NoFoodWasted Box", "Verrassingsbox"),
                texts(list.getChildAt(1)));
    }

    @Test
    public void orderNoteLinesAreLeftOutAndAnIncompletePickupWindowIsBlank() throws Exception {
        // This order has a pickupStart but no end, and its first item is a note line that starts
        // with Besteld om.
        JsonObject order = JsonParser.parseString("{\"nid\":\"5104\",\"type\":\"order\",\"tCode\":\"G7H8\",\"name\":\"Sam\","
                + "\"restaurantID\":\"210\",\"timestamp\":\"2024-06-02 17:10\",\"status\":\"open\",\"pickupStart\":\"2024-06-02 18:00:00\","
                + "\"discs\":[{\"discount\":\"Besteld om 17:10\",\"quant\":\"1\",\"description\":\"\"},"
                + "{\"discount\":\"Tomatensoep\",\"quant\":\"3\",\"description\":\"Met brood\"}]}").getAsJsonObject();
        // The order is added to the seed's nodes before the server restarts; its restaurantID 210
        // belongs to restaurant2.
        restartServer(seed -> seed.getAsJsonArray("nodes").add(order));

        logIn("restaurant2", "resto456");
        RecyclerView list = loaded(Robolectric.buildActivity(CurrentOrdersActivity.class).setup().get());

        assertEquals(1, list.getChildCount());
        // The note item is left out, and the incomplete pickup window shows as an empty text.
        assertEquals(Arrays.asList("G7H8", "Besteld om 2024-06-02 17:10", "", "3x", "Tomatensoep", "Met brood"),
                texts(list.getChildAt(0)));
    }

    /** The restaurant's password changed on another device (an error status), then no server: the loading ends with a message. */
    @Test
    public void anErrorStatusOrNoServerEndsTheLoadingWithAMessage() throws Exception {
        logIn("restaurant", "resto123");
        passwordsChanged();
        try {
            // A refused load and a missing server produce different messages.
            endsWith(R.string.error_loading_orders);
            server.stop();
            endsWith(R.string.not_connected);
        } finally {
            restartServer(seed -> { });
        }
    }

    private static void endsWith(int message) throws InterruptedException {
        CurrentOrdersActivity orders = Robolectric.buildActivity(CurrentOrdersActivity.class).setup().get();
        // Waits until the latest toast equals the message, so an earlier toast with other text
        // does not match.
        waitFor("the message", () -> orders.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, orders.findViewById(R.id.load_orders_progress).getVisibility());
    }

    private static RecyclerView loaded(CurrentOrdersActivity orders) throws InterruptedException {
        waitFor("the orders", () -> orders.findViewById(R.id.load_orders_progress).getVisibility() == View.GONE);
        RecyclerView list = orders.findViewById(R.id.choose_menu_recyclerview);
        // Waiting until the child count equals the item count means every row is laid out before
        // the tests read children by index.
        waitFor("the rows", () -> list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    /** The texts of a row, top to bottom. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // TextView subclasses such as Button and EditText also match here.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Children are visited depth first in index order, which gives the top-to-bottom order
            // of a vertical layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
