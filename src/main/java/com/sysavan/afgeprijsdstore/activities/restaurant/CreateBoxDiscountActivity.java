/*
 * Lets a shop create a discount offer for a mixed box at one of three fixed venue prices, with a
 * visibility time and a pickup window, and post it to the backend. onCreate seeds a
 * RestaurantMenuModel from the intent extras, and setupScreen copies it into the form and wires
 * the listeners. Clicking a time field runs handleDatePicker and then handleTimePicker for the
 * same id, and these write both the field text and the shared Date fields. saveDiscount checks
 * those Dates, the quantity and the prices before it sends JSON through AfgeprijsdApiManager. A
 * photo taken with CameraPreviewActivity is uploaded on its own, and on success the model's image
 * URL points to the new file name.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.CameraPreviewActivity;
import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.models.RestaurantMenuModel;
import com.sysavan.afgeprijsdstore.models.SupermarketObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity for the box-discount form. Its state is kept in fields that the picker listeners, the
 * price buttons and saveDiscount all read and write, so those fields must stay in step with the
 * text the form shows.
 */
public class CreateBoxDiscountActivity extends SlidingFragmentActivity implements AsyncResponse {
    private static final String TAG = "MenuDiscountManageActiv";
    private static final String LOGTAG = "MenuCreateDiscountActiv";

    @BindView(R.id.menu_pickup_start_input) EditText menuPickupStartInput;
    @BindView(R.id.menu_pickup_end_input) EditText menuPickupEndInput;
    @BindView(R.id.imageButton_addProductImage) ImageView imageButtonAddProductImage;
    @BindView(R.id.discount_start_visibility_date_edit) EditText discountVisibilityStartET;
    @BindView(R.id.productinput_producttitle) EditText productinputProducttitle;
    @BindView(R.id.productinput_amount) EditText productinputAmount;
    @BindView(R.id.productinput_oldprice) EditText productinputOldprice;
    @BindView(R.id.segmented_buttons_price) SegmentedGroup segmentedButtonsPrice;
    @BindView(R.id.productinput_description) EditText productinputDescription;
    @BindView(R.id.productinput_eannumber) TextView productinputEannumber;
    @BindView(R.id.addproduct_ok) Button addproductOk;
    @BindView(R.id.addproduct_cancel) Button addproductCancel;
    @BindView(R.id.menu_price_low) RadioButton menuPriceLow;
    @BindView(R.id.menu_price_medium) RadioButton menuPriceMedium;
    @BindView(R.id.menu_price_high) RadioButton menuPriceHigh;
    @BindView(R.id.productinput_percentage) EditText productinputPercentage;

