/*
 * Robolectric tests for the supermarket's two discount lists, the overview and the history, which
 * are both opened from the main screen's menu. The first test puts three discounts into Realm. It
 * then checks that opening the main screen drops or ends them according to their end dates, and
 * reads the order and contents of both lists. The second test ticks two rows in edit mode and
 * stops them, first offline and then for real. It waits for the server to end them, follows them
 * into the history, and backdates them until the main screen drops them. The helpers turn the
 * list's current adapter into detached row views and then into titles. Callers pass in the adapter
 * they saw last, so that a rebuilt list is told apart from the old one.
 */
package com.sysavan.afgeprijsdstore.activities.supermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import io.realm.Realm;

public class DiscountListActivityTest extends DiscountScreensTestBase {

    @Test
    public void mainScreenKeepsRealmInStepAndTheMenuListsRunningDiscountsAndHistory() throws Exception {
        Intent main = logIn("supermarkt", "super123");
        // Stored earlier; the server lists none of them as running any more
        String threeDaysAgo = inDays(-3);
        // Three cases: 4002 ended in 2024 and so ended long before the 7-day window. 3998 still
        // runs from yesterday until two days ahead. 3999 ended three days ago, which is inside the
        // window.
        store(discount("4002", "Jonge kaas 48+ 500g", "1002", "2024-03-01 08:00:00", "2024-03-03 21:00:00"),
                discount("3998", "Kipfilet", "2003", inDays(-1), inDays(2)),
                discount("3999", "Slagersgehakt", "1003", inDays(-5), threeDaysAgo));
        MainActivitySupermarkets home = openMainScreen(main);
        assertNull("ended more than 7 days ago: dropped", stored("4002"));
        // The end date is rewritten to the moment the main screen handled it, so it is no later
        // than the current time.
        assertTrue("still running but no longer listed: ended now", time(stored("3998").getEndDate()) <= System.currentTimeMillis());
        // The value is compared with the exact string that was stored, so the end date must be
        // kept unchanged and not reformatted.
        assertEquals("ended 3 days ago: kept", threeDaysAgo, stored("3999").getEndDate());

        home.findViewById(R.id.menu_overzicht).performClick();
        DiscountListActivity overview = startNext(DiscountListActivity.class);
        // Passing null as the previous adapter accepts the first adapter the list gets.
        List<View> rows = rows(overview, null);
        assertEquals("Overzicht", text(overview, R.id.screen_header_title));
        // 4003 started on 2024-06-02 and 4004 on 2024-05-01, so the seed's melk row falls between
        // them.
        assertEquals("newest start first", Arrays.asList("Jonge kaas 48+ 500g", "Halfvolle melk 1L", "Rundergehakt 500g"), titles(rows));
        View kaas = rows.get(0), melk = rows.get(1);
        // The old price comes before the new one, with comma decimals and two no-break spaces
        // between them.
        assertEquals("€ 5,98\u00a0\u00a0€ 3,99", text(kaas, R.id.discount_product_prices));
        // The 5 is the quantityCurrent that the base class gives to 4003.
        assertEquals("Nog 5 beschikbaar", text(kaas, R.id.discount_product_amountleft));
        assertEquals("14x bekeken", text(melk, R.id.discount_product_views));
        // Only the kaas row's discount is linked to a beacon (70002). The other row's icon is
        // INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, kaas.findViewById(R.id.ic_beacon).getVisibility());
        assertEquals(View.INVISIBLE, melk.findViewById(R.id.ic_beacon).getVisibility());
        // The tick boxes are hidden until edit mode is switched on.
        assertEquals(View.GONE, kaas.findViewById(R.id.cb_discount).getVisibility());

        home.findViewById(R.id.menu_geschiedenis).performClick();
        DiscountListActivity history = startNext(DiscountListActivity.class);
        // Kipfilet's end date was set to the moment the main screen opened, which is later than
        // Slagersgehakt's three days ago. 4002 no longer shows because it was dropped.
        assertEquals("latest end first", Arrays.asList("Kipfilet", "Slagersgehakt"), titles(rows(history, null)));
        assertEquals("Geschiedenis", text(history, R.id.screen_header_title));
        // The history offers no edit toggle.
        assertEquals(View.INVISIBLE, history.findViewById(R.id.tv_edit).getVisibility());
    }

