/*
 * Checks the statistics screen's figures for a supermarket user and a restaurant user against the
 * seeded server. Each figure shows "-" until its answer arrives, so the tests wait for the
 * placeholder to be replaced, and a refused request leaves it in place. Before the class, one
 * discount of store 100, stamped with the current time, is added to the seed. The supermarket's
 * scanned figure for this month is then 1.
 */
package com.sysavan.afgeprijsdstore.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.ShopTestBase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatisticsActivityTest extends ShopTestBase {

    /** The seed plus a discount of store 100 made today, the only one of this month. */
    @BeforeClass
    public static void addADiscountOfThisMonth() throws Exception {
        restartServer(seed -> {
            JsonObject discount = new JsonObject();
            discount.addProperty("nid", "4003");
            discount.addProperty("type", "discount");
            discount.addProperty("kind", "product");
            discount.addProperty("title", "Rundergehakt 500g");
            discount.addProperty("productId", "1003");
            discount.addProperty("supermarketID", "100");
            // The timestamp is the local time at the moment the test runs, so the discount falls
            // in the month that the screen shows.
            discount.addProperty("createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            seed.getAsJsonArray("nodes").add(discount);
        });
    }

    @Test
    public void supermarketSeesItsFiguresOfThisMonth() throws Exception {
        startAndLogIn("supermarkt", "super123");
        StatisticsActivity stats = Robolectric.buildActivity(StatisticsActivity.class).setup().get();

        // All three figures must leave "-" before any of them is read, since each may arrive at
        // its own time.
        waitFor("the figures", () -> !text(stats, R.id.stats_marketing_value).equals("-")
                && !text(stats, R.id.stats_scanned_value).equals("-") && !text(stats, R.id.stats_push_value).equals("-"));
        assertEquals("1", text(stats, R.id.stats_scanned_value));
        assertEquals("4", text(stats, R.id.stats_push_value));
        assertEquals("3", text(stats, R.id.stats_push_followers_value));
        // The budget is shown in euros with a dot for thousands and a comma for decimals.
        assertEquals("\u20ac 1.250,00", text(stats, R.id.stats_marketing_value));
    }

    @Test
    public void refusedRequestsLeaveTheFiguresOpen() throws Exception {
        startAndLogIn("supermarkt", "super123");
        // The password was changed on another device: every figure is refused
        ShopClient.prefs.edit().putString("password", "verlopen").commit();
        StatisticsActivity stats = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        // settle gives the refused replies time to come in; afterwards every figure must still
        // read "-".
        settle(2000);
        for (int figure : new int[]{R.id.stats_scanned_value, R.id.stats_push_value, R.id.stats_marketing_value}) {
            assertEquals("-", text(stats, figure));
        }
    }

    @Test
    public void withoutAStoreInTheAppDataTheBudgetIsHidden() throws Exception {
        startAndLogIn("supermarkt", "super123");
        // With no supermarket in the app data, the budget area is hidden at once, yet the scanned
        // figure still loads.
        ShopClient.appdata.setSuperMarket(null);
        StatisticsActivity stats = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        assertEquals(View.GONE, stats.findViewById(R.id.marketing_budget_area).getVisibility());
        waitFor("the figures", () -> !text(stats, R.id.stats_scanned_value).equals("-"));
    }

    @Test
    public void restaurantSeesNoMarketingBudget() throws Exception {
        startAndLogIn("restaurant", "resto123");
        StatisticsActivity stats = Robolectric.buildActivity(StatisticsActivity.class).setup().get();

        waitFor("the figures", () -> !text(stats, R.id.stats_scanned_value).equals("-") && !text(stats, R.id.stats_push_value).equals("-"));
        assertEquals("0", text(stats, R.id.stats_scanned_value));
        assertEquals("2", text(stats, R.id.stats_push_value));
        assertEquals("1", text(stats, R.id.stats_push_followers_value));
        // The restaurant's budget area stays hidden even after its figures have loaded.
        assertEquals(View.GONE, stats.findViewById(R.id.marketing_budget_area).getVisibility());
    }
}
