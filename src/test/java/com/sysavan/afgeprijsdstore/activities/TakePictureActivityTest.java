/*
 * Drives TakePictureActivity through a camera round trip and checks the bitmap it leaves on the
 * ShopClient application. The screen is started with KEY_IMAGE and must launch
 * ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT row. The test resolves that row through MediaProvider
 * to a file path, writes a half-dark, half-light JPEG there, and then delivers the camera result.
 * KEY_IMAGE 1 yields the latest product image and 2 the latest user image. mediaStore must run
 * before each test so that the screen's media store inserts and queries reach the in-memory
 * provider.
 */
package com.sysavan.afgeprijsdstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.ShopTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class TakePictureActivityTest extends ShopTestBase {

    private ShopClient app;

    /** The device's media store: each new image row gets a file path under the pictures folder. */
    public static class MediaProvider extends ContentProvider {
        /**
         * A row's id is its insert position plus one. A new provider, and so an empty list, is
         * registered before each test.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The name uses the count before adding, so the first row is IMG_0.jpg with id 1 and
            // the second is IMG_1.jpg with id 2.
            paths.add(new File(getContext().getExternalFilesDir("DCIM"), "IMG_" + paths.size() + ".jpg").getPath());
            // Ids start at 1, so the new id equals the new size of the list.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Maps the id back to a list index, so id 1 reads the first path. An id that was never
            // inserted throws IndexOutOfBoundsException from List.get.
            cursor.addRow(new Object[]{paths.get((int) ContentUris.parseId(uri) - 1)});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void mediaStore() {
        // Registers the provider under MediaStore.AUTHORITY so the screen's content resolver calls
        // for media URIs reach it.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        app = (ShopClient) RuntimeEnvironment.getApplication();
    }

    @Test
    public void productAndUserPicturesAreCentredSquaresAt256() throws Exception {
        // Left half of the photo dark, right half light: the centred square of a landscape photo is a third dark.
        takePicture(1, 640, 480, Activity.RESULT_OK);
        // The 640x480 photo has its dark-light edge at x 320. In its centred square, x 80 to 559,
        // that edge lands at (320 - 80) * 256 / 480 = 128 after scaling, so x 40 is dark and x 200
        // is light.
        assertPicture(app.getLatestProductImage(), 40);
        // KEY_IMAGE 1 fills only the product image, so the user image is still unset.
        assertNull(app.getLatestUserImage());

        takePicture(2, 480, 640, Activity.RESULT_OK);
        // In the 480x640 portrait photo the square spans the full width, so the edge at x 240
        // scales to 128 and x 60 is dark.
        assertPicture(app.getLatestUserImage(), 60);
    }

    @Test
    public void cancelledCameraLeavesWithoutAPicture() throws Exception {
        TakePictureActivity screen = takePicture(1, 640, 480, Activity.RESULT_CANCELED);
        // With RESULT_CANCELED no photo is written, and the screen must finish without storing
        // anything.
        assertTrue(screen.isFinishing());
        assertNull(app.getLatestProductImage());
    }

    @Test
    public void screenTurnedWhileTheCameraIsOpenWaitsForThePicture() throws Exception {
        Intent intent = new Intent(app, TakePictureActivity.class).putExtra(TakePictureActivity.KEY_IMAGE, 2);
        ActivityController<TakePictureActivity> controller = Robolectric.buildActivity(TakePictureActivity.class, intent).setup();
        // The camera Intent is taken from the first instance, before the recreate, because the
        // result is later delivered against it.
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // recreate destroys and rebuilds the screen, as a rotation does; the new instance must
        // keep waiting instead of finishing.
        TakePictureActivity turned = controller.recreate().get();
        assertFalse(turned.isFinishing());
        try (Cursor row = turned.getContentResolver().query(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            writePhoto(new File(row.getString(0)), 480, 640);
        }
        // The result reaches only the recreated instance, so the picture appears only if that
        // instance still resolves the photo written to the first output row.
        shadowOf(turned).receiveResult(camera, Activity.RESULT_OK, null);
        assertPicture(app.getLatestUserImage(), 60);
    }

    /** Starts the screen with its extra; the camera app writes its photo to the media store row it is given. */
    private static TakePictureActivity takePicture(int delegate, int width, int height, int result) throws IOException {
        // The parameter named delegate is sent as KEY_IMAGE; the tests pass 1 for the product
        // picture and 2 for the user picture.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakePictureActivity.class)
                .putExtra(TakePictureActivity.KEY_IMAGE, delegate);
        TakePictureActivity screen = Robolectric.buildActivity(TakePictureActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only an accepted capture leaves a file at the output row.
        if (result == Activity.RESULT_OK) {
            try (Cursor row = screen.getContentResolver().query(output, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                row.moveToFirst();
                writePhoto(new File(row.getString(0)), width, height);
            }
        }
        // No data Intent is returned, so the screen has to read the photo from the output row it
        // created.
        shadowOf(screen).receiveResult(camera.intent, result, null);
        return screen;
    }

    /** A 256x256 picture, dark at x (mid-height) and light at 200. */
    static void assertPicture(Bitmap picture, int x) {
        assertEquals(256, picture.getWidth());
        assertEquals(256, picture.getHeight());
        // The photo uses red values 16 and 240; the thresholds 50 and 200 leave room for JPEG blur
        // and scaling near the edge.
        assertTrue(Color.red(picture.getPixel(x, 128)) < 50);
        assertTrue(Color.red(picture.getPixel(200, 128)) > 200);
    }

    /** A camera photo: JPEG, left half dark, right half light. */
    static void writePhoto(File file, int width, int height) throws IOException {
        BufferedImage photo = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                photo.setRGB(x, y, x < width / 2 ? 0x101010 : 0xF0F0F0);
            }
        }
        // The parent folder may not exist yet, so it is created first. ImageIO.write returns false
        // when no JPEG writer accepts the image, and that fails the test here.
        file.getParentFile().mkdirs();
        assertTrue(ImageIO.write(photo, "jpeg", file));
    }
}
