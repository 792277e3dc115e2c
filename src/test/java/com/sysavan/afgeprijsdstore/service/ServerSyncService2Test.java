package com.sysavan.afgeprijsdstore.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.supermarket.DiscountInputActivity;
import com.sysavan.afgeprijsdstore.activities.supermarket.DiscountInputActivityTest;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;
import com.sysavan.afgeprijsdstore.activities.supermarket.ProductAddActivity;
import com.sysavan.afgeprijsdstore.activities.supermarket.ProductAddActivityTest;
import com.sysavan.afgeprijsdstore.models.ApplicationData;
import com.sysavan.afgeprijsdstore.utils.NetworkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

public class ServerSyncService2Test extends ShopTestBase {

    /**
     * With the server down, a new product with its photo and a discount on it are saved through the
     * product and discount screens; they wait in the app state. The server is then started again.
     */
    static void queueWhileOffline(String ean, String title) throws Exception {
        startAndLogIn("supermarkt", "super123");
        server.stop();
        NetworkUtils network = NetworkUtils.Companion.getInstance(RuntimeEnvironment.getApplication());
        waitFor("the app to notice", () -> !network.resolveDns());
        ActivityController<ProductAddActivity> form = ProductAddActivityTest.openForm(ean);
        ProductAddActivity product = form.get();
        ProductAddActivityTest.takePhoto(form);
        type(product, R.id.productinput_producttitle, title);
        type(product, R.id.productinput_oldprice, "2,00");
        type(product, R.id.productinput_newprice, "1,00");
        type(product, R.id.productinput_amount, "5");
        DiscountInputActivity discount = DiscountInputActivityTest.saveProductForm(product).get();
        type(discount, R.id.discount_title_edit, title + " halve prijs");
        discount.findViewById(R.id.addproduct_ok).performClick();

        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offline.findViewById(android.R.id.message)).getText().toString().startsWith("Er is momenteel geen verbinding"));
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivitySupermarkets.class.getName(), shadowOf(discount).getNextStartedActivity().getComponent().getClassName());

        ApplicationData state = ShopClient.Companion.getAppdata();
        assertEquals(ean, state.getUnsyncedProducts().get(0).getEanCode());
        assertEquals(-1, state.getUnsyncedDiscounts().get(0).getNid());
        assertTrue(state.getUnsyncedPush().containsKey("100"));
        restartServer(seed -> { });
    }

    /** Waits until the queues are empty, then checks what reached the server. */
    static JsonObject assertUploaded(String ean, String title) throws Exception {
        ApplicationData state = ShopClient.Companion.getAppdata();
        waitFor("the upload", () -> state.getUnsyncedProducts().isEmpty() && state.getUnsyncedDiscounts().isEmpty()
                && state.getUnsyncedPush().isEmpty());
        JsonObject product = nodes("product", "eanCode", ean).get(0);
        assertTrue(title.equalsIgnoreCase(product.get("title").getAsString()));
        assertEquals("10", product.get("supermarketChainID").getAsString());
        assertNotNull(server.file(product.get("imageurl").getAsString()));
        JsonObject discount = nodes("discount", "title", title.toUpperCase() + " HALVE PRIJS").get(0);
        assertEquals("100", discount.get("supermarketID").getAsString());
        assertEquals("2.00", discount.get("oldPrice").getAsString());
        return discount;
    }

    @Test
    public void queuedProductDiscountAndPushAreUploadedOnceTheServerAnswers() throws Exception {
        queueWhileOffline("8700000000049", "Vla");
        Robolectric.buildService(ServerSyncService2.class).create().startCommand(0, 1);
        JsonObject discount = assertUploaded("8700000000049", "Vla");
        assertEquals(nodes("product", "eanCode", "8700000000049").get(0).get("nid").getAsString(), discount.get("productId").getAsString());
        assertEquals("601,602,604,", nodes("android_pushmessage", "supermarketID", "100").get(0).get("userIds").getAsString());
    }

    @Test
    public void storedPushWithItsUserListIsSent() throws Exception {
        startAndLogIn("supermarkt", "super123");
        HashMap<String, String> push = new HashMap<>();
        push.put("100", "601,604,");
        ShopClient.Companion.getAppdata().setUnsyncedPush(push);
        Robolectric.buildService(ServerSyncService2.class).create().startCommand(0, 1);
        waitFor("the push", () -> ShopClient.Companion.getAppdata().getUnsyncedPush().isEmpty());
        assertEquals("601,604,", nodes("android_pushmessage", "supermarketID", "100").get(0).get("userIds").getAsString());
        assertNull(ShopClient.Companion.getAppdata().getUnsyncedPush().get("100"));
    }
}
