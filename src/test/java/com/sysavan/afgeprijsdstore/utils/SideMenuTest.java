/*
 * Drives the sliding side menu of the supermarket and restaurant home screens under Robolectric
 * and checks which screen each item starts, by reading the intent the activity shadow records.
 * Every tap goes through choose, which drains earlier starts, opens the menu if it is closed, taps
 * the item and runs the main looper before reading the started intent. The same SettingsActivity
 * is built after each kind of login: it offers the restaurant item only after the restaurant
 * login.
 */
package com.sysavan.afgeprijsdstore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.slidingmenu.lib.app.SlidingActivityBase;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.AboutDisclaimerActivity;
import com.sysavan.afgeprijsdstore.activities.AnnouncementsActivity;
import com.sysavan.afgeprijsdstore.activities.SettingsActivity;
import com.sysavan.afgeprijsdstore.activities.StatisticsActivity;
import com.sysavan.afgeprijsdstore.activities.beacon_activities.Beacon1Activity;
import com.sysavan.afgeprijsdstore.activities.restaurant.CurrentOrdersActivity;
import com.sysavan.afgeprijsdstore.activities.restaurant.RestaurantMainScreen;
import com.sysavan.afgeprijsdstore.activities.restaurant.RestaurantScanVoucherActivity;
import com.sysavan.afgeprijsdstore.activities.supermarket.DiscountListActivity;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SideMenuTest extends ShopTestBase {

    @Test
    public void supermarketMenuOpensEachScreen() throws Exception {
        MainActivitySupermarkets home = Robolectric.buildActivity(MainActivitySupermarkets.class, startAndLogIn("supermarkt", "super123")).setup().get();

        home.findViewById(R.id.activity_home_menu_btn).performClick();
        assertTrue(home.getSlidingMenu().isMenuShowing());
        Intent history = choose(home, R.id.menu_geschiedenis);
        // Choosing an item closes the menu, which is why choose reopens it before each later tap.
        assertFalse(home.getSlidingMenu().isMenuShowing());
        assertEquals(DiscountListActivity.class.getName(), history.getComponent().getClassName());
        // Both items open DiscountListActivity and differ only by the overviewOnly extra. Each
        // default passed to getBooleanExtra is the opposite of the expected value, so a missing
        // extra fails the check.
        assertTrue(history.getBooleanExtra("overviewOnly", false));
        Intent overview = choose(home, R.id.menu_overzicht);
        assertEquals(DiscountListActivity.class.getName(), overview.getComponent().getClassName());
        assertFalse(overview.getBooleanExtra("overviewOnly", true));
        assertEquals(SettingsActivity.class.getName(), choose(home, R.id.menu_instellingen).getComponent().getClassName());
        assertEquals(AnnouncementsActivity.class.getName(), choose(home, R.id.menu_announcement).getComponent().getClassName());
        assertEquals(StatisticsActivity.class.getName(), choose(home, R.id.menu_stats).getComponent().getClassName());
        assertEquals(Beacon1Activity.class.getName(), choose(home, R.id.menu_beacon).getComponent().getClassName());
        assertEquals(CurrentOrdersActivity.class.getName(), choose(home, R.id.menu_bag).getComponent().getClassName());
        // Already on the scanner screen: the menu only closes
        assertNull(choose(home, R.id.menu_scanner));
        assertFalse(home.getSlidingMenu().isMenuShowing());

        // Contact opens a chooser, not a mail app directly. The mail intent travels inside it as
        // EXTRA_INTENT, with the subject and a body that includes the app version.
        Intent chooser = choose(home, R.id.menu_contact);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.fromParts("mailto", "support@store.example", null), mail.getData());
        assertEquals("Feedback Afgeprijsd Winkel", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Appversie: 1.0"));

        // From another screen the scanner item leads back to the scanner
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // SettingsActivity is built without an intent yet shows the menu of the supermarket
        // account logged in above: a scanner item and no restaurant item.
        assertEquals(MainActivitySupermarkets.class.getName(), choose(settings, R.id.menu_scanner).getComponent().getClassName());
        assertNull(settings.findViewById(R.id.menu_resto));
    }

    @Test
    public void restaurantMenuOpensItsOwnScreens() throws Exception {
        RestaurantMainScreen home = Robolectric.buildActivity(RestaurantMainScreen.class, startAndLogIn("restaurant", "resto123")).setup().get();
        // The badge becomes visible only after setup has returned, so it is polled for before its
        // count is read.
        waitFor("the order badge in the menu", () -> home.findViewById(R.id.menu_order_counter_container).getVisibility() == View.VISIBLE);
        assertEquals("2", text(home, R.id.menu_order_counter_text));

        assertEquals(RestaurantScanVoucherActivity.class.getName(), choose(home, R.id.menu_vouchers).getComponent().getClassName());
        assertEquals(CurrentOrdersActivity.class.getName(), choose(home, R.id.menu_bag).getComponent().getClassName());
        // Already on the restaurant's main screen: the menu only closes
        assertNull(choose(home, R.id.menu_resto));
        assertNull(home.findViewById(R.id.menu_scanner));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(RestaurantMainScreen.class.getName(), choose(settings, R.id.menu_resto).getComponent().getClassName());
        // The settings screen shows the same count of 2 in its own counter view, not the menu
        // badge.
        assertEquals("2", text(settings, R.id.order_counter_text));
    }

    @Test
    public void aboutAndDisclaimerShowTheTextsFromTheServer() throws Exception {
        MainActivitySupermarkets home = Robolectric.buildActivity(MainActivitySupermarkets.class, startAndLogIn("supermarkt", "super123")).setup().get();

        // The intent returned by choose builds the screen, so the screen gets exactly the extras
        // the menu put in. The same activity class serves both disclaimer and about.
        AboutDisclaimerActivity disclaimer = Robolectric.buildActivity(AboutDisclaimerActivity.class, choose(home, R.id.menu_disclaimer)).setup().get();
        // The disclaimer text arrives after setup and is polled for. Its header is fixed and is
        // checked directly.
        waitFor("the disclaimer", () -> text(disclaimer).equals("Aan de inhoud van deze app kunnen geen rechten worden ontleend."));
        assertEquals("Disclaimer", text(disclaimer, R.id.screen_header_title));

        AboutDisclaimerActivity about = Robolectric.buildActivity(AboutDisclaimerActivity.class, choose(home, R.id.menu_about)).setup().get();
        // The copy stored by the last visit shows at once
        assertEquals("Met deze app zet u afgeprijsde producten snel online voor uw klanten.", text(about));
    }

    @Test
    public void statisticsAndBeaconsNeedAConnection() throws Exception {
        MainActivitySupermarkets home = Robolectric.buildActivity(MainActivitySupermarkets.class, startAndLogIn("supermarkt", "super123")).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo returns null, the usual sign of no
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // No screen starts; an alert explains instead. If this tap closed the menu, choose reopens
        // it, so the beacon item below is still tapped.
        assertNull(choose(home, R.id.menu_stats));
        assertEquals("Geen internetverbinding", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(choose(home, R.id.menu_beacon));
    }

    /** Opens the side menu if it is closed, taps the item and returns the screen it starts (or null). */
    private static Intent choose(Activity activity, int item) {
        drainStarted();   // screens started before (the first-run consent screen)
        // The button is tapped only when the menu is closed, so an open menu is left as it is for
        // the item tap below.
        if (!((SlidingActivityBase) activity).getSlidingMenu().isMenuShowing()) {
            activity.findViewById(R.id.activity_home_menu_btn).performClick();
        }
        activity.findViewById(item).performClick();
        // Runs the work the click posted to the main looper, so any screen start it leads to is
        // recorded before the read below.
        shadowOf(Looper.getMainLooper()).idle();
        // Reading the next started intent also removes it, so each call sees only what its own tap
        // started. The result is null when the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(AboutDisclaimerActivity activity) {
        // Trimmed so that whitespace around the loaded text does not break the equals checks.
        return ((TextView) activity.findViewById(R.id.about_disclaimer_text)).getText().toString().trim();
    }
}
