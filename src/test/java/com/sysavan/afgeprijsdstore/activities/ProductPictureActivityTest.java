/*
 * Drives the product picture screen through its two outside steps, the camera app and the crop
 * screen, and checks which image lands in the application. takePicture plays the camera by writing
 * a photo of the given size to the file the screen asked for, then hands back the result. If the
 * screen then starts the crop screen, takePicture runs it and feeds its result back too. Native
 * graphics mode makes real bitmaps get decoded and cropped.
 */
package com.sysavan.afgeprijsdstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.ShopTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import eu.janmuller.android.simplecropimage.CropImage;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductPictureActivityTest extends ShopTestBase {

    @Test
    public void productAndUserPicturesAreCroppedSquaresAt256() throws Exception {
        ShopClient app = (ShopClient) RuntimeEnvironment.getApplication();

        // A 640 by 480 photo with provider 1 finishes the screen and fills only the product image;
        // provider 2 below fills the user image.
        assertTrue(takePicture(1, 640, 480, Activity.RESULT_OK).isFinishing());
        TakePictureActivityTest.assertPicture(app.getLatestProductImage(), 40);
        assertNull(app.getLatestUserImage());

        takePicture(2, 480, 640, Activity.RESULT_OK);
        TakePictureActivityTest.assertPicture(app.getLatestUserImage(), 60);
    }

    @Test
    public void cancelledCameraLeavesWithoutAPicture() throws Exception {
        ProductPictureActivity screen = takePicture(1, 640, 480, Activity.RESULT_CANCELED);
        assertTrue(screen.isFinishing());
        assertNull(((ShopClient) RuntimeEnvironment.getApplication()).getLatestProductImage());
    }

    /** Starts the screen with its extra; the camera app writes its photo where asked, then the crop screen runs. */
    private static ProductPictureActivity takePicture(int provider, int width, int height, int result) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductPictureActivity.class).putExtra("provider", provider);
        ProductPictureActivity screen = Robolectric.buildActivity(ProductPictureActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // On a cancel no file is written, as from a camera that took nothing.
        if (result == Activity.RESULT_OK) {
            TakePictureActivityTest.writePhoto(new File(output.getPath()), width, height);
        }
        shadowOf(screen).receiveResult(camera.intent, result, null);

        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        // A cancelled camera starts no crop screen, so crop is null and this step is skipped.
        if (crop != null) {
            assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
            CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
            // The crop screen's own result code and intent are passed back, as Android does when
            // it finishes.
            shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        }
        return screen;
    }
}
