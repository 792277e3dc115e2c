/*
 * Drives the restaurant's menu and ingredient list screen under Robolectric against the test
 * server. It checks that rows can be deleted or opened for editing, and that refused or failed
 * calls end with a message. openWith builds the screen, and waitForLists polls until both lists
 * hold the expected counts; the same check detects a finished delete. choose taps a row by its
 * title and then picks an option in the dialog that opens. editMenu chains these so other test
 * classes can get the Intent of the menu edit screen.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.models.MenuIngredient;
import com.sysavan.afgeprijsdstore.models.RestaurantMenuModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ManageMenusAndIngredientsActivityTest extends RestaurantTestBase {

    /**
     * setup() takes the activity through create, start and resume, but the lists fill
     * asynchronously, so the caller passes the counts it expects. For example, the "restaurant"
     * store's seed gives 2 menus and 4 ingredients.
     */
    static ManageMenusAndIngredientsActivity openWith(int menus, int ingredients) throws InterruptedException {
        ManageMenusAndIngredientsActivity screen = Robolectric.buildActivity(ManageMenusAndIngredientsActivity.class).setup().get();
        waitForLists(screen, menus, ingredients);
        return screen;
    }

    static void waitForLists(ManageMenusAndIngredientsActivity screen, int menus, int ingredients) throws InterruptedException {
        RecyclerView menuList = screen.findViewById(R.id.choose_menu_recyclerview);
        RecyclerView ingredientList = screen.findViewById(R.id.choose_ingredient_recyclerview);
        // Both adapters must exist before they are counted, because they are set only once loading
        // ends. Matching the exact counts also means a delete has reached the list, for example 2
        // menus dropping to 1.
        waitFor("the menus and ingredients", () -> menuList.getAdapter() != null && menuList.getAdapter().getItemCount() == menus
                && ingredientList.getAdapter() != null && ingredientList.getAdapter().getItemCount() == ingredients);
    }

    /** Taps the row showing this title, then the dialog's option (0 Bewerk, 1 Verwijder, 2 Annuleren). */
    static void choose(ManageMenusAndIngredientsActivity screen, int listId, int titleId, String title, int option) {
        RecyclerView list = screen.findViewById(listId);
        // Scans positions in order and acts on the first row whose title matches, so a duplicated
        // title always hits the earlier row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (title.contentEquals(((TextView) row.findViewById(titleId)).getText())) {
                tap(row);
                // Tapping a row opens an AlertDialog whose list holds the options named in the doc
                // comment above.
                ListView options = ((AlertDialog) dialog()).getListView();
                // performItemClick needs the option's view, so the adapter builds it. The option
                // index is passed as both position and id.
                options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
                // Idling the main looper runs the work the click posted, such as starting the edit
                // screen or sending the delete, before the caller asserts anything.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no row carries the title, for example after that menu was deleted.
        throw new AssertionError("no row " + title);
    }

    /** Opens the list and picks "Bewerk" on this menu; returns the Intent of the edit screen. */
    static Intent editMenu(String title, int menus, int ingredients) throws InterruptedException {
        ManageMenusAndIngredientsActivity screen = openWith(menus, ingredients);
        choose(screen, R.id.choose_menu_recyclerview, R.id.restaurant_menu_title, title, 0);
        // getNextStartedActivity removes the Intent it returns, so each started screen can be read
        // only once.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void listsDeletesAndEditsMenusAndIngredients() throws Exception {
        logIn("restaurant", "resto123");
        ManageMenusAndIngredientsActivity screen = openWith(2, 4);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.created_menus_title).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.created_ingredients_title).getVisibility());

        // "Annuleren" leaves the menu alone.
        choose(screen, R.id.choose_menu_recyclerview, R.id.restaurant_menu_title, "Tomatensoep", 2);
        // node searches the server's stored data, so a non-null result means the menu was not
        // deleted.
        assertNotNull(node("menu", "title", "Tomatensoep"));

        choose(screen, R.id.choose_menu_recyclerview, R.id.restaurant_menu_title, "Tomatensoep", 1);
        // The list reloads after the delete: menus go from 2 to 1 and ingredients stay at 4.
        waitForLists(screen, 1, 4);
        assertNull(node("menu", "title", "Tomatensoep"));
        assertEquals("Tomatensoep is verwijderd.", toast());

        // An ingredient is stored as a "product" node, and deleting it drops the ingredient count
        // from 4 to 3.
        choose(screen, R.id.choose_ingredient_recyclerview, R.id.menu_ingredient_item_title, "Croutons", 1);
        waitForLists(screen, 1, 3);
        assertNull(node("product", "title", "Croutons"));

        choose(screen, R.id.choose_menu_recyclerview, R.id.restaurant_menu_title, "Caesar salade", 0);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(MenuEditDiscountActivity.class.getName(), edit.getComponent().getClassName());
        // The chosen menu travels as a serializable "menu_item" extra, and its nid identifies the
        // server node.
        assertEquals("3001", ((RestaurantMenuModel) edit.getSerializableExtra("menu_item")).getNid());

        // An ingredient opens the ingredient form, which renames it on the server.
        choose(screen, R.id.choose_ingredient_recyclerview, R.id.menu_ingredient_item_title, "Sla", 0);
        Intent ingredient = shadowOf(screen).getNextStartedActivity();
        assertEquals(RestaurantCreateMenuOrItemScreen.class.getName(), ingredient.getComponent().getClassName());
        assertEquals("2001", ((MenuIngredient) ingredient.getSerializableExtra("menu_item")).getNid());
        // Builds the form from the captured Intent, exactly as the app would launch it.
        RestaurantCreateMenuOrItemScreen form = Robolectric.buildActivity(RestaurantCreateMenuOrItemScreen.class, ingredient).setup().get();
        assertEquals(View.VISIBLE, form.findViewById(R.id.create_menu_ingredient_options).getVisibility());
        assertFalse(form.findViewById(R.id.create_menu).isEnabled());
        assertEquals("Sla", text(form, R.id.ingredient_input_title));
        ((TextView) form.findViewById(R.id.ingredient_input_title)).setText("IJsbergsla");
        tap(form.findViewById(R.id.create_menu_ingredient_save));
        // The renamed node still has nid 2001, so the save updated the existing product rather
        // than adding one.
        waitFor("the renamed ingredient", () -> node("product", "title", "IJsbergsla") != null);
        assertEquals("2001", value(node("product", "title", "IJsbergsla"), "nid"));
        waitFor("the form closing", form::isFinishing);
    }

    @Test
    public void refusedOrFailedDeletesAndLoadsEndWithAMessage() throws Exception {
        logIn("restaurant", "resto123");
        // Keeps the controller so the screen can later be paused and resumed to make it load
        // again.
        ActivityController<ManageMenusAndIngredientsActivity> controller = Robolectric.buildActivity(ManageMenusAndIngredientsActivity.class).setup();
        ManageMenusAndIngredientsActivity screen = controller.get();
        waitForLists(screen, 2, 4);
        String notLoaded = string(R.string.error_loading_data_warning);
        try {
            // Refused (the password changed on another device), then failed (the server is down).
            passwordsChanged();
            choose(screen, R.id.choose_ingredient_recyclerview, R.id.menu_ingredient_item_title, "Sla", 0);
            RestaurantCreateMenuOrItemScreen form = Robolectric.buildActivity(RestaurantCreateMenuOrItemScreen.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            tap(form.findViewById(R.id.create_menu_ingredient_save));
            waitFor("the refused edit", () -> string(R.string.error_saving_product).equals(toast()));
            // A refused save leaves the form open, so the typed input is not lost.
            assertFalse(form.isFinishing());
            choose(screen, R.id.choose_menu_recyclerview, R.id.restaurant_menu_title, "Tomatensoep", 1);
            waitFor("the refused delete", () -> "Tomatensoep kon niet verwijderd worden.".equals(toast()));
            // The progress dialog is dismissed on refusal as well as on success.
            assertFalse(screen.progress.isShowing());
            // With the server stopped, calls fail without any response instead of being refused.
            server.stop();
            // Clears earlier toasts, because the failure message is the same text as the refusal
            // before it and would satisfy the wait at once.
            ShadowToast.reset();
            choose(screen, R.id.choose_menu_recyclerview, R.id.restaurant_menu_title, "Tomatensoep", 1);
            waitFor("the failed delete", () -> "Tomatensoep kon niet verwijderd worden.".equals(toast()));
            assertFalse(screen.progress.isShowing());

            // Pausing and resuming makes the screen load its lists again, which here fails against
            // the stopped server.
            controller.pause().resume();
            waitFor("the failed load", () -> notLoaded.equals(toast()));
            assertFalse(screen.progress.isShowing());
            passwordsChanged();
            ShadowToast.reset();
            controller.pause().resume();
            waitFor("the refused load", () -> notLoaded.equals(toast()));
            assertFalse(screen.progress.isShowing());
        } finally {
            // Restarts the server from the unchanged seed even if an assertion failed, so later
            // tests see the seeded data again.
            restartServer(seed -> { });
        }
    }
}
