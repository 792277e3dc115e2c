/*
 * Tests the loading screen's start paths against this class's server: the first start to login,
 * maintenance and update dialogs from the configuration, automatic login of a stored user to the
 * screen for its kind of account, refused or blocked automatic login, and a configuration request
 * that fails with an error status. Tests change the server by restarting it from an edited seed
 * and restore the plain seed in finally, since all tests of the class share it. restartApp and
 * screenAfterStart imitate a new process by running the application's onCreate again.
 */
package com.sysavan.afgeprijsdstore.activities;

import static com.sysavan.afgeprijsdstore.activities.LoginActivityTest.shownAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.restaurant.RestaurantMainScreen;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;

public class LoadingActivityTest extends ShopTestBase {

    @Test
    public void startReachesTheLoginScreen() throws Exception {
        // With no login stored, the launcher path ends at the login screen.
        assertEquals(LoginActivity.class.getName(), screenAfterStart().getComponent().getClassName());
    }

    @Test
    public void maintenanceAndUpdateDialogsFromTheConfiguration() throws Exception {
        try {
            // Maintenance mode is switched on in the seed's general configuration.
            restartServer(seed -> seed.getAsJsonObject("config").getAsJsonObject("general").addProperty("app_maintenance_mode", true));
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            AlertDialog maintenance = shownAlert();
            assertEquals("Gepland onderhoud", shadowOf(maintenance).getTitle().toString());
            assertTrue(shadowOf(maintenance).getMessage().toString().contains("We voeren op dit moment onderhoud uit."));
            // Under the maintenance dialog the loading screen starts no next screen.
            assertNull(shadowOf(loading).getNextStartedActivity());

            // Clears the recorded dialogs, so the next alert found is the update one and not the
            // maintenance one.
            ShadowAlertDialog.reset();
            // A min_version of 99 in the android configuration brings the update dialog.
            restartServer(seed -> seed.getAsJsonObject("config").getAsJsonObject("android").addProperty("min_version", 99));
            loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            AlertDialog update = shownAlert();
            assertEquals("Er is een update beschikbaar!", shadowOf(update).getTitle().toString());
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The button's handler runs through the main looper; idling it lets the store intent
            // be started and the screen finish.
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(loading).getNextStartedActivity();
            assertEquals("market://details?id=com.sysavan.afgeprijsdstore", store.getDataString());
            assertTrue(loading.isFinishing());
        } finally {
            restartServer(seed -> { });
        }
    }

    @Test
    public void storedSupermarketUserIsLoggedInAgainToTheSupermarketScreen() throws Exception {
        // logIn stores the credentials that the next start logs in with again.
        logIn("supermarkt", "super123");
        assertEquals(MainActivitySupermarkets.class.getName(), screenAfterStart().getComponent().getClassName());
    }

    @Test
    public void autoLoginTakesOverADiscountThatChangedOnTheServer() throws Exception {
        logIn("supermarkt", "super123");
        // Waits until discount 4002 is in the app's data after the login, so the later change is
        // to a discount the app already holds.
        waitFor("the history", () -> ShopClient.Companion.getAppdata().getDiscountById(4002) != null);
        try {
            // Only the title of node 4002 changes in the server's copy.
            restartServer(seed -> seed.getAsJsonArray("nodes").forEach(n -> {
                if (n.getAsJsonObject().get("nid").getAsString().equals("4002")) n.getAsJsonObject().addProperty("title", "Jonge kaas 1kg");
            }));
            // No restartApp here: the same process starts again from the launcher and must take
            // over the server's new title.
            startApp();
            waitFor("the changed discount", () -> "Jonge kaas 1kg".equals(ShopClient.Companion.getAppdata().getDiscountById(4002).getTitle()));
        } finally {
            restartServer(seed -> { });
        }
    }

    @Test
    public void storedRestaurantUserIsLoggedInAgainToTheRestaurantScreen() throws Exception {
        logIn("restaurant", "resto123");
        assertEquals(RestaurantMainScreen.class.getName(), screenAfterStart().getComponent().getClassName());
    }

    @Test
    public void rejectedAutoLoginAsksForThePasswordOrStaysUnderTheBlockedDialog() throws Exception {
        logIn("supermarkt", "super123");
        try {
            // The password was changed elsewhere: the login screen asks for it
            restartServer(seed -> user(seed, "supermarkt").addProperty("pass", "nieuw456"));
            restartApp();
            Intent next = startApp();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            // The login screen built from that intent stays open to ask for the password instead
            // of passing straight through.
            assertFalse(Robolectric.buildActivity(LoginActivity.class, next).setup().get().isFinishing());

            // Then the account was blocked: the app waits under the dialog whose OK ends it
            ShadowAlertDialog.reset();
            // Status 0 on the user blocks the account.
            restartServer(seed -> user(seed, "supermarkt").addProperty("status", "0"));
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            assertTrue(shadowOf(shownAlert()).getMessage().toString().contains("geblokkeerd"));
            // Gives the screen three seconds in which it must not move on by itself.
            settle(3000);
            assertNull(shadowOf(loading).getNextStartedActivity());
        } finally {
            restartServer(seed -> { });
        }
    }

    @Test
    public void errorStatusForTheConfigurationFallsBackToTheCachedOne() throws Exception {
        startApp();
        server.stop();
        // Takes port 8089 on the loopback address and answers every request with status 503 and no
        // body, since -1 tells HttpExchange there is no response body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            // The first startApp cached the configuration; despite the error status the start
            // still reaches the login screen.
            assertEquals(LoginActivity.class.getName(), startApp().getComponent().getClassName());
        } finally {
            // Stops the failing server at once, then starts the class's server from the plain seed
            // again.
            failing.stop(0);
            restartServer(seed -> { });
        }
    }

    /** Starts the app from its launcher, as a returning user would, and returns the screen it opens. */
    private static Intent screenAfterStart() throws Exception {
        // Re-running onCreate first makes the application read the login stored by an earlier
        // logIn, as a real restart would.
        restartApp();
        return startApp();
    }

    /** A new process: the application reads its saved state again. */
    private static void restartApp() {
        ((ShopClient) RuntimeEnvironment.getApplication()).onCreate();
    }

    /**
     * Finds a seed user by name; an unknown name fails the test at once, naming the user.
     */
    private static JsonObject user(JsonObject seed, String name) {
        for (JsonElement u : seed.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("name").getAsString().equals(name)) return u.getAsJsonObject();
        }
        throw new IllegalArgumentException(name);
    }
}
