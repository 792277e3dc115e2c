/*
 * Lets a store user turn a restaurant menu item, passed in the launching intent, into a percentage
 * discount and send it to the server. onCreate binds the views, fills them from the item through
 * setupScreen, and attaches text watchers so that editing the old price or the percentage
 * recomputes the new price in recalculatePrices. Each date field is edited by handleDatePicker,
 * which then opens handleTimePicker; the time callbacks keep the discountVisible, pickupStart and
 * pickupEnd fields in step with the shown text. A photo can be taken after a camera permission
 * check, uploaded and linked to the item. saveDiscount checks the times, amount and prices, fills
 * a JSON template from resources and posts it, closing the screen on success.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.sysavan.afgeprijsdstore.async.UpdateProductImageTask;
import com.sysavan.afgeprijsdstore.models.RestaurantMenuModel;
import com.sysavan.afgeprijsdstore.models.SupermarketObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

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
 * Creating a discount with a percentage for a restaurant menu
 */

public class MenuCreateDiscountWithPercentageActivity extends SlidingFragmentActivity implements AsyncResponse {

    /**
     * Log tag used only when the camera result arrives; the rest of the class logs under TAG.
     */
    private static final String LOGTAG = "MenuCreateDiscountActiv";
    @BindView(R.id.productinput_producttitle) EditText productinputProducttitle;
    @BindView(R.id.productinput_description) EditText productinputDescription;
    @BindView(R.id.productinput_amount) EditText productinputAmount;
    @BindView(R.id.productinput_oldprice) EditText productinputOldprice;
    @BindView(R.id.productinput_percentage) EditText productinputPercentage;
    /**
     * Filled only by recalculatePrices, from the old price and the percentage.
     */
    @BindView(R.id.productinput_newprice) EditText productinputNewprice;

    @BindView(R.id.addproduct_ok) Button addproductOk;
    @BindView(R.id.addproduct_cancel) Button addproductCancel;
    /**
     * Bound to the view but not read or written anywhere in this class.
     */
    @BindView(R.id.productinput_eannumber) TextView productinputEannumber;
    /**
     * Shows the item's image and doubles as the button that opens the camera.
     */
    @BindView(R.id.imageButton_addProductImage) ImageView imageButtonAddProductImage;
    private static final String TAG = "MenuDiscountManageActiv";
    @BindView(R.id.discount_start_visibility_date_edit) EditText discountVisibilityStartET;
    @BindView(R.id.menu_pickup_start_input) EditText menuPickupStartInput;
    @BindView(R.id.menu_pickup_end_input) EditText menuPickupEndInput;
    /**
     * Pattern "HH:mm dd-MM-yyyy", the text format of all three date fields; handleDatePicker and
     * handleTimePicker parse the fields back with this same pattern.
     */
    private SimpleDateFormat dMYformatter;
    private SimpleDateFormat hhmmFormatter;
    /**
     * Moment from which the discount is visible. It is set to now in setupScreen and changed only
     * when the visibility time picker is confirmed.
     */
    private Date discountVisible = null;
    /**
     * Pickup window start. setupScreen sets it to one minute from now; the pickup start time
     * picker changes it, and so does a later visibility start that moves past it.
     */
    private Date pickupStart = null;
    /**
     * Stays null until the pickup end time picker is confirmed, so saveDiscount refuses to save
     * until an end time has been chosen.
     */
    private Date pickupEnd = null;
    private Calendar closingTime;
    /**
     * Item read from the intent extras; later it also receives the uploaded image name.
     * saveDiscount reads it without a null check.
     */
    private RestaurantMenuModel menuItem;
    /**
     * Spinner shown while the discount is sent; it cannot be cancelled, so only the save callbacks
     * dismiss it.
     */
    private ProgressDialog progress;
    private String newPrice = "3.00";
    private String uploadedImageUrl;
    private boolean isKWC;
    /**
     * Built in setupScreen with a comma decimal separator; used to show the item's old price.
     */
    private DecimalFormat mDecimalFormat;
    /**
     * Both watchers are kept in fields so recalculatePrices can detach them while it rewrites the
     * fields and attach them again afterwards.
     */
    private TextWatcher priceChangeWatcher;
    private TextWatcher percentageChangeWatcher;

