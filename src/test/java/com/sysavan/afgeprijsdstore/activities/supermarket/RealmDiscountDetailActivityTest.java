/*
 * Robolectric tests for the supermarket discount detail screen. Each one logs in, opens the main
 * screen and reaches a discount through a side-menu list and one of its rows with openDetail. The
 * tests check what the screen shows for a running and an ended discount, and that stopping asks
 * for confirmation before it ends the discount on the test server and in Realm. They also check
 * that editing runs through ProductAddActivity and DiscountInputActivity and changes the existing
 * discount node, and that a refresh refused after a password change leaves stored end dates as
 * they were. Work done off the main thread is awaited by polling with waitFor and settle.
 */
package com.sysavan.afgeprijsdstore.activities.supermarket;

import static com.sysavan.afgeprijsdstore.activities.supermarket.DiscountListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class RealmDiscountDetailActivityTest extends DiscountScreensTestBase {

    @Test
    public void showsTheDiscountWithItsLastUseAndKeepsEndedOnesAsTheyAre() throws Exception {
        Intent main = logIn("supermarkt", "super123");
        // Stored before the main screen opens, this discount began five days ago and ended three
        // days ago, so it belongs in the history list rather than the overview; the test expects
        // it as row 0 there.
        store(discount("3999", "Jonge kaas 48+ 500g", "1002", inDays(-5), inDays(-3)));
        MainActivitySupermarkets home = openMainScreen(main);

        // Row 1 of the overview is discount 4001, the milk; its end date in 2099 keeps it running.
        RealmDiscountDetailActivity melk = openDetail(home, R.id.menu_overzicht, 1);
        assertEquals("Overzicht", text(melk, R.id.screen_header_title));
        assertEquals("Halfvolle melk 1L", text(melk, R.id.discount_discounttitle));
        assertEquals("8710400000013", text(melk, R.id.discount_add_barcode));
        // Prices are shown as euros with a comma as the decimal separator, while the server stores
        // them with a dot.
        assertEquals("€ 1,19", text(melk, R.id.discount_old_price));
        assertEquals("€ 0,77", text(melk, R.id.discount_new_price));
        // Dates on this screen use dd/MM/yyyy; here the expiry date is the same as the end date.
        assertEquals("01/06/2024", text(melk, R.id.discount_start_date));
        assertEquals("31/12/2099", text(melk, R.id.discount_end_date));
        assertEquals("31/12/2099", text(melk, R.id.discount_exp_date));
        assertEquals("Product: fresh", text(melk, R.id.label_freshfrozen));
        // A running discount offers both stop and edit.
        assertEquals(View.VISIBLE, melk.findViewById(R.id.details_remove_discount).getVisibility());
        assertEquals(View.VISIBLE, melk.findViewById(R.id.details_edit_discount).getVisibility());
        // Its product's latest discount (this one) last changed on 1 June 2024
        waitFor("the last use", () -> text(melk, R.id.discount_lastusage).equals("01/06/2024"));

        RealmDiscountDetailActivity ended = openDetail(home, R.id.menu_geschiedenis, 0);
        assertEquals("Geschiedenis", text(ended, R.id.screen_header_title));
        // An ended discount hides stop, edit and the whole expiry area, since none of them applies
        // any more.
        assertEquals(View.GONE, ended.findViewById(R.id.details_remove_discount).getVisibility());
        assertEquals(View.GONE, ended.findViewById(R.id.details_edit_discount).getVisibility());
        assertEquals(View.GONE, ended.findViewById(R.id.discount_exp_area).getVisibility());
        // The product's latest discount is the running 4003, changed on 2 June 2024
        waitFor("the last use", () -> text(ended, R.id.discount_lastusage).equals("02/06/2024"));
    }

    @Test
    public void stoppingOneEarlyEndsItOnTheServerAndInRealm() throws Exception {
        MainActivitySupermarkets home = openMainScreen(logIn("supermarkt", "super123"));
        RealmDiscountDetailActivity kaas = openDetail(home, R.id.menu_overzicht, 0);
        View stop = kaas.findViewById(R.id.details_remove_discount);

        stop.performClick();
        // Answering no only closes the dialog; settle lets any queued work run, after which 4003
        // must still be running on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(500);
        assertFalse("answered no: still running", ended(node("discount", "nid", "4003")));

        stop.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Weet u zeker dat u deze aanbieding wilt stopzetten?", shadowOf(ask).getMessage());
        // Only the positive button sends the stop to the server.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the toast", () -> "De aanbieding is stopgezet.".equals(ShadowToast.getTextOfLatestToast()));
        // After the stop succeeds the button hides, and the end date becomes today in the screen's
        // dd/MM/yyyy form.
        assertEquals(View.GONE, stop.getVisibility());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(kaas, R.id.discount_end_date));
        assertTrue(ended(node("discount", "nid", "4003")));
        // Realm is polled because its write may land after the toast; the stored end must parse to
        // a time no later than now.
        waitFor("Realm in step with the server", () -> time(stored("4003").getEndDate()) <= System.currentTimeMillis());
        // The other running discount keeps its stored end date, so only the chosen discount is
        // changed.
        assertEquals("2099-12-31 21:00:00", stored("4001").getEndDate());
    }

    @Test
    public void editingGoesThroughTheProductFormAndUpdatesTheSameDiscount() throws Exception {
        MainActivitySupermarkets home = openMainScreen(logIn("supermarkt", "super123"));
        RealmDiscountDetailActivity detail = openDetail(home, R.id.menu_overzicht, 1);
        // Counted before editing and compared at the end, so an edit that created a new node
        // instead of updating 4001 would fail.
        int discounts = server.nodes("discount").size();

        detail.findViewById(R.id.details_edit_discount).performClick();
        ProductAddActivity form = startNext(ProductAddActivity.class);
        EditText title = form.findViewById(R.id.productinput_producttitle);
        EditText newPrice = form.findViewById(R.id.productinput_newprice);
        // The form fills in the title in upper case and loads the photo asynchronously, so both
        // are polled; productImage is read by reflection.
        waitFor("the product and its photo", () -> title.getText().toString().equals("HALFVOLLE MELK 1L")
                && ReflectionHelpers.getField(form, "productImage") != null);
        assertEquals("1,19", text(form, R.id.productinput_oldprice));
        assertEquals("0,77", newPrice.getText().toString());

        // A new price above the old one is refused
        newPrice.requestFocus();
        newPrice.setText("1,50");
        form.findViewById(R.id.addproduct_ok).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // A new price above the old one is refused with the price_is_0 message.
        assertEquals(form.getString(R.string.price_is_0), shadowOf(refused).getMessage());
        refused.dismiss();

        newPrice.setText("0,59");
        settle(1000);
        // Worked number: (1.19 - 0.59) / 1.19 = 0.60 / 1.19 ≈ 0.50420, shown as 50.42.
        assertEquals("the percentage follows the new price", "50.42", text(form, R.id.productinput_percentage));
        ((EditText) form.findViewById(R.id.productinput_amount)).setText("8");
        form.findViewById(R.id.addproduct_ok).performClick();
        DiscountInputActivity input = startNext(DiscountInputActivity.class);
        // The discount screen is started with update_discount set, which marks this save as a
        // change to an existing discount.
        assertTrue(input.getIntent().getBooleanExtra("update_discount", false));
        ((EditText) input.findViewById(R.id.discount_title_edit)).setText("Melk op = op");
        input.findViewById(R.id.addproduct_ok).performClick();

        // The title is stored in upper case, so "Melk op = op" arrives as "MELK OP = OP".
        waitFor("the discount updated", () -> node("discount", "nid", "4001").get("title").getAsString().equals("MELK OP = OP"));
        JsonObject melk = node("discount", "nid", "4001");
        assertEquals("0.59", melk.get("newPrice").getAsString());
        assertEquals("1.19", melk.get("oldPrice").getAsString());
        assertEquals("8", melk.get("quantityCurrent").getAsString());
        assertEquals("50.42", melk.get("percentage").getAsString());
        // The start and end dates stay as they were; extra carries the expiry date in dd/MM/yyyy.
        assertEquals("2024-06-01 00:00:00", melk.get("startDate").getAsString());
        assertEquals("2099-12-31 23:59:00", melk.get("endDate").getAsString());
        assertEquals("31/12/2099", melk.get("extra").getAsString());
        assertEquals("no new discount", discounts, server.nodes("discount").size());
        waitFor("the toast", () -> "Uw aanbieding is opgeslagen!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRefusedRefreshAfterStoppingLeavesTheStoredDiscounts() throws Exception {
        MainActivitySupermarkets home = openMainScreen(logIn("supermarkt", "super123"));
        RealmDiscountDetailActivity kaas = openDetail(home, R.id.menu_overzicht, 0);
        kaas.findViewById(R.id.details_remove_discount).performClick();
        // Idling the main looper lets the confirmation dialog show; after the click, runOneTask
        // runs a single main-thread task, which starts the stop but leaves the handling of its
        // answer queued.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The stop is done; before the app handles its answer, the password is changed on another device.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        while (!ended(node("discount", "nid", "4003")) || tasks.getActiveCount() > 0) {
            assertTrue("timed out waiting for the stop", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The password changes only after the stop is done, so the refresh that follows is refused
        // while the stop itself succeeded.
        passwordsChanged();
        waitFor("the toast", () -> "De aanbieding is stopgezet.".equals(ShadowToast.getTextOfLatestToast()));
        settle(1000);
        // The refused refresh must not write to Realm, so 4003 keeps its old stored end date.
        assertEquals("2099-12-31 21:00:00", stored("4003").getEndDate());
    }

    /** Opens the list from the side menu and the row at that place. */
    static RealmDiscountDetailActivity openDetail(MainActivitySupermarkets home, int menuItem, int row) throws InterruptedException {
        // The menu item starts the list; startNext returns the next started activity of the given
        // class.
        home.findViewById(menuItem).performClick();
        DiscountListActivity list = startNext(DiscountListActivity.class);
        List<View> rows = rows(list, null);
        ListView listView = list.getListView();
        // The click passes the row view, its position and the adapter's id for it, as a real tap
        // would.
        listView.performItemClick(rows.get(row), row, listView.getAdapter().getItemId(row));
        return startNext(RealmDiscountDetailActivity.class);
    }
}
