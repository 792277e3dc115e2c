/*
 * Tests the percentage variant of menu offer creation for the second store, whose menu 3003 starts
 * without a photo. The new price follows the percentage typed in, the first photo becomes the
 * menu's own photo, and saving waits until a photo exists. The second case reuses the shared
 * failure helpers and then stores a quoted title at a four-figure price.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static com.sysavan.afgeprijsdstore.activities.restaurant.MenuCreateDiscountActivityTest.assertSaveFails;
import static com.sysavan.afgeprijsdstore.activities.restaurant.MenuCreateDiscountActivityTest.offerOn;
import static com.sysavan.afgeprijsdstore.activities.restaurant.MenuCreateDiscountActivityTest.withOldPrice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuCreateDiscountWithPercentageActivityTest extends RestaurantTestBase {

    @Test
    public void storesAnOfferAtItsPercentageAfterMovingThePickupStart() throws Exception {
        startAndLogIn("restaurant2", "resto456");
        Intent chosen = ChooseMenuForDiscountActivityTest.choose(ChooseMenuForDiscountActivityTest.openWithMenus(1), "Kipsalade");
        // The choice screen sends this store's menu to the percentage screen rather than the tier
        // screen.
        assertEquals(MenuCreateDiscountWithPercentageActivity.class.getName(), chosen.getComponent().getClassName());
        MenuCreateDiscountWithPercentageActivity screen = Robolectric.buildActivity(MenuCreateDiscountWithPercentageActivity.class, chosen).setup().get();
        assertEquals("10,00", text(screen, R.id.productinput_oldprice));
        // The new price starts at half the old price; typing 20 percent gives 10.00 × 0.8 = 8.00.
        assertEquals("5,00", text(screen, R.id.productinput_newprice));
        type(screen, R.id.productinput_percentage, "20");
        assertEquals("8,00", text(screen, R.id.productinput_newprice));
        type(screen, R.id.productinput_amount, "3");

        // This menu has no photo yet: saving is refused until one is taken, which becomes the menu's photo too.
        tap(screen.findViewById(R.id.addproduct_ok));
        // The missing-photo check runs before the request is made, so nothing is stored.
        assertEquals("Er is nog geen foto toegevoegd aan dit menu. Klik op het ExampleStore logo om een foto te maken.", toast());
        takePhoto(screen, screen.findViewById(R.id.imageButton_addProductImage));
        // Polls the menu node until its imageurl ends in ".jpg", which shows the upload finished.
        waitFor("the menu's new photo", () -> value(node("menu", "nid", "3003"), "imageurl").endsWith(".jpg"));
        String photo = value(node("menu", "nid", "3003"), "imageurl");
        // The uploaded file must exist on the server, not only the url on the menu.
        assertNotNull(server.file(photo));

        pick(screen.findViewById(R.id.menu_pickup_end_input), 1, 21, 0);
        pick(screen.findViewById(R.id.discount_start_visibility_date_edit), 1, 19, 30);
        // The visibility start of 19:30 is later than the earlier pickup start, so the pickup
        // start moves to 19:30.
        assertEquals(shown(1, 19, 30), text(screen, R.id.menu_pickup_start_input));
        tap(screen.findViewById(R.id.addproduct_ok));
        waitFor("the offer on the server", () -> offerOn("3003") != null);

        JsonObject offer = offerOn("3003");
        // The offer belongs to the second store's supermarket id.
        assertEquals("210", value(offer, "supermarketID"));
        assertEquals(stored(1, 19, 30), value(offer, "startDate"));
        assertEquals(stored(1, 19, 30), value(offer, "pickup_start"));
        assertEquals(stored(1, 21, 0), value(offer, "pickup_end"));
        assertEquals("10.00", value(offer, "oldPrice"));
        assertEquals("8.00", value(offer, "newPrice"));
        assertEquals("20", value(offer, "percentage"));
        assertEquals("3", value(offer, "quantityTot"));
        // The offer carries the photo just taken for the menu.
        assertEquals(photo, value(offer, "imageurl"));
        waitFor("the screen closing", screen::isFinishing);
    }

    @Test
    public void keepsTheFormWhenTheSaveOrPhotoFailsAndStoresAQuotedTitleAtAThousandEuros() throws Exception {
        startAndLogIn("restaurant2", "resto456");
        Intent chosen = ChooseMenuForDiscountActivityTest.choose(ChooseMenuForDiscountActivityTest.openWithMenus(1), "Kipsalade");
        MenuCreateDiscountWithPercentageActivity screen = Robolectric.buildActivity(MenuCreateDiscountWithPercentageActivity.class,
                withOldPrice(chosen, "1250.00")).setup().get();
        assertEquals("1250,00", text(screen, R.id.productinput_oldprice));
        // The 50 percent ratio holds at 1250.00, giving 625.00.
        assertEquals("625,00", text(screen, R.id.productinput_newprice));
        type(screen, R.id.productinput_amount, "3");
        pick(screen.findViewById(R.id.menu_pickup_end_input), 1, 21, 0);
        try {
            // A refused photo leaves the menu without one.
            passwordsChanged();
            takePhoto(screen, screen.findViewById(R.id.imageButton_addProductImage));
            waitFor("the refused photo", () -> string(R.string.error_saving_productimage).equals(toast()));
            tap(screen.findViewById(R.id.addproduct_ok));
            // The refused upload left the menu without a photo, so the save is still blocked.
            assertEquals("Er is nog geen foto toegevoegd aan dit menu. Klik op het ExampleStore logo om een foto te maken.", toast());

            // A plain restart ends the refusal, so the next photo goes through.
            restartServer(seed -> { });
            takePhoto(screen, screen.findViewById(R.id.imageButton_addProductImage));
            waitFor("the menu's new photo", () -> value(node("menu", "nid", "3003"), "imageurl").endsWith(".jpg"));
            type(screen, R.id.productinput_oldprice, "");
            tap(screen.findViewById(R.id.addproduct_ok));
            assertEquals(string(R.string.enter_valid_price_warning), toast());
            type(screen, R.id.productinput_oldprice, "1250,00");
            passwordsChanged();
            // Refusal is switched on again only now, after the photo is stored.
            assertSaveFails(screen);
            server.stop();
            assertSaveFails(screen);

            restartServer(seed -> { });
            type(screen, R.id.productinput_producttitle, "Kipsalade \"XL\": groot");
            tap(screen.findViewById(R.id.addproduct_ok));
            waitFor("the offer on the server", () -> offerOn("3003") != null);
            JsonObject offer = offerOn("3003");
            assertEquals("Kipsalade \"XL\": groot", value(offer, "title"));
            assertEquals("1250.00", value(offer, "oldPrice"));
            // The stored new price stays at half of 1250.00.
            assertEquals("625.00", value(offer, "newPrice"));
        } finally {
            restartServer(seed -> { });
        }
    }
}
