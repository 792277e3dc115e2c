/*
 * Takes a camera photo through MediaStore and turns it into a 256 by 256 bitmap for the app.
 * onCreate measures the screen width and, on a fresh start, inserts an empty MediaStore image
 * entry whose URI becomes the camera's output. That URI survives recreation through
 * onSaveInstanceState. When the camera returns OK, setImage resolves the URI to a file path,
 * decodes it through MediaUtils with the screen width as target, cuts a centred square, rotates it
 * by the EXIF orientation and scales it. It then stores the result on ShopClient as the product or
 * user image, chosen by the image_delegate extra, and finishes.
 */
package com.sysavan.afgeprijsdstore.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.utils.MediaUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TakePictureActivity extends Activity {
    /**
     * Only IMAGE_CAPTURE is passed to startActivityForResult in this class, so only that request
     * code leads to setImage.
     */
    private static int REQUEST_CROP_PICTURE = 2222;
    private static int REQUEST_PICTURE = 1111;
    private static int IMAGE_CAPTURE = 7777;


    private static final String TAG = TakePictureActivity.class.getSimpleName();

    long capture_time = 0;

    /**
     * The MediaStore entry the camera writes into. It is kept in the saved state so a recreated
     * activity can still read the photo.
     */
    Uri tempUri;

    /**
     * The intent extra key for the delegate. A value of 1 stores a product image and 2 a user
     * image, while the default 0 stores nothing.
     */
    public static final String KEY_IMAGE = "image_delegate";



    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);
        Display display = getWindowManager().getDefaultDisplay();
        // screenWidth is later used both as the decode target and as the base side of the square
        // crop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }
        else {
            screenWidth = display.getWidth();  // deprecated
        }
        delegate = getIntent().getIntExtra(KEY_IMAGE, 0);


        // When recreated with saved state, the camera is not started again. The saved URI is
        // decoded when the camera's result arrives in onActivityResult.
        if (savedInstanceState != null) {
            // After recreation the camera is not started again. The result for the earlier capture
            // still arrives in onActivityResult.
            tempUri = Uri.parse(savedInstanceState.getString("uri"));

        } else {
            dispatchTakePictureIntent(IMAGE_CAPTURE);
        }


    }

    int delegate = 0;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempUri != null)
            outState.putString("uri", tempUri.toString());
        Log.i(TAG, "Saving instance state");
    }

    private void setImage() {
        // getRealPathFromURI also sets path, which getRotation reads, so this call has to come
        // before the rotation is read.
        Bitmap bitmap_decoded = MediaUtils.decodeSampledBitmapFromFile(getRealPathFromURI(tempUri), screenWidth, screenWidth);
        // Now we have to crop it!

        picture_width = screenWidth;
        int y_begin = 0;
        int x_begin = 0;
        // Example with screenWidth 1080 and a 1200x1600 decode: y_begin = 260 and x_begin = 60. In
        // portrait the side grows to 1080 + 120 = 1200 and x_begin becomes 0. The crop is
        // 1200x1200 from y 260, which ends at 1460, inside 1600.
        if (bitmap_decoded.getHeight() > screenWidth)
            y_begin = (bitmap_decoded.getHeight() - screenWidth) / 2;
        if (bitmap_decoded.getWidth() > screenWidth)
            x_begin = (bitmap_decoded.getWidth() - screenWidth) / 2;
        if (bitmap_decoded.getHeight() > bitmap_decoded.getWidth()) {
            picture_width = picture_width + (x_begin * 2);
            x_begin = 0;
        } else {
            picture_width = picture_width + (y_begin * 2);
            y_begin = 0;
        }

        // While the square would fall outside the decoded bitmap, the file is decoded again at
        // half the screen width target, and the side and offsets are halved.
        while ((picture_width + y_begin) > bitmap_decoded.getHeight() || (picture_width + x_begin) > bitmap_decoded.getWidth()) {
            bitmap_decoded = MediaUtils.decodeSampledBitmapFromFile(getRealPathFromURI(tempUri), screenWidth / 2, screenWidth / 2);
            picture_width = picture_width / 2;
            y_begin = y_begin / 2;
            x_begin = x_begin / 2;
        }


        Matrix matrix = new Matrix();

        // The rotation is applied inside createBitmap, together with the crop.
        matrix.postRotate(getRotation());

        Bitmap bitmapCropped = Bitmap.createBitmap(bitmap_decoded, x_begin, y_begin, picture_width, picture_width, matrix, true);


        // The square is scaled to 256 by 256 without filtering, whatever its side was.
        Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmapCropped, 256, 256, false);

        ShopClient app = (ShopClient) getApplication();
        // Any other delegate value drops the result, but the activity still finishes.
        if (delegate == 1) {
            app.setLatestProductImage(bitmapScaled);
        } else if (delegate == 2) {
            app.setLatestUserImage(bitmapScaled);
        }

        // Only the intermediate bitmaps are recycled. bitmapScaled is kept because it was handed
        // to the application.
        bitmap_decoded.recycle();
        bitmapCropped.recycle();

        finish();
    }


    private int screenWidth = 0;
    private int picture_width = 0;

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "ON ACTIVITYRESULT " + path);

        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK) {


        }
        else if (requestCode == IMAGE_CAPTURE && resultCode == RESULT_OK) {
            setImage();
            Log.i(TAG, "Delivered result. " + path);

        } else if (requestCode == REQUEST_CROP_PICTURE && resultCode == RESULT_OK) {

        } else {
            // A cancelled capture or any other request code closes the activity without an image.
            finish();
        }
    }


    /**
     * Set by getRealPathFromURI and then read by getRotation.
     */
    String path;


    private int getRotation() {

        int rotate = 0;
        try {
            // If the file is missing or unreadable, the exception is printed and the rotation
            // stays 0.
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the 90, 180 and 270 degree tags map to a rotation. Flips and the normal tag
            // give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Log.i("TAG ORIENTATION", "Exif orientation: " + orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotate;
    }


    private void dispatchTakePictureIntent(int actionCode) {

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "ThePoster.jpg");
        values.put(MediaStore.Images.Media.DESCRIPTION, "ThePole");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserts an empty image row in external storage and returns its content URI, which the
        // camera fills through EXTRA_OUTPUT.
        tempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent takePictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent
                .putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

        startActivityForResult(takePictureIntent, IMAGE_CAPTURE);
    }


    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // The DATA column holds the file path behind the content URI. With an empty cursor the
        // method returns "" and leaves path unchanged.
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (cursor.moveToFirst()) {
            path = cursor.getString(column_index);
            return path;
        } else
            return "";
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
