/*
 * Lets a shop user review a discount received as JSON in the launching intent. The user sets its
 * title, its start, end and best-before ("extra") dates, and optionally links a store beacon, then
 * saves it. On OK the discount is sent to a new or an old backend endpoint, chosen by the
 * supermarket chain. Without network it is instead queued in the app's unsynced discounts and an
 * alert is shown. Every asynchronous result, from the save callback and from the beacon tasks,
 * arrives in processFinish, whose integer type picks the next step: a saved discount (77) supplies
 * its nid and starts the chain 2 → 30 or 31 → 400 or 5000 → 60000, which creates or updates a
 * beacon scenario, a trigger with details or a custom message, and finally the beacon itself.
 * These steps share the discount object, beaconCheck, from_promotion, discountID and the static
 * ids in BeaconManager, and case 60000 clears those ids so the next run starts from the create
 * paths.
 */
package com.sysavan.afgeprijsdstore.activities.supermarket;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.async.SendPushTask;
import com.sysavan.afgeprijsdstore.async.beacons.Beacon;
import com.sysavan.afgeprijsdstore.async.beacons.BeaconManager;
import com.sysavan.afgeprijsdstore.async.beacons.CreateBluebiNodeTask;
import com.sysavan.afgeprijsdstore.async.beacons.DeleteBeaconScenario;
import com.sysavan.afgeprijsdstore.async.beacons.GetBeaconScenario;
import com.sysavan.afgeprijsdstore.async.beacons.GetBeaconRandomMessageScenario;
import com.sysavan.afgeprijsdstore.async.beacons.GetStoreBeacons;
import com.sysavan.afgeprijsdstore.models.AppConfig;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.PushUserObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdInterface;
import com.sysavan.afgeprijsdstore.retrofit.ToStringConverterFactory;
import com.sysavan.afgeprijsdstore.utils.MySpinner;
import com.sysavan.afgeprijsdstore.utils.NetworkUtils;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.sysavan.gdprcompliance.GDPRHelper;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements AsyncResponse so the beacon tasks, which get this activity as their callback, and the
 * Retrofit save callback all report through processFinish with a type code.
 */
public class DiscountInputActivity extends SlidingFragmentActivity implements AsyncResponse
{

    private static final String LOGTAG = "DiscountInputActivity";
    private static final String TAG = "DISCOUNT_INPUT";
    /**
     * Users parsed from a type 35 result; their ids are joined into pushers.
     */
    private ArrayList<PushUserObject> pushUsers;
    private TextView eancode_label, amountOfPushUsers, followerAmount;
    private ProgressDialog progress;
    private TextView oldprice_label;
    private TextView newprice_label;

    /**
     * Supermarket id of the logged-in shop user; used for the follower and push counts, the push
     * task and the key of the offline push map.
     */
    String marketID;

    ImageView   imgProduct;
    EditText    discountExtra, discountTitleET, startET, endET;
    ToggleButton beaconToggle, beaconToggle_exclusive;
    /**
     * Spinner of the store's beacons; its positions follow the order of
     * BeaconManager.getBeacons(), which onItemSelected relies on to map a position back to a
     * Beacon.
     */
    MySpinner    beaconSpinner;

    /**
     * Beacon last picked in the spinner; the confirm dialog's Yes button reads it after the
     * selection callback has already returned.
     */
    Beacon selectedBeacon;
    private Gson gson;
    private OkHttpClient okHttpClient;
    private Retrofit retrofit;
    /**
     * Built in setUpRetrofit for the follower and push counts only; saving and the discount-beacon
     * update go through the shared API manager instead.
     */
    private AfgeprijsdInterface afgeprijsdInterface;
    private String API = "";
    /**
     * The discount being edited; parsed in onCreate, changed by every date picker and beacon
     * control, and serialised with createJsonString when saved.
     */
    private DiscountObject discount;

    /**
     * Gate for DateSetListener: set to false when the best-before dialog opens and to true by its
     * Ok button, so only that button's call writes the date.
     */
    private boolean thtSet;
    private boolean isDebuggable;

