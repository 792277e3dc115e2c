/*
 * Runs the main screen for a supermarket shop user. It reads a barcode with the camera, or takes a
 * typed EAN, and opens ProductAddActivity with that code. Scanning uses the Play services vision
 * detector with a camera preview and graphic overlay, or a fragment-based scanner when the
 * detector is not operational. onCreate reads the shop user and supermarket, wires the buttons,
 * asks for camera permission, opens Realm, loads announcements and sends the push token. Each
 * onResume restarts the camera and refreshes the supermarket, whose task result (type 3) leads to
 * retrieveDiscounts syncing discounts into Realm. It also fetches a remote config that can block
 * the screen with a maintenance or update dialog.
 */
package com.sysavan.afgeprijsdstore.activities.supermarket;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import barcodereader.BarcodeGraphic;
import barcodereader.BarcodeTrackerFactory;
import barcodereader.ui.camera.CameraSource;
import barcodereader.ui.camera.CameraSourcePreview;
import barcodereader.ui.camera.GraphicOverlay;

import com.ralvatec.barcode.frag.libv2.BarcodeFragment;
import com.ralvatec.barcode.frag.libv2.IScanResultHandler;
import com.ralvatec.barcode.frag.libv2.ScanResult;
import com.crashlytics.android.Crashlytics;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.SettingsActivity;
import com.sysavan.afgeprijsdstore.activities.beacon_activities.BarcodeScanInterface;
import com.sysavan.afgeprijsdstore.activities.restaurant.CreateBoxDiscountActivity;
import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.async.GetStoreHistoryTask;
import com.sysavan.afgeprijsdstore.async.GetSupermarketTask;
import com.sysavan.afgeprijsdstore.models.Announcement;
import com.sysavan.afgeprijsdstore.models.AppConfig;
import com.sysavan.afgeprijsdstore.models.ShopUserObject;
import com.sysavan.afgeprijsdstore.models.SupermarketObject;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.service.ServerSyncService2;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nl.sysavan.gdprcompliance.GDPRHelper;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivitySupermarkets extends SlidingFragmentActivity implements IScanResultHandler, BarcodeScanInterface, AsyncResponse {
    /**
     * Intent extra keys that onCreate and onRequestPermissionsResult read to choose the focus mode
     * and torch setting for the vision camera source.
     */
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    public static final String BarcodeObject = "Barcode";

    private static final String TAG = MainActivitySupermarkets.class.getSimpleName();
    /**
     * Request code handed to the Play services error dialog that startCameraSource shows when the
     * services are unavailable.
     */
    private static final int RC_HANDLE_GMS = 9001;

    /**
     * Request code for the camera permission; onRequestPermissionsResult handles only this code
     * itself and passes any other code to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private EasyTracker easyTracker;
    ImageButton btnSearch;
    public EditText etSearch;
    public InputMethodManager imm;
    private BroadcastReceiver receiver;
    /**
     * True while the EAN search field is shown; onPause checks it to decide whether the soft
     * keyboard must be hidden.
     */
    public boolean et_shown = false;

    /**
     * Created in onCreate on the main thread, so the delayed navigation runnables posted to it
     * start their activities on the UI thread.
     */
    private Handler handler;

    /**
     * Holds the navigation runnable posted most recently; each button click overwrites it with a
     * new one.
     */
    private Runnable runnable;

    /**
     * Delay in milliseconds (200) between a navigation button click and the start of the target
     * activity.
     */
    private static long RUN_DELAY = 200;

    /**
     * Supermarket taken from the app data in onCreate; handleButtons reads its box flag, so it
     * must be assigned before handleButtons runs.
     */
    private SupermarketObject sm;
    /**
     * Realm instance opened in onCreate; retrieveDiscounts writes the downloaded discounts through
     * it inside its Retrofit callback.
     */
    private Realm realm;
    /**
     * Fragment scanner, created only when the vision detector is not operational; scanResult uses
     * it to restart the preview after a rejected format.
     */
    private BarcodeFragment fragment;

    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    private CameraSource.AutoFocusCallback autoFocusCallback;
    /**
     * Vision camera source. It stays null until the camera permission is granted and the detector
     * is operational, and it is reset to null when starting the preview fails.
     */
    private CameraSource mCameraSource;
    private AppCompatImageView flash_btn;

    /**
     * Set when handleScan launches ProductAddActivity and cleared in onResume, so further
     * detections are ignored until the activity comes back to the foreground.
     */
    private boolean handlingScan = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @SuppressLint("PrivateResource")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        Utils.setUpSlidingMenu(this);

        GDPRHelper.shouldShowGDPRActivity(this);

        Log.d(TAG, "onCreate: New task!");

        // The handler must be created before handleButtons, because every navigation click posts
        // to it.
        handler = new Handler();
        btnSearch = (ImageButton) findViewById(R.id.activity_home_search_btn);
        etSearch = (EditText) findViewById(R.id.et_search_ean);

        autoFocusCallback = new CameraSource.AutoFocusCallback() {

            @Override
            public void onAutoFocus(boolean success) {
                Log.d(TAG, "onAutoFocus: triggered autofocus: " + success);
            }
        };

        // The flash icon acts only on the vision camera source; with the fragment scanner in use,
        // mCameraSource stays null and clicks return at once.
        flash_btn = (AppCompatImageView) findViewById(R.id.use_flash_btn);

        flash_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("WrongConstant")
            public void onClick(View view) {
                // Without a camera source (no permission yet, or a camera that failed to start)
                // there is no flash to switch.
                if (mCameraSource == null) {
                    return;
                }
                // The toggle compares the current mode with "off", ignoring case; no mode set yet
                // counts as "off". Turning the torch on also switches to continuous-video focus,
                // and the icon tint shows which state is active.
                if (mCameraSource.getFlashMode() == null || mCameraSource.getFlashMode().equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)) {
                    mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    Drawable wrappedDrawable = DrawableCompat.wrap(flash_btn.getDrawable());
                    DrawableCompat.setTint(wrappedDrawable, Color.parseColor("#F2C94C"));
                    mCameraSource.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    Log.d(TAG, "onClick: " + mCameraSource.getFocusMode());
                } else {
                    // Turning the torch off only restores the grey tint; the focus mode set when
                    // the torch went on is left as it is.
                    mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    Drawable wrappedDrawable = DrawableCompat.wrap(flash_btn.getDrawable());
                    DrawableCompat.setTint(wrappedDrawable, Color.parseColor("#55000000"));
                }
            }
        });

        // Kept in a field because the search toggle, the editor action, the focus listener,
        // scanResult and onPause all hide or show the keyboard through it.
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Retrieve shop user and supermarket
        ShopUserObject shopUser = ShopClient.Companion.getAppdata().getShopUser();
        // The log line dereferences the shop user and its supermarket ID, so both must already be
        // present in the app data when this screen is created.
        Log.d(TAG, "onCreate: ShopUser uid is " + shopUser.getUid() + " and supermarket is " + ShopClient.Companion.getAppdata().getShopUser().getSupermarketID());
        sm = ShopClient.Companion.getAppdata().getSuperMarket();
        // This log also dereferences sm, so the supermarket must be loaded before this activity
        // starts.
        Log.d(TAG, "processFinish: Supermarket has early tht value " + sm.getEarly_expiration_date());

        // Both views must be looked up before createCameraSource, which hands the overlay to the
        // tracker factory, and before requestCameraPermission, which anchors its snackbar to the
        // overlay.
        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);

        // handleButtons reads sm, so this call has to follow the assignment of sm above.
        handleButtons();

        // Here autofocus defaults to true, but after a granted permission request it defaults to
        // false.
        boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, true);
        // The torch defaults to off both here and after a granted permission request.
        boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);

        // Camera permission must be available
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // With the permission already granted, the source is built now and started by onResume;
        // otherwise it is built in onRequestPermissionsResult once the user grants it.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }

        // Init realm
        try {
            // Realm is initialised and a default configuration is registered, so later
            // getDefaultInstance calls use it.
            Realm.init(this);
            RealmConfiguration config = new RealmConfiguration.Builder()
                    .build();

            Realm.setDefaultConfiguration(config);
            // Get a Realm instance for this thread
            realm = Realm.getDefaultInstance();
        } catch (RealmMigrationNeededException e) {
            // The default configuration was already registered in the try block before
            // getDefaultInstance threw, so after the stored file is deleted the same configuration
            // opens a fresh, empty database and all locally stored discounts are gone.
            Realm.init(this);
            RealmConfiguration config = new RealmConfiguration.Builder().build();

            Realm.deleteRealm(config); // Delete the Realm when its schema needs a migration
            realm = Realm.getDefaultInstance();
        }

        // Announcements and the push token are requested once per activity creation, not on every
        // resume.
        loadAnnouncements();

        registerPushToken();

    }

    /**
     * Reads the current Firebase token, fills it into the JSON template from the string resources
     * and sends it to the server as an update of the shop user with this uid. The success response
     * is ignored. A failure whose cause is a TimeoutException, or that is itself a
     * SocketTimeoutException, calls this method again, which reads the token afresh and sends a
     * new request; other failures only print the stack trace.
     */
    private void registerPushToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        ShopUserObject shopUser = ShopClient.Companion.getAppdata().getShopUser();
        String json = String.format(getResources().getString(R.string.user_update_pushtoken_json), "" + token);

        Log.d(TAG, "registerPushToken: Sending " + json + " to server");

        AfgeprijsdApiManager.getInstance(this).getApi()
                .updateUser(shopUser.getUid(), json)
                .enqueue(new retrofit2.Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        t.printStackTrace();
                        if (t.getCause() instanceof java.util.concurrent.TimeoutException || t instanceof SocketTimeoutException) {
                            registerPushToken();
                        }
                    }
                });
    }

    /**
     * Logs the user ID to Crashlytics, starts analytics only when GDPRHelper allows it, starts the
     * server sync service and registers a logout receiver for as long as the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Log user ID for crash reports
        Crashlytics.getInstance().core.log(Log.ERROR, "LOG_USER_NID", ShopClient.Companion.getAppdata().getShopUser().getUid());

        if (GDPRHelper.canUseAnalytics(this)) {
            easyTracker = EasyTracker.getInstance(this);
            easyTracker.activityStart(this);
        }

        // Start the ServerSync service
        startService(new Intent(this, ServerSyncService2.class));

        // The receiver finishes this activity whenever the logout action is broadcast; a new
        // receiver is created on each onStart.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.package.ACTION_LOGOUT");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //called when the intent is fired.
                Log.d("onReceive", "Logout in progress");
                finish();
            }
        };
        registerReceiver(receiver, intentFilter);

    }

    /**
     * Unregisters the receiver that the matching onStart registered; because onStart creates a
     * fresh receiver each time, every start is paired with exactly one unregister here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        unregisterReceiver(receiver);

    }

    /**
     * Releases the camera resources held by the preview when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    /**
     * Hides the keyboard if the search field is open, then stops the preview so the camera is not
     * held while paused; onResume starts it again.
     */
    @Override
    protected void onPause() {
        if (et_shown) {
            imm.hideSoftInputFromWindow(btnSearch.getWindowToken(), 0);
        }

        if (mPreview != null) {
            mPreview.stop();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the preview only when a vision camera source exists; with the fragment scanner,
        // or before permission is granted, it only runs the Play services check.
        startCameraSource();
        // Clearing the flag here lets the next detected barcode open ProductAddActivity again
        // after the user returns from it.
        handlingScan = false;

        if (Utils.isNetworkAvailable(this)) {
            // The last argument, 3, is the type handed back to processFinish, which triggers
            // retrieveDiscounts for that type only.
            new GetSupermarketTask(this, this, 3).execute();
            // 300000 ms is 5 minutes. The timestamp is saved before the task runs, so if the last
            // check was at t, a resume at t + 200000 skips the history request and a resume at t +
            // 300001 makes it; its type -1 is not acted on in processFinish.
            if ((System.currentTimeMillis() - ShopClient.Companion.getAppdata().getLastProductsCheck()) > 300000) { // Check if we haven't checked in last 5 min
                ShopClient.Companion.getAppdata().setLastProductsCheck(System.currentTimeMillis());
                new GetStoreHistoryTask(this, MainActivitySupermarkets.this, -1).execute();
            }
        }

        // The config request is sent on every resume, even when the network check above fails; its
        // result decides whether the maintenance or update dialog appears.
        AfgeprijsdApiManager.getInstance(this).getApi().getConfiguration().enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.d(TAG, "onResponse Config: Response is " + response.body());
                // An error status is handled as a failed request; otherwise the last config
                // response is cached as a string.
                if (!response.isSuccessful()) {
                    onFailure(call, new retrofit2.HttpException(response));
                    return;
                }
                // Each successful response replaces the cached copy under "config", which
                // onFailure falls back to later.
                ShopClient.Companion.getPrefs().edit().putString("config", "" + response.body()).apply();
                MainActivitySupermarkets.this.handleConfig(response.body());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Nothing is shown once the activity is finishing. Without a cached config, a
                // dialog that cannot be cancelled offers to exit or to open Wi-Fi settings; with a
                // cached config, that copy is applied as if it had just arrived.
                Log.e(TAG, "onFailure: Fail yo", t);
                if (!isFinishing()) {
                    if (!ShopClient.Companion.getPrefs().contains("config")) {
                        new AlertDialog.Builder(MainActivitySupermarkets.this)
                                .setMessage(R.string.not_connected)
                                .setCancelable(false)
                                .setTitle("Waarschuwing")
                                .setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                })
                                .setNegativeButton(getString(R.string.open_network_settings), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // Opening the settings also finishes this activity; if
                                            // no activity handles the settings intent, the
                                            // exception is printed and this activity stays open.
                                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                            finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .show();
                    } else {
                        String json = ShopClient.Companion.getPrefs().getString("config", "");
                        MainActivitySupermarkets.this.handleConfig(json);
                    }
                }
            }
        });
    }

    /**
     * Replacing the stored intent makes later getIntent calls, such as the extra reads in
     * onRequestPermissionsResult, see the newest launch intent rather than the first one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Wires the three navigation buttons, the search toggle and field, and the box button. Each
     * navigation button logs an analytics event when GDPRHelper allows it, then starts its
     * activity through a runnable delayed by RUN_DELAY.
     */
    private void handleButtons() {

        Button btnScannerHist = (Button) findViewById(R.id.scanner_history);
        Button btnScannerSettings = (Button) findViewById(R.id.scanner_settings);
        Button btnScannerOverview = (Button) findViewById(R.id.scanner_overview);

        btnScannerHist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GDPRHelper.canUseAnalytics(MainActivitySupermarkets.this)) {
                    // May return null if a EasyTracker has not yet been initialized with a property ID.
                    EasyTracker easyTracker = EasyTracker.getInstance(MainActivitySupermarkets.this);

                    // MapBuilder.createEvent().build() returns a Map of event fields and values
                    // that are set and sent with the hit.
                    easyTracker.send(MapBuilder
                                    .createEvent("ui_action",     // Event category (required)
                                            "button_press",  // Event action (required)
                                            "History Button in Main",   // Event label
                                            null)            // Event value
                                    .build()
                    );
                }
                // History opens the discount list with the current time and overviewOnly set to
                // true.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivitySupermarkets.this, DiscountListActivity.class);
                        intent.putExtra("time", new Date().getTime());
                        intent.putExtra("overviewOnly", true);
                        MainActivitySupermarkets.this.startActivity(intent);
                    }
                };
                handler.postDelayed(runnable, RUN_DELAY);

            }
        });
        btnScannerSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (GDPRHelper.canUseAnalytics(MainActivitySupermarkets.this)) {
                    // May return null if a EasyTracker has not yet been initialized with a property ID.
                    EasyTracker easyTracker = EasyTracker.getInstance(MainActivitySupermarkets.this);

                    // MapBuilder.createEvent().build() returns a Map of event fields and values
                    // that are set and sent with the hit.
                    easyTracker.send(MapBuilder
                            .createEvent("ui_action",     // Event category (required)
                                    "button_press",  // Event action (required)
                                    "Settings Button in Main",   // Event label
                                    null)            // Event value
                            .build()
                    );
                }

                // Settings opens SettingsActivity with no extras.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivitySupermarkets.this, SettingsActivity.class);
                        MainActivitySupermarkets.this.startActivity(intent);
                    }
                };
                handler.postDelayed(runnable, RUN_DELAY);
            }
        });
        btnScannerOverview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (GDPRHelper.canUseAnalytics(MainActivitySupermarkets.this)) {
                    // May return null if a EasyTracker has not yet been initialized with a property ID.
                    EasyTracker easyTracker = EasyTracker.getInstance(MainActivitySupermarkets.this);

                    // MapBuilder.createEvent().build() returns a Map of event fields and values
                    // that are set and sent with the hit.
                    easyTracker.send(MapBuilder
                            .createEvent("ui_action",     // Event category (required)
                                    "button_press",  // Event action (required)
                                    "Overview Button in Main",   // Event label
                                    null)            // Event value
                            .build()
                    );
                }

                // Overview opens the same discount list as history, but with overviewOnly false
                // and no time extra.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivitySupermarkets.this, DiscountListActivity.class);
                        intent.putExtra("overviewOnly", false);
                        MainActivitySupermarkets.this.startActivity(intent);
                    }
                };
                handler.postDelayed(runnable, RUN_DELAY);
            }
        });

        // The toggle switches the field and its container between VISIBLE and GONE, clearing the
        // text and hiding the keyboard when closing; a field in the INVISIBLE state matches
        // neither branch, so the click then does nothing.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etSearch.getVisibility() == View.VISIBLE) {
                    findViewById(R.id.ean_search_input).setVisibility(View.GONE);
                    etSearch.setVisibility(View.GONE);
                    etSearch.setText("");
                    et_shown = false;
                    imm.hideSoftInputFromWindow(btnSearch.getWindowToken(), 0);
                } else if (etSearch.getVisibility() == View.GONE) {
                    etSearch.setVisibility(View.VISIBLE);
                    findViewById(R.id.ean_search_input).setVisibility(View.VISIBLE);
                    et_shown = true;
                    etSearch.requestFocus();
                    // The field takes focus before the keyboard is forced open, so typed digits go
                    // straight into it.
                    imm.toggleSoftInputFromWindow(btnSearch.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }

            }
        });
        // Handles only the search action. A non-empty entry hides the keyboard, opens
        // ProductAddActivity with the typed text as "ean", and closes and clears the field. An
        // empty entry still returns true, so the action is consumed without effect; other actions
        // return false and keep their default handling.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!etSearch.getText().toString().equals("")) {
                        imm.hideSoftInputFromWindow(btnSearch.getWindowToken(), 0);

                        Intent intent = new Intent(MainActivitySupermarkets.this, ProductAddActivity.class);
                        intent.putExtra("ean", etSearch.getText().toString());
                        MainActivitySupermarkets.this.startActivity(intent);

                        etSearch.setVisibility(View.GONE);
                        etSearch.setText("");
                        et_shown = false;
                    }
                    return true;
                }
                return false;
            }
        });
        // Hides the keyboard whenever the search field loses focus, for example when another view
        // is touched.
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    imm.hideSoftInputFromWindow(btnSearch.getWindowToken(), 0);
                }

            }
        });

        // The box button is wired only when the supermarket's box flag parses to 1; for example
        // "1" wires it, while "0" or a null value hides the button.
        if (sm.getBox_enabled() != null && Integer.parseInt(sm.getBox_enabled()) == 1) {
            findViewById(R.id.create_nofood_box).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivitySupermarkets.this, CreateBoxDiscountActivity.class);
                    MainActivitySupermarkets.this.startActivity(intent);
                }
            });
        } else {
            findViewById(R.id.create_nofood_box).setVisibility(View.GONE);
        }
    }

    /**
     * Callback of the fragment scanner. Only EAN-13, EAN-8 and RSS expanded codes are accepted:
     * the search field is closed and ProductAddActivity is opened with the decoded text as "ean".
     * Any other format re-registers this activity on the fragment and restarts its preview after
     * 400 ms, so scanning carries on without leaving the screen. This path does not check
     * handlingScan.
     */
    @Override
    public void scanResult(ScanResult scanResult) {
        Log.d(TAG, "scanResult: Scan format is " + scanResult.getRawResult().getBarcodeFormat());
        String resultValue = null;
        if (scanResult.getRawResult().getBarcodeFormat() == BarcodeFormat.EAN_13 || scanResult.getRawResult().getBarcodeFormat() == BarcodeFormat.EAN_8 || scanResult.getRawResult().getBarcodeFormat() == BarcodeFormat.RSS_EXPANDED) {
            // Close the keyboard in case the search field was open before the barcode was scanned.
            imm.hideSoftInputFromWindow(btnSearch.getWindowToken(), 0);
            etSearch.setVisibility(View.GONE);
            etSearch.setText("");
            et_shown = false;
            resultValue = scanResult.getRawResult().getText();

            Intent intent = new Intent(MainActivitySupermarkets.this, ProductAddActivity.class);
            intent.putExtra("ean", resultValue);
            MainActivitySupermarkets.this.startActivity(intent);
        } else {
            fragment.setScanResultHandler(MainActivitySupermarkets.this);
            fragment.restartPreviewAfterDelay(400);
        }
    }

    /**
     * Callback of the vision path, reached through the BarcodeScanInterface that
     * createCameraSource hands to the tracker factory. Which formats arrive here is limited only
     * by the detector builder. The flag is set before startActivity, so barcodes detected while
     * the new activity is opening are ignored until onResume clears it.
     */
    @Override
    public void handleScan(Barcode barcode) {
        Log.d(TAG, "handleScan() called with: barcode = [" + barcode + "]");
        if (!handlingScan) {
            String resultValue = barcode.displayValue;
            Intent intent = new Intent(MainActivitySupermarkets.this, ProductAddActivity.class);
            intent.putExtra("ean", resultValue);
            handlingScan = true;
            MainActivitySupermarkets.this.startActivity(intent);

            Log.d(TAG, "handleScan: Starting activity at " + System.currentTimeMillis());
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

        // When Android says no explanation is needed, the permission is requested at once;
        // otherwise an indefinite snackbar explains why, and its OK action makes the request.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        // The activity is captured in a final local so the anonymous click listener can pass it to
        // requestPermissions.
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

    /**
     * Creates the camera source, or falls back to the fragment based scanner when the
     * barcode detector is not operational.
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
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.CODE_128 | Barcode.CODE_93 | Barcode.CODABAR | Barcode.EAN_13 | Barcode.EAN_8)
                .build();

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast for the filter, so
            // a non-null result means the low-storage broadcast is active.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.low_storage_error));
            }
            try {
                // In the fallback the fragment scanner is added to the sample container, the
                // vision layout is hidden and the container shown; mCameraSource stays null, so
                // startCameraSource and the flash button do nothing for the rest of this
                // activity's life.
                fragment = new BarcodeFragment();
                fragment.setScanResultHandler(MainActivitySupermarkets.this);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.sample, fragment);
                transaction.commit();
                findViewById(R.id.topLayout).setVisibility(View.GONE);
                findViewById(R.id.sample).setVisibility(View.VISIBLE);
                Crashlytics.log("User is using old scanner");
            } catch (Exception e) {

            }
        } else {
            Crashlytics.log("User is using new scanner");
            // The factory receives the overlay to draw on and this activity as the scan callback;
            // the multi-processor asks it for a separate tracker for each barcode it detects.
            BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);
            Log.d(TAG, "createCameraSource() called with: autoFocus = [" + autoFocus + "], useFlash = [" + useFlash + "]");
            barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Only the width is used for the requested size; height is read for the log line
            // alone.
            int width = size.x;
            int height = size.y;

            // Set the width to max 720 px
            if (width > 720) {
                width = 720;
            }

            Log.d(TAG, "createCameraSource: Requesting previewsize " + width + "x" + height);

            // The width is requested for both sides, giving a square preview request: a 1080 x
            // 1920 screen asks for 720 x 720, a 600 x 1024 screen for 600 x 600.
            CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(width, width)
                    .setRequestedFps(30.0f);

            // make sure that auto focus is an available option
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // autoFocus true selects continuous video focus; false passes null, leaving focus
                // to the source's default.
                builder = builder.setFocusMode(
                        autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : null);
            }

            mCameraSource = builder
                    .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                    .build();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result is checked because only the camera permission is requested; an
        // empty array from an interrupted request counts as denied.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, false);
            boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);
            // The source is created here, but it is started by startCameraSource, which runs on
            // the next onResume.
            createCameraSource(autoFocus, useFlash);
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // On denial the dialog's OK button finishes the activity, because the screen has no use
        // without the camera.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() throws SecurityException {
        // Check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // When Play services are not available, the error dialog is shown, but the method still
        // goes on to start the camera source.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // A failed start releases the source and sets it to null; since the source is only built
        // in onCreate or after a permission grant, the vision scanner stays off for this activity
        // instance.
        if (mCameraSource != null) {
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
     * Picks the discount endpoint by whether the user's chain ID appears in the configured list of
     * chains on the new backend; both calls send a Basic authorization header and the user's
     * supermarket ID. The response is merged into Realm, then stored discounts missing from the
     * response are either deleted or ended now.
     */
    private void retrieveDiscounts() {
        Log.e(TAG, "retrieveDiscounts: Retrieving discounts");
        Call callDiscounts;
        if (Arrays.asList(AppConfig.Companion.getInstance(this).getChainsOnNewBackend()).contains(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID())) {
            //User chain is on new backend
            callDiscounts = AfgeprijsdApiManager.getInstance(this).getApi().getActiveDiscountsNew("Basic " + Utils.getEncodedUserAndPass(), ShopClient.Companion.getAppdata().getShopUser().getSupermarketID(), "1");
            Log.d(TAG, "retrieveDiscounts: Using new");
        } else {
            // User not on new backend
            callDiscounts = AfgeprijsdApiManager.getInstance(this).getApi().getActiveDiscountsOld("Basic " + Utils.getEncodedUserAndPass(), ShopClient.Companion.getAppdata().getShopUser().getSupermarketID());
            Log.d(TAG, "retrieveDiscounts: Using old");
        }
        callDiscounts.enqueue(new retrofit2.Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                String json = response.body();
                // A null body, or one of two characters or fewer such as "[]", skips the whole
                // sync, so no stored discount is ended or deleted on that response.
                if (json != null && json.length() > 2) {
                    // Every empty array in the body is turned into an empty string before Gson
                    // parses it, so "images":[] becomes "images":"".
                    String proper_json = json.replace("[]", "\"\"");
                    Type listType = new TypeToken<List<RealmDiscount>>() {
                    }.getType();
                    final List<RealmDiscount> discounts = new Gson().fromJson(proper_json, listType);

                    realm.beginTransaction();
                    // copyToRealmOrUpdate inserts new discounts and overwrites stored ones with
                    // the same primary key, so a discount sent again replaces its earlier copy.
                    realm.copyToRealmOrUpdate(discounts);
                    realm.commitTransaction();

                    RealmResults<RealmDiscount> all_disc = realm.where(RealmDiscount.class).findAll();

                    // Every stored discount is compared with the fresh list by nid, ignoring case;
                    // a match means the server still lists it and it is left as updated above.
                    for (final RealmDiscount realmDiscount : all_disc) {
                        Log.d(TAG, realmDiscount.toString());

                        boolean contains = false;

                        for (RealmDiscount newDisc : discounts) {
                            if (newDisc.getNid().equalsIgnoreCase(realmDiscount.getNid())) {
                                contains = true;
                            }
                        }

                        if (!contains) {
                            // End dates are parsed in the device's default locale, in the
                            // "yyyy-MM-dd HH:mm:ss" format that the setEndDate call below also
                            // writes.
                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                            try {
                                final Date d = new Date();
                                Date expire = sdf.parse(realmDiscount.getEndDate());
                                long diff = Utils.getDateDiff(expire, d, TimeUnit.DAYS);
                                // When Utils.getDateDiff between the stored end date and now, in
                                // days, is 7 or more, the discount is removed from the database.
                                if (diff >= 7) {
                                    Log.d(TAG, "Deleting " + realmDiscount.getNode_title() + " from database");
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            realmDiscount.deleteFromRealm();
                                        }
                                    });
                                } else if (sdf.parse(realmDiscount.getEndDate()).after(new Date())) {
                                    final String enddate = sdf.format(new Date());
                                    Log.d(TAG, "Removing " + realmDiscount.getNode_title() + " from active discounts by setting enddate..");
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // Set enddate to now so the discount stays in
                                            // the database, but is no longer active.
                                            realmDiscount.setEndDate(enddate);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // A parse error affects only that discount; the loop carries on
                                // with the rest.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d(TAG, "Error! Retrieve discounts: " + t.getMessage());
                t.printStackTrace();
            }
        });
    }

    /**
     * Only type 3, the supermarket task started in onResume, leads to a discount download; every
     * other type is ignored.
     */
    @Override
    public void processFinish(String output, int type) {
        if (type == 3) {
            retrieveDiscounts();
        }
    }

    /**
     * Holds whichever update or maintenance dialog was shown last; each new dialog replaces the
     * reference.
     */
    AlertDialog updateDialog;

    /**
     * Compares the installed versionCode with android.min_version and checks
     * general.app_maintenance_mode, which wins over the version check. For example, versionCode 40
     * with min_version 42 shows the update dialog, and min_version 40 only logs. min_version is
     * read before the maintenance flag, so a config without an android block throws JSONException,
     * which is logged, and no dialog appears.
     */
    private void handleConfig(String configData) {
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            JSONObject config = new JSONObject(configData);
            int minAppVersion = config.getJSONObject("android").getInt("min_version");

            if (config.getJSONObject("general").getBoolean("app_maintenance_mode")) {
                showMaintenanceDialog(config.getJSONObject("general").getString("app_maintenance_msg"));
            } else {

                if (minAppVersion > versionCode) {
                    Log.i("CHECK APP VERS", "IS TOO OLD " + versionCode + " vs " + minAppVersion);
                    showUpdateDialog(config.getJSONObject("android").getString("update_msg"));
                } else {
                    Log.i("CHECK APP VERS", "IS GOOD " + versionCode + " vs " + minAppVersion);
                }
            }
        }catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "handleConfig: Couldn't find activity name", e);
        } catch (JSONException e) {
            Log.e(TAG, "handleConfig: Error parsing json", e);
        }
    }

    /**
     * The update dialog cannot be cancelled and has a single button that opens the store page for
     * this package and finishes the activity; if opening fails, the exception is printed and the
     * activity stays.
     */
    private void showUpdateDialog(String updateMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivitySupermarkets.this);
        builder.setCancelable(false);
        builder.setTitle("Er is een update beschikbaar!");
        builder.setMessage(updateMsg);
        builder.setPositiveButton(getString(R.string.popup_update_newversion), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getString(R.string.play_store_url) + getApplicationContext().getPackageName()));
                    startActivity(i);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * The maintenance dialog cannot be cancelled; its only button closes the dialog and finishes
     * the activity.
     */
    private void showMaintenanceDialog(String updateMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivitySupermarkets.this);
        builder.setCancelable(false);
        builder.setTitle("Gepland onderhoud");
        builder.setMessage(updateMsg);
        builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * Reads the ID of the last announcement seen (0 when none is stored) and asks the server for
     * the announcements after it; a successful, non-null body is passed to showAnnouncements.
     */
    private void loadAnnouncements() {
        SharedPreferences prefs = getSharedPreferences("AfgeprijsdShop_Preferences", Context.MODE_PRIVATE);
        int last_seen_announcement = prefs.getInt("announcement_seen", 0);

        Log.d(TAG, "loadAnnouncements: Last seen announcement is " + last_seen_announcement);

        AfgeprijsdApiManager.getInstance(this).getApi().getUnreadAnnouncements(String.valueOf(last_seen_announcement)).enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful() && response.body() != null) {
                    showAnnouncements(response.body());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "onFailure: Ran into issue: ");
                t.printStackTrace();
                // A Retrofit Call can run only once, so a timeout is retried with a clone that
                // reuses this same callback; each further timeout starts another clone, while
                // other failures end here.
                if (t.getCause() instanceof SocketTimeoutException) {
                    // Try again
                    call.clone().enqueue(this);
                }
            }
        });
    }

    /**
     * Parses the announcement list and shows the badge with its count when there is at least one,
     * hiding it otherwise. The count is then stored under "announcements" in the same preferences
     * file, so other screens can read the unread total.
     */
    private void showAnnouncements(String json) {
        Type listType = new TypeToken<List<Announcement>>() {
        }.getType();
        final List<Announcement> announcements = new Gson().fromJson(json, listType);

        if (announcements.size() > 0) {
            findViewById(R.id.lay_new_announcements).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_announces_no)).setText(String.valueOf(announcements.size()));
        } else {
            findViewById(R.id.lay_new_announcements).setVisibility(View.GONE);
        }

        // Store unread announces globally
        getSharedPreferences("AfgeprijsdShop_Preferences", Context.MODE_PRIVATE).edit().putInt("announcements", announcements.size()).apply();
    }
}
