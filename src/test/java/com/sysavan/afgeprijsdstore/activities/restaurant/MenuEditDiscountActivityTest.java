/*
 * Tests the tier-based menu edit screen in two modes: editing a menu opened from the menu list,
 * and editing a running offer opened by its id. The header text tells the modes apart, and only
 * the offer mode shows the pickup fields. syncOffers and editOffer prepare the offer mode, and
 * assertBackHome checks that a successful save returns to the home screen; the percentage
 * variant's tests reuse all three.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static com.sysavan.afgeprijsdstore.activities.restaurant.MenuCreateDiscountActivityTest.assertPhotoAndSavesFail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MenuEditDiscountActivityTest extends RestaurantTestBase {

    /** Opens the home screen, which fills Realm with the store's running offers, and waits for this one. */
    static void syncOffers(Intent home, String nid) throws InterruptedException {
        Robolectric.buildActivity(RestaurantMainScreen.class, home).setup();
        // Polls until offer nid is in local storage, since the edit screen reads the offer from
        // there by id.
        waitFor("offer " + nid + " in Realm", () -> stored(nid) != null);
    }

    /** As the discount detail screen starts its edit screen. */
    static Intent editOffer(Class<? extends Activity> screen, int nid) {
        // Passes the id as an int extra under "discount_id".
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("discount_id", nid);
    }

    static void assertBackHome(Activity screen) throws InterruptedException {
        // peekNextStartedActivity waits without taking the Intent, so the assertion below can
        // still read it.
        waitFor("the home screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(RestaurantMainScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editsAMenu() throws Exception {
        logIn("restaurant", "resto123");
        Intent edit = ManageMenusAndIngredientsActivityTest.editMenu("Caesar salade", 2, 4);
        MenuEditDiscountActivity screen = Robolectric.buildActivity(MenuEditDiscountActivity.class, edit).setup().get();
        assertEquals("AANBOD BEWERKEN", text(screen, R.id.screen_header_title));
        // In menu mode the pickup and visibility inputs are hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.menu_time_imput_area).getVisibility());
        // Unlike the create screen, this field shows the stored price with a dot.
        assertEquals("12.50", text(screen, R.id.productinput_oldprice));
        assertEquals("€ 10,00", text(screen, R.id.menu_price_high));

        // A tier above the old price is refused.
        type(screen, R.id.productinput_oldprice, "8,00");
        tap(screen.findViewById(R.id.menu_price_high));
        // A 10.00 tier price above an 8.00 old price is refused.
        tap(screen.findViewById(R.id.addproduct_ok));
        assertEquals(string(R.string.old_price_too_low_warning), toast());

        type(screen, R.id.productinput_producttitle, "Caesar salade groot");
        type(screen, R.id.productinput_oldprice, "14,00");
        tap(screen.findViewById(R.id.menu_price_medium));
        tap(screen.findViewById(R.id.menu_price_high));
        // With old price 14.00 and the 10.00 high tier, the percentage is (14 − 10) / 14 = 28.57
        // after rounding to two decimals.
        assertEquals("28,57", text(screen, R.id.productinput_percentage));
        tap(screen.findViewById(R.id.addproduct_ok));
        assertBackHome(screen);

        JsonObject menu = node("menu", "nid", "3001");
        assertEquals("Caesar salade groot", value(menu, "title"));
        assertEquals("14.00", value(menu, "oldPrice"));
        assertEquals("10.00", value(menu, "newPrice"));
        assertEquals("28.57", value(menu, "percentage"));
        // The description is kept, because the form does not change it.
        assertEquals("Frisse salade met kip en croutons", value(menu, "description"));
    }

    @Test
    public void editsARunningOfferAndMovesItsPickupStartWithTheVisibility() throws Exception {
        // logIn returns the home Intent, which syncOffers opens to bring offer 4101 into local
        // storage.
        syncOffers(logIn("restaurant", "resto123"), "4101");
        MenuEditDiscountActivity screen = Robolectric.buildActivity(MenuEditDiscountActivity.class, editOffer(MenuEditDiscountActivity.class, 4101)).setup().get();
        assertEquals("AFPRIJZING BEWERKEN", text(screen, R.id.screen_header_title));
        assertEquals("7", text(screen, R.id.productinput_amount));
        assertEquals("17:00 31-12-2099", text(screen, R.id.menu_pickup_start_input));

        pick(screen.findViewById(R.id.discount_start_visibility_date_edit), 1, 12, 0);
        pick(screen.findViewById(R.id.menu_pickup_start_input), 1, 17, 0);
        pick(screen.findViewById(R.id.menu_pickup_end_input), 1, 22, 0);
        // Setting the visibility start to 18:00 after the pickup start was set to 17:00 moves the
        // pickup start again, so the last visibility pick wins.
        pick(screen.findViewById(R.id.discount_start_visibility_date_edit), 1, 18, 0);
        assertEquals(shown(1, 18, 0), text(screen, R.id.menu_pickup_start_input));
        type(screen, R.id.productinput_amount, "9");
        tap(screen.findViewById(R.id.menu_price_medium));
        tap(screen.findViewById(R.id.addproduct_ok));
        assertBackHome(screen);

        JsonObject offer = node("discount", "nid", "4101");
        assertEquals(stored(1, 18, 0), value(offer, "startDate"));
        assertEquals(stored(1, 18, 0), value(offer, "pickup_start"));
        assertEquals(stored(1, 22, 0), value(offer, "pickup_end"));
        assertEquals("9", value(offer, "quantityTot"));
        // A changed total also resets the current quantity to the same number.
        assertEquals("9", value(offer, "quantityCurrent"));
        // The medium tier gives 40 percent off, the same 7.50 as on the create screen for this
        // menu.
        assertEquals("7.50", value(offer, "newPrice"));
        assertEquals("40", value(offer, "percentage"));
        assertEquals("Caesar salade van vandaag, op = op", value(offer, "description"));
    }

    @Test
    public void keepsTheFormWhenTheSaveOrPhotoFailsAndStoresAQuotedTitle() throws Exception {
        restartServer(seed -> { }); // the seed's menus, whatever the other cases renamed
        logIn("restaurant", "resto123");
        MenuEditDiscountActivity screen = Robolectric.buildActivity(MenuEditDiscountActivity.class,
                ManageMenusAndIngredientsActivityTest.editMenu("Caesar salade", 2, 4)).setup().get();
        // An emptied old price is refused.
        type(screen, R.id.productinput_oldprice, "");
        tap(screen.findViewById(R.id.addproduct_ok));
        assertEquals(string(R.string.enter_valid_price_warning), toast());

        type(screen, R.id.productinput_oldprice, "14,00");
        try {
            // Ends with the server restarted from the plain seed, so the final save goes through.
            assertPhotoAndSavesFail(screen);
            drainStarted();
            type(screen, R.id.productinput_producttitle, "Caesar \"XL\": groot");
            tap(screen.findViewById(R.id.addproduct_ok));
            assertBackHome(screen);
            JsonObject menu = node("menu", "nid", "3001");
            assertEquals("Caesar \"XL\": groot", value(menu, "title"));
            // The refused photo leaves the menu's existing photo in place.
            assertTrue(value(menu, "imageurl").endsWith("caesar_salade.jpg"));
        } finally {
            restartServer(seed -> { });
        }
    }
}
