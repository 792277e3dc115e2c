/*
 * Turns a restaurant menu item passed in the launching intent into a timed discount offer and
 * posts it to the backend. setupScreen fills the form from the item and the current store, and
 * later edits flow through listeners. Each date picker chains into a time picker, and together
 * they keep three Date fields (visibility start, pickup start, pickup end) in step with their text
 * fields. The three price tiers set newPrice, and recalculatePrice keeps the discount percentage
 * current. A product photo can be taken on a camera screen after a permission check, then uploaded
 * and linked to the item. saveDiscount checks times, quantity and prices in order, builds a JSON
 * body from a string resource, posts it and closes the screen on success.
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
import com.sysavan.afgeprijsdstore.async.UpdateProductImageTask;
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
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MenuCreateDiscountActivity extends SlidingFragmentActivity implements AsyncResponse {

    /**
     * Log tag used only when the camera result comes back; the other logging uses TAG.
     */
    private static final String LOGTAG = "MenuCreateDiscountActiv";
    /**
     * Request code for the camera permission; onRequestPermissionsResult handles only this code
     * itself and passes any other code to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    @BindView(R.id.productinput_percentage) EditText productinputPercentage;
    @BindView(R.id.productinput_oldprice) EditText productinputOldprice;
    @BindView(R.id.productinput_eannumber) TextView productinputEannumber;
    @BindView(R.id.productinput_description) EditText productinputDescription;
    @BindView(R.id.productinput_amount) EditText productinputAmount;
    @BindView(R.id.productinput_producttitle) EditText productinputProducttitle;
    @BindView(R.id.imageButton_addProductImage) ImageView imageButtonAddProductImage;
    @BindView(R.id.addproduct_cancel) Button addproductCancel;
    @BindView(R.id.addproduct_ok) Button addproductOk;

    @BindView(R.id.menu_price_low) RadioButton menuPriceLow;
    @BindView(R.id.menu_price_medium) RadioButton menuPriceMedium;
    @BindView(R.id.menu_price_high) RadioButton menuPriceHigh;
    @BindView(R.id.segmented_buttons_price) SegmentedGroup segmentedButtonsPrice;

    @BindView(R.id.menu_pickup_start_input) EditText menuPickupStartInput;
    @BindView(R.id.menu_pickup_end_input) EditText menuPickupEndInput;
    @BindView(R.id.discount_start_visibility_date_edit) EditText discountVisibilityStartET;


    private Calendar closingTime;
    private SimpleDateFormat hhmmFormatter;
    private SimpleDateFormat dMYformatter;
    private ProgressDialog progress;
    private static final String TAG = "MenuDiscountManageActiv";
    private RestaurantMenuModel menuItem;
    /**
     * Three venue price tiers, indexed 0 to 2 for the low, medium and high segment buttons.
     */
    private double[] pricesToUse;
    /**
     * Comma-decimal formatter for the displayed prices; set in setupScreen, so it is null when the
     * activity starts without extras.
     */
    private DecimalFormat mDecimalFormat;
    private boolean isKWC;
    private String uploadedImageUrl;
    /**
     * Dot-decimal new price that recalculatePrice and saveDiscount parse. The default stays in use
     * when the stored price matches no tier and no segment is tapped.
     */
    private String newPrice = "3.00";

    /**
     * The three times start null. setupScreen fills the first two, and pickupEnd is set only by
     * the pickup end time picker, so saveDiscount refuses to save until an end time is chosen.
     */
    private Date discountVisible = null;
    private Date pickupStart = null;
    private Date pickupEnd = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_menu_create_discount);
        ButterKnife.bind(this);
        Utils.setUpSlidingMenu(this);
        progress = new ProgressDialog(this);
        // Not cancelable, so the spinner stays until the save ends.
        progress.setCancelable(false);
        progress.setMessage("Aanbieding wordt opgeslagen...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Without extras the form is never filled and menuItem stays null.
        if (getIntent().getExtras() != null) {
            menuItem = (RestaurantMenuModel) getIntent().getExtras().getSerializable("menu_item");
            setupScreen(menuItem);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void setupScreen(RestaurantMenuModel menuItem) {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator(',');
        dfs.setGroupingSeparator('.');

        // Comma-decimal money text without grouping, as the price checks read it back: 3.5 becomes
        // "3,50" and 1234.5 becomes "1234,50".
        mDecimalFormat = new DecimalFormat("0.00", dfs);
        // Compares the store's node id without regard to case; the result is stored in isKWC.
        isKWC = ShopClient.Companion.getAppdata().getSuperMarket().getNid().equalsIgnoreCase("2742903");
        // The three tiers label the segment buttons through the comma formatter, so 2.5 shows as
        // "€ 2,50".
        pricesToUse = Utils.getPricesForVenue(ShopClient.Companion.getAppdata().getSuperMarket());
        ((RadioButton) findViewById(R.id.menu_price_low)).setText("€ " + mDecimalFormat.format(pricesToUse[0]));
        ((RadioButton) findViewById(R.id.menu_price_medium)).setText("€ " + mDecimalFormat.format(pricesToUse[1]));
        ((RadioButton) findViewById(R.id.menu_price_high)).setText("€ " + mDecimalFormat.format(pricesToUse[2]));
        // Pattern for every date text field on this screen. The pickers parse these fields back
        // with the same pattern, so text in any other shape makes them skip their dialog.
        dMYformatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
        hhmmFormatter = new SimpleDateFormat("HH:mm");
        productinputProducttitle.setText(menuItem.getNodeTitle());

        // The stored old price is parsed with a dot decimal and shown with a comma, for example
        // "4.5" becomes "4,50". recalculatePrice and saveDiscount swap the comma back before
        // parsing.
        productinputOldprice.setText(mDecimalFormat.format(Double.parseDouble(menuItem.getOldPrice())));

        Glide
                .with(imageButtonAddProductImage)
                .load(menuItem.getImageurl())
                .apply(new RequestOptions()
                        .error(R.drawable.nfdwstd_logo_round)
                        .placeholder(R.drawable.nfdwstd_logo_round)
                )
                .into(imageButtonAddProductImage);

        // Visibility starts at the moment the screen opens, both as text and as the Date that
        // saveDiscount checks.
        discountVisibilityStartET.setText(dMYformatter.format(new Date()));
        discountVisible = new Date();

        productinputDescription.setText("" + menuItem.getDiscountDescription());

        // Leaving the old price field updates the percentage, because editing the text alone does
        // not.
        productinputOldprice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    recalculatePrice();
                }
            }
        });

        // Pickup start defaults to one minute after opening, which keeps it after the visibility
        // time set just above.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, 1);
        // The store schedule is a slash-separated list indexed by DAY_OF_WEEK - 1, so Sunday (1)
        // reads entry 0.
        String[] schedule = ShopClient.Companion.getAppdata().getSuperMarket().getSchedule().split("/");
        String todayOpeningHours = schedule[cal.get(Calendar.DAY_OF_WEEK) - 1];
        menuPickupStartInput.setText(dMYformatter.format(cal.getTime()));
        pickupStart = cal.getTime();

        // A stored new price selects a tier only when it equals that tier exactly as a double.
        // This runs before the change listener is attached, so check() does not overwrite newPrice
        // with the tier's string.
        if (menuItem.getNewPrice() != null && menuItem.getNewPrice().length() > 0) {
            if (Double.parseDouble(menuItem.getNewPrice()) == pricesToUse[0]) {
                segmentedButtonsPrice.check(R.id.menu_price_low);
                newPrice = menuItem.getNewPrice();
                recalculatePrice();
            } else if (Double.parseDouble(menuItem.getNewPrice()) == pricesToUse[1]) {
                segmentedButtonsPrice.check(R.id.menu_price_medium);
                newPrice = menuItem.getNewPrice();
                recalculatePrice();
            } else if (Double.parseDouble(menuItem.getNewPrice()) == pricesToUse[2]) {
                segmentedButtonsPrice.check(R.id.menu_price_high);
                newPrice = menuItem.getNewPrice();
                recalculatePrice();
            }
        }

        segmentedButtonsPrice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d(TAG, "onCheckedChanged: Checked id is " + checkedId);

                switch (checkedId) {
                    case R.id.menu_price_low:
                        // A double turned into text keeps its dot decimal, for example 2.5 becomes
                        // "2.5", which Double.parseDouble reads back directly.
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


        menuPickupStartInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleDatePicker(2);
            }
        });

        menuPickupEndInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleDatePicker(3);
            }
        });

        // Focus moves to the amount field after 100 ms, once the form has been laid out, instead
        // of staying on the title.
        productinputProducttitle.clearFocus();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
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
     * Opens a date dialog for one of three fields: 1 for visibility start, 2 for pickup start, 3
     * for pickup end. Each chosen date is written as text, with the current clock time, and then
     * handleTimePicker(id) asks for the hour. Only the text changes here; the matching Date field
     * is set only once a time is picked.
     */
    private void handleDatePicker(final int id) {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        DatePickerDialog.OnDateSetListener onDateSetListener = null;
        final SimpleDateFormat dMYformatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
        switch (id) {
            case 1:
                onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        Log.d(TAG, "onDateSet() called with: view = [" + view + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");
                        Calendar selected = Calendar.getInstance(TimeZone.getDefault());
                        // set(y, m, d) leaves the hour and minute at the current time, so the text
                        // holds a full value that the time picker can parse.
                        selected.set(selectedYear, selectedMonth, selectedDay);
                        discountVisibilityStartET.setText(dMYformatter.format(selected.getTime()));
                        handleTimePicker(id);
                    }
                };
                //Create a DatePickerDialog to show and set the date
                DatePickerDialog dialog = new DatePickerDialog(MenuCreateDiscountActivity.this, onDateSetListener,
                        now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                Calendar current = Calendar.getInstance(TimeZone.getDefault());
                // Going back 10 seconds keeps today selectable even though the minimum is set to
                // the current instant.
                dialog.getDatePicker().setMinDate(current.getTimeInMillis() - 10000);
                // At most seven days ahead
                dialog.getDatePicker().setMaxDate(current.getTimeInMillis() + (7 * 24 * 60 * 60 * 1000));
                dialog.show();

                break;
            case 2:
                //Create a date set listener
                onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        Log.d(TAG, "onDateSet() called with: view = [" + view + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");
                        Calendar selected = Calendar.getInstance(TimeZone.getDefault());
                        selected.set(selectedYear, selectedMonth, selectedDay);
                        menuPickupStartInput.setText(dMYformatter.format(selected.getTime()));
                        handleTimePicker(id);
                    }
                };


                try {
                    // The pickup start window begins on the visibility date shown in the field and
                    // runs seven days from there. If that text does not parse, no dialog opens.
                    Date firstVisibleDate = dMYformatter.parse(discountVisibilityStartET.getText().toString());
                    Calendar minDate = Calendar.getInstance(TimeZone.getDefault());
                    minDate.setTime(firstVisibleDate);
                    //Create a DatePickerDialog to show and set the date
                    DatePickerDialog startDateDialog = new DatePickerDialog(MenuCreateDiscountActivity.this, onDateSetListener,
                            minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
                    startDateDialog.getDatePicker().setMinDate(minDate.getTimeInMillis() - 10000);
                    startDateDialog.getDatePicker().setMaxDate(minDate.getTimeInMillis() + (7 * 24 * 60 * 60 * 1000));
                    startDateDialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                //Create a date set listener
                onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        Log.d(TAG, "onDateSet() called with: view = [" + view + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");
                        Calendar selected = Calendar.getInstance(TimeZone.getDefault());
                        selected.set(selectedYear, selectedMonth, selectedDay);
                        menuPickupEndInput.setText(dMYformatter.format(selected.getTime()));
                        handleTimePicker(id);

                    }
                };
                try {
                    // The pickup end window is anchored on the pickup start text in the same way,
                    // so the end day cannot come before the start day.
                    Date pickupStartDate = dMYformatter.parse(menuPickupStartInput.getText().toString());
                    Calendar minDate = Calendar.getInstance(TimeZone.getDefault());
                    minDate.setTime(pickupStartDate);
                    //Create a DatePickerDialog to show and set the date
                    DatePickerDialog endDateDialog = new DatePickerDialog(MenuCreateDiscountActivity.this, onDateSetListener,
                            minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
                    endDateDialog.getDatePicker().setMinDate(minDate.getTimeInMillis() - 10000);
                    endDateDialog.getDatePicker().setMaxDate(minDate.getTimeInMillis() + (7 * 24 * 60 * 60 * 1000));
                    endDateDialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;

        }

    }

    /**
     * Second half of the chain from handleDatePicker, using the same ids. Each listener re-parses
     * its field's text, which already holds the chosen date, replaces the hour and minute, and
     * stores the result both as the Date field and as text. Seconds are 0 because the pattern has
     * no seconds.
     */
    private void handleTimePicker(int id) {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        TimePickerDialog.OnTimeSetListener onTimeSetListener = null;
        final SimpleDateFormat dMYformatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
        switch (id) {
            case 1:
                onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Log.d(TAG, "onTimeSet() called with: timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");
                        try {
                            SimpleDateFormat dMYformatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                            Date dateHuman = dMYformatter.parse(discountVisibilityStartET.getText().toString());
                            Calendar dateNow = Calendar.getInstance(TimeZone.getDefault());
                            dateNow.setTime(dateHuman);
                            dateNow.set(Calendar.HOUR_OF_DAY, hour);
                            dateNow.set(Calendar.MINUTE, minute);
                            discountVisible = dateNow.getTime();
                            discountVisibilityStartET.setText(dMYformatter.format(dateNow.getTime()));

                            // Moves the pickup start forward when the new visibility time
                            // passes it, so the start is never earlier than visibility.
                            if (dateNow.getTime().after(dMYformatter.parse(menuPickupStartInput.getText().toString()))) {
                                menuPickupStartInput.setText(dMYformatter.format(dateNow.getTime()));
                                pickupStart = dateNow.getTime();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                };
                // The visibility time dialog opens at the current time, while the other two
                // dialogs open at the time of the field they follow.
                TimePickerDialog timer = new TimePickerDialog(this, onTimeSetListener, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
                timer.show();
                break;
            case 2:
                //Create a time set listener
                onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Log.d(TAG, "onTimeSet() called with: timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");
                        try {
                            SimpleDateFormat dMYformatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                            Date dateHuman = dMYformatter.parse(menuPickupStartInput.getText().toString());
                            Calendar dateNow = Calendar.getInstance(TimeZone.getDefault());
                            dateNow.setTime(dateHuman);
                            dateNow.set(Calendar.HOUR_OF_DAY, hour);
                            dateNow.set(Calendar.MINUTE, minute);
                            pickupStart = dateNow.getTime();
                            menuPickupStartInput.setText(dMYformatter.format(dateNow.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                };

                try {
                    Calendar minTime = Calendar.getInstance(TimeZone.getDefault());
                    // Pickup start opens at the visibility time, so accepting the suggested time
                    // makes pickup start equal visibility. That passes the check in saveDiscount,
                    // because only "after" is refused.
                    minTime.setTime(dMYformatter.parse(discountVisibilityStartET.getText().toString()));
                    TimePickerDialog startTimer = new TimePickerDialog(this, onTimeSetListener, minTime.get(Calendar.HOUR_OF_DAY), minTime.get(Calendar.MINUTE), true);
                    startTimer.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                break;
            case 3:
                onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Log.d(TAG, "onTimeSet() called with: timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");
                        try {
                            SimpleDateFormat dMYformatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                            Date dateHuman = dMYformatter.parse(menuPickupEndInput.getText().toString());
                            Calendar dateNow = Calendar.getInstance(TimeZone.getDefault());
                            dateNow.setTime(dateHuman);
                            dateNow.set(Calendar.HOUR_OF_DAY, hour);
                            dateNow.set(Calendar.MINUTE, minute);
                            pickupEnd = dateNow.getTime();
                            menuPickupEndInput.setText(dMYformatter.format(dateNow.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                };

                try {
                    Calendar minTime = Calendar.getInstance(TimeZone.getDefault());
                    // Pickup end opens at the pickup start time. Accepting it unchanged gives
                    // equal times, which saveDiscount refuses.
                    minTime.setTime(dMYformatter.parse(menuPickupStartInput.getText().toString()));
                    TimePickerDialog endTimer = new TimePickerDialog(this, onTimeSetListener, minTime.get(Calendar.HOUR_OF_DAY), minTime.get(Calendar.MINUTE), true);
                    endTimer.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                break;
        }

    }

    /**
     * Dialog fragment that picks an "HH:mm" time and hands it to the host activity, which must be
     * a MenuCreateDiscountActivity for the cast in onTimeSet to succeed.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        int type;
        String inputTime;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the passed "HH:mm" time as the default values for the picker
            type = getArguments().getInt("type");
            // The "time" argument must contain a colon and numbers on both sides, for example
            // "09:05" gives 9 and 5.
            inputTime = getArguments().getString("time");
            String hours = inputTime.split(":")[0];
            String minutes = inputTime.split(":")[1];

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, Integer.parseInt(hours), Integer.parseInt(minutes),
                    true);
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Log.d(TAG, "onTimeSet: Type was " + type + " with hour " + hourOfDay + " and minute " + minute);

            // Pads both parts to two digits, so 9 and 5 become "09:05".
            String timeString = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "") + ":" + (minute < 10 ? "0" + minute : minute + "");
            MenuCreateDiscountActivity activity = (MenuCreateDiscountActivity) getActivity();

            // Type 1 writes the pickup start field and any other type writes the end field. Only
            // the text is set, not pickupStart or pickupEnd.
            activity.setStartOrEndTime(type, timeString);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12345 is the request code that openPictureScreen starts the camera screen with.
        if (requestCode == 12345 && resultCode == android.app.Activity.RESULT_OK) {
            Log.d(LOGTAG, "onActivityResult: Finished taking picture");
            if (data == null) {
                return;
            }
            Bitmap image = data.getParcelableExtra("image");
            // The photo is shown at once, before the upload confirms it.
            imageButtonAddProductImage.setImageBitmap(image);
            uploadImage(image);
        }
    }

    @OnClick(R.id.imageButton_addProductImage)
    public void openPictureScreen() {
        // Only a granted camera permission opens the camera screen; otherwise the permission flow
        // runs, and a later grant calls back into this method.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            Intent cameraIntent = new Intent(this, CameraPreviewActivity.class);
            cameraIntent.putExtra("image_delegate", 1);
            startActivityForResult(cameraIntent, 12345);
        } else {
            requestCameraPermission();
        }
    }

    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{android.Manifest.permission.CAMERA};

        // When no explanation is needed, the system dialog is requested directly. Otherwise a
        // Snackbar with no timeout explains the need, and its OK action asks again.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        // Inside the anonymous listener "this" is the listener, so the activity is captured first.
        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        String msg = "De applicatie heeft toegang nodig tot de camera om foto's te kunnen maken.";

        Snackbar.make(getWindow().getDecorView(), msg, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as when the request is interrupted, counts as not granted.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            openPictureScreen();
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // Confirming the dialog calls openPictureScreen again, which re-checks and can ask for the
        // permission again.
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

    private void uploadImage(Bitmap image) {
        uploadImage(image, false);
    }


    /**
     * Sends the bitmap as base64 inside a small JSON body, named after the current time in
     * milliseconds plus ".jpg". Only after the server accepts it does the item's image url become
     * that bare file name and updateImage link it. That is also what lets saveDiscount pass its
     * photo check. The update flag is not read.
     */
    private void uploadImage(final Bitmap image, boolean update) {
        Log.i("Uploading", "Uploading image");
        final String uid = String.valueOf(System.currentTimeMillis());
        if (image != null) {
            String uploadJsonPicture = String.format("{\"filename\": \"%s.jpg\",\"file\":\"%s\"}", uid, Utils.encodeTobase64(image));

            Call<String> call = AfgeprijsdApiManager.getInstance(this).getApi().saveFileNew(uploadJsonPicture);

            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (!response.isSuccessful()) {
                        Toast.makeText(MenuCreateDiscountActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                        return;
                    }
                    imageButtonAddProductImage.setImageBitmap(image);
                    menuItem.setImageurl(uid + ".jpg");
                    updateImage();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    ((ShopClient) getApplication()).setLatestProductImage(null);
                    Toast.makeText(MenuCreateDiscountActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called back by UpdateProductImageTask because updateImage registers this activity as its
     * delegate; the output is not used here.
     */
    @Override
    public void processFinish(String output, int code) {
    }


    private void updateImage() {

        UpdateProductImageTask task = new UpdateProductImageTask(this, 102);
        task.delegate = this;


        // Arguments are positional: image file name first, then the menu item's node id.
        task.execute(new String[]{menuItem.getImageurl(), menuItem.getNid()});
        Log.i(TAG, "UpdateImage: " + menuItem.getImageurl());
    }


    /**
     * Percentage off = 100 - new * 100 / old. For example new 3.00 and old "4,00" give 100 - 75 =
     * 25, shown as "25". New 2.5 and old 3 give 16.666…, which "###.##" rounds to 16.67, using the
     * default locale's decimal mark. A parse error, for example an empty old price, leaves the
     * field unchanged.
     */
    private void recalculatePrice() {
        try {
            double percentageOff = 100 - (Double.parseDouble(newPrice) * 100 / Double.parseDouble(productinputOldprice.getText().toString().replace(",", ".")));

            DecimalFormat df = new DecimalFormat("###.##");
            productinputPercentage.setText("" + df.format(percentageOff));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only by TimePickerFragment: type 1 sets the pickup start text, any other type sets
     * the end text.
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
     * Runs only after a successful save response. The toast quotes the pickup start text, and
     * finish() closes the screen.
     */
    private void discountSaved() {
        progress.dismiss();
        Toast.makeText(this, "Je aanbieding is opgeslagen. Klanten kunnen hun bestelling vanaf " + menuPickupStartInput.getText().toString() + " ophalen.", Toast.LENGTH_LONG).show();
        finish();
    }

    @OnClick(R.id.addproduct_ok)
    public void saveDiscount() {

        // An image url ending in "/default/files/" counts as having no photo. After an upload the
        // url is a bare file name, so this check passes.
        if (menuItem.getImageurl().endsWith("/default/files/")) {
            Toast.makeText(this, "Er is nog geen foto toegevoegd aan dit menu. Klik op het NoFoodWasted logo om een foto te maken.", Toast.LENGTH_LONG).show();
            return;
        }
        if (discountVisible == null || pickupStart == null || pickupEnd == null) {
            Toast.makeText(this, R.string.not_all_times_filled_warning, Toast.LENGTH_LONG).show();
            return;
        }
        // Backend date pattern, built with the device locale.
        SimpleDateFormat formatBackend = new SimpleDateFormat("MM/dd/yyyy - HH:mm", getResources().getConfiguration().locale);
        // Five minutes of slack before now. For example, a screen opened at 12:00 gets a default
        // start of 12:01; saving at 12:05 passes, but at 12:07 the limit is 12:02 and the save
        // stops.
        Calendar fiveMinutesAgo = Calendar.getInstance();
        fiveMinutesAgo.add(Calendar.MINUTE, -5);

        String productTitle = productinputProducttitle.getText().toString();
        SupermarketObject supermarket = ShopClient.Companion.getAppdata().getSuperMarket();

        //Validations

        if (discountVisible.after(pickupStart)) {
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
            Toast.makeText(this, R.string.starttime_before_now_warning, Toast.LENGTH_LONG).show();
            return;
        }

        // An empty field is caught before Integer.parseInt runs.
        if (productinputAmount.getText().toString().length() == 0 || Integer.parseInt(productinputAmount.getText().toString()) == 0) {
            Toast.makeText(this, R.string.warning_no_quantity, Toast.LENGTH_LONG).show();
            return;
        }

        String newPriceEuro = newPrice.replace(",", ".");
        String oldPriceEuro = productinputOldprice.getText().toString().replace(",", ".");

        // A new price equal to the old price passes; an old price that does not parse is refused.
        try {
            if (Double.parseDouble(newPriceEuro) > Double.parseDouble(oldPriceEuro)) {
                Toast.makeText(this, R.string.old_price_too_low_warning, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.enter_valid_price_warning, Toast.LENGTH_LONG).show();
            return;
        }

        // The spinner cannot be cancelled; every response path below either dismisses it or calls
        // discountSaved, which dismisses it.
        progress.show();

        // The arguments are positional and must match the %s order of the resource string. Dates
        // go out as "MM/dd/yyyy - HH:mm" in the device locale, commas in the prices and percentage
        // become dots, and newlines are stripped from the description.
        String json = String.format(getString(R.string.menu_discount_create_json),
                Utils.jsonEscape(productTitle),
                supermarket.getNid(),
                menuItem.getMenuItems(),
                menuItem.getImageurl(),
                formatBackend.format(new Date()),
                formatBackend.format(new Date()),
                formatBackend.format(discountVisible),
                formatBackend.format(pickupEnd),
                formatBackend.format(pickupStart),
                formatBackend.format(pickupEnd),
                oldPriceEuro,
                newPrice,
                productinputPercentage.getText().toString().replace(",", "."),
                productinputAmount.getText().toString(),
                productinputAmount.getText().toString(),
                Utils.jsonEscape(productinputDescription.getText().toString().replaceAll("\\n", "")));


        Log.d(TAG, "saveDiscount: Json created is " + json);
        // The request carries HTTP basic auth from the stored user credentials.
        AfgeprijsdApiManager.getInstance(this).getApi()
                .saveNodeNew("Basic " + Utils.getEncodedUserAndPass(), json)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // A non-2xx response ends the save with an error toast.
                        if (!response.isSuccessful()) {
                            progress.dismiss();
                            Toast.makeText(MenuCreateDiscountActivity.this, R.string.error_saving_discount, Toast.LENGTH_LONG).show();
                            return;
                        }
                        discountSaved();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        t.printStackTrace();
                        progress.dismiss();

                        // Retry on timeout; the save shows the spinner again once its checks pass.
                        if (t instanceof SocketTimeoutException) {
                            // The retry re-runs every check against the current time, so a start
                            // time that has meanwhile fallen more than five minutes behind stops
                            // the retry with a warning.
                            saveDiscount();
                            Toast.makeText(MenuCreateDiscountActivity.this, "Het laden duurt langer dan verwacht, een moment geduld.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MenuCreateDiscountActivity.this, R.string.error_saving_discount, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Leaves the screen without saving; an uploaded photo stays linked to the item.
     */
    @OnClick(R.id.addproduct_cancel)
    public void cancelDiscount() {
        finish();
    }
}
