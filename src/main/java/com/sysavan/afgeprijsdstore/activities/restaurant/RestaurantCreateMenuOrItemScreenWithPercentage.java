/*
 * Android screen where a restaurant user creates a discounted menu with a photo and prices, or
 * creates or edits an ingredient, and posts it to the platform API. Two buttons act as tabs that
 * switch between a menu panel and an ingredient panel, and handle_state records which one the save
 * button acts on. Text watchers on the old price and percentage fields keep the new price
 * computed. A photo from the camera screen is uploaded at once, and saving a menu needs that
 * upload to have succeeded, retrying it if not. Each save shows a spinner that the network
 * callbacks close, then offers to add another item or finishes.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.CameraPreviewActivity;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.MenuIngredient;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class RestaurantCreateMenuOrItemScreenWithPercentage extends SlidingFragmentActivity{


    /**
     * The menu and ingredient panels are shown one at a time; the create_menu and
     * create_ingredient buttons serve as tabs, and their pressed state marks the active panel.
     */
    @BindView(R.id.create_menu_ingredient_options)
    LinearLayout createMenuIngredientOptions;
    @BindView(R.id.create_menu_menu_options)
    LinearLayout createMenuMenuOptions;
    @BindView(R.id.create_menu)
    AppCompatButton createMenu;
    @BindView(R.id.create_ingredient)
    AppCompatButton createIngredient;
    @BindView(R.id.create_menu_ingredient_cancel)
    AppCompatButton createMenuIngredientCancel;
    @BindView(R.id.create_menu_ingredient_save)
    AppCompatButton createMenuIngredientSave;


    /**
     * TAG and LOGTAG hold the same value; both only label log output.
     */
    private static final String TAG = "RestaurantCreateMenuOrI";
    private static final String LOGTAG = "RestaurantCreateMenuOrI";

    //// Menu options    ////////////////////
    private static final int HANDLE_MENU = 0;
    private static final int HANDLE_INGREDIENT = 1;
    /**
     * Decides which panel is visible and which save path saveMenuOrIngredient takes; it starts on
     * the menu panel and changes only through clickMenu and clickIngredient.
     */
    private int handle_state = HANDLE_MENU;

    /**
     * Only the old price and the percentage are meant to be typed; recalculatePrices writes the
     * new price from them.
     */
    @BindView(R.id.menu_input_title)
    EditText menuInputTitle;
    @BindView(R.id.menu_input_description)
    EditText menuInputDescription;
    @BindView(R.id.productinput_oldprice)
    EditText productinputOldprice;
    @BindView(R.id.productinput_newprice)
    EditText productinputNewPrice;
    @BindView(R.id.productinput_percentage)
    EditText productinputPercentage;


    ////    Ingredient Options  //////////////////
    @BindView(R.id.ingredient_input_title)
    EditText ingredientInputTitle;


    //////////// Image selection items ///////////////////////////

    @BindView(R.id.menu_new_image)
    ImageView menuInputImage;
    /**
     * Holds just the generated file name of the last upload that succeeded, and stays null until
     * one does, which blocks a menu save.
     */
    private String uploadedImageUrl;

    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * True after an upload succeeds, set false again when a later upload fails, so a photo that is
     * shown but not stored makes the save retry the upload.
     */
    private boolean imageSaved = false;

    /**
     * The ingredient passed in under the "menu_item" extra; its nid is the target of the update
     * when editingIngredient is true.
     */
    private MenuIngredient ingredient;

    private String newPrice = "";
    private TextWatcher priceChangeWatcher;
    private TextWatcher percentageChangeWatcher;
    private ProgressDialog progressDialog;

    /**
     * Chooses between creating a new ingredient and updating the one in the ingredient field when
     * the ingredient panel is saved.
     */
    private boolean editingIngredient = false;


    /**
     * ButterKnife.bind must run before any bound view is touched, so it comes before the extras
     * check that switches panels and fills fields.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_create_menu_or_ingredient_with_percentage);
        Utils.setUpSlidingMenu(this);
        ButterKnife.bind(this);

        // An incoming "menu_item" puts the screen into edit mode: it jumps to the ingredient panel
        // and prefills the title.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("menu_item")) {
            ingredient = (MenuIngredient) getIntent().getExtras().getSerializable("menu_item");
            clickIngredient();
            setupIngredient(ingredient);
            editingIngredient = true;
            // A disabled view does not get its touch listener called, so the menu tab cannot be
            // chosen while editing an ingredient.
            createMenu.setEnabled(false);
        } else {
            createMenu.setPressed(true);
        }
        // Old price edits pass 0 and percentage edits pass 1; the only difference in
        // recalculatePrices is where the cursor ends up.
        priceChangeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                recalculatePrices(0);
            }
        };
        percentageChangeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                recalculatePrices(1);
            }
        };
        // The watchers are attached before the default percentage is set, so setting "50" already
        // runs recalculatePrices(1) through the watcher; with an empty old price that call leaves
        // the fields as they are.
        productinputPercentage.addTextChangedListener(percentageChangeWatcher);
        productinputOldprice.addTextChangedListener(priceChangeWatcher);
        productinputPercentage.setText("50");
        recalculatePrices(1);
    }

    @Override protected void onResume() {
        super.onResume();
        Log.e(LOGTAG, "onResume: Resume called" );
    }

    /**
     * Pressed state is the tab highlight, and it can be lost while the window is out of focus, for
     * example behind a dialog or the camera screen, so it is set again from handle_state whenever
     * focus returns.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {

            switch (handle_state) {
                case HANDLE_MENU:
                    createMenu.setPressed(true);
                    createIngredient.setPressed(false);
                    break;
                case HANDLE_INGREDIENT:
                    createMenu.setPressed(false);
                    createIngredient.setPressed(true);
                    break;
            }
        }
    }

    /**
     * Computes new price = old price minus old price / 100 * percentage, rounded to 2 decimals
     * with HALF_EVEN, and shows it with a comma. Example: old "12,99" and percentage "25" give
     * 12.99 - 3.2475 = 9.7425, shown as "9,74"; old "20" with "50" gives "10,00".
     */
    private void recalculatePrices(int changedField) {

        // The method writes the old price field itself, so both watchers come off first; otherwise
        // setText would call back into this method again and again.
        productinputOldprice.removeTextChangedListener(priceChangeWatcher);
        productinputPercentage.removeTextChangedListener(percentageChangeWatcher);
        String oldprice = productinputOldprice.getText().toString().trim().replace(",", ".");
        String percentage_string = productinputPercentage.getText().toString().replace(",", ".");

        // Commas are already turned into dots here, so both comma and dot input are accepted; an
        // empty old price, a plain zero, "0." or a value starting with a separator leaves the new
        // price as it is.
        if (oldprice.length() > 0 && !oldprice.equalsIgnoreCase("0") && !oldprice.equalsIgnoreCase("0,") && !oldprice.equalsIgnoreCase("0.") && !oldprice.startsWith(",") && !oldprice.startsWith(".")) {
            if (percentage_string.length() > 0) {
                // A US-locale format reads the dot as the decimal separator, matching the dot the
                // input was just converted to.
                DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
                try {
                    double old_price = df.parse(oldprice).doubleValue();
                    double percentage = df.parse(percentage_string).doubleValue();
                    // The old price is parsed the same way before this line, and a ParseException
                    // skips both field updates and only prints the trace.
                    BigDecimal newPrice = new BigDecimal(old_price - ((old_price / 100) * percentage)).setScale(2, RoundingMode.HALF_EVEN);
                    productinputNewPrice.setText(newPrice.toString().replace(".", ","));
                    // The old price is written back with a comma, so a typed dot is shown as a
                    // comma.
                    productinputOldprice.setText(oldprice.replace(".", ","));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // setText on the old price moves its cursor away from the end, so while the user types
        // there it is put back at the end to keep typing in place.
        if(changedField == 0) {
                productinputOldprice.setSelection(productinputOldprice.getText().length());
        }
        // The watchers go back on in every case, including the early exits of the checks above, so
        // later edits are tracked again.
        productinputOldprice.addTextChangedListener(priceChangeWatcher);
        productinputPercentage.addTextChangedListener(percentageChangeWatcher);

    }

    /**
     * Returning true consumes the touch, so the button's own press handling does not undo the
     * pressed state set here; it runs for each touch event, and repeated calls give the same
     * result.
     */
    @OnTouch(R.id.create_ingredient)
    public boolean clickIngredient() {
        createMenu.setPressed(false);
        createIngredient.setPressed(true);
        handle_state = HANDLE_INGREDIENT;
        showIngredientOptions();
        return true;
    }

    /**
     * Same as clickIngredient for the menu panel; clearOptions also calls it to reset the screen
     * to the menu panel.
     */
    @OnTouch(R.id.create_menu)
    public boolean clickMenu() {
            createMenu.setPressed(true);
            createIngredient.setPressed(false);
            handle_state = HANDLE_MENU;
            showMenuOptions();
        return true;
    }

    private void showMenuOptions() {
        createMenuMenuOptions.setVisibility(View.VISIBLE);
        createMenuIngredientOptions.setVisibility(View.GONE);
    }

    /**
     * Only the title is copied from the ingredient; saveNewIngredient builds the rest of the
     * object fresh.
     */
    public void setupIngredient(MenuIngredient ingredient) {
        ingredientInputTitle.setText(ingredient.getNodeTitle());
    }

    private void showIngredientOptions() {
        createMenuMenuOptions.setVisibility(View.GONE);
        createMenuIngredientOptions.setVisibility(View.VISIBLE);
    }

    /**
     * With camera permission the camera screen opens under request code 12345, which
     * onActivityResult checks for; without it the permission flow runs and opens this screen again
     * once permission is granted.
     */
    @OnClick(R.id.menu_new_image_container)
    public void openPictureScreen() {

        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            Intent take_photo_intent = new Intent(RestaurantCreateMenuOrItemScreenWithPercentage.this, CameraPreviewActivity.class);
            take_photo_intent.putExtra("image_delegate", 1);
            startActivityForResult(take_photo_intent, 12345);
        } else {
            requestCameraPermission();
        }
    }

    /**
     * When the system says no explanation is needed, permission is asked for straight away;
     * otherwise the request waits for the user to tap OK on a snackbar.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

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

        // LENGTH_INDEFINITE keeps the snackbar up until its action is tapped, so the request is
        // not lost when a timer runs out.
        Snackbar.make(getWindow().getDecorView(), "De applicatie heeft toegang nodig tot de camera om foto's te kunnen maken.",
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }


    /**
     * A grant opens the camera screen; a denial shows a dialog whose OK button calls
     * openPictureScreen, which checks the permission again and asks once more if it is still
     * missing.
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RC_HANDLE_CAMERA_PERM: {
                // An empty results array means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Camera permission granted - initialize the camera source");
                    openPictureScreen();
                } else {
                    Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                            " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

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
                break;
            }
            // Results for other request codes are passed to the superclass unchanged.
            default: {
                Log.d(TAG, "Got unexpected permission result: " + requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }



    /**
     * Only a successful return from the camera screen is handled; the bitmap is shown and uploaded
     * at once, without saving the menu afterwards.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12345 && resultCode == RESULT_OK) {
            Log.d(TAG, "onActivityResult: Finished taking picture");
            if (data != null) {
                Bitmap imageBitmap = data.getParcelableExtra("image");
                menuInputImage.setImageBitmap(imageBitmap);
                // Lets a retried upload read the photo back from the view.
                menuInputImage.setDrawingCacheEnabled(true);
                uploadImage(imageBitmap);
            }
        }

    }


    /**
     * Leaves without saving; nothing typed on the screen is kept.
     */
    @OnClick(R.id.create_menu_ingredient_cancel)
    public void cancelCreation() {
        finish();
    }

    /**
     * Hides the keyboard, opens the spinner, then follows the active panel. Every path must end in
     * closeLoadingDialog or in a network callback that closes it.
     */
    @OnClick(R.id.create_menu_ingredient_save)
    public void saveMenuOrIngredient() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        showLoadingDialog();

        switch (handle_state) {
            case HANDLE_MENU:
                Log.d(TAG, "instance initializer: Clicked save with menu selected ");
                // No stored file name means no upload has ever succeeded on this screen, so the
                // save stops here even if a photo is shown.
                if (uploadedImageUrl == null || uploadedImageUrl.length() == 0) {
                    Toast.makeText(this, R.string.no_image_warning, Toast.LENGTH_SHORT).show();
                    closeLoadingDialog();
                } else {
                    if (imageSaved)
                        saveNewMenu();
                    else {
                        Toast.makeText(this, "Je menufoto is nog niet geupload. We doen nog een poging.", Toast.LENGTH_SHORT).show();
                        // This is a retry of the upload with continueWithSave set, so a successful
                        // upload calls this method again. The view's drawing cache is on once a
                        // photo is shown; if it gives no bitmap, uploadImage shows an error and
                        // closes the loading dialog.
                        uploadImage(menuInputImage.getDrawingCache(), true);
                    }
                }
                break;
            // The ingredient path has no checks of its own; whatever title is typed is sent.
            case HANDLE_INGREDIENT:
                Log.d(TAG, "instance initializer: Clicked save with ingredient selected");
                saveNewIngredient();
                break;
        }
    }


    ////  Creates a new Menu and post it to the platform
    private void saveNewMenu() {

        // The checks run in order (image, new price, title), and each one shows its own warning
        // and closes the spinner before returning.
        if (uploadedImageUrl == null || uploadedImageUrl.length() == 0) {
            Toast.makeText(this, R.string.no_image_warning, Toast.LENGTH_SHORT).show();
            closeLoadingDialog();
            return;
        }

        // The new price is empty when no valid old price was entered, because recalculatePrices
        // then never fills it.
        if (productinputNewPrice.getText() == null || productinputNewPrice.getText().length() == 0) {
            Toast.makeText(this, R.string.no_newprice_warning, Toast.LENGTH_SHORT).show();
            closeLoadingDialog();
            return;
        }

        if (menuInputTitle.getText().toString().length() == 0) {
            Toast.makeText(this, R.string.no_title_warning, Toast.LENGTH_SHORT).show();
            closeLoadingDialog();
            return;
        }

        // The menu takes the current supermarket's nid from the application's shared app data.
        DiscountObject discount = new DiscountObject(this);
        discount.setTitle(menuInputTitle.getText().toString());
        // The description is escaped for the request body: real line breaks are turned into the
        // two characters backslash and n, and quotes get a backslash.
        discount.setDiscount_description(Utils.jsonEscape(menuInputDescription.getText().toString()));
        discount.setImageurl(uploadedImageUrl);
        discount.setSupermarketId(ShopClient.Companion.getAppdata().getSuperMarket().getNid());

        // Prices are sent with dots, so the comma that recalculatePrices writes is turned back:
        // "9,74" is sent as "9.74".
        String newprice = productinputNewPrice.getText().toString().replace(",", ".");
        String oldprice = productinputOldprice.getText().toString().replace(",", ".");
        discount.setOldPrice(oldprice);
        discount.setNewPrice(newprice);

        // With an empty percentage this call computes nothing, so the parse below throws and the
        // save ends with the valid-price warning.
        if (productinputPercentage.getText() == null || productinputPercentage.getText().toString().isEmpty()) {
            recalculatePrices(0);
        }

        // An old price such as "12,99" is parsed as 12.99; a new price above the old one is
        // refused, while an equal one is allowed.
        try {
            discount.setPercentage(Double.parseDouble(productinputPercentage.getText().toString().replace(",", ".")));
            if (Double.parseDouble(newprice) > Double.parseDouble(oldprice)) {
                Toast.makeText(this, R.string.old_price_too_low_warning, Toast.LENGTH_SHORT).show();
                closeLoadingDialog();
                return;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.enter_valid_price_warning, Toast.LENGTH_SHORT).show();
            closeLoadingDialog();
            return;
        }



        Log.d(TAG, "saveNewMenu: New Menu json is " + discount.createMenuWithIngredientsCreationString("-1"));
        // The request body comes from the same builder call that is logged just above, with "-1"
        // passed as its argument, and carries a Basic auth header from the stored user and
        // password.
        AfgeprijsdApiManager.getInstance(RestaurantCreateMenuOrItemScreenWithPercentage.this).getApi()
                .saveNodeNew("Basic " + Utils.getEncodedUserAndPass(), discount.createMenuWithIngredientsCreationString("-1"))
                .enqueue(new Callback<String>() {
                    @Override public void onResponse(Call<String> call, Response<String> response) {
                        // A non-success status shows an error and closes the spinner; a success
                        // goes to showNewItemPopup, which closes it instead.
                        createMenuIngredientSave.setEnabled(true);
                        if (!response.isSuccessful()) {
                            closeLoadingDialog();
                            Toast.makeText(RestaurantCreateMenuOrItemScreenWithPercentage.this, R.string.error_saving_menu, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        showNewItemPopup(true);
                    }

                    // A network failure only closes the spinner and logs; no message is shown to
                    // the user.
                    @Override public void onFailure(Call<String> call, Throwable t) {
                        Log.e(TAG, "onFailure: Failed to save ingredient ");
                        t.printStackTrace();
                        createMenuIngredientSave.setEnabled(true);
                        closeLoadingDialog();
                    }
                });
    }

    /**
     * Creates or updates an ingredient from the typed title. The EAN code is the current time in
     * milliseconds as a string, and the chain id comes from the current supermarket.
     */
    private void saveNewIngredient() {
        ProductObject newingredient = new ProductObject(this);
        newingredient.setNode_title(ingredientInputTitle.getText().toString());
        newingredient.setEanCode(System.currentTimeMillis() + "");
        newingredient.setCreatedAt(new Date());
        newingredient.setUpdatedAt(new Date());
        newingredient.setSupermarketChainIDID(ShopClient.Companion.getAppdata().getSuperMarket().getChainID());
        Log.d(TAG, "saveNewMenu: New Ingredient json is " + newingredient.createIngredientJson());
        // The save button stays off while the request runs, and each callback turns it back on.
        createMenuIngredientSave.setEnabled(false);

        // A new ingredient is posted and ends in the add-another popup; an edited one is sent as
        // an update to the passed ingredient's nid and the screen closes on success.
        if (!editingIngredient) {

            AfgeprijsdApiManager.getInstance(RestaurantCreateMenuOrItemScreenWithPercentage.this).getApi()
                    .saveNewProductNew("Basic " + Utils.getEncodedUserAndPass(), newingredient.createIngredientJson())
                    .enqueue(new Callback<String>() {
                        @Override public void onResponse(Call<String> call, Response<String> response) {
                            createMenuIngredientSave.setEnabled(true);
                            if (!response.isSuccessful()) {
                                closeLoadingDialog();
                                Toast.makeText(RestaurantCreateMenuOrItemScreenWithPercentage.this, R.string.error_saving_product, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            showNewItemPopup(false);
                        }

                        @Override public void onFailure(Call<String> call, Throwable t) {
                            Log.e(TAG, "onFailure: Failed to save ingredient ");
                            t.printStackTrace();
                            createMenuIngredientSave.setEnabled(true);
                            closeLoadingDialog();
                        }
                    });
        } else {
            AfgeprijsdApiManager.getInstance(RestaurantCreateMenuOrItemScreenWithPercentage.this).getApi()
                    .updateNodeNew("Basic " + Utils.getEncodedUserAndPass(), ingredient.getNid(), newingredient.createIngredientJson())
                    .enqueue(new Callback<String>() {
                        @Override public void onResponse(Call<String> call, Response<String> response) {
                            createMenuIngredientSave.setEnabled(true);
                            // Here the spinner is closed before the status is checked, since both
                            // outcomes need it gone and no popup follows.
                            closeLoadingDialog();
                            if (!response.isSuccessful()) {
                                Toast.makeText(RestaurantCreateMenuOrItemScreenWithPercentage.this, R.string.error_saving_product, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            RestaurantCreateMenuOrItemScreenWithPercentage.this.finish();
                        }

                        @Override public void onFailure(Call<String> call, Throwable t) {
                            Log.e(TAG, "onFailure: Failed to save ingredient ");
                            t.printStackTrace();
                            createMenuIngredientSave.setEnabled(true);
                            closeLoadingDialog();
                        }
                    });
        }
    }

    ////  Upload product image to platform
    private void uploadImage(Bitmap image) {
        // Used right after a photo is taken: it uploads without going on to save.
        uploadImage(image, false);
    }

    /**
     * Sends the bitmap as base64 inside a JSON body with a file name made from the current time in
     * milliseconds. When continueWithSave is true, a successful upload runs saveMenuOrIngredient
     * again, which now finds imageSaved set and saves the menu.
     */
    private void uploadImage(Bitmap image, final boolean continueWithSave) {
        Log.i("Uploading", "Uploading image");
        final String randomFileName = String.valueOf(System.currentTimeMillis());

        // The save button is off while an upload runs, and the upload callbacks turn it back on.
        createMenuIngredientSave.setEnabled(false);

        if (image != null) {
            // The JSON is built by string formatting, so the file name and the base64 text go into
            // the quoted values unescaped.
            String image_64 = Utils.encodeTobase64(image);
            image_64 = String.format("{\"filename\": \"%s.jpg\"," +
                    "\"file\":\"%s\"}", randomFileName, image_64);

            Call<String> call = AfgeprijsdApiManager.getInstance(RestaurantCreateMenuOrItemScreenWithPercentage.this).getApi().saveFileNew(image_64);
            call.enqueue(new Callback<String>() {
                @Override public void onResponse(Call<String> call, Response<String> response) {
                    // onResponse fires for any HTTP response; an error status is handled as the
                    // failure it is. imageSaved and the name are set before the save is
                    // re-entered, so the retry goes on to saveNewMenu with this image instead of
                    // uploading again.
                    if (!response.isSuccessful()) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    imageSaved = true;
                    createMenuIngredientSave.setEnabled(true);
                    // Only the generated file name is kept, not a full URL.
                    uploadedImageUrl = randomFileName + ".jpg";
                    if (continueWithSave) {
                        // saveMenuOrIngredient opens its own spinner.
                        closeLoadingDialog();
                        saveMenuOrIngredient();
                    }
                }

                @Override public void onFailure(Call<String> call, Throwable t) {
                    // Turns the button back on, clears the application's latest product image and
                    // marks the image as not saved, so the next save retries the upload;
                    // uploadedImageUrl keeps any earlier name.
                    createMenuIngredientSave.setEnabled(true);
                    ((ShopClient)getApplication()).setLatestProductImage(null);
                    Toast.makeText(RestaurantCreateMenuOrItemScreenWithPercentage.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                    imageSaved = false;
                    closeLoadingDialog();
                }
            });
        } else {
            // A null bitmap means there is nothing to send, for example when the view's drawing
            // cache gives none on a retry.
            Toast.makeText(RestaurantCreateMenuOrItemScreenWithPercentage.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
            closeLoadingDialog();
        }
    }

    /**
     * Closes the spinner, then asks whether to add another item: yes resets the form through
     * clearOptions, no finishes the screen. ismenu only picks the word used in the title.
     */
    private void showNewItemPopup(final boolean ismenu) {
        closeLoadingDialog();
        String menu_type = ismenu? "menu":"ingrediënt";
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Het " + menu_type + " is opgeslagen");
        alertDialogBuilder
                .setMessage(R.string.add_another_item_text)
                .setPositiveButton("Ja",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                clearOptions();
                            }
                        })
                .setNegativeButton("Nee",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                RestaurantCreateMenuOrItemScreenWithPercentage.this.finish();
                            }
                        });
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Returns to the menu panel and empties every field and the stored file name, and puts the
     * camera placeholder back. Clearing the old price and the percentage fires the watchers, but
     * with an empty old price recalculatePrices leaves the new price alone, so that field is
     * cleared by hand last.
     */
    private void clearOptions() {
        clickMenu();
        uploadedImageUrl = null;
        menuInputTitle.getText().clear();
        menuInputImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.camera));
        menuInputDescription.getText().clear();
        productinputOldprice.getText().clear();
        productinputPercentage.getText().clear();
        productinputNewPrice.getText().clear();
        ingredientInputTitle.getText().clear();
    }

    /**
     * Each call builds a new dialog and replaces the field, so closeLoadingDialog can only dismiss
     * the one opened last.
     */
    private void showLoadingDialog() {
        progressDialog = new ProgressDialog(this);
        // Being cancelable lets the user dismiss the spinner with back while the request keeps
        // running; the callbacks still run and call dismiss.
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Opslaan...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    /**
     * progressDialog is null when an upload started from onActivityResult fails before any save
     * has opened a spinner, hence the check.
     */
    private void closeLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
