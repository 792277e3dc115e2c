/*
 * Lets a shop edit an existing discount or restaurant menu item, then sends the changes to the
 * server as one JSON node update. onCreate reads the intent extras and passes a discount loaded
 * from Realm, or a serialized menu item, to the matching setupScreen overload. That overload fills
 * the fields, sets the formatters and attaches the two text watchers that keep the new price in
 * step with the old price and percentage. Date and time pickers write the visibility and pickup
 * times into both the text fields and the Date fields. A camera picture is uploaded on its own and
 * sets the image name on discount_to_update, which saveDiscount then sends with the rest.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.RestaurantMenuModel;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import io.realm.Realm;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen state is shared across callbacks through fields: discount_to_update holds the nid and
 * image name sent on save, and editingMenu switches between the discount rules and the menu item
 * rules in setupScreen and saveDiscount.
 */
public class MenuEditDiscountWithPercentageActivity extends SlidingFragmentActivity implements AsyncResponse {
    private static final String LOGTAG = "MenuCreateDiscountActiv";
    private static final String TAG = "MenuDiscountManageActiv";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only results
     * that carry this code.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    @BindView(R.id.screen_header_title)
    TextView screen_title;
    @BindView(R.id.imageButton_addProductImage)
    ImageView imageButtonAddProductImage;
    @BindView(R.id.addproduct_cancel)
    Button addproductCancel;
    @BindView(R.id.addproduct_ok)
    Button addproductOk;

    @BindView(R.id.productinput_description)
    EditText productinputDescription;
    @BindView(R.id.productinput_oldprice)
    EditText productinputOldprice;
    @BindView(R.id.productinput_newprice)
    EditText productinputNewprice;
    @BindView(R.id.productinput_producttitle)
    EditText productinputProducttitle;
    @BindView(R.id.productinput_eannumber)
    TextView productinputEannumber;
    @BindView(R.id.productinput_amount)
    EditText productinputAmount;
    @BindView(R.id.productinput_percentage)
    EditText productinputPercentage;
    @BindView(R.id.menu_time_imput_area)
    LinearLayout menuTimeImputArea;
    @BindView(R.id.discount_visible_from_header)
    TextView discountVisibleHeader;
    @BindView(R.id.discount_visible_from_area)
    LinearLayout discountVisibleArea;
    @BindView(R.id.discount_start_visibility_date_edit)
    EditText discountVisibilityStartET;
    @BindView(R.id.menu_pickup_start_input)
    EditText menuPickupStartInput;
    @BindView(R.id.menu_pickup_end_input)
    EditText menuPickupEndInput;
    /**
     * Filled in onCreate from the current venue through Utils.getPricesForVenue.
     */
    private double[] pricesToUse;

