/*
 * Drives the camera preview screen with made-up frames and checks where each kind of photo ends
 * up: the result intent, the application's latest-image slots and ProductAddActivity's static shot
 * counters. Robolectric's surface and camera shadows supply the preview surface and the frame
 * buffers, and a shadow YuvImage encodes frames to JPEG. Each test opens the screen with a
 * delegate number in the intent, feeds two frames through shoot, presses the shutter and waits for
 * the screen to finish. clearSlots resets the shared slots and counters first.
 */
package com.sysavan.afgeprijsdstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.supermarket.ProductAddActivity;
import com.sysavan.afgeprijsdstore.tools_camera.Preview;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Native graphics mode gives real Bitmap pixels for the checks on the result image, and the
 * YuvImage shadow is registered for every test in this class.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraPreviewActivityTest.ShadowYuvImage.class)
public class CameraPreviewActivityTest extends ShopTestBase {

    /**
     * The device's JPEG encoder for camera frames, which Robolectric lacks (YuvImage's native code
     * is absent in both graphics modes): the NV21 rectangle converted to RGB and written by javax.imageio.
     */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        /**
         * Robolectric injects the YuvImage being shadowed here, so its width, height and NV21
         * bytes can be read.
         */
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int width = image.getWidth();
            // frame is the size of the luma plane; in NV21 the interleaved V and U bytes start
            // right after it.
            int frame = width * image.getHeight();
            byte[] nv21 = image.getYuvData();
            BufferedImage out = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    int px = rect.left + x;
                    int py = rect.top + y;
                    int luma = nv21[py * width + px] & 0xff;
                    // Each 2 by 2 block of pixels shares one V,U pair: chroma row py/2 is width
                    // bytes long and px & ~1 rounds x down to even. For width 640, pixel (5, 3)
                    // reads V at frame + 640 + 4 and U one byte later.
                    int chroma = frame + (py / 2) * width + (px & ~1);
                    int v = (nv21[chroma] & 0xff) - 128;
                    int u = (nv21[chroma + 1] & 0xff) - 128;
                    // JFIF YCbCr to RGB with full-range luma; a chroma byte of 128 gives u = v =
                    // 0, so r = g = b = luma.
                    int r = clamp(luma + 1.402 * v);
                    int g = clamp(luma - 0.344 * u - 0.714 * v);
                    int b = clamp(luma + 1.772 * u);
                    out.setRGB(x, y, (r << 16) | (g << 8) | b);
                }
            }
            try {
                // ImageIO.write returns false when it finds no JPEG writer, and an IOException is
                // likewise reported as a failed compression.
                return ImageIO.write(out, "jpeg", stream);
            } catch (IOException e) {
                return false;
            }
        }

        private static int clamp(double value) {
            // Limits to 0..255 before truncating, so 300.4 becomes 255 and -3.2 becomes 0.
            return (int) Math.max(0, Math.min(255, value));
        }
    }

    private ShopClient app;

    /**
     * The latest images live on the application object and the shot counters are static, and
     * ShopTestBase resets neither, so each test starts with empty slots and zero counts.
     */
    @Before
    public void clearSlots() {
        app = (ShopClient) RuntimeEnvironment.getApplication();
        app.setLatestProductImage(null);
        app.setLatestUserImage(null);
        app.setLatestUserLocImage(null);
        ProductAddActivity.photo_shot = 0;
        ProductAddActivity.user_photo_shot = 0;
    }

    @Test
    public void productPhotoIsTheFrameTurnedAQuarterAt256() throws Exception {
        // Delegate 1 is the product photo, as the header title shows.
        CameraPreviewActivity camera = open(1);
        assertEquals(camera.getString(R.string.product_photo_title), text(camera, R.id.screen_header_title));
        shoot(camera);

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Bitmap image = shadowOf(camera).getResultIntent().getParcelableExtra("image");
        // The sensor's upper half was white: turned a quarter clockwise it is the right half.
        TakePictureActivityTest.assertPicture(image, 36);
        // The result intent carries the same Bitmap object the screen put in the product slot, and
        // only the product counter went up.
        assertSame(image, app.getLatestProductImage());
        assertEquals(1, ProductAddActivity.photo_shot);
        assertNull(app.getLatestUserImage());
    }

    @Test
    public void userDepartmentAndMenuPhotosGoWhereTheirCallersReadThem() throws Exception {
        CameraPreviewActivity user = open(2);
        assertEquals(user.getString(R.string.user_photo_title), text(user, R.id.screen_header_title));
        shoot(user);
        // A user photo fills the user slot at 256 wide but raises neither counter.
        assertEquals(256, app.getLatestUserImage().getWidth());
        assertNull(app.getLatestProductImage());
        assertEquals(0, ProductAddActivity.photo_shot + ProductAddActivity.user_photo_shot);

        // Delegate 3 stores into the location slot and counts as a user photo.
        CameraPreviewActivity department = open(3);
        assertEquals(department.getString(R.string.beacon_screen_title), text(department, R.id.screen_header_title));
        shoot(department);
        assertEquals(256, app.getLatestUserLocImage().getHeight());
        assertEquals(1, ProductAddActivity.user_photo_shot);
        assertNull(app.getLatestProductImage());

        // Delegate 11 is the menu photo: it goes both into the result intent and into the product
        // slot, 256 wide.
        CameraPreviewActivity menu = open(11);
        assertEquals(menu.getString(R.string.header_menu_picture), text(menu, R.id.screen_header_title));
        shoot(menu);
        Bitmap image = shadowOf(menu).getResultIntent().getParcelableExtra("image");
        assertSame(image, app.getLatestProductImage());
        assertEquals(256, image.getWidth());
    }

    @Test
    public void backLeavesWithoutAPicture() throws Exception {
        CameraPreviewActivity camera = open(1);
        // Back is pressed before any frame arrives or any shot is taken.
        camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertNull(app.getLatestProductImage());
        assertEquals(0, ProductAddActivity.photo_shot);
    }

    /** Starts the screen as the callers do and lets the window system create the preview's surface. */
    private static CameraPreviewActivity open(int delegate) {
        // The delegate number goes in the KEY_IMAGE extra, which decides the title and where the
        // picture is stored.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraPreviewActivity.class)
                .putExtra(CameraPreviewActivity.KEY_IMAGE, delegate);
        CameraPreviewActivity activity = Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup().get();
        Preview preview = activity.findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        // Each surface callback registered on Robolectric's fake holder is told of the surface
        // directly, iterating over a copy so that a callback which adds or removes callbacks does
        // not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Then comes the size change a window reports after creating a surface, using the preview
        // view's own size.
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, preview.getWidth(), preview.getHeight());
        return activity;
    }

    /** The camera streams two frames (upper half white) into the queued buffers; then the button is pressed. */
    private static void shoot(CameraPreviewActivity activity) throws InterruptedException {
        // The Preview's private camera, read by reflection, is the shadowed camera whose queued
        // buffers and preview callback the test drives.
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.preview), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int frame = 0; frame < 2; frame++) {
            // Frame n is written into the n-th buffer the app added, so at least two buffers must
            // have been queued by now.
            List<byte[]> queued = shadowOf(camera).getAddedCallbackBuffers();
            byte[] buffer = queued.get(frame);
            // The fill order matters: everything starts at 128, neutral chroma, then the first
            // half of the luma plane's rows gets 235 and the second half 16. For a 640 by 480
            // preview, bytes 0 to 153599 are white, 153600 to 307199 black, and the rest stays
            // 128.
            Arrays.fill(buffer, (byte) 128);
            Arrays.fill(buffer, 0, size.width * size.height / 2, (byte) 235);
            Arrays.fill(buffer, size.width * size.height / 2, size.width * size.height, (byte) 16);
            shadowOf(camera).invokePreviewCallback(buffer);
        }
        activity.findViewById(R.id.btn_take_picture).performClick();
        // The screen finishing marks the end of the shot, so the wait runs the main looper until
        // then.
        waitFor("the picture", activity::isFinishing);
    }
}
