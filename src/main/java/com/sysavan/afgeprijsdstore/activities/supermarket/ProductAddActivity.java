/*
 * Android screen that turns a scanned barcode into a product record and a price discount for the
 * signed-in shop user. On start it looks the EAN up in the app backend (result code 6) and, two
 * seconds later, in a product feed (code 5), then fills title, description and image from
 * whichever answers. A 13-digit code starting with "2" carries a price, which becomes the old
 * price, and its EAN is rebuilt from its first seven digits. The old price, new price and
 * percentage fields recompute one another through focus changes and debounced text watchers, and
 * autoPercentage sets the direction. Submitting checks the inputs, uploads the photo and saves the
 * product where needed. It then either hands a discount to DiscountInputActivity, or the THT
 * buttons save a one-day discount directly, with lookup and save results routed through
 * processFinish by integer code.
 */
package com.sysavan.afgeprijsdstore.activities.supermarket;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.CameraPreviewActivity;
import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.async.GetSingleProductWithEanTask;
import com.sysavan.afgeprijsdstore.async.SendPushTask;
import com.sysavan.afgeprijsdstore.async.TalvinexProductTask;
import com.sysavan.afgeprijsdstore.async.UpdateProductDescriptionTask;
import com.sysavan.afgeprijsdstore.async.UpdateProductEanTask;
import com.sysavan.afgeprijsdstore.async.UpdateProductImageTask;
import com.sysavan.afgeprijsdstore.async.UpdateProductTitleTask;
import com.sysavan.afgeprijsdstore.async.beacons.UploadDepartmentImageTask;
import com.sysavan.afgeprijsdstore.models.AppConfig;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.models.SupermarketObject;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.retrofit.BluebiiApiManager;
import com.sysavan.afgeprijsdstore.retrofit.ToStringConverterFactory;
import com.sysavan.afgeprijsdstore.utils.NetworkUtils;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.slidingmenu.lib.app.SlidingActivity;

import io.realm.Realm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.sysavan.gdprcompliance.GDPRHelper;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implementing AsyncResponse lets the task classes and the Retrofit callbacks here pass their
 * string results to processFinish, where the integer code picks the next step. SlidingActivity
 * provides the side menu that onCreate sets up through Utils.
 */
public class ProductAddActivity extends SlidingActivity implements AsyncResponse {

    /**
     * Camera flag for the product photo. checkIfPictureCanBeTaken and onSaveInstanceState reset it
     * to 0, and onResume takes the app's latest product bitmap only when it reads 1. It is public
     * and static, so code outside this class can set it.
     */
    public static int photo_shot;
    /**
     * Only read in this class, to gate extra toasts and logs in the upload paths.
     */
    boolean isDebuggable;
    private static final String TAG = "ADD_ACTIVITY_TAG";
    private static final String KEY_IMAGE_URL = "product_image_url";
    /**
     * Static gate for the not-found branch of result code 6. Only while it is true does that
     * branch close the loading dialog, and show a toast for the output "cc". The branch then
     * resets it to false.
     */
    public static boolean can_close_dialog = false;

    //user loc related
    private ImageView imgUserLoc;
    /**
     * Beacon-flow inputs. areFieldsFilled requires a non-empty name when from_beacon is set and
     * stores both texts in shared preferences.
     */
    private EditText etUserLocName, etUserLocDescription;

    /**
     * Shows the EAN. onCreate writes "EAN: " plus the code, and for a "2"-prefixed scan onStart
     * overwrites it with the bare rebuilt 13-digit code.
     */
    private TextView barcodeEan;
    private EditText productTitleET;
    private EditText productDescriptionET;
    private EditText oldPriceET;
    private EditText newPriceET;
    private EditText percentageET;
    private EditText amountET;
    /**
     * Product built by addProduct or addProductQuickTht, or taken from the feed result in code 5.
     * After a save its nid is set from the response, and productAdded adds it to the app's product
     * list when that EAN is not there yet.
     */
    private ProductObject savingProduct;
    /**
     * The four discount strings are raw field texts captured by areFieldsFilled. productAdded and
     * productAddedQuickTht parse them, so that call must run first.
     */
    private String discountNewPrice;
    private String discountOldPrice;
    private String discountAmount;
    private String discountPercentage;
    /**
     * Camera flag for the beacon location photo, reset to 0 when that camera opens.
     * hasPromotionImage and onResume accept the shared location bitmap only when it is 1.
     */
    public static int user_photo_shot = 0;
    private String productTitle, productDescription;
    /**
     * Current product bitmap, either from the camera through ShopClient or from a Glide load.
     * Submission stops with the no-image dialog while it is null, and offline sync stores it as
     * base64.
     */
    private Bitmap productImage;
    private ImageView productImageButton;
    private Button dataPost;
    /**
     * Image reference of the product, possibly a comma-separated list of names or URLs. Readers
     * take the last element as the current image, so "a.jpg,b.jpg" gives "b.jpg". Null or empty
     * means nothing has been uploaded yet, which makes a new-product submission upload first.
     */
    private String productImageURL;
    /**
     * progress blocks the screen while saving. loadingData covers the lookups and is set to null
     * wherever it is closed, so later close attempts skip it.
     */
    private ProgressDialog progress, loadingData;
    /**
     * Product parsed from the feed response. Code 5 uses it only when the backend lookup has not
     * already set existingProduct.
     */
    private ProductObject psProduct = null;
    /**
     * Marks that no image update is pending for an existing product. While it is false, submitting
     * an existing product online shows the still-uploading dialog instead of continuing.
     */
    private boolean doneLoadingImage = true;
    private boolean makroImported = false;
    /**
     * Direction of price recalculation. false (old price or percentage focused) derives the new
     * price; true (new price focused) derives the percentage from the old and new prices.
     */
    private boolean autoPercentage = false;
    /**
     * Kept in a field so the 10-second watchdog in productExistsInDatabase can check its status
     * and cancel it.
     */
    private GetSingleProductWithEanTask getProductFromDatabaseTask;
    private String productEAN;
    /**
     * Product already known for this EAN, normally set by result code 6. When present, and not a
     * feed product without a nid, submission reuses it instead of saving a new product.
     */
    private ProductObject existingProduct;
    private AfgeprijsdApiManager.AfgeprijsdApi afgeprijsdInterface;
    /**
     * Set when an upload result (code 100) comes back empty. The next submission of an existing
     * product then retries uploadImage instead of continuing.
     */
    private boolean imageFail = false;
    /**
     * descAtStart and titleAtStart hold the loaded description and upper-cased title. At save time
     * the field texts are compared against them, and a difference sends
     * UpdateProductDescriptionTask or UpdateProductTitleTask for the existing product.
     */
    private String descAtStart = "";
    private String titleAtStart = "";
    /**
     * True for a product that came from the feed or arrived from the backend without a nid. Such a
     * product without a nid is saved as new rather than reused.
     */
    private boolean isSyndicate = false;
    /**
     * When true, runSetup skips the delayed feed lookup.
     */
    protected boolean dontRunSyndicate = false;
    private TalvinexProductTask synP;
    /**
     * Price carried by a 13-digit "2"-prefixed barcode, in currency units. It stays 0 when the
     * code carries none, and runSetup then leaves the old price alone.
     */
    private float scannedPrice;
    /**
     * True when the extras ask to edit a stored discount. Saves then go through updateNode, and
     * the stored discount's ids, dates and beacon data are copied.
     */
    private boolean updateDiscount = false;
    /**
     * Discount loaded from Realm in update mode and null otherwise; the beacon check in
     * areFieldsFilled tests for null before using it.
     */
    DiscountObject mDiscount;

    private EasyTracker tracker;
    private OkHttpClient okHttpClient;
    /**
     * Beacon flow flag from the extras. It shows the location block, hides the THT buttons, and
     * makes submission require a location name and a location photo.
     */
    private boolean from_beacon = false;
    private Gson gson;
    private AfgeprijsdApiManager manager;
    private Retrofit retrofit;
    private String API = "";
    private RealmDiscount mRealmDiscount;
    private Button thtToday, thtTomorrow;
    /**
     * Set when the supermarket's early expiration flag is "1". The THT labels and the stored
     * best-before text then run one day later than the discount's end date.
     */
    private boolean hasEarlyTHT;
    /**
     * Which THT button was pressed. It is kept in a field because result code 701 re-enters
     * productAddedQuickTht after the product save returns.
     */
    private boolean discountForToday;
    private String productPrice;

