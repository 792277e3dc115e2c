/*
 * Tests the restaurant screen that lists its menus for discounting: loading, case-insensitive
 * search, tapping a row, and the message after a refused or failed load. A Filter shadow for the
 * whole class makes search results arrive through the main looper. The static helpers
 * openWithMenus, choose and openRefusedThenFailed wait through the base class's waitFor, because
 * the list fills from the test server and not at once.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filter;
import android.widget.SearchView;
import android.widget.TextView;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.models.RestaurantMenuModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Config installs ShadowMainThreadFilter for every test in this class, replacing
 * Filter.filter(CharSequence, FilterListener) as called by the search.
 */
@Config(shadows = ChooseMenuForDiscountActivityTest.ShadowMainThreadFilter.class)
public class ChooseMenuForDiscountActivityTest extends RestaurantTestBase {

    /**
     * As on a device, a Filter started from another thread hands its results to the main thread;
     * Robolectric's own Filter shadow publishes them on the caller's thread, which may not touch views.
     */
    @Implements(Filter.class)
    public static class ShadowMainThreadFilter {
        @RealObject
        private Filter filter;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // performFiltering runs at once on the caller's thread. Both methods are protected, so
            // they are reached through reflection.
            Object results = ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, constraint));
            // publishResults is posted to the main looper, so the adapter changes only when that
            // looper runs; the listener argument is not used.
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(filter, "publishResults",
                    ClassParameter.from(CharSequence.class, constraint), new ClassParameter<>(results.getClass(), results)));
        }
    }

    static ChooseMenuForDiscountActivity openWithMenus(int count) throws InterruptedException {
        ChooseMenuForDiscountActivity screen = Robolectric.buildActivity(ChooseMenuForDiscountActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.choose_menu_recyclerview);
        // Waits until the adapter exists and holds exactly count menus; any other count times out
        // in waitFor.
        waitFor("the restaurant's menus", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        // A hidden progress indicator confirms that the load has finished.
        assertEquals(View.GONE, screen.findViewById(R.id.load_orders_progress).getVisibility());
        return screen;
    }

    /** Taps the row of the list that shows this menu and returns the Intent it starts. */
    static Intent choose(ChooseMenuForDiscountActivity screen, String title) {
        RecyclerView list = screen.findViewById(R.id.choose_menu_recyclerview);
        // Walks adapter positions through the base class's row helper. contentEquals compares the
        // title's CharSequence, and the first matching row is tapped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.restaurant_menu_title)).getText())) {
                tap(row);
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        // A title with no matching row fails the test rather than returning null.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void searchFiltersTheMenusAndATapOpensTheDiscountScreen() throws Exception {
        logIn("restaurant", "resto123");
        ChooseMenuForDiscountActivity screen = openWithMenus(2);
        RecyclerView list = screen.findViewById(R.id.choose_menu_recyclerview);
        SearchView search = screen.findViewById(R.id.discount_search);

        tap(screen.findViewById(R.id.activity_home_search_btn));
        assertEquals(View.VISIBLE, search.getVisibility());
        // Both SOEP and soep leave one of the two menus, so the search ignores case.
        search.setQuery("SOEP", false);
        waitFor("the filtered list", () -> list.getAdapter().getItemCount() == 1);
        search.setQuery("xyz", false);
        waitFor("no hits", () -> list.getAdapter().getItemCount() == 0);
        // An empty query restores both menus.
        search.setQuery("", false);
        waitFor("the whole list again", () -> list.getAdapter().getItemCount() == 2);
        search.setQuery("soep", false);
        waitFor("the filtered list", () -> list.getAdapter().getItemCount() == 1);

        Intent next = choose(screen, "Tomatensoep");
        assertEquals(MenuCreateDiscountActivity.class.getName(), next.getComponent().getClassName());
        // The menu reaches MenuCreateDiscountActivity as a Serializable extra, and its old price
        // keeps the server's dot decimal.
        RestaurantMenuModel menu = (RestaurantMenuModel) next.getSerializableExtra("menu_item");
        assertEquals("3002", menu.getNid());
        assertEquals("6.50", menu.getOldPrice());
        // A second tap on the search button hides the search field again.
        tap(screen.findViewById(R.id.activity_home_search_btn));
        assertEquals(View.GONE, search.getVisibility());
    }

    /** Opens the screen with its load refused (the password changed on another device), then failed (the server is down); each says so. */
    static Activity[] openRefusedThenFailed(Class<? extends Activity> type) throws Exception {
        Activity[] screens = new Activity[2];
        try {
            passwordsChanged();
            for (int i = 0; i < 2; i++) {
                // Toasts are cleared so that the first round's message cannot satisfy the second
                // wait.
                ShadowToast.reset();
                screens[i] = Robolectric.buildActivity(type).setup().get();
                // Round one runs with changed passwords; round two runs with the server stopped at
                // the end of round one.
                waitFor("the message", () -> string(R.string.error_loading_data_warning).equals(toast()));
                server.stop();
            }
        } finally {
            // The server is restarted with an unchanged seed in finally, so later tests get a
            // running server even if a wait failed.
            restartServer(seed -> { });
        }
        return screens;
    }

    @Test
    public void aRefusedOrFailedLoadEndsWithAMessage() throws Exception {
        logIn("restaurant", "resto123");
        for (Activity screen : openRefusedThenFailed(ChooseMenuForDiscountActivity.class)) {
            // In both outcomes the progress indicator ends hidden.
            assertEquals(View.GONE, screen.findViewById(R.id.load_orders_progress).getVisibility());
        }
    }
}