    // request code for the camera permission request
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_menu_create_discount_with_percentages);
        ButterKnife.bind(this);

        Utils.setUpSlidingMenu(this);

        // setup loading screen
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("Aanbieding wordt opgeslagen...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Get menu item from the extras and load into view
        if(getIntent().getExtras()!=null){
            // The item must be put into the intent as a Serializable under the key "menu_item".
            menuItem = (RestaurantMenuModel) getIntent().getExtras().getSerializable("menu_item");
            // setupScreen runs before the watchers are attached, so filling the old price there
            // does not trigger a recalculation.
            setupScreen(menuItem);
        }

        priceChangeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Argument 0 tells recalculatePrices that the old price field was edited, so its
                // cursor is put back at the end.
                recalculatePrices(0);
            }
        };

        percentageChangeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Argument 1 marks a percentage edit; the percentage field's cursor is left alone.
                recalculatePrices(1);
            }
        };

        // The watchers are attached only after the screen is filled, so from here on any edit of
        // either field recalculates the new price.
        productinputPercentage.addTextChangedListener(percentageChangeWatcher);
        productinputOldprice.addTextChangedListener(priceChangeWatcher);
        // Default discount of 50 percent. Setting it fires the percentage watcher, and the
        // explicit call after it recalculates once more. With an old price of 12,50 the new price
        // becomes 6,25.
        productinputPercentage.setText("50");
        recalculatePrices(1);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy library so its font handling applies to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Fills the views from the item, sets the default times and links each date field to its
     * picker type: 1 for visibility start, 2 for pickup start and 3 for pickup end.
     */
    private void setupScreen(RestaurantMenuModel menuItem) {
        // create decimal format for prices
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        otherSymbols.setGroupingSeparator('.');
        // Prices are shown with a comma decimal and no grouping, as recalculatePrices reads them
        // back: 12.5 becomes "12,50" and 1234.5 becomes "1234,50".
        mDecimalFormat = new DecimalFormat("0.00", otherSymbols);

        dMYformatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
        hhmmFormatter = new SimpleDateFormat("HH:mm");
        // Set bindings for the menu item
        productinputProducttitle.setText(menuItem.getNodeTitle());
        // The model's old price is parsed with Double.parseDouble, so it must use a dot decimal
        // such as "8.5"; it is shown as "8,50".
        productinputOldprice.setText(mDecimalFormat.format(Double.parseDouble(menuItem.getOldPrice())));
        // obtain the image from the image URL
        Glide.with(imageButtonAddProductImage)
                .load(menuItem.getImageurl())
                .apply(new RequestOptions().error(R.drawable.nfdwstd_logo_round).placeholder(R.drawable.nfdwstd_logo_round))
                .into(imageButtonAddProductImage);

        // Set the default start date with current date and time
        discountVisibilityStartET.setText(dMYformatter.format(new Date()));


        discountVisible = new Date();
        // Set the description of the menu item
        productinputDescription.setText(menuItem.getDiscountDescription() + "");

        Calendar today = Calendar.getInstance();

        // create today calendar for today object
        today.setTime(new Date());
        // add one minute to the current time
        today.add(Calendar.MINUTE,1);


        String todaySchedule = ShopClient.Companion.getAppdata().getSuperMarket().getSchedule().split("/")[today.get(Calendar.DAY_OF_WEEK) - 1];

        // The pickup start text and pickupStart get the same instant, so they agree until a picker
        // changes them. The pickup end field is left empty.
        menuPickupStartInput.setText(dMYformatter.format(today.getTime()));
        pickupStart = today.getTime();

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


        // Focus is taken off the title so that the delayed request below can move it to the amount
        // field.
        productinputProducttitle.clearFocus();

        // Give 100ms to setup the correct focus on the view or the layout jumps.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                productinputAmount.setFocusableInTouchMode(true);
                productinputAmount.requestFocus();
            }
        }, 100);

        discountVisibilityStartET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleDatePicker(1);
            }
        });

    }

    /**
     * Recalculate new price according to input of the old price and percentage
     * @param focus focus on 0 for price and 1 for percentages
     */
    private void recalculatePrices(int focus) {
        //revert the textwatchers
        productinputOldprice.removeTextChangedListener(priceChangeWatcher);
        productinputPercentage.removeTextChangedListener(percentageChangeWatcher);

        // A comma typed as the decimal separator is turned into a dot so the US-symbol parser
        // below can read it; "12,5" becomes "12.5".
        String enteredPriceString = productinputOldprice.getText().toString().trim().replace(",",".");
        String enteredPercentageString = productinputPercentage.getText().toString().replace(",",".");

         // create decimal formatter (will standardize the input once entered)
        if(enteredPriceString.length()>0 && !enteredPriceString.equalsIgnoreCase("0") && !enteredPriceString.equalsIgnoreCase("0,") &&  !enteredPriceString.equalsIgnoreCase("0.") && !enteredPriceString.startsWith(",") && !enteredPriceString.startsWith(".")
                && enteredPercentageString.length()>0){
            // Locale.US symbols make a dot the decimal separator and a comma the grouping
            // separator, matching the normalised strings above.
            DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

            try {
                double enteredPrice = df.parse(enteredPriceString).doubleValue();
                double enteredPercentage = df.parse(enteredPercentageString).doubleValue();

                // Applies the percentage as a reduction. For price 10 and 33 percent: 10 - 10 /
                // 100 * 33 = 6.7. A percentage above 100 gives a negative price.
                double newPrice = enteredPrice - (enteredPrice / 100 * enteredPercentage);
                // Rounds to cents with half-even rounding on the exact binary value of the double,
                // so 6.7 becomes 6.70 and is shown as "6,70".
                BigDecimal newCalc = new BigDecimal(newPrice).setScale(2,RoundingMode.HALF_EVEN);
                productinputNewprice.setText(newCalc.toString().replace(".",","));
                // Writes the old price back with a comma. Because the watchers are detached, this
                // setText does not start another recalculation.
                productinputOldprice.setText(enteredPriceString.replace(".",","));
            } catch (ParseException e) {
                // An input that the parser cannot read leaves both price fields unchanged.
                e.printStackTrace();
            }
        }

        if(focus == 0){
            // Rewriting the old price text moves its cursor, so it is placed at the end again and
            // the user can keep typing where they were.
            productinputOldprice.setSelection(productinputOldprice.getText().length());
        }

        // Re-attached only after all setText calls above, so the method never calls itself through
        // its own edits.
        productinputOldprice.addTextChangedListener(priceChangeWatcher);
        productinputPercentage.addTextChangedListener(percentageChangeWatcher);


    }

    /**
     * Opens a date picker for one of three fields (1 visibility start, 2 pickup start, 3 pickup
     * end); once a date is picked, the same type is passed on to handleTimePicker.
     */
    private void handleDatePicker(final int type) {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");

        // handle dates
        switch (type) {
            // Visibility start: the picker opens on today and allows dates from now until 7 days
            // ahead.
            case 1:
                // Capture the layout's TextView and set the string as its text
                DatePickerDialog picker = new DatePickerDialog(
                        this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                                Log.d(TAG, "onDateSet() called with: view = [" + datePicker + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");
                                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                                // Only year, month and day are set, so the time part is the
                                // current time. It is only a placeholder until handleTimePicker
                                // sets the hour and minute.
                                calendar.set(selectedYear, selectedMonth, selectedDay);
                                discountVisibilityStartET.setText(formatter.format(calendar.getTime()));
                                // The date is carried to the time picker through the field's text.
                                // The Date fields change only when a time is confirmed, so a
                                // cancelled time picker leaves them at their old value.
                                handleTimePicker(type);
                            }
                        },
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
                Calendar current = Calendar.getInstance(TimeZone.getDefault());
                // The lower limit lies 10 seconds before now.
                picker.getDatePicker().setMinDate(current.getTimeInMillis() - 10000);
                // 7 * 60 * 60 * 24 * 1000 = 604,800,000 ms, one week; the product still fits in an
                // int.
                picker.getDatePicker().setMaxDate(current.getTimeInMillis() + 7 * 60 * 60 * 24 * 1000);
                picker.show();
                break;
            // Pickup start: the picker opens on the visibility start date and allows dates up to
            // one week after it.
            case 2:
                try {
                    Calendar minimum = Calendar.getInstance(TimeZone.getDefault());
                    // create a date from the text
                    Date calendarDate = formatter.parse(discountVisibilityStartET.getText().toString());
                    // set minimum calendar to date
                    minimum.setTime(calendarDate);
                    picker = new DatePickerDialog(
                            this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                                    Log.d(TAG, "onDateSet() called with: view = [" + datePicker + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");
                                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                                    calendar.set(selectedYear, selectedMonth, selectedDay);
                                    menuPickupStartInput.setText(formatter.format(calendar.getTime()));
                                    handleTimePicker(type);
                                }
                            },
                            minimum.get(Calendar.YEAR),
                            minimum.get(Calendar.MONTH),
                            minimum.get(Calendar.DAY_OF_MONTH));
                    // The limits come from the visibility start text, so it must be in "HH:mm
                    // dd-MM-yyyy" form; otherwise the ParseException is caught and no picker
                    // appears.
                    picker.getDatePicker().setMinDate(minimum.getTimeInMillis() - 10000);
                    picker.getDatePicker().setMaxDate(minimum.getTimeInMillis() + 7 * 60 * 60 * 24 * 1000);

                    picker.show();

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            // Pickup end: the same as above, but the range is based on the pickup start text, so
            // the end date cannot be earlier than the start date.
            case 3:
                try {
                    Calendar minimum = Calendar.getInstance(TimeZone.getDefault());
                    // create a date from the text
                    Date calendarDate = formatter.parse(menuPickupStartInput.getText().toString());
                    // set minimum calendar to date
                    minimum.setTime(calendarDate);
                    picker = new DatePickerDialog(
                            this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                                    Log.d(TAG, "onDateSet() called with: view = [" + datePicker + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");
                                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                                    calendar.set(selectedYear, selectedMonth, selectedDay);
                                    menuPickupEndInput.setText(formatter.format(calendar.getTime()));
                                    handleTimePicker(type);
                                }
                            },
                            minimum.get(Calendar.YEAR),
                            minimum.get(Calendar.MONTH),
                            minimum.get(Calendar.DAY_OF_MONTH));
                    picker.getDatePicker().setMinDate(minimum.getTimeInMillis() - 10000);
                    picker.getDatePicker().setMaxDate(minimum.getTimeInMillis() + 7 * 60 * 60 * 24 * 1000);

                    picker.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Second step after handleDatePicker. It asks for the hour and minute of the same field type
     * and stores the result in the field's Date and text.
     */
    private void handleTimePicker(final int type) {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");

        // Capture the layout's TextView and set the string as its text
        switch (type) {
            // Initial time is the current hour and minute.
            case 1: // time picker for date of discount visibility start
                // Capture the layout's TextView and set the string as its text
                TimePickerDialog picker = new TimePickerDialog(
                        this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                Log.d(TAG, "onTimeSet() called with: timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");
                                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                                try {
                                    // Reads back the date that handleDatePicker just wrote and
                                    // replaces its hour and minute with the chosen ones.
                                    Date date = formatter.parse(discountVisibilityStartET.getText().toString());
                                    Calendar chosenDay = Calendar.getInstance(TimeZone.getDefault());
                                    chosenDay.setTime(date);
                                    chosenDay.set(Calendar.HOUR_OF_DAY, hour);
                                    chosenDay.set(Calendar.MINUTE, minute);
                                    // Only this callback changes discountVisible; the date picker
                                    // alone does not.
                                    discountVisible = chosenDay.getTime();
                                    discountVisibilityStartET.setText(formatter.format(chosenDay.getTime()));
                                    // If the visibility start moves past the pickup start, the
                                    // pickup start is moved up to match.
                                    if (chosenDay.getTime().after(formatter.parse(menuPickupStartInput.getText().toString()))) {
                                        menuPickupStartInput.setText(formatter.format(chosenDay.getTime()));
                                        pickupStart = chosenDay.getTime();
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE), true);
                picker.show();
                break;
            // The time picker opens on the visibility start's hour and minute, but the chosen time
            // is applied to the date in the pickup start field.
            case 2: // time picker for date of pickup start
                try {
                    Calendar minimum = Calendar.getInstance(TimeZone.getDefault());
                    // create a date from the text
                    Date calendarDate = formatter.parse(discountVisibilityStartET.getText().toString());
                    // create calendar for the date
                    minimum.setTime(calendarDate);
                    // Capture the layout's TextView and set the string as its text
                    picker = new TimePickerDialog(
                            this,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                    Log.d(TAG, "onTimeSet() called with: timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");
                                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                                    try {
                                        Date date = formatter.parse(menuPickupStartInput.getText().toString());
                                        Calendar chosenDay = Calendar.getInstance(TimeZone.getDefault());
                                        chosenDay.setTime(date);
                                        chosenDay.set(Calendar.HOUR_OF_DAY, hour);
                                        chosenDay.set(Calendar.MINUTE, minute);
                                        // pickupStart is not checked against discountVisible here;
                                        // saveDiscount checks the order.
                                        pickupStart = chosenDay.getTime();
                                        menuPickupStartInput.setText(formatter.format(chosenDay.getTime()));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            minimum.get(Calendar.HOUR_OF_DAY),
                            minimum.get(Calendar.MINUTE), true);
                    picker.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                break;
            // Opens on the pickup start's hour and minute and applies the chosen time to the date
            // in the pickup end field.
            case 3: // time picker for date of pickup end
                try {
                    Calendar minimum = Calendar.getInstance(TimeZone.getDefault());
                    // create a date from the text
                    Date calendarDate = formatter.parse(menuPickupStartInput.getText().toString());
                    // create calendar for the date
                    minimum.setTime(calendarDate);
                    // Capture the layout's TextView and set the string as its text
                    picker = new TimePickerDialog(
                            this,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                    Log.d(TAG, "onTimeSet() called with: timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");
                                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                                    try {
                                        Date date = formatter.parse(menuPickupEndInput.getText().toString());
                                        Calendar chosenDay = Calendar.getInstance(TimeZone.getDefault());
                                        chosenDay.setTime(date);
                                        chosenDay.set(Calendar.HOUR_OF_DAY, hour);
                                        chosenDay.set(Calendar.MINUTE, minute);
                                        // This is the only place pickupEnd is set, so the end time
                                        // must be confirmed at least once before saving.
                                        pickupEnd = chosenDay.getTime();
                                        menuPickupEndInput.setText(formatter.format(chosenDay.getTime()));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            minimum.get(Calendar.HOUR_OF_DAY),
                            minimum.get(Calendar.MINUTE),
                            true);
                    picker.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    @OnClick(R.id.imageButton_addProductImage)
    public void openPictureScreen(){
        // Check for camera permission before accessing the camera
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // With permission, the camera screen is opened with delegate 1 and request code 12345.
        // onActivityResult matches that code to receive the photo.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            Intent openCustomCamera = new Intent(this, CameraPreviewActivity.class);
            openCustomCamera.putExtra("image_delegate", 1);

            startActivityForResult(openCustomCamera, 12345);
        } else {
            // Without permission, the request flow below runs, and the grant callback calls this
            // method again.
            requestCameraPermission();
        }
    }


    /*
* Make permission request for camera being allowed by user
*/
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is needed, the permission is requested at once.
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

        // The Snackbar stays until its OK action is tapped, which sends the permission request.
        Snackbar.make(getWindow().getDecorView(), "De applicatie heeft toegang nodig tot de camera om foto's te kunnen maken.",
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }


    /*
    * Handler for response to the permission request
    */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any other request code is passed to the superclass.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // Calling this again now passes the permission check and opens the camera.
            openPictureScreen();
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // On denial, the dialog's OK button restarts the whole flow: check, and if still denied,
        // request again.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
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


    /**
     * Callback from the startActivityForResult to return the image that is taken from the camera
     *
     * @param requestCode     The request code is used to uniquely identify who the message came from
     * @param resultCode      The result code of the started activity
     * @param data Intent containing the image as a bitmap
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        //If request comes from camera, update image
        if (requestCode == 12345) {
            // If the result of the intent delivers successful (RESULT_OK)
            if (resultCode == Activity.RESULT_OK) {
                Log.d(LOGTAG, "onActivityResult: Finished taking picture");
                if(data!=null){
                    //Get bitmap of the image
                    Bitmap productImageBitmap = data.getParcelableExtra("image");
                    imageButtonAddProductImage.setImageBitmap(productImageBitmap);
                    // The photo is shown before the upload, so it stays visible even if the upload
                    // fails.
                    uploadImage(productImageBitmap);
                }
            }

        }

    }


    private void uploadImage(final Bitmap productImageBitmap) {
        uploadImage(productImageBitmap, false);

    }

    /**
     * The file is named after the current time in milliseconds. On success, menuItem gets that
     * name and updateImage links it to the item; the returning flag is not read.
     */
    private void uploadImage(final Bitmap productImageBitmap, boolean returning) {
        Log.i("Uploading", "Uploading image");

        final String time = String.valueOf(System.currentTimeMillis());

        //Check if something has gone wrong and image is not valid
        if(productImageBitmap!=null){

            // Builds the upload body by hand: the image is Base64-encoded and sent with a file
            // name such as "1700000000000.jpg".
            String json = String.format("{\"filename\": \"%s.jpg\",\"file\":\"%s\"}", time, Utils.encodeTobase64(productImageBitmap));


            Call<String> call = AfgeprijsdApiManager.getInstance(this).getApi().saveFileNew(json);
            call.enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    if (!response.isSuccessful()) {
                        Toast.makeText(MenuCreateDiscountWithPercentageActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                        return;
                    }
                    imageButtonAddProductImage.setImageBitmap(productImageBitmap);
                    // The item now holds the bare file name. Once this is set, saveDiscount no
                    // longer sees the default image path.
                    menuItem.setImageurl(time + ".jpg");
                    updateImage();

                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    ((ShopClient)getApplication()).setLatestProductImage(null);
                    Toast.makeText(MenuCreateDiscountWithPercentageActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();

                }
            });

        }else{
            Toast.makeText(this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
        }
    }

    private void updateImage() {
        // Construct update statement and async execute
        UpdateProductImageTask apit = new UpdateProductImageTask(this, -1);
        apit.delegate = this;
        apit.execute(new String[]{menuItem.getImageurl(),  menuItem.getNid(), "1"});
        Log.i(TAG, "UpdateImage: " + menuItem.getImageurl());

    }

    /**
     * Type 1 writes the pickup start text; any other type writes the pickup end. Only the text
     * changes, not pickupStart or pickupEnd.
     */
    private void setStartOrEndTime(int type, String time){
        Log.d(TAG, "setStartOrEndTime: Got time string " + time + "for type " + type);

        if(type==1){
            menuPickupStartInput.setText(time);
        }else{
            menuPickupEndInput.setText(time);
        }
    }

    @OnClick(R.id.addproduct_ok)
    public void saveDiscount(){

        // An image URL ending in "/default/files/" is taken to mean no photo has been added yet,
        // and the save stops here.
        if(menuItem.getImageurl().endsWith("/default/files/")){
            Toast.makeText(this, "Er is nog geen foto toegevoegd aan dit menu. Klik op het ExampleStore logo om een foto te maken.", Toast.LENGTH_LONG).show();
        }else if(discountVisible == null || pickupStart == null || pickupEnd == null){
            Toast.makeText(this, R.string.not_all_times_filled_warning, Toast.LENGTH_LONG).show();

        }else {

            // Allows a pickup start up to five minutes in the past, so time spent filling in the
            // form does not reject a start chosen as "now".
            Calendar fiveMinutesAgo = Calendar.getInstance();
            fiveMinutesAgo.add(Calendar.MINUTE, -5);

            // The server date format; it uses the device's configured locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy - HH:mm", getResources().getConfiguration().locale);

            // Get the supermarket
            SupermarketObject supermarket = ShopClient.Companion.getAppdata().getSuperMarket();

            // Validate whether the start time is before end time
            if(discountVisible.after(pickupStart)){
                Toast.makeText(this, R.string.starttime_before_discount_visible_warning, Toast.LENGTH_LONG).show();
                return;
            }

            if (pickupStart.after(pickupEnd)) {
                Toast.makeText(this, R.string.starttime_before_endtime_warning, Toast.LENGTH_LONG).show();
                return;
            }

            if (pickupStart.equals(pickupEnd)) {
                Toast.makeText(this, "Start- en eindtijd van ophaalperiode kunnen niet gelijk zijn.", Toast.LENGTH_LONG).show();
                return;
            }

            if (pickupStart.before(fiveMinutesAgo.getTime())) {
                Toast.makeText(this,
                        R.string.starttime_before_now_warning, Toast.LENGTH_LONG).show();
                return;
            }

            // Empty or zero quantity is rejected. Integer.parseInt is not guarded here, so the
            // field is expected to hold digits only.
            if (productinputAmount.getText().toString().length() == 0 || Integer.parseInt(productinputAmount.getText().toString()) == 0 ) {
                Toast.makeText(this,
                        R.string.warning_no_quantity, Toast.LENGTH_LONG).show();
                return;
            }

            // Both prices are sent with a dot decimal: "6,25" becomes "6.25".
            String newPriceString = productinputNewprice.getText().toString().replace(",",".");
            String oldPriceString = productinputOldprice.getText().toString().replace(",",".");
            // A new price equal to the old one (0 percent) is allowed. Only a higher one is
            // rejected, and so is a price that does not parse.
            try {
                if(Double.parseDouble(newPriceString) > Double.parseDouble(oldPriceString)){
                    Toast.makeText(this,
                            R.string.old_price_too_low_warning, Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.enter_valid_price_warning, Toast.LENGTH_LONG).show();
                return;
            }


            // Show a progress spinner
            progress.show();

            // Replace each placeholder in de json object with the corresponding text
            String requestedbody = String.format(getString(R.string.menu_discount_create_json),
                    //    title
                    Utils.jsonEscape(productinputProducttitle.getText().toString()),
                    //    Organisation-uuid
                    supermarket.getNid(),
                    //    menu-uuid
                    menuItem.getMenuItems(),
                    //    image
                    menuItem.getImageurl(),
                    //    visible-date
                    sdf.format(new Date()),
                    //    to-date
                    sdf.format(new Date()),
                    //    from-date
                    sdf.format(discountVisible),
                    //    to-date
                    sdf.format(pickupEnd),
                    //    one-off-value-1
                    sdf.format(pickupStart),
                    //    time-value-1
                    sdf.format(pickupEnd),
                    //    Old price
                    oldPriceString,
                    //    New price
                    newPriceString,
                    //    Discount
                    productinputPercentage.getText().toString().replace(",","."),
                    //    Amount
                    productinputAmount.getText().toString(),
                    //    Quantity left
                    productinputAmount.getText().toString(),
                    //    Product description
                    Utils.jsonEscape(productinputDescription.getText().toString().replaceAll("\\n", ""))
            );

            Log.d(TAG, "saveDiscount: Json created is " + requestedbody);

            Call<String> call = AfgeprijsdApiManager.getInstance(this).getApi()
                    .saveNodeNew("Basic " + Utils.getEncodedUserAndPass(), requestedbody);

            call.enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    // An HTTP error status is a failed save.
                    if (!response.isSuccessful()) {
                        progress.dismiss();
                        Toast.makeText(MenuCreateDiscountWithPercentageActivity.this, R.string.error_saving_discount, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Success dismisses the spinner, shows the pickup start and closes the screen.
                    discountSaved();
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    // On a timeout the whole save runs again: it re-validates, shows the spinner
                    // and resends. Other failures are shown.
                    t.printStackTrace();
                    progress.dismiss();
                    // Retry
                    if (t instanceof SocketTimeoutException) {
                        saveDiscount();
                        Toast.makeText(MenuCreateDiscountWithPercentageActivity.this, "Het laden duurt langer dan verwacht, een moment geduld.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MenuCreateDiscountWithPercentageActivity.this, R.string.error_saving_discount, Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
    }

    @OnClick(R.id.addproduct_cancel)
    public void cancelDiscount() {
        // Closes the screen without saving anything.
        finish();
    }


    private void discountSaved(){
        progress.dismiss();
        // The message repeats the pickup start as shown in its field, in "HH:mm dd-MM-yyyy" form.
        Toast.makeText(this, "Je aanbieding is opgeslagen. " +
                "Klanten kunnen hun bestelling vanaf " + menuPickupStartInput.getText().toString() + " ophalen.", Toast.LENGTH_LONG).show();
        finish();
    }



    @Override
    public void processFinish(String output, int delegate) {

    }

    /**
     * Dialog fragment that edits a time in "HH:mm" form and passes it to setStartOrEndTime on the
     * hosting activity, so it can only be shown from this activity.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        int type;
        String inputTime;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the time from the arguments as the default values for the picker
            this.type = getArguments().getInt("type");
            this.inputTime = getArguments().getString("time");
            String hour = inputTime.split(":")[0];
            String minute = inputTime.split(":")[1];

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, Integer.parseInt(hour), Integer.parseInt(minute), true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Log.d(TAG, "onTimeSet: Type was " + type + " with hour " + hourOfDay + " and minute " + minute);

            // Pads to two digits: hour 9 and minute 5 become "09:05".
            String formattedHour = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;
            String formattedMinute = minute < 10 ? "0" + minute : "" + minute;
            String time = formattedHour + ":" + formattedMinute;
            ((MenuCreateDiscountWithPercentageActivity) getActivity()).setStartOrEndTime(type, time);
        }
    }

}