    private String newPrice = "3.00";
    /**
     * Set in setupScreen; stays null if no extras were given, since setupScreen is the only place
     * that assigns it.
     */
    private DecimalFormat mDecimalFormat;
    private ProgressDialog progress;
    /**
     * True only when the screen was opened with a "menu_item" extra; it turns off the time and
     * quantity checks and sends fixed far-future dates instead.
     */
    private boolean editingMenu = false;
    private SimpleDateFormat dMYformatter;
    private SimpleDateFormat hhmmFormatter;
    /**
     * Parses the server's "yyyy-MM-dd HH:mm:ss" strings into Dates, which hhmmFormatter then turns
     * into display text.
     */
    private SimpleDateFormat endDateParser;
    /**
     * These three start as null and are set either from the loaded discount or by the time
     * pickers; saveDiscount refuses to save a discount while any of them is null.
     */
    private Date discountVisible = null;
    private Date pickupStart = null;
    private Date pickupEnd = null;
    /**
     * Held in fields so recalculatePrices can detach and reattach the same instances while it
     * rewrites the fields they watch.
     */
    private TextWatcher priceChangeWatcher;
    private TextWatcher percentageChangeWatcher;
    /**
     * Its nid selects the node to update and its image name goes into the saved JSON; uploadImage
     * replaces the image name after a successful upload.
     */
    private DiscountObject discount_to_update;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_menu_create_discount_with_percentages);
        ButterKnife.bind(this);
        Utils.setUpSlidingMenu(this);
        // Not cancelable, so the user cannot dismiss it while a save is in flight; the save
        // callbacks and discountSaved dismiss it.
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("Aanbieding wordt opgeslagen...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pricesToUse = Utils.getPricesForVenue(ShopClient.Companion.getAppdata().getSuperMarket());
        // Edits to the old price run recalculatePrices with source 0, which also puts the cursor
        // back at the end of that field.
        priceChangeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                recalculatePrices(0);
            }
        };
        // Edits to the percentage run recalculatePrices with source 1; the cursor in the
        // percentage field is not moved.
        percentageChangeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                recalculatePrices(1);
            }
        };

        //get extra values based on selected product, and prefill fields.

        if (getIntent().getExtras() != null) {
            // The discount is looked up in the default Realm by its "nid" field, compared as a
            // string, so an int extra of 42 queries for "42".
            if (getIntent().getExtras().containsKey("discount_id")) {
                screen_title.setText("AFPRIJZING BEWERKEN");
                int nid = getIntent().getExtras().getInt("discount_id");
                discount_to_update = Realm.getDefaultInstance().where(RealmDiscount.class).equalTo("nid", "" + nid).findFirst().toDiscountObject(this);
                setupScreen(discount_to_update);
            }
            // If both extras are present this block runs second and replaces discount_to_update,
            // so the menu item wins.
            if (getIntent().getExtras().containsKey("menu_item")) {
                screen_title.setText("AANBOD BEWERKEN");
                RestaurantMenuModel menuItem = (RestaurantMenuModel) getIntent().getExtras().getSerializable("menu_item");
                Log.d(TAG, "onCreate: MenuItem is " + menuItem.toString());
                discount_to_update = new DiscountObject();
                // The menu item's nid is a string and must parse as an int here, otherwise
                // onCreate throws NumberFormatException.
                discount_to_update.setNid(Integer.parseInt(menuItem.getNid()));
                discount_to_update.setImageurl(menuItem.getImageurl());
                editingMenu = true;
                setupScreen(menuItem);

            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @SuppressLint({"DefaultLocale", "SimpleDateFormat"})
    private void setupScreen(DiscountObject discount) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        // Prices are shown with a comma as the decimal separator and a dot for thousands, so
        // 1234.5 formats as "1.234,50".
        otherSymbols.setDecimalSeparator(',');
        otherSymbols.setGroupingSeparator('.');
        mDecimalFormat = new DecimalFormat("#,##0.00", otherSymbols);
        dMYformatter = new SimpleDateFormat("dd/MM/yyyy");
        // The display pattern here is "HH:mm dd-MM-yyyy", which is also the pattern
        // handleDatePicker and handleTimePicker parse back from the text fields, so the three must
        // stay the same.
        hhmmFormatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
        endDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        productinputProducttitle.setText(discount.getTitle());
        productinputOldprice.setText(discount.getSimpleOldPrice());
        productinputNewprice.setText(discount.getSimpleNewPrice());
        productinputPercentage.setText("" + discount.getPercentage());
        // Watchers are attached only after the fields are prefilled, so the setText calls above do
        // not start a recalculation.
        productinputPercentage.addTextChangedListener(percentageChangeWatcher);
        productinputOldprice.addTextChangedListener(priceChangeWatcher);
        Glide.with(imageButtonAddProductImage)
                .load(discount.getImageurl())
                .apply(new RequestOptions()
                        .error(R.drawable.nfdwstd_logo_round).placeholder(R.drawable.nfdwstd_logo_round))
                .into(imageButtonAddProductImage);
        productinputAmount.setText(String.format("%d", discount.getQuantityCurrent()));
        // A single try covers all six parses; if one date string fails to parse, the fields and
        // Dates after it are left empty or null and the error is only printed.
        try {
            discountVisibilityStartET.setText(hhmmFormatter.format(endDateParser.parse(discount.getStartDate())));
            menuPickupStartInput.setText(hhmmFormatter.format(endDateParser.parse(discount.getPickup_start())));
            menuPickupEndInput.setText(hhmmFormatter.format(endDateParser.parse(discount.getEndDate())));
            discountVisible = endDateParser.parse(discount.getStartDate());
            pickupStart = endDateParser.parse(discount.getPickup_start());
            pickupEnd = endDateParser.parse(discount.getPickup_end());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The description is set only when it is non-null, so the field otherwise keeps its layout
        // default.
        if (discount.getDiscount_description() != null) {
            productinputDescription.setText(discount.getDiscount_description());
        }
        // Each field opens the date picker with its own id: 1 for visibility start, 2 for pickup
        // start and 3 for pickup end; handleTimePicker then uses the same id.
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
        discountVisibilityStartET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDatePicker(1);
            }
        });
    }

    /**
     * Shows a date picker for the field chosen by id; after a date is picked the field gets that
     * date with the current time of day, and handleTimePicker is called with the same id to set
     * the hours and minutes.
     */
    private void handleDatePicker(int id) {
        Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());
        // Same pattern as hhmmFormatter in the discount setupScreen, so the picked text parses
        // back in handleTimePicker and saveDiscount.
        final SimpleDateFormat dateParser = new SimpleDateFormat("HH:mm dd-MM-yyyy");
        DatePickerDialog.OnDateSetListener mDateSetListener;
        switch (id) {
            case 1:
                mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        Log.d(TAG, "onDateSet() called with: view = [" + view + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");
                        Calendar returnCal = Calendar.getInstance(TimeZone.getDefault());
                        // set(year, month, day) keeps the current time of day, so a date picked at
                        // 15:42 shows as "15:42 dd-MM-yyyy" until a time is chosen.
                        returnCal.set(selectedYear, selectedMonth, selectedDay);
                        discountVisibilityStartET.setText(dateParser.format(returnCal.getTime()));
                        handleTimePicker(id);
                    }
                };
                DatePickerDialog datepickerDialog = new DatePickerDialog(this, mDateSetListener, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DAY_OF_MONTH));
                Calendar minMaxcalendar = Calendar.getInstance(TimeZone.getDefault());
                // The minimum is ten seconds before now, so today can still be picked.
                datepickerDialog.getDatePicker().setMinDate(minMaxcalendar.getTimeInMillis() - 10000);
                // 60 * 60 * 24 * 1000 * 7 is 604,800,000 ms, one week, which still fits in an int
                // before it is added to the long millis; the visibility start can be at most seven
                // days ahead.
                datepickerDialog.getDatePicker().setMaxDate(minMaxcalendar.getTimeInMillis() + (60 * 60 * 24 * 1000 * 7));
                datepickerDialog.show();
                break;
            case 2:
                mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        Log.d(TAG, "onDateSet() called with: view = [" + view + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");
                        Calendar returnCal = Calendar.getInstance(TimeZone.getDefault());
                        returnCal.set(selectedYear, selectedMonth, selectedDay);
                        menuPickupStartInput.setText(dateParser.format(returnCal.getTime()));
                        handleTimePicker(id);
                    }
                };
                // The pickup start picker opens on the visibility start date and allows that date
                // up to seven days after it; if the visibility field does not parse, no picker is
                // shown.
                try {
                    Date selectedDate = dateParser.parse(discountVisibilityStartET.getText().toString());
                    Calendar pickerMinMaxCal = Calendar.getInstance(TimeZone.getDefault());
                    pickerMinMaxCal.setTime(selectedDate);
                    datepickerDialog = new DatePickerDialog(this, mDateSetListener, pickerMinMaxCal.get(Calendar.YEAR), pickerMinMaxCal.get(Calendar.MONTH),
                            pickerMinMaxCal.get(Calendar.DAY_OF_MONTH));
                    datepickerDialog.getDatePicker().setMinDate(pickerMinMaxCal.getTimeInMillis() - 10000);
                    datepickerDialog.getDatePicker().setMaxDate(pickerMinMaxCal.getTimeInMillis() + (60 * 60 * 24 * 1000 * 7));
                    datepickerDialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        Log.d(TAG, "onDateSet() called with: view = [" + view + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");
                        Calendar returnCal = Calendar.getInstance(TimeZone.getDefault());
                        returnCal.set(selectedYear, selectedMonth, selectedDay);
                        menuPickupEndInput.setText(dateParser.format(returnCal.getTime()));
                        handleTimePicker(id);
                    }
                };
                // The pickup end picker is bounded the same way, starting from the pickup start
                // date; if that field does not parse, no picker is shown.
                try {
                    Date selectedDate = dateParser.parse(menuPickupStartInput.getText().toString());
                    Calendar pickerMinMaxCal = Calendar.getInstance(TimeZone.getDefault());
                    pickerMinMaxCal.setTime(selectedDate);
                    datepickerDialog = new DatePickerDialog(this, mDateSetListener, pickerMinMaxCal.get(Calendar.YEAR), pickerMinMaxCal.get(Calendar.MONTH),
                            pickerMinMaxCal.get(Calendar.DAY_OF_MONTH));
                    datepickerDialog.getDatePicker().setMinDate(pickerMinMaxCal.getTimeInMillis() - 10000);
                    datepickerDialog.getDatePicker().setMaxDate(pickerMinMaxCal.getTimeInMillis() + (60 * 60 * 24 * 1000 * 7));
                    datepickerDialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Shows a 24-hour time picker for the field chosen by id; the listener reads back the date
     * already written to that field, replaces its hour and minute, then updates both the text and
     * the matching Date field.
     */
    private void handleTimePicker(int id) {
        Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());
        final SimpleDateFormat format = new SimpleDateFormat("HH:mm dd-MM-yyyy");
        TimePickerDialog.OnTimeSetListener mTimeSetListener;

        switch (id) {
            case 1:
                // Besides setting discountVisible, this listener keeps pickup start after
                // visibility start: with visibility 14:30 and pickup 14:00 on the same day, pickup
                // start becomes 14:31.
                mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Log.d(TAG, "onTimeSet() called with: timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");
                        final SimpleDateFormat format = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                        try {
                            Date tempDate = format.parse(discountVisibilityStartET.getText().toString());
                            Calendar tempCal = Calendar.getInstance(TimeZone.getDefault());
                            tempCal.setTime(tempDate);
                            tempCal.set(Calendar.HOUR_OF_DAY, hour);
                            tempCal.set(Calendar.MINUTE, minute);
                            discountVisible = tempCal.getTime();
                            discountVisibilityStartET.setText(format.format(tempCal.getTime()));
                            // Parsing the pickup start text can throw if that field is empty;
                            // discountVisible and the visibility text are already set by then, and
                            // only the push-forward of the pickup start is skipped.
                            if (tempCal.getTime().after(format.parse(menuPickupStartInput.getText().toString()))) {
                                tempCal.add(Calendar.MINUTE, 1);
                                menuPickupStartInput.setText(format.format(tempCal.getTime()));
                                pickupStart = tempCal.getTime();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The visibility time picker opens on the current hour and minute.
                new TimePickerDialog(this, mTimeSetListener, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true).show();
                break;
            case 2:
                mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Log.d(TAG, "onTimeSet() called with: timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");
                        final SimpleDateFormat format = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                        try {
                            Date tempDate = format.parse(menuPickupStartInput.getText().toString());
                            Calendar tempCal = Calendar.getInstance(TimeZone.getDefault());
                            tempCal.setTime(tempDate);
                            tempCal.set(Calendar.HOUR_OF_DAY, hour);
                            tempCal.set(Calendar.MINUTE, minute);
                            pickupStart = tempCal.getTime();
                            menuPickupStartInput.setText(format.format(tempCal.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The pickup start time picker opens on the hour and minute of the visibility
                // start; if that text does not parse, no dialog is shown.
                try {
                    Calendar tempCal = Calendar.getInstance(TimeZone.getDefault());
                    tempCal.setTime(format.parse(discountVisibilityStartET.getText().toString()));
                    new TimePickerDialog(this, mTimeSetListener, tempCal.get(Calendar.HOUR_OF_DAY), tempCal.get(Calendar.MINUTE), true).show();
                } catch (ParseException e) {
                    e.printStackTrace();
                    break;
                }
                break;
            case 3:
                mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Log.d(TAG, "onTimeSet() called with: timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");
                        final SimpleDateFormat format = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                        try {
                            Date tempDate = format.parse(menuPickupEndInput.getText().toString());
                            Calendar tempCal = Calendar.getInstance(TimeZone.getDefault());
                            tempCal.setTime(tempDate);
                            tempCal.set(Calendar.HOUR_OF_DAY, hour);
                            tempCal.set(Calendar.MINUTE, minute);
                            pickupEnd = tempCal.getTime();
                            menuPickupEndInput.setText(format.format(tempCal.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                };
                // The pickup end time picker opens on the hour and minute of the pickup start.
                try {
                    Calendar tempCal = Calendar.getInstance(TimeZone.getDefault());
                    tempCal.setTime(format.parse(menuPickupStartInput.getText().toString()));
                    new TimePickerDialog(this, mTimeSetListener, tempCal.get(Calendar.HOUR_OF_DAY), tempCal.get(Calendar.MINUTE), true).show();
                } catch (ParseException e) {
                    e.printStackTrace();
                    break;
                }
                break;

        }
    }

    /**
     * Fills the form for a menu item. Visibility, pickup times and quantity are hidden, because
     * saveDiscount sends fixed dates and quantity "0" for menu items.
     */
    private void setupScreen(RestaurantMenuModel menuModel) {
        menuTimeImputArea.setVisibility(View.GONE);
        discountVisibilityStartET.setVisibility(View.GONE);
        discountVisibleArea.setVisibility(View.GONE);
        discountVisibleHeader.setVisibility(View.GONE);

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        otherSymbols.setGroupingSeparator('.');
        mDecimalFormat = new DecimalFormat("#,##0.00", otherSymbols);
        dMYformatter = new SimpleDateFormat("dd/MM/yyyy");
        hhmmFormatter = new SimpleDateFormat("HH:mm");
        endDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        productinputProducttitle.setText(menuModel.getNodeTitle());
        productinputOldprice.setText(menuModel.getOldPrice());
        productinputNewprice.setText(menuModel.getNewPrice());
        productinputPercentage.setText("" + menuModel.getPercentage());
        // As in the discount overload, watchers are attached after the prefill so it does not
        // trigger a recalculation.
        productinputPercentage.addTextChangedListener(percentageChangeWatcher);
        productinputOldprice.addTextChangedListener(priceChangeWatcher);

        Glide.with(imageButtonAddProductImage)
                .load(menuModel.getImageurl())
                .apply(new RequestOptions()
                        .error(R.drawable.nfdwstd_logo_round).placeholder(R.drawable.nfdwstd_logo_round))
                .into(imageButtonAddProductImage);
        // Concatenating with "" turns the value into a String whatever type the getter returns.
        productinputDescription.setText("" + menuModel.getDiscountDescription());
        productinputAmount.setText("" + menuModel.getQuantityCurrent());
        // The quantity is still filled before hiding, but saveDiscount sends "0" for menu items
        // and does not read this field.
        productinputAmount.setVisibility(View.GONE);
    }

    /**
     * Tapping the image opens CameraPreviewActivity when the camera permission is held, otherwise
     * it starts the permission request; request code 12345 is matched in onActivityResult.
     */
    @OnClick(R.id.imageButton_addProductImage)
    public void openPictureScreen() {
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            Intent cameraIntent = new Intent(this, CameraPreviewActivity.class);
            // CameraPreviewActivity receives "image_delegate" = 1 as an extra.
            cameraIntent.putExtra("image_delegate", 1);
            startActivityForResult(cameraIntent, 12345);

        } else {
            requestCameraPermission();
        }
    }

    /**
     * Asks for the camera permission directly, or first shows an indefinite Snackbar whose OK
     * action asks, when Android reports that a rationale should be shown.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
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
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty grantResults is treated as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            openPictureScreen();
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openPictureScreen();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Camera toestemming nodig")
                .setMessage("De applicatie heeft toegang nodig tot de camera om foto's te kunnen maken.")
                .setPositiveButton(R.string.ok, listener);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12345) {
            if (resultCode == RESULT_OK) {
                Log.d(LOGTAG, "onActivityResult: Finished taking picture");
                if (data != null) {
                    Bitmap bmp = data.getParcelableExtra("image");
                    uploadImage(bmp);
                }
            }
        }
    }

    /**
     * Shorthand for the upload with isPost set to false.
     */
    private void uploadImage(Bitmap image) {
        uploadImage(image, false);
    }

    /**
     * Sends the Bitmap as base64 inside a small JSON body with a file name built from the current
     * millisecond time, for example "1700000000000.jpg".
     */
    private void uploadImage(final Bitmap image, boolean isPost) {
        Log.i("Uploading", "Uploading image");
        final String filename = String.valueOf(System.currentTimeMillis());
        if (image != null) {
            String parameter_string = String.format("{\"filename\": \"%s.jpg\",\"file\":\"%s\"}", filename, Utils.encodeTobase64(image));

            Call<String> apicall = AfgeprijsdApiManager.getInstance(this).getApi().saveFileNew(parameter_string);
            apicall.enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Retrofit calls onResponse for any HTTP status; the new file name is taken
                    // only when the upload succeeded.
                    if (!response.isSuccessful()) {
                        Toast.makeText(MenuEditDiscountWithPercentageActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The uploaded name replaces the image name that the next saveDiscount sends;
                    // the preview shows the local bitmap, so nothing is downloaded.
                    discount_to_update.setImageurl(filename + ".jpg");
                    imageButtonAddProductImage.setImageBitmap(image);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    ((ShopClient) getApplication()).setLatestProductImage(null);
                    Toast.makeText(MenuEditDiscountWithPercentageActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Derives the new price from the old price and the percentage. Both watchers are removed
     * first, because the setText calls below would fire them again and recurse, and they are added
     * back at the end.
     */
    private void recalculatePrices(int sourceField) {
        productinputOldprice.removeTextChangedListener(priceChangeWatcher);
        productinputPercentage.removeTextChangedListener(percentageChangeWatcher);

        String oldPriceStr = productinputOldprice.getText().toString().trim().replace(",", ".");
        String percentageStr = productinputPercentage.getText().toString().replace(",", ".");

        // The calculation is skipped while the old price is empty, exactly "0" or "0.", or starts
        // with a separator, so half-typed input is left alone.
        if (oldPriceStr.length() > 0 && !oldPriceStr.equalsIgnoreCase("0") && !oldPriceStr.equalsIgnoreCase("0,") && !oldPriceStr.equalsIgnoreCase("0.") &&
                !oldPriceStr.startsWith(",") && !oldPriceStr.startsWith(".")) {
            // With an empty percentage nothing is computed and the new price field keeps its text.
            if (percentageStr.length() > 0) {
                DecimalFormatSymbols format_symbols = new DecimalFormatSymbols(Locale.US);
                // Parsing uses US symbols, so the commas turned into dots above read as decimal
                // points.
                DecimalFormat formatter = new DecimalFormat("0.00", format_symbols);
                try {
                    // Parse the string
                    double oldPrice = formatter.parse(oldPriceStr).doubleValue();
                    double percentage = formatter.parse(percentageStr).doubleValue();
                    // Example: old price "10,00" and percentage "25" give 10.0 / 100 * 25 = 2.5
                    // off, a new price of 7.5, shown as "7,50".
                    double percentageAmount = oldPrice / 100.0 * percentage;
                    double newPrice = oldPrice - percentageAmount;
                    // new BigDecimal(double) keeps the exact binary value of the double, and
                    // setScale(2, HALF_EVEN) rounds it to cents; toString then gives two decimals,
                    // for example "7.50".
                    BigDecimal bigDecimal = new BigDecimal(newPrice).setScale(2, RoundingMode.HALF_EVEN);
                    productinputNewprice.setText(bigDecimal.toString().replace(".", ","));
                    // The old price is written back with a comma, which on an EditText moves the
                    // cursor to the start.
                    productinputOldprice.setText(oldPriceStr.replace(".", ","));
                } catch (ParseException e) {
                    e.printStackTrace();
                }


            }
        }
        // Only when the user is typing in the old price is the cursor moved back to the end of
        // that field; a percentage edit does not move it.
        if (sourceField == 0) {
            productinputOldprice.setSelection(productinputOldprice.getText().length());
        }
        productinputOldprice.addTextChangedListener(priceChangeWatcher);
        productinputPercentage.addTextChangedListener(percentageChangeWatcher);
    }

    @OnClick(R.id.addproduct_ok)
    public void saveDiscount() {
        // The null checks apply only to discounts, because menu items never set these Dates.
        if (!editingMenu) {
            if (discountVisible == null || pickupStart == null || pickupEnd == null) {
                Toast.makeText(this, R.string.not_all_times_filled_warning, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The date format follows the locale of the current configuration, and the server receives
        // dates as "MM/dd/yyyy - HH:mm".
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy - HH:mm", getResources().getConfiguration().locale);
        String title = productinputProducttitle.getText().toString();
        if (!editingMenu) {
            // Checks run in order: visibility start may not be after pickup start, pickup start
            // may not be after pickup end, the two pickup times may not be equal, and the quantity
            // may not be empty or 0; the first failure shows a toast and stops the save.
            if (discountVisible != pickupStart) {
                if (discountVisible.after(pickupStart)) {
                    Toast.makeText(this, R.string.starttime_before_discount_visible_warning, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (pickupStart.after(pickupEnd)) {
                Toast.makeText(this, R.string.starttime_before_endtime_warning, Toast.LENGTH_LONG).show();
                return;
            }
            if (pickupStart.equals(pickupEnd)) {
                Toast.makeText(this, "Start- en eindtijd van ophaalperiode kunnen niet gelijk zijn.", Toast.LENGTH_LONG).show();
                return;
            }
            // Integer.parseInt throws if the quantity field holds text that is not a whole number.
            if (productinputAmount.getText().toString().length() == 0 || Integer.parseInt(productinputAmount.getText().toString()) == 0) {
                Toast.makeText(this, R.string.warning_no_quantity, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Prices are parsed after commas are turned into dots. A new price equal to the old one is
        // accepted; only a higher one is refused, and so is a price that does not parse.
        String newPriceStr = productinputNewprice.getText().toString().replace(",", ".");
        String oldPriceStr = productinputOldprice.getText().toString().replace(",", ".");
        double newPrice;
        double oldPrice;
        try {
            newPrice = Double.parseDouble(newPriceStr);
            oldPrice = Double.parseDouble(oldPriceStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.enter_valid_price_warning, Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: a new price of 7.50 against an old price of 10.00 passes, while 12.00 against
        // 10.00 is refused.
        if (newPrice > oldPrice) {
            Toast.makeText(this, R.string.old_price_too_low_warning, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is shown only after every check has passed, so a refused save never leaves it
        // on screen.
        progress.show();

        // Menu items use dates 100 years ahead so they never expire
        Calendar tempCalendar = Calendar.getInstance();
        // A year number taken 100 years from now is used for all four menu item dates.
        tempCalendar.add(Calendar.YEAR, 100);
        // The arguments fill the string resource in order, so this list and the resource must
        // change together. For a discount, pickupEnd also serves as the end of visibility. Prices
        // and the percentage are sent with a dot. A menu item sends quantity "0".
        String jsonMessage = !editingMenu ? String.format(getString(R.string.menu_discount_edit_json),
                Utils.jsonEscape(title),
                discount_to_update.getImageurl(),
                sdf.format(new Date()), //publish date
                sdf.format(discountVisible), //discount visible start
                sdf.format(pickupEnd), //discount visible end
                sdf.format(pickupStart), //pickup start
                sdf.format(pickupEnd), //pickup end
                oldPriceStr,
                newPriceStr,
                productinputPercentage.getText().toString().replace(",", "."),
                productinputAmount.getText().toString(),
                Utils.jsonEscape(productinputDescription.getText().toString())
        ) : String.format(getString(R.string.menu_discount_edit_json),
                Utils.jsonEscape(title),
                discount_to_update.getImageurl(),
                sdf.format(new Date()), //publish date
                sdf.format(tempCalendar.getTime()), //discount visible start
                sdf.format(tempCalendar.getTime()), //discount visible end
                sdf.format(tempCalendar.getTime()), //pickup start
                sdf.format(tempCalendar.getTime()), //pickup end
                oldPriceStr,
                newPriceStr,
                productinputPercentage.getText().toString().replace(",", "."),
                "0",
                Utils.jsonEscape(productinputDescription.getText().toString())
        );
        // The full request body, description included, is written to the debug log.
        Log.d(TAG, "saveDiscount: Json created is " + jsonMessage);
        Log.d(TAG, "saveDiscount: Nid is " + discount_to_update.getNid());
        // The Basic authorization header carries the encoded user name and password from Utils,
        // and the nid goes in as a string.
        Call<String> call = AfgeprijsdApiManager.getInstance(this).getApi().updateNodeNew("Basic " + Utils.getEncodedUserAndPass(), "" + discount_to_update.getNid(), jsonMessage);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // response.body() is logged before the status check, so for a failed status it may
                // be null.
                Log.d(TAG, "Save discount edit : response body is " + response.body());
                if (!response.isSuccessful()) {
                    progress.dismiss();
                    Toast.makeText(MenuEditDiscountWithPercentageActivity.this, R.string.error_saving_discount, Toast.LENGTH_LONG).show();
                    return;
                }
                discountSaved();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                progress.dismiss();
                // On a timeout the whole save runs again, including the checks, which show the
                // progress dialog again once they pass. Other failures are shown.
                if (t instanceof SocketTimeoutException) {
                    saveDiscount();
                    Toast.makeText(MenuEditDiscountWithPercentageActivity.this, "Het laden duurt langer dan verwacht, een moment geduld.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MenuEditDiscountWithPercentageActivity.this, R.string.error_saving_discount, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @OnClick(R.id.addproduct_cancel)
    public void cancelDiscount() {
        finish();
    }

    @Override
    public void processFinish(String output, int position) {

    }

    /**
     * After a successful save the progress dialog is closed and, for discounts only, a toast shows
     * the pickup start text. RestaurantMainScreen is then started with CLEAR_TOP and NEW_TASK, so
     * the activities above it are cleared from the stack.
     */
    private void discountSaved() {
        progress.dismiss();
        if (!editingMenu) {
            Toast.makeText(this, "Je aanbieding is opgeslagen. Klanten kunnen hun bestelling vanaf " + menuPickupStartInput.getText().toString() + " ophalen.", Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent(this, RestaurantMainScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