    @Test
    public void tickedDiscountsAreStoppedOnTheServerAndMoveToTheHistory() throws Exception {
        Intent main = logIn("supermarkt", "super123");
        MainActivitySupermarkets home = openMainScreen(main);
        home.findViewById(R.id.menu_overzicht).performClick();
        DiscountListActivity overview = startNext(DiscountListActivity.class);
        // The adapter shown before edit mode is kept, so that rows are taken only from the adapter
        // that replaces it.
        ListAdapter plain = adapter(overview, null);
        overview.findViewById(R.id.tv_edit).performClick();
        List<View> rows = rows(overview, plain);
        assertEquals("Annuleren", text(overview, R.id.tv_edit));
        View stop = overview.findViewById(R.id.details_remove_discount);
        assertEquals(View.VISIBLE, stop.getVisibility());
        // In newest-start order, row 0 is Jonge kaas (4003) and row 1 is Halfvolle melk (4001).
        rows.get(0).findViewById(R.id.cb_discount).performClick();
        rows.get(1).findViewById(R.id.cb_discount).performClick();

        // Offline the stop is refused with a toast
        setOnline(false);
        // The latest dialog is remembered, so the assertSame below proves that no confirmation
        // dialog opened while offline.
        Dialog before = ShadowDialog.getLatestDialog();
        stop.performClick();
        assertEquals("Geen internetverbinding", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        setOnline(true);

        // The edit-mode adapter is captured before stopping, so that the list rebuilt after the
        // stop is recognised as a new adapter.
        ListAdapter editing = adapter(overview, null);
        stop.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aanbieding stopzetten", shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // ended() compares each server node's endDate with the current time, so this polls until
        // both nodes have been cut short.
        waitFor("both stopped on the server", () -> ended(node("discount", "nid", "4001")) && ended(node("discount", "nid", "4003")));
        // Only the unticked discount is left, and the label returning to Wijzigen shows that edit
        // mode was left.
        assertEquals(Arrays.asList("Rundergehakt 500g"), titles(rows(overview, editing)));
        assertEquals("Wijzigen", text(overview, R.id.tv_edit));

        home.findViewById(R.id.menu_geschiedenis).performClick();
        DiscountListActivity history = startNext(DiscountListActivity.class);
        // The titles are compared as sets, so the order of the two entries is not checked.
        assertEquals(new HashSet<>(Arrays.asList("Jonge kaas 48+ 500g", "Halfvolle melk 1L")), new HashSet<>(titles(rows(history, null))));

        // A week and a day later the main screen drops them
        backdate("4001", 8);
        backdate("4003", 8);
        // Building the main screen again from the same login intent runs its Realm upkeep once
        // more.
        Robolectric.buildActivity(MainActivitySupermarkets.class, main).setup();
        waitFor("the stopped ones dropped", () -> stored("4001") == null && stored("4003") == null);
    }

    /** Moves a stored end date back by that many days, in the form it was written in. */
    private static void backdate(String nid, int days) {
        // The end date may be stored in either of two formats, and it is written back in the same
        // format it was read in.
        RealmDiscount discount = stored(nid);
        // Lenient parsing is off and the whole string must be consumed, so only the matching
        // pattern succeeds. For example, "2024-06-02 09:00:00" fails the "MM/dd/yyyy - HH:mm"
        // pattern.
        for (String pattern : new String[]{DB_DATE, "MM/dd/yyyy - HH:mm"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date end = format.parse(discount.getEndDate(), position);
            if (end != null && position.getIndex() == discount.getEndDate().length()) {
                // The long literal keeps the product from overflowing: 25 days is 2,160,000,000
                // ms, which is more than an int can hold. 8 days is 691,200,000 ms.
                Realm.getDefaultInstance().executeTransaction(realm -> discount.setEndDate(format.format(new Date(end.getTime() - days * 86400000L))));
                return;
            }
        }
        // This is reached only when neither pattern parses the whole stored string.
        fail("unreadable end date " + discount.getEndDate());
    }

    /** Waits for the list's adapter (a new one when the list was shown before). */
    static ListAdapter adapter(DiscountListActivity list, ListAdapter previous) throws InterruptedException {
        // The wait ends when there is a non-null adapter that is not the same instance as
        // previous.
        waitFor("the list", () -> list.getListView().getAdapter() != null && list.getListView().getAdapter() != previous);
        return list.getListView().getAdapter();
    }

    static List<View> rows(DiscountListActivity list, ListAdapter previous) throws InterruptedException {
        ListAdapter adapter = adapter(list, previous);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new row for each position. The rows
            // are built against the list view but are not attached to it.
            rows.add(adapter.getView(i, null, list.getListView()));
        }
        return rows;
    }

    private static List<String> titles(List<View> rows) {
        List<String> titles = new ArrayList<>();
        for (View row : rows) {
            titles.add(text(row, R.id.discount_product_title));
        }
        return titles;
    }
}
