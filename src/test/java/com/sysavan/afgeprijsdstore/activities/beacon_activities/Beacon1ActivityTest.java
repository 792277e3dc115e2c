/*
 * Checks the beacon screen of a supermarket account. The side-menu item is shown only for a store
 * with beacons. An EAN typed into the input, or read from the camera preview, opens
 * ProductAddActivity with that EAN and from_beacon set. The scan path reaches into the screen's
 * private CameraSource for its Robolectric camera and feeds it a rendered EAN-13 as one preview
 * frame.
 */
package com.sysavan.afgeprijsdstore.activities.beacon_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Size;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.EAN13Writer;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.activities.supermarket.DiscountScreensTestBase;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;
import com.sysavan.afgeprijsdstore.activities.supermarket.ProductAddActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import barcodereader.ui.camera.CameraSource;

public class Beacon1ActivityTest extends DiscountScreensTestBase {

    @Test
    public void theSideMenuOpensItAndATypedOrScannedEanOpensTheProductInBeaconMode() throws Exception {
        Intent main = logIn("supermarkt", "super123");
        // Camera permission is granted before the home screen opens, so the beacon screen can
        // start its camera source.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivitySupermarkets home = Robolectric.buildActivity(MainActivitySupermarkets.class, main).setup().get();
        View item = home.findViewById(R.id.menu_beacon);
        assertEquals("the store has beacons", View.VISIBLE, item.getVisibility());
        item.performClick();
        Beacon1Activity beacon = startNext(Beacon1Activity.class);
        assertEquals("Beaconactie", text(beacon, R.id.screen_header_title));

        EditText ean = beacon.findViewById(R.id.beacon_ean_input);
        drainStarted();   // screens started before this one (such as the consent screen)
        // Pressing Done on an empty field starts nothing; only a non-empty EAN opens the product
        // screen.
        ean.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull("nothing typed: nothing opens", shadowOf(beacon).getNextStartedActivity());
        ean.setText("8710400000020");
        ean.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertBeaconProduct("8710400000020", nextIntent(ProductAddActivity.class));
        // After the product opens, the input is cleared for the next code.
        assertEquals("", ean.getText().toString());

        // The field is read by name through reflection, so renaming mCameraSource in
        // Beacon1Activity breaks this test.
        CameraSource source = ReflectionHelpers.getField(beacon, "mCameraSource");
        Camera camera = source.getCamera();
        Size size = source.getPreviewSize();
        // The barcode is sized from the preview, at three quarters of its width and a third of its
        // height; a 640x480 preview would get a 480x160 code that fits inside the frame.
        shadowOf(camera).invokePreviewCallback(frame(new EAN13Writer().encode("8710400000013", BarcodeFormat.EAN_13,
                size.getWidth() * 3 / 4, size.getHeight() / 3), size));
        assertBeaconProduct("8710400000013", nextIntent(ProductAddActivity.class));
    }

    @Test
    public void theBeaconItemIsHiddenForAStoreWithoutBeacons() throws Exception {
        MainActivitySupermarkets home = Robolectric.buildActivity(MainActivitySupermarkets.class,
                logIn("accountmanager", "manager123")).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.menu_beacon).getVisibility());
    }

    private static void assertBeaconProduct(String ean, Intent intent) {
        assertEquals(ean, intent.getStringExtra("ean"));
        // from_beacon defaults to false here, so a missing extra fails the check.
        assertTrue(intent.getBooleanExtra("from_beacon", false));
    }
}
