/*
 * Checks announcements for a logged-in supermarket user: the unread count in the screen headers,
 * the list newest first, the seen marker it stores, and the error toast when loading is refused or
 * the server is down. Both tests log in through ShopTestBase against this class's server. The
 * second test stops that server and restarts it from the unchanged seed in its finally block, so
 * the class's later tests find it running again.
 */
package com.sysavan.afgeprijsdstore.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AnnouncementsActivityTest extends ShopTestBase {

    @Test
    public void listsTheAnnouncementsNewestFirstAndMarksThemSeen() throws Exception {
        Intent mainIntent = startAndLogIn("supermarkt", "super123");
        MainActivitySupermarkets home = Robolectric.buildActivity(MainActivitySupermarkets.class, mainIntent).setup().get();
        // The count arrives from the server in the background, so the test waits for the badge
        // before reading the number.
        waitFor("the unread badge", () -> home.findViewById(R.id.lay_new_announcements).getVisibility() == View.VISIBLE);
        assertEquals("3", text(home, R.id.tv_announces_no));
        // Other screens show the same count in their header
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings screen is built only to read its header, which must show the same unread
        // count as the main screen.
        assertEquals("3", text(settings, R.id.tv_announces_no));

        AnnouncementsActivity announcements = Robolectric.buildActivity(AnnouncementsActivity.class).setup().get();

        waitFor("the list", () -> announcements.findViewById(R.id.load_progress).getVisibility() == View.GONE);
        RecyclerView list = announcements.findViewById(R.id.list_announcements);
        // A RecyclerView creates its item views only during layout, so the list is measured and
        // laid out by hand at 480 by 2000 pixels, tall enough for the three rows counted next.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        assertEquals(3, list.getChildCount());
        assertEquals("Onderhoud", title(list, 0));
        assertEquals("Nieuwe functie", title(list, 1));
        assertEquals("Welkom", title(list, 2));
        // Opening the list stores announcement_seen in the app's preferences file; with the seed
        // the expected value is 303.
        assertEquals(303, RuntimeEnvironment.getApplication().getSharedPreferences("AfgeprijsdShop_Preferences", Context.MODE_PRIVATE)
                .getInt("announcement_seen", 0));

        // The next time the main screen opens, none is unread
        MainActivitySupermarkets again = Robolectric.buildActivity(MainActivitySupermarkets.class, mainIntent).setup().get();
        // The reopened main screen writes the unread count to the announcements preference in the
        // background; the default of -1 keeps the wait going until that write has happened, and
        // then the badge must be hidden.
        waitFor("the unread count", () -> RuntimeEnvironment.getApplication().getSharedPreferences("AfgeprijsdShop_Preferences",
                Context.MODE_PRIVATE).getInt("announcements", -1) == 0);
        assertEquals(View.GONE, again.findViewById(R.id.lay_new_announcements).getVisibility());
    }

    @Test
    public void refusedOrFailedLoadHidesTheProgressWithAnError() throws Exception {
        startAndLogIn("supermarkt", "super123");
        String error = RuntimeEnvironment.getApplication().getString(R.string.error_loading_announcements);
        // The password was changed on another device: the request is refused
        ShopClient.prefs.edit().putString("password", "verlopen").commit();
        AnnouncementsActivity refused = Robolectric.buildActivity(AnnouncementsActivity.class).setup().get();
        waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, refused.findViewById(R.id.load_progress).getVisibility());

        // Clears the first error toast; otherwise the wait below would pass on it at once.
        ShadowToast.reset();
        server.stop();
        try {
            AnnouncementsActivity failed = Robolectric.buildActivity(AnnouncementsActivity.class).setup().get();
            waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, failed.findViewById(R.id.load_progress).getVisibility());
        } finally {
            // The server is static for the whole class and is stopped only after its last test, so
            // it must run again whatever happened above.
            restartServer(seed -> { });
        }
    }

    /**
     * Reads the title of the child view at that position, which exists only once the list has been
     * laid out.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.announcement_title)).getText().toString();
    }
}
