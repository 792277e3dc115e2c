/*
 * Drives both menu-creation screens through Robolectric against the test server: each test logs
 * in, builds the screen, hands it a photo from the camera screen and waits for the upload to
 * enable save. It then types prices and titles, taps save and reads the saved menu or ingredient
 * back from the server's nodes. The two variants differ in how the new price is set: the plain
 * screen uses price-tier buttons and the percentage screen uses a percentage field. A shared
 * helper runs the refusal path against a server that rejects the password, and always restarts a
 * normal server afterwards.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RestaurantCreateMenuOrItemScreenTest extends RestaurantTestBase {

    /**
     * Sends only an ACTION_DOWN event at (1,1) with no ACTION_UP, so the view gets a raw touch
     * rather than a click; the menu/ingredient switches are driven this way.
     */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void createsAMenuWithItsPhotoAndThenAnIngredient() throws Exception {
        logIn("restaurant", "resto123");
        RestaurantCreateMenuOrItemScreen screen = Robolectric.buildActivity(RestaurantCreateMenuOrItemScreen.class).setup().get();
        View save = screen.findViewById(R.id.create_menu_ingredient_save);

        takePhoto(screen, screen.findViewById(R.id.menu_input_image));
        // Save is enabled only once the photo upload is done, so waiting on its enabled state also
        // waits for the upload.
        waitFor("the photo upload", save::isEnabled);
        type(screen, R.id.productinput_oldprice, "12,50");
        // The medium tier sets the percentage to 40,00; with an old price of 12,50 that gives
        // 12,50 × 0,60 = 7,50, the new price checked on the server below.
        tap(screen.findViewById(R.id.menu_price_medium));
        assertEquals("40,00", text(screen, R.id.productinput_percentage));
        type(screen, R.id.menu_input_description, "Met \"verse\" basilicum\nen pijnboompitten");

        // Saving without a title is refused.
        int menus = server.nodes("menu").size();
        // The menu count is taken before and after, so a menu stored despite the warning would
        // show up as a changed count.
        tap(save);
        assertEquals(string(R.string.no_title_warning), toast());
        assertFalse(dialog().isShowing());
        assertEquals(menus, server.nodes("menu").size());

        type(screen, R.id.menu_input_title, "Pasta pesto");
        tap(save);
        // The save is asynchronous, so the node is polled for instead of being read right after
        // the tap.
        waitFor("the menu on the server", () -> node("menu", "title", "Pasta pesto") != null);
        JsonObject menu = node("menu", "title", "Pasta pesto");
        assertEquals("200", value(menu, "supermarketID"));
        // Prices are typed with a decimal comma but stored with a point and two decimals: "12,50"
        // becomes "12.50".
        assertEquals("12.50", value(menu, "oldPrice"));
        assertEquals("7.50", value(menu, "newPrice"));
        assertEquals("40", value(menu, "percentage"));
        // Quotes and a line break must survive the round trip to the server unchanged.
        assertEquals("Met \"verse\" basilicum\nen pijnboompitten", value(menu, "description"));
        assertTrue(value(menu, "imageurl").endsWith(".jpg"));
        // The stored image URL must point at a file the server actually received.
        assertNotNull(server.file(value(menu, "imageurl")));

        // "Ja": another item, this time an ingredient.
        waitFor("the saved dialog", () -> dialog() instanceof AlertDialog && dialog().isShowing());
        // "Ja" resets the form for a new item, which the emptied title shows.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", text(screen, R.id.menu_input_title));
        // The next menu needs a price tier of its own.
        takePhoto(screen, screen.findViewById(R.id.menu_input_image));
        waitFor("the photo upload", save::isEnabled);
        type(screen, R.id.menu_input_title, "Pasta pesto groot");
        type(screen, R.id.productinput_oldprice, "15,00");
        tap(save);
        // No tier has been tapped since the reset, so no new price exists and save stops with this
        // warning.
        assertEquals(string(R.string.no_newprice_warning), toast());
        // Touching the ingredient switch shows the ingredient options, so the next save stores a
        // product instead of a menu.
        touch(screen.findViewById(R.id.create_ingredient));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.create_menu_ingredient_options).getVisibility());
        type(screen, R.id.ingredient_input_title, "Basilicum \"Genovese\"");
        tap(save);
        waitFor("the ingredient on the server", () -> node("product", "title", "Basilicum \"Genovese\"") != null);
        // Ingredients are stored as "product" nodes under the chain id, not the venue id.
        assertEquals("20", value(node("product", "title", "Basilicum \"Genovese\""), "supermarketChainID"));

        // "Nee" closes the screen.
        waitFor("the saved dialog", () -> dialog() instanceof AlertDialog && dialog().isShowing());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void percentVenueCreatesAMenuAtItsPercentageAndAnIngredient() throws Exception {
        logIn("restaurant2", "resto456");
        // This venue gets the percentage screen, whose photo view has a different id
        // (menu_new_image).
        RestaurantCreateMenuOrItemScreenWithPercentage screen = Robolectric.buildActivity(RestaurantCreateMenuOrItemScreenWithPercentage.class).setup().get();
        View save = screen.findViewById(R.id.create_menu_ingredient_save);

        takePhoto(screen, screen.findViewById(R.id.menu_new_image));
        waitFor("the photo upload", save::isEnabled);
        type(screen, R.id.menu_input_title, "Groentelasagne");
        type(screen, R.id.productinput_oldprice, "10");
        // Without a typed percentage the new price comes out at half: 10 × 0,50 = 5,00.
        assertEquals("5,00", text(screen, R.id.productinput_newprice));

        // An emptied percentage is refused as an invalid price.
        type(screen, R.id.productinput_percentage, "");
        // Save must reject the empty percentage before any request, so no dialog shows and no menu
        // node appears.
        tap(save);
        assertEquals(string(R.string.enter_valid_price_warning), toast());
        assertFalse(dialog().isShowing());
        assertNull(node("menu", "title", "Groentelasagne"));

        type(screen, R.id.productinput_percentage, "30");
        // Recomputed from the new percentage: 10 − 10 × 0,30 = 7,00.
        assertEquals("7,00", text(screen, R.id.productinput_newprice));
        tap(save);
        waitFor("the menu on the server", () -> node("menu", "title", "Groentelasagne") != null);
        JsonObject menu = node("menu", "title", "Groentelasagne");
        // The "restaurant2" login saves under venue id 210, against 200 for "restaurant".
        assertEquals("210", value(menu, "supermarketID"));
        assertEquals("10.00", value(menu, "oldPrice"));
        assertEquals("7.00", value(menu, "newPrice"));
        assertEquals("30", value(menu, "percentage"));
        assertNotNull(server.file(value(menu, "imageurl")));

        waitFor("the saved dialog", () -> dialog() instanceof AlertDialog && dialog().isShowing());
        answer(DialogInterface.BUTTON_POSITIVE);
        touch(screen.findViewById(R.id.create_ingredient));
        type(screen, R.id.ingredient_input_title, "Lasagnebladen");
        tap(save);
        waitFor("the ingredient on the server", () -> node("product", "title", "Lasagnebladen") != null);
        assertEquals("20", value(node("product", "title", "Lasagnebladen"), "supermarketChainID"));
    }

    /**
     * The password changed on another device: the menu, an ingredient and a new photo are refused,
     * and each says so. Once the server takes them again, save sends the photo again and stores the
     * menu with it.
     */
    static void refusedThenSavedWithItsPhoto(Activity screen, View image, String title) throws Exception {
        // The image view is passed in because each screen variant uses its own photo view id.
        View save = screen.findViewById(R.id.create_menu_ingredient_save);
        takePhoto(screen, image);
        waitFor("the photo upload", save::isEnabled);
        try {
            // From here on, every request fails on its credentials until the server is restarted.
            passwordsChanged();
            tap(save);
            waitFor("the refused menu", () -> string(R.string.error_saving_menu).equals(toast()));
            assertFalse(dialog().isShowing());
            touch(screen.findViewById(R.id.create_ingredient));
            type(screen, R.id.ingredient_input_title, "Oregano");
            tap(save);
            waitFor("the refused ingredient", () -> string(R.string.error_saving_product).equals(toast()));
            assertFalse(dialog().isShowing());
            // Back to menu mode before retaking the photo, so the refused upload happens in menu
            // mode.
            touch(screen.findViewById(R.id.create_menu));
            takePhoto(screen, image);
            waitFor("the refused upload", () -> string(R.string.error_saving_productimage).equals(toast()));

            // A restart with an unchanged seed brings the original password back, so the next save
            // is accepted.
            restartServer(seed -> { });
            tap(save);
            waitFor("the menu on the server", () -> node("menu", "title", title) != null);
            assertNotNull(server.file(value(node("menu", "title", title), "imageurl")));
            waitFor("the saved dialog", () -> dialog() instanceof AlertDialog);
            // Every progress dialog shown during the refused attempts must be closed by now.
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        } finally {
            // The finally block restores a normal server even when an assertion fails, so later
            // tests do not start against one that rejects the password.
            restartServer(seed -> { });
        }
    }

    @Test
    public void refusedSavesSaySoAndARefusedPhotoIsSentAgain() throws Exception {
        logIn("restaurant", "resto123");
        RestaurantCreateMenuOrItemScreen screen = Robolectric.buildActivity(RestaurantCreateMenuOrItemScreen.class).setup().get();
        type(screen, R.id.menu_input_title, "Pasta arrabbiata");
        type(screen, R.id.productinput_oldprice, "12,50");
        // The low tier gives the menu a new price, so the refusals come from the server and not
        // from form checks.
        tap(screen.findViewById(R.id.menu_price_low));
        refusedThenSavedWithItsPhoto(screen, screen.findViewById(R.id.menu_input_image), "Pasta arrabbiata");
    }

    @Test
    public void percentVenueRefusedSavesSaySoAndARefusedPhotoIsSentAgain() throws Exception {
        logIn("restaurant2", "resto456");
        RestaurantCreateMenuOrItemScreenWithPercentage screen = Robolectric.buildActivity(RestaurantCreateMenuOrItemScreenWithPercentage.class).setup().get();
        type(screen, R.id.menu_input_title, "Groentecurry");
        // No percentage is typed; the screen's own default supplies the new price.
        type(screen, R.id.productinput_oldprice, "10");
        refusedThenSavedWithItsPhoto(screen, screen.findViewById(R.id.menu_new_image), "Groentecurry");
    }
}