    /**
     * Model behind the form. onCreate fills it, setupScreen reads it, uploadImage replaces its
     * image URL, and saveDiscount reads its menu items.
     */
    private RestaurantMenuModel menuItem;
    private String uploadedImageUrl;
    private ProgressDialog progress;
    private DecimalFormat mDecimalFormat;
    /**
     * Three price tiers for the current venue, in the order low, medium and high. Indexes 0 to 2
     * are read, so the array needs at least three entries.
     */
    private double[] pricesToUse;
    /**
     * The selected new price as a string. It starts as "3.00" and is replaced with a tier value
     * such as "3.0" when a price button is checked.
     */
    private String newPrice = "3.00";
    /**
     * Visibility start, pickup start and pickup end. Only the time-picker listeners and
     * setupScreen assign them, and saveDiscount refuses to save while any of them is null.
     */
    private Date discountVisible = null;
    private Date pickupStart = null;
    private Date pickupEnd = null;
    /**
     * Pattern "HH:mm dd-MM-yyyy", the same text format the picker handlers parse back from the
     * fields.
     */
    private SimpleDateFormat dMYformatter;
    private SimpleDateFormat hhmmFormatter;
    private Calendar closingTime;
    /**
     * Request code that onRequestPermissionsResult uses to recognise its own camera permission
     * result.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout must be set before ButterKnife.bind, because binding looks up the @BindView
        // ids in the inflated views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_menu_create_discount);
        ButterKnife.bind(this);
        Utils.setUpSlidingMenu(this);

        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("Aanbieding wordt opgeslagen...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Defaults for a new box. The prices must stay numeric strings, because setupScreen passes
        // them to Double.parseDouble.
        menuItem = new RestaurantMenuModel();
        menuItem.setNodeTitle("NoFoodWasted Box");
        menuItem.setOldPrice("0.00");
        menuItem.setNewPrice("0.00");
        menuItem.setDiscountDescription("");
        if(getIntent().getExtras() != null) {
            // The description is seeded from the optional "description" extra, prefixed with a
            // fixed heading, and the box's items from "chosen_ids". Without extras both stay empty.
            menuItem.setDiscountDescription("Deze NoFoodWasted Box bevat de volgende producten:\n\n" + getIntent().getExtras().getString("description", ""));
            menuItem.setMenuItems(getIntent().getExtras().getString("chosen_ids"));
        }
        // Default image is an absolute URL under the base URL. A successful upload replaces it
        // with a bare file name.
        menuItem.setImageurl(getString(R.string.url_base) + "/files/nofoodwasted_box.png");

        // Runs after the model is fully seeded, so the form shows the extras' description and the
        // default image.
        setupScreen(menuItem);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so the Calligraphy library can apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Fills the form from the model and attaches the listeners. Initial values are written before
     * the price listener is attached, so the preselection below does not also pass through
     * onCheckedChanged.
     */
    private void setupScreen(RestaurantMenuModel model) {
        // Set prices on radiobuttons
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();

        // With a comma decimal separator and a dot grouping separator, 12.5 shows as "12,50".
        // recalculatePrice and saveDiscount turn the comma back into a dot before they parse.
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');

        mDecimalFormat = new DecimalFormat("#,##0.00", symbols);

        // Tier labels use the same format, so a tier of 3.0 shows as "€ 3,00".
        pricesToUse = Utils.getPricesForVenue(ShopClient.Companion.getAppdata().getSuperMarket());
        RadioButton lowPriceBtn = findViewById(R.id.menu_price_low);
        lowPriceBtn.setText("€ " + mDecimalFormat.format(pricesToUse[0]));
        RadioButton mediumPriceBtn = findViewById(R.id.menu_price_medium);
        mediumPriceBtn.setText("€ " + mDecimalFormat.format(pricesToUse[1]));
        RadioButton highPriceBtn = findViewById(R.id.menu_price_high);
        highPriceBtn.setText("€ " + mDecimalFormat.format(pricesToUse[2]));

        dMYformatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
        hhmmFormatter = new SimpleDateFormat("HH:mm");

        productinputProducttitle.setText(model.getNodeTitle());
        // The model's dot-notation "0.00" is shown as "0,00".
        productinputOldprice.setText(mDecimalFormat.format(Double.parseDouble(model.getOldPrice())));
        // Load image with Glide
        Glide.with(imageButtonAddProductImage)
                .load(model.getImageurl())
                .apply(new RequestOptions().error(R.drawable.nfdwstd_logo_round))
                .into(imageButtonAddProductImage);
        // Visibility defaults to now, both in the text and in discountVisible, so saving works
        // even if the picker is never opened.
        discountVisibilityStartET.setText(dMYformatter.format(new Date()));
        discountVisible = new Date();

        productinputDescription.setText(model.getDiscountDescription()+"");
        // The discount percentage is recomputed when the old-price field loses focus, so typing
        // alone does not update it.
        productinputOldprice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (!focused) {
                    recalculatePrice();
                }
            }
        });

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // First time will be one minute from now
        cal.add(Calendar.MINUTE,1);
        // Schedule entry for today's day of the week
        String schedule = ShopClient.Companion.getAppdata().getSuperMarket().getSchedule();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this picks index 0 to 6. The
        // schedule needs seven slash-separated parts, or this lookup throws.
        String scheduleForToday = schedule.split("/")[cal.get(Calendar.DAY_OF_WEEK) - 1];
        menuPickupStartInput.setText(dMYformatter.format(cal.getTime()));
        // setupScreen runs only from onCreate, where pickupStart is still null, so the pickup
        // start defaults to now plus one minute.
        if(pickupStart == null) {
            pickupStart = cal.getTime();
        }

        // A button is preselected only when the model's new price equals a tier exactly. With the
        // "0.00" seeded in onCreate, that happens only if a tier is 0. Otherwise no button is
        // checked and newPrice keeps its default.
        if (model.getNewPrice() != null && model.getNewPrice().length() > 0) {
            // Set to current price
            if (Double.parseDouble(model.getNewPrice()) == pricesToUse[0]) {
                segmentedButtonsPrice.check(R.id.menu_price_low);
                newPrice = model.getNewPrice();
                recalculatePrice();
            } else if (Double.parseDouble(model.getNewPrice()) == pricesToUse[1]) {
                segmentedButtonsPrice.check(R.id.menu_price_medium);
                newPrice = model.getNewPrice();
                recalculatePrice();
            } else if (Double.parseDouble(model.getNewPrice()) == pricesToUse[2]) {
                segmentedButtonsPrice.check(R.id.menu_price_high);
                newPrice = model.getNewPrice();
                recalculatePrice();
            }
        }

        // Each check stores the tier as Double-to-string text, for example 4.5 becomes "4.5", and
        // then updates the percentage field.
        segmentedButtonsPrice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d(TAG, "onCheckedChanged: Checked id is " + checkedId);
                switch (checkedId) {
                    case R.id.menu_price_low:
                        newPrice = pricesToUse[0] + "";
                        break;
                    case R.id.menu_price_medium:
                        newPrice = pricesToUse[1] + "";
                        break;
                    case R.id.menu_price_high:
                        newPrice = pricesToUse[2] + "";
                        break;
                }
                recalculatePrice();
            }
        });
        // The ids passed to handleDatePicker are 1 for visibility, 2 for pickup start and 3 for
        // pickup end. handleTimePicker uses the same numbering.
        menuPickupStartInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDatePicker(2);
            }
        });
        menuPickupEndInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDatePicker(3);
            }
        });
        productinputProducttitle.clearFocus();
        // Focus moves to the amount field after a 100 ms delay, once the title has been cleared of
        // focus.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                productinputAmount.setFocusableInTouchMode(true);
                productinputAmount.requestFocus();
            }
        }, 100);

        discountVisibilityStartET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDatePicker(1);
            }
        });
    }

    /**
     * First step of choosing a moment: shows a date picker for the field given by id, writes the
     * chosen date into that field's text, and then opens the time picker for the same id. The Date
     * fields are assigned only in the time listeners, so a date set here reaches them only after a
     * time is also set.
     */
    private void handleDatePicker(int id) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat df = new SimpleDateFormat("HH:mm dd-MM-yyyy");


        DatePickerDialog.OnDateSetListener listener;

        switch (id) {
            case 1:
                //visibility
                    listener= new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                            Log.d(TAG, "onDateSet() called with: " + "view = [" + view + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");

                            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                            // cal.set changes only year, month and day. The time of day stays at
                            // the current clock time until the time picker overwrites it.
                            cal.set(selectedYear, selectedMonth, selectedDay);
                            discountVisibilityStartET.setText(df.format(cal.getTime()));
                            handleTimePicker(id);
                        }};
                DatePickerDialog datePicker = new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                Calendar c = Calendar.getInstance(TimeZone.getDefault());
                // The visibility date can be chosen from today (now minus 10 seconds) up to 7 days
                // ahead. 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, which still fits in an int.
                datePicker.getDatePicker().setMinDate(c.getTimeInMillis() - 10000);
                datePicker.getDatePicker().setMaxDate(c.getTimeInMillis() + 7 * 24 * 60 * 60 * 1000);
                datePicker.show();
                break;
            case 2:
                //start
                listener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        Log.d(TAG, "onDateSet() called with: " + "view = [" + view + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");
                        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                        cal.set(selectedYear, selectedMonth, selectedDay);
                        menuPickupStartInput.setText(df.format(cal.getTime()));
                        handleTimePicker(id);
                    }
                };
                //open the picker at the visibility date
                try {
                    // The start picker is bounded by the visibility text: from that moment up to 7
                    // days later. If the text does not parse, no dialog is shown.
                    Date d = df.parse(discountVisibilityStartET.getText().toString());
                    calendar = Calendar.getInstance(TimeZone.getDefault());
                    calendar.setTime(d);
                    DatePickerDialog datePicker2 = new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    datePicker2.getDatePicker().setMinDate(calendar.getTimeInMillis() - 10000);
                    datePicker2.getDatePicker().setMaxDate(calendar.getTimeInMillis() + 7 * 24 * 60 * 60 * 1000);
                    datePicker2.show();


                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                //end
                listener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        Log.d(TAG, "onDateSet() called with: " + "view = [" + view + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");
                        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                        cal.set(selectedYear, selectedMonth, selectedDay);
                        menuPickupEndInput.setText(df.format(cal.getTime()));
                        handleTimePicker(id);
                    }
                };
                //open the picker at the pickup start date
                try {
                    // The end picker opens at the pickup start text and allows at most one day
                    // after it. If that text does not parse, no dialog is shown.
                    Date d = df.parse(menuPickupStartInput.getText().toString());
                    calendar = Calendar.getInstance(TimeZone.getDefault());
                    calendar.setTime(d);
                    DatePickerDialog datePicker2 = new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    datePicker2.getDatePicker().setMinDate(calendar.getTimeInMillis() - 10000);
                    datePicker2.getDatePicker().setMaxDate(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
                    datePicker2.show();


                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Second step, after handleDatePicker: asks for hour and minute, merges them into the date
     * already written in the field, and stores the result in the matching Date field. Seconds and
     * milliseconds come from parsing the text, so they are zero.
     */
    private void handleTimePicker(int id) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        final SimpleDateFormat df = new SimpleDateFormat("HH:mm dd-MM-yyyy");
        TimePickerDialog.OnTimeSetListener timeListener;
        TimePickerDialog dialog;
        switch (id) {
            case 1:
                timeListener = new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Log.d(TAG, "onTimeSet() called with: " + "timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                        try {
                            Date d = df.parse(discountVisibilityStartET.getText().toString());
                            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                            cal.setTime(d);
                            cal.set(Calendar.HOUR_OF_DAY, hour);
                            cal.set(Calendar.MINUTE, minute);
                            discountVisible = cal.getTime();
                            discountVisibilityStartET.setText(df.format(cal.getTime()));
                            // If the new visibility time is after the pickup start, the
                            // pickup start is moved forward to the visibility time.
                            if (cal.getTime().after(df.parse(menuPickupStartInput.getText().toString()))) {
                                menuPickupStartInput.setText(df.format(cal.getTime()));
                                pickupStart = cal.getTime();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The visibility time picker opens at the current clock time and uses 24-hour
                // mode.
                dialog = new TimePickerDialog(this, timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                dialog.show();
                break;
            case 2:
                timeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Log.d(TAG, "onTimeSet() called with: " + "timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                        try {
                            Date d = df.parse(menuPickupStartInput.getText().toString());
                            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                            cal.setTime(d);
                            cal.set(Calendar.HOUR_OF_DAY, hour);
                            cal.set(Calendar.MINUTE, minute);
                            pickupStart = cal.getTime();
                            menuPickupStartInput.setText(df.format(cal.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The pickup start picker opens at the hour and minute of the visibility text.
                // Unlike case 1, it does not move any other field.
                try {
                    Calendar calendar1 = Calendar.getInstance(TimeZone.getDefault());
                    Date date = df.parse(discountVisibilityStartET.getText().toString());
                    calendar1.setTime(date);
                    dialog = new TimePickerDialog(this, timeListener, calendar1.get(Calendar.HOUR_OF_DAY), calendar1.get(Calendar.MINUTE), true);
                    dialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                break;
            case 3:
                timeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Log.d(TAG, "onTimeSet() called with: " + "timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                        try {
                            Date d = df.parse(menuPickupEndInput.getText().toString());
                            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                            cal.setTime(d);
                            cal.set(Calendar.HOUR_OF_DAY, hour);
                            cal.set(Calendar.MINUTE, minute);
                            pickupEnd = cal.getTime();
                            menuPickupEndInput.setText(df.format(cal.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The pickup end picker opens at the pickup start time. No ordering is enforced
                // here. saveDiscount later rejects a start that is after the end.
                try {
                    Calendar calendar1 = Calendar.getInstance(TimeZone.getDefault());
                    Date date = df.parse(menuPickupStartInput.getText().toString());
                    calendar1.setTime(date);
                    dialog = new TimePickerDialog(this, timeListener, calendar1.get(Calendar.HOUR_OF_DAY), calendar1.get(Calendar.MINUTE), true);
                    dialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                break;
        }
    }


    /**
     * Opens the camera screen when permission is already granted. The result comes back to
     * onActivityResult under request code 12345. Without permission it goes to
     * requestCameraPermission, and onRequestPermissionsResult comes back here once permission is
     * granted.
     */
    @OnClick(R.id.imageButton_addProductImage)
    public void openPictureScreen() {
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent(this, CameraPreviewActivity.class);
            i.putExtra("image_delegate", 1);
            startActivityForResult(i, 12345);
        } else {
            requestCameraPermission();
        }
    }

    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When Android asks for no rationale, the system dialog is shown at once. Otherwise an
        // indefinite Snackbar explains the need first, and its OK action makes the request.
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

        Snackbar.make(getWindow().getDecorView(), "De applicatie heeft toegang nodig tot de camera om foto's te kunnen maken.",
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes go to the superclass unchanged.
        if (requestCode != RC_HANDLE_CAMERA_PERM){
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array counts as not granted.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            openPictureScreen();
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length + " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // After a denial, OK calls openPictureScreen again, which checks the permission again and
        // so asks again.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openPictureScreen();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Camera toestemming nodig")
                .setMessage("De applicatie heeft toegang nodig tot de camera om foto's te kunnen maken.")
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If it was a picture taking activity
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            Log.d(LOGTAG, "onActivityResult: Finished taking picture");

            if (data != null) {
                Bitmap bitmap = data.getParcelableExtra("image");
                // Show the new picture
                imageButtonAddProductImage.setImageBitmap(bitmap);

                uploadImage(bitmap); // Upload to backend
            }

        }
    }

    /**
     * Single-argument form. It passes false for the retried flag.
     */
    private void uploadImage(Bitmap bitmap) {
        uploadImage(bitmap, false);
    }
    private void uploadImage(final Bitmap imageToUpload, boolean retried) {
        Log.i("Uploading", "Uploading image");

        // The current time in milliseconds is the file name, and the ".jpg" suffix is added both
        // in the request and in the stored URL.
        final String imageName = String.valueOf(System.currentTimeMillis());
        // Send off image
        if(imageToUpload != null) {
            String base64 = Utils.encodeTobase64(imageToUpload);
            // The Base64 image goes directly into a format string. The file name is digits only,
            // so it needs no escaping.
            String json = String.format("{\"filename\": \"%s.jpg\",\"file\":\"%s\"}", imageName, base64);
            Call<String> call = AfgeprijsdApiManager.getInstance(CreateBoxDiscountActivity.this).getApi().saveFileNew(json);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (!response.isSuccessful()) {
                        Toast.makeText(CreateBoxDiscountActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                        return;
                    }
                    imageButtonAddProductImage.setImageBitmap(imageToUpload);
                    // On success the model keeps only the file name, replacing the absolute
                    // default URL set in onCreate. A failed upload leaves the previous URL in
                    // place.
                    menuItem.setImageurl(imageName + ".jpg");
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    ((ShopClient) getApplication()).setLatestProductImage(null);
                    Toast.makeText(CreateBoxDiscountActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the percentage field to the discount of newPrice against the old price. Example:
     * newPrice "3.0" and old price "10,00" give 100 - 300 / 10 = 70, shown as "70,00" in German
     * number format. A parse failure is caught and leaves the field unchanged. An old price of
     * zero does not throw, because double division by zero gives an infinite result.
     */
    private void recalculatePrice() {
        try {
            double percentage = 100 - ((Double.parseDouble(newPrice)*100) / Double.parseDouble(productinputOldprice.getText().toString().replace(",", ".")));
            productinputPercentage.setText(String.format(Locale.GERMAN, "%.2f", percentage));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a time string into the pickup start field when type is 1, and into the pickup end
     * field otherwise. Only the text changes; pickupStart and pickupEnd stay as they were.
     */
    private void setStartOrEndTime(int type, String time) {
        Log.d(TAG, "setStartOrEndTime: Got time string " + time + "for type " + type);

        if (type == 1) {
            menuPickupStartInput.setText(time);
        } else {
            menuPickupEndInput.setText(time);
        }
    }

    /**
     * Checks run in this order: all three times are set, visibility is not after pickup start,
     * start is not after end, start is no more than 5 minutes in the past, and the amount is
     * non-empty and not zero. The first check that fails shows its warning and stops the save.
     */
    @OnClick(R.id.addproduct_ok)
    public void saveDiscount() {
        //save call with parameters

        if(discountVisible == null || pickupStart == null || pickupEnd == null) {
            Toast.makeText(this, R.string.not_all_times_filled_warning, Toast.LENGTH_LONG).show();
            return;
        }
        // Backend times use the pattern "MM/dd/yyyy - HH:mm" in the device locale, unlike the
        // form's "HH:mm dd-MM-yyyy".
        SimpleDateFormat formatBackend = new SimpleDateFormat("MM/dd/yyyy - HH:mm", getResources().getConfiguration().locale);
        final String title = productinputProducttitle.getText().toString();
        final SupermarketObject supermarket = ShopClient.Companion.getAppdata().getSuperMarket();

        Calendar calendar = Calendar.getInstance();
        // Allows a 5-minute grace period, so a start time set a little earlier in the session is
        // still accepted.
        calendar.add(Calendar.MINUTE, -5); // 5 minutes ago
        if(discountVisible.after(pickupStart)) {
            // Show warning
            Toast.makeText(this, R.string.starttime_before_discount_visible_warning, Toast.LENGTH_LONG).show();
        } else if(pickupStart.after(pickupEnd)) {
            // Show warning
            Toast.makeText(this, R.string.starttime_before_endtime_warning, Toast.LENGTH_LONG).show();
        } else if(pickupStart.before(calendar.getTime())) {
            // Show warning
            Toast.makeText(this, R.string.starttime_before_now_warning, Toast.LENGTH_LONG).show();
        } else if(productinputAmount.getText().toString().length() == 0 || Integer.parseInt(productinputAmount.getText().toString()) == 0) {
            // Show warning
            Toast.makeText(this,R.string.warning_no_quantity, Toast.LENGTH_LONG).show();
        } else {
            // A tier string such as "3.0" has no comma, so the replace matters only for other
            // text. newPrice is still sent unreplaced further down.
            String newPriceReplaced = newPrice.replace(",", ".");
            String oldPriceReplaced = productinputOldprice.getText().toString().replace(",", ".");
            // The new price must not exceed the old price. Both are compared in dot notation, and
            // an old price that does not parse is refused.
            try {
                if(Double.parseDouble(newPriceReplaced) > Double.parseDouble(oldPriceReplaced)) {
                    Toast.makeText(this, R.string.old_price_too_low_warning, Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.enter_valid_price_warning, Toast.LENGTH_LONG).show();
                return;
            }
            // The dialog cannot be cancelled. It is dismissed in discountSaved or when the save fails.
            progress.show();

            // Fills the string resource template in argument order: escaped title, venue nid,
            // chosen menu item ids, two current timestamps, visibility, pickup end, pickup start,
            // pickup end again, old price, new price, percentage with a dot, the amount twice, and
            // the escaped description. replaceAll("\\n", "") removes line breaks, including the
            // ones after the fixed heading.
            String json = String.format(getString(R.string.box_discount_create_json),Utils.jsonEscape(title),supermarket.getNid(),
                    menuItem.getMenuItems(), formatBackend.format(new Date()), formatBackend.format(new Date()), formatBackend.format(discountVisible),formatBackend.format(pickupEnd),formatBackend.format(pickupStart),formatBackend.format(pickupEnd), oldPriceReplaced, newPrice, productinputPercentage.getText().toString().replace(",","."), productinputAmount.getText().toString(), productinputAmount.getText().toString(), Utils.jsonEscape(productinputDescription.getText().toString().replaceAll("\\n", "")));
            Log.d(TAG, "saveDiscount: Json created is " + json);
            // The request uses HTTP Basic authorization with the encoded user and password from
            // Utils.
            Call<String> call = AfgeprijsdApiManager.getInstance(this).getApi().saveNodeNew("Basic " + Utils.getEncodedUserAndPass(), json);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Any non-2xx reply is shown as a save error, and the activity stays open so
                    // the user can try again.
                    if (!response.isSuccessful()) {
                        progress.dismiss();
                        Toast.makeText(CreateBoxDiscountActivity.this, R.string.error_saving_discount, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // On success discountSaved dismisses the progress dialog and closes the form.
                    discountSaved();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    t.printStackTrace();
                    progress.dismiss();
                    // A timeout starts a complete new save: the inputs are validated again and,
                    // if they still pass, the request is sent again. Other failures are shown.
                    if (t instanceof SocketTimeoutException) {
                        saveDiscount();
                        Toast.makeText(CreateBoxDiscountActivity.this, "Het laden duurt langer dan verwacht, een moment geduld.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(CreateBoxDiscountActivity.this, R.string.error_saving_discount, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @OnClick(R.id.addproduct_cancel)
    public void cancelDiscount() {
        finish();
    }

    /**
     * The confirmation repeats the pickup start text exactly as the form shows it.
     */
    private void discountSaved() {
        progress.dismiss();
        Toast.makeText(this, "Je aanbieding is opgeslagen. Klanten kunnen hun bestelling vanaf " + menuPickupStartInput.getText().toString() + " ophalen.", Toast.LENGTH_LONG).show();
        finish();

    }

    /**
     * Callback required by AsyncResponse. This activity takes no action on its results.
     */
    @Override
    public void processFinish(String output, int type) {

    }

    /**
     * Dialog fragment that edits a pickup time as "HH:mm" and hands it to the hosting
     * CreateBoxDiscountActivity. Its arguments need an int "type" (1 for start, anything else for
     * end) and a "time" string with hour and minute before and after a colon. A missing colon or
     * non-numeric part throws in onCreateDialog. The cast in onTimeSet requires the host to be
     * this activity.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        int type;
        String inputTime;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            type = getArguments().getInt("type");
            inputTime = getArguments().getString("time");

            // Use the given time as the default values for the picker
            String hoursText = inputTime.split(":")[0];
            String minuteText = inputTime.split(":")[1];

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, Integer.parseInt(hoursText),Integer.parseInt(minuteText), true);
        }

        /**
         * Pads each part to two digits, so 9 and 5 become "09:05", and passes the stored type
         * through to setStartOrEndTime.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Log.d(TAG, "onTimeSet: Type was " + type + " with hour " + hourOfDay + " and minute " + minute);
            // Do something with the time chosen by the user

            String hour = hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "";
            String minutes = minute < 10 ? "0" + minute : minute + "";
            String timeString = hour + ":" + minutes;
            ((CreateBoxDiscountActivity) getActivity()).setStartOrEndTime(type, timeString);
        }
    }
}
