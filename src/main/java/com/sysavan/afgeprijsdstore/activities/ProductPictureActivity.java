/*
 * Captures a camera photo and turns it into a square 256 by 256 thumbnail for the app. onCreate
 * has setImageUri choose a file under DCIM and starts the camera with that file as its output.
 * When the camera returns OK, the recorded path goes to the CropImage activity. When cropping
 * returns OK, the bitmap in its extras is stored on the ShopClient application as the latest
 * product or user image, chosen by the provider extra, and the activity finishes. Analytics
 * tracking starts only when GDPRHelper allows it.
 */
package com.sysavan.afgeprijsdstore.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.sysavan.afgeprijsdstore.ShopClient;
import com.google.analytics.tracking.android.EasyTracker;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.util.Date;

import nl.sysavan.gdprcompliance.GDPRHelper;

public class ProductPictureActivity extends Activity {

    /**
     * Request code for the camera. onActivityResult compares it with CROP_PICTURE (2) to tell the
     * camera result from the cropper result.
     */
    public int TAKE_PICTURE = 1;
    private static final int REQUEST_CODE = 1;
    private static final int CROP_PICTURE = 2;
    private String FILE_NAME = "afgeprijsd_" + System.currentTimeMillis() + ".jpg";
    private Uri picUri;
    private ImageView imageview;
    private Bitmap bitmap;
    private int provider;
    public Uri imageUri;
    public String path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // Chooses where the cropped bitmap goes: 1 stores it as the latest product image and 2 as
        // the latest user image. getExtras() must not be null here, so the caller has to pass
        // extras.
        provider = b.getInt("provider");
        Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // setImageUri runs while the intent is built, before the camera starts, so path already
        // names the file the camera will write.
        camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
        startActivityForResult(camera_intent, TAKE_PICTURE);
    }


    @Override
    protected void onStart() {
        super.onStart();
        if(GDPRHelper.canUseAnalytics(this)) {
            EasyTracker.getInstance(this).activityStart(this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }


    /**
     * This has side effects: it records path and imageUri, and onActivityResult passes path to
     * the cropper. It must run before the camera intent starts.
     */
    public Uri setImageUri() {
// Store image in dcim
        File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/", "image" + new Date().getTime() + ".jpg");
        Uri imgUri = Uri.fromFile(file);
        this.path = file.getAbsolutePath();
        this.imageUri = imgUri;
        return imgUri;
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("TAG", "Toch wel activity result. Request Code " + requestCode + " Result code " + resultCode);
        if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
// Let's read picture data
            Log.e("Image received?", "Possible image received");
            Intent in = new Intent(ProductPictureActivity.this, CropImage.class);
            Bundle b = new Bundle();
            // The cropper reads the file the camera wrote to path. Aspect 1:1 with 256 by 256
            // output gives a square thumbnail. "return-data" asks for the bitmap back in the
            // result extras under "data".
            b.putString("image-path", path);
            b.putBoolean("scale", true);
            b.putInt("aspectX", 1);
            b.putInt("aspectY", 1);
            b.putInt("outputY", 256);
            b.putInt("outputX", 256);
            b.putBoolean("return-data", true);
            in.putExtras(b);
            startActivityForResult(in, CROP_PICTURE);

        } else if (requestCode == CROP_PICTURE
                && resultCode == Activity.RESULT_OK) {

            try {
// We need to recycle unused bitmaps

                if (bitmap != null) {
                    // A bitmap from an earlier crop result is recycled before the field is
                    // replaced.
                    bitmap.recycle();
                }
                Bundle extras = data.getExtras();

                // If the data intent or its extras are missing, the exception is only printed and
                // finish() is skipped, so the activity stays open.
                bitmap = extras.getParcelable("data");
                ShopClient app = (ShopClient) getApplication();
                // Any other provider value stores nothing, but the activity still finishes.
                if (provider == 1) {
                    app.setLatestProductImage(bitmap);
                } else if (provider == 2) {
                    app.setLatestUserImage(bitmap);
                }
                finish();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // A cancelled camera or cropper, or an unknown request code, closes the activity
            // without storing an image.
            Log.e("TAG", "Toch wel activity result. Request Code " + requestCode + " Result code " + resultCode);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
