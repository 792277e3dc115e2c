/*
 * Robolectric tests of the discount screen reached from the product form. discountScreenFor opens
 * the form for an EAN through ProductAddActivityTest.openForm, waits for the product image, types
 * an amount and calls saveProductForm, which taps save and builds DiscountInputActivity from the
 * intent the form started. The tests check a refused save without a title, the fields and push
 * stored on the server, the discount reaching Realm once the main screen runs, the start and end
 * date limits of the pickers, and the report when the server refuses the save.
 */
package com.sysavan.afgeprijsdstore.activities.supermarket;

import static com.sysavan.afgeprijsdstore.activities.supermarket.ProductAddActivityTest.openForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.ShopTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DiscountInputActivityTest extends ShopTestBase {

    /** Saves the filled product form and opens the discount screen it starts. */
    public static ActivityController<DiscountInputActivity> saveProductForm(ProductAddActivity form) throws Exception {
        form.findViewById(R.id.addproduct_ok).performClick();
        waitFor("the discount screen", () -> shadowOf(form).peekNextStartedActivity() != null);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(DiscountInputActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DiscountInputActivity.class, next).setup();
    }

    /** Opens the discount screen for a product of the chain, with an amount. */
    static DiscountInputActivity discountScreenFor(String ean, String amount) throws Exception {
        ProductAddActivity form = openForm(ean).get();
        // Saving before the private productImage field is set would move on without a product
        // image.
        waitFor("the product image", () -> ReflectionHelpers.getField(form, "productImage") != null);
        type(form, R.id.productinput_amount, amount);
        return saveProductForm(form).get();
    }

    /**
     * Clicks the field to open its DatePickerDialog, sets the day and presses OK, then idles the
     * looper so the screen's listener updates the field; the picker is returned so its min and max
     * dates can be read.
     */
    private static DatePicker pickDate(View field, Calendar day) {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /**
     * Keeps the current time of day and moves only the date.
     */
    private static Calendar daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c;
    }

    @Test
    public void savedDiscountIsOnTheServerPushedAndInRealmAfterTheNextSync() throws Exception {
        startAndLogIn("supermarkt", "super123");
        DiscountInputActivity screen = discountScreenFor("8710400000013", "6");
        // Four followers are shown, while the push goes to three of them.
        waitFor("the follower counts", () -> text(screen, R.id.follower_textview).equals("4 volgers")
                && text(screen, R.id.push_textview).equals("Pushbericht naar 3 volgers"));

        // Without a title nothing is saved.
        type(screen, R.id.discount_title_edit, "");
        screen.findViewById(R.id.addproduct_ok).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        // The refusal is read from the latest dialog's message view.
        assertEquals(screen.getString(R.string.missing_fields_product), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // Dismissed so later dialogs are not mistaken for this one.
        refused.dismiss();

        type(screen, R.id.discount_title_edit, "Melk \"vers\" van vandaag");
        screen.findViewById(R.id.addproduct_ok).performClick();
        // Product 1001 has one discount before the save, so the wait is for two and the new one is
        // taken at index 1.
        waitFor("the stored discount", () -> nodes("discount", "productId", "1001").size() == 2);
        JsonObject d = nodes("discount", "productId", "1001").get(1);
        // The title is stored in upper case with its quotes kept.
        assertEquals("MELK \"VERS\" VAN VANDAAG", d.get("title").getAsString());
        assertEquals("100", d.get("supermarketID").getAsString());
        // Prices are stored with a decimal point.
        assertEquals("1.19", d.get("oldPrice").getAsString());
        assertEquals("0.77", d.get("newPrice").getAsString());
        assertEquals("6", d.get("quantityTot").getAsString());
        waitFor("the push", () -> nodes("android_pushmessage", "supermarketID", "100").size() == 1);
        waitFor("the toast", () -> "Uw aanbieding is opgeslagen!".equals(ShadowToast.getTextOfLatestToast()));

        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivitySupermarkets.class.getName(), main.getComponent().getClassName());
        // Setting up the main screen from the intent the save started is what the wait below
        // relies on to bring the discount into Realm.
        Robolectric.buildActivity(MainActivitySupermarkets.class, main).setup();
        String nid = d.get("nid").getAsString();
        waitFor("the discount in Realm", () -> stored(nid) != null);
    }

    @Test
    public void datesKeepTheStartWithinAWeekAndTheEndWithinAWeekOfTheStart() throws Exception {
        startAndLogIn("supermarkt", "super123");
        // With push switched off the push count is not shown and no push is sent.
        ShopClient.Companion.getPrefs().edit().putBoolean("sendpush", false).commit();
        int pushes = nodes("android_pushmessage", "supermarketID", "100").size();
        DiscountInputActivity screen = discountScreenFor("8710400000020", "2");
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.push_textview).getVisibility());

        long now = System.currentTimeMillis();
        DatePicker start = pickDate(screen.findViewById(R.id.discount_start_date_edit), daysFromNow(3));
        // The start picker runs from now, within a minute before, to now plus 7 × 86400000 ms,
        // which is one week.
        assertTrue(start.getMinDate() <= now && start.getMinDate() > now - 60000);
        assertTrue(Math.abs(start.getMaxDate() - (now + 7 * 86400000L)) < 60000);
        SimpleDateFormat shown = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        assertEquals(shown.format(daysFromNow(3).getTime()), text(screen, R.id.discount_start_date_edit));
        // The end, still today, follows the start.
        assertEquals(shown.format(daysFromNow(3).getTime()), text(screen, R.id.discount_end_date_edit));

        // The end picker's maximum is day 10, seven days after the chosen start on day 3.
        DatePicker end = pickDate(screen.findViewById(R.id.discount_end_date_edit), daysFromNow(10));
        assertEquals(shown.format(daysFromNow(10).getTime()), shown.format(end.getMaxDate()));
        assertEquals(shown.format(daysFromNow(10).getTime()), text(screen, R.id.discount_end_date_edit));
        // The extra specs field follows the chosen end date.
        assertEquals(shown.format(daysFromNow(10).getTime()), text(screen, R.id.discount_extra_specs_edit));

        type(screen, R.id.discount_title_edit, "Kaas");
        screen.findViewById(R.id.addproduct_ok).performClick();
        waitFor("the stored discount", () -> nodes("discount", "productId", "1002").size() == 2);
        JsonObject d = nodes("discount", "productId", "1002").get(1);
        SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The start is stored at 00:00 of its day and the end at 23:59 of its day.
        assertTrue(d.get("startDate").getAsString().startsWith(stored.format(daysFromNow(3).getTime()) + " 00:00"));
        assertTrue(d.get("endDate").getAsString().startsWith(stored.format(daysFromNow(10).getTime()) + " 23:59"));
        waitFor("the toast", () -> "Uw aanbieding is opgeslagen!".equals(ShadowToast.getTextOfLatestToast()));
        // Waiting two seconds gives a push time to arrive before checking that none did.
        settle(2000);
        assertEquals(pushes, nodes("android_pushmessage", "supermarketID", "100").size());
    }

    @Test
    public void aRefusedSaveIsReportedAndTheScreenStays() throws Exception {
        startAndLogIn("supermarkt", "super123");
        DiscountInputActivity screen = discountScreenFor("8710400000013", "6");
        // The password was changed on another device: the server refuses the save.
        passwordsChanged();
        screen.findViewById(R.id.addproduct_ok).performClick();
        waitFor("the toast", () -> screen.getString(R.string.error_saving_product).equals(ShadowToast.getTextOfLatestToast()));
        // No main screen was started, so the discount screen stays open after the refusal.
        assertNull(started(MainActivitySupermarkets.class));
        restartServer(seed -> { });
    }
}
