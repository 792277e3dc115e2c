package com.sysavan.afgeprijsdstore.activities.supermarket;

import static org.junit.Assert.assertEquals;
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
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.LoadingActivity;
import com.sysavan.afgeprijsdstore.activities.LoginActivity;
import com.sysavan.afgeprijsdstore.models.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import barcodereader.ui.camera.CameraSource;

public class MainActivitySupermarketsTest extends ShopTestBase {

    /**
     * Starts the app as a person does (the loading screen fetches the configuration, then the login
     * screen) and logs in; returns the main screen's intent. The configuration cache is a process-wide
     * singleton, so it is cleared first, as a new process would have it.
     */
    public static Intent startAndLogIn(String user, String password) throws Exception {
        ReflectionHelpers.setStaticField(AppConfig.class, "appConfig", null);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitFor("the login screen", () -> shadowOf(loading).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        return logIn(user, password);
    }

    private static ActivityController<MainActivitySupermarkets> openMainScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent main = startAndLogIn("supermarkt", "super123");
        return Robolectric.buildActivity(MainActivitySupermarkets.class, main).setup();
    }

    /** The EAN of the next ProductAddActivity the screen started, or null when it started none. */
    private static String startedEan(MainActivitySupermarkets activity) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(ProductAddActivity.class.getName())) {
                return next.getStringExtra("ean");
            }
        }
        return null;
    }

    /** An NV21 preview frame showing the EAN-13 barcode (only the grey plane is read). */
    private static byte[] frameOf(String ean, Size size) throws Exception {
        int width = size.getWidth(), height = size.getHeight();
        BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (code.get(x, y) ? 16 : 235);
            }
        }
        return frame;
    }

    private static void show(CameraSource source, String ean) throws Exception {
        shadowOf(source.getCamera()).invokePreviewCallback(frameOf(ean, source.getPreviewSize()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedBarcodeOpensTheProductFormOncePerVisit() throws Exception {
        ActivityController<MainActivitySupermarkets> controller = openMainScreen();
        MainActivitySupermarkets activity = controller.get();
        CameraSource source = ReflectionHelpers.getField(activity, "mCameraSource");

        show(source, "8710400000013");
        assertEquals("8710400000013", startedEan(activity));

        // While the product screen opens, further sightings are ignored.
        show(source, "8710400000020");
        assertNull(startedEan(activity));

        // Back on the scanner, the next code opens the form again.
        controller.pause().resume();
        show(source, "8710400000020");
        assertEquals("8710400000020", startedEan(activity));
    }

    @Test
    public void torchButtonSwitchesTheFlashOnAndOff() throws Exception {
        MainActivitySupermarkets activity = openMainScreen().get();
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = ((CameraSource) ReflectionHelpers.getField(activity, "mCameraSource")).getCamera();
        // A camera with a torch, its flash off.
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        parameters.setFlashMode("off");
        camera.setParameters(parameters);
        View torch = activity.findViewById(R.id.use_flash_btn);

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
        assertNull(startedEan(activity));

        search.setText("8712345000011");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("8712345000011", startedEan(activity));
        assertEquals(View.GONE, search.getVisibility());
    }
}
