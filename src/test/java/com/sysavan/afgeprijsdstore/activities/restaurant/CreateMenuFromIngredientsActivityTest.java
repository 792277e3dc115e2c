/*
 * Tests the restaurant screen that turns chosen ingredients into a stored menu with a photo, and
 * provides helpers that the percentage variant reuses. chosen builds the ingredient-choice Intent,
 * takeMenuPhoto fakes the camera round trip, assertStoredMenu checks a menu node and its uploaded
 * file, and refusedThenFailedSave checks failed saves. A save needs the photo's uploaded address,
 * so takeMenuPhoto waits for it before any save that should succeed.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.CameraPreviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CreateMenuFromIngredientsActivityTest extends RestaurantTestBase {

    /** The selection screen's Intent for these ingredients. */
    static Intent chosen(Class<? extends Activity> screen, String ids, String titles) {
        // The ids become the chosen_ids extra and the titles become the chosen_titles extra; the
        // screen shows the titles in its description.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("chosen_ids", ids).putExtra("chosen_titles", titles);
    }

    /**
     * Taps the photo, checks the camera screen is opened for a menu picture, and comes back with the
     * picture it leaves on the application; the screen uploads it and waits for its full address.
     */
    static void takeMenuPhoto(ActivityController<? extends Activity> controller) throws InterruptedException {
        Activity screen = controller.get();
        // Camera permission is granted so that the tap opens CameraPreviewActivity directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(screen.findViewById(R.id.imageButton_addProductImage));
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(CameraPreviewActivity.class.getName(), camera.getComponent().getClassName());
        // The screen must start the camera screen with image_delegate 11; 0 is only the fallback
        // for a missing extra.
        assertEquals(11, camera.getIntExtra("image_delegate", 0));
        // pause and stop mimic leaving for the camera. The green picture from the base class's
        // photo helper is set while the screen is stopped, and restart and resume bring the screen
        // back to pick it up.
        controller.pause().stop();
        ((ShopClient) RuntimeEnvironment.getApplication()).setLatestProductImage(photo(Color.GREEN).<Bitmap>getParcelableExtra("image"));
        controller.restart().resume();
        // menuImageUrl is read by name through reflection, and it is set once the upload answers.
        waitFor("the photo's address", () -> ReflectionHelpers.getField(screen, "menuImageUrl") != null);
    }

    static void assertStoredMenu(JsonObject menu, String market, String ingredients, String oldPrice, String newPrice, String percentage) {
        assertEquals(market, value(menu, "supermarketID"));
        assertEquals(ingredients, value(menu, "ingredients"));
        assertEquals(oldPrice, value(menu, "oldPrice"));
        assertEquals(newPrice, value(menu, "newPrice"));
        assertEquals(percentage, value(menu, "percentage"));
        // The image URL must point at the files folder of the test server on port 8089.
        assertTrue(value(menu, "imageurl").startsWith("http://localhost:8089/sites/default/files/"));
        // The file name is the part after the last slash: .../files/a.jpg gives a.jpg, which must
        // exist on the server with content.
        String file = value(menu, "imageurl").substring(value(menu, "imageurl").lastIndexOf('/') + 1);
        assertTrue(server.file(file).length > 0);
    }

    @Test
    public void storesTheMenuWithItsIngredientsAndPhoto() throws Exception {
        logIn("restaurant", "resto123");
        ActivityController<CreateMenuFromIngredientsActivity> controller = Robolectric.buildActivity(CreateMenuFromIngredientsActivity.class,
                chosen(CreateMenuFromIngredientsActivity.class, "2001,2003", "Sla,\nKipfilet,")).setup();
        CreateMenuFromIngredientsActivity screen = controller.get();
        // The description is the fixed heading followed by the chosen titles exactly as given.
        assertEquals("Dit menu bevat:\nSla,\nKipfilet,", text(screen, R.id.productinput_description));
        type(screen, R.id.productinput_producttitle, "Kipsalade \"deluxe\"");
        type(screen, R.id.productinput_oldprice, "11,00");
        tap(screen.findViewById(R.id.menu_price_low));

        // Saving before the photo is refused.
        tap(screen.findViewById(R.id.addproduct_ok));
        // Without a photo the save is refused before any request is made.
        assertEquals(string(R.string.no_image_warning), toast());

        takeMenuPhoto(controller);
        tap(screen.findViewById(R.id.addproduct_ok));
        waitFor("the menu on the server", () -> node("menu", "title", "Kipsalade \"deluxe\"") != null);
        JsonObject menu = node("menu", "title", "Kipsalade \"deluxe\"");
        // Ingredients are stored with a trailing comma. An old price of 11.00 with a new price of
        // 5.00 gives (11 - 5) / 11 = 54.545, stored as 54.55.
        assertStoredMenu(menu, "200", "2001,2003,", "11.00", "5.00", "54.55");
        assertEquals("Dit menu bevat:\nSla,\nKipfilet,", value(menu, "description"));
        waitFor("the screen closing", screen::isFinishing);
        // The success message is shown when the screen closes.
        assertEquals("Je nieuwe menu is opgeslagen! Je kan er nu afprijzingen mee maken.", toast());
    }

    /**
     * The save refused (the password changed on another device), then failed (the server is down):
     * each time the screen stays open with the input and says so.
     */
    static void refusedThenFailedSave(Activity screen) throws Exception {
        try {
            passwordsChanged();
            for (int i = 0; i < 2; i++) {
                // Toasts are reset so that each round waits for its own message.
                ShadowToast.reset();
                tap(screen.findViewById(R.id.addproduct_ok));
                waitFor("the message", () -> string(R.string.error_saving_menu).equals(toast()));
                // After each failure the helper's dialog is closed and the save button is enabled
                // again, so another save can be tried.
                assertFalse(dialog().isShowing());
                assertTrue(screen.findViewById(R.id.addproduct_ok).isEnabled());
                assertFalse(screen.isFinishing());
                // The first round fails on changed passwords; stopping the server makes the second
                // round fail on the connection.
                server.stop();
            }
        } finally {
            // The server is restarted in finally so that later tests have a running server.
            restartServer(seed -> { });
        }
    }

    @Test
    public void aRefusedOrFailedSaveKeepsTheScreenAndSaysSo() throws Exception {
        logIn("restaurant", "resto123");
        ActivityController<CreateMenuFromIngredientsActivity> controller = Robolectric.buildActivity(CreateMenuFromIngredientsActivity.class,
                chosen(CreateMenuFromIngredientsActivity.class, "2001", "Sla,")).setup();
        type(controller.get(), R.id.productinput_producttitle, "Salade");
        type(controller.get(), R.id.productinput_oldprice, "11,00");
        tap(controller.get().findViewById(R.id.menu_price_low));
        // A photo is taken so that the save gets past the image check and reaches the server.
        takeMenuPhoto(controller);
        refusedThenFailedSave(controller.get());
    }
}
