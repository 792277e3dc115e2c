/*
 * Robolectric tests of the restaurant screen where ingredients are ticked for a new menu or box
 * discount. Each test logs in as a restaurant account, opens the screen through
 * openWithIngredients and toggles rows with tick. The first test checks that saving with nothing
 * ticked is refused and that a second tick unticks a row. It then checks that the two answers of
 * the save dialog start the menu screen and the box screen with the same chosen ids and titles.
 * The second test shows that another account goes straight to the percentage menu screen, and the
 * third hands the load-failure checks to a helper of ChooseMenuForDiscountActivityTest.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.sysavan.afgeprijsdstore.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelectIngredientsForMenuActivityTest extends RestaurantTestBase {

    /**
     * Polls until the adapter exists and reports exactly 4 items, because the ingredients arrive
     * after setup; the tests index rows 0 to 3 and rely on that count.
     */
    static SelectIngredientsForMenuActivity openWithIngredients() throws InterruptedException {
        SelectIngredientsForMenuActivity screen = Robolectric.buildActivity(SelectIngredientsForMenuActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.create_menu_recyclerview);
        waitFor("the chain's ingredients", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        return screen;
    }

    /**
     * Taps the title view inside the row at that position; each tap flips that ingredient, so
     * ticking the same row twice leaves it off.
     */
    static void tick(SelectIngredientsForMenuActivity screen, int position) {
        tap(row(screen.findViewById(R.id.create_menu_recyclerview), position).findViewById(R.id.menu_ingredient_item_title));
    }

    @Test
    public void chosenIngredientsGoToTheNewMenuOrTheBox() throws Exception {
        logIn("restaurant", "resto123");
        SelectIngredientsForMenuActivity screen = openWithIngredients();

        // Saving with none ticked is refused.
        Dialog shown = dialog();
        tap(screen.findViewById(R.id.create_menu_save));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Kies eerst de ingrediënten voor het menu.", toast());
        // The dialog captured before the tap is still the latest one, so the refused save opened
        // no new dialog.
        assertSame(shown, dialog());

        tick(screen, 0);   // Sla
        tick(screen, 1);   // Tomaat
        tick(screen, 2);   // Kipfilet
        tick(screen, 1);   // Tomaat again: off
        // Sla and Kipfilet stay ticked after Tomaat is switched off again, giving a count of 2.
        assertEquals("Aantal ingrediënten in menu: 2", text(screen, R.id.menu_items_selected));

        tap(screen.findViewById(R.id.create_menu_save));
        // The positive button of the save dialog leads to the menu screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent menu = shadowOf(screen).getNextStartedActivity();
        assertEquals(CreateMenuFromIngredientsActivity.class.getName(), menu.getComponent().getClassName());
        // Ids are joined with commas and no trailing comma, while each title ends with a comma and
        // titles are separated by a newline.
        assertEquals("2001,2003", menu.getStringExtra("chosen_ids"));
        assertEquals("Sla,\nKipfilet,", menu.getStringExtra("chosen_titles"));

        // The same selection saved again, now answered with the negative button, opens the box
        // screen; the titles travel under "description" instead of "chosen_titles".
        tap(screen.findViewById(R.id.create_menu_save));
        answer(DialogInterface.BUTTON_NEGATIVE);
        Intent box = shadowOf(screen).getNextStartedActivity();
        assertEquals(CreateBoxDiscountActivity.class.getName(), box.getComponent().getClassName());
        assertEquals("2001,2003", box.getStringExtra("chosen_ids"));
        assertEquals("Sla,\nKipfilet,", box.getStringExtra("description"));
    }

    @Test
    public void percentVenueGoesStraightToItsMenuScreen() throws Exception {
        logIn("restaurant2", "resto456");
        SelectIngredientsForMenuActivity screen = openWithIngredients();
        tick(screen, 1);
        tick(screen, 3);
        // No answer() call follows: for this account the save starts the percentage screen without
        // a dialog.
        tap(screen.findViewById(R.id.create_menu_save));
        Intent menu = shadowOf(screen).getNextStartedActivity();
        assertEquals(CreateMenuWithPercentageFromIngredientsActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("2002,2004", menu.getStringExtra("chosen_ids"));
        assertEquals("Tomaat,\nCroutons,", menu.getStringExtra("chosen_titles"));
    }

    @Test
    public void aRefusedOrFailedLoadEndsWithAMessage() throws Exception {
        logIn("restaurant", "resto123");
        // Logs in first, then passes the activity class to the shared helper that drives a refused
        // load and then a failed one.
        ChooseMenuForDiscountActivityTest.openRefusedThenFailed(SelectIngredientsForMenuActivity.class);
    }
}
