/*
 * Tests the percentage-based menu screen opened from an ingredient choice, reusing the helpers of
 * CreateMenuFromIngredientsActivityTest. The new price is derived from the old price and the typed
 * percentage. A typed new price above the old one is refused, and the stored menu carries the
 * percentage as typed.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static com.sysavan.afgeprijsdstore.activities.restaurant.CreateMenuFromIngredientsActivityTest.assertStoredMenu;
import static com.sysavan.afgeprijsdstore.activities.restaurant.CreateMenuFromIngredientsActivityTest.chosen;
import static com.sysavan.afgeprijsdstore.activities.restaurant.CreateMenuFromIngredientsActivityTest.refusedThenFailedSave;
import static com.sysavan.afgeprijsdstore.activities.restaurant.CreateMenuFromIngredientsActivityTest.takeMenuPhoto;
import static org.junit.Assert.assertEquals;

import com.sysavan.afgeprijsdstore.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CreateMenuWithPercentageFromIngredientsActivityTest extends RestaurantTestBase {

    @Test
    public void storesTheMenuAtItsPercentageWithIngredientsAndPhoto() throws Exception {
        // restaurant2 stores its menus under store id 210.
        logIn("restaurant2", "resto456");
        ActivityController<CreateMenuWithPercentageFromIngredientsActivity> controller = Robolectric.buildActivity(
                CreateMenuWithPercentageFromIngredientsActivity.class,
                chosen(CreateMenuWithPercentageFromIngredientsActivity.class, "2002,2004", "Tomaat,\nCroutons,")).setup();
        CreateMenuWithPercentageFromIngredientsActivity screen = controller.get();
        assertEquals("NIEUW MENU MAKEN", text(screen, R.id.screen_header_title));
        type(screen, R.id.productinput_producttitle, "Tomatensalade");
        type(screen, R.id.productinput_oldprice, "8");
        // Before any percentage is typed, the new price shows 4,00 for an old price of 8, which is
        // half of it.
        assertEquals("4,00", text(screen, R.id.productinput_newprice));
        type(screen, R.id.productinput_percentage, "25");
        // 25 percent off 8 gives 8 * 0.75 = 6,00.
        assertEquals("6,00", text(screen, R.id.productinput_newprice));

        // A new price above the old one is refused (after the photo, which is checked first).
        takeMenuPhoto(controller);
        type(screen, R.id.productinput_newprice, "9,00");
        tap(screen.findViewById(R.id.addproduct_ok));
        // A new price of 9,00 is above the old price of 8, so the save is refused.
        assertEquals(string(R.string.old_price_too_low_warning), toast());

        // Typing the percentage again recomputes the new price to 6,00, replacing the typed 9,00.
        type(screen, R.id.productinput_percentage, "25");
        tap(screen.findViewById(R.id.addproduct_ok));
        waitFor("the menu on the server", () -> node("menu", "title", "Tomatensalade") != null);
        // The percentage is stored as typed, 25, without decimals.
        assertStoredMenu(node("menu", "title", "Tomatensalade"), "210", "2002,2004,", "8.00", "6.00", "25");
        waitFor("the screen closing", screen::isFinishing);
    }

    @Test
    public void aRefusedOrFailedSaveKeepsTheScreenAndSaysSo() throws Exception {
        logIn("restaurant2", "resto456");
        ActivityController<CreateMenuWithPercentageFromIngredientsActivity> controller = Robolectric.buildActivity(
                CreateMenuWithPercentageFromIngredientsActivity.class, chosen(CreateMenuWithPercentageFromIngredientsActivity.class, "2002", "Tomaat,")).setup();
        type(controller.get(), R.id.productinput_producttitle, "Caprese");
        type(controller.get(), R.id.productinput_oldprice, "8");
        // No percentage is typed here; the photo is still needed for the save to reach the server.
        takeMenuPhoto(controller);
        refusedThenFailedSave(controller.get());
    }
}
