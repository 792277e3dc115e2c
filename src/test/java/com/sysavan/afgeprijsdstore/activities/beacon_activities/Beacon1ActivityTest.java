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
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.activities.supermarket.DiscountScreensTestBase;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;
import com.sysavan.afgeprijsdstore.activities.supermarket.ProductAddActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import barcodereader.ui.camera.CameraSource;

public class Beacon1ActivityTest extends DiscountScreensTestBase {

    @Test
    public void theSideMenuOpensItAndATypedOrScannedEanOpensTheProductInBeaconMode() throws Exception {
        Intent main = logIn("supermarkt", "super123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivitySupermarkets home = Robolectric.buildActivity(MainActivitySupermarkets.class, main).setup().get();
        View item = home.findViewById(R.id.menu_beacon);
        assertEquals("the store has beacons", View.VISIBLE, item.getVisibility());
        item.performClick();
        Beacon1Activity beacon = startNext(home, Beacon1Activity.class);
        assertEquals("Beaconactie", ((TextView) beacon.findViewById(R.id.screen_header_title)).getText().toString());

        EditText ean = beacon.findViewById(R.id.beacon_ean_input);
        while (shadowOf(beacon).getNextStartedActivity() != null) {
            // screens started before this one (such as the consent screen)
        }
        ean.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull("nothing typed: nothing opens", shadowOf(beacon).getNextStartedActivity());
        ean.setText("8710400000020");
        ean.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertBeaconProduct("8710400000020", nextIntent(beacon, ProductAddActivity.class));
        assertEquals("", ean.getText().toString());

        CameraSource source = ReflectionHelpers.getField(beacon, "mCameraSource");
        Camera camera = source.getCamera();
        shadowOf(camera).invokePreviewCallback(frame("8710400000013", source.getPreviewSize()));
        assertBeaconProduct("8710400000013", nextIntent(beacon, ProductAddActivity.class));
    }

    @Test
    public void theBeaconItemIsHiddenForAStoreWithoutBeacons() throws Exception {
        MainActivitySupermarkets home = Robolectric.buildActivity(MainActivitySupermarkets.class,
                logIn("accountmanager", "manager123")).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.menu_beacon).getVisibility());
    }

    private static void assertBeaconProduct(String ean, Intent intent) {
        assertEquals(ean, intent.getStringExtra("ean"));
        assertTrue(intent.getBooleanExtra("from_beacon", false));
    }

    /** A preview frame (NV21, only the brightness plane read) showing the EAN-13 code in the middle. */
    private static byte[] frame(String ean, Size size) throws Exception {
        int width = size.getWidth(), height = size.getHeight();
        BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, width * 3 / 4, height / 3);
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - left, cy = y - top;
                boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                nv21[y * width + x] = (byte) (black ? 16 : 235);
            }
        }
        return nv21;
    }
}
