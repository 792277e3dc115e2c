/*
 * Tests the screen that stores a NoFoodWasted box as a discount node on the test server. The
 * screen is opened either from the restaurant's ingredient choice or from the supermarket home
 * button. Each test fills the form through base-class helpers, saves, and reads the stored node
 * back with boxOf; prices typed with a decimal comma are stored with a dot. The third test keeps
 * one form open across a stopped server and changed passwords, then saves it once the server is
 * back.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static com.sysavan.afgeprijsdstore.activities.restaurant.MenuCreateDiscountActivityTest.assertSaveFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CreateBoxDiscountActivityTest extends RestaurantTestBase {

    /** The box the app stored for a store, or null. */
    static JsonObject boxOf(String market) {
        // Scans every discount node and returns the first one whose kind is box for that store id.
        // The tests use 200 for the restaurant account and 100 for the supermarket account.
        for (JsonObject d : server.nodes("discount")) {
            if ("box".equals(value(d, "kind")) && market.equals(value(d, "supermarketID"))) return d;
        }
        return null;
    }

    @Test
    public void storesABoxWithTheChosenIngredients() throws Exception {
        logIn("restaurant", "resto123");
        // As the ingredient choice starts it with "NoFoodWasted Box".
        Intent fromChoice = new Intent(RuntimeEnvironment.getApplication(), CreateBoxDiscountActivity.class)
                .putExtra("description", "Sla,\nKipfilet,").putExtra("chosen_ids", "2001,2003");
        CreateBoxDiscountActivity screen = Robolectric.buildActivity(CreateBoxDiscountActivity.class, fromChoice).setup().get();
        assertEquals("NoFoodWasted Box", text(screen, R.id.productinput_producttitle));
        assertEquals("Deze NoFoodWasted Box bevat de volgende producten:\n\nSla,\nKipfilet,", text(screen, R.id.productinput_description));
        type(screen, R.id.productinput_oldprice, "15,00");
        tap(screen.findViewById(R.id.menu_price_low));
        // The low-price button sets the new price to 5.00, so (15.00 - 5.00) / 15.00 gives 66.67
        // percent, shown with a comma.
        assertEquals("66,67", text(screen, R.id.productinput_percentage));
        type(screen, R.id.productinput_amount, "4");

        // Saving before the pickup end is picked is refused.
        tap(screen.findViewById(R.id.addproduct_ok));
        assertEquals(string(R.string.not_all_times_filled_warning), toast());
        // The refusal comes before any request, so no box node exists yet.
        assertNull(boxOf("200"));

        pick(screen.findViewById(R.id.menu_pickup_end_input), 1, 19, 0);
        tap(screen.findViewById(R.id.addproduct_ok));
        waitFor("the box on the server", () -> boxOf("200") != null);
        JsonObject box = boxOf("200");
        assertEquals("NoFoodWasted Box", value(box, "title"));
        assertEquals("2001,2003", value(box, "menu_items"));
        // stored(1, 19, 0) is the server form of the same value given to pick.
        assertEquals(stored(1, 19, 0), value(box, "pickup_end"));
        assertEquals("15.00", value(box, "oldPrice"));
        assertEquals("5.00", value(box, "newPrice"));
        assertEquals("66.67", value(box, "percentage"));
        assertEquals("4", value(box, "quantityTot"));
        // The stored description has its newlines removed, while the field showed them.
        assertEquals("Deze NoFoodWasted Box bevat de volgende producten:Sla,Kipfilet,", value(box, "description"));
        waitFor("the screen closing", screen::isFinishing);
    }

    @Test
    public void supermarketButtonOpensTheBoxWhichMovesThePickupStartWithTheVisibility() throws Exception {
        Intent main = startAndLogIn("supermarkt", "super123");
        MainActivitySupermarkets supermarket = Robolectric.buildActivity(MainActivitySupermarkets.class, main).setup().get();
        // When opened from the supermarket home without extras, the description starts empty and
        // menu_items is stored empty.
        tap(supermarket.findViewById(R.id.create_nofood_box));
        Intent boxIntent = shadowOf(supermarket).getNextStartedActivity();
        assertEquals(CreateBoxDiscountActivity.class.getName(), boxIntent.getComponent().getClassName());

        CreateBoxDiscountActivity screen = Robolectric.buildActivity(CreateBoxDiscountActivity.class, boxIntent).setup().get();
        assertEquals("", text(screen, R.id.productinput_description));
        type(screen, R.id.productinput_oldprice, "20");
        tap(screen.findViewById(R.id.menu_price_high));
        type(screen, R.id.productinput_amount, "2");
        pick(screen.findViewById(R.id.menu_pickup_end_input), 1, 20, 0);
        pick(screen.findViewById(R.id.discount_start_visibility_date_edit), 1, 18, 0);
        // Picking the visibility start moves the pickup start field to the same moment, and both
        // are stored with equal values.
        assertEquals(shown(1, 18, 0), text(screen, R.id.menu_pickup_start_input));
        tap(screen.findViewById(R.id.addproduct_ok));
        waitFor("the box on the server", () -> boxOf("100") != null);
        JsonObject box = boxOf("100");
        assertEquals(stored(1, 18, 0), value(box, "startDate"));
        assertEquals(stored(1, 18, 0), value(box, "pickup_start"));
        assertEquals(stored(1, 20, 0), value(box, "pickup_end"));
        assertEquals("", value(box, "menu_items"));
        assertEquals("2", value(box, "quantityTot"));
    }

    @Test
    public void keepsTheFormWhenTheSaveFailsAndStoresAQuotedTitle() throws Exception {
        logIn("restaurant", "resto123");
        CreateBoxDiscountActivity screen = Robolectric.buildActivity(CreateBoxDiscountActivity.class).setup().get();
        type(screen, R.id.productinput_amount, "3");
        pick(screen.findViewById(R.id.menu_pickup_end_input), 1, 19, 0);
        // An emptied old price is refused.
        type(screen, R.id.productinput_oldprice, "");
        tap(screen.findViewById(R.id.addproduct_ok));
        assertEquals(string(R.string.enter_valid_price_warning), toast());

        type(screen, R.id.productinput_oldprice, "15,00");
        tap(screen.findViewById(R.id.menu_price_low));
        try {
            // The form stays open while the server is down and then while passwords are changed.
            // assertSaveFails from MenuCreateDiscountActivityTest checks each failed save.
            server.stop();
            assertSaveFails(screen);
            passwordsChanged();
            assertSaveFails(screen);

            // After the restart the same form saves, with the input from before the failures plus
            // a new title.
            restartServer(seed -> { });
            type(screen, R.id.productinput_producttitle, "Box \"Vers\": brood");
            tap(screen.findViewById(R.id.addproduct_ok));
            waitFor("the box on the server", () -> boxOf("200") != null);
            // The quotes and the colon in the title come through the request unchanged.
            assertEquals("Box \"Vers\": brood", value(boxOf("200"), "title"));
        } finally {
            // The server is restarted again in finally, so a failure inside the try still leaves a
            // running server.
            restartServer(seed -> { });
        }
    }
}
