/*
 * Lets a restaurant user edit an existing discount or menu item and send the changes to the
 * backend. onCreate reads either a discount id, looked up in the local Realm store, or a
 * serialized menu item from the intent. It then fills the form through one of two setupScreen
 * overloads, and the menu-item path hides the time and amount inputs and sets editingMenu. Each of
 * the three date fields chains a date dialog into a time dialog that writes both the text and a
 * Date field, and a tier tap or old-price focus loss runs recalculatePrice to refresh the
 * percentage. A new photo goes through the camera permission flow and an upload that stores the
 * new file name on discount_to_update, which saveDiscount reads with the form to build the JSON
 * update; on success discountSaved opens the restaurant main screen.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.RestaurantMenuModel;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.realm.Realm;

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
 * Holds the form state shared between callbacks: the three Date fields, newPrice and
 * discount_to_update are written by pickers, listeners and the upload callback, and saveDiscount
 * reads them together.
 */
public class MenuEditDiscountActivity extends SlidingFragmentActivity implements AsyncResponse {

    private static final String TAG = "MenuDiscountManageActiv";
    /**
     * Radio group holding the three price-tier buttons; its checked id decides newPrice.
     */
    @BindView(R.id.segmented_buttons_price)
    SegmentedGroup segmentedButtonsPrice;
    @BindView(R.id.productinput_producttitle)
    EditText productinputProducttitle;
    @BindView(R.id.productinput_eannumber)
    TextView productinputEannumber;
    @BindView(R.id.productinput_oldprice)
    EditText productinputOldprice;
    @BindView(R.id.imageButton_addProductImage) ImageView imageButtonAddProductImage;
    @BindView(R.id.productinput_amount)
    EditText productinputAmount;
    @BindView(R.id.productinput_description)
    EditText productinputDescription;
    @BindView(R.id.addproduct_ok)
    Button addproductOk;
    @BindView(R.id.addproduct_cancel) Button addproductCancel;
    @BindView(R.id.menu_time_imput_area)
    LinearLayout menuTimeImputArea;
    @BindView(R.id.menu_pickup_start_input)
    EditText menuPickupStartInput;
    @BindView(R.id.menu_pickup_end_input)
    EditText menuPickupEndInput;
    @BindView(R.id.menu_price_low)
    RadioButton menuPriceLow;
    @BindView(R.id.menu_price_medium)
    RadioButton menuPriceMedium;
    @BindView(R.id.menu_price_high)
    RadioButton menuPriceHigh;
    @BindView(R.id.screen_header_title)
    TextView screen_title;
    /**
     * Built in setupScreen with a comma decimal and a dot grouping separator, so 1234.5 shows as
     * 1.234,50 on the tier buttons.
     */
    private DecimalFormat mDecimalFormat;
    private SimpleDateFormat dMYformatter;
    /**
     * Display format for the date fields; the pattern set differs between the two setupScreen
     * overloads.
     */
    private SimpleDateFormat hhmmFormatter;
    /**
     * Selected new price as a dot-decimal string; recalculatePrice and saveDiscount parse it and
     * it is sent unchanged in the JSON. It keeps "3.00" when no tier is chosen or the stored price
     * matches none.
     */
    private String newPrice = "3.00";
    private static final String LOGTAG = "MenuCreateDiscountActiv";
    /**
     * True only when the intent carried a menu_item; it hides the time inputs, skips the time and
     * quantity checks and switches the JSON branch in saveDiscount.
     */
    private boolean editingMenu = false;
    @BindView(R.id.discount_visible_from_area) LinearLayout discountVisibleArea;
    @BindView(R.id.discount_visible_from_header) TextView discountVisibleHeader;
    @BindView(R.id.discount_start_visibility_date_edit) EditText discountVisibilityStartET;
    /**
     * Tier prices for the current venue; indexes 0, 1 and 2 map to the low, medium and high
     * buttons.
     */
    private double[] pricesToUse;
    /**
     * These three Dates stay null until setupScreen parses them or a time dialog sets them;
     * saveDiscount refuses a non-menu save while any of them is null.
     */
    private Date discountVisible = null;
    private Date pickupStart = null;
    private Date pickupEnd = null;
    /**
     * Parses backend date strings of the form yyyy-MM-dd HH:mm:ss.
     */
    private SimpleDateFormat endDateParser;
    /**
     * Supplies the node id for the update call and the image url placed in the JSON; a successful
     * upload replaces the image url with the new file name.
     */
    private DiscountObject discount_to_update;
    /**
     * Non-cancelable spinner shown from just before the update call until its response is handled.
     */
    private ProgressDialog progress;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_menu_create_discount);
        ButterKnife.bind(this);

        Utils.setUpSlidingMenu(this);

        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("Aanbieding wordt opgeslagen...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Must run before either setupScreen, which reads indexes 0 to 2 to label the buttons and
        // to match the stored price.
        pricesToUse = Utils.getPricesForVenue(ShopClient.Companion.getAppdata().getSuperMarket());

        if (getIntent().getExtras() != null) {

            // Existing discount: loaded from local Realm by nid, which is stored as text, so the
            // int id is turned into a string before matching.
            if (getIntent().getExtras().containsKey("discount_id")) {

                screen_title.setText("AFPRIJZING BEWERKEN");
                int discount_id = getIntent().getExtras().getInt("discount_id");

                RealmDiscount realmDiscount = Realm.getDefaultInstance().where(RealmDiscount.class)
                        .equalTo("nid", discount_id + "").findFirst();

                // The converted DiscountObject is kept so its nid and image url can be used by the
                // save.
                discount_to_update = realmDiscount.toDiscountObject(this);
                setupScreen(discount_to_update);
            }

            // Checked after the discount branch, so if both extras are present this one overwrites
            // the title, discount_to_update and editingMenu.
            if (getIntent().getExtras().containsKey("menu_item")) {

                screen_title.setText("AANBOD BEWERKEN");

                RestaurantMenuModel menuItem = (RestaurantMenuModel) getIntent().getExtras().getSerializable("menu_item");
                Log.d(TAG, "onCreate: MenuItem is " + menuItem.toString());
                // Only nid and image url are copied here; the rest of the menu item goes into the
                // form fields, and saveDiscount reads the form.
                discount_to_update = new DiscountObject();
                discount_to_update.setNid(Integer.parseInt(menuItem.getNid()));
                discount_to_update.setImageurl(menuItem.getImageurl());
                editingMenu = true;
                setupScreen(menuItem);
            }
        }
    }

    /**
     * Wraps the base context with Calligraphy so its font handling applies to this activity's
     * views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Fills the form from a stored discount, parses its dates into the Date fields and wires the
     * price, focus and picker listeners.
     */
    @SuppressLint ({"DefaultLocale", "SimpleDateFormat"})
    private void setupScreen(DiscountObject discount) {

        // Separators are set explicitly so the tier labels use a comma decimal whatever the device
        // locale is.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        otherSymbols.setGroupingSeparator('.');

        mDecimalFormat = new DecimalFormat("#,##0.00", otherSymbols);
        ((RadioButton)findViewById(R.id.menu_price_low)).setText("€ " + mDecimalFormat.format(pricesToUse[0]));
        ((RadioButton)findViewById(R.id.menu_price_medium)).setText("€ " + mDecimalFormat.format(pricesToUse[1]));
        ((RadioButton)findViewById(R.id.menu_price_high)).setText("€ " + mDecimalFormat.format(pricesToUse[2]));

        dMYformatter = new SimpleDateFormat("dd/MM/yyyy");
        // Same pattern the pickers use, so text set here can be parsed back by handleDatePicker
        // and handleTimePicker.
        hhmmFormatter = new SimpleDateFormat("HH:mm dd-MM-yyyy");
        endDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        productinputProducttitle.setText(discount.getTitle());

        productinputOldprice.setText( discount.getSimpleOldPrice());

        Glide.with(imageButtonAddProductImage).load(discount.getImageurl())
                .apply(new RequestOptions().error(
                R.drawable.nfdwstd_logo_round)
                        .placeholder(R.drawable.nfdwstd_logo_round)).into(imageButtonAddProductImage);

        productinputAmount.setText(String.format("%d", discount.getQuantityCurrent()));

        // All parses share one try: if one string fails, every line after it is skipped, so an
        // unparsable start date leaves all three Date fields null and all three texts unset.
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

        // Picks the tier whose price equals the stored new price; commas are turned into dots
        // first, so "2,50" matches a tier of 2.5. The match is exact double equality, and with no
        // match no button is checked and newPrice stays at its default.
        if (discount.getNewPrice(false) != null && discount.getNewPrice(false).length() > 0) {
            if (Double.parseDouble(discount.getNewPrice(false).replaceAll(",", ".")) == pricesToUse[0]) {
                segmentedButtonsPrice.check(R.id.menu_price_low);
                newPrice = discount.getNewPrice(false).replaceAll(",", ".");
                // check runs before the change listener is attached further down, so
                // recalculatePrice is called directly here to show the percentage.
                recalculatePrice();
            } else if (Double.parseDouble(discount.getNewPrice(false).replaceAll(",", ".")) == pricesToUse[1]) {
                segmentedButtonsPrice.check(R.id.menu_price_medium);
                newPrice = discount.getNewPrice(false).replaceAll(",", ".");
                recalculatePrice();
            } else if (Double.parseDouble(discount.getNewPrice(false).replaceAll(",", ".")) == pricesToUse[2]) {
                segmentedButtonsPrice.check(R.id.menu_price_high);
                newPrice = discount.getNewPrice(false).replaceAll(",", ".");
                recalculatePrice();
            }
        }

        // Losing focus reformats the old price and refreshes the percentage, so typing 7,5 and
        // leaving the field shows 7,50.
        productinputOldprice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    recalculatePrice();
                }
            }
        });

        // A tier tap replaces newPrice with the tier value as Double text, so 2.5 becomes "2.5",
        // not "2.50"; an id outside the three cases keeps the previous newPrice.
        segmentedButtonsPrice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                Log.d(TAG, "onCheckedChanged: Checked id is " + id);
                switch (id) {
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

        if (discount.getDiscount_description() != null) {
            productinputDescription.setText(discount.getDiscount_description());
        }

        // Picker ids: 1 is visibility start, 2 pickup start, 3 pickup end; each opens a date
        // dialog that then opens the matching time dialog.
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
     * Opens a date dialog for one of the three fields; on pick, the date is written into the field
     * with the current clock time, then handleTimePicker with the same id asks for hour and
     * minute.
     */
    private void handleDatePicker(int pickerId) {

        Calendar cc = Calendar.getInstance(TimeZone.getDefault());

        // Same display pattern as the fields, so the text written by the listeners below is parsed
        // back by handleTimePicker.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd-MM-yyyy");

        switch (pickerId) {
            case 1:

                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        Log.d(TAG, "onDateSet() called with: view = [" + view + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");

                        Calendar mycal = Calendar.getInstance(TimeZone.getDefault());
                        // set with three values changes only year, month and day; hour and minute
                        // stay at the current time until the time dialog replaces them.
                        mycal.set(selectedYear, selectedMonth, selectedDay);

                        discountVisibilityStartET.setText(dateFormat.format(mycal.getTime()));
                        handleTimePicker(pickerId);
                    }
                };

                DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                        dateListener,
                        cc.get(Calendar.YEAR),
                        cc.get(Calendar.MONTH),
                        cc.get(Calendar.DAY_OF_MONTH));

                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                // Visibility start may range from just before now to seven days ahead:
                // 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int. The 10-second
                // margin keeps today selectable.
                datePickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis() - 10000);
                datePickerDialog.getDatePicker().setMaxDate(cal.getTimeInMillis() + (1000 * 60 * 60 *24 * 7));
                datePickerDialog.show();
                break;
            case 2:
                DatePickerDialog.OnDateSetListener startTimeListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        Log.d(TAG, "onDateSet() called with: view = [" + view + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");

                        Calendar mycal = Calendar.getInstance(TimeZone.getDefault());
                        mycal.set(selectedYear, selectedMonth, selectedDay);

                        menuPickupStartInput.setText(dateFormat.format(mycal.getTime()));
                        handleTimePicker(pickerId);
                    }
                };

                try {
                    // The pickup start dialog opens at the visibility start date and allows up to
                    // seven days after it; if the visibility text does not parse, as when it is
                    // empty, no dialog appears.
                    Date date = dateFormat.parse(discountVisibilityStartET.getText().toString());
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    calendar.setTime(date);

                    DatePickerDialog datePickerDialog2 = new DatePickerDialog(this,
                            startTimeListener,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));

                    datePickerDialog2.getDatePicker().setMinDate(calendar.getTimeInMillis() - 10000);
                    datePickerDialog2.getDatePicker().setMaxDate(calendar.getTimeInMillis() + (1000 * 60 * 60 *24 * 7));
                    datePickerDialog2.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                DatePickerDialog.OnDateSetListener endTimeListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        Log.d(TAG, "onDateSet() called with: view = [" + view + "], selectedYear = [" + selectedYear + "], selectedMonth = [" + selectedMonth + "], selectedDay = [" + selectedDay + "]");
                        Calendar mycal = Calendar.getInstance(TimeZone.getDefault());
                        mycal.set(selectedYear, selectedMonth, selectedDay);

                        menuPickupEndInput.setText(dateFormat.format(mycal.getTime()));
                        handleTimePicker(pickerId);
                    }
                };

                try {
                    // The pickup end dialog is anchored on the pickup start text and limited to
                    // one day after it, 86,400,000 ms.
                    Date date = dateFormat.parse(menuPickupStartInput.getText().toString());
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    calendar.setTime(date);
                    DatePickerDialog datePickerDialog3 = new DatePickerDialog(this,
                            endTimeListener,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));

                    datePickerDialog3.getDatePicker().setMinDate(calendar.getTimeInMillis() - 10000);
                    datePickerDialog3.getDatePicker().setMaxDate(calendar.getTimeInMillis() + (1000 * 60 * 60 *24));
                    datePickerDialog3.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Second step of a pick: parses the date already written into the field, replaces hour and
     * minute, then stores the result in both the text and the matching Date field.
     */
    private void handleTimePicker(int pickerId) {
        Calendar cc = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd-MM-yyyy");

        switch (pickerId) {
            case 1:
                TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Log.d(TAG, "onTimeSet() called with: timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");

                        SimpleDateFormat dateFormat1 = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                        try {
                            // Reads back the text handleDatePicker just wrote, so the chosen date
                            // is kept and only the time changes; the format has no seconds, so the
                            // stored Date has zero seconds.
                            Date date = dateFormat1.parse(discountVisibilityStartET.getText().toString());
                            Calendar mycal = Calendar.getInstance(TimeZone.getDefault());
                            mycal.setTime(date);
                            mycal.set(Calendar.HOUR_OF_DAY, hour);
                            mycal.set(Calendar.MINUTE, minute);
                            discountVisible = mycal.getTime();
                            discountVisibilityStartET.setText(dateFormat.format(mycal.getTime()));
                            // If the pickup start text cannot be parsed, the exception comes after
                            // discountVisible and its text are already set, so only the
                            // push-forward is skipped.
                            if (mycal.getTime().after(dateFormat1.parse(menuPickupStartInput.getText().toString()))) {
                                // Pushes the pickup start forward so it is never earlier than
                                // the visibility start. The next pickup picker then opens from
                                // this value.
                                menuPickupStartInput.setText(dateFormat.format(mycal.getTime()));
                                pickupStart = mycal.getTime();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Opens at the current hour and minute in 24-hour mode.
                TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                        timePickerListener,
                        cc.get(Calendar.HOUR_OF_DAY),
                        cc.get(Calendar.MINUTE), true);
                timePickerDialog.show();

                break;

            case 2:
                TimePickerDialog.OnTimeSetListener startPickupTimePickerListener = new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Log.d(TAG, "onTimeSet() called with: timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");

                        SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                        try {
                            // Same read-modify-write on the pickup start text; nothing here
                            // compares it with pickup end, which saveDiscount checks instead.
                            Date date = dateFormat2.parse(menuPickupStartInput.getText().toString());
                            Calendar mycal = Calendar.getInstance(TimeZone.getDefault());
                            mycal.setTime(date);
                            mycal.set(Calendar.HOUR_OF_DAY, hour);
                            mycal.set(Calendar.MINUTE, minute);
                            pickupStart = mycal.getTime();
                            menuPickupStartInput.setText(dateFormat2.format(mycal.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                };
                try {
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    // The dialog opens at the visibility start time, so picking the start hour
                    // begins from that value.
                    calendar.setTime(dateFormat.parse(discountVisibilityStartET.getText().toString()));
                    TimePickerDialog timePickerDialog2 = new TimePickerDialog(this,
                            startPickupTimePickerListener,
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE), true);
                    timePickerDialog2.show();

                    break;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;

            case 3:
                TimePickerDialog.OnTimeSetListener endPickupTimePickerListener = new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Log.d(TAG, "onTimeSet() called with: timePicker = [" + timePicker + "], hour = [" + hour + "], minute = [" + minute + "]");

                        SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                        try {
                            Date date = dateFormat2.parse(menuPickupEndInput.getText().toString());
                            Calendar mycal = Calendar.getInstance(TimeZone.getDefault());
                            mycal.setTime(date);
                            mycal.set(Calendar.HOUR_OF_DAY, hour);
                            mycal.set(Calendar.MINUTE, minute);
                            pickupEnd = mycal.getTime();
                            menuPickupEndInput.setText(dateFormat2.format(mycal.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                };

                try {
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    // The end dialog opens at the pickup start time.
                    calendar.setTime(dateFormat.parse(menuPickupStartInput.getText().toString()));
                    TimePickerDialog timePickerDialog3 = new TimePickerDialog(this,
                            endPickupTimePickerListener,
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE), true);
                    timePickerDialog3.show();

                    break;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Fills the form from a menu item; the time inputs, visibility area and amount are hidden
     * because menu saves send fixed far-future dates and a zero quantity.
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
        ((RadioButton)findViewById(R.id.menu_price_low)).setText("€ " + mDecimalFormat.format(pricesToUse[0]));
        ((RadioButton)findViewById(R.id.menu_price_medium)).setText("€ " + mDecimalFormat.format(pricesToUse[1]));
        ((RadioButton)findViewById(R.id.menu_price_high)).setText("€ " + mDecimalFormat.format(pricesToUse[2]));
        dMYformatter = new SimpleDateFormat("dd/MM/yyyy");
        // Time-only pattern here, unlike the date-and-time pattern of the discount overload.
        hhmmFormatter = new SimpleDateFormat("HH:mm");
        endDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        productinputProducttitle.setText(menuModel.getNodeTitle());

        productinputOldprice.setText(menuModel.getOldPrice());

        Glide.with(imageButtonAddProductImage).load(menuModel.getImageurl())
                .apply(new RequestOptions().error(
                        R.drawable.nfdwstd_logo_round)
                        .placeholder(R.drawable.nfdwstd_logo_round)).into(imageButtonAddProductImage);

        productinputDescription.setText("" + menuModel.getDiscountDescription());

        productinputAmount.setText("" + menuModel.getQuantityCurrent());

        productinputAmount.setVisibility(View.GONE);

        // Same tier match as the discount overload, but the price is parsed as it stands, without
        // turning commas into dots.
        if (menuModel.getNewPrice() != null && menuModel.getNewPrice().length() > 0) {
            if (Double.parseDouble(menuModel.getNewPrice()) == pricesToUse[0]) {
                segmentedButtonsPrice.check(R.id.menu_price_low);
                newPrice = menuModel.getNewPrice();
                recalculatePrice();
            } else if (Double.parseDouble(menuModel.getNewPrice()) == pricesToUse[1]) {
                segmentedButtonsPrice.check(R.id.menu_price_medium);
                newPrice = menuModel.getNewPrice();
                recalculatePrice();
            } else if (Double.parseDouble(menuModel.getNewPrice()) == pricesToUse[2]) {
                segmentedButtonsPrice.check(R.id.menu_price_high);
                newPrice = menuModel.getNewPrice();
                recalculatePrice();
            }
        }

        // Attached after the initial check, as in the other overload, so the initial selection
        // does not replace newPrice with the Double text form of the tier.
        segmentedButtonsPrice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                Log.d(TAG, "onCheckedChanged: Checked id is " + id);
                switch (id) {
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

        productinputOldprice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    recalculatePrice();
                }
            }
        });
    }

    /**
     * Launches CameraPreviewActivity with request code 12345, which onActivityResult checks;
     * without camera permission it goes through requestCameraPermission instead.
     */
    @OnClick(R.id.imageButton_addProductImage)
    public void openPictureScreen() {

        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (rc == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(this, CameraPreviewActivity.class);
            intent.putExtra("image_delegate",1);
            startActivityForResult(intent, 12345);
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult; any other code is passed on to super.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is needed the system request is made at once; otherwise an indefinite
        // Snackbar explains and its OK action makes the request.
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

        Snackbar.make(getWindow().getDecorView(), "De applicatie heeft toegang nodig tot de camera om foto's te kunnen maken.", Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // On grant, openPictureScreen runs again; its permission check now passes and the camera
        // screen opens.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            openPictureScreen();
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // The dialog's OK calls openPictureScreen, which finds no permission and goes back through
        // requestCameraPermission.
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
        // Only a successful result for 12345 is handled; the bitmap is shown at once and uploaded,
        // and only a successful upload changes the image url that the save sends.
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            Log.d(LOGTAG, "onActivityResult: Finished taking picture");
            if (data != null) {
                Bitmap bitMap = data.getParcelableExtra("image");
                imageButtonAddProductImage.setImageBitmap(bitMap);
                uploadImage(bitMap);
            }
        }
    }

    private void uploadImage(Bitmap bitMap) {
       // Passes false for the second flag.
       uploadImage(bitMap, false);
    }

    private void uploadImage(Bitmap bitMap, boolean stringsOnly) {
        Log.i("Uploading", "Uploading image");

        // The current time in milliseconds names the file, so 1234 would give 1234.jpg; the same
        // name goes in the request and is stored on success.
        final String filename = String.valueOf(System.currentTimeMillis());

        if (bitMap != null) {
            String base64 = Utils.encodeTobase64(bitMap);
            // JSON body carrying the file name and the base64 image data, sent through
            // saveFileNew.
            String json_full = String.format("{\"filename\": \"%s.jpg\",\"file\":\"%s\"}", filename, base64);

            Call<String> call = AfgeprijsdApiManager.getInstance(this).getApi().saveFileNew(json_full);

            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (!response.isSuccessful()) {
                        Toast.makeText(MenuEditDiscountActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Set only on a successful response; saveDiscount reads it when building the
                    // JSON, so a save sent before this callback runs carries the previous image
                    // url.
                    discount_to_update.setImageurl(filename + ".jpg");
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    ((ShopClient)getApplication()).setLatestProductImage(null);
                    Toast.makeText(MenuEditDiscountActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // A null bitmap sends nothing and only shows the error toast.
            Toast.makeText(this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Percentage off = 100 - new*100/old. With newPrice 3.0 and old text 7,50 read as 7.5, 300/7.5
     * = 40, so 60,00 is shown and the old price is rewritten as 7,50; Locale.GERMAN gives the
     * comma decimal. A parse error, such as an empty old price, leaves both fields unchanged.
     */
    private void recalculatePrice() {
        try {
            double pricenew = Double.parseDouble(newPrice);
            double priceold = Double.parseDouble(productinputOldprice.getText()
                    .toString().replace(",", "."));

            double percentage = 100 - ((pricenew * 100) / priceold);
            productinputPercentage.setText(String.format(Locale.GERMAN, "%.2f", percentage));
            productinputOldprice.setText(String.format(Locale.GERMAN, "%.2f", priceold));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the value computed by recalculatePrice; saveDiscount sends its text with the comma
     * turned into a dot.
     */
    @BindView (R.id.productinput_percentage) EditText productinputPercentage;

    /**
     * Validates the form, builds the JSON update and sends it for discount_to_update's nid; menu
     * items skip the time and quantity checks.
     */
    @OnClick(R.id.addproduct_ok)
    public void saveDiscount() {

        if (editingMenu || (discountVisible != null && pickupStart != null && pickupEnd != null)) {

            // Backend date format, month before day, using the device locale.
            SimpleDateFormat formatBackend = new SimpleDateFormat("MM/dd/yyyy - HH:mm", getResources().getConfiguration().locale);

            String productTitleString = productinputProducttitle.getText().toString();
            String jsonstring = "";

            if (!editingMenu) {
                // Checks run in order: visibility must not be after pickup start, pickup start
                // must not be after pickup end, and the two pickup times must differ; the first
                // failure shows its message and stops the save.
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

                // An empty or zero quantity is rejected.
                if (productinputAmount.getText().toString().length() == 0 || Integer.parseInt(productinputAmount.getText().toString()) == 0) {
                    Toast.makeText(this, R.string.warning_no_quantity, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Both prices are normalised to dot decimals before comparing, so "7,50" becomes
            // "7.50".
            String newpriceString = newPrice.replace(",", ".");
            String oldpriceString = productinputOldprice.getText().toString().replace(",", ".");

            // A new price equal to the old price is allowed. Only a higher one is rejected, and so
            // is an old price that does not parse.
            try {
                if (Double.parseDouble(newpriceString) > Double.parseDouble(oldpriceString)) {
                    Toast.makeText(this, R.string.old_price_too_low_warning, Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.enter_valid_price_warning, Toast.LENGTH_SHORT).show();
                return;
            }

            // Shown only after every check passes; each response and failure path below dismisses
            // it.
            progress.show();

            if (!editingMenu) {
                // Twelve values fill the menu_discount_edit_json resource in order: the current
                // time is the first date, and pickupEnd appears twice.
                jsonstring = String.format(getString(R.string.menu_discount_edit_json),
                        Utils.jsonEscape(productTitleString), discount_to_update.getImageurl(), formatBackend.format(new Date()), formatBackend.format(discountVisible), formatBackend.format(pickupEnd),
                        formatBackend.format(pickupStart), formatBackend.format(pickupEnd), productinputOldprice.getText().toString().replace(",", "."), newPrice, productinputPercentage.getText().toString().replace(",", "."), productinputAmount.getText().toString(), Utils.jsonEscape(productinputDescription.getText().toString()));
            } else {
                // Menu items have no times, so a date 100 years ahead fills all four date slots
                // and the quantity is sent as 0.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, 100);
                jsonstring = String.format(getString(R.string.menu_discount_edit_json),
                        Utils.jsonEscape(productTitleString), discount_to_update.getImageurl(), formatBackend.format(new Date()), formatBackend.format(calendar.getTime()), formatBackend.format(calendar.getTime()),
                        formatBackend.format(calendar.getTime()), formatBackend.format(calendar.getTime()), productinputOldprice.getText().toString().replace(",", "."), newPrice, productinputPercentage.getText().toString().replace(",", "."), "0", Utils.jsonEscape(productinputDescription.getText().toString()));
            }

            Log.d(TAG, "saveDiscount: Json created is " + jsonstring);
            Log.d(TAG, "saveDiscount: Nid is " + discount_to_update.getNid());

            // Sends a Basic auth header from Utils, the node id as text and the JSON body.
            AfgeprijsdApiManager.getInstance(MenuEditDiscountActivity.this).getApi().updateNodeNew("Basic " + Utils.getEncodedUserAndPass(), discount_to_update.getNid() + "", jsonstring).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Log.d(TAG, "Save discount edit : response body is " + response.body());
                    if (!response.isSuccessful()) {
                        progress.dismiss();
                        Toast.makeText(MenuEditDiscountActivity.this, R.string.error_saving_discount, Toast.LENGTH_LONG).show();
                        return;
                    }

                    discountSaved();
                }

                @Override
                public void onFailure(Call<String> call, Throwable throwable) {
                    throwable.printStackTrace();
                    progress.dismiss();
                    // A timeout runs saveDiscount again, which repeats the checks, shows the
                    // spinner and resends; no count is kept, so each timeout starts another
                    // attempt.
                    if (throwable instanceof SocketTimeoutException) {
                        saveDiscount();
                        Toast.makeText(MenuEditDiscountActivity.this, "Het laden duurt langer dan verwacht, een moment geduld.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MenuEditDiscountActivity.this, R.string.error_saving_discount, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(this, R.string.not_all_times_filled_warning, Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.addproduct_cancel)
    public void cancelDiscount() {
        // Closes the form without sending anything.
        finish();
    }

    /**
     * Hides the spinner, confirms discount saves with the pickup start text, and opens
     * RestaurantMainScreen with CLEAR_TOP so activities above an existing instance are removed;
     * this method does not call finish itself.
     */
    private void discountSaved() {
        progress.dismiss();

        if (!editingMenu) {
            Toast.makeText(this, "Je aanbieding is opgeslagen. Klanten kunnen hun bestelling vanaf " +
                    menuPickupStartInput.getText().toString() + " ophalen.", Toast.LENGTH_LONG).show();
        }

        Intent intent = new Intent(MenuEditDiscountActivity.this, RestaurantMainScreen.class);
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Required by AsyncResponse; nothing in this class calls it and its body does nothing.
     */
    @Override
    public void processFinish(String output, int status) {
    }
}
