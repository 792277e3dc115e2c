/*
 * Checks the restaurant home screen after login: it syncs discounts from the server into Realm,
 * shows order and announcement counts as badges, and opens one screen per tile. Discounts cached
 * locally but absent from the server are either deleted (already ended) or kept with an end date
 * moved to now (still running). The counts are saved in shared preferences under "orders" and
 * "announcements"; when the server refuses or is gone, the tests expect neither key to be written
 * and no badge to show. A venue without vouchers hides the scan tile and opens the percentage
 * variant of the menu screen.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.supermarket.DiscountListActivity;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RestaurantMainScreenTest extends RestaurantTestBase {

    /**
     * Only the nid, title and end date are filled, since the sync logic under test reads just
     * these.
     */
    private static RealmDiscount cached(String nid, String endDate) {
        RealmDiscount d = new RealmDiscount();
        d.setNid(nid);
        d.setNode_title("oud " + nid);
        d.setEndDate(endDate);
        return d;
    }

    @Test
    public void homeSyncsDiscountsShowsBadgesAndOpensEachTile() throws Exception {
        Intent home = logIn("restaurant", "resto123");
        // logIn returns the intent it was sent to, which for this account must open the restaurant
        // home screen.
        assertEquals(RestaurantMainScreen.class.getName(), home.getComponent().getClassName());

        // Two discounts cached by an earlier run, both gone from the server: one still running, one long ended.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The second end date is 10 × 24 × 3600 × 1000 = 864,000,000 ms, ten days before now, in
        // the same format the app parses.
        store(cached("9001", "2099-01-01 10:00:00"), cached("9002", f.format(new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000))));

        RestaurantMainScreen screen = Robolectric.buildActivity(RestaurantMainScreen.class, home).setup().get();
        // Offer 4101 appearing in Realm marks the end of the sync, so the checks after it see its
        // final state.
        waitFor("the menu offer in Realm", () -> stored("4101") != null);
        assertNull(stored("9002"));
        // The discount that ran until 2099 is kept, but its end date is now no later than one
        // second from now.
        assertTrue(f.parse(stored("9001").getEndDate()).before(new Date(System.currentTimeMillis() + 1000)));

        waitFor("the order badge", () -> screen.findViewById(R.id.order_counter_container).getVisibility() == View.VISIBLE);
        assertEquals("2", text(screen, R.id.order_counter_text));
        waitFor("the announcement badge", () -> screen.findViewById(R.id.lay_new_announcements).getVisibility() == View.VISIBLE);
        assertEquals("3", text(screen, R.id.tv_announces_no));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.resto_scan_voucher).getVisibility());

        int[] tiles = {R.id.resto_create_discounts, R.id.resto_order_overview, R.id.resto_manage_discounts, R.id.resto_add_menu,
                R.id.resto_put_together_menu, R.id.resto_menu_overview, R.id.resto_scan_voucher};
        Class<?>[] opened = {ChooseMenuForDiscountActivity.class, CurrentOrdersActivity.class, DiscountListActivity.class,
                RestaurantCreateMenuOrItemScreen.class, SelectIngredientsForMenuActivity.class, ManageMenusAndIngredientsActivity.class,
                RestaurantScanVoucherActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            tap(screen.findViewById(tiles[i]));
            // getNextStartedActivity takes the intent off Robolectric's queue, so each pass sees
            // only the activity its own tap started.
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertNotNull("tile " + i, next);
            // tiles[i] must open opened[i]; the two arrays are kept index-aligned.
            assertEquals(opened[i].getName(), next.getComponent().getClassName());
        }
    }

    /** The password changed on another device (error statuses), then no server until it is back: badges stay as they were, nothing is retried. */
    @Test
    public void homeKeepsItsBadgesOnErrorsAndDoesNotRetry() throws Exception {
        Intent home = logIn("restaurant", "resto123");
        passwordsChanged();
        RestaurantMainScreen screen;
        try {
            screen = Robolectric.buildActivity(RestaurantMainScreen.class, home).setup().get();
            // Lets the refused requests finish before the server is stopped for the second screen.
            letWorkEnd();
            server.stop();
            // A second home screen built with the server down covers the no-connection path as
            // well.
            Robolectric.buildActivity(RestaurantMainScreen.class, home).setup();
            settle(500);
        } finally {
            restartServer(seed -> { });
        }
        // After the restart there is time for any retry to run; the unwritten keys below show none
        // did.
        settle(1000);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AfgeprijsdShop_Preferences", Context.MODE_PRIVATE);
        // Neither count is written when its request fails, so both keys stay absent.
        assertFalse(prefs.contains("orders") || prefs.contains("announcements"));
        assertEquals(View.GONE, screen.findViewById(R.id.order_counter_container).getVisibility());
    }

    @Test
    public void percentVenueWithoutVouchersAndWithAnnouncementsSeen() throws Exception {
        Intent home = logIn("restaurant2", "resto456");
        // This store has no vouchers, and all announcements were read earlier.
        ShopClient.Companion.getAppdata().getSuperMarket().setHas_vouchers("0");
        // Sets the seen-announcements marker so that the server's announcements are counted as
        // seen, giving the zero count asserted below.
        RuntimeEnvironment.getApplication().getSharedPreferences("AfgeprijsdShop_Preferences", Context.MODE_PRIVATE)
                .edit().putInt("announcement_seen", 303).apply();

        RestaurantMainScreen screen = Robolectric.buildActivity(RestaurantMainScreen.class, home).setup().get();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.resto_scan_voucher).getVisibility());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AfgeprijsdShop_Preferences", Context.MODE_PRIVATE);
        // Waits until both answers are stored, so the badge checks run after the counts are known.
        waitFor("the orders and announcements answers", () -> prefs.contains("orders") && prefs.contains("announcements"));
        // The default of -1 tells an absent key apart from a stored zero.
        assertEquals(0, prefs.getInt("orders", -1));
        assertEquals(0, prefs.getInt("announcements", -1));
        assertEquals(View.GONE, screen.findViewById(R.id.order_counter_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lay_new_announcements).getVisibility());

        tap(screen.findViewById(R.id.resto_add_menu));
        // For this venue the add-menu tile opens the percentage variant.
        assertEquals(RestaurantCreateMenuOrItemScreenWithPercentage.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
