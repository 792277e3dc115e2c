/*
 * Static helpers for an Android shop app. They cover image Base64 conversion, connectivity checks,
 * the left sliding menu, change detection between stored and freshly loaded product and discount
 * records, and small formatting and maths routines. The menu path runs in a fixed order:
 * setUpSlidingMenu or setUpSlidingMenuResto picks and configures the behind layout, then calls
 * setupHeaderMenuButton, which fills the badges and then calls setUpSlidingMenuOptions to wire
 * each menu item to its screen. Menu visibility depends on the current supermarket held by
 * ShopClient's app data and on counters in the shared preferences. The dialogs that end the app
 * post their work to the UI thread themselves.
 */
package com.sysavan.afgeprijsdstore.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.AboutDisclaimerActivity;
import com.sysavan.afgeprijsdstore.activities.AnnouncementsActivity;
import com.sysavan.afgeprijsdstore.activities.SettingsActivity;
import com.sysavan.afgeprijsdstore.activities.StatisticsActivity;
import com.sysavan.afgeprijsdstore.activities.beacon_activities.Beacon1Activity;
import com.sysavan.afgeprijsdstore.activities.restaurant.CurrentOrdersActivity;
import com.sysavan.afgeprijsdstore.activities.restaurant.RestaurantMainScreen;
import com.sysavan.afgeprijsdstore.activities.restaurant.RestaurantScanVoucherActivity;
import com.sysavan.afgeprijsdstore.activities.supermarket.DiscountListActivity;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.models.SupermarketObject;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivityBase;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class Utils {

    /**
     * Android release string, read once when the class loads; setUpFeedback puts it into the
     * support e-mail body after the model.
     */
    public static String sdk = Build.VERSION.RELEASE;
    /**
     * Device model name, paired with sdk in the feedback device info, e.g. model "Nexus 5" and
     * release "6.0" give "Nexus 5 6.0".
     */
    public static String model = Build.MODEL;

    /**
     * Loads the titling typeface from the app's assets on every call and applies it to the given
     * view; the menu and header setup use it for their title views.
     */
    public static void setSysavanFont(Context context, TextView tv) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(),
                "fonts/neutradisp_titling.otf");
        tv.setTypeface(tf);
    }

    /**
     * Compresses the bitmap as JPEG at quality 60 and returns the bytes as one unbroken Base64
     * line, because NO_WRAP adds no line breaks.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Turns a Base64 string back into a bitmap. It keeps only the text before the first '=' and
     * decodes it without padding. It returns null when decoding throws, and BitmapFactory also
     * gives null when the bytes are not an image.
     */
    public static Bitmap decodeBase64(String input) {
        String[] parts = input.split("=");

        try {
            byte[] decodedByte = Base64.decode(parts[0], Base64.NO_PADDING);
            return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The device counts as online only if an active network exists, reports isConnected, and is in
     * the CONNECTED state; with no active network the result is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected()
                && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * The behind view is chosen from the current supermarket's type. A case-insensitive
     * "restaurant" gets the restaurant menu layout. Any other type, a null type or no supermarket
     * at all gets the general layout. The layout is set before the menu lookups below, because
     * they search it.
     */
    public static void setUpSlidingMenu(final SlidingActivityBase activity) {
        if (ShopClient.Companion.getAppdata().getSuperMarket() != null) {
            if (ShopClient.Companion.getAppdata().getSuperMarket().getType() != null) {
                if (ShopClient.Companion.getAppdata().getSuperMarket().getType().equalsIgnoreCase("restaurant")) {
                    activity.setBehindContentView(R.layout.menu_left_resto);
                } else {
                    activity.setBehindContentView(R.layout.menu_left_new);
                }
            } else {
                activity.setBehindContentView(R.layout.menu_left_new);
            }
        } else {
            activity.setBehindContentView(R.layout.menu_left_new);
        }

        // The menu slides in from the left and can be dragged only from the screen margin; fade
        // degree 0.35 dims the behind view partway during the slide.
        SlidingMenu menu = activity.getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        menu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
        menu.setShadowDrawable(R.drawable.sliding_shadow);
        menu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        menu.setFadeDegree(0.35f);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setSlidingEnabled(true);
        Utils.setSysavanFont((Activity) activity, (TextView) menu.findViewById(R.id.menu_left_title));

        // The header button and all menu items are wired last, once the behind layout and the menu
        // settings are in place.
        activity.setSlidingActionBarEnabled(true);
        setupHeaderMenuButton(activity);
    }

    /**
     * Runs the same steps as setUpSlidingMenu: the same type-based layout choice, the same menu
     * configuration and then setupHeaderMenuButton.
     */
    public static void setUpSlidingMenuResto(final SlidingActivityBase activity) {
        if (ShopClient.Companion.getAppdata().getSuperMarket() != null) {
            if (ShopClient.Companion.getAppdata().getSuperMarket().getType() != null) {
                if (ShopClient.Companion.getAppdata().getSuperMarket().getType().equalsIgnoreCase("restaurant")) {
                    activity.setBehindContentView(R.layout.menu_left_resto);
                } else {
                    activity.setBehindContentView(R.layout.menu_left_new);
                }
            } else {
                activity.setBehindContentView(R.layout.menu_left_new);
            }
        } else {
            activity.setBehindContentView(R.layout.menu_left_new);
        }

        SlidingMenu menu = activity.getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        menu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
        menu.setShadowDrawable(R.drawable.sliding_shadow);
        menu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        menu.setFadeDegree(0.35f);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setSlidingEnabled(true);
        Utils.setSysavanFont((Activity) activity, (TextView) menu.findViewById(R.id.menu_left_title));

        activity.setSlidingActionBarEnabled(true);
        setupHeaderMenuButton(activity);
    }

    /**
     * The sliding activity must also be an Activity, because of the cast. Its layout must contain
     * the header menu button and the header title.
     */
    public static void setupHeaderMenuButton(final SlidingActivityBase slidingActivity) {
        final Activity activity = (Activity) slidingActivity;
        ImageButton menuButton = (ImageButton) activity.findViewById(R.id.activity_home_menu_btn);
        // Tapping the header button opens a closed menu or closes an open one, with animation.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingActivity.getSlidingMenu().toggle(true);
                Log.i("onMenuButtonClick", "Close/Open the menu");
            }
        });

        Utils.setSysavanFont(activity, (TextView) activity.findViewById(R.id.screen_header_title));

        menuButton.setVisibility(View.VISIBLE);

        // Badge counts come from the shared preferences under "orders" and "announcements"; a
        // missing key reads as 0.
        SharedPreferences settings = activity.getSharedPreferences(SharedPreferencesUtils.PREFERENCES_KEY, Context.MODE_PRIVATE);
        int orderCount = settings.getInt("orders", 0);
        // With no orders both badges are hidden. The menu badge is looked up only when the header
        // badge exists.
        if (orderCount == 0) {
            View orderCounterContainer = activity.findViewById(R.id.order_counter_container);
            if (orderCounterContainer != null) {
                orderCounterContainer.setVisibility(View.GONE);
                View orderCounterContainerMenu = activity.findViewById(R.id.menu_order_counter_container);
                if (orderCounterContainerMenu != null) {
                    orderCounterContainerMenu.setVisibility(View.GONE);
                }
            }
        } else {
            // With orders, both the header and the menu badge show the count. The menu badge views
            // are then expected to exist alongside the header badge.
            View orderCounterContainer = activity.findViewById(R.id.order_counter_container);
            if (orderCounterContainer != null) {
                orderCounterContainer.setVisibility(View.VISIBLE);
                TextView orderCounterText = (TextView) activity.findViewById(R.id.order_counter_text);
                orderCounterText.setText(String.valueOf(orderCount));

                activity.findViewById(R.id.menu_order_counter_container).setVisibility(View.VISIBLE);
                TextView orderCounterTextMenu = (TextView) activity.findViewById(R.id.menu_order_counter_text);
                orderCounterTextMenu.setText(String.valueOf(orderCount));
            }
        }

        int announcements = activity.getSharedPreferences(SharedPreferencesUtils.PREFERENCES_KEY, Context.MODE_PRIVATE).getInt("announcements", 0);
        // The announcements badge shows only for a positive count and is skipped when the layout
        // has no such container.
        if (announcements > 0) {
            View announcesContainer = activity.findViewById(R.id.lay_new_announcements);
            if (announcesContainer != null) {
                announcesContainer.setVisibility(View.VISIBLE);
                TextView announces = (TextView) activity.findViewById(R.id.tv_announces_no);
                announces.setText(String.valueOf(announcements));
            }
        } else {
            View announcesContainer = activity.findViewById(R.id.lay_new_announcements);

            if (announcesContainer != null) {
                announcesContainer.setVisibility(View.GONE);
            }
        }
        // Menu item wiring follows here, so one setUpSlidingMenu call sets up the whole menu.
        setUpSlidingMenuOptions(slidingActivity);
    }


    /**
     * Each item closes the menu with animation and opens its screen. Items tied to one screen skip
     * the start when the current activity is already that screen, so no duplicate copy is stacked.
     * Items that are not in every menu layout are null-checked.
     */
    public static void setUpSlidingMenuOptions(final SlidingActivityBase activity) {
        final Activity someActivity = (Activity) activity;

        // History and overview both open the discount list; the "overviewOnly" extra, true here
        // and false below, tells the list which mode to show.
        RelativeLayout history = (RelativeLayout) someActivity.findViewById(R.id.menu_geschiedenis);
        history.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.e("Geschiedenis", "geschiedenis");

                activity.getSlidingMenu().toggle(true);
                Intent intent = new Intent((Activity) activity, DiscountListActivity.class);
                intent.putExtra("overviewOnly", true);
                ((Activity) activity).startActivity(intent);

            }
        });

        RelativeLayout overzicht = (RelativeLayout) someActivity.findViewById(R.id.menu_overzicht);
        overzicht.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.e("Overzicht", "overzicht");

                activity.getSlidingMenu().toggle(true);
                Intent intent = new Intent((Activity) activity, DiscountListActivity.class);
                intent.putExtra("overviewOnly", false);
                ((Activity) activity).startActivity(intent);
            }
        });

        RelativeLayout instellingen = (RelativeLayout) someActivity.findViewById(R.id.menu_instellingen);
        instellingen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.getSlidingMenu().toggle(true);

                // Tapping Settings while already on the settings screen only closes the menu.
                if (!(activity instanceof SettingsActivity)) {
                    Intent intent = new Intent((Activity) activity, SettingsActivity.class);
                    ((Activity) activity).startActivity(intent);
                }
            }
        });

        // About and disclaimer share one activity; the "disclaimer" extra is "2" for about and "1"
        // for the disclaimer item.
        RelativeLayout about = (RelativeLayout) someActivity.findViewById(R.id.menu_about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.getSlidingMenu().toggle(true);

                Intent intent = new Intent((Activity) activity, AboutDisclaimerActivity.class);
                intent.putExtra("disclaimer", "2");
                ((Activity) activity).startActivity(intent);
            }
        });

        // The announcements item is present only in some menu layouts, hence the null check.
        RelativeLayout ann = (RelativeLayout) someActivity.findViewById(R.id.menu_announcement);

        if(ann != null) {

            ann.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    activity.getSlidingMenu().toggle(true);

                    if (!(activity instanceof AnnouncementsActivity)) {
                        Intent intent = new Intent((Activity) activity, AnnouncementsActivity.class);
                        ((Activity) activity).startActivity(intent);
                    }
                }
            });
        }

        RelativeLayout scan = (RelativeLayout) someActivity.findViewById(R.id.menu_scanner);
        if(scan != null) {
            scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    activity.getSlidingMenu().toggle(true);

                    if (!(activity instanceof MainActivitySupermarkets)) {
                        Intent intent = new Intent((Activity) activity, MainActivitySupermarkets.class);
                        ((Activity) activity).startActivity(intent);
                    }
                }
            });
        }

        // The bag item shows for a restaurant type, matched case-insensitively, or when
        // box_enabled is "1". Putting the constant first makes a null type simply not match.
        RelativeLayout vouchers = (RelativeLayout) someActivity.findViewById(R.id.menu_bag);

        if (ShopClient.Companion.getAppdata().getSuperMarket() != null) {
            if ("restaurant".equalsIgnoreCase(ShopClient.Companion.getAppdata().getSuperMarket().getType()) ||
                    (ShopClient.Companion.getAppdata().getSuperMarket().getBox_enabled() != null && ShopClient.Companion.getAppdata().getSuperMarket().getBox_enabled().equalsIgnoreCase("1"))
                    ) {
                vouchers.setVisibility(View.VISIBLE);
            } else {
                vouchers.setVisibility(View.GONE);
            }
        } else {
            vouchers.setVisibility(View.GONE);
        }


        if (vouchers != null) {
            vouchers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    activity.getSlidingMenu().toggle(true);

                    if (!(activity instanceof CurrentOrdersActivity)) {
                        Intent intent = new Intent((Activity) activity, CurrentOrdersActivity.class);
                        ((Activity) activity).startActivity(intent);
                    }
                }
            });
        }

        // The voucher code item shows only when the supermarket's has_vouchers value is "1". A
        // null value or no supermarket hides it.
        RelativeLayout vouchersCodes = (RelativeLayout) someActivity.findViewById(R.id.menu_vouchers);

        if (vouchersCodes != null) {

            if (ShopClient.Companion.getAppdata().getSuperMarket() != null) {
                if (ShopClient.Companion.getAppdata().getSuperMarket().getHas_vouchers() != null) {
                    if (ShopClient.Companion.getAppdata().getSuperMarket().getHas_vouchers().equalsIgnoreCase("1")) {
                        vouchersCodes.setVisibility(View.VISIBLE);
                    } else {
                        vouchersCodes.setVisibility(View.GONE);
                    }
                } else {
                    vouchersCodes.setVisibility(View.GONE);
                }
            } else {
                vouchersCodes.setVisibility(View.GONE);
            }

            if (vouchersCodes != null) {
                vouchersCodes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        activity.getSlidingMenu().toggle(true);

                        if (!(activity instanceof RestaurantScanVoucherActivity)) {
                            Intent intent = new Intent((Activity) activity, RestaurantScanVoucherActivity.class);
                            ((Activity) activity).startActivity(intent);
                        }
                    }
                });
            }
        }

        // The restaurant item exists only in the restaurant layout; it opens the restaurant main
        // screen unless that is already the current activity.
        RelativeLayout restoSettings = (RelativeLayout) someActivity.findViewById(R.id.menu_resto);
        if (restoSettings != null) {
            restoSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    activity.getSlidingMenu().toggle(true);


                    if (!(activity instanceof RestaurantMainScreen)) {
                        Intent intent = new Intent((Activity) activity, RestaurantMainScreen.class);
                        ((Activity) activity).startActivity(intent);
                    }
                }
            });
        }

        RelativeLayout disclaimer = (RelativeLayout) someActivity.findViewById(R.id.menu_disclaimer);
        disclaimer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.getSlidingMenu().toggle(true);
                Intent intent = new Intent((Activity) activity, AboutDisclaimerActivity.class);
                intent.putExtra("disclaimer", "1");
                ((Activity) activity).startActivity(intent);
            }
        });

        // Contact closes the menu and then opens the e-mail chooser built by setUpFeedback.
        RelativeLayout contact = (RelativeLayout) someActivity.findViewById(R.id.menu_contact);
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getSlidingMenu().toggle(true);
                Utils.setUpFeedback((Activity) activity);
            }
        });

        RelativeLayout beacon = (RelativeLayout) someActivity.findViewById(R.id.menu_beacon);

        // Beacons are hidden only when hasbeacons is "No", matched case-insensitively; any other
        // value shows the item. They are also hidden when no supermarket is set.
        if (ShopClient.Companion.getAppdata().getSuperMarket() != null) {
            if (ShopClient.Companion.getAppdata().getSuperMarket().getHasbeacons().equalsIgnoreCase("No")) {
                beacon.setVisibility(View.GONE);
            } else {
                beacon.setVisibility(View.VISIBLE);
            }
        } else {
            beacon.setVisibility(View.GONE);
        }

        // Before opening the beacon screen, the handler checks both that a network is connected
        // and that NetworkUtils' resolveDns passes. On either failure the menu stays open and the
        // same no-connection alert is shown.
        beacon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Utils.isNetworkAvailable((Activity) activity)) {
                    if (NetworkUtils.Companion.getInstance((Activity) activity).resolveDns()) {
                        activity.getSlidingMenu().toggle(true);

                        Intent intent = new Intent((Activity) activity, Beacon1Activity.class);
                        ((Activity) activity).startActivity(intent);
                    } else {
                        Utils.showOkAlertDialog((Activity) activity, "Geen internetverbinding");

                    }
                } else {
                    Utils.showOkAlertDialog((Activity) activity, "Geen internetverbinding");
                }


            }
        });


        // Statistics uses the same two-step connectivity check as the beacon item before it closes
        // the menu and opens its screen.
        RelativeLayout stats = (RelativeLayout) someActivity.findViewById(R.id.menu_stats);
        stats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Utils.isNetworkAvailable((Activity) activity)) {
                    if (NetworkUtils.Companion.getInstance((Activity) activity).resolveDns()) {
                        activity.getSlidingMenu().toggle(true);

                        Intent intent = new Intent((Activity) activity, StatisticsActivity.class);
                        ((Activity) activity).startActivity(intent);
                    } else {
                        Utils.showOkAlertDialog((Activity) activity, "Geen internetverbinding");

                    }
                } else {
                    Utils.showOkAlertDialog((Activity) activity, "Geen internetverbinding");
                }

            }
        });

    }

    /**
     * Builds a mailto intent to the support address from resources. The subject is "Feedback "
     * plus the app name, and the body template is filled with the version name and the device
     * model and release. It then shows an app chooser.
     */
    private static void setUpFeedback(Context activity) {

        // The version name stays empty if the package lookup fails, so the e-mail can still be
        // sent.
        String versionName = "";
        try {
            versionName = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String deviceInfo = Utils.model + " " + Utils.sdk;

        String emailBody = activity.getString(R.string.email_body, versionName, deviceInfo);

        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", activity.getString(R.string.support_email), null));

        email.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + activity.getString(R.string.app_name));
        email.putExtra(Intent.EXTRA_TEXT, emailBody);
        activity.startActivity(Intent.createChooser(email, "Neem contact met ons op via:"));

    }

    /**
     * Returns true as soon as one compared field differs between the stored and the fresh product;
     * the title and description are compared case-insensitively.
     */
    public static boolean productIsUpdated(ProductObject offlineDB, ProductObject onlineDB) {

        if (!onlineDB.getNode_title().equalsIgnoreCase(offlineDB.getNode_title()))
            return true;

        if (!onlineDB.getDescription().equalsIgnoreCase(offlineDB.getDescription()))
            return true;

        // The online image URL is compared with the offline object's original image URL, not with
        // its imageurl. A product without an online image URL is not compared on it.
        if (onlineDB.getImageurl() != null && !onlineDB.getImageurl().equalsIgnoreCase(offlineDB.getOriginalImageUrl()))
            return true;

        return false;
    }

    /**
     * Returns true on the first field that differs, ignoring case. Title, both prices, end date
     * and image URL are always compared. The other fields are compared only when the null checks
     * below allow it, so a field that is null on one side does not by itself count as a change.
     */
    public static boolean discountIsUpdated(DiscountObject offlineDB, DiscountObject onlineDB) {

        if (!onlineDB.getTitle().equalsIgnoreCase(offlineDB.getTitle())) {
            return true;
        }

        if (!onlineDB.getUnformattedNewPrice().equalsIgnoreCase(offlineDB.getUnformattedNewPrice())) {
            return true;
        }
        if (!onlineDB.getUnformattedOldPrice().equalsIgnoreCase(offlineDB.getUnformattedOldPrice())) {
            return true;
        }


        if (!onlineDB.getEndDate().equalsIgnoreCase(offlineDB.getEndDate())) {
            return true;
        }

        // This check runs only when both sides have an extra value.
        if (onlineDB.getExtra() != null && offlineDB.getExtra() != null) {
            if (!onlineDB.getExtra().equalsIgnoreCase(offlineDB.getExtra())) {
                return true;
            }
        }

        if (onlineDB.getFresh_or_frozen() != null && offlineDB.getFresh_or_frozen() != null) {
            if (!onlineDB.getFresh_or_frozen().equalsIgnoreCase(offlineDB.getFresh_or_frozen())) {
                return true;
            }
        }

        if (!onlineDB.getImageurl().equalsIgnoreCase(offlineDB.getImageurl())) {
            return true;
        }

        // This catches an extra that is present online but null offline. In that case
        // equalsIgnoreCase(null) returns false, so the discount counts as updated.
        if (onlineDB.getExtra() != null && !onlineDB.getExtra().equalsIgnoreCase(offlineDB.getExtra())) {
            return true;
        }


        if (onlineDB.getBeaconID() != null && offlineDB.getBeaconID() != null) {
            if (!onlineDB.getBeaconID().equalsIgnoreCase(offlineDB.getBeaconID())) {
                return true;
            }
        }

        if (onlineDB.getViews() != null && offlineDB.getViews() != null) {
            if (!onlineDB.getViews().equalsIgnoreCase(offlineDB.getViews())) {
                return true;
            }
        }


        if (onlineDB.getBeaconcheck() != null && offlineDB.getBeaconcheck() != null) {
            if (!onlineDB.getBeaconcheck().equalsIgnoreCase(offlineDB.getBeaconcheck())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a value in the range min to max, both included; for min 1 and max 6, nextInt(6)
     * gives 0 to 5, and 1 to 6 after adding min. If max is below min, the bound is zero or
     * negative and nextInt throws IllegalArgumentException.
     */
    public static int randInt(int min, int max) {

        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }

    /**
     * Reads the stored username and password and returns "username:password" as one line of UTF-8
     * Base64, the form HTTP Basic authentication uses. If reading the preferences fails, the empty
     * string is encoded instead, which gives "".
     */
    public static String getEncodedUserAndPass() {

        String credentials = "";

        try {
            credentials = ShopClient.Companion.getPrefs().getString("username", "") + ":" +
                    ShopClient.Companion.getPrefs().getString("password", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String encodedCredentials = "";
        try {
            encodedCredentials = Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedCredentials;
    }

    /**
     * Returns a timestamped PNG file in a subfolder of the public Pictures directory, creating the
     * folder if needed. It returns null when the folder cannot be created or when the type is
     * anything other than 1.
     */
    public static File getOutputMediaFile(int type) {

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Afgeprijsd");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e("Failed to create dir", "Failed to create dir");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name has a one-second resolution, so two calls in the same second get the same path.
        // An existing file is returned as is.
        File mediaFile;
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".png");
            if (!mediaFile.exists()) {
                try {
                    // The empty file is created ahead of use. If creation fails, the error is
                    // logged and the File object is still returned.
                    mediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("Aangemaakt", mediaFile.getAbsolutePath());

                }
                return mediaFile;
            } else {
                return mediaFile;
            }

        } else {
            return null;
        }
    }

    /**
     * Shows a message that the user must close with its single OK button, which only dismisses it.
     * Unlike the two dialogs below, it does not post itself to the UI thread, so the caller must
     * already be on it.
     */
    public static void showOkAlertDialog(
            Context activity,
            String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The context must be an Activity, because of the cast, which lets the dialog be shown from
     * any thread through runOnUiThread. The dialog cannot be cancelled. OK kills the app's own
     * process and then sends the logout broadcast action.
     */
    public static void showBlockedAccountDialog(final Context con) {
        ((Activity) con).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(con);
                builder.setMessage(
                        "Uw account is tijdelijk geblokkeerd, en kan niet gebruikt worden om deze applicatie te gebruiken.\n\nNeem contact op met Voorbeeldbedrijf voor meer informatie.")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                        Intent intent = new Intent();
                                        intent.setAction("com.package.ACTION_LOGOUT");
                                        con.sendBroadcast(intent);
                                    }
                                });


                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Same flow as the blocked-account dialog; the given message is appended below a fixed notice,
     * and OK ends the process the same way.
     */
    public static void showSiteMaintenanceDialog(final Context con, final String message) {
        ((Activity) con).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(con);
                builder.setMessage(
                        "De applicatie is tijdelijk buiten gebruik.\n\n" + message)
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                        Intent intent = new Intent();
                                        intent.setAction("com.package.ACTION_LOGOUT");
                                        con.sendBroadcast(intent);
                                    }
                                });


                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Returns the active network, or null when there is none; both connection-type checks below
     * depend on that null case.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * True only when the active network is connected and is of the Wi-Fi type.
     */
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Check if there is any connectivity to a mobile network
     */
    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /////EAN
    public static String getEanCheckSumDigit(String barcode) {

        int val = 0;

        for (int i = 0; i < barcode.length(); i++) {
            val += Integer.parseInt("" + barcode.charAt(i)) * ((i % 2 == 0) ? 1 : 3);
            Log.e("BARCODE ITERATION " + i, "VAL IS " + val);
        }
        Log.e("BARCODE VAL", "VAL IS " + val);

        val = 10 - (val % 10);

        return String.valueOf(val == 10 ? 0 : val);
    }

    /**
     * Encodes the string with the platform default charset and decodes those bytes as UTF-8. It
     * returns "" only if UTF-8 is reported as unsupported.
     */
    public static String formatStringUTF8(String str) {
        try {
            return new String(str.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("utf8", "conversion", e);
        }
        return "";
    }


    /**
     * Parses a price that may use a comma as the decimal mark and formats it with exactly two
     * decimals. For example, "3,5" becomes 3.5 and then "3.50", written with the decimal separator
     * of the default locale. Null, empty or unparsable input gives "".
     */
    public static String priceTwoDecimals(
            String fPrice) {
        try {
            if (fPrice != null) {
                if (fPrice.length() > 0) {

                    Float afloat = Float.parseFloat(fPrice.replace(",", "."));
                    DecimalFormat f = new DecimalFormat("0.00");
                    f.setMaximumFractionDigits(2);
                    return f.format(afloat);

                } else {
                    return "";
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }



    /**
     * Returns date2 minus date1 in the requested unit. The result is negative when date2 is
     * earlier, and convert drops any remainder toward zero, so 90 minutes asked in hours gives 1.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /**
     * Splits the venue's comma-separated price text into doubles, so "1.5,2,3" gives 1.5, 2.0 and
     * 3.0. With fewer than three parts, the remaining slots stay 0.0. A part that is not a number
     * makes parseDouble throw.
     */
    public static double[] getPricesForVenue(SupermarketObject venue){

        String[] parts = venue.getPrices().split(",");
        double[] prices=new double[3];
        for(int x=0;x<parts.length;x++) {
            prices[x]=Double.parseDouble(parts[x]);
        }
        return prices;
    }


    /**
     * The text as the inside of a JSON string literal, for the quoted slots of the JSON templates.
     * A null value is written as null, as String.format writes it.
     */
    public static String jsonEscape(String value) {
        // JSONObject.quote adds surrounding quotes and escapes special characters, and the
        // substring strips the quotes again. For example, a"b becomes a\"b.
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

}
