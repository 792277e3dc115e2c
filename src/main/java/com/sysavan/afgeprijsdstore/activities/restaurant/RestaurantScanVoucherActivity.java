/*
 * Scans a voucher QR code, loads that voucher from the backend and lets the user accept or decline
 * it. Codes come either from a Play Services barcode detector driving a camera preview, through
 * handleScan, or from a scanner fragment shown when that detector is not operational, through
 * scanResult. Both paths call retrieveVoucherDetails, and its response goes to
 * handleVoucherContent, which shows the voucher with accept and decline buttons or shows why it is
 * invalid and then resets. A confirmation dialog leads to an edit request, then back to
 * resetScanner. The handleScan flag gates every load, and mCameraSource must exist before onResume
 * can start it.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import barcodereader.BarcodeGraphic;
import barcodereader.BarcodeTrackerFactory;
import barcodereader.ui.camera.CameraSource;
import barcodereader.ui.camera.CameraSourcePreview;
import barcodereader.ui.camera.GraphicOverlay;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ralvatec.barcode.frag.libv2.BarcodeFragment;
import com.ralvatec.barcode.frag.libv2.IScanResultHandler;
import com.ralvatec.barcode.frag.libv2.ScanResult;
import com.crashlytics.android.Crashlytics;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.beacon_activities.BarcodeScanInterface;
import com.sysavan.afgeprijsdstore.models.Voucher;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is the result handler for both scanning paths: the fallback fragment calls
 * scanResult, and the tracker factory, which receives this activity in createCameraSource, reports
 * detections to handleScan.
 */
public class RestaurantScanVoucherActivity extends SlidingFragmentActivity implements IScanResultHandler, BarcodeScanInterface {

    private static final String TAG = "RestaurantScanVoucher";
    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Request code handed to the Play Services error dialog in startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Built only on the detector path of createCameraSource. It stays null in fallback mode and is
     * set back to null when starting the preview fails; in both cases the flash button and
     * startCameraSource skip it.
     */
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    /**
     * Draws over the camera preview and also anchors the permission rationale Snackbar.
     */
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    private AppCompatImageView flash_btn;

    private Unbinder unbinder;

    @BindView(R.id.voucher_card) CardView voucherCard;
    @BindView(R.id.voucher_card_content) LinearLayout content;
    @BindView(R.id.voucher_header) TextView voucherHeader;
    @BindView(R.id.voucher_time) TextView voucherTime;
    @BindView(R.id.voucher_items) TextView voucherItems;
    @BindView(R.id.voucher_accept) Button voucherAccept;
    @BindView(R.id.voucher_decline) Button voucherDecline;
    @BindView(R.id.topLayout) RelativeLayout topLayout;
    @BindView(R.id.voucher_progress_bar) ProgressBar progressBar;

    /**
     * Formats the expiry shown on the valid-voucher card.
     */
    private SimpleDateFormat dmYParser;
    /**
     * Parses the expiration string from the API, both for the expiry check and for the displayed
     * text.
     */
    private SimpleDateFormat backendDateParser;

    /**
     * Both dialogs are kept in fields so the edit-request callbacks can dismiss the one that
     * started them.
     */
    private AlertDialog acceptDialog;
    private AlertDialog cancelDialog;

    /**
     * Set only on the fallback path; scanResult uses it to re-register this handler and restart
     * the preview.
     */
    private BarcodeFragment fragment;

