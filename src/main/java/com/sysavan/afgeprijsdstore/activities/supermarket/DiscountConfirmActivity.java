/*
 * Shows a discount passed in as JSON so the user can check it, then saves it to the backend and
 * links it to a beacon. onCreate parses the discount, fills the views and starts a lookup of push
 * users, whose ids are later sent with the push. Confirming starts a node-creation task guarded by
 * an 8-second timeout. When offline, it instead queues the discount and the push in the shared app
 * data. Results of the node, push-user and beacon tasks come back through processFinish, which
 * branches on the request code each task was built with. A successful save sends the push and
 * starts a chain of beacon requests whose ids are kept in BeaconManager's static fields between
 * steps and cleared at the end.
 */
package com.sysavan.afgeprijsdstore.activities.supermarket;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.async.CreateDrupalNodeTask;
import com.sysavan.afgeprijsdstore.async.GetPushUsersTask;
import com.sysavan.afgeprijsdstore.async.SendPushTask;
import com.sysavan.afgeprijsdstore.async.beacons.BeaconManager;
import com.sysavan.afgeprijsdstore.async.beacons.CreateBluebiNodeTask;
import com.sysavan.afgeprijsdstore.async.beacons.GetBeaconScenario;
import com.sysavan.afgeprijsdstore.async.beacons.GetBeaconRandomMessageScenario;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.PushUserObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements AsyncResponse so the tasks started here can report back into processFinish with the
 * request code they were constructed with.
 */
public class DiscountConfirmActivity extends SlidingFragmentActivity implements AsyncResponse {

    private static final String LOGTAG = "DiscountConfirmActivity";
    private static final String TAG = "TAG_DISCOUNT_CONFIRM";

    /**
     * Extras of the launching intent; onCreate reads update_discount, from_beacon, imageurl and
     * discountjson from it.
     */
    private Bundle arguments;
    private DiscountObject discountObject;

    private TextView productTitleText, productEanText, productPriceText, productAmountLeftText;

    private Button confirmDiscount, cancelDiscount, editDiscount;

    private ToggleButton twitterToggle, facebookToggle;
    private boolean twitterDone = false, facebookDone;

    private String socialMessage;

    private ProgressDialog progress;

    private ImageView productImage;
    private String imageURL;

    /**
     * The push text shows the number of users found by the lookup with code 35; the expiry text
     * shows the discount's extra, or is hidden when that is null.
     */
    private TextView amountOfPushUsers, discountTHT;
    private ArrayList<PushUserObject> pushUsers;
    /**
     * Last run of digits in the supermarket id, set in onCreate and passed to the push-user
     * lookup, to SendPushTask and as the key of a stored unsynced push.
     */
    private String marketID;
    /**
     * Comma-separated user ids built in processFinish from the push-user lookup; stays null until
     * that lookup returns a list.
     */
    private String pushers;

    private BroadcastReceiver receiver;

    /**
     * True when editing an existing discount: the node id is passed to the create task and the
     * local copy is updated instead of added.
     */
    private boolean updateDiscount = false;

    /**
     * Start and end dates reformatted to dd/MM/yyyy by setUpEditTexts.
     */
    private String discountStart, discountEnd;

