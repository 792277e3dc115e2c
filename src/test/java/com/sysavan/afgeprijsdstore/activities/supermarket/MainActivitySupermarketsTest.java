/*
 * Robolectric tests for the supermarket main screen. They cover scanning a barcode through the
 * camera, the torch button, searching by a typed EAN, and staying open when the server refuses the
 * user. openMainScreen grants the camera permission before logging in and building the screen.
 * show draws a real EAN-13 with ZXing at the camera's preview size and hands it to the shadow
 * camera as a preview frame. startedEan then reads the "ean" extra of the next ProductAddActivity
 * that was started, or gives null when none was.
 */
package com.sysavan.afgeprijsdstore.activities.supermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.EAN13Writer;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import barcodereader.ui.camera.CameraSource;

public class MainActivitySupermarketsTest extends ShopTestBase {

    private static ActivityController<MainActivitySupermarkets> openMainScreen() throws Exception {
        // The permission is granted before the screen is built, because setup() runs the screen's
        // whole start-up at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent main = startAndLogIn("supermarkt", "super123");
        return Robolectric.buildActivity(MainActivitySupermarkets.class, main).setup();
    }

    /** The EAN of the next ProductAddActivity started, or null when none was. */
    private static String startedEan() {
        Intent next = started(ProductAddActivity.class);
        return next == null ? null : next.getStringExtra("ean");
    }

    /** Shows the EAN-13 barcode, filling the preview, to the camera. */
    private static void show(CameraSource source, String ean) throws Exception {
        Size size = source.getPreviewSize();
        // The barcode is encoded at the full preview width and height, so the code fills the
        // frame. frame() turns the bit matrix into the callback's input.
        shadowOf(source.getCamera()).invokePreviewCallback(frame(new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, size.getWidth(), size.getHeight()), size));
        // The main looper is run until idle, so that any work posted after the frame completes
        // before the test looks for a started screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedBarcodeOpensTheProductFormOncePerVisit() throws Exception {
        ActivityController<MainActivitySupermarkets> controller = openMainScreen();
        MainActivitySupermarkets activity = controller.get();
        // mCameraSource is private, so it is read by reflection. The same source is used for every
        // frame in this test.
        CameraSource source = ReflectionHelpers.getField(activity, "mCameraSource");

        show(source, "8710400000013");
        assertEquals("8710400000013", startedEan());

        // While the product screen opens, further sightings are ignored.
        show(source, "8710400000020");
        // A second code shown before leaving the screen starts nothing.
        assertNull(startedEan());

        // Back on the scanner, the next code opens the form again.
        controller.pause().resume();
        show(source, "8710400000020");
        assertEquals("8710400000020", startedEan());
    }

    @Test
    public void torchButtonSwitchesTheFlashOnAndOff() throws Exception {
        MainActivitySupermarkets activity = openMainScreen().get();
        // Pending main-looper work is run first, so the camera is read only after the screen has
        // finished starting.
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = ((CameraSource) ReflectionHelpers.getField(activity, "mCameraSource")).getCamera();
        // A camera with a torch that reports no flash mode until one is set.
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        // With "flash-mode" removed, getFlashMode() returns null until the button sets a mode.
        parameters.remove("flash-mode");
        camera.setParameters(parameters);
        View torch = activity.findViewById(R.id.use_flash_btn);

        // The first click turns the torch on and the second turns it back off.
        torch.performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());
        torch.performClick();
        assertEquals("off", camera.getParameters().getFlashMode());
    }

    @Test
    public void typedEanOpensTheProductForm() throws Exception {
        MainActivitySupermarkets activity = openMainScreen().get();
        activity.findViewById(R.id.activity_home_search_btn).performClick();
        EditText search = activity.findViewById(R.id.et_search_ean);
        assertEquals(View.VISIBLE, search.getVisibility());

        // Searching with an empty field does nothing.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty search starts no product form.
        assertNull(startedEan());

        search.setText("8712345000011");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("8712345000011", startedEan());
        // The search field is hidden again once a search has run.
        assertEquals(View.GONE, search.getVisibility());
    }

    @Test
    public void refusedAnnouncementsLeaveTheScreenUp() throws Exception {
        Intent main = startAndLogIn("supermarkt", "super123");
        // The password was changed on another device: the server refuses the announcements.
        passwordsChanged();
        MainActivitySupermarkets activity = Robolectric.buildActivity(MainActivitySupermarkets.class, main).setup().get();
        // The screen is given two seconds for its refused requests before the test checks that it
        // did not finish.
        settle(2000);
        assertFalse(activity.isFinishing());
        // The server is restarted with the seed left unchanged, which undoes the changed password
        // for the tests that follow.
        restartServer(seed -> { });
    }
}