    /**
     * Set on the first detection so later detections are ignored while a voucher is loading.
     * It is cleared by resetScanner or by a valid voucher result.
     */
    private boolean handleScan = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_scan_voucher);

        // Both formats use the device's default locale and time zone. An expiry of the form
        // "yyyy-MM-dd HH:mm:ss" is shown again as "dd-MM-yyyy HH:mm", so the seconds are dropped.
        dmYParser = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        backendDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Utils.setUpSlidingMenuResto(this);
        TextView headerTW = (TextView) findViewById(R.id.screen_header_title);
        Utils.setSysavanFont(this, headerTW);
        headerTW.setText("VOUCHER SCANNER");

        //This binds all our text views for later use
        unbinder = ButterKnife.bind(this);

        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlay);
        flash_btn = (AppCompatImageView) findViewById(R.id.use_flash_btn);
        flash_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("WrongConstant")
            public void onClick(View view) {
                // Without a camera source (fallback scanner, no permission yet, or a camera that
                // failed to start) there is no flash to switch.
                if (mCameraSource == null) {
                    return;
                }
                // Toggles between "off" and "torch" by comparing the current mode string; no mode
                // set yet counts as "off". The icon turns yellow while the torch is on and
                // half-transparent black when off.
                if (mCameraSource.getFlashMode() == null || mCameraSource.getFlashMode().equalsIgnoreCase("off")) {
                    mCameraSource.setFlashMode("torch");
                    DrawableCompat.setTint(DrawableCompat.wrap(flash_btn.getDrawable()), Color.parseColor("#F2C94C"));
                    mCameraSource.setFocusMode("continuous-video");
                    Log.d(TAG, "onClick: " + mCameraSource.getFocusMode());
                } else {
                    mCameraSource.setFlashMode("off");
                    DrawableCompat.setTint(DrawableCompat.wrap(flash_btn.getDrawable()), Color.parseColor("#55000000"));
                }

            }
        });
        // The camera source is created only once camera permission is held. Otherwise
        // requestCameraPermission asks for it, and onRequestPermissionsResult creates the source
        // on a grant. Both calls use autofocus with the flash off.
        int rc = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(true, false);
        } else {
            requestCameraPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity comes to the front; the preview is only started when
        // mCameraSource exists.
        startCameraSource();
    }

    @Override
    protected void onPause() {
        // Only stops the preview and keeps mCameraSource, so onResume can start it again;
        // onDestroy releases it for good.
        if (mPreview != null) {
            mPreview.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        // When no rationale is needed, the request is sent at once. Otherwise an indefinite
        // Snackbar explains why, and its OK action sends the same request.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(mGraphicOverlay, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for other request codes go to the superclass unchanged.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as from an interrupted request, counts as denied.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            createCameraSource(true, false);
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // The screen cannot scan without the camera, so the only button on the denial dialog
        // finishes the activity.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Creates the camera source for QR codes.  When the detector is not operational yet,
     * the older scanner fragment is shown instead.
     * <p>
     * Suppressing InlinedApi since there is a check that the minimum version is met before using
     * the constant.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        if (!barcodeDetector.isOperational()) {
            // isOperational() tells whether the native libraries needed for detection are
            // currently available on the device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver only returns the current sticky low-storage
            // broadcast, so a non-null result means storage is low.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.low_storage_error));
            }

            // Fallback mode: the scanner fragment is added into the R.id.sample container, the
            // camera layout is hidden, and results arrive in scanResult. mCameraSource stays null.
            try {
                fragment = new BarcodeFragment();
                fragment.setScanResultHandler(this);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.sample, fragment);
                ft.commit();
                findViewById(R.id.topLayout).setVisibility(View.GONE);
                findViewById(R.id.sample).setVisibility(View.VISIBLE);
                Crashlytics.log("User is using old scanner");
            } catch (Exception e) {
            }
        } else {
            BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);
            Log.d(TAG, "createCameraSource() called with: autoFocus = [" + autoFocus + "], useFlash = [" + useFlash + "]");
            barcodeDetector.setProcessor(
                    new MultiProcessor.Builder<>(barcodeFactory).build());

            // The requested preview is square, using the display width capped at 720 px. For
            // example, a 1080 px wide display requests 720x720, and a 600 px one requests 600x600.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int w = size.x;
            int h = size.y;
            if (w > 720) {
                w = 720;
            }
            Log.d(TAG, "createCameraSource: Requesting previewsize " + w + "x" + h);
            CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(w, w)
                    .setRequestedFps(30.0f);

            // The focus mode is only set on ICE_CREAM_SANDWICH and later; with autoFocus true it
            // is continuous-video.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                builder = builder.setFocusMode(
                        autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : null);
            }
            // With useFlash false the flash mode is left null, which the flash button treats as
            // off.
            mCameraSource = builder
                    .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                    .build();
        }
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // When Play Services is unavailable, its resolution dialog is shown, but the start below
        // is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            // On an IOException the source is released and nulled. Later onResume calls then skip
            // it, and the flash button does nothing until createCameraSource runs again in a new
            // onCreate.
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Called when a barcode has successfully been scanned.
     */
    @Override
    public void scanResult(final ScanResult result) {
        Log.d(TAG, "scanResult: Scan format is " + result.getRawResult().getBarcodeFormat());
        // A QR code from the fallback scanner loads the voucher as a detection does in handleScan.
        // Both branches re-register this handler and restart the preview after 400 ms.
        if (result.getRawResult().getBarcodeFormat() == BarcodeFormat.QR_CODE) {
            Log.d(TAG, "scanResult: Scanned " + result.getRawResult().getText());
            // While a voucher is loading, the scanned code is dropped, but the preview is still
            // restarted below.
            if (!handleScan) {
                handleScan = true;
                retrieveVoucherDetails(result.getRawResult().getText());
            }
            fragment.setScanResultHandler(this);
            fragment.restartPreviewAfterDelay(400);
        } else {
            fragment.setScanResultHandler(this);
            fragment.restartPreviewAfterDelay(400);
        }
    }

    @Override
    public void handleScan(final Barcode barcode) {
        // The detector can report the same QR code in several frames; the flag makes only the
        // first one send a request, using displayValue as the voucher code.
        if (!handleScan) {
            Log.d(TAG, "handleScan() called with: barcode = [" + barcode + "]");
            handleScan = true;
            String voucherCode = barcode.displayValue;
            Log.d(TAG, "handleScan: Scanned " + voucherCode);
            retrieveVoucherDetails(voucherCode);
        }
    }

    private void resetScanner() {
        // Posted to the UI thread because callers include the Timer thread in
        // handleVoucherContent. It hides the spinner and the voucher content, shows the camera
        // layout, restores the prompt and clears the flag, which re-arms both scan paths.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                topLayout.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
                voucherHeader.setText(R.string.voucher_scan_description);
                handleScan = false;
            }
        });
    }

    private void retrieveVoucherDetails(final String voucherCode) {
        // The spinner and loading text are posted with runOnUiThread, so this works from any
        // calling thread. The request itself is asynchronous through enqueue.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                voucherHeader.setText(R.string.voucher_loading_data);
            }
        });
        AfgeprijsdApiManager.getInstance(this).getApi().getVoucherDetails(voucherCode).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.d(TAG, "onResponse: Response on voucher call was " + response.body());
                // The body is passed on as it is, including a null body for an error status.
                handleVoucherContent(response.body());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Only a socket timeout re-sends the request with the same code; any other failure
                // returns to scanning.
                if (t instanceof SocketTimeoutException) {
                    retrieveVoucherDetails(voucherCode);
                } else {
                    resetScanner();
                    Toast.makeText(RestaurantScanVoucherActivity.this, R.string.not_connected, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void handleVoucherContent(String json) {
        try {
            String newstring = json.replaceAll("\\\\n", "\\n");
            //Parse JSON to Voucher Model
            final Voucher voucher = new Gson().fromJson(newstring, new TypeToken<Voucher>() {
            }.getType());
            //Do all our voucher details checks
            if (Integer.parseInt(voucher.getAccepted()) == 0 &&
                    backendDateParser.parse(voucher.getExpirationDate()).after(new Date())
                    && Integer.parseInt(voucher.getSelectedVenue()) == Integer.parseInt(ShopClient.Companion.getAppdata().getSuperMarket().getNid())) {
                // This branch runs only when accepted is 0, the expiry is later than now, and the
                // selected venue equals the current supermarket's nid. Clearing the flag here lets
                // a new detection load another voucher while this card is shown.
                handleScan = false;
                progressBar.setVisibility(View.GONE);
                topLayout.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                voucherHeader.setText(R.string.voucher_valid_for);
                // The expiry is parsed again and reformatted; Html.fromHtml renders the date in
                // bold.
                voucherTime.setText(Html.fromHtml("Deze voucher is geldig tot <b>" + dmYParser.format(backendDateParser.parse(voucher.getExpirationDate())) + "</b>."));
                voucherItems.setText("\n\n" + voucher.getSelectedItems());
                //Handle Voucher Decline
                voucherDecline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The voucher id captured here passes through the confirmation dialog to
                        // the edit request. Each later valid voucher replaces both listeners, so
                        // the buttons act on the latest voucher.
                        showCancelDialog(voucher.getId());
                    }
                });

                voucherAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAcceptDialog(voucher.getId());
                    }
                });
            } else {
                // The rejection text depends on the accepted state. With accepted 1 it reads
                // "already used", and with -1 it reads "declined". With 0, this branch is reached
                // only for an expired voucher or one for another venue. Any other number leaves
                // the text empty, and a non-numeric value throws into the catch below.
                String translation = "";
                switch (Integer.parseInt(voucher.getAccepted())) {
                    case 0:
                        translation = "Deze voucher is ongeldig: de verloopdatum is verstreken.\n\nDe QR scanner zal over enkele seconden resetten.";
                        break;
                    case 1:
                        translation = "Deze voucher is ongeldig omdat deze al eerder is gebruikt.\n\nDe QR scanner zal over enkele seconden resetten.";
                        break;
                    case -1:
                        translation = "Deze voucher is ongeldig omdat deze al is afgekeurd.\n\nDe QR scanner zal over enkele seconden resetten.";
                        break;
                }
                // A venue mismatch replaces whichever accepted-state text was chosen above.
                if (!(Integer.parseInt(voucher.getSelectedVenue()) == Integer.parseInt(ShopClient.Companion.getAppdata().getSuperMarket().getNid()))) {
                    translation = "Deze voucher is ongeldig: deze voucher is bestemd voor een andere deelnemer van NoFoodWasted. \n\nDe QR scanner zal over enkele seconden resetten.";
                }
                voucherHeader.setText(translation);
                progressBar.setVisibility(View.GONE);
                topLayout.setVisibility(View.GONE);
                // The Timer fires on its own thread after 4000 ms, which is why resetScanner posts
                // its work to the UI thread. Each rejection creates a new Timer.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        resetScanner();
                    }
                }, 4000);
            }
        } catch (Exception jsonException) {
            // No voucher for the code (an empty list), an error status (no body) or an unreadable
            // voucher: the scanner returns to scanning.
            jsonException.printStackTrace();
            // Resetting clears the flag, so the next detection can try again.
            resetScanner();
            Toast.makeText(this, R.string.voucher_error, Toast.LENGTH_LONG).show();
        }
    }

    private void showAcceptDialog(final String id) {
        // Because the dialog is not cancelable, it closes only through its buttons. Approving
        // sends the accept request for this voucher id.
        acceptDialog = new AlertDialog.Builder(RestaurantScanVoucherActivity.this)
                .setTitle("Voucher goedkeuren")
                .setMessage("Weet je zeker dat je deze voucher wilt goedkeuren?\nKeur de voucher alleen goed als de klant de juiste producten wilt afrekenen.")
                .setPositiveButton("Goedkeuren", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendAcceptRequest(id);
                    }
                })
                .setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(false)
                .create();
        acceptDialog.show();
    }

    private void showCancelDialog(final String id) {
        // Same flow as the accept dialog, but approving here sends the decline request.
        cancelDialog = new AlertDialog.Builder(RestaurantScanVoucherActivity.this)
                .setTitle("Voucher afkeuren")
                .setMessage("Weet je zeker dat je deze voucher wilt afkeuren?\nDeze voucher zal ongeldig worden gemaakt.")
                .setPositiveButton("Afkeuren", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendCancelRequest(id);
                    }
                })
                .setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(false)
                .create();
        cancelDialog.show();
    }

    private void sendCancelRequest(final String nid) {
        //Format the JSON string with the new accepted state
        String json = String.format(getString(R.string.json_edit_voucher), -1);
        AfgeprijsdApiManager.getInstance(RestaurantScanVoucherActivity.this).getApi().editVoucherById(nid, json).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The dialog is dismissed if still showing, and the scanner is reset for both
                // success and error statuses.
                if (cancelDialog.isShowing()) {
                    cancelDialog.dismiss();
                }
                resetScanner();
                // Retrofit calls onResponse for error statuses too; the voucher is then unchanged.
                if (!response.isSuccessful()) {
                    Toast.makeText(RestaurantScanVoucherActivity.this, R.string.voucher_error, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(RestaurantScanVoucherActivity.this, "De voucher is ongeldig gemaakt, en kan niet meer gebruikt worden.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Only a socket timeout re-sends the same edit; any other failure returns to scanning.
                if (t instanceof SocketTimeoutException) {
                    sendCancelRequest(nid);
                } else {
                    resetScanner();
                    Toast.makeText(RestaurantScanVoucherActivity.this, R.string.not_connected, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void sendAcceptRequest(final String nid) {
        //Format the JSON string with the new accepted state
        String json = String.format(getString(R.string.json_edit_voucher), 1);
        AfgeprijsdApiManager.getInstance(RestaurantScanVoucherActivity.this).getApi().editVoucherById(nid, json).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Handled the same way as in sendCancelRequest: dismiss if still showing, reset,
                // then show the error toast or the success toast.
                if (acceptDialog.isShowing()) {
                    acceptDialog.dismiss();
                }
                resetScanner();
                if (!response.isSuccessful()) {
                    Toast.makeText(RestaurantScanVoucherActivity.this, R.string.voucher_error, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(RestaurantScanVoucherActivity.this, "De voucher is succesvol ingewisseld, en kan niet nogmaals gebruikt worden.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A socket timeout re-sends the accept with the same id; any other failure resets
                // and shows the not-connected toast.
                if (t instanceof SocketTimeoutException) {
                    sendAcceptRequest(nid);
                } else {
                    resetScanner();
                    Toast.makeText(RestaurantScanVoucherActivity.this, R.string.not_connected, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