    /**
     * Chooses the random-message scenario path (codes 31 then 5000) instead of the scenario,
     * trigger and details path (codes 30, 400, 5000), and which scenario lookup runs.
     */
    private boolean from_beacon = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_confirmdiscount);
        arguments = getIntent().getExtras();
        updateDiscount = arguments.getBoolean("update_discount", false);
        from_beacon = arguments.getBoolean("from_beacon", false);

        imageURL = arguments.getString("imageurl");

        Gson gson = new Gson();

        Log.i(TAG, "Discount Json: " + arguments.getString("discountjson"));

        try {

            // Any exception from here to the end of setup, including bad JSON, is only printed and
            // leaves the screen partly filled; the progress dialog below is created either way.
            discountObject = gson.fromJson(arguments.getString("discountjson"), DiscountObject.class);
            discountObject.setContext(this);

            Utils.setUpSlidingMenu(this);

            //Set the retailerID
            marketID = "";
            // Each find overwrites marketID, so the last run of digits wins: an id like
            // "shop12x34" yields "34", and an id with no digits leaves it empty. This must run
            // before setTextViews, which sends marketID to the push-user lookup.
            final Pattern pattern = Pattern.compile("\\d+");
            final Matcher matcher = pattern.matcher(discountObject.getSupermarketId());
            while (matcher.find()) {
                marketID = matcher.group(0);

            }

            setTextViews();
            setUpProductImage();
            setUpEditTexts();
            setUpButtons();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shown only when the confirm button starts an online save; being cancelable lets the user
        // dismiss the spinner, but that does not stop the task.
        progress = new ProgressDialog(this);
        progress.setCancelable(true);
        progress.setMessage("Actie wordt aangemaakt...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on every resume and removed in onPause, so a logout
        // broadcast that arrives while the screen is visible closes it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.package.ACTION_LOGOUT");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("onReceive", "Logout in progress");
                DiscountConfirmActivity.this.finish();
            }
        };
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        ShopClient.Companion.saveState();

        // The null check and reset pair with onResume so the receiver is never unregistered twice.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    private void setUpButtons() {

        confirmDiscount = (Button) findViewById(R.id.adddiscount_ok);
        cancelDiscount = (Button) findViewById(R.id.adddiscount_cancel);

        editDiscount = (Button) findViewById(R.id.adddiscount_edit);

        twitterToggle = (ToggleButton) findViewById(R.id.toggle_twitter);
        facebookToggle = (ToggleButton) findViewById(R.id.toggle_facebook);

        confirmDiscount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Online means both a reachable network and a successful DNS lookup; if either
                // fails, the discount goes down the offline path below.
                if (Utils.isNetworkAvailable(DiscountConfirmActivity.this) && NetworkUtils.Companion.getInstance(DiscountConfirmActivity.this).resolveDns()) {

                    progress.show();

                    // The image reference from the intent is copied onto the discount only here,
                    // just before it is serialised.
                    discountObject.setImageurl(imageURL);

                    // A new discount passes an empty node id; an edit passes its existing nid as
                    // text.
                    String nidString = "";
                    if (updateDiscount)
                        nidString = Integer.toString(discountObject.getNid());

                    Log.i(TAG, nidString);

                    // Request code 25 is the one processFinish handles as the save result.
                    CreateDrupalNodeTask task = new CreateDrupalNodeTask(DiscountConfirmActivity.this, DiscountConfirmActivity.this, 25, nidString);
                    task.execute(discountObject.createJsonString());

                    // An edit updates the local list right away, before the server answers; a new
                    // discount is added locally only on timeout.
                    if (updateDiscount)
                        ShopClient.Companion.getAppdata().updateDiscount(discountObject);

                    // After 8000 ms the guard checks the task: if it is still RUNNING, it is
                    // cancelled and the user is told the discount was kept on the phone. A task
                    // that has already finished is left alone, and its result goes through
                    // processFinish.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                                task.cancel(true);
                                progress.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(DiscountConfirmActivity.this);

                                builder.setMessage("Het duurde te lang om de aanbieding op te slaan. Deze aanbieding is opgeslagen op uw telefoon en zal worden toegevoegd zodra er weer een stabiele verbinding met internet is.")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent i = new Intent(DiscountConfirmActivity.this, MainActivitySupermarkets.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(i);

                                            }

                                        }
                                );

                                builder.create().show();

                                // Only new discounts are queued here, with nid -1 marking them as
                                // not yet on the server; an edit was already updated in the app
                                // data before the request.
                                if (!updateDiscount) {
                                    ShopClient.Companion.getAppdata().getUnsyncedDiscounts().add(discountObject);
                                    discountObject.setNid(-1);
                                    ShopClient.Companion.getAppdata().getDiscounts().add(discountObject);
                                }
                            }
                        }
                    }, 8000); //8 seconds timeout save anyway

                } else {
                    // Offline path: the discount goes only into the unsynced list, not into
                    // getDiscounts, unlike the timeout path. An edit keeps its nid, so the sync
                    // updates that node.
                    ShopClient.Companion.getAppdata().getUnsyncedDiscounts().add(discountObject);
                    if (!updateDiscount) {
                        discountObject.setNid(-1);
                        Log.i(TAG, "Added the offline discount with u_prodId:" + discountObject.getUnformattedProductId());
                    }

                    // Same online check as above. If it passes, the push goes out now with
                    // whatever ids were gathered so far. Otherwise a new one-entry map of marketID
                    // to pushers is handed to setUnsyncedPush and the app data is saved.
                    if (Utils.isNetworkAvailable(DiscountConfirmActivity.this) && NetworkUtils.Companion.getInstance(DiscountConfirmActivity.this).resolveDns()) {
                        SendPushTask task = new SendPushTask(DiscountConfirmActivity.this, null, -1, pushers);
                        task.execute(marketID);
                    } else {
                        //No network and we need to send the push later, so lets save it for later when we do have internet.
                        HashMap<String, String> pushMap = new HashMap<>();
                        pushMap.put(marketID, pushers);

                        ShopClient.Companion.getAppdata().setUnsyncedPush(pushMap);
                        ShopClient.Companion.getAppdata().saveState();
                    }

                    // The dialog is not cancelable, so OK is the only way out; it starts
                    // MainActivitySupermarkets with NEW_TASK and CLEAR_TOP, which removes this
                    // screen if that activity is already lower in the task.
                    AlertDialog.Builder builder = new AlertDialog.Builder(DiscountConfirmActivity.this);

                    builder.setMessage("Er is momenteel geen verbinding met internet. Deze aanbieding zal worden toegevoegd zodra er weer een verbinding met internet is.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(DiscountConfirmActivity.this, MainActivitySupermarkets.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);

                                }

                            }
                    );

                    builder.create().show();
                }

            }

        });

        cancelDiscount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Logs the cancel as an analytics event, then returns to the main list without
                // saving anything.
                EasyTracker.getInstance(DiscountConfirmActivity.this).send(MapBuilder
                                .createEvent("action", "user_action", "User cancelled discount creation", null)
                                .build()
                );

                Intent i = new Intent(DiscountConfirmActivity.this, MainActivitySupermarkets.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

        });

        editDiscount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EasyTracker.getInstance(DiscountConfirmActivity.this).send(MapBuilder
                                .createEvent("action", "user_action", "User edit discount details from confirm screen", null)
                                .build()
                );

                // Finishing returns to the activity below this one, with the discount still
                // unsaved.
                finish();


            }

        });

    }

    private void setUpEditTexts() {

        try {

            // Splitting on "-" keeps the date part with a trailing space; parse(String) stops once
            // the pattern is matched, so the space is ignored.
            String discountStartDate = discountObject.getStartDate().split("-")[0];
            String discountEndDate = discountObject.getEndDate().split("-")[0];

            Log.i(TAG, discountStartDate + "  " + discountEndDate);

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            Date startDate = sdf.parse(discountStartDate);

            EditText start = (EditText) findViewById(R.id.discount_start_date_edit);
            EditText end = (EditText) findViewById(R.id.discount_end_date_edit);

            //DD/MM/YYYY
            sdf.applyPattern("dd/MM/yyyy");
            // One formatter is switched between patterns, so each parse must follow
            // applyPattern("MM/dd/yyyy") and each format must follow applyPattern("dd/MM/yyyy");
            // for example, month 07 and day 03 are shown as 03/07.
            discountStart = sdf.format(startDate);
            start.setText(discountStart);
            sdf.applyPattern("MM/dd/yyyy");
            Date endDate = sdf.parse(discountEndDate);
            sdf.applyPattern("dd/MM/yyyy");
            discountEnd = sdf.format(endDate);
            end.setText(discountEnd);

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    private void setUpProductImage() {

        // Uses the same network-plus-DNS test as elsewhere; offline, the image is decoded from the
        // base64 string the discount already holds.
        boolean isConnected = false;
        if (Utils.isNetworkAvailable(this) && NetworkUtils.Companion.getInstance(DiscountConfirmActivity.this).resolveDns())
            isConnected = true;

        productImage = (ImageView) findViewById(R.id.discount_confirm_productimage);

        if (isConnected) {
            String imageurl = "";
            // A value containing "http" is used as is. Otherwise imageURL is a comma-separated
            // list whose last item is appended to the upload location; for example, "a,b,c.jpg"
            // loads base + location + "c.jpg".
            if (imageURL.contains("http")) {
                imageurl = imageURL;
            } else {
                String[] parts = imageURL.split(",");
                imageurl = getString(R.string.url_base) + getString(R.string.url_uploadedfile_location) + parts[parts.length - 1];
            }

            Glide.with(productImage)
                    .load(imageurl)
                    .into(productImage);
        } else {
            productImage.setImageBitmap(Utils.decodeBase64(discountObject.getImageurl()));
        }

    }

    private void setTextViews() {

        productTitleText = (TextView) findViewById(R.id.discount_product_title);

        productEanText = (TextView) findViewById(R.id.discount_product_ean);

        productPriceText = (TextView) findViewById(R.id.discount_product_prices);

        productAmountLeftText = (TextView) findViewById(R.id.discount_product_amountleft);

        amountOfPushUsers = (TextView) findViewById(R.id.push_textview);
        // The push-user lookup (code 35) fills this text later; until then the placeholder shows
        // "...", and offline the line is hidden.
        if (Utils.isNetworkAvailable(this) && NetworkUtils.Companion.getInstance(DiscountConfirmActivity.this).resolveDns()) {
            GetPushUsersTask task = new GetPushUsersTask(this, this, 35);
            task.execute(marketID);

            amountOfPushUsers.setText(
                    String.format(
                            getString(R.string.discount_push_sent_to),
                            "..."
                    )
            );
        }
        else
            amountOfPushUsers.setVisibility(View.INVISIBLE);

        discountTHT = (TextView) findViewById(R.id.tht_textview);
        // A missing extra hides the expiry line, and the discount carries an empty string from
        // then on.
        if (discountObject.getExtra() == null) {
            discountTHT.setVisibility(View.GONE);
            discountObject.setExtra("");
        }
        else
            discountTHT.setText(
                    String.format(
                            getString(R.string.discount_tht_message),
                            discountObject.getExtra()
                    )
            );

        productTitleText.setText(discountObject.getTitle());

        productEanText.setText("EAN " + discountObject.getEan());

        // The resource takes four arguments in order: currency plus a space, old price, currency
        // plus a space, new price. The result is parsed as HTML so markup in the resource takes
        // effect.
        String oldNewPrice = String.format(getString(R.string.discount_old_new_price),
                discountObject.getCurrency() + " ",
                discountObject.getUnformattedOldPrice(),
                discountObject.getCurrency() + " ",
                discountObject.getUnformattedNewPrice());

        productPriceText.setText(Html.fromHtml(oldNewPrice), TextView.BufferType.SPANNABLE);

        // The current quantity is turned into text by concatenation so it fits a string
        // placeholder.
        String amountLeft = String.format(getString(R.string.discount_amount_left), discountObject.getQuantityCurrent() + "");

        productAmountLeftText.setText(amountLeft);

    }

    /**
     * discountID is set from the nid of a successful save, and beaconID is taken from the
     * discount; the later beacon steps read both.
     */
    String discountID, beaconID;

    /**
     * Single callback dispatched by request code: 25 save result, 35 push users, 2 scenario
     * lookup, 30 or 31 new scenario, 400 trigger, 5000 details or custom message, 60000 beacon
     * update. Each beacon step starts the next one and passes ids through BeaconManager, so the
     * steps run strictly one after another.
     */
    @Override
    public void processFinish(String result, int code) {

        if (code == 25) {    // CreateDrupalNodeTask

            // Success is judged only by the body containing both "uri" and "nid"; any other body
            // is shown to the user in a toast.
            if (result.contains("uri") && result.contains("nid")) {

                progress.dismiss();

                // As in the offline path, the push is sent now, or stored in the app data to be
                // sent later.
                if (Utils.isNetworkAvailable(this) && NetworkUtils.Companion.getInstance(DiscountConfirmActivity.this).resolveDns()) {
                    SendPushTask task = new SendPushTask(this, null, -1, pushers);
                    task.execute(marketID);
                } else {
                    //No network and we need to send the push later, so lets save it for later when we do have internet.
                    HashMap<String, String> pushMap = new HashMap<>();
                    pushMap.put(marketID, pushers);

                    ShopClient.Companion.getAppdata().setUnsyncedPush(pushMap);
                    ShopClient.Companion.getAppdata().saveState();
                }

                // The screen navigates away and shows the toast before the nid is parsed, so the
                // beacon chain below starts after the user has left for the main list.
                Intent i = new Intent(this, MainActivitySupermarkets.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

                Toast.makeText(this, "Uw aanbieding is opgeslagen!", Toast.LENGTH_LONG).show();

                try {
                    // The new node id becomes discountID, which the trigger, details and
                    // custom-message requests all embed.
                    JSONObject json = new JSONObject(result);
                    discountID = json.getString("nid");
                    uploadBeaconInformation();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            } else {

                progress.dismiss();
                Toast.makeText(
                        this,
                        "Er ging iets mis met het opslaan van je aanbieding. Foutmelding : " + result,
                        Toast.LENGTH_LONG).show();

            }

        } else if (code == 35) {    // GetPushUsersTask

            Type listType = new TypeToken<ArrayList<PushUserObject>>() {
            }.getType();

            // A body of four characters or fewer, such as "[]" or "null", counts as zero users and
            // leaves pushers unchanged.
            if (result.length() > 4) {
                try {

                    pushUsers = new Gson().fromJson(result, listType);

                    amountOfPushUsers.setText(
                            String.format(
                                    getString(R.string.discount_push_sent_to),
                                    String.valueOf(pushUsers.size())
                            )
                    );

                    // Rebuilt from scratch on each result; two users with ids 7 and 9 give "7,9,"
                    // with a trailing comma.
                    pushers = "";
                    for (PushUserObject user : pushUsers) {
                        pushers = pushers + user.getUserID() + ",";
                    }

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

            } else {

                amountOfPushUsers.setText(
                        String.format(
                                getString(R.string.discount_push_sent_to),
                                "0"
                        )
                );

            }

        } else if (code == 2) {        // GetBeaconScenario / GetBeaconRandomMessageScenario

            Log.i(TAG, "Get beacon scenario ended: " + result);

            // The marker "beacon_has_no_data" becomes an empty code, which
            // prepareScenarioForBackend treats as create rather than update.
            if (!result.equals("beacon_has_no_data"))
                prepareScenarioForBackend(result);
            else
                prepareScenarioForBackend("");

        } else if (code == 30) {    // add a scenario

            Log.i(TAG, "Scenario " + result + " added. Add trigger");

            // The scenario id is stored first because the trigger JSON reads it from
            // BeaconManager; an empty trigger_id makes the next step create a trigger, and any
            // other value updates that trigger.
            BeaconManager.scenario_id = result;

            prepareTriggerForBackend(BeaconManager.trigger_id);

        } else if (code == 31) {    // add a scenario

            Log.i(TAG, "Scenario " + result + " added. Add custom message");

            // Stored before the custom-message step, whose JSON embeds scenario_id; rnd_message_id
            // chooses between create (empty) and update.
            BeaconManager.scenario_id = result;

            prepareCustomMessageForBackend(BeaconManager.rnd_message_id);

        } else if (code == 400) {    //add the trigger

            Log.i(TAG, "Trigger " + result + " added. Add details");

            // The trigger id is stored because the details JSON links to it; details_id chooses
            // between create and update.
            BeaconManager.trigger_id = result;

            prepareDetailsForBackend(BeaconManager.details_id);

        } else if (code == 5000) {    //add the trigger/custom_message detail

            Log.i(TAG, "Trigger details/CustomMessage " + result + " added. Update the beacon");

            // The details path and the custom-message path both end here with code 5000, so the
            // beacon update runs once on either path.
            BeaconManager.details_id = result;

            updateTheBeaconForBackend(beaconID);

        } else if (code == 60000) {    //update the beacon

            Log.i(TAG, "Beacon updated " + result + " Update discount with this beaconID");

            // Every shared beacon id is cleared when the chain ends, so the next chain starts from
            // the create branches.
            BeaconManager.scenario_id = "";
            BeaconManager.trigger_id = "";
            BeaconManager.details_id = "";
            BeaconManager.trigger_no = "";
            BeaconManager.rnd_message_id = "";
            BeaconManager.last_beacon_id = "";

            // An empty beaconID comes from the last-used-beacon path, which has no discount beacon
            // to link, so this update is skipped.
            if (!beaconID.equals(""))
                updateDiscountBeacon(beaconID);

        }

    }

    private void uploadBeaconInformation() {

        beaconID = discountObject.getBeaconID();

        // Both a real null and the text "null" mean no beacon, and nothing further is sent.
        if (beaconID != null && !beaconID.equals("null")) {

            Log.i(TAG, "Discount has a beaconId:" + beaconID);

            if (!beaconID.equals("")) {

                // Both lookups report with code 2; from_beacon later also picks task code 31 or 30
                // for the scenario reply.
                if (from_beacon) {
                    GetBeaconRandomMessageScenario task = new GetBeaconRandomMessageScenario(this, this, 2);
                    task.execute(beaconID);
                } else {
                    GetBeaconScenario task = new GetBeaconScenario(this, this, 2);
                    task.execute(beaconID);
                }
            } else {

                // Empty beacon id: update the last used beacon
                updateTheBeaconForBackend2(BeaconManager.last_beacon_id);

            }

        } else
            Log.i(TAG, "Discount has not a beaconId");

    }

    /**
     * Builds scenario JSON from the discount's title, supermarket id and start and end date and
     * time. An empty rsCode selects the create template, which adds beaconID and the current time
     * in milliseconds; any other value is passed to the task with the update template.
     */
    private void prepareScenarioForBackend(String rsCode) {

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String nu = sdf.format(cal.getTime());

        // The values are "MM/dd/yyyy - HH:mm", so index 2 is read as the time.
        String startDate = discountObject.getStartDate().split(" ")[0];
        // A value with fewer than three space-separated parts makes index 2 throw
        // ArrayIndexOutOfBoundsException, and nothing catches it here.
        String startTime = discountObject.getStartDate().split(" ")[2];

        cal.add(Calendar.YEAR, 1);
        String endYearLong = sdf.format(cal.getTime());

        String endDate = discountObject.getEndDate().split(" ")[0];
        String endTime = discountObject.getEndDate().split(" ")[2];

        String json;
        // 31 sends the reply to the custom-message step, 30 to the trigger step.
        int taskCode = (from_beacon?31:30);

        if (rsCode.equals("")) {

            json = String.format(
                    getString(R.string.beacon_create_sceanrio_json),
                    beaconID,
                    String.valueOf(System.currentTimeMillis()),
                    startDate,
                    startTime,
                    endDate,
                    endTime,
                    discountObject.getTitle(),
                    discountObject.getTitle(),
                    discountObject.getSupermarketId()
            );

            Log.d(TAG, "prepareScenarioForBackend: JSON is " + json);

            CreateBluebiNodeTask task = new CreateBluebiNodeTask(this, this, taskCode);
            task.execute(rsCode, json);

        } else {

            json = String.format(
                    getString(R.string.beacon_update_scenario_json),
                    startDate,
                    startTime,
                    endDate,
                    endTime,
                    discountObject.getTitle(),
                    discountObject.getTitle(),
                    discountObject.getSupermarketId()
            );

            Log.d(TAG, "prepareScenarioForBackend: JSON is " + json);

            CreateBluebiNodeTask task = new CreateBluebiNodeTask(this, this, taskCode);
            task.execute(rsCode, json);

        }

    }

    /**
     * Same create-or-update choice on rsCode. The trigger links discountID to the scenario just
     * stored, and the create form adds the current time in milliseconds. The reply comes back with
     * code 400 and leads to the details step.
     */
    private void prepareTriggerForBackend(String rsCode) {

        String json;

        if (rsCode.equals("")) {

            json = String.format(
                    getString(R.string.beacon_create_trigger_json),
                    String.valueOf(System.currentTimeMillis()),
                    discountID,
                    BeaconManager.scenario_id
            );

            CreateBluebiNodeTask task = new CreateBluebiNodeTask(this, this, 400);
            task.execute(rsCode, json);

        } else {

            json = String.format(
                    getString(R.string.beacon_update_trigger_json),
                    discountID,
                    BeaconManager.scenario_id
            );

            CreateBluebiNodeTask task = new CreateBluebiNodeTask(this, this, 400);
            task.execute(rsCode, json);

        }

    }

    /**
     * Links discountID to BeaconManager.trigger_id, creating details when rsCode is empty and
     * updating them otherwise. The reply comes back with code 5000 and leads to the beacon update.
     */
    private void prepareDetailsForBackend(String rsCode) {

        String json;

        if (rsCode.equals("")) {

            json = String.format(
                    getString(R.string.beacon_create_details_json),
                    String.valueOf(System.currentTimeMillis()),
                    discountID,
                    BeaconManager.trigger_id
            );

            CreateBluebiNodeTask task = new CreateBluebiNodeTask(this, this, 5000);
            task.execute(rsCode, json);

        } else {

            json = String.format(
                    getString(R.string.beacon_update_details_json),
                    discountID,
                    BeaconManager.trigger_id
            );

            CreateBluebiNodeTask task = new CreateBluebiNodeTask(this, this, 5000);
            task.execute(rsCode, json);

        }

    }

    /**
     * Fills the message from the shop location saved in the AfgeprijsdShop_Preferences file: the
     * filename twice, the escaped description, stage LIVE, the scenario id, discountID and the
     * escaped name key twice. Missing preferences become empty strings. The create form also
     * starts with the scenario id and the current time in milliseconds.
     */
    private void prepareCustomMessageForBackend(String rsCode) {

        String json;

        if (rsCode.equals("")) {

            json = String.format(
                    getString(R.string.beacon_create_custom_message),
                    BeaconManager.scenario_id,
                    String.valueOf(System.currentTimeMillis()),
                    getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_filename", ""),
                    getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_filename", ""),
                    Utils.jsonEscape(getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_description", "")),
                    "LIVE", //stage
                    BeaconManager.scenario_id,
                    discountID,
                    Utils.jsonEscape(getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_name_key", "")),
                    Utils.jsonEscape(getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_name_key", "")));

            CreateBluebiNodeTask task = new CreateBluebiNodeTask(this, this, 5000);
            task.execute(rsCode, json);

        } else {

            json = String.format(
                    getString(R.string.beacon_update_custom_message),
                    getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_filename", ""),
                    getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_filename", ""),
                    Utils.jsonEscape(getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_description", "")),
                    "LIVE", //stage
                    BeaconManager.scenario_id,
                    discountID,
                    Utils.jsonEscape(getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_name_key", "")),
                    Utils.jsonEscape(getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getString("user_location_name_key", "")));

            CreateBluebiNodeTask task = new CreateBluebiNodeTask(this, this, 5000);
            task.execute(rsCode, json);

        }

    }

    /**
     * Points the beacon named by rsCode, here beaconID, at BeaconManager.scenario_id; the reply
     * comes back with code 60000, which ends the chain.
     */
    private void updateTheBeaconForBackend(String rsCode) {

        String json = String.format(
                getString(R.string.beacon_update_json),
                BeaconManager.scenario_id
        );

        CreateBluebiNodeTask task = new CreateBluebiNodeTask(this, this, 60000);
        task.execute(rsCode, json);

    }

    /**
     * Used when the discount's beacon id is empty: sends the fixed beacon_update_json2 body for
     * BeaconManager.last_beacon_id, with no scenario id. It also ends in code 60000.
     */
    private void updateTheBeaconForBackend2(String rsCode) {

        String json = getString(R.string.beacon_update_json2);

        CreateBluebiNodeTask task = new CreateBluebiNodeTask(this, this, 60000);
        task.execute(rsCode, json);

    }

    /**
     * Asks the API to link the discount to the beacon. The outcome is only logged, under TAG on
     * success and LOGTAG on failure.
     */
    private void updateDiscountBeacon(final String beacID) {

        Call<String> call = AfgeprijsdApiManager.getInstance(this).getApi().updateBeaconDiscount(beacID);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.i(TAG, "Update discount's beacon: " + response.body());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(LOGTAG, "onFailure: Failed to update beacon with id " + beacID);
            }
        });

    }

}
