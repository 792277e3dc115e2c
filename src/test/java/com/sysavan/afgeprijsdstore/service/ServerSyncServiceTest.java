/*
 * Checks that the sync service, started directly with Robolectric, sends queued products,
 * discounts and pushes to a local test server. It also checks that a queued discount or product
 * stays in the shared ApplicationData queues while its upload fails or gets no answer, and ends up
 * on the server once the server is back. Main-looper time is moved on by hand with
 * shadowOf(...).idleFor and the ServerSyncService2Test helpers, so each retry comes at a chosen
 * moment.
 */
package com.sysavan.afgeprijsdstore.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.models.ApplicationData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import standin.StandInServer;

public class ServerSyncServiceTest extends ShopTestBase {

    @Test
    public void queuedProductDiscountAndPushAreUploadedOnceTheServerAnswers() throws Exception {
        ServerSyncService2Test.queueWhileOffline("8700000000056", "Yoghurt");
        Robolectric.buildService(ServerSyncService.class).create().startCommand(0, 1);
        ServerSyncService2Test.assertUploaded("8700000000056", "Yoghurt");
    }

    @Test
    public void discountStaysQueuedWhenItsUploadFailsOrGetsNoAnswer() throws Exception {
        ServerSyncService2Test.queueOnlyADiscount("8700000000100", "Griesmeel");
        ApplicationData state = ShopClient.Companion.getAppdata();
        server.stop();
        Robolectric.buildService(ServerSyncService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle(1000);
        // The next check's upload gets no answer and is given up after 3.5 s.
        try (ServerSocket silent = new ServerSocket(StandInServer.MAIN_PORT, 50, InetAddress.getByName("127.0.0.1"))) {
            assertEquals(1, state.getUnsyncedDiscounts().size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34));
        } finally {
            // The given-up request ends (its connection closed) before the server is back.
            letWorkEnd();
            restartServer(seed -> { });
        }
        ServerSyncService2Test.advance(30);
        waitFor("the discount", () -> state.getUnsyncedDiscounts().isEmpty());
        // Exactly one node with this title: neither the failed try nor the unanswered one may
        // leave a second copy of the discount on the server.
        assertEquals(1, nodes("discount", "title", "GRIESMEEL HALVE PRIJS").size());
    }

    @Test
    public void productStaysQueuedWithItsPhotoUntilTheServerStoresIt() throws Exception {
        ServerSyncService2Test.queueWhileOffline("8700000000117", "Vanillevla");
        ApplicationData state = ShopClient.Companion.getAppdata();
        // With the other two queues emptied, only the product's uploads are left for the service
        // to make.
        state.getUnsyncedDiscounts().clear();
        state.getUnsyncedPush().clear();
        String photo = state.getUnsyncedProducts().get(0).getImageurl();
        Robolectric.buildService(ServerSyncService.class).create().startCommand(0, 1);
        // The photo upload fails; the server is back for the step after it.
        ServerSyncService2Test.stopServerAfterAnswers(3, 1);
        settle(1000);
        restartServer(seed -> { });
        settle(1000);
        // The queued product keeps its original image reference after its photo upload has failed.
        assertEquals(photo, state.getUnsyncedProducts().get(0).getImageurl());
        // The photo is stored, the product is not.
        ServerSyncService2Test.stopServerAfterAnswers(30, 2);
        settle(1000);
        restartServer(seed -> { });
        // With the photo stored but the product not, the queued product still holds its original
        // image reference.
        assertEquals(photo, state.getUnsyncedProducts().get(0).getImageurl());

        ServerSyncService2Test.advance(30);
        waitFor("the product", () -> state.getUnsyncedProducts().isEmpty());
        // The stored product's imageurl must name a file the server actually holds.
        assertNotNull(server.file(nodes("product", "eanCode", "8700000000117").get(0).get("imageurl").getAsString()));
    }
}
