/*
 * Robolectric tests for ServerSyncService2, which uploads what the app queued in ApplicationData
 * while offline: products with their photos, discounts, and push user lists. Static helpers build
 * that queue through the real product and discount screens. Other helpers move the main looper's
 * clock on to the service's periodic checks, and stop or restart the test server between answers
 * so that a chain of requests breaks partway. Each test starts the service and waits for the
 * queues to drain, then checks that items reached the server once and that items whose upload
 * failed stayed queued with their data for a later check.
 */
package com.sysavan.afgeprijsdstore.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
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
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.utils.NetworkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;

public class ServerSyncService2Test extends ShopTestBase {

    /**
     * With the server down, a new product with its photo and a discount on it are saved through the
     * product and discount screens; they wait in the app state. The server is then started again.
     */
    static void queueWhileOffline(String ean, String title) throws Exception {
        startAndLogIn("supermarkt", "super123");
        // After the server stops, the test waits until NetworkUtils reports failing DNS, so the
        // screens take their offline path.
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

        // With no connection the discount screen shows a dialog; confirming it returns to the
        // supermarket main screen.
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offline.findViewById(android.R.id.message)).getText().toString().startsWith("Er is momenteel geen verbinding"));
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivitySupermarkets.class.getName(), shadowOf(discount).getNextStartedActivity().getComponent().getClassName());

        ApplicationData state = ShopClient.Companion.getAppdata();
        assertEquals(ean, state.getUnsyncedProducts().get(0).getEanCode());
        // The queued discount has nid -1, since it has no server id yet.
        assertEquals(-1, state.getUnsyncedDiscounts().get(0).getNid());
        assertTrue(state.getUnsyncedPush().containsKey("100"));
        // The server restarts with an empty seed callback; the queues are uploaded only once the
        // service runs.
        restartServer(seed -> { });
    }

    /** A discount queued offline is all that waits: its product and push are taken off the queue. */
    static void queueOnlyADiscount(String ean, String title) throws Exception {
        queueWhileOffline(ean, title);
        // Clearing the product and push queues leaves only the discount for the service to send.
        ShopClient.Companion.getAppdata().getUnsyncedProducts().clear();
        ShopClient.Companion.getAppdata().getUnsyncedPush().clear();
    }

    /**
     * Moves the clock on to the service's next check and lets that many answers of its requests
     * through, one step after the other; then the server stops and the last answer is read.
     */
    static void stopServerAfterAnswers(int seconds, int answers) throws Exception {
        // idleFor runs the main-looper tasks due within those seconds, which reaches the check.
        // Each answer is then awaited, and from the second answer on the looper is idled first so
        // the step that sends the next request runs. With answers = 2 this is: await the first,
        // idle, await the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        for (int i = 0; i < answers; i++) {
            if (i > 0) shadowOf(Looper.getMainLooper()).idle();
            awaitAnswer();
        }
        // Idling after the stop reads the last answer, so the next request in the chain meets a
        // stopped server.
        server.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the clock on by that many seconds in steps of 100 ms, so that a request started on the
     * way is answered before the service's 3.5 s give-up comes round.
     */
    static void advance(int seconds) throws InterruptedException {
        // The loop takes seconds * 10 steps, so advance(30) makes 300 steps of 100 ms; the 20 ms
        // real sleeps give background requests about 6 s of real time to answer.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits, without running the main looper, until an answer from the background waits on it. */
    static void awaitAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The looper stays idle until a background answer posts a task to it; the wait gives up
        // after 20 s, checking every 10 ms.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out waiting for an answer", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the queues are empty, then checks what reached the server. */
    static JsonObject assertUploaded(String ean, String title) throws Exception {
        ApplicationData state = ShopClient.Companion.getAppdata();
        // All three queues must be empty before the server is read.
        waitFor("the upload", () -> state.getUnsyncedProducts().isEmpty() && state.getUnsyncedDiscounts().isEmpty()
                && state.getUnsyncedPush().isEmpty());
        JsonObject product = nodes("product", "eanCode", ean).get(0);
        assertTrue(title.equalsIgnoreCase(product.get("title").getAsString()));
        assertEquals("10", product.get("supermarketChainID").getAsString());
        assertNotNull(server.file(product.get("imageurl").getAsString()));
        JsonObject discount = nodes("discount", "title", title.toUpperCase() + " HALVE PRIJS").get(0);
        assertEquals("100", discount.get("supermarketID").getAsString());
        // The old price typed as "2,00" arrives with a dot and two decimals.
        assertEquals("2.00", discount.get("oldPrice").getAsString());
        return discount;
    }

    @Test
    public void queuedProductDiscountAndPushAreUploadedOnceTheServerAnswers() throws Exception {
        queueWhileOffline("8700000000049", "Vla");
        Robolectric.buildService(ServerSyncService2.class).create().startCommand(0, 1);
        JsonObject discount = assertUploaded("8700000000049", "Vla");
        // The discount's productId equals the nid of the new product node, which the discount can
        // only carry if the product was uploaded first.
        assertEquals(nodes("product", "eanCode", "8700000000049").get(0).get("nid").getAsString(), discount.get("productId").getAsString());
        assertEquals("601,602,604,", nodes("android_pushmessage", "supermarketID", "100").get(0).get("userIds").getAsString());
    }

    @Test
    public void storedPushWithItsUserListIsSent() throws Exception {
        startAndLogIn("supermarkt", "super123");
        HashMap<String, String> push = new HashMap<>();
        // The user list is sent as given, including its trailing comma.
        push.put("100", "601,604,");
        ShopClient.Companion.getAppdata().setUnsyncedPush(push);
        Robolectric.buildService(ServerSyncService2.class).create().startCommand(0, 1);
        waitFor("the push", () -> ShopClient.Companion.getAppdata().getUnsyncedPush().isEmpty());
        assertEquals("601,604,", nodes("android_pushmessage", "supermarketID", "100").get(0).get("userIds").getAsString());
        assertNull(ShopClient.Companion.getAppdata().getUnsyncedPush().get("100"));
    }

    @Test
    public void discountWhoseUploadFailsStaysQueuedUntilTheServerStoresIt() throws Exception {
        queueOnlyADiscount("8700000000063", "Kwark");
        // The server is down before the service starts, so the first check fails; after the
        // restart the discount must still be queued.
        server.stop();
        Robolectric.buildService(ServerSyncService2.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle(1000);
        restartServer(seed -> { });
        assertEquals(1, ShopClient.Companion.getAppdata().getUnsyncedDiscounts().size());

        // Thirty simulated seconds bring a later check, which stores the discount exactly once.
        advance(30);
        waitFor("the discount", () -> ShopClient.Companion.getAppdata().getUnsyncedDiscounts().isEmpty());
        assertEquals(1, nodes("discount", "title", "KWARK HALVE PRIJS").size());
    }

    @Test
    public void productQueuedWhileADiscountIsUploadedIsUploadedToo() throws Exception {
        queueWhileOffline("8700000000070", "Karnemelk");
        ApplicationData state = ShopClient.Companion.getAppdata();
        // The product is taken off the queue so the first check sends only the discount.
        ProductObject product = state.getUnsyncedProducts().remove(0);
        state.getUnsyncedPush().clear();
        Robolectric.buildService(ServerSyncService2.class).create().startCommand(0, 1);
        // Queued right after the first check has sent the discount, before its answer is read.
        new Handler(Looper.getMainLooper()).postDelayed(() -> state.getUnsyncedProducts().add(product), 3000);
        waitFor("the queues", () -> state.getUnsyncedProducts().isEmpty() && state.getUnsyncedDiscounts().isEmpty());
        // Exactly one product node shows the re-queued product was sent once.
        assertEquals(1, nodes("product", "eanCode", "8700000000070").size());
    }

    @Test
    public void productKnownToTheProductDataServiceIsStoredWithItsImage() throws Exception {
        queueWhileOffline("5000112000016", "Tomatensoep");
        Robolectric.buildService(ServerSyncService2.class).create().startCommand(0, 1);
        ApplicationData state = ShopClient.Companion.getAppdata();
        waitFor("the upload", () -> state.getUnsyncedProducts().isEmpty() && state.getUnsyncedDiscounts().isEmpty());
        String image = nodes("product", "eanCode", "5000112000016").get(0).get("imageurl").getAsString();
        // The stored image URL points at the 256x256 image from the product data service.
        assertTrue(image, image.endsWith("/images/256x256/tomatensoep.jpg"));
    }

    @Test
    public void chainThatBreaksOffOnTheProductLookupStartsAgainAtTheNextCheck() throws Exception {
        queueWhileOffline("8700000000087", "Pudding");
        // The product turns out to be one the server already has.
        ShopClient.Companion.getAppdata().getUnsyncedProducts().get(0).setEanCode("8710400000013");
        ShopClient.Companion.getAppdata().getUnsyncedPush().clear();
        Robolectric.buildService(ServerSyncService2.class).create().startCommand(0, 1);
        stopServerAfterAnswers(3, 1);
        // The lookup that fails on the stopped server may be answered already; settling reads it either way.
        settle(1000);

        restartServer(seed -> { });
        advance(30);
        waitFor("the discount", () -> ShopClient.Companion.getAppdata().getUnsyncedDiscounts().isEmpty());
        // The later check links the discount to the existing product, id 1001.
        assertEquals("1001", node("discount", "title", "PUDDING HALVE PRIJS").get("productId").getAsString());
    }

    @Test
    public void productStaysQueuedWithItsPhotoUntilTheServerStoresIt() throws Exception {
        queueWhileOffline("8700000000094", "Custard");
        ApplicationData state = ShopClient.Companion.getAppdata();
        state.getUnsyncedPush().clear();
        // The local photo path is kept, to check that failed uploads do not replace it.
        String photo = state.getUnsyncedProducts().get(0).getImageurl();
        Robolectric.buildService(ServerSyncService2.class).create().startCommand(0, 1);
        // The photo upload fails; the server is back for the step after it.
        stopServerAfterAnswers(3, 1);
        settle(1000);
        restartServer(seed -> { });
        settle(1000);
        assertEquals(photo, state.getUnsyncedProducts().get(0).getImageurl());
        // The photo is stored, the product is not.
        stopServerAfterAnswers(30, 2);
        settle(1000);
        restartServer(seed -> { });
        assertEquals(photo, state.getUnsyncedProducts().get(0).getImageurl());

        advance(30);
        assertUploaded("8700000000094", "Custard");
    }
}