    /**
     * Wraps the base context with Calligraphy so the font settings in the layout apply when the
     * views are inflated.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The launching intent must carry extras: "ean" for a new discount, or "update_discount" plus
     * an int "discount" for a stored one. The shared product bitmap is cleared early so the first
     * onStart runs the lookups, and Retrofit is set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_addproduct_new);
        Utils.setUpSlidingMenu(ProductAddActivity.this);
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        /*Analytics*/
        if (GDPRHelper.canUseAnalytics(this)) {
            tracker = EasyTracker.getInstance(this);
            try {
                // Tags analytics with the upper-cased supermarket title. A missing supermarket or
                // title throws NullPointerException, which is only printed so the screen still
                // opens.
                tracker.set(Fields.customDimension(2), ShopClient.Companion.getAppdata().getSuperMarket().getNode_title().toUpperCase());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        Bundle extras = getIntent().getExtras();

        ((ShopClient) getApplication()).setLatestProductImage(null);
        from_beacon = extras.getBoolean("from_beacon", false);
        TextView screen_title = findViewById(R.id.screen_header_title);
        RelativeLayout layout_user_loc = findViewById(R.id.lay_user_loc);
        LinearLayout tht_bar = findViewById(R.id.thtbuttonbar);
        if (from_beacon) {
            layout_user_loc.setVisibility(View.VISIBLE);
            screen_title.setText(getString(R.string.beacon_screen_title));
            tht_bar.setVisibility(View.GONE);
        } else {
            layout_user_loc.setVisibility(View.GONE);
        }

        barcodeEan = findViewById(R.id.productinput_eannumber);
        /*If the discount is opened from a myDiscount screen
        product id should be provided*/
        updateDiscount = extras.getBoolean("update_discount", false);
        if (updateDiscount) {
            int discount_id = extras.getInt("discount");
            // Finds the stored discount by its nid compared as text, so int 42 is matched as "42".
            // The following lines call into the result, so a match is required.
            mRealmDiscount = Realm.getDefaultInstance().where(RealmDiscount.class).equalTo("nid", discount_id + "").findFirst();
            mDiscount = mRealmDiscount.toDiscountObject(this);
            mDiscount.setContext(this);
            Log.i(TAG, "Discount is: " + extras.getString("discount"));
            productEAN = mRealmDiscount.getProd_ean();
            discountPercentage = String.valueOf(mDiscount.getPercentage());
            discountAmount = String.valueOf(mDiscount.getQuantityCurrent());
            // A beacon check containing "-1" marks a beacon discount, so editing it shows the
            // location block and prefills it through getBeaconScenario.
            if (mDiscount.getBeaconcheck().contains("-1") == true) {
                layout_user_loc.setVisibility(View.VISIBLE);
                getBeaconScenario(mDiscount.getBeaconID());
                screen_title.setText(getString(R.string.beacon_screen_title));
                tht_bar.setVisibility(View.GONE);
            }
        } else {
            // A new discount starts from the shop user's default percentage, which loadEditTexts
            // writes into the percentage field.
            discountPercentage = ShopClient.Companion.getAppdata().getShopUser().getDiscountPercentage();
            productEAN = extras.getString("ean");
        }

        // A 13-digit code starting with "2" carries a price in indexes 8 to 11, before the check
        // digit. For "2123456001995" that gives "0199", "199" after stripping leading zeros, and
        // 1.99 after dividing by 100. The EAN is then cut to "2123456". The lookahead keeps one
        // zero, so "0000" becomes "0".
        if ((productEAN.startsWith("2") && productEAN.length() == 13)) {
            productPrice = productEAN.substring(8, productEAN.length() - 1);
            productPrice = productPrice.replaceFirst("^0+(?!$)", "");
            scannedPrice = new Float(productPrice);
            scannedPrice = scannedPrice / 100;
            Log.e("productPrice", "ProductPrice = " + scannedPrice);
            productEAN = productEAN.substring(0, 7);
        }
        barcodeEan.setText("EAN: " + productEAN);

        // Must follow the discount setup: it writes discountPercentage into the percentage field
        // and, in update mode, reads mDiscount for the amount.
        loadEditTexts();

        productImageButton = findViewById(R.id.imageButton_addProductImage);
        productImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*Analytics*/
                EasyTracker easyTracker = EasyTracker.getInstance(ProductAddActivity.this);
                easyTracker.send(MapBuilder
                        .createEvent("ui_action",     // Event category (required)
                                "button_press",  // Event action (required)
                                "Add new product image",   // Event label
                                null)            // Event value
                        .build()
                );
                // Opens the camera; the photo comes back through ShopClient and is picked up in
                // onResume.
                checkIfPictureCanBeTaken();
            }
        });


        dataPost = findViewById(R.id.addproduct_ok);
        dataPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (productImage != null && !productImage.equals("null")) {
                    Log.i(TAG, "productImage1: NOT null.Is: " + productImageURL);
                } else {
                    Log.i(TAG, "productImage1: IS NULL");
                }

                // The button stays disabled while a submission runs. Validation failures and the
                // upload callbacks re-enable it, and arePricesCorrect re-enables it whatever it
                // returns.
                dataPost.setEnabled(false);

                // Checks run in order: a product bitmap (and in the beacon flow a location photo),
                // then non-empty fields, then positive prices with the old price above the new
                // one.
                if (productImage != null && hasPromotionImage()) {
                    if (areFieldsFilled()) {
                        if (arePricesCorrect()) {
                            /*If this product has already been added to the database (or from Syndicate Plus) once, we don't need to save it again*/
                            if (existingProduct != null && (!isSyndicate || (isSyndicate && existingProduct.getNid() != null))) {
                                Log.e(TAG, "existingProduct is not null");
                                // No product save is needed here. The existing product is
                                // serialised with only its @Expose fields and passed to
                                // productAdded, which reads its nid to build the discount. Network
                                // and DNS must both be available.
                                if (doneLoadingImage && Utils.isNetworkAvailable(ProductAddActivity.this) && NetworkUtils.Companion.getInstance(ProductAddActivity.this).resolveDns()) {
                                    String jsonExistingProduct;

                                    GsonBuilder builder = new GsonBuilder();
                                    builder.excludeFieldsWithoutExposeAnnotation();
                                    Gson gson = builder.create();
                                    jsonExistingProduct = gson.toJson(existingProduct);

                                    productAdded(jsonExistingProduct);
                                } else if (imageFail) {
                                    if (Utils.isNetworkAvailable(ProductAddActivity.this) && NetworkUtils.Companion.getInstance(ProductAddActivity.this).resolveDns()) {
                                        Toast.makeText(ProductAddActivity.this, "Er wordt nogmaal geprobeerd uw foto te uploaden", Toast.LENGTH_SHORT).show();
                                        uploadImage();
                                    } else {
                                        handleOfflineSync();
                                    }

                                } else {

                                    // The image update has not finished, so online the user is
                                    // told to wait; offline the product is queued.
                                    if (Utils.isNetworkAvailable(ProductAddActivity.this) && NetworkUtils.Companion.getInstance(ProductAddActivity.this).resolveDns()) {
                                        imageBeingUploaded();
                                    } else {
                                        handleOfflineSync();
                                    }
                                }


                            } else {
                                Log.e(TAG, "existingProduct might be null");
                                if (Utils.isNetworkAvailable(ProductAddActivity.this) && NetworkUtils.Companion.getInstance(ProductAddActivity.this).resolveDns()) {
                                    // New product. With an uploaded image name it is saved now.
                                    // Otherwise only the upload starts: it just records the file
                                    // name, so the save happens on a later tap once
                                    // productImageURL is set.
                                    progress.show();
                                    if (productImageURL != null && productImageURL.length() != 0) {
                                        addProduct();
                                    } else {
                                        uploadImage();
                                    }
                                } else {
                                    handleOfflineSync();
                                }
                            }
                        }
                    } else {
                        dataPost.setEnabled(true);
                        notAllFieldsFilled();
                    }
                } else {
                    dataPost.setEnabled(true);
                    noImageSelected();
                }
            }
        });

        Button cancelButton = findViewById(R.id.addproduct_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*Analytics*/
                EasyTracker easyTracker = EasyTracker.getInstance(ProductAddActivity.this);
                easyTracker.send(MapBuilder
                        .createEvent("ui_action",     // Event category (required)
                                "button_press",  // Event action (required)
                                "Cancel button in Product Add",   // Event label
                                null)            // Event value
                        .build()
                );
                finish();
            }
        });

        imgUserLoc = findViewById(R.id.img_user_loc);
        etUserLocName = findViewById(R.id.et_user_loc_name);
        etUserLocDescription = findViewById(R.id.et_user_loc_description);



        imgUserLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the camera for the location photo with image_delegate 3 (the product photo
                // uses 1). user_photo_shot is reset so onResume ignores any older location bitmap.
                Intent cameraIntent = new Intent(ProductAddActivity.this, CameraPreviewActivity.class);
                cameraIntent.putExtra("image_delegate", 3);
                startActivity(cameraIntent);
                user_photo_shot = 0;
            }
        });

        // The save spinner cannot be dismissed by the user. The lookup spinner below can, and its
        // closers check isShowing before dismissing.
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("Product wordt opgeslagen...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        loadingData = new ProgressDialog(this);
        loadingData.setCancelable(true);
        loadingData.setMessage("Product data wordt opgehaald...");
        loadingData.setProgressStyle(ProgressDialog.STYLE_SPINNER);


        thtToday = findViewById(R.id.addproduct_thttoday);
        thtTomorrow = findViewById(R.id.addproduct_thttomorrow);
        // The "dd-M" pattern prints a two-digit day and an unpadded month. With early expiration
        // the two labels move one day on, to tomorrow and the day after, which matches the
        // best-before text productAddedQuickTht stores for each button.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-M");
        SupermarketObject superMarket = ShopClient.Companion.getAppdata().getSuperMarket();
        if (superMarket.getEarly_expiration_date() != null && superMarket.getEarly_expiration_date().equalsIgnoreCase("1")) {
            calendar.add(Calendar.DATE, 1);
            thtToday.setText("THT " + dateFormat.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 1);
            thtTomorrow.setText("THT " + dateFormat.format(calendar.getTime()));
            hasEarlyTHT = true;
        } else {
            thtToday.setText("THT " + dateFormat.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 1);
            thtTomorrow.setText("THT " + dateFormat.format(calendar.getTime()));
            hasEarlyTHT = false;
        }
        // true means the discount ends today and false means tomorrow; the flag is stored in
        // discountForToday for the code-701 step.
        thtToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleThtButton(true);
            }
        });
        thtTomorrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleThtButton(false);
            }
        });
        // Retrofit is built last, after the views and listeners exist; the callbacks that use
        // manager only run after user actions or the lookups.
        setUpRetrofit();
    }


    /**
     * Builds a Retrofit client on the url_base resource with 15-second connect and read timeouts
     * and a string converter, so responses arrive as raw strings that callers parse as JSON
     * themselves. Product and discount saves use the shared AfgeprijsdApiManager stored in
     * manager.
     */
    private void setUpRetrofit() {
        API = getString(R.string.url_base);
        gson = new Gson();
        okHttpClient = new OkHttpClient().newBuilder().connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(API)
                .client(okHttpClient)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        afgeprijsdInterface = retrofit.create(AfgeprijsdApiManager.AfgeprijsdApi.class);
        manager = AfgeprijsdApiManager.getInstance(this);
    }

    /**
     * Fetches the beacon message for a beacon id and prefills the location block from the first
     * element of the returned JSON array: first the employee image into imgUserLoc, then name and
     * description. A parse error or missing key is printed and stops the remaining fields from
     * being set; a failed call is only logged.
     */
    private void getBeaconScenario(String id) {
        BluebiiApiManager.getInstance(this).getApi().getRndMsg(id).enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    JSONArray responseArray = new JSONArray(response.body());
                    JSONObject beaconObject = responseArray.getJSONObject(0);
                    Glide.with(ProductAddActivity.this).load("http://media.beacon-host.example/sites/default/files/" + beaconObject.getString("default_employeeimage")).into(imgUserLoc);
                    etUserLocName.setText(beaconObject.getString("employeename"));
                    etUserLocDescription.setText(beaconObject.getString("default_description"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d(TAG, "onFailure: GetBeaconScenario Error is " + t.getMessage());
            }
        });
    }

    /**
     * THT button path. It runs the same checks and choices as the submit button, but it shows the
     * spinner at once and ends in productAddedQuickTht, which saves a one-day discount directly
     * instead of opening DiscountInputActivity. Every rejected check dismisses the spinner.
     */
    private void handleThtButton(boolean today) {
        discountForToday = today;
        progress.show();
        if (productImage != null && hasPromotionImage()) {
            if (areFieldsFilled()) {
                if (arePricesCorrect()) {
                    /*If this product has already been added to the database (or from Syndicate Plus) once, we don't need to save it again*/
                    if (existingProduct != null && (!isSyndicate || (isSyndicate && existingProduct.getNid() != null))) {
                        Log.e(TAG, "existingProduct is not null");
                        if (doneLoadingImage && Utils.isNetworkAvailable(ProductAddActivity.this) && NetworkUtils.Companion.getInstance(ProductAddActivity.this).resolveDns()) {
                            String jsonExistingProduct;
                            GsonBuilder builder = new GsonBuilder();
                            builder.excludeFieldsWithoutExposeAnnotation();
                            Gson gson = builder.create();
                            jsonExistingProduct = gson.toJson(existingProduct);
                            // Existing product with its image settled: the discount is built and
                            // saved straight away for today or tomorrow.
                            productAddedQuickTht(jsonExistingProduct, today);
                        } else if (imageFail) {
                            if (Utils.isNetworkAvailable(ProductAddActivity.this) && NetworkUtils.Companion.getInstance(ProductAddActivity.this).resolveDns()) {
                                Toast.makeText(ProductAddActivity.this, "Er wordt nogmaal geprobeerd uw foto te uploaden", Toast.LENGTH_SHORT).show();
                                uploadImage();
                            } else {
                                handleOfflineSync();
                            }

                        } else {
                            if (Utils.isNetworkAvailable(ProductAddActivity.this) && NetworkUtils.Companion.getInstance(ProductAddActivity.this).resolveDns()) {
                                imageBeingUploaded();
                            } else {
                                handleOfflineSync();
                            }
                        }
                    } else {
                        Log.e(TAG, "existingProduct might be null");
                        if (Utils.isNetworkAvailable(ProductAddActivity.this) && NetworkUtils.Companion.getInstance(ProductAddActivity.this).resolveDns()) {

                            // With an uploaded image the product is saved and code 701 continues
                            // into productAddedQuickTht. Without one only the upload starts, and
                            // its callbacks dismiss the spinner.
                            if (productImageURL != null && productImageURL.length() != 0) {
                                addProductQuickTht();
                            } else {
                                uploadImage();
                            }
                        } else {
                            handleOfflineSync();
                        }
                    }
                } else {
                    // arePricesCorrect has already shown its dialog (unless parsing failed) and
                    // re-enabled the submit button, so only the spinner is left to close.
                    progress.dismiss();
                }
            } else {
                progress.dismiss();
                dataPost.setEnabled(true);
                notAllFieldsFilled();
            }
        } else {
            progress.dismiss();
            dataPost.setEnabled(true);
            noImageSelected();
        }
    }

    /**
     * Opens the camera with image_delegate 1 and resets photo_shot, so onResume does not take an
     * earlier product bitmap until the flag is raised again.
     */
    private void checkIfPictureCanBeTaken() {
        Intent cameraIntent = new Intent(this, CameraPreviewActivity.class);
        cameraIntent.putExtra("image_delegate", 1);
        startActivity(cameraIntent);
        photo_shot = 0;
    }

    /**
     * Runs the lookups only while the app holds no product bitmap, which is the case once onCreate
     * has cleared it; returning from the camera with a photo skips them. runSetup is posted 300 ms
     * later, after the loading dialog is shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (GDPRHelper.canUseAnalytics(this)) {
            tracker.activityStart(this);
        }
        Log.d(TAG, "onStart: Starting activity add product at " + System.currentTimeMillis());
        if (((ShopClient) getApplication()).getLatestProductImage() == null) {
            if (loadingData != null) {
                loadingData.show();
            }
            new Handler().postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              runSetup();
                                          }
                                      },
                    300L);
            if (GDPRHelper.canUseAnalytics(this)) {
                tracker.set(Fields.customMetric(2), "1");
            }
        }

        // Rebuilds a "2"-prefixed code into an EAN-13: it keeps seven digits, pads to twelve with
        // zeros and appends the check digit from Utils. "2123456" becomes "212345600000" plus its
        // check digit. Repeating this on the result gives the same code, so the later repeats in
        // runSetup and addProduct do not change it.
        if (productEAN.startsWith("2") && productEAN.length() >= 7) {
            productEAN = productEAN.substring(0, 7);
            productEAN = String.format("%-12s", productEAN).replace(' ', '0');
            String checksumDigit = Utils.getEanCheckSumDigit(productEAN);
            productEAN = productEAN + checksumDigit;
            barcodeEan.setText(productEAN);
        }
    }

    /**
     * Fills prices and starts the lookups. In update mode the stored discount prices go in first,
     * and a scanned price then overwrites the old price and recalculates the new one. Online, the
     * backend lookup starts at once and the feed lookup follows two seconds later. Offline, the
     * loading dialog is closed and a toast says product data cannot be loaded.
     */
    private void runSetup() {
        if (updateDiscount) {
            loadProductPriceData();
        }
        if (productEAN.startsWith("2") && scannedPrice > 0) {
            Log.e("ScannedPrice", "ScannedPrice onStart " + scannedPrice);
            // String.format uses the default locale, so the text may already hold a comma;
            // replacing any remaining point gives the comma form the price fields use, e.g. 1.99
            // becomes "1,99".
            productPrice = String.format("%.2f", scannedPrice);
            productPrice = productPrice.replace(".", ",");
            oldPriceET.setText(productPrice);
            recalculatePrice();
            productEAN = productEAN.substring(0, 7);
            productEAN = String.format("%-12s", productEAN).replace(' ', '0');
            String checksumDigit = Utils.getEanCheckSumDigit(productEAN);
            productEAN = productEAN + checksumDigit;
        }
        if (Utils.isNetworkAvailable(ProductAddActivity.this) && NetworkUtils.Companion.getInstance(ProductAddActivity.this).resolveDns()) {

            // The feed answer is handled in code 5, which fills the form only if the backend
            // lookup has not set existingProduct by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dontRunSyndicate) {
                        Log.e(TAG, "run: Checking in syndicate");
                        productExistsInSyndicate(productEAN);
                    } else {
                        Log.e(TAG, "run: Not running Syndicate ");
                    }
                }
            }, 2000L);

            Log.e("Checking in backend", "Checking in backend");
            // The backend stores "2"-prefixed products under their seven-digit prefix, so only
            // that part is sent; other codes go whole.
            if (productEAN.startsWith("2") && productEAN.length() >= 7) {
                String shortEan = productEAN.substring(0, 7);
                productExistsInDatabase(shortEan);
            } else {
                productExistsInDatabase(productEAN);
            }

        } else {
            // The dialog is closed only when the activity is not finishing, and errors from
            // dismiss are swallowed. The finally block nulls the field, so later closers skip it.
            try {
                if (!isFinishing() && loadingData != null && loadingData.isShowing()) {
                    loadingData.dismiss();
                    Log.e(TAG, "Loading dialog closed 418");
                }
            } catch (Exception e) {
            } finally {
                loadingData = null;
            }
            Toast.makeText(ProductAddActivity.this, "U heeft momenteel geen internetverbinding. Hierdoor kan online productinformatie niet worden ingeladen.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (GDPRHelper.canUseAnalytics(this)) {
            tracker.activityStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Resets both camera flags, so a recreated screen does not take a shared bitmap in onResume
     * until a camera result raises a flag again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.i(TAG, "OnSaveInstanceState");
        photo_shot = 0;
        user_photo_shot = 0;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(TAG, "OnRestoreInstanceState");
    }

    /**
     * Re-enables submit and picks up camera results from ShopClient. A new product photo
     * (photo_shot 1) is shown, kept as productImage and uploaded at once when online; otherwise
     * the image is reloaded from productImageURL. In the beacon flow a new location photo is
     * uploaded the same way and reports back with code 1000.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume. photo_shot: " + String.valueOf(photo_shot) + " user_photo_shot: " + String.valueOf(user_photo_shot));
        dataPost.setEnabled(true);

        ShopClient client = ((ShopClient) getApplication());

        if (client.getLatestProductImage() != null && photo_shot == 1) {
            Log.i(TAG, "Load 1");
            productImageButton.setImageBitmap(client.getLatestProductImage());
            productImage = client.getLatestProductImage();

            if (Utils.isNetworkAvailable(ProductAddActivity.this) && NetworkUtils.Companion.getInstance(ProductAddActivity.this).resolveDns()) {
                uploadImage();
            }

        } else {
            initializeProductImage();
        }

        if (from_beacon && client.getLatestUserLocImage() != null && user_photo_shot == 1) {
            imgUserLoc.setImageBitmap(client.getLatestUserLocImage());
            if (Utils.isNetworkAvailable(ProductAddActivity.this) && NetworkUtils.Companion.getInstance(ProductAddActivity.this).resolveDns()) {
                uploadUserImage();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Replaces the stored intent so getIntent returns the newest one. The extras are read only in
     * onCreate, so this alone does not reload the form.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Debounced handler for the old price field. Both watchers are detached so the rewrites here
     * schedule no further run. The text is normalised to one decimal comma: ",." ",," and ".."
     * collapse to ".", every point becomes a comma, and parts after the first comma are joined.
     * "1.50" becomes "1,50" and "1,2,3" becomes "1,23".
     */
    private void recalculateFromOldPrice() {
        oldPriceET.removeTextChangedListener(oldWatcher);
        newPriceET.removeTextChangedListener(newWatcher);
        String price = oldPriceET.getEditableText().toString().replace(",.", ".").replace(",,", ".").replace("..", ".").replace(".", ",");
        String[] results = price.split(",");
        if (results.length > 1) { //multiple commas?
            for (int i = 1; i < results.length; i++) {
                results[i] = results[i].replace(",", "");
            }
            results[0] += ",";
            // builder is a shared field, so it is emptied right after use for the next call.
            for (String s :
                results) {
                builder.append(s);
            }
            price = builder.toString();
            builder.setLength(0);
        }
        oldPriceET.setText(price);
        Log.i(TAG, "Price at 556 is: " + price);
        // The length is taken before recalculatePrice rewrites the field, and the cursor is then
        // put at that position, the end of the normalised text.
        int position = oldPriceET.getText().length();
        recalculatePrice();
        oldPriceET.setSelection(position);
        oldPriceET.addTextChangedListener(oldWatcher);
        newPriceET.addTextChangedListener(newWatcher);
    }

    /**
     * Debounced handler for the new price field. It normalises the text like
     * recalculateFromOldPrice and, only when autoPercentage is set, derives the percentage as 100
     * - 100 * new / old, truncated to two decimals. Old 4 and new 3 give "25.00"; old 3 and new 2
     * give "33.33".
     */
    private void recalculateFromNewPrice() {
        Log.d(TAG, "recalculateFromNewPrice: Calculating price from new field");
        newPriceET.removeTextChangedListener(newWatcher);
        oldPriceET.removeTextChangedListener(oldWatcher);
        String price = newPriceET.getEditableText().toString().replace(",.", ".").replace(",,", ".").replace("..", ".").replace(".", ",");
        String[] results = price.split(",");
        if (results.length > 1) { //multiple commas?
            for (int i = 1; i < results.length; i++) {
                results[i] = results[i].replace(",", "");
            }
            results[0] += ",";
            for (String s :
                results) {
                builder.append(s);
            }
            price = builder.toString();
            builder.setLength(0);
        }

        newPriceET.setText(price);
        int position = newPriceET.getText().length();
        newPriceET.setSelection(position);
        String oldPrice = oldPriceET.getText().toString().replace(",", ".");
        String discount = percentageET.getText().toString().replace(",", ".");
        String newPrice = newPriceET.getText().toString().replace(",", ".");

        // Skips the percentage step for an empty or zero old price, an empty new price, or either
        // one starting with a separator. A non-numeric value only prints the
        // NumberFormatException.
        if (autoPercentage && oldPrice.length() > 0 && newPrice.length() > 0 && !oldPrice.equalsIgnoreCase("0") && !oldPrice.equalsIgnoreCase("0,") && !oldPrice.equalsIgnoreCase("0.")
                && !oldPrice.startsWith(",") && !oldPrice.startsWith(".")
                && !newPrice.startsWith(",") && !newPrice.startsWith(".")) {
            double percentage;
            double old;
            double newP;
            try {
                old = Double.parseDouble(oldPrice);
                newP = Double.parseDouble(newPrice);
                percentage = 100 - (100 * newP / old);
                BigDecimal bdPercentage = new BigDecimal(percentage).setScale(2, BigDecimal.ROUND_DOWN);
                // The percentage is written with a decimal point; recalculatePrice turns commas
                // into points before parsing, so both forms are read back alike.
                percentageET.setText(bdPercentage.toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        newPriceET.addTextChangedListener(newWatcher);
        oldPriceET.addTextChangedListener(oldWatcher);
    }

    /**
     * Finds the inputs and wires them. The two price fields, the percentage and the amount share
     * priceChangeListener, and the two price fields also get debounced watchers. The percentage
     * starts from discountPercentage, the shop default or the stored discount's value. Enter key
     * events in the description are consumed, so they add no line break.
     */
    private void loadEditTexts() {
        productTitleET = findViewById(R.id.productinput_producttitle);
        productDescriptionET = findViewById(R.id.productinput_description);
        oldPriceET = findViewById(R.id.productinput_oldprice);
        oldPriceET.setOnFocusChangeListener(priceChangeListener);
        oldPriceET.addTextChangedListener(oldWatcher);
        newPriceET = findViewById(R.id.productinput_newprice);
        newPriceET.setOnFocusChangeListener(priceChangeListener);
        newPriceET.addTextChangedListener(newWatcher);
        percentageET = findViewById(R.id.productinput_percentage);
        percentageET.setOnFocusChangeListener(priceChangeListener);
        percentageET.setText(discountPercentage);
        amountET = findViewById(R.id.productinput_amount);
        amountET.setOnFocusChangeListener(priceChangeListener);

        if (updateDiscount) {
            amountET.setText(String.valueOf(mDiscount.getQuantityCurrent()));
        }

        productDescriptionET.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Derives the new price from the old price and the percentage, only while autoPercentage is
     * false and the percentage text does not start with "0". new = old - old / 100 * percentage,
     * rounded half-even to cents, so old "2,00" and 25 give "1,50". Empty, zero or separator-led
     * inputs leave the fields as they are.
     */
    private void recalculatePrice() {
        if (!percentageET.getText().toString().startsWith("0") && !autoPercentage) {
            // Detaching the new price watcher keeps this write from scheduling
            // recalculateFromNewPrice, which would recompute the percentage from the result.
            newPriceET.removeTextChangedListener(newWatcher);
            String oldPrice = oldPriceET.getText().toString().trim().replace(",", ".");
            String percentage = percentageET.getText().toString().replace(",", ".");
            String newPrice = newPriceET.getText().toString().trim().replace(",", ".");

            if (oldPrice.length() > 0 && !oldPrice.equalsIgnoreCase("0") && !oldPrice.equalsIgnoreCase("0,") && !oldPrice.equalsIgnoreCase("0.")
                    && !oldPrice.startsWith(",") && !oldPrice.startsWith(".")
                    && !newPrice.startsWith(",") && !newPrice.startsWith(".")
                    && percentage.length() > 0) {
                // Commas were turned into points above, so US symbols let DecimalFormat read
                // "2.50" as 2.5 whatever the device locale.
                DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
                double result;
                double oldP;
                double newP;
                try {
                    oldP = df.parse(oldPrice).doubleValue();
                    newP = df.parse(percentage).doubleValue();
                    newP = oldP - ((oldP / 100) * (newP));
                    result = newP;
                    BigDecimal bdResult = new BigDecimal(result).setScale(2, RoundingMode.HALF_EVEN);
                    newPriceET.setText(bdResult.toString().replace(".", ","));
                    oldPriceET.setText(oldPrice.replace(".", ","));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            newPriceET.addTextChangedListener(newWatcher);
        }
    }


    /**
     * Searches the app's cached products for this EAN within the user's supermarket chain. A
     * product's chain is its unformatted chain id when set, otherwise the last run of digits in
     * its formatted chain id, so a value holding "3" and then "15" counts as 15. A trimmed,
     * case-insensitive EAN match in the same chain becomes existingProduct, closes the loading
     * dialog and returns true.
     */
    private boolean productExistsInLocal(String ean) {
        int selectedChain = Integer.parseInt(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID());
        int chainID = 0;

        List<ProductObject> products = new ArrayList<>(ShopClient.Companion.getAppdata().getProducts());
        products.removeAll(Collections.singleton(null));

        for (ProductObject p : products) {
            if (p != null && p.getEanCode() == null) {
                products.remove(p);
                ShopClient.Companion.getAppdata().getProducts().remove(p);
            }
        }

        for (ProductObject p : products) {
            chainID = 0;
            Log.e("COMPARING ", p.getEanCode() + "TOtal products size = " + products.size());
            if ((p.getUnformattedSupermarketChainId() != null && p.getUnformattedSupermarketChainId().length() > 0)) {
                chainID = Integer.valueOf(p.getUnformattedSupermarketChainId());
            } else if (p.getSupermarketChainID() != null) {
                Pattern pat = Pattern.compile("\\d+");
                Matcher mat = pat.matcher(p.getSupermarketChainID());
                while (mat.find()) {
                    chainID = Integer.valueOf(mat.group(0));
                }
            }
            if (p.getEanCode() != null && p.getEanCode().length() > 0
                    && p.getEanCode().trim().equalsIgnoreCase(ean)) {
                if (chainID == selectedChain) {
                    existingProduct = p;
                    try {
                        if (!isFinishing() && loadingData != null && loadingData.isShowing()) {
                            loadingData.dismiss();
                            Log.e(TAG, "Loading dialog closed 793");
                        }
                    } catch (Exception e) {
                    } finally {
                        loadingData = null;
                    }
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Looks for the EAN among products queued offline. A match whose chain id text contains the
     * user's chain id becomes existingProduct and closes the loading dialog.
     */
    private boolean productExistsInUnsynced(String ean) {
        if (ShopClient.Companion.getAppdata() != null) {
            List<ProductObject> products = ShopClient.Companion.getAppdata().getUnsyncedProducts();
            String selectedChainId = ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID();
            for (ProductObject p : products) {
                if (p.getEanCode().equalsIgnoreCase(ean)) {
                    if (p.getSupermarketChainID().contains(selectedChainId)) {
                        loadingData.dismiss();
                        Log.e(TAG, "Loading dialog closed 828");
                        existingProduct = p;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Asks the feed endpoint for the EAN. A body longer than five characters is read as a JSON
     * array, and its first element's prodName, eanCode and image go into psProduct before code 5
     * runs. A shorter body such as "[]" goes to code 5 unchanged and a null body as "". A parse
     * error skips code 5, and a failed call is not handled.
     */
    private void productExistsInSyndicate(String ean) {
        Call<String> checkInSyndicate = AfgeprijsdApiManager.getInstance(this).getApi().getProductFromPSFoodService(ean);
        checkInSyndicate.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {
                    if (response.body().length() > 5) {
                        JSONObject prodObject;
                        try {
                            JSONArray prodArray = new JSONArray(response.body());
                            prodObject = prodArray.getJSONObject(0);
                            ProductObject psProd = new ProductObject();
                            psProd.setNode_title(prodObject.getString("prodName"));
                            psProd.setEanCode(prodObject.getString("eanCode"));
                            psProd.setImageurl(prodObject.getString("image"));
                            psProduct = psProd;
                            processFinish(response.body(), 5);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        processFinish(response.body(), 5);
                    }
                } else {
                    processFinish("", 5);
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * Starts GetSingleProductWithEanTask with result code 6 and arms a 10-second watchdog. If the
     * task is still running then, it is cancelled and the loading dialog is closed on the UI
     * thread, so the screen does not stay blocked by a slow lookup.
     */
    private void productExistsInDatabase(String ean) {
        getProductFromDatabaseTask = new GetSingleProductWithEanTask(ProductAddActivity.this, this, 6);
        getProductFromDatabaseTask.execute(ean);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getProductFromDatabaseTask.getStatus() == AsyncTask.Status.RUNNING) {
                    getProductFromDatabaseTask.cancel(true);
                    ProductAddActivity.this.runOnUiThread(new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                  try {
                                                                      if (ProductAddActivity.this != null) {
                                                                          if (!isFinishing() && loadingData != null && loadingData.isShowing()) {
                                                                              loadingData.dismiss();
                                                                              Log.e(TAG, "Loading dialog closed 884");
                                                                          }
                                                                      }
                                                                  } catch (Exception e) {
                                                                  } finally {
                                                                      loadingData = null;
                                                                  }
                                                              }
                                                          }
                    );

                }
            }
        }, 10000);
    }

    /**
     * Fills the form from existingProduct: the title (the stored discount's title in update mode),
     * the description when present and not the text "null", and the image through loadImage when
     * the URL is longer than six characters. The start title and description are recorded for
     * change detection. Offline in update mode the old price comes from the discount, and a
     * seven-digit "2" code takes the scanned price; both then recalculate the new price.
     */
    private void loadProductData(String ean) {
        if (updateDiscount) {
            loadProductPriceData();
        }
        existingProduct.setContext(this);
        if (updateDiscount == true) {
            productTitleET.setText(mDiscount.getTitle());
        } else {
            productTitleET.setText(existingProduct.getNode_title().toUpperCase());
        }
        titleAtStart = existingProduct.getNode_title().toUpperCase();
        if (existingProduct.getDescription() != null && !existingProduct.getDescription().equalsIgnoreCase("null")) {
            productDescriptionET.setText(existingProduct.getDescription());
            descAtStart = existingProduct.getDescription();
        }
        productImageURL = existingProduct.getImageurl();
        Log.i(TAG, "Load 2. Product image URL: " + existingProduct.getImageurl());
        if (productImageURL != null && productImageURL.length() > 6) {
            loadImage(productImageURL);
            Log.i(TAG, "Load 2");
        } else {
            Log.i(TAG, "Load 2 NULL");
        }
        if (!Utils.isNetworkAvailable(this) && mDiscount != null) {
            Log.i(TAG, "My handle! ScannedPrice: " + mDiscount.getOldPrice(false));
            productPrice = mDiscount.getOldPrice(false);
            productPrice = productPrice.replace(".", ",");
            oldPriceET.setText(productPrice);
            Log.i(TAG, "Price at 921: " + productPrice);
            recalculatePrice();
        }
        if ((productEAN.startsWith("2") && productEAN.length() == 7)) {
            Log.e("ScannedPrice", "ScannedPrice onStart " + scannedPrice);
            productPrice = String.format("%.2f", scannedPrice);
            productPrice = productPrice.replace(".", ",");
            oldPriceET.setText(productPrice);
            Log.i(TAG, "Price 908");
            recalculatePrice();
        }
    }

    /**
     * Puts the stored discount's old and new prices into the fields with any decimal point turned
     * into a comma, e.g. "2.50" becomes "2,50".
     */
    private void loadProductPriceData() {
        String mOldPrice = mDiscount.getOldPrice(false);
        Log.i(TAG, "Load Data. Old price-" + mOldPrice);
        mOldPrice = mOldPrice.replace(".", ",");
        oldPriceET.setText(mOldPrice);
        Log.i(TAG, "Price at 941 is: " + mOldPrice);
        String mNewPrice = mDiscount.getNewPrice(false);
        mNewPrice = mNewPrice.replace(".", ",");
        newPriceET.setText(mNewPrice);
    }

    /**
     * Resolves a stored image reference and loads it into the image button and productImage. A
     * reference without "http:" is read as a comma-separated list: its last name goes after the
     * upload location of the new or old backend, chosen by whether the user's chain is in the
     * config's new-backend list. A failed load leaves the current image; returning false lets
     * Glide carry on with its normal handling.
     */
    private void loadImage(String url) {
        if (!url.contains("http:")) {
            String[] urls = url.split(",");
            url = getString(Arrays.asList(AppConfig.Companion.getInstance(this).getChainsOnNewBackend()).contains(
                    ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID()) ?
                    R.string.url_base_new : R.string.url_base)
                    + getString(R.string.url_uploadedfile_location) + urls[urls.length - 1];
        }

        Glide.with(this)
                .asBitmap()
                .load(url)
                .listener(new RequestListener<Bitmap>() {


                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        productImage = resource;
                        productImageButton.setImageBitmap(productImage);
                        return false;
                    }
                }).submit();
    }

    /**
     * Reloads the product image from productImageURL when a URL is known and the network is up. A
     * plain name (no "http") is the last comma item, placed under the upload location of the
     * url_base_new resource. On success the bitmap is shown, kept in productImage and shared
     * through ShopClient; a failure is only logged.
     */
    private void initializeProductImage() {
        String url = getString(R.string.url_base_new);
        String imageUrl;
        if (productImageURL != null) {
            if (Utils.isNetworkAvailable(ProductAddActivity.this)) {
                if (!productImageURL.contains("http")) {
                    String[] urls = productImageURL.split(",");
                    imageUrl = url + getString(R.string.url_uploadedfile_location) + urls[urls.length - 1];
                } else {
                    imageUrl = productImageURL;
                }

                Glide.with(this)
                        .asBitmap()
                        .load(imageUrl)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                Log.e(TAG, "onLoadFailed: Error loading image " + e.getMessage());
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                productImage = resource;
                                productImageButton.setImageBitmap(productImage);
                                setClientImage(productImage);
                                return false;
                            }
                        }).submit();
                Log.i(TAG, "Load 1.1");
            }
        }
    }


    /**
     * Shares the bitmap through the application object, where uploadImage reads it and onStart
     * checks it to decide whether to run the lookups.
     */
    private void setClientImage(Bitmap image) {
        ((ShopClient) getApplication()).setLatestProductImage(image);
    }

    /**
     * Tells the user a product photo is required and, when analytics are allowed, logs an error
     * event. The OK handler is empty because the dialog closes itself.
     */
    private void noImageSelected() {
        final String message = getString(R.string.missing_image_product);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });

        AlertDialog alertdialog = alert.create();
        alertdialog.show();

        if (GDPRHelper.canUseAnalytics(this)) {
            EasyTracker easyTracker = EasyTracker.getInstance(this);
            easyTracker.send(MapBuilder
                    .createEvent("Error",     // Event category (required)
                            "Caught error",  // Event action (required)
                            "User didn't add product image",   // Event label
                            null)            // Event value
                    .build()
            );
        }
    }

    /**
     * Used when an existing product is submitted while its image update is still pending. It
     * closes the spinner, re-enables submit and shows the still-uploading message.
     */
    private void imageBeingUploaded() {
        progress.dismiss();
        dataPost.setEnabled(true);
        final String message = getString(R.string.still_uploading_image);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });

        AlertDialog alertdialog = alert.create();
        alertdialog.show();

    }

    /**
     * Uploads the app's latest product bitmap as base64 in a small JSON body. The file name is the
     * start time in milliseconds plus ".jpg", such as "1700000000000.jpg". Success passes that
     * name to imageUploaded. An HTTP error or network failure clears the shared bitmap and shows
     * an error toast, and with no bitmap only the toast appears.
     */
    private void uploadImage() {
        Log.i("Uploading", "Uploading image");
        if (isDebuggable == true) {
            Toast.makeText(this, "Foto wordt geupload", Toast.LENGTH_SHORT).show();
        }
        final long startTime = System.currentTimeMillis();

        final String filename = String.valueOf(startTime);

        final ShopClient client = ((ShopClient) getApplication());
        if (client.getLatestProductImage() != null) {

            String imageString = String.format("{\"filename\": \"%s.jpg\",\"file\":\"%s\"}",
                    filename, Utils.encodeTobase64(client.getLatestProductImage()));
            Call<String> uploadImage = AfgeprijsdApiManager.getInstance(this).getApi().saveFileNew(imageString);
            uploadImage.enqueue(new Callback<String>() {

                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    progress.dismiss();
                    dataPost.setEnabled(true);
                    // A non-2xx answer counts as a failed upload. The shared bitmap is dropped, so
                    // onStart and onResume behave as if no new photo was taken.
                    if (!response.isSuccessful()) {
                        ((ShopClient) getApplication()).setLatestProductImage(null);
                        Toast.makeText(ProductAddActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                        return;
                    }
                    imageUploaded(filename + ".jpg");
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    progress.dismiss();
                    dataPost.setEnabled(true);
                    ((ShopClient) getApplication()).setLatestProductImage(null);
                    Toast.makeText(
                            ProductAddActivity.this,
                            getString(R.string.error_saving_productimage),
                            Toast.LENGTH_LONG
                    ).show();

                }

            });
        } else {
            progress.dismiss();
            Toast.makeText(this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records an uploaded file name. productImage is refreshed from ShopClient before the shared
     * bitmap is cleared. With no existing product the name becomes productImageURL for addProduct.
     * For an existing product the name is appended to its original image list, so "a.jpg" becomes
     * "a.jpg,1700000000000.jpg". Every branch below sets doneLoadingImage.
     */
    private void imageUploaded(String url) {
        if (isDebuggable) {
            Log.i(TAG, "Image done uploading");
            Toast.makeText(this, "Foto is klaar met uploaden", Toast.LENGTH_SHORT).show();
        }
        ShopClient client = (ShopClient) getApplication();
        productImage = client.getLatestProductImage();

        if (productImage == null) {
            Log.i(TAG, "productImage: IS NULL");
        } else {
            Log.i(TAG, "productImage: NOT null");
        }

        ((ShopClient) getApplication()).setLatestProductImage(null);

        if (existingProduct == null) {
            productImageURL = url;

            doneLoadingImage = true;
        } else {
            if (productImageURL != null) {
                productImageURL = url;
            } else {
                makroImported = true;
                productImageURL = url;
            }
            existingProduct.setImageurl(existingProduct.getOriginalImageUrl() + "," + url);
            // A feed product is updated on the server only when it has a nid and productImageURL
            // holds a comma. A product that is not from the feed is updated through updateImage in
            // any case.
            if (isSyndicate && productImageURL.contains(",") && existingProduct.getNid() != null) {
                doneLoadingImage = true;
                updateImage();
            } else if (isSyndicate && productImageURL.contains(",") && existingProduct.getNid() == null) {
                doneLoadingImage = true;
                if (isDebuggable) {
                    Toast.makeText(ProductAddActivity.this, "Nog niet opgeslagen product, nu meerdere images", Toast.LENGTH_SHORT).show();
                }
            } else if (!isSyndicate) {

                doneLoadingImage = true;
                updateImage();
            } else if (isSyndicate && !productImageURL.contains(",")) {
                doneLoadingImage = true;
            }

        }
    }

    /**
     * Sends productImageURL with the existing product's nid through UpdateProductImageTask; the
     * outcome comes back as code 102.
     */
    private void updateImage() {
        UpdateProductImageTask netTask = new UpdateProductImageTask(this, 102);
        netTask.delegate = this;
        netTask.execute(productImageURL, existingProduct.getNid());
        Log.i(TAG, "UpdateImage: " + productImageURL);
    }

    /**
     * Queues the product when offline. It uses the texts captured by areFieldsFilled, which both
     * callers run first, and stores the bitmap as base64 in place of an image URL. Its nid is the
     * existing product's nid or, for a new product, the EAN followed by the current milliseconds.
     * productAdded then continues the discount flow from its JSON.
     */
    private void handleOfflineSync() {
        Log.i(TAG, "Product added for Ofline Sync");
        ShopClient client = ((ShopClient) getApplication());

        String base64Image = Utils.encodeTobase64(productImage);
        ProductObject newProduct = new ProductObject(this);
        newProduct.setNode_title(productTitle);
        newProduct.setCreatedAt(new Date());
        newProduct.setUpdatedAt(new Date());
        newProduct.setDescription(productDescription);
        newProduct.setEanCode(productEAN);
        newProduct.setImageurl(base64Image);
        newProduct.setSupermarketChainID(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID());
        newProduct.setNid((existingProduct != null) ? existingProduct.getNid() : productEAN + String.valueOf(System.currentTimeMillis()));

        // The unsynced list is the queue that productExistsInUnsynced searches; this product waits
        // there until uploaded.
        ShopClient.Companion.getAppdata().getUnsyncedProducts().add(newProduct);

        client.setLatestProductImage(null);
        String productString;

        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        productString = gson.toJson(newProduct);
        productAdded(productString);
    }

    /**
     * Explains that the product cannot be added offline. Confirming returns to
     * MainActivitySupermarkets with the activities above it cleared.
     */
    private void createOfflineAlertDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Geen internet verbinding")
                .setMessage("U heeft momenteel geen internetverbinding. Hierdoor kan het zojuist gescande product nu niet worden toegevoegd aan de database.\n" +
                        "Het zal worden toegevoegd zodra u weer een verbinding heeft.\n\nTot het product is toegevoegd aan de database kunt u het niet gebruiken voor aanbiedingen. U keert nu terug naar het hoofdscherm.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ProductAddActivity.this, MainActivitySupermarkets.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Reports a photo save lost to a dropped connection; confirming only closes the dialog.
     */
    private void createImageUploadFailDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Foto opslaan mislukt")
                .setMessage("Uw internetverbinding viel weg tijdens het opslaan van uw foto. Hierdoor is deze niet opgeslagen.\n\nControleer uw internetverbinding, en maak een nieuwe productfoto.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                    }
                })
                .show();
    }


    /**
     * Captures the field texts into the fields that productAdded, addProduct and handleOfflineSync
     * read, so it must run before them. The beacon flow rejects an empty location name. The beacon
     * flow, and editing a beacon discount, also store the location name and description in the
     * "AfgeprijsdShop_Preferences" file. The description may be empty; the title, both prices, the
     * percentage and the amount may not.
     */
    private boolean areFieldsFilled() {
        productTitle = productTitleET.getText().toString();
        productDescription = Utils.formatStringUTF8(productDescriptionET.getText().toString());
        discountOldPrice = oldPriceET.getText().toString();
        discountNewPrice = newPriceET.getText().toString();
        discountPercentage = percentageET.getText().toString();
        discountAmount = amountET.getText().toString();
        String beaconDescription = Utils.formatStringUTF8(etUserLocDescription.getText().toString());
        String beaconName = Utils.formatStringUTF8(etUserLocName.getText().toString());
        if (from_beacon) {
            if (beaconName.isEmpty()) {
                return false;
            }
            getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).edit().putString("user_location_description", beaconDescription).apply();
            getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).edit().putString("user_location_name_key", beaconName).apply();
        }
        if (!from_beacon && mDiscount != null && mDiscount.getBeaconcheck().contains("-1") == true) {
            getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).edit().putString("user_location_description", beaconDescription).apply();
            getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).edit().putString("user_location_name_key", beaconName).apply();
        }
        return productTitle.length() > 0
                && discountOldPrice.length() > 0
                && discountNewPrice.length() > 0
                && discountPercentage.length() > 0
                && discountAmount.length() > 0;
    }

    /**
     * Outside the beacon flow no extra image is needed. In it, a location bitmap must be shared
     * through ShopClient and user_photo_shot must read 1.
     */
    private boolean hasPromotionImage() {
        if (from_beacon) {
            return ((((ShopClient) getApplication()).getLatestUserLocImage() != null) && (user_photo_shot == 1));
        } else {
            return true;
        }
    }

    /**
     * Accepts only two positive prices with the old one strictly above the new one, after commas
     * become points. "2,50" against "2,50" fails and shows the price dialog. Unparseable text such
     * as "abc" returns false without a dialog. The submit button is re-enabled first, so it is
     * usable after either outcome.
     */
    private boolean arePricesCorrect() {
        dataPost.setEnabled(true);
        String old = discountOldPrice.replace(",", ".");
        String newP = discountNewPrice.replace(",", ".");
        DecimalFormat df;
        df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        Number oldP;
        Number newPrice;
        try {
            oldP = df.parse(old);
            newPrice = df.parse(newP);
            if (oldP.doubleValue() > 0 && newPrice.doubleValue() > 0 && oldP.doubleValue() > newPrice.doubleValue()) {
                Log.i(TAG, "prices are correct");
                return true;
            } else {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(getString(R.string.price_is_0))
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                    }
                                });

                AlertDialog alertdialog = alert.create();
                alertdialog.show();
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Log.i(TAG, "prices are NOT correct");
            return false;
        }
    }

    /**
     * Saves a new product built from the captured texts, the rebuilt EAN, the image name and the
     * user's chain. Chains in the config's new-backend list use saveNewProductNew and others
     * saveNewProductOld, both with Basic credentials from Utils. The answer body goes to code 101
     * and on to productAdded; a failed call shows an error toast.
     */
    private void addProduct() {
        if (areFieldsFilled()) {
            savingProduct = new ProductObject(this);
            savingProduct.setNode_title(productTitle.toUpperCase(Locale.getDefault()));
            savingProduct.setCreatedAt(new Date());
            savingProduct.setUpdatedAt(new Date());
            savingProduct.setDescription(productDescription);
            if (productEAN.startsWith("2")) {
                productEAN = productEAN.substring(0, 7);
                productEAN = String.format("%-12s", productEAN).replace(' ', '0');
                String checksumDigit = Utils.getEanCheckSumDigit(productEAN);
                productEAN = productEAN + checksumDigit;
            }
            savingProduct.setEanCode(productEAN);
            savingProduct.setImageurl(productImageURL);
            savingProduct.setSupermarketChainID(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID());
            Log.d(TAG, "addProduct: checkean body = ");
            Call<String> call;
            if (Arrays.asList(AppConfig.Companion.getInstance(this).getChainsOnNewBackend()).contains(
                    ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID())) {
                Log.d(TAG, "Save product: Using new backend");
                call = manager.getApi().saveNewProductNew(
                        ("Basic " + Utils.getEncodedUserAndPass()), savingProduct.createJsonString());

                // In update mode updateNode on the stored discount's product id replaces the save.
                // A Retrofit call sends nothing until it is enqueued, so the discarded call makes
                // no request.
                if (updateDiscount) {
                    String id = mDiscount.getUnformattedProductId();
                    call = manager.getApi().updateNode(id, savingProduct.createJsonString());
                }
            } else {
                Log.d(TAG, "Save product: Using old backend");
                call = manager.getApi().saveNewProductOld(("Basic " + Utils.getEncodedUserAndPass()), savingProduct.createJsonString());
                if (updateDiscount) {
                    String id = mDiscount.getUnformattedProductId();
                    call = manager.getApi().updateNode(id, savingProduct.createJsonString());
                }
            }//end of version checking
            Callback<String> callback = new Callback<String>() {

                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    String output = response.body();
                    processFinish(output, 101);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    progress.dismiss();
                    Toast.makeText(ProductAddActivity.this, getString(R.string.error_saving_product), Toast.LENGTH_LONG).show();
                }
            };
            // Nothing is sent before this enqueue. The following setter runs after the request
            // body was built, so it only changes the local object.
            call.enqueue(callback);

            savingProduct.setSupermarketChainIDID(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID());
        } else {
            notAllFieldsFilled();
        }
    }

    /**
     * THT variant: always saves through the new backend call and answers with 701, so that
     * productAddedQuickTht then stores the discount, also for an update.
     */
    private void addProductQuickTht() {
        // Running areFieldsFilled again refreshes the captured texts from the fields just before
        // they are serialised; if it fails, the missing-fields dialog is shown instead.
        if (areFieldsFilled()) {
            savingProduct = new ProductObject(this);
            savingProduct.setNode_title(productTitle.toUpperCase(Locale.getDefault()));
            savingProduct.setCreatedAt(new Date());
            savingProduct.setUpdatedAt(new Date());
            savingProduct.setDescription(productDescription);
            if (productEAN.startsWith("2")) {
                productEAN = productEAN.substring(0, 7);
                productEAN = String.format("%-12s", productEAN).replace(' ', '0');
                String checksumDigit = Utils.getEanCheckSumDigit(productEAN);
                productEAN = productEAN + checksumDigit;
            }
            savingProduct.setEanCode(productEAN);
            savingProduct.setImageurl(productImageURL);
            savingProduct.setSupermarketChainID(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID());
            Call<String> call = null;
            Log.d(TAG, "Save product: Using new backend");
            // In update mode the product node is updated through the stored discount's product id
            // rather than created.
            if (updateDiscount) {
                Log.d(TAG, "addProductQuickTht: Updating discount");
                String id = mDiscount.getUnformattedProductId();
                call = manager.getApi().updateNode(id, savingProduct.createJsonString());
                call.enqueue(new Callback<String>() {

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String output = response.body();
                        processFinish(output, 701);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        progress.dismiss();
                        Toast.makeText(ProductAddActivity.this, getString(R.string.error_saving_product), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                call = manager.getApi().saveNewProductNew(("Basic " + Utils.getEncodedUserAndPass()), savingProduct.createJsonString());
                call.enqueue(new Callback<String>() {

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String output = response.body();
                        processFinish(output, 701);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        progress.dismiss();
                        Toast.makeText(ProductAddActivity.this, getString(R.string.error_saving_product), Toast.LENGTH_LONG).show();
                    }
                });
            }
            savingProduct.setSupermarketChainIDID(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID());
        } else {
            notAllFieldsFilled();
        }
    }

    /**
     * Tells the user that required fields are missing and, when analytics are allowed, logs an
     * error event.
     */
    private void notAllFieldsFilled() {
        final String message = getString(R.string.missing_fields_product);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog alertdialog = alert.create();
        alertdialog.show();

        if (GDPRHelper.canUseAnalytics(this)) {
            EasyTracker easyTracker = EasyTracker.getInstance(this);
            easyTracker.send(MapBuilder
                    .createEvent("Error",     // Event category (required)
                            "Caught error",  // Event action (required)
                            "User didn't fill in all product fields",   // Event label
                            null)            // Event value
                    .build()
            );
        }

    }

    /**
     * Turns a saved or known product (JSON with a "nid") into a DiscountObject and opens
     * DiscountInputActivity with it as JSON. Changed title or description texts are sent to the
     * server for an existing product and patched into the local cache. Any error, such as a
     * missing nid or non-numeric amount, re-enables submit, closes the spinner and shows a toast
     * with the stack trace.
     */
    private void productAdded(String jsonProduct) {
        String oldP = discountOldPrice.replace(",", ".");
        String newP = discountNewPrice.replace(",", ".");
        // Prices become two-decimal text in the default locale: "2,5" becomes "2.5", then 2.5,
        // then "2.50", or "2,50" where the locale uses a decimal comma.
        String formattedOldPrice = String.format("%.2f", Double.valueOf(oldP));
        String formattedNewPrice = String.format("%.2f", Double.valueOf(newP));
        try {
            JSONObject result = new JSONObject(jsonProduct);
            String prodNid = result.getString("nid");
            DiscountObject discount = new DiscountObject();
            discount.setContext(this);
            discount.setProductId(prodNid);
            discount.setOldPrice(formattedOldPrice);
            Log.i(TAG, "Set old price: " + discount.getOldPrice(false));
            discount.setNewPrice(formattedNewPrice);
            // A non-numeric amount throws NumberFormatException here, which the catch below turns
            // into the error toast.
            discount.setQuantityCurrent(Integer.parseInt(discountAmount));
            discount.setQuantityTot(Integer.valueOf(discountAmount));
            discount.setPercentage(Double.valueOf(discountPercentage));
            discount.setTitle(productTitle.toUpperCase(Locale.getDefault()));
            discount.setEan(productEAN);
            discount.setImageurl(getDiscountImage());
            // An edit keeps the stored discount's identity, dates, extra text and beacon data, so
            // the discount screen updates it instead of creating a new one.
            if (updateDiscount) {
                discount.setNid(mDiscount.getNid());
                discount.setStartDate(mDiscount.getStartDate());
                discount.setEndDate(mDiscount.getEndDate());
                discount.setExtra(mDiscount.getExtra());
                discount.setBeaconid(mDiscount.getBeaconID());
                discount.setBeaconcheck(mDiscount.getBeaconcheck());
            }


            if (savingProduct != null) {
                savingProduct.setNid(prodNid);
            }
            String title = productTitleET.getText().toString();
            String description = productDescriptionET.getText().toString();
            title = title.toUpperCase(Locale.getDefault());
            // Compared with the values recorded at load time; for a new product existingProduct is
            // null and these updates are skipped.
            if (!description.equalsIgnoreCase(descAtStart) && existingProduct != null) {
                UpdateProductDescriptionTask descriptionTask = new UpdateProductDescriptionTask(ProductAddActivity.this, -1);
                descriptionTask.delegate = this;
                descriptionTask.execute(description, existingProduct.getNid());
                ProductObject productInLocal = ShopClient.Companion.getAppdata().getProductById(existingProduct.getNid());
                if (productInLocal != null) {
                    productInLocal.setDescription(description);
                    Log.e("NEW DSEC", "NEW DESCRIPTION");
                }
            }
            if (titleAtStart != null && (!title.equalsIgnoreCase(titleAtStart) && existingProduct != null)) {
                Log.i("Titles", "Title old: " + titleAtStart + " Title new" + title);
                UpdateProductTitleTask titleTask = new UpdateProductTitleTask(ProductAddActivity.this, -1);
                titleTask.delegate = this;
                titleTask.execute(title, existingProduct.getNid());
                ProductObject productInLocal = ShopClient.Companion.getAppdata().getProductById(existingProduct.getNid());
                if (productInLocal != null) {
                    productInLocal.setNode_title(title);
                    discount.setTitle(title);
                    Log.e("NEW TITLE", "NEW TITLE");
                }
            }
            // Adds the saved product to the app's list when no product with that EAN is cached, so
            // later scans can find it locally.
            if (savingProduct != null && ShopClient.Companion.getAppdata().getProductByEAN(savingProduct.getEanCode()) == null) {
                ShopClient.Companion.getAppdata().getProducts().add(savingProduct);
            }

            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = builder.create();
            String jsonDiscount = gson.toJson(discount);
            Log.i(TAG, "Discount string: " + jsonDiscount);
            Intent intent = new Intent(ProductAddActivity.this, DiscountInputActivity.class);
            intent.putExtra("discount", jsonDiscount);
            intent.putExtra("update_discount", updateDiscount);
            intent.putExtra("from_beacon", from_beacon);
            // The beacon photo flag is only passed when a location photo was taken in this
            // session.
            if (from_beacon && user_photo_shot == 1) {
                intent.putExtra("has_beacon_photo", true);
            }
            progress.dismiss();
            startActivity(intent);
        } catch (Exception e) {
            dataPost.setEnabled(true);
            progress.dismiss();
            String errMessage = Log.getStackTraceString(e);
            Toast.makeText(this, getString(R.string.error_saving_product) + "  ERROR: " + errMessage, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * Builds the same discount as productAdded but saves it directly as a one-day THT offer. It
     * starts today at 00:00:00 and ends at 23:59:59 today or, for the tomorrow button, tomorrow.
     * The extra text holds the best-before date as dd/MM/yyyy: the end date, moved one more day on
     * with early expiration, so it matches the pressed button's label.
     */
    private void productAddedQuickTht(String jsonProduct, boolean today) {
        String oldP = discountOldPrice.replace(",", ".");
        String newP = discountNewPrice.replace(",", ".");
        String formattedOldPrice = String.format("%.2f", Double.valueOf(oldP));
        String formattedNewPrice = String.format("%.2f", Double.valueOf(newP));
        try {
            JSONObject result = new JSONObject(jsonProduct);
            String prodNid = result.getString("nid");
            DiscountObject discount = new DiscountObject();
            discount.setContext(this);
            discount.setProductId(prodNid);
            discount.setOldPrice(formattedOldPrice);
            Log.i(TAG, "Set old price: " + discount.getOldPrice(false));
            discount.setNewPrice(formattedNewPrice);
            discount.setQuantityCurrent(Integer.valueOf(discountAmount));
            discount.setQuantityTot(Integer.valueOf(discountAmount));
            discount.setPercentage(Double.valueOf(discountPercentage));
            discount.setSupermarketId(ShopClient.Companion.getAppdata().getShopUser().getSupermarketID());
            discount.setTitle(productTitle.toUpperCase(Locale.getDefault()));
            discount.setEan(productEAN);
            discount.setImageurl(getDiscountImage());
            // Today button: end today and extra today. Tomorrow button: end tomorrow and extra
            // tomorrow. With early expiration each extra is one day later, so the day after
            // tomorrow for the tomorrow button.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            discount.setStartDate(calendar.getTime());
            if (!today) {
                calendar.add(Calendar.DATE, 1);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            discount.setEndDate(calendar.getTime());
            if (hasEarlyTHT) {
                calendar.add(Calendar.DATE, 1);
            }
            discount.setExtra(sdf.format(calendar.getTime()));
            if (savingProduct != null) {
                savingProduct.setNid(prodNid);
            }
            String title = productTitleET.getText().toString();
            String description = productDescriptionET.getText().toString();
            title = title.toUpperCase(Locale.getDefault());
            if (!description.equalsIgnoreCase(descAtStart) && existingProduct != null) {
                UpdateProductDescriptionTask descriptionTask = new UpdateProductDescriptionTask(ProductAddActivity.this, -1);
                descriptionTask.delegate = this;
                descriptionTask.execute(description, existingProduct.getNid());
                ProductObject productInLocal = ShopClient.Companion.getAppdata().getProductById(existingProduct.getNid());
                if (productInLocal != null) {
                    productInLocal.setDescription(description);
                    Log.e("NEW DSEC", "NEW DESCRIPTION");
                }
            }
            if (titleAtStart != null && (!title.equalsIgnoreCase(titleAtStart) && existingProduct != null)) {
                Log.i("Titles", "Title old: " + titleAtStart + " Title new" + title);
                UpdateProductTitleTask titleTask = new UpdateProductTitleTask(ProductAddActivity.this, -1);
                titleTask.delegate = this;
                titleTask.execute(title, existingProduct.getNid());
                ProductObject productInLocal = ShopClient.Companion.getAppdata().getProductById(existingProduct.getNid());
                if (productInLocal != null) {
                    productInLocal.setNode_title(title);
                    discount.setTitle(title);
                    Log.e("NEW TITLE", "NEW TITLE");
                }
            }
            if (savingProduct != null && ShopClient.Companion.getAppdata().getProductByEAN(savingProduct.getEanCode()) == null) {
                ShopClient.Companion.getAppdata().getProducts().add(savingProduct);
            }

            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = builder.create();
            String jsonDiscount = gson.toJson(discount);
            Log.i(TAG, "Discount string: " + jsonDiscount);
            Call<String> call = null;
            String id = "";

            // An edit reuses the stored discount's nid, so updateNode changes that node; its
            // success goes to 704 and then to 77.
            if (updateDiscount) {
                id += mDiscount.getNid();
                discount.setNid(mDiscount.getNid());
            }
            Log.d(TAG, "addProduct: checkean body = ");
            Log.d(TAG, "Save discount: Using new backend");

            if (updateDiscount) {
                Log.d(TAG, "addProductQuickTht: Updating discount");
                call = manager.getApi().updateNode(id, discount.createJsonString());
                call.enqueue(new Callback<String>() {

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // A non-2xx answer is handed to onFailure as an HttpException, so it gets
                        // the same error toast as a network failure.
                        if (!response.isSuccessful()) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        String output = response.body();
                        processFinish(output, 704);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        progress.dismiss();
                        Toast.makeText(ProductAddActivity.this, getString(R.string.error_saving_product), Toast.LENGTH_LONG).show();
                    }
                });
            } else {

                call = manager.getApi().saveNodeNew(("Basic " + Utils.getEncodedUserAndPass()), discount.createJsonString());
                call.enqueue(new Callback<String>() {

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (!response.isSuccessful()) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        String output = response.body();
                        // A new discount sends a push for the user's supermarket unless the
                        // "sendpush" preference is false; a missing preference counts as true.
                        if (ShopClient.Companion.getPrefs().getBoolean("sendpush", true))
                            new SendPushTask(ProductAddActivity.this, null, -1, "").execute(ShopClient.Companion.getAppdata().getShopUser().getSupermarketID());
                        processFinish(output, 77);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        progress.dismiss();
                        Toast.makeText(ProductAddActivity.this, getString(R.string.error_saving_product), Toast.LENGTH_LONG).show();
                    }
                });
            }

        } catch (Exception e) {
            dataPost.setEnabled(true);
            progress.dismiss();
            Toast.makeText(this, getString(R.string.error_saving_product), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * Image reference stored with the discount. Online it is the last name in productImageURL, so
     * "a.jpg,b.jpg" gives "b.jpg"; offline it is the bitmap itself as base64.
     */
    private String getDiscountImage() {
        if (Utils.isNetworkAvailable(ProductAddActivity.this) && NetworkUtils.Companion.getInstance(ProductAddActivity.this).resolveDns()) {
            String[] urls = productImageURL.split(",");
            return urls[urls.length - 1];
        } else {
            return Utils.encodeTobase64(productImage);
        }
    }

    /**
     * Central result handler. 5 is the feed lookup and 6 the backend lookup; 101 continues a
     * product save into productAdded and 701 into productAddedQuickTht. 102 is an image update and
     * 100 an image upload; 704 and 77 finish a THT save, and 1000 is the location photo upload. An
     * output of two characters or fewer, such as "[]", counts as not found.
     */
    @Override
    public void processFinish(String output, int delegate) {
        switch (delegate) {
            case 5:
                // The feed result fills the form only when the backend has not already supplied a
                // product and a psProduct was parsed. In the other cases it only closes the
                // loading dialog.
                if (existingProduct == null) {
                    if (output.length() > 2) {
                        if (psProduct != null) {
                            ProductObject prod = psProduct;
                            isSyndicate = true;
                            try {
                                if (!isFinishing() && loadingData != null && loadingData.isShowing()) {
                                    loadingData.dismiss();
                                    Log.e(TAG, "Loading dialog closed 1623");
                                }
                            } catch (Exception e) {
                            } finally {
                                loadingData = null;
                            }

                            if (updateDiscount == true) {
                                productTitleET.setText(mDiscount.getTitle().toUpperCase());
                            } else {
                                productTitleET.setText(prod.getNode_title().toUpperCase());
                            }

                            // Newlines become ". " and the text is cut to 200 characters, so a
                            // long feed description fits the single-line field.
                            if (prod.getDescription() != null && !prod.getDescription().equalsIgnoreCase("null")) {
                                String setDesc = prod.getDescription().replaceAll("\\n", ". ");
                                if (setDesc.length() > 200) {
                                    setDesc = setDesc.substring(0, 200);
                                }
                                productDescriptionET.setText(setDesc);
                            }
                            if (prod.getEanCode() != null && !prod.getEanCode().equalsIgnoreCase("null")) {
                                // A scanned 13-digit "2" code keeps its own EAN; other scans take
                                // the EAN from the feed product.
                                if (productEAN.length() != 13 || !productEAN.startsWith("2")) {
                                    productEAN = prod.getEanCode();
                                    barcodeEan.setText("EAN: " + productEAN);
                                }
                            }
                            productTitleET.clearFocus();
                            // Focus moves to the amount 100 ms later, after the title's focus has
                            // been cleared, so the user can type the quantity next.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    amountET.setFocusableInTouchMode(true);
                                    amountET.requestFocus();
                                }
                            }, 100);
                            Log.i(TAG, "Load 3. Product image URL: " + prod.getImageurl());
                            if (!prod.getImageurl().equalsIgnoreCase("")) {
                                productImageURL = prod.getImageurl();
                                Log.e("Product url syn", prod.getImageurl());
                                initializeProductImage();
                            }

                            // The feed product becomes savingProduct; productAdded gives it a nid
                            // after saving and caches it.
                            savingProduct = prod;
                        }
                    } else {
                        try {
                            if (!isFinishing() && loadingData != null && loadingData.isShowing()) {
                                loadingData.dismiss();
                                Log.e(TAG, "Loading dialog closed 1692");
                            }
                        } catch (Exception e) {
                        } finally {
                            loadingData = null;
                        }
                    }
                } else {
                    try {
                        if (!isFinishing() && loadingData != null && loadingData.isShowing()) {
                            loadingData.dismiss();
                            Log.e(TAG, "Loading dialog closed 1707");
                        }
                    } catch (Exception e) {
                    } finally {
                        loadingData = null;
                    }
                }
                break;

            // The backend result is parsed with Gson into existingProduct, which decides the reuse
            // path at submission.
            case 6:

                if (output.length() > 2) {
                    Log.e(TAG, "processFinish: Found product, loading data");
                    Gson gson = new Gson();
                    final ProductObject existingProduct = gson.fromJson(output, ProductObject.class);
                    if (existingProduct != null) {

                        if (synP != null) {
                            synP.cancel(true);
                        }
                        ProductAddActivity.this.existingProduct = existingProduct;
                        productTitleET.clearFocus();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                amountET.setFocusableInTouchMode(true);
                                amountET.requestFocus();
                            }
                        }, 100);
                        // A stored "2" product of the user's chain gets its EAN rebuilt from the
                        // first seven digits and sent back through UpdateProductEanTask; the
                        // length test always passes because the code is seven characters there.
                        if (ProductAddActivity.this.existingProduct.getEanCode().startsWith("2")) {
                            if (existingProduct.getSupermarketChainID().equals(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID())) {
                                String ShortEAN = ProductAddActivity.this.existingProduct.getEanCode().substring(0, 7);

                                if (ShortEAN.length() < 13) {

                                    ShortEAN = String.format("%-12s", ShortEAN).replace(' ', '0');
                                    String checksumDigit = Utils.getEanCheckSumDigit(ShortEAN);
                                    ShortEAN = ShortEAN + checksumDigit;
                                    UpdateProductEanTask updateProductEanTask = new UpdateProductEanTask(this, -1);
                                    updateProductEanTask.delegate = this;
                                    updateProductEanTask.execute(ShortEAN, ProductAddActivity.this.existingProduct.getNid());
                                }
                            }
                        }

                        if (existingProduct.getEanCode() != null && !existingProduct.getEanCode().equalsIgnoreCase("null")) {
                            if (productEAN.length() != 13 || !productEAN.startsWith("2")) {
                                productEAN = existingProduct.getEanCode();
                                barcodeEan.setText("EAN: " + productEAN);
                            }
                        }
                        titleAtStart = ProductAddActivity.this.existingProduct.getNode_title().toUpperCase();
                        descAtStart = ProductAddActivity.this.existingProduct.getDescription();
                        // A product without a nid is treated like a feed product and will be saved
                        // as new. Otherwise the last discount's old price is prefilled, except for
                        // "2" codes, whose old price comes from the barcode.
                        if (existingProduct.getNid() == null) {
                            isSyndicate = true;
                        } else {
                            /*---DON'T CHANGE EDITTEXT WITH A PROMO PRICE (FOR SCANNED EAN)---*/
                            if (productEAN.startsWith("2") == false) {
                                if (existingProduct.getDiscount_oldprice() != null) {
                                    oldPriceET.setText(Utils.priceTwoDecimals(existingProduct.getDiscount_oldprice()));
                                    recalculatePrice();
                                }
                            }
                        }

                        try {
                            if (!isFinishing() && loadingData != null && loadingData.isShowing()) {
                                loadingData.dismiss();
                                Log.e(TAG, "Loading dialog closed 1767");
                            }
                        } catch (Exception e) {
                        } finally {
                            loadingData = null;
                        }

                        if (updateDiscount == true) {
                            productTitleET.setText(mDiscount.getTitle().toUpperCase());
                        } else {
                            productTitleET.setText(existingProduct.getNode_title().toUpperCase());
                        }
                        if (existingProduct.getDescription() != null && !existingProduct.getDescription().equalsIgnoreCase("null")) {
                            productDescriptionET.setText(existingProduct.getDescription());
                        }
                        Log.i(TAG, "Load 4. Product image URL: " + existingProduct.getImageurl());
                        // The image name is the last comma item, placed under the backend base
                        // chosen by the chain list unless it is already a full URL. It is loaded
                        // into the button and the shared bitmap, and initializeProductImage then
                        // reloads it from productImageURL.
                        if (!existingProduct.getImageurl().equalsIgnoreCase("")) {
                            {
                                productImageURL = existingProduct.getImageurl();
                                String[] urls = productImageURL.split(",");
                                makroImported = true;
                                String url;
                                if (Arrays.asList(AppConfig.Companion.getInstance(this).getChainsOnNewBackend()).contains(
                                        ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID())) {
                                    url = getString(R.string.url_base_new);
                                } else {
                                    url = getString(R.string.url_base);
                                }
                                if (urls[urls.length - 1].contains("http")) {
                                    url = urls[urls.length - 1];
                                } else {
                                    url += getString(R.string.url_uploadedfile_location) + urls[urls.length - 1];
                                }
                                Log.e("Product url backend", existingProduct.getImageurl());

                                Log.d(TAG, "processFinish: Load 5. loading image with url " + url);
                                Glide.with(this)
                                        .asBitmap()
                                        .load(url)
                                        .listener(new RequestListener<Bitmap>() {


                                            @Override
                                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                productImage = resource;
                                                productImageButton.setImageBitmap(productImage);
                                                setClientImage(productImage);
                                                return false;
                                            }

                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                return false;
                                            }
                                        }).submit();

                                initializeProductImage();
                            }
                        }
                    }
                } else {
                    // Not found: the dialog is closed only while can_close_dialog is set; the
                    // output "cc" also shows a save failure toast.
                    if (can_close_dialog) {
                        if (output.equals("cc")) {
                            Toast.makeText(ProductAddActivity.this, "Opslaan van het product is niet gelukt. Probeer het nogmaals", Toast.LENGTH_LONG).show();
                        }
                        try {
                            if (!isFinishing() && loadingData != null && loadingData.isShowing()) {
                                loadingData.dismiss();
                                Log.e(TAG, "Loading dialog closed 1838");
                            }
                        } catch (Exception e) {
                        } finally {
                            loadingData = null;
                            can_close_dialog = false;
                        }
                    }
                }
                break;

            case 101:
                productAdded(output);
                break;
            // Image update answer. Longer than four characters counts as success. A short answer
            // while offline reports the lost photo but still clears the pending state so
            // submission is not blocked.
            case 102:
                if (output.length() > 4) {
                    doneLoadingImage = true;
                    Log.e("Image added", "Image added to existing product");
                    Log.e(TAG, "processFinish: Output was " + output);
                } else {
                    if (!Utils.isNetworkAvailable(ProductAddActivity.this)) {
                        doneLoadingImage = true;
                        createImageUploadFailDialog();
                    }
                }
                break;
            // Image upload answer. A non-empty output is the stored name and goes to
            // imageUploaded. Empty output clears productImageURL and sets imageFail, so the next
            // submission retries the upload.
            case 100:
                if (!output.equalsIgnoreCase("")) {
                    Log.e("Image uploaded", "Image uploaded succesfully!");
                    dataPost.setEnabled(true);
                    imageUploaded(output);
                } else {
                    progress.dismiss();
                    dataPost.setEnabled(true);
                    imageFail = true;
                    productImageURL = null;
                    if (Utils.isNetworkAvailable(ProductAddActivity.this) && (NetworkUtils.Companion.getInstance(ProductAddActivity.this).resolveDns())) {
                        Toast.makeText(ProductAddActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                    } else {
                        doneLoadingImage = true;
                        createImageUploadFailDialog();
                    }
                }
                break;
            // Final step of a THT save: confirms with a toast and returns to
            // MainActivitySupermarkets with the screens above it cleared.
            case 77:
                progress.dismiss();
                Toast.makeText(this, "Uw aanbieding is opgeslagen!", Toast.LENGTH_LONG).show();
                Intent i = new Intent(this, MainActivitySupermarkets.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
            case 701:
                productAddedQuickTht(output, discountForToday);
                break;
            case 704:
                processFinish(output, 77);
                break;
            case 1000:
                if (isDebuggable) {
                    Toast.makeText(this, "User image uploaded", Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Uploads the shared location bitmap as base64 through UploadDepartmentImageTask, named by the
     * current milliseconds; the result comes back as code 1000. Nothing happens without a bitmap.
     */
    private void uploadUserImage() {
        Log.i(TAG, "Uploading department image");
        final long startTime = System.currentTimeMillis();

        final String filename = String.valueOf(startTime);

        final ShopClient client = ((ShopClient) getApplication());
        if (client.getLatestUserLocImage() != null) {
            String imageString = Utils.encodeTobase64(client.getLatestUserLocImage());
            UploadDepartmentImageTask uploadTask = new UploadDepartmentImageTask(this, 1000);
            uploadTask.delegate = this;
            uploadTask.execute(filename, imageString);
        }
    }


    /**
     * Focus rules for the price fields. Focusing the old price or the percentage sets
     * autoPercentage false and fills an empty percentage with the shop default. Focusing the new
     * price sets it true. Leaving a field while autoPercentage is false recalculates the new
     * price; otherwise the cursor moves to the end of the text.
     */
    private View.OnFocusChangeListener priceChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (v.getId() == R.id.productinput_oldprice || v.getId() == R.id.productinput_percentage) {
                if (hasFocus) {
                    autoPercentage = false;
                    if (percentageET.getText().toString().length() == 0) {
                        percentageET.setText(String.valueOf(ShopClient.Companion.getAppdata().getShopUser().getDiscountPercentage()));
                    }
                }

            } else if (v.getId() == R.id.productinput_newprice) {
                if (hasFocus) {
                    autoPercentage = true;
                }
            }

            if (!hasFocus && !autoPercentage) {
                recalculatePrice();
            } else {
                EditText editText = (EditText) v;
                editText.setSelection(editText.getText().length());
            }

        }
    };


    /**
     * Debounces typing in the old price field: each length-changing edit restarts a 600 ms timer,
     * and only the last one runs recalculateFromOldPrice.
     */
    private TextWatcher oldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "afterTextChanged: Text changed");
            Log.d(TAG, "onTextChanged() called with: s = [" + s + "], start = [" + start + "], before = [" + before + "], count = [" + count + "]");
            // Only edits that change the length count: typing "5" over a selected "4" has before 1
            // and count 1 and schedules nothing.
            if (before != count) {
                if (oldHandler != null) {
                    oldHandler.removeCallbacks(oldRunnable);
                    // Clearing every queued message on this handler drops the pending run, so a
                    // burst of typing leads to one recalculation.
                    oldHandler.removeCallbacksAndMessages(null);
                    oldHandler.postDelayed(oldRunnable, 600);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * The handler and runnable of the old price watcher; the runnable is the same object each
     * time, so removeCallbacks can find the queued run.
     */
    Handler oldHandler = new Handler();
    Runnable oldRunnable = new Runnable() {
        @Override
        public void run() {
            recalculateFromOldPrice();
        }
    };

    /**
     * The same debounce pair for the new price field, running recalculateFromNewPrice.
     */
    Handler newHandler = new Handler();
    Runnable newRunnable = new Runnable() {
        @Override
        public void run() {
            recalculateFromNewPrice();
        }
    };

    /**
     * Shared buffer for rejoining price parts in the two recalculate methods, which empty it after
     * each use.
     */
    StringBuilder builder = new StringBuilder();
    /**
     * Debounces typing in the new price field the same way as oldWatcher, 600 ms after the last
     * length-changing edit.
     */
    private TextWatcher newWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "afterTextChanged: Text changed");
            Log.d(TAG, "onTextChanged() called with: s = [" + s + "], start = [" + start + "], before = [" + before + "], count = [" + count + "]");
            if (before != count) {
                if (newHandler != null) {
                    newHandler.removeCallbacks(newRunnable);
                    newHandler.removeCallbacksAndMessages(null);
                    newHandler.postDelayed(newRunnable, 600);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
