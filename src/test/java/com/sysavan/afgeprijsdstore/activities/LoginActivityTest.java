package com.sysavan.afgeprijsdstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.restaurant.RestaurantMainScreen;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import standin.StandInServer;

public class LoginActivityTest extends ShopTestBase {

    @Test
    public void supermarketUserReachesTheSupermarketMainScreen() throws Exception {
        assertEquals(MainActivitySupermarkets.class.getName(), logIn("supermarkt", "super123").getComponent().getClassName());
        assertEquals("100", ShopClient.Companion.getAppdata().getSuperMarket().getNid());
    }

    @Test
    public void restaurantUserReachesTheRestaurantMainScreenAlsoWhenTheLoginScreenOpensAgain() throws Exception {
        assertEquals(RestaurantMainScreen.class.getName(), logIn("restaurant", "resto123").getComponent().getClassName());
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(RestaurantMainScreen.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheOnjuistDialog() throws Exception {
        LoginActivity login = typeAndPress("supermarkt", "verkeerd");
        AlertDialog dialog = shownAlert();
        assertEquals("Attentie", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("onjuist"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", ShopClient.prefs.getString("username", ""));
    }

    @Test
    public void blockedAccountAndSiteMaintenanceRepliesShowTheirDialogs() throws Exception {
        // The OK of both dialogs ends the process, so they are only read.
        LoginActivity login = typeAndPress("geblokkeerd", "blocked123");
        assertTrue(shadowOf(shownAlert()).getMessage().toString().contains("geblokkeerd"));
        assertNull(shadowOf(login).getNextStartedActivity());

        restartServer(seed -> seed.getAsJsonObject("config").getAsJsonObject("general").addProperty("app_maintenance_mode", true));
        try {
            ShadowAlertDialog.reset();
            typeAndPress("supermarkt", "super123");
            assertTrue(shadowOf(shownAlert()).getMessage().toString().contains("We voeren op dit moment onderhoud uit."));
        } finally {
            restartServer(seed -> { });
        }
    }

    private static LoginActivity typeAndPress(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_field)).setText(user);
        ((EditText) login.findViewById(R.id.login_password_field)).setText(password);
        login.findViewById(R.id.login_okbutton).performClick();
        return login;
    }

    /** Waits for an alert other than the spinner and returns it. */
    static AlertDialog shownAlert() throws InterruptedException {
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Restarts the stand-in from a changed copy of the seed. */
    static void restartServer(Consumer<JsonObject> change) throws Exception {
        Path seedFile = Paths.get("stubs/server/seed.json");
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), "UTF-8")).getAsJsonObject();
        change.accept(seed);
        Path copy = Files.createTempFile("seed", ".json");
        Files.write(copy, seed.toString().getBytes("UTF-8"));
        server.stop();
        server = StandInServer.start(copy);
        Files.delete(copy);
    }
}
