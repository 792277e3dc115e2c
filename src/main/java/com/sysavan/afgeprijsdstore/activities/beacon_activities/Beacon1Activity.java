/*
 * Turns a scanned or typed product EAN into a launch of ProductAddActivity flagged as coming from
 * a beacon. Typed codes arrive through the editor-action listener and camera codes through
 * handleScan; both end in openProduct. The camera source is built only once the CAMERA permission
 * is held, started in onResume, stopped in onPause and released in onDestroy. handlingScan keeps
 * one visible code from launching the product screen repeatedly.
 */
package com.sysavan.afgeprijsdstore.activities.beacon_activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import barcodereader.BarcodeGraphic;
import barcodereader.BarcodeTrackerFactory;
import barcodereader.ui.camera.CameraSource;
import barcodereader.ui.camera.CameraSourcePreview;
import barcodereader.ui.camera.GraphicOverlay;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.activities.supermarket.ProductAddActivity;
import com.sysavan.afgeprijsdstore.utils.Utils;

import java.io.IOException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Beacon promotion mode: the EAN of the promoted product is scanned or typed, and
 * ProductAddActivity opens in beacon mode for it.
 */
public class Beacon1Activity extends SlidingFragmentActivity implements BarcodeScanInterface {

    private static final String TAG = Beacon1Activity.class.getSimpleName();
    /**
     * Request code matched in onRequestPermissionsResult; results for other codes are passed on to
     * the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    /**
     * Stays null without camera permission, when the detector is not operational, or after a
     * failed start, and startCameraSource then does nothing.
     */
    private CameraSource mCameraSource;
    private EditText etEan;

    /**
     * Set when a scan opens ProductAddActivity, cleared in onResume, so a code that stays in view
     * opens it once.
     */
    private boolean handlingScan = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon1);

        Utils.setUpSlidingMenu(this);

        ((TextView) findViewById(R.id.screen_header_title)).setText(getString(R.string.beacon_screen_title));

        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);

        etEan = (EditText) findViewById(R.id.beacon_ean_input);
        etEan.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the keyboard's Done action or a hardware Enter key-down, so the
                // key-up of the same Enter press falls through and returns false.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String ean = etEan.getText().toString().trim();
                    // Blank input is swallowed (the listener still returns true) without opening
                    // anything; otherwise the keyboard is hidden and the field cleared before the
                    // product screen opens.
                    if (!ean.equals("")) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etEan.getWindowToken(), 0);
                        etEan.setText("");
                        openProduct(ean);
                    }
                    return true;
                }
                return false;
            }
        });

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms scanning each time the screen comes back, e.g. after returning from
        // ProductAddActivity.
        handlingScan = false;
        startCameraSource();
    }

    @Override
    protected void onPause() {
        // Paired with the start in onResume, so the preview runs only while the screen is in the
        // foreground.
        if (mPreview != null) {
            mPreview.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop happens on every pause, release only once, when the activity goes away.
        if (mPreview != null) {
            mPreview.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty grantResults array, which Android delivers when the request is interrupted,
        // counts as a refusal.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // onResume follows the permission dialog and starts it
            createCameraSource();
        } else {
            // Typing the EAN still works without the camera
            Toast.makeText(this, "Geen toegang tot de camera, typ de EAN-code in", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void handleScan(Barcode barcode) {
        // The same code is reported again while it stays in view; only the first one counts
        if (!handlingScan) {
            handlingScan = true;
            openProduct(barcode.displayValue);
        }
    }

    /**
     * Shared end of both input paths; the EAN is passed as is, and from_beacon tells
     * ProductAddActivity which mode to use.
     */
    private void openProduct(String ean) {
        Log.d(TAG, "openProduct: beacon promotion for " + ean);
        Intent intent = new Intent(Beacon1Activity.this, ProductAddActivity.class);
        intent.putExtra("ean", ean);
        intent.putExtra("from_beacon", true);
        startActivity(intent);
    }

    private void createCameraSource() {
        // The bit flags restrict detection to EAN-13 and EAN-8, so other symbologies such as QR
        // codes are never reported.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getApplicationContext())
                .setBarcodeFormats(Barcode.EAN_13 | Barcode.EAN_8)
                .build();
        // When the detector's dependencies are still missing, no camera source is built and only
        // typing works for this activity instance.
        if (!barcodeDetector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");
            return;
        }
        // The factory receives the overlay and this activity, the route by which detected codes
        // reach handleScan.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(mGraphicOverlay, this)).build());

        // Square preview of at most 720 px, as on the main scanner
        int width = Math.min(getResources().getDisplayMetrics().widthPixels, 720);
        // For example, a 1080 px wide screen requests 720 x 720 and a 480 px wide one requests 480
        // x 480.
        mCameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(width, width)
                .setRequestedFps(30.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                .build();
    }

    private void startCameraSource() {
        if (mCameraSource != null) {
            try {
                // Runs on every resume; on IOException the source is released and cleared, so
                // later resumes do not retry.
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }
}
