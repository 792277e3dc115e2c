package com.sysavan.afgeprijsdstore.service;

import com.sysavan.afgeprijsdstore.ShopTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServerSyncServiceTest extends ShopTestBase {

    @Test
    public void queuedProductDiscountAndPushAreUploadedOnceTheServerAnswers() throws Exception {
        ServerSyncService2Test.queueWhileOffline("8700000000056", "Yoghurt");
        Robolectric.buildService(ServerSyncService.class).create().startCommand(0, 1);
        ServerSyncService2Test.assertUploaded("8700000000056", "Yoghurt");
    }
}
