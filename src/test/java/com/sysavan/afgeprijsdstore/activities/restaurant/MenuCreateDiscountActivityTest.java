/*
 * Tests the screen that creates an offer on an existing menu, reached from the menu choice screen.
 * It checks the tier buttons, the quantity and price checks, the pickup start following the
 * visibility start, and every field of the stored offer. The static helpers are shared with the
 * other menu offer tests: offerOn finds an offer the app stored, assertSaveFails and
 * assertPhotoAndSavesFail walk the refusal and outage paths, and withOldPrice changes the price
 * handed to the form.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.models.RestaurantMenuModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


public class MenuCreateDiscountActivityTest extends RestaurantTestBase {

    /** The offer the app stored on a menu (not a seeded one), or null. */
    static JsonObject offerOn(String menuNid) {
        // Returns the first discount node that has a "uid" and whose "menu_items" equals the menu
        // nid. The "uid" check is what leaves the seeded offers out.
        for (JsonObject d : server.nodes("discount")) {
            if (d.has("uid") && menuNid.equals(value(d, "menu_items"))) return d;
        }
        return null;
    }

    /** Taps save and sees it fail: the spinner goes, the error shows and the form stays. */
    static void assertSaveFails(Activity screen) throws InterruptedException {
        // Resetting first keeps an earlier error toast with the same text from passing the check.
        ShadowToast.reset();
        tap(screen.findViewById(R.id.addproduct_ok));
        // Waits for the progress dialog to close, which marks the end of the failed request.
        waitFor("the failed save", () -> !dialog().isShowing());
        assertEquals(string(R.string.error_saving_discount), toast());
        assertFalse(screen.isFinishing());
    }

    /** A refused photo and two failed saves (every call refused, then the server down); the server then starts again. */
    static void assertPhotoAndSavesFail(Activity screen) throws Exception {
        // Order matters here: the photo and the first save are refused while the server runs, the
        // second save fails with the server stopped, and the closing restart serves the plain seed
        // again.
        passwordsChanged();
        takePhoto(screen, screen.findViewById(R.id.imageButton_addProductImage));
        waitFor("the refused photo", () -> string(R.string.error_saving_productimage).equals(toast()));
        assertSaveFails(screen);
        server.stop();
        assertSaveFails(screen);
        restartServer(seed -> { });
    }

    /** The menu as the choice screen hands it over, with another old price. */
    static Intent withOldPrice(Intent chosen, String oldPrice) {
        RestaurantMenuModel menu = (RestaurantMenuModel) chosen.getSerializableExtra("menu_item");
        // The changed model is put back under the same key so the form reads the new old price.
        menu.setOldPrice(oldPrice);
        return chosen.putExtra("menu_item", menu);
    }

    @Test
    public void storesAnOfferOnTheChosenMenuAfterMovingThePickupStart() throws Exception {
        logIn("restaurant", "resto123");
        Intent chosen = ChooseMenuForDiscountActivityTest.choose(ChooseMenuForDiscountActivityTest.openWithMenus(2), "Caesar salade");
        MenuCreateDiscountActivity screen = Robolectric.buildActivity(MenuCreateDiscountActivity.class, chosen).setup().get();
        assertEquals("Caesar salade", text(screen, R.id.productinput_producttitle));
        // The form shows prices with a decimal comma, while the server stores them with a dot, as
        // the "12.50" checked below shows.
        assertEquals("12,50", text(screen, R.id.productinput_oldprice));

        tap(screen.findViewById(R.id.menu_price_medium));
        // The medium tier sets 40 percent, so 12.50 becomes a new price of 7.50.
        assertEquals("40", text(screen, R.id.productinput_percentage));
        pick(screen.findViewById(R.id.menu_pickup_end_input), 1, 20, 0);

        // Saving without a quantity is refused.
        tap(screen.findViewById(R.id.addproduct_ok));
        // The amount field is checked before anything is sent to the server.
        assertEquals(string(R.string.warning_no_quantity), toast());

        // Visible from after the pickup start: the pickup start moves along.
        type(screen, R.id.productinput_amount, "6");
        // Moving the visibility start to 18:00, later than the pickup start, drags the pickup
        // start along with it.
        pick(screen.findViewById(R.id.discount_start_visibility_date_edit), 1, 18, 0);
        assertEquals(shown(1, 18, 0), text(screen, R.id.menu_pickup_start_input));
        tap(screen.findViewById(R.id.addproduct_ok));
        waitFor("the offer on the server", () -> offerOn("3001") != null);

        JsonObject offer = offerOn("3001");
        assertEquals("menu", value(offer, "kind"));
        assertEquals("Caesar salade", value(offer, "title"));
        assertEquals("200", value(offer, "supermarketID"));
        // shown and stored, given the same arguments as pick, give the display text and the server
        // text for the same moment.
        assertEquals(stored(1, 18, 0), value(offer, "startDate"));
        assertEquals(stored(1, 18, 0), value(offer, "pickup_start"));
        assertEquals(stored(1, 20, 0), value(offer, "pickup_end"));
        // endDate is stored as the pickup end.
        assertEquals(stored(1, 20, 0), value(offer, "endDate"));
        assertEquals("12.50", value(offer, "oldPrice"));
        assertEquals("7.50", value(offer, "newPrice"));
        assertEquals("40", value(offer, "percentage"));
        assertEquals("6", value(offer, "quantityTot"));
        assertEquals("6", value(offer, "quantityCurrent"));
        assertEquals("Frisse salade met kip en croutons", value(offer, "description"));
        // The offer reuses the photo the menu already has.
        assertTrue(value(offer, "imageurl").endsWith("caesar_salade.jpg"));
        waitFor("the screen closing", screen::isFinishing);
        assertEquals("Je aanbieding is opgeslagen. Klanten kunnen hun bestelling vanaf " + shown(1, 18, 0) + " ophalen.", toast());
    }

    @Test
    public void keepsTheFormWhenTheSaveOrPhotoFailsAndStoresAQuotedTitleAtAThousandEuros() throws Exception {
        logIn("restaurant", "resto123");
        Intent chosen = ChooseMenuForDiscountActivityTest.choose(ChooseMenuForDiscountActivityTest.openWithMenus(2), "Caesar salade");
        MenuCreateDiscountActivity screen = Robolectric.buildActivity(MenuCreateDiscountActivity.class, withOldPrice(chosen, "1250.00")).setup().get();
        // A four-digit price is shown without any thousands separator.
        assertEquals("1250,00", text(screen, R.id.productinput_oldprice));
        tap(screen.findViewById(R.id.menu_price_medium));
        type(screen, R.id.productinput_amount, "6");
        pick(screen.findViewById(R.id.menu_pickup_end_input), 1, 20, 0);
        // An emptied old price is refused before any request is made.
        type(screen, R.id.productinput_oldprice, "");
        tap(screen.findViewById(R.id.addproduct_ok));
        assertEquals(string(R.string.enter_valid_price_warning), toast());
        type(screen, R.id.productinput_oldprice, "1250,00");
        try {
            assertPhotoAndSavesFail(screen);
            // Quotes and a colon in the title must reach the server unchanged.
            type(screen, R.id.productinput_producttitle, "Caesar \"XL\": groot");
            tap(screen.findViewById(R.id.addproduct_ok));
            waitFor("the offer on the server", () -> offerOn("3001") != null);
            JsonObject offer = offerOn("3001");
            assertEquals("Caesar \"XL\": groot", value(offer, "title"));
            assertEquals("1250.00", value(offer, "oldPrice"));
            assertTrue(value(offer, "imageurl").endsWith("caesar_salade.jpg"));
        } finally {
            restartServer(seed -> { });
        }
    }
}
