/*
 * Checks the login screen against the test server seeded by the base class. It covers which main
 * screen each kind of user reaches, that a later login screen forwards a restaurant user on its
 * own, and which alerts the server's refusals raise. It also checks that declining analytics
 * consent keeps the tracker's hit list empty. Alerts are read through Robolectric's record of the
 * latest alert dialog, so a test looking for a second alert first resets that record.
 */
package com.sysavan.afgeprijsdstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.analytics.tracking.android.EasyTracker;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.restaurant.RestaurantMainScreen;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.sysavan.gdprcompliance.GDPRHelper;

public class LoginActivityTest extends ShopTestBase {

    @Test
    public void supermarketUserReachesTheSupermarketMainScreen() throws Exception {
        // Only the started activity's class name is compared. The second check shows that the
        // login also set store 100 as the app's supermarket.
        assertEquals(MainActivitySupermarkets.class.getName(), logIn("supermarkt", "super123").getComponent().getClassName());
        assertEquals("100", ShopClient.Companion.getAppdata().getSuperMarket().getNid());
    }

    @Test
    public void restaurantUserReachesTheRestaurantMainScreenAlsoWhenTheLoginScreenOpensAgain() throws Exception {
        assertEquals(RestaurantMainScreen.class.getName(), logIn("restaurant", "resto123").getComponent().getClassName());
        // A fresh login screen built after a successful login starts the restaurant screen
        // straight away, so the earlier login is remembered and the form is skipped.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(RestaurantMainScreen.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheOnjuistDialog() throws Exception {
        LoginActivity login = pressLogIn("supermarkt", "verkeerd");
        AlertDialog dialog = shownAlert();
        assertEquals("Attentie", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("onjuist"));
        // A refused password starts no screen and leaves the username preference empty, so nothing
        // of the failed attempt is kept.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", ShopClient.prefs.getString("username", ""));
    }

    @Test
    public void blockedAccountAndSiteMaintenanceRepliesShowTheirDialogs() throws Exception {
        // The OK of both dialogs ends the process, so they are only read.
        LoginActivity login = pressLogIn("geblokkeerd", "blocked123");
        assertTrue(shadowOf(shownAlert()).getMessage().toString().contains("geblokkeerd"));
        assertNull(shadowOf(login).getNextStartedActivity());

        // The seed's general config gets maintenance mode switched on. The finally block restarts
        // from the unchanged seed so later tests can log in normally.
        restartServer(seed -> seed.getAsJsonObject("config").getAsJsonObject("general").addProperty("app_maintenance_mode", true));
        try {
            // Clearing the recorded dialogs stops shownAlert from returning the blocked-account
            // alert a second time.
            ShadowAlertDialog.reset();
            pressLogIn("supermarkt", "super123");
            assertTrue(shadowOf(shownAlert()).getMessage().toString().contains("We voeren op dit moment onderhoud uit."));
        } finally {
            restartServer(seed -> { });
        }
    }

    @Test
    public void declinedAnalyticsSendsNoEventsOnAnOfflineStartOrALogin() throws Exception {
        // Consent is stored as declined and the captured hits are cleared before anything starts,
        // so any hit found later came from this test.
        GDPRHelper.storeConsentBoolean(RuntimeEnvironment.getApplication(), "gdpr.use_analytics", false);
        EasyTracker.sentHits.clear();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, startApp stays on the login screen; the saved network info is
        // put back before the real login.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(LoginActivity.class.getName(), startApp().getComponent().getClassName());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        logIn("supermarkt", "super123");
        // Neither the offline start nor the online login may have added a single hit.
        assertTrue(EasyTracker.sentHits.isEmpty());
    }

    /** Waits for an alert other than the spinner and returns it. */
    static AlertDialog shownAlert() throws InterruptedException {
        // The loading spinner is a ProgressDialog and also counts as the latest alert dialog, so
        // it is skipped and polling goes on until a real alert is shown.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