    String discountID;
    /**
     * Comma-terminated user ids built in case 35, for example "3,5,"; it stays null until that
     * case runs and is stored as it is in the offline push map.
     */
    private String     pushers;
    private Bundle     arguments;
    /**
     * From the "update_discount" extra; it picks the update endpoints over the save ones, makes
     * setEditTexts parse the stored dates and lets case 1 look for an existing beacon link.
     */
    private boolean    updateDiscount = false;
    /**
     * From the "from_beacon" extra. In this promotion mode the spinner alone picks the beacon, and
     * the beacon chain ends in a custom message instead of a trigger.
     */
    private boolean    from_promotion = false;
    /**
     * Beacon mode copied into the discount before saving: "0" plain, "1" exclusive (from the
     * exclusive toggle), "-1" promotion (set in onCreate, or in setUpBeaconWidgets for a stored
     * discount).
     */
    String beaconCheck          = "0";
    private boolean    isExclusive    = false;
    private String     saveBeaconId   = "";
    /**
     * Scenario id of the beacon the discount was linked to when loaded; the OK handler deletes
     * this scenario when that link has been switched off.
     */
    private String     saveScenario   = "";
    /**
     * True when case 1 finds the discount already linked to a beacon; together with an unchecked
     * toggle it starts the scenario delete on save.
     */
    private boolean    hadBeacon      = false;
    /**
     * Beacon id copied from the discount when the beacon chain starts; the create-scenario JSON is
     * formatted with it.
     */
    String beaconID = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to every view
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_setdiscount);
        Utils.setUpSlidingMenu(this);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
        scrollView.setEnabled(false);

        isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        // The intent must carry extras with a "discount" JSON string; a missing bundle throws
        // here, before the try below.
        arguments = getIntent().getExtras();
        Log.i(TAG, "Discount is: " + arguments.getString("discount"));
        updateDiscount = arguments.getBoolean("update_discount", false);

        // Any exception during setup is only printed, so the screen can be left with some
        // listeners unset; setUpRetrofit still runs after the catch.
        try
        {
            discount = new Gson().fromJson(arguments.getString("discount"), DiscountObject.class);
            discount.setContext(this);
            // The supermarket id is replaced with the logged-in shop's id, whatever the JSON held.
            discount.setSupermarketId(ShopClient.Companion.getAppdata().getShopUser().getSupermarketID());

            marketID = ShopClient.Companion.getAppdata().getShopUser().getSupermarketID();
            imgProduct = (ImageView) findViewById(R.id.img_product);
            // Needs both imgProduct and the parsed discount, so it must stay after both
            // assignments.
            loadImage();

            ImageView end_img = (ImageView) findViewById(R.id.icon_end);
            ImageView start_img = (ImageView) findViewById(R.id.icon_start);
            ImageView date_img = (ImageView) findViewById(R.id.icon_date);
            // Tints the three date icons red in place, using SRC_ATOP so only the drawn pixels
            // change.
            end_img.getDrawable().setColorFilter(getResources().getColor(R.color.nfdwstd_red), PorterDuff.Mode.SRC_ATOP);
            start_img.getDrawable().setColorFilter(getResources().getColor(R.color.nfdwstd_red), PorterDuff.Mode.SRC_ATOP);
            date_img.getDrawable().setColorFilter(getResources().getColor(R.color.nfdwstd_red), PorterDuff.Mode.SRC_ATOP);

            // Both run before the beacon setup; setEditTexts also normalises the dates stored in
            // discount, which the date pickers read back later.
            setTextViews();
            setEditTexts();

            from_promotion = arguments.getBoolean("from_beacon", false);
            LinearLayout beaconFields = (LinearLayout) findViewById(R.id.lay_beacon_fields);
            // Promotion mode is only entered when online. It hides the plain beacon toggle and the
            // exclusive row, fixes beaconCheck at "-1", and fills the header with the stored
            // location name, description and photo.
            if (from_promotion && Utils.isNetworkAvailable(this))     // if the user came from promotion, show one beacon field
            {
                beaconToggle = (ToggleButton) findViewById(R.id.tgb_beacon_field);
                LinearLayout surpriseButton = (LinearLayout) findViewById(R.id.lay_beacon_field2);
                surpriseButton.setVisibility(View.GONE);
                beaconToggle.setVisibility(View.GONE);
                beaconCheck = "-1";
                beaconFields.setVisibility(View.VISIBLE);
                TextView title = (TextView) findViewById(R.id.screen_header_title);
                ImageView userLoco = (ImageView) findViewById(R.id.img_user_loc);
                TextView userLocoName = (TextView) findViewById(R.id.tv_user_loc_name);
                TextView userLocoDesc = (TextView) findViewById(R.id.tv_user_loc_desc);
                title.setText(getString(R.string.beacon_screen_title));
                // The same preferences also supply the location filename, name and description for
                // the custom message JSON in prepareCustomMessageForBackend.
                SharedPreferences sp = getSharedPreferences(
                        "AfgeprijsdShop_Preferences", Context.MODE_PRIVATE);
                userLocoName.setText(sp.getString("user_location_name_key", ""));
                userLocoDesc.setText(sp.getString("user_location_description", ""));
                boolean hasBeaconPhoto = arguments.getBoolean("has_beacon_photo", false);
                if (hasBeaconPhoto)
                {
					// The photo is taken from the application object; it is shown only when the
					// extra says one exists and the bitmap is non-null.
					Bitmap cropedBitmap = ((ShopClient) getApplication()).getLatestUserLocImage();
                    if (cropedBitmap != null)
                    {
                        userLoco.setImageBitmap(cropedBitmap);
                    }
                }
            }
            else
            {
                beaconFields.setVisibility(View.GONE);
            }
            // Runs in both branches and looks up beaconToggle again, finding the same view that
            // promotion mode hid.
            setUpBeaconWidgets();

            // Fallback id: keeps the last run of digits in the discount's supermarket id, so
            // "a1b23" gives "23" and a value without digits gives "".
            if (marketID == null)
            {
                marketID = "";
                Pattern p = Pattern.compile("\\d+");
                Matcher m = p.matcher(discount.getSupermarketId());
                while (m.find())
                {
                    marketID = m.group(0);
                }
            }

            // Shown only for an online save; it is dismissed in processFinish case 77 or in the
            // save callback's onFailure.
            progress = new ProgressDialog(this);
            progress.setCancelable(true);
            progress.setMessage("Actie wordt aangemaakt...");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            Button ok_button = (Button) findViewById(R.id.addproduct_ok);
            ok_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // check for missing fields
                    if (discountTitleET.getText().toString().equals(""))
                    {
                        showErrorMessage();
                    }
                    else
                    {
                        // The image URL may be a comma-separated list and only its last entry is
                        // kept, so "a.jpg,b.jpg" becomes "b.jpg"; a URL without commas stays
                        // unchanged.
                        String url = discount.getImageurl();
                        String[] urls = url.split(",");
                        discount.setTitle(discountTitleET.getText().toString().toUpperCase());
                        discount.setImageurl(urls[urls.length - 1]);

                        // Must run before createJsonString so the JSON carries the final beacon id
                        // and beaconCheck.
                        setDiscountBeaconProperties();
                        // Online means both a connected network and a DNS lookup that succeeds; in
                        // every other case the discount is queued offline.
                        if (Utils.isNetworkAvailable(DiscountInputActivity.this)
                                && NetworkUtils.Companion.getInstance(DiscountInputActivity.this).resolveDns())
                            // there is internet, upload directly
                        {
                            progress.show();
                            Call<String> stringCall;
                            String nodeID = "";
                            AfgeprijsdApiManager apiManager = AfgeprijsdApiManager.getInstance(DiscountInputActivity.this);
                            Log.d(TAG, "addProduct: checkean body = ");
                            // An update sends the existing nid as the node id. A new discount has
                            // no nid, so it goes to the save endpoint and nodeID stays empty.
                            if (updateDiscount)
                            {
                                nodeID = Integer.toString(discount.getNid());
                                // The chain list from AppConfig decides between the new and the
                                // old backend; loadImage makes the same check to pick the image
                                // base URL.
                                List<String> chainsOnNewBackend = Arrays.asList(AppConfig.Companion.getInstance(DiscountInputActivity.this).getChainsOnNewBackend());
                                if (chainsOnNewBackend.contains(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID()))
                                {
                                    Log.d(TAG, "Save discount: Using new backend");
                                    stringCall = apiManager.getApi().updateNodeNew("Basic " + Utils.getEncodedUserAndPass(), nodeID, discount.createJsonString());
                                }
                                else
                                {
                                    Log.d(TAG, "Save discount: Using old backend");
                                    stringCall = apiManager.getApi().updateNodeOld("Basic " + Utils.getEncodedUserAndPass(), nodeID, discount.createJsonString());
                                }
                            }
                            else
                            {
                                List<String> chainsOnNewBackend = Arrays.asList(AppConfig.Companion.getInstance(DiscountInputActivity.this).getChainsOnNewBackend());
                                if (chainsOnNewBackend.contains(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID()))
                                {
                                    Log.d(TAG, "Save discount: Using new backend");
                                    stringCall = apiManager.getApi().saveNodeNew("Basic " + Utils.getEncodedUserAndPass(), discount.createJsonString());
                                }
                                else
                                {
                                    Log.d(TAG, "Save discount: Using old backend");
                                    stringCall = apiManager.getApi().saveNodeOld("Basic " + Utils.getEncodedUserAndPass(), discount.createJsonString());
                                }
                            }
                            Log.i(TAG, nodeID);
                            stringCall.enqueue(new retrofit2.Callback<String>() {
                                @Override
                                public void onResponse(Call<String> call, Response<String> response) {
                                    // Non-success responses are passed into onFailure as an
                                    // HttpException, so a single path dismisses the progress
                                    // dialog and shows the error toast.
                                    if (!response.isSuccessful()) {
                                        onFailure(call, new HttpException(response));
                                        return;
                                    }
                                    String responseData = response.body();
                                    // Hands the response body to processFinish as type 77, the
                                    // same entry point the beacon tasks use.
                                    processFinish(responseData, 77);

                                }

                                @Override
                                public void onFailure(Call<String> call, Throwable t) {
                                    progress.dismiss();
                                    Toast.makeText(DiscountInputActivity.this, getString(R.string.error_saving_product),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                            Log.e(TAG, "onClick: POST. isExclusive was " + isExclusive + " and scenario id = " + saveScenario);
                            // A beacon that was linked when the discount was loaded, but whose
                            // toggle is now off, has its scenario deleted; this starts right after
                            // the save is queued, without waiting for its result.
                            if (hadBeacon && !beaconToggle.isChecked())
                            {
                                Log.e(TAG, "onClick: hadBeacon was true, but is now false");
                                new DeleteBeaconScenario(DiscountInputActivity.this, DiscountInputActivity.this, 999, saveScenario).execute();
                            }
                            // The push task starts whenever the "sendpush" preference is on
                            // (default true), whether or not the save later succeeds.
                            if (ShopClient.Companion.getPrefs().getBoolean("sendpush", true))
                                new SendPushTask(DiscountInputActivity.this, null, -1, "").execute(marketID);
                        }
                        else
                            // save the product and upload it when there is a connection
                        {
                            // New offline discounts are queued with nid -1. Offline edits of
                            // existing discounts keep their nid, so the sync updates that node.
                            ShopClient.Companion.getAppdata().getUnsyncedDiscounts().add(discount);
                            if (!updateDiscount)
                            {
                                discount.setNid(-1);
                                Log.i(TAG, "Added the offline discount with u_prodId:" + discount.getUnformattedProductId());
                            }
                            if (ShopClient.Companion.getPrefs().getBoolean("sendpush", true))
                            {
                                // The offline push is kept as a one-entry map from market id to
                                // the pushers string, replacing any earlier unsynced push;
                                // saveState is called only inside this branch.
                                HashMap<String, String> pushMap = new HashMap<>();
                                pushMap.put(marketID, pushers);
                                ShopClient.Companion.getAppdata().setUnsyncedPush(pushMap);
                                ShopClient.Companion.getAppdata().saveState();
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(DiscountInputActivity.this);
                            builder.setMessage("Er is momenteel geen verbinding met internet. Deze aanbieding zal worden toegevoegd zodra er weer een verbinding met internet is.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i)
                                        {
                                            // OK opens the main screen with NEW_TASK and
                                            // CLEAR_TOP, so activities stacked above an existing
                                            // main screen instance are finished.
                                            startActivity(new Intent(DiscountInputActivity.this, MainActivitySupermarkets.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            });

            Button cancel_button = (Button) findViewById(R.id.addproduct_cancel);
            cancel_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Reports the cancel as an analytics event, then returns to the main screen
                    // and finishes this activity.
                    EasyTracker easyTracker = EasyTracker.getInstance(DiscountInputActivity.this);
                    easyTracker.send(MapBuilder.createEvent("ui_action",     // category
                            "button_press",       // type of interaction
                            "User cancelled discount creation",         // name
                            null).build());
                    Intent intent = new Intent(DiscountInputActivity.this, MainActivitySupermarkets.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Runs after the try block even when setup failed, and starts the follower requests with
        // whatever marketID holds.
        setUpRetrofit();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Tracking starts only when GDPRHelper allows analytics, while onStop calls activityStop
        // either way.
        if (GDPRHelper.canUseAnalytics(this)) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Builds a Retrofit client on url_base with 15 second connect and read timeouts and a
     * converter that returns raw strings, then fires the follower and push count requests at once.
     */
    private void setUpRetrofit()
    {
        API = getString(R.string.url_base);
        gson = new Gson();
        okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(API)
                .client(okHttpClient)
                .addConverterFactory(new ToStringConverterFactory())
                .build();

        afgeprijsdInterface = retrofit.create(AfgeprijsdInterface.class);

        getSupermarketFollowerAmount();
        getPushFollowerAmount();
    }

    private void getSupermarketFollowerAmount()
    {
        afgeprijsdInterface.getFollowersForMarket(marketID).enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit gives a null body for a failed HTTP status, so the label then keeps its
                // layout text and only a debug line is logged; the body string goes into the
                // format without parsing.
                if (response != null && response.body() != null)
                {
                    String result = response.body();

                    followerAmount.setText(String.format(getString(R.string.discount_follower_amount), result));
                }
                else
                {
                    Log.d(TAG, "onResponse: Blank on getsupermarketfollow");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d(TAG, "onFailure: Error on get SupermarketFollow");
            }
        });
    }

    private void getPushFollowerAmount()
    {
        afgeprijsdInterface.getPushForMarket(marketID).enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Same handling as the follower count. processFinish case 35 also writes this
                // label, and whichever result arrives last stays visible.
                if (response != null && response.body() != null)
                {
                    String result = response.body();

                    amountOfPushUsers.setText(String.format(getString(R.string.discount_push_sent_to), result));
                }
                else
                {
                    Log.d(TAG, "onResponse: Blank on getpushfollow");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d(TAG, "onFailure: Error on get getPushFollow");
            }
        });
    }

    /**
     * Online, an image URL that contains "http" is loaded as given. Otherwise the last
     * comma-separated entry is appended to the chain's base URL plus the upload path, so
     * "a.jpg,b.jpg" loads base + path + "b.jpg".
     */
    private void loadImage()
    {
        boolean networkAvailable = Utils.isNetworkAvailable(this);
        networkAvailable = networkAvailable && NetworkUtils.Companion.getInstance(DiscountInputActivity.this).resolveDns();
        if (networkAvailable)
        {
            String url = "";
            if(discount.getImageurl().contains("http"))
            {
                url = discount.getImageurl();
            }
            else
            {
                String[] urls = discount.getImageurl().split(",");
                List<String> chainsOnNewBackend = Arrays.asList(AppConfig.Companion.getInstance(DiscountInputActivity.this).getChainsOnNewBackend());
                if (chainsOnNewBackend.contains(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID()))
                {
                    url = getString(R.string.url_base_new);
                }
                else
                {
                    url = getString(R.string.url_base);
                }
                url = url + getString(R.string.url_uploadedfile_location) + urls[urls.length - 1];
            }
            // Glide fetches and binds the image asynchronously, tied to the ImageView's lifecycle.
            Glide.with(imgProduct).load(url).into(imgProduct);
        }
        else
            // discount image is with base64 encoded string so decode it
        {
            imgProduct.setImageBitmap(Utils.decodeBase64(discount.getImageurl()));
        }
    }

    /**
     * Non-cancelable dialog with the missing-fields text; its OK button only closes it and leaves
     * the form as it was.
     */
    private void showErrorMessage()
    {
        String msg = getString(R.string.missing_fields_product);
        AlertDialog.Builder builder = new AlertDialog.Builder(DiscountInputActivity.this);

        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int i)
                    {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Binds the date and title fields and seeds the discount's dates. One Calendar is reused for
     * all three values, so a value that is not parsed inherits the previous one. For a new
     * discount, start is today at 00:00, end is today at 23:59 and best-before is today. For an
     * update whose end date fails to parse, end falls on the start's day at 23:59.
     */
    private void setEditTexts()
    {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());

        startET = (EditText) findViewById(R.id.discount_start_date_edit);
        endET = (EditText) findViewById(R.id.discount_end_date_edit);
        discountExtra = (EditText) findViewById(R.id.discount_extra_specs_edit);
        discountTitleET = (EditText) findViewById(R.id.discount_title_edit);

        ImageView startIco = (ImageView) findViewById(R.id.icon_start);
        ImageView endIco = (ImageView) findViewById(R.id.icon_end);
        ImageView thtIco = (ImageView) findViewById(R.id.icon_date);
        // Clicks on the icons and on the fields open the same dialogs: 1 for start, 2 for end and
        // 3 for best-before, which a click on discountExtra also opens.
        startIco.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDateDialog(1);
            }
        });
        endIco.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDateDialog(2);
            }
        });
        thtIco.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDateDialog(3);
            }
        });
        startET.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDateDialog(1);
            }
        });
        endET.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDateDialog(2);
            }
        });
        discountExtra.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDateDialog(3);
            }
        });

        // Stored start and end dates are parsed with this pattern; best-before is parsed with the
        // dd/MM/yyyy shown pattern.
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss"); // Database Format
        SimpleDateFormat shownFormat = new SimpleDateFormat("dd/MM/yyyy");
        try
        {
            // Only updates parse stored dates; a new discount starts from the current time.
            if (updateDiscount)
            {
                c.setTime(iso8601Format.parse(discount.getStartDate()));
            }
            Log.i(TAG, "Discount initial start date" + discount.getStartDate());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        // clear earlier hours, so the calendar begins from 00:00
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        // Only hour and minute are reset, so seconds and milliseconds keep the current clock
        // values when the date is stored.
        discount.setStartDate(c.getTime());
        startET.setText(shownFormat.format(c.getTime()));

        try
        {
            if (updateDiscount)
            {
                c.setTime(iso8601Format.parse(discount.getEndDate()));
            }
            Log.i(TAG, "Discount initial end date" + discount.getEndDate());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        // clear later hours, so the calendar ends at 23:59
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        discount.setEndDate(c.getTime());
        endET.setText(shownFormat.format(c.getTime()));

        try
        {
            if (updateDiscount)
            {
                c.setTime(shownFormat.parse(discount.getExtra()));
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        // clear later hours, so the calendar ends at 23:59
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        // Best-before is stored as dd/MM/yyyy text, so the 23:59 set just above is dropped by the
        // format.
        discount.setExtra(shownFormat.format(c.getTime()));
        Log.i(TAG, "SET EXTRA DATE: " + shownFormat.format(c.getTime()));
        discountExtra.setText(shownFormat.format(c.getTime()));

        discountTitleET.setText(discount.getTitle());

        // Puts the cursor after the title text.
        discountTitleET.setSelection(discountTitleET.getText().length());
    }

    /**
     * Opens the picker for field 1, 2 or 3. Each case splits the field's dd/MM/yyyy text on "/" to
     * seed the picker, lowering the month by one because Calendar months are zero-based, so
     * "07/03/…" opens on day 7 of Calendar month 2. Text in any other shape throws while the parts
     * are parsed.
     */
    private void showDateDialog(int dialog)
    {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        String[] dateParts;
        switch (dialog)
        {
            case 1:     // start date
                dateParts = startET.getText().toString().split("/");
                c.set(Integer.valueOf(dateParts[2]), Integer.valueOf(dateParts[1]) - 1, Integer.valueOf(dateParts[0]));
                DatePickerDialog startDpd = new DatePickerDialog(this, startDatePickerListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
                // The minimum lies 10 seconds before now so today stays selectable; the maximum is
                // now plus 604800000 ms, which is seven days.
                startDpd.getDatePicker().setMinDate(rightNow.getTimeInMillis() - 10000);
                startDpd.getDatePicker().setMaxDate(rightNow.getTimeInMillis() + 604800000);
                startDpd.show();
                break;
            case 2:     // end date
                // The picker opens on the current end date, but its allowed range is taken from
                // the stored start date.
                Calendar minDate = Calendar.getInstance(TimeZone.getDefault());
                dateParts = endET.getText().toString().split("/");
                minDate.set(Integer.valueOf(dateParts[2]), Integer.valueOf(dateParts[1]) - 1, Integer.valueOf(dateParts[0]));
                // set dialog
                DatePickerDialog endDpd = new DatePickerDialog(this, endDatePickerListener, minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
                minDate = Calendar.getInstance(TimeZone.getDefault());
                minDate.setTime(discount.getStartDateAsDate());
                // Seconds are fixed at 12 and the minimum moves 10 seconds back, so the start day
                // itself stays selectable; the maximum is that same moment plus seven days.
                minDate.set(Calendar.SECOND, 12);
                Log.i(TAG, "Set min end_date to: " + minDate.getTime().toString());
                endDpd.getDatePicker().setMinDate(minDate.getTimeInMillis() - 10000);
                minDate.add(Calendar.DATE, 7);
                endDpd.getDatePicker().setMaxDate(minDate.getTimeInMillis());
                endDpd.show();
                break;
            case 3:
                // Cleared so the picker's own date-set callback is ignored until the Ok button
                // below sets it.
                thtSet = false;
                String thtDate;
                // More than two characters counts as a filled best-before field; otherwise the
                // picker opens on the end date.
                if (discountExtra.getText().toString().length() > 2)                                                // if the extra_specs field is not empty
                {
                    thtDate = discountExtra.getText().toString();                                                                  // get the date string
                    dateParts = thtDate.split("/");                                                                               // split up into parts
                }
                else                                                                                                                                                                                                // if the extra_specs field is empty
                {
                    thtDate = endET.getText().toString();                                                                  // set the dialog date to the end date
                    dateParts = thtDate.split("/");
                }
                // Kept in a local so the Ok button can call it directly with the picker's values.
                DateSetListener listener = new DateSetListener();
                c.set(Integer.valueOf(dateParts[2]), Integer.valueOf(dateParts[1]) - 1, Integer.valueOf(dateParts[0]));
                final DatePickerDialog dpdTHT = new DatePickerDialog(this, listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                // the minimum THT lies 23 hours before the end date
                dpdTHT.getDatePicker().setMinDate(discount.getEndDateAsDate().getTime() - 82800000L);
                // A null unlimited-THT setting on the supermarket means the upper bound applies;
                // any other value leaves the picker without a maximum.
                if (ShopClient.Companion.getAppdata().getSuperMarket().getUnlimtht() == null)
                {
                    // without unlimited THT the maximum lies 8 days after the start date
                    dpdTHT.getDatePicker().setMaxDate(discount.getStartDateAsDate().getTime() + 691200000L);
                }
                else
                {
                    Log.d(TAG, "showDateDialog: THT is set to " + ShopClient.Companion.getAppdata().getSuperMarket().getUnlimtht() + " so no limit is set.");
                }
                // Cancel only logs, and thtSet stays false, so no date is written.
                dpdTHT.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("THT cancel","THT cancel");
                    }
                });
                dpdTHT.setButton(DialogInterface.BUTTON_POSITIVE , "Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        //when click on DONE
                        Log.e("THT OK","THT OK");
                        // Set before the listener is called so DateSetListener accepts this call
                        // and stores the picked day.
                        thtSet = true;
                        DatePicker datePicker = dpdTHT.getDatePicker();
                        listener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    }});
                Calendar.getInstance(TimeZone.getDefault());
                dpdTHT.show();
        }
    }


    /**
     * Fills the barcode and price labels from the discount. The push count is made invisible,
     * keeping its space, when the sendpush preference is off or the device is offline.
     */
    private void setTextViews()
    {
        eancode_label = (TextView) findViewById(R.id.discount_add_barcode);
        oldprice_label = (TextView) findViewById(R.id.discount_add_oudeprijs);
        newprice_label = (TextView) findViewById(R.id.discount_add_newprijs);
        amountOfPushUsers = (TextView) findViewById(R.id.push_textview);
        followerAmount = (TextView) findViewById(R.id.follower_textview);

        eancode_label.setText(discount.getEan());
        oldprice_label.setText(discount.getOldPrice(true));
        newprice_label.setText(discount.getNewPrice(true));

        if (!ShopClient.Companion.getPrefs().getBoolean("sendpush", true)|| !Utils.isNetworkAvailable(this)
                || !NetworkUtils.Companion.getInstance(DiscountInputActivity.this).resolveDns())
        {
            amountOfPushUsers.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the beacon row only when online and the supermarket has beacons. It then sets the
     * first toggle state from the stored beacon mode and requests the store's beacons as type 1,
     * whose result fills the spinner in processFinish.
     */
    private void setUpBeaconWidgets()
    {
        beaconToggle = (ToggleButton) findViewById(R.id.tgb_beacon_field);
        beaconSpinner = (MySpinner) findViewById(R.id.spinner_beacon_field);
        beaconToggle_exclusive = (ToggleButton) findViewById(R.id.tgb_beacon_field2);
        LinearLayout beaconFields = (LinearLayout) findViewById(R.id.lay_beacon_field);
        LinearLayout surprise = (LinearLayout) findViewById(R.id.lay_beacon_field2);
        // noBeacons is true when getHasbeacons is neither "Yes" nor "1", ignoring case. In that
        // case, or when offline, the beacon fields stay hidden.
        boolean noBeacons = !ShopClient.Companion.getAppdata().getSuperMarket().getHasbeacons().equalsIgnoreCase("Yes");
        noBeacons = noBeacons && !ShopClient.Companion.getAppdata().getSuperMarket().getHasbeacons().equalsIgnoreCase("1");
        if (noBeacons || !Utils.isNetworkAvailable(this)
                || !NetworkUtils.Companion.getInstance(DiscountInputActivity.this).resolveDns())
        {
            beaconFields.setVisibility(View.GONE);       // if the user's supermarket has no beacons, hide the toggle.
        }
        else
        {
            beaconFields.setVisibility(View.VISIBLE);    // otherwise show it.
            // The spinner stays disabled until case 1 finds a linked beacon or the user switches
            // the beacon toggle on.
            beaconSpinner.setEnabled(false);
            // A new discount starts with exclusive disabled. A stored "-1" switches to promotion
            // mode, a stored "1" checks exclusive, and any other stored value leaves exclusive
            // unchecked.
            if (updateDiscount == false)
            {
                beaconToggle_exclusive.setEnabled(false);
            }
            else if (discount.getBeaconcheck() != null && discount.getBeaconcheck().equals("-1"))
            {
                surprise.setVisibility(View.GONE);
                beaconToggle.setVisibility(View.GONE);
                beaconCheck = "-1";
            }
            else if (discount.getBeaconcheck() != null && discount.getBeaconcheck().equals("1"))
            {
                beaconToggle_exclusive.setChecked(true);
                beaconCheck = "1";
                isExclusive = true;
            }
            else
            {
                beaconToggle_exclusive.setChecked(false);
            }
            new GetStoreBeacons(this, this, 1).execute(); // get beacons for the user's store
        }
    }

    /**
     * Clears the discount's beacon id only when online, with the toggle off and outside promotion
     * mode; offline the id stays as it was. The beacon mode is always copied in.
     */
    private void setDiscountBeaconProperties()
    {
        if (Utils.isNetworkAvailable(this) && !beaconToggle.isChecked() && !from_promotion && !beaconCheck.equals("-1")) // if the discount isn't associated with a beacon, set the beaconId of the discount object to null
        {
            discount.setBeaconid(null);
        }
        // if beaconCheck is 1, the exclusive field will be set at this point.
        discount.setBeaconcheck(beaconCheck);

    }

    /**
     * Entry point for every asynchronous result, with type telling which step finished: 1 fills
     * the beacon spinner, 2 through 60000 move the beacon chain on, 35 sets the push user count
     * and 77 handles a finished save.
     */
    @Override
    public void processFinish(String result, int type)
    {

        switch (type)
        {
            case 1:
                String beacon_id = discount.getBeaconID();
                saveBeaconId = beacon_id;
                int beaconIndex = -1;
                // An existing link is only looked for on updates, and only when the id is neither
                // empty nor the text "null"; last_beacon_id keeps it so uploadBeaconInformation
                // can unlink it later.
                if (beacon_id != null && !beacon_id.equals("") && !beacon_id.equals("null") && updateDiscount)    // if the discount has a beaconId
                {
                    Log.i(TAG, "Discount has a beaconId:" + beacon_id);
                    hadBeacon = true;
                    BeaconManager.last_beacon_id = beacon_id;
                    // If several beacons match, the last one wins. beaconIndex stays -1 when none matches,
                    // and the toggles are then switched off.
                    for (Beacon t : BeaconManager.getBeacons())               // find the beacon associated with that beaconId
                    {
                        if (t.getBeacon_id().equals(beacon_id))
                        {
                            beaconIndex = BeaconManager.getBeacons().indexOf(t);         // get its index. This index will be asigned to the spinner to preselect the correct beacon
                            saveScenario = t.getScenario_id();
                            hadBeacon = true;
                        }
                    }
                }
                else
                // discount doesn't have a beaconId
                {
                    Log.i(TAG, "Discount has not a beaconId");
                    hadBeacon = false;
                }
                // Names are added in BeaconManager order, so spinner positions match list indexes.
                ArrayList<String> beaconNames = new ArrayList<>();
                for (Beacon b : BeaconManager.getBeacons())  // loop through the Beacons object in BeaconManager
                {
                    beaconNames.add(b.getBeacon_name());    // add the name to the arrayllist
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(DiscountInputActivity.this,
                        android.R.layout.simple_spinner_item, beaconNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                beaconSpinner.setAdapter(adapter);
                adapter.setDropDownViewResource(R.layout.dropdown_item);
                // These setChecked calls run before the listeners below are attached, so they
                // change the toggles without touching beaconCheck.
                if (beaconIndex == -1)
                {
                    beaconSpinner.setSelection(0);
                    beaconToggle.setChecked(false);
                    beaconToggle_exclusive.setChecked(false);
                }
                else
                {
                    beaconSpinner.setSelection(beaconIndex);
                    beaconToggle.setChecked(true);
                    beaconSpinner.setEnabled(true);
                    beaconToggle_exclusive.setEnabled(true);
                }
                // Promotion mode has no toggle, so the spinner is enabled directly.
                if (from_promotion || beaconCheck.equals("-1"))
                {
                    MySpinner spinner = (MySpinner) findViewById(R.id.spinner_beacon_field);
                    spinner.setEnabled(true);
                }
                // Turning the toggle on enables the spinner, opens it and enables exclusive.
                // Turning it off sets beaconCheck to "0" and unchecks and disables exclusive,
                // which also runs the exclusive listener.
                beaconToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        beaconSpinner.setEnabled(isChecked);
                        if (isChecked)
                        {
                            beaconSpinner.performClick();
                            beaconToggle_exclusive.setEnabled(true);
                        }
                        else
                        {
                            beaconCheck = "0";
                            beaconToggle_exclusive.setChecked(false);
                            beaconToggle_exclusive.setEnabled(false);
                        }
                    }
                });
                // Checking exclusive sets beaconCheck to "1" and unchecking sets "0"; when the
                // main toggle is also off, exclusive disables itself.
                beaconToggle_exclusive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (isChecked)
                        {
                            beaconCheck = "1";
                        }
                        else
                        {
                            beaconCheck = "0";
                            if (!beaconToggle.isChecked())
                            {
                                beaconToggle_exclusive.setEnabled(false);
                            }

                        }
                    }
                });
                // The spinner also reports its initial selection, so with the spinner enabled the
                // preselected beacon is applied again; while the spinner is disabled, selections
                // are ignored.
                beaconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()             // add listener to the beacon's spinner
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                    {
                        if (beaconSpinner.isEnabled())
                        {
                            selectedBeacon = BeaconManager.getBeacons().get(position);
                            // A beacon whose trigger number or custom message id is set and
                            // differs from this discount's nid is already linked elsewhere, so the
                            // user must confirm. With nid 42, a trigger of "42" links at once and
                            // a trigger of "17" asks first.
                            if ((selectedBeacon.getTrigger_number() != null && !selectedBeacon.getTrigger_number().equals("") && !(selectedBeacon.getTrigger_number().equals(String.valueOf(discount.getNid()))))
                                    || (selectedBeacon.getCustom_msg_id() != null && !selectedBeacon.getCustom_msg_id().equals("") && !(selectedBeacon.getCustom_msg_id().equals(String.valueOf(discount.getNid())))))
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(DiscountInputActivity.this);
                                builder.setMessage("Attentie:\nEr is reeds een product gekoppeld aan deze beacon. Weet u zeker dat u deze wilt vervangen?")
                                        .setCancelable(false)
                                        .setPositiveButton("Ja", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1)
                                            {
                                                // Yes links the picked beacon to the discount.
                                                discount.setBeaconid(selectedBeacon.getBeacon_id());  // set beaconId
                                                saveBeaconId = selectedBeacon.getBeacon_id();
                                                arg0.dismiss();
                                            }
                                        }).setNegativeButton("Nee", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1)
                                    {
                                        arg0.dismiss();
                                        // No leaves the discount's beacon id unchanged; outside
                                        // promotion mode it also switches the toggle and spinner
                                        // off, which resets beaconCheck through the toggle
                                        // listener.
                                        if (!from_promotion && !beaconCheck.equals("-1"))
                                        {
                                            beaconToggle.setChecked(false);
                                            beaconSpinner.setEnabled(false);
                                        }
                                    }
                                });

                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                            else
                            {
                                discount.setBeaconid(selectedBeacon.getBeacon_id());  // set beaconId
                                saveBeaconId = selectedBeacon.getBeacon_id();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {
                    }
                });
                break;
			// The result "beacon_has_no_data" means no scenario exists, so an empty id selects the
			// create path; any other result is the scenario id to update.
			case 2:

				Log.i(TAG, "Get beacon scenario ended: " + result);
				if (!result.equals("beacon_has_no_data"))
				{
                    prepareScenarioForBackend(result);
                }
                else
				{
					prepareScenarioForBackend("");
				}
                break;
            // Regular mode goes on to the trigger; the trigger id stored in BeaconManager decides
            // between create and update.
            case 30:
                Log.i(TAG, "Scenario " + result + " added. Add trigger");
                BeaconManager.scenario_id = result;
                prepareTriggerForBackend(BeaconManager.trigger_id);
                break;
            // Promotion mode goes on to the custom message instead.
            case 31:
                Log.i(TAG, "Scenario " + result + " added. Add custom message");
                BeaconManager.scenario_id = result;
                prepareCustomMessageForBackend(BeaconManager.rnd_message_id);
                break;
            // The trigger id is stored because the details JSON refers to it.
            case 400:
                Log.i(TAG, "Trigger " + result + " added. Add details");
                BeaconManager.trigger_id = result;
                prepareDetailsForBackend(BeaconManager.details_id);
                break;
			// Details and custom messages both report as 5000, so the two branches join here to
			// point the beacon at the scenario.
			case 5000:
                Log.i(TAG, "Trigger details/CustomMessage " + result + " added. Update the beacon: "+ discount.getBeaconID());
                BeaconManager.details_id = result;
                updateTheBeaconForBackend(discount.getBeaconID());
                break;
            case 60000:
                Log.i(TAG, "Beacon updated " + result +" Update discount with this beaconID");
                // Clearing the static ids makes the next chain take the create paths again.
                BeaconManager.scenario_id = "";
                BeaconManager.trigger_id = "";
                BeaconManager.details_id = "";
                BeaconManager.trigger_no = "";
                BeaconManager.rnd_message_id = "";
                BeaconManager.last_beacon_id = "";
                // After an unlink through updateTheBeaconForBackend2 the discount's beacon id is
                // empty, so no discount update is sent.
                if(!discount.getBeaconID().equals(""))
                {
                    updateDiscountBeacon(discount.getBeaconID());
                }
                break;
            case 35:
                Type listType = new TypeToken<ArrayList<PushUserObject>>(){}.getType();
                // Results of four characters or fewer count as no users, so "[]" shows 0.
                // Otherwise the JSON list sets the count and pushers, so ids 3 and 5 give "3,5,".
                if (result.length() > 4)
                {
                    try
                    {
                        pushUsers = new Gson().fromJson(result, listType);
                        amountOfPushUsers.setText(String.format(getString(R.string.discount_push_sent_to), String.valueOf(pushUsers.size())));
                        pushers = "";
                        for (PushUserObject p : pushUsers)
                        {
                            pushers += p.getUserID() + ",";
                        }
                    }
                    catch (JsonSyntaxException  e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    amountOfPushUsers.setText(String.format(getString(R.string.discount_push_sent_to), "0"));
                }
                break;
            // The main screen opens first, and the beacon chain still runs on the response. A body
            // without a "nid" field is caught here, and no beacon upload follows.
            case 77:
                progress.dismiss();
                Toast.makeText(DiscountInputActivity.this, "Uw aanbieding is opgeslagen!", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(this, MainActivitySupermarkets.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                try
                {
                    Log.d(TAG, "processFinish: Beacon info is " + result);
                    JSONObject retVal = new JSONObject(result);
                    discountID = retVal.getString("nid");
                    uploadBeaconInformation();

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Starts the beacon chain for the beacon linked to the discount (chosen in the spinner and not
     * declined or switched off). GetBeaconScenario is used for regular beacons and
     * GetBeaconRandomMessageScenario for promotion mode; both report back as type 2.
     */
    private void uploadBeaconInformation()
    {
        beaconID = discount.getBeaconID();
        // The text "null" is treated like a missing id.
        if (beaconID != null && !beaconID.equals("null"))
        {
            Log.i(TAG, "Discount has selected a beaconId:" + beaconID);
            if (!beaconID.equals(""))
            {
                if (!from_promotion && !beaconCheck.equals("-1"))
                {
                    new GetBeaconScenario(this, this, 2).execute(beaconID);
                }
                else
                {
                    new GetBeaconRandomMessageScenario(this, this, 2).execute(beaconID);
                }
            }
            else
            {
                // An empty id means unlink: the beacon recorded in case 1 is sent the fixed update
                // JSON, and the chain jumps straight to 60000.
                updateTheBeaconForBackend2(BeaconManager.last_beacon_id);
            }
        }
        else
        {
            Log.i(TAG, "Discount has not selected a beaconId");
        }
    }

    /**
     * Builds the scenario JSON from the discount's dates and title and sends it as type 30 in
     * regular mode or 31 in promotion mode. The first and second '-'-separated fields of the start
     * and end date strings go in, trimmed, as day and month. An empty scenario id selects the
     * create template, which also carries beaconID, the current time in milliseconds and the
     * supermarket id; otherwise the update template is sent for that scenario.
     */
    private void prepareScenarioForBackend(String scenario_id)
    {
        Calendar nw = Calendar.getInstance();
        SimpleDateFormat bluebiFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        bluebiFormat.format(nw.getTime());
        String start_day = discount.getStartDate().split("-")[0];
        String start_month = discount.getStartDate().split("-")[1];
        nw.add(Calendar.YEAR, 1);
        bluebiFormat.format(nw.getTime());
        String end_day = discount.getEndDate().split("-")[0];
        String end_month = discount.getEndDate().split("-")[1];

        int type;
        if (!from_promotion && !beaconCheck.equals("-1"))
        {
            type = 30;
        }
        else
        {
            type = 31;
        }
        String json;
        if (scenario_id.equals(""))
        {
            json = String.format(getString(R.string.beacon_create_sceanrio_json), beaconID, String.valueOf(System.currentTimeMillis()), start_day.trim(), start_month.trim(), end_day.trim(), end_month.trim(), discount.getTitle(), discount.getTitle(), ShopClient.Companion.getAppdata().getShopUser().getSupermarketID());
            Log.d(TAG, "prepareScenarioForBackend: JSON is " + json);
            new CreateBluebiNodeTask(this, this, type).execute(new String[]{scenario_id, json});
        }
        else
        {
            json = String.format(getString(R.string.beacon_update_scenario_json), start_day.trim(), start_month.trim(), end_day.trim(), end_month.trim(), discount.getTitle(), discount.getTitle(), ShopClient.Companion.getAppdata().getShopUser().getSupermarketID());
            Log.d(TAG, "prepareScenarioForBackend: JSON is " + json);
            new CreateBluebiNodeTask(this, this, type).execute(new String[]{scenario_id, json});

        }
    }

    /**
     * Creates or updates the trigger that ties discountID to the current scenario; an empty id
     * picks the create template, which adds a time stamp. Result type 400 leads to the details
     * step.
     */
    private void prepareTriggerForBackend(String trigger_id)
    {
        String json;
        if (trigger_id.equals(""))
        {
            json = String.format(getString(R.string.beacon_create_trigger_json), String.valueOf(System.currentTimeMillis()), discountID, BeaconManager.scenario_id);
            new CreateBluebiNodeTask(this, this, 400).execute(new String[]{trigger_id, json});
        }
        else
        {
            json = String.format(getString(R.string.beacon_update_trigger_json), discountID, BeaconManager.scenario_id);
            new CreateBluebiNodeTask(this, this, 400).execute(new String[]{trigger_id, json});
        }
    }

    /**
     * Same pattern for the trigger details, tied to discountID and the trigger id; result type
     * 5000 leads to the beacon update.
     */
    private void prepareDetailsForBackend(String details_id)
    {
        String json;
        if (details_id.equals(""))
        {
            json = String.format(getString(R.string.beacon_create_details_json), String.valueOf(System.currentTimeMillis()), discountID, BeaconManager.trigger_id);
            new CreateBluebiNodeTask(this, this, 5000).execute(new String[]{details_id, json});
        }
        else
        {
            json = String.format(getString(R.string.beacon_update_details_json), discountID, BeaconManager.trigger_id);
            new CreateBluebiNodeTask(this, this, 5000).execute(new String[]{details_id, json});
        }
    }

    /**
     * Promotion-mode counterpart of the trigger: fills the custom message template from the stored
     * location filename, name and description, escaped for JSON where passed through
     * Utils.jsonEscape, plus the server label, the scenario id and discountID. It reports as 5000,
     * the same as details.
     */
    private void prepareCustomMessageForBackend(String rnd_message_id)
    {
        String json;
        if (rnd_message_id.equals(""))
        {
            json = String.format(getString(R.string.beacon_create_custom_message), BeaconManager.scenario_id, String.valueOf(System.currentTimeMillis()), getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_filename", ""), getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_filename", ""), Utils.jsonEscape(getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_description", "")), getServerName(), BeaconManager.scenario_id, discountID, Utils.jsonEscape(getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_name_key", "")), Utils.jsonEscape(getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_name_key", "")));
            new CreateBluebiNodeTask(this, this, 5000).execute(new String[]{rnd_message_id, json});
        }
        else
        {
            json = String.format(getString(R.string.beacon_update_custom_message), getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_filename", ""), getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_filename", ""), Utils.jsonEscape(getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_description", "")), getServerName(), BeaconManager.scenario_id, discountID, Utils.jsonEscape(getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_name_key", "")), Utils.jsonEscape(getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_name_key", "")));
            new CreateBluebiNodeTask(this, this, 5000).execute(new String[]{rnd_message_id, json});
        }
    }

    /**
     * Points the beacon at the scenario built in this chain; the 60000 result ends the chain.
     */
    private void updateTheBeaconForBackend(String beacon_id)
    {
        String json;
        json = String.format(getString(R.string.beacon_update_json), BeaconManager.scenario_id);
        new CreateBluebiNodeTask(this, this, 60000).execute(new String[]{beacon_id, json});
    }

    /**
     * Sends a fixed JSON with no scenario, used when the discount no longer has a beacon; it also
     * reports as 60000.
     */
    private void updateTheBeaconForBackend2(String beacon_id)
    {
        String json;
        json = getString(R.string.beacon_update_json2);
        new CreateBluebiNodeTask(this, this, 60000).execute(new String[]{beacon_id, json});
    }

    /**
     * Sends the beacon id through the shared API manager and only logs the outcome; an
     * unsuccessful response logs a null body.
     */
    private void updateDiscountBeacon(final String beacID)
    {
        AfgeprijsdApiManager apiManager = AfgeprijsdApiManager.getInstance(DiscountInputActivity.this);

        Call<String> stringCall = apiManager.getApi().updateBeaconDiscount(beacID);
        stringCall.enqueue(new retrofit2.Callback<String>()
        {
            @Override
            public void onResponse(Call<String> call, Response<String> response)
            {
                String result = response.body();

                Log.i(TAG, "Update discount's beacon: " + result);

            }

            @Override
            public void onFailure(Call<String> call, Throwable t)
            {
                Log.e("DiscountInputActivity", "onFailure: Failed to update beacon with id " + beacID);
            }
        });
    }

    /**
     * Label taken from the base URL: "AGPDEV" when it contains "agpdev", then "AGPTEST" for
     * "agptest", and "LIVE" for anything else.
     */
    private String getServerName()
    {
        String baseUrl = getString(R.string.url_base);
        if(baseUrl.contains("agpdev"))
            return "AGPDEV";
        else if(baseUrl.contains("agptest"))
            return "AGPTEST";
        else
            return "LIVE";
    }

    /**
     * Writes the best-before date only while thtSet is true and then leaves it true, so a call
     * made while it is false is dropped but lets the next call through.
     */
    private class DateSetListener implements DatePickerDialog.OnDateSetListener
    {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
        {
            if (thtSet) {
                Calendar c = Calendar.getInstance(TimeZone.getDefault());
                c.set(year, month, dayOfMonth);
                SimpleDateFormat shownFormat = new SimpleDateFormat("dd/MM/yyyy");
                // Stored as dd/MM/yyyy text, the same form setEditTexts uses.
                discount.setExtra(shownFormat.format(c.getTime()));
                Log.e("Start Date", "THT datum " + discount.getExtra());
                discountExtra.setText(shownFormat.format(c.getTime()));
            }
            thtSet = true;
        }
    }

    /**
     * Start picker: stores the chosen day at 00:00:01, then keeps end and best-before consistent
     * with it.
     */
    private DatePickerDialog.OnDateSetListener startDatePickerListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            c.set(year, monthOfYear, dayOfMonth);
            // clear earlier hours, so the calendar begins from 00:00
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 1);
            discount.setStartDate(c.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            startET.setText(sdf.format(c.getTime()));
            // An end earlier than the new start moves to the start's day at 23:59:01.
            if (discount.getEndDateAsDate().before(c.getTime()))
            {
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 1);
                discount.setEndDate(c.getTime());
                endET.setText(sdf.format(c.getTime()));
            }
            // c holds either the start or the moved end. An end that lies 604800000 ms (seven
            // days) or more after c becomes c's day plus seven at 23:59:01, so a start on day D
            // with the end on D+9 gives an end on D+7.
            long startdate = c.getTime().getTime();
            startdate = discount.getEndDateAsDate().getTime() - startdate;
            if (startdate >= 604800000L)
            {
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 1);
                c.add(Calendar.DATE, 7);
                discount.setEndDate(c.getTime());

                endET.setText(sdf.format(c.getTime()));
            }
            try {
                // A best-before earlier than the new start, or, without unlimited THT, seven days
                // or more after it, is reset to the end date; text that does not parse as
                // dd/MM/yyyy is left as it is.
                final Date extra_date = sdf.parse(discountExtra.getText().toString());
                if (extra_date.before(discount.getStartDateAsDate())) {
                    Log.d(TAG, "onDateSet: THT is voor startdatum, moet nu aanpassen");
                    discount.setExtra(sdf.format(discount.getEndDateAsDate().getTime()));
                    discountExtra.setText(sdf.format(discount.getEndDateAsDate().getTime()));
                }
                if ((ShopClient.Companion.getAppdata().getSuperMarket().getUnlimtht() == null) && ((extra_date.getTime() - discount.getStartDateAsDate().getTime()) >= 604800000L))
                {
                    Log.d(TAG, "onDateSet: THT is meer dan 8 dagen na startdatum, moet nu aanpassen");
                    discount.setExtra(sdf.format(discount.getEndDateAsDate().getTime()));
                    discountExtra.setText(sdf.format(discount.getEndDateAsDate().getTime()));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * End picker: stores the chosen day at 23:59:59 and overwrites best-before with the same day;
     * the picker's range is set in showDateDialog.
     */
    private DatePickerDialog.OnDateSetListener endDatePickerListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            c.set(year, monthOfYear, dayOfMonth);
            // clear later hours, so the calendar ends at 23:59
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            discount.setEndDate(c.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            discount.setExtra(sdf.format(c.getTime()));

            endET.setText(sdf.format(c.getTime()));
            discountExtra.setText(sdf.format(c.getTime()));
        }
    };

}
