/*
 * Robolectric tests for the product form ProductAddActivity, which is opened for an EAN or for an
 * existing discount. They check lookups from the chain, the master chain and the food service, and
 * supermarket price-label EANs. They also check saving typed text, uploading a product photo, and
 * the THT buttons that store a discount ending today or tomorrow. Further tests cover editing a
 * stored discount, the linked price and percentage fields, and how refused requests are handled.
 * openForm builds the form from an "ean" extra and polls its private loadingData field until it is
 * null. takePhoto drives the camera screen through its surface callbacks and shutter, then brings
 * the form back to the foreground. Tests that change the seed or the passwords end with
 * restartServer(seed -> { }).
 */
package com.sysavan.afgeprijsdstore.activities.supermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.CameraPreviewActivity;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;
import com.sysavan.afgeprijsdstore.tools_camera.Preview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProductAddActivityTest extends ShopTestBase {

    /** Opens the product form for a scanned or typed EAN and waits for its lookups to end. */
    public static ActivityController<ProductAddActivity> openForm(String ean) throws Exception {
        // "ean" is the extra that the main screen's scanner and search are checked to send.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductAddActivity.class).putExtra("ean", ean);
        ActivityController<ProductAddActivity> form = Robolectric.buildActivity(ProductAddActivity.class, intent).setup();
        // The lookups count as finished once the private loadingData field has been cleared. It is
        // read by reflection, since the form exposes no state for this.
        waitFor("the product lookups", () -> ReflectionHelpers.getField(form.get(), "loadingData") == null);
        return form;
    }

    /** Takes the product photo the way the form does: the camera screen, its shutter, back to the form. */
    public static void takePhoto(ActivityController<ProductAddActivity> form) throws Exception {
        form.get().findViewById(R.id.imageButton_addProductImage).performClick();
        // getNextStartedActivity consumes the intent, so a later check for started screens will
        // not see the camera intent.
        Intent cameraIntent = shadowOf(form.get()).getNextStartedActivity();
        assertEquals(CameraPreviewActivity.class.getName(), cameraIntent.getComponent().getClassName());
        // The form is paused and stopped before the camera screen is built, as it would be while
        // the camera covers it.
        form.pause().stop();
        CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class, cameraIntent).setup().get();
        Preview preview = camera.findViewById(R.id.preview);
        SurfaceHolder holder = preview.getHolder();
        preview.surfaceCreated(holder);
        // The surface callbacks are called directly with a 480×800 surface, so the preview is
        // running before the shutter button is pressed.
        preview.surfaceChanged(holder, 0, 480, 800);
        camera.findViewById(R.id.btn_take_picture).performClick();
        // Polling isFinishing waits for the camera screen to end itself once the picture is taken.
        waitFor("the photo", camera::isFinishing);
        // restart, start and resume bring the form back to the foreground, as happens when
        // returning from the camera.
        form.restart().start().resume();
    }

    @Test
    public void lookupFillsTheFormFromTheChainTheMasterChainAndTheFoodService() throws Exception {
        startAndLogIn("supermarkt", "super123");

        ProductAddActivity chain = openForm("8710400000013").get();
        // Titles are shown in upper case, and prices use a comma decimal.
        assertEquals("HALFVOLLE MELK 1L", text(chain, R.id.productinput_producttitle));
        assertEquals("Verse halfvolle melk", text(chain, R.id.productinput_description));
        assertEquals("1,19", text(chain, R.id.productinput_oldprice));
        // The image arrives after the lookups have ended, so it is waited for on its own.
        waitFor("the product image", () -> ReflectionHelpers.getField(chain, "productImage") != null);

        ProductAddActivity master = openForm("8712345000011").get();
        assertEquals("PINDAKAAS 350G", text(master, R.id.productinput_producttitle));
        assertEquals("Pindakaas met stukjes pinda", text(master, R.id.productinput_description));
        // The master chain's product fills in the title and description but leaves the old price
        // empty.
        assertEquals("", text(master, R.id.productinput_oldprice));

        ProductAddActivity foodService = openForm("8719999000015").get();
        assertEquals("FRIETSAUS 5L EMMER", text(foodService, R.id.productinput_producttitle));
        waitFor("the food-service image", () -> ReflectionHelpers.getField(foodService, "productImage") != null);

        ProductAddActivity unknown = openForm("8700000000032").get();
        assertEquals("", text(unknown, R.id.productinput_producttitle));
        // An EAN that no source knows leaves the title empty. The number is still shown with an
        // "EAN: " prefix.
        assertEquals("EAN: 8700000000032", text(unknown, R.id.productinput_eannumber));
    }

    @Test
    public void priceLabelEanGivesThePriceAndTheRebuiltEan() throws Exception {
        startAndLogIn("supermarkt", "super123");

        // The digits 00349 in this price-label code give the old price 3,49. With those digits
        // zeroed and the check digit recomputed, the code becomes 2101234000007. The new price is
        // 3,49 × 0.65 = 2.2685, shown as 2,27.
        ProductAddActivity first = openForm("2101234003497").get();
        assertEquals("2101234000007", text(first, R.id.productinput_eannumber));
        assertEquals("RUNDERGEHAKT 500G", text(first, R.id.productinput_producttitle));
        assertEquals("3,49", text(first, R.id.productinput_oldprice));
        assertEquals("2,27", text(first, R.id.productinput_newprice));
        // The product's short code is stored in its full form.
        waitFor("the stored EAN", () -> "2101234000007".equals(nodes("product", "nid", "1003").get(0).get("eanCode").getAsString()));

        // 00125 gives 1,25, and the form still finds the same product through the rebuilt EAN.
        ProductAddActivity second = openForm("2101234001257").get();
        assertEquals("RUNDERGEHAKT 500G", text(second, R.id.productinput_producttitle));
        assertEquals("1,25", text(second, R.id.productinput_oldprice));
    }

    @Test
    public void changedDescriptionIsStoredAsTyped() throws Exception {
        startAndLogIn("supermarkt", "super123");
        ProductAddActivity melk = openForm("8710400000013").get();
        waitFor("the product image", () -> ReflectionHelpers.getField(melk, "productImage") != null);
        // The quotes and the colon check that the text reaches the server unchanged.
        type(melk, R.id.productinput_description, "Smaak \"Naturel\": vers");
        type(melk, R.id.productinput_newprice, "0,79");
        type(melk, R.id.productinput_amount, "4");
        // The THT-today button saves both the product and the discount, so the edited description
        // is sent as well.
        melk.findViewById(R.id.addproduct_thttoday).performClick();
        waitFor("the description", () -> "Smaak \"Naturel\": vers".equals(node("product", "nid", "1001").get("description").getAsString()));
    }

    @Test
    public void photoOfANewProductIsUploadedAndSetOnTheProduct() throws Exception {
        startAndLogIn("supermarkt", "super123");
        ActivityController<ProductAddActivity> form = openForm("8700000000018");
        ProductAddActivity activity = form.get();
        // Saving without a photo is refused.
        activity.findViewById(R.id.addproduct_ok).performClick();
        assertEquals(activity.getString(R.string.missing_image_product), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The dialog is dismissed so that the form can be used again.
        ShadowDialog.getLatestDialog().dismiss();
        takePhoto(form);
        // productImageURL is filled once the upload has returned a file name. It is the name
        // checked on the product and on the server below.
        waitFor("the photo upload", () -> ReflectionHelpers.getField(activity, "productImageURL") != null);
        String file = ReflectionHelpers.getField(activity, "productImageURL");

        type(activity, R.id.productinput_producttitle, "Appeltaart \"oma\"");
        type(activity, R.id.productinput_oldprice, "4,00");
        type(activity, R.id.productinput_newprice, "2,00");
        type(activity, R.id.productinput_amount, "3");
        activity.findViewById(R.id.addproduct_ok).performClick();
        // peek leaves the intent in the queue, so that getNextStartedActivity can still take it
        // below.
        waitFor("the discount screen", () -> shadowOf(activity).peekNextStartedActivity() != null);

        JsonObject product = nodes("product", "eanCode", "8700000000018").get(0);
        // The typed title is stored in upper case, including the text inside the quotes.
        assertEquals("APPELTAART \"OMA\"", product.get("title").getAsString());
        assertEquals(file, product.get("imageurl").getAsString());
        assertNotNull(server.file(file));
        assertEquals(DiscountInputActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thtButtonsStoreTheDiscountForTodayOrTomorrow() throws Exception {
        startAndLogIn("supermarkt", "super123");
        // The push count is taken first, so that only pushes sent by this test are counted.
        int pushes = nodes("android_pushmessage", "supermarketID", "100").size();

        ProductAddActivity kaas = openForm("8710400000020").get();
        waitFor("the product image", () -> ReflectionHelpers.getField(kaas, "productImage") != null);
        type(kaas, R.id.productinput_amount, "4");
        // A new price above the old one is refused, and the form can be used again.
        type(kaas, R.id.productinput_newprice, "7,00");
        kaas.findViewById(R.id.addproduct_thttoday).performClick();
        assertEquals(kaas.getString(R.string.price_is_0), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(((ProgressDialog) ReflectionHelpers.getField(kaas, "progress")).isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        type(kaas, R.id.productinput_newprice, "3,00");
        kaas.findViewById(R.id.addproduct_thttoday).performClick();
        // The polling waits for a second discount on product 1002, and index 1 is taken as the one
        // just stored.
        waitFor("the stored discount", () -> nodes("discount", "productId", "1002").size() == 2);
        JsonObject d = nodes("discount", "productId", "1002").get(1);
        assertEquals("100", d.get("supermarketID").getAsString());
        assertEquals("3.00", d.get("newPrice").getAsString());
        // The discount for today runs from 00:00 to 23:59 on the current date.
        assertTrue(d.get("startDate").getAsString().startsWith(day(0) + " 00:00"));
        assertTrue(d.get("endDate").getAsString().startsWith(day(0) + " 23:59"));
        // This store shows the THT one day early.
        assertEquals(DiscountScreensTestBase.shownDay(1), d.get("extra").getAsString());
        waitFor("the toast", () -> "Uw aanbieding is opgeslagen!".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the push", () -> nodes("android_pushmessage", "supermarketID", "100").size() == pushes + 1);

        // A new product first, then its discount, ending tomorrow; push is switched off.
        ShopClient.Companion.getPrefs().edit().putBoolean("sendpush", false).commit();
        ActivityController<ProductAddActivity> newForm = openForm("8700000000025");
        ProductAddActivity taart = newForm.get();
        takePhoto(newForm);
        waitFor("the photo upload", () -> ReflectionHelpers.getField(taart, "productImageURL") != null);
        type(taart, R.id.productinput_producttitle, "Kwarktaart");
        type(taart, R.id.productinput_oldprice, "6,00");
        type(taart, R.id.productinput_newprice, "3,00");
        type(taart, R.id.productinput_amount, "2");
        // The earlier success toast is cleared, so the wait below can only be satisfied by this
        // save.
        ShadowToast.reset();
        taart.findViewById(R.id.addproduct_thttomorrow).performClick();
        waitFor("the toast", () -> "Uw aanbieding is opgeslagen!".equals(ShadowToast.getTextOfLatestToast()));
        String productNid = nodes("product", "eanCode", "8700000000025").get(0).get("nid").getAsString();
        // The new product's nid is looked up first, because the discount refers to the product by
        // that nid.
        JsonObject d2 = nodes("discount", "productId", productNid).get(0);
        assertTrue(d2.get("endDate").getAsString().startsWith(day(1) + " 23:59"));
        assertEquals(DiscountScreensTestBase.shownDay(2), d2.get("extra").getAsString());
        // After two seconds, the push count is still only the one from the first save.
        settle(2000);
        assertEquals(pushes + 1, nodes("android_pushmessage", "supermarketID", "100").size());
    }

    @Test
    public void thtButtonsAlsoStoreAnEditedDiscount() throws Exception {
        // Besides the seed: a running discount of the store on a product of the master chain.
        restartServer(seed -> {
            // A second running discount is added, copied from 4001 but on product 1901.
            JsonObject pindakaas = DiscountScreensTestBase.seedCopy(seed, "4001");
            pindakaas.addProperty("nid", "4003");
            pindakaas.addProperty("productId", "1901");
            pindakaas.addProperty("title", "Pindakaas 350g");
            pindakaas.addProperty("imageurl", "pindakaas.jpg");
            seed.getAsJsonArray("nodes").add(pindakaas);
        });

        Intent main = startAndLogIn("supermarkt", "super123");
        // The main screen stores the running discounts in Realm, which the form needs when it
        // opens a discount by its nid.
        Robolectric.buildActivity(MainActivitySupermarkets.class, main).setup();
        waitFor("the discounts in Realm", () -> stored("4003") != null);

        for (String nid : new String[]{"4001", "4003"}) {
            // The form is opened by the discount's integer nid with update_discount set, not by an
            // EAN.
            Intent edit = new Intent(RuntimeEnvironment.getApplication(), ProductAddActivity.class)
                    .putExtra("discount", Integer.parseInt(nid)).putExtra("update_discount", true);
            ProductAddActivity form = Robolectric.buildActivity(ProductAddActivity.class, edit).setup().get();
            waitFor("the product lookups", () -> ReflectionHelpers.getField(form, "loadingData") == null);
            waitFor("the product image", () -> ReflectionHelpers.getField(form, "productImage") != null);
            // The toast is cleared on each pass, so the first discount's toast cannot satisfy the
            // second wait.
            ShadowToast.reset();
            form.findViewById(R.id.addproduct_thttomorrow).performClick();
            // Waiting for any toast and then checking its text makes a failure toast show up as a
            // mismatch instead of a timeout.
            waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Uw aanbieding is opgeslagen!", ShadowToast.getTextOfLatestToast());
            JsonObject d = nodes("discount", "nid", nid).get(0);
            // Whichever product it is on, an edited discount is moved to end tomorrow at 23:59,
            // with the THT shown the day after.
            assertTrue(d.get("endDate").getAsString().startsWith(day(1) + " 23:59"));
            assertEquals(DiscountScreensTestBase.shownDay(2), d.get("extra").getAsString());
        }
        restartServer(seed -> { });
    }

    @Test
    public void pricesKeepFollowingEachOtherAfterAnEmptyOldPriceOrPercentage() throws Exception {
        startAndLogIn("supermarkt", "super123");
        ProductAddActivity form = openForm("8700000000032").get();
        EditText oldPrice = form.findViewById(R.id.productinput_oldprice), newPrice = form.findViewById(R.id.productinput_newprice);
        EditText percentage = form.findViewById(R.id.productinput_percentage);
        // The new price typed while the old one is still empty
        newPrice.requestFocus();
        newPrice.setText("2,00");
        settle(1000);
        oldPrice.requestFocus();
        oldPrice.setText("4,00");
        settle(1000);
        // 4,00 × (1 − 0.35) = 2,60, which replaces the 2,00 typed earlier.
        assertEquals("the new price follows the old one at the shop's 35%", "2,60", newPrice.getText().toString());
        // The percentage emptied and left for the amount, then the new price typed
        percentage.requestFocus();
        // The percentage is emptied and focus moves away, leaving the field empty.
        percentage.setText("");
        form.findViewById(R.id.productinput_amount).requestFocus();
        newPrice.requestFocus();
        newPrice.setText("3");
        settle(1000);
        // (4,00 − 3) / 4,00 = 25%, which is written with a dot and two decimals, unlike the
        // prices.
        assertEquals("the percentage follows the new price", "25.00", percentage.getText().toString());
    }

    @Test
    public void refusedRequestsAreReportedAndLeaveTheFormUsable() throws Exception {
        startAndLogIn("supermarkt", "super123");
        ProductAddActivity kaas = openForm("8710400000020").get();
        waitFor("the product image", () -> ReflectionHelpers.getField(kaas, "productImage") != null);
        type(kaas, R.id.productinput_amount, "4");
        // The second form is opened before the passwords change, so its lookups still succeed.
        ActivityController<ProductAddActivity> newForm = openForm("8700000000063");
        ProductAddActivity taart = newForm.get();
        // The password was changed on another device: the server refuses the requests that follow.
        passwordsChanged();

        kaas.findViewById(R.id.addproduct_thttoday).performClick();
        waitFor("the toast", () -> kaas.getString(R.string.error_saving_product).equals(ShadowToast.getTextOfLatestToast()));
        // A failed save keeps the user on the form: no main screen is started and the progress
        // dialog is closed.
        assertNull(started(MainActivitySupermarkets.class));
        assertFalse(((ProgressDialog) ReflectionHelpers.getField(kaas, "progress")).isShowing());

        takePhoto(newForm);
        waitFor("the toast", () -> taart.getString(R.string.error_saving_productimage).equals(ShadowToast.getTextOfLatestToast()));
        // The upload is refused, so no image URL is kept.
        assertNull("the refused photo is not used", ReflectionHelpers.getField(taart, "productImageURL"));
        type(taart, R.id.productinput_producttitle, "Kwarktaart");
        type(taart, R.id.productinput_oldprice, "6,00");
        type(taart, R.id.productinput_newprice, "3,00");
        type(taart, R.id.productinput_amount, "2");
        // Without an uploaded photo, OK only shows the missing-photo refusal, and the progress
        // dialog stays closed.
        taart.findViewById(R.id.addproduct_ok).performClick();
        assertFalse(((ProgressDialog) ReflectionHelpers.getField(taart, "progress")).isShowing());
        restartServer(seed -> { });
    }

    @Test
    public void editingADiscountOnAProductOutsideTheChainUpdatesThatProduct() throws Exception {
        startAndLogIn("supermarkt", "super123");
        // This Realm discount is on product 1901 and has the master chain's EAN.
        RealmDiscount pindakaas = DiscountScreensTestBase.discount("4003", "Pindakaas 350g", "1901", "2024-06-01 00:00:00", "2099-12-31 21:00:00");
        pindakaas.setProd_ean("8712345000011");
        store(pindakaas);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ProductAddActivity.class)
                .putExtra("discount", 4003).putExtra("update_discount", true);
        ProductAddActivity form = Robolectric.buildActivity(ProductAddActivity.class, edit).setup().get();
        // The test waits for both the product and its image before pressing OK.
        waitFor("the product and its image", () -> ReflectionHelpers.getField(form, "loadingData") == null
                && ReflectionHelpers.getField(form, "productImage") != null);
        form.findViewById(R.id.addproduct_ok).performClick();
        waitFor("the discount screen", () -> shadowOf(form).peekNextStartedActivity() != null);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(DiscountInputActivity.class.getName(), next.getComponent().getClassName());
        // The "discount" extra is a JSON string, and it must name 1901 as the product to update.
        assertTrue(next.getStringExtra("discount").contains("\"unformattedProductId\":\"1901\""));
        restartServer(seed -> { });
    }

    private static String day(int fromToday) {
        // Each date is a whole multiple of 24 hours from now, formatted in the same yyyy-MM-dd
        // form as the stored start and end dates.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
    }
}
