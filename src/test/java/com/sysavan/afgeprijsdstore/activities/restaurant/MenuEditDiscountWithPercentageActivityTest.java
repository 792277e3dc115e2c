/*
 * Tests the percentage menu edit screen for the second store, on its menu and on a running offer.
 * A setup step adds offer 4102 for that menu to the seed, because the plain seed has none for this
 * store. In both modes the new price follows the percentage typed in, a new price above the old
 * one is refused, and the shared failure helpers check that the form survives refused and failed
 * calls.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static com.sysavan.afgeprijsdstore.activities.restaurant.MenuCreateDiscountActivityTest.assertPhotoAndSavesFail;
import static com.sysavan.afgeprijsdstore.activities.restaurant.MenuEditDiscountActivityTest.assertBackHome;
import static com.sysavan.afgeprijsdstore.activities.restaurant.MenuEditDiscountActivityTest.editOffer;
import static com.sysavan.afgeprijsdstore.activities.restaurant.MenuEditDiscountActivityTest.syncOffers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sysavan.afgeprijsdstore.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuEditDiscountWithPercentageActivityTest extends RestaurantTestBase {

    /** The seed plus a running offer on the east store's menu 3003, so that it has one to edit. */
    @BeforeClass
    public static void seedARunningOfferForTheEastStore() throws Exception {
        // The offer starts at 25 percent of a 10.00 old price, a new price of 7.50, with 5 items
        // and no photo.
        JsonObject offer = JsonParser.parseString("{\"nid\":\"4102\",\"type\":\"discount\",\"kind\":\"menu\",\"title\":\"Kipsalade\","
                + "\"menu_items\":\"3003\",\"supermarketID\":\"210\",\"createdAt\":\"2024-06-01 11:00:00\",\"updatedAt\":\"2024-06-01 11:00:00\","
                + "\"startDate\":\"2024-06-01 11:00:00\",\"endDate\":\"2099-12-31 22:00:00\",\"pickup_start\":\"2099-12-31 17:00:00\","
                + "\"pickup_end\":\"2099-12-31 22:00:00\",\"percentage\":\"25\",\"oldPrice\":\"10.00\",\"newPrice\":\"7.50\",\"quantityTot\":\"5\","
                + "\"quantityCurrent\":\"5\",\"imageurl\":\"\",\"description\":\"Kipsalade van vandaag\"}").getAsJsonObject();
        // The restart adds the offer to the seed's "nodes" array, so the server serves the seed
        // plus this offer.
        restartServer(seed -> seed.getAsJsonArray("nodes").add(offer));
    }

    @Test
    public void editsAMenuAtANewPercentage() throws Exception {
        logIn("restaurant2", "resto456");
        Intent edit = ManageMenusAndIngredientsActivityTest.editMenu("Kipsalade", 1, 4);
        // The menu list opens this store's menu in the percentage edit screen.
        assertEquals(MenuEditDiscountWithPercentageActivity.class.getName(), edit.getComponent().getClassName());
        MenuEditDiscountWithPercentageActivity screen = Robolectric.buildActivity(MenuEditDiscountWithPercentageActivity.class, edit).setup().get();
        assertEquals("AANBOD BEWERKEN", text(screen, R.id.screen_header_title));
        assertEquals("7.50", text(screen, R.id.productinput_newprice));

        type(screen, R.id.productinput_percentage, "40");
        // 40 percent off 10.00 gives 6.00.
        assertEquals("6,00", text(screen, R.id.productinput_newprice));
        tap(screen.findViewById(R.id.addproduct_ok));
        assertBackHome(screen);

        JsonObject menu = node("menu", "nid", "3003");
        assertEquals("10.00", value(menu, "oldPrice"));
        assertEquals("6.00", value(menu, "newPrice"));
        assertEquals("40", value(menu, "percentage"));
    }

    @Test
    public void editsARunningOffer() throws Exception {
        syncOffers(logIn("restaurant2", "resto456"), "4102");
        MenuEditDiscountWithPercentageActivity screen = Robolectric.buildActivity(MenuEditDiscountWithPercentageActivity.class,
                editOffer(MenuEditDiscountWithPercentageActivity.class, 4102)).setup().get();
        assertEquals("AFPRIJZING BEWERKEN", text(screen, R.id.screen_header_title));
        // The amount comes from the seeded offer's quantity of 5.
        assertEquals("5", text(screen, R.id.productinput_amount));

        // A new price above the old one is refused.
        type(screen, R.id.productinput_percentage, "-10");
        tap(screen.findViewById(R.id.addproduct_ok));
        // A negative percentage gives a new price above the old one, which is refused with the
        // too-low warning.
        assertEquals(string(R.string.old_price_too_low_warning), toast());

        type(screen, R.id.productinput_percentage, "30");
        // 30 percent off 10.00 gives 7.00.
        assertEquals("7,00", text(screen, R.id.productinput_newprice));
        type(screen, R.id.productinput_amount, "4");
        pick(screen.findViewById(R.id.discount_start_visibility_date_edit), 1, 12, 0);
        // The visibility start of 12:00 lies before the 17:30 pickup start, so the pickup start
        // keeps the picked time.
        pick(screen.findViewById(R.id.menu_pickup_start_input), 1, 17, 30);
        pick(screen.findViewById(R.id.menu_pickup_end_input), 1, 21, 0);
        tap(screen.findViewById(R.id.addproduct_ok));
        assertBackHome(screen);

        JsonObject offer = node("discount", "nid", "4102");
        assertEquals(stored(1, 12, 0), value(offer, "startDate"));
        assertEquals(stored(1, 17, 30), value(offer, "pickup_start"));
        assertEquals(stored(1, 21, 0), value(offer, "pickup_end"));
        assertEquals("7.00", value(offer, "newPrice"));
        assertEquals("30", value(offer, "percentage"));
        assertEquals("4", value(offer, "quantityTot"));
    }

    @Test
    public void keepsTheFormWhenTheSaveOrPhotoFailsAndStoresAQuotedTitle() throws Exception {
        logIn("restaurant2", "resto456");
        MenuEditDiscountWithPercentageActivity screen = Robolectric.buildActivity(MenuEditDiscountWithPercentageActivity.class,
                ManageMenusAndIngredientsActivityTest.editMenu("Kipsalade", 1, 4)).setup().get();
        // An emptied new price is refused.
        type(screen, R.id.productinput_newprice, "");
        tap(screen.findViewById(R.id.addproduct_ok));
        assertEquals(string(R.string.enter_valid_price_warning), toast());

        type(screen, R.id.productinput_percentage, "40");
        try {
            assertPhotoAndSavesFail(screen);
            drainStarted();
            type(screen, R.id.productinput_producttitle, "Kipsalade \"XL\": groot");
            tap(screen.findViewById(R.id.addproduct_ok));
            assertBackHome(screen);
            JsonObject menu = node("menu", "nid", "3003");
            assertEquals("Kipsalade \"XL\": groot", value(menu, "title"));
            assertEquals("6.00", value(menu, "newPrice"));
            // The menu still has no .jpg photo, because the photo taken inside the failure helper
            // was refused.
            assertFalse(value(menu, "imageurl").endsWith(".jpg"));
        } finally {
            // The failure helper's restart served the plain seed without offer 4102, so re-running
            // the setup restores it for the other tests in this class.
            seedARunningOfferForTheEastStore();
        }
    }
}
