/*
 * Runs the restaurant screen for creating a menu or an ingredient, or for editing an ingredient
 * passed in through the launch intent. Two tab buttons set handle_state, which chooses the visible
 * form and which save branch runs. For a menu, a photo taken in CameraPreviewActivity is uploaded
 * at once as base64 JSON, and the accepted filename goes into uploadedImageUrl. The chosen price
 * goes into newPrice, and saving checks these fields before posting a DiscountObject. For an
 * ingredient, saving creates or updates a ProductObject. showLoadingDialog opens a spinner when
 * saving starts, and the network callbacks or validation refusals close it through
 * closeLoadingDialog.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Runs inside the app's sliding menu, which Utils.setUpSlidingMenu sets up on creation; every view
 * field below is filled by ButterKnife.bind.
 */
public class RestaurantCreateMenuOrItemScreen extends SlidingFragmentActivity {

    private static final String LOGTAG = "RestaurantCreateMenuOrI";

    /**
     * Values for handle_state: HANDLE_MENU shows the menu form and saves a menu, HANDLE_INGREDIENT
     * shows the ingredient form and saves an ingredient.
     */
    private static final int HANDLE_MENU = 0;
    private static final int HANDLE_INGREDIENT = 1;
    private static final String TAG = "RestaurantCreateMenuOrI";
    /**
     * Request code passed to requestPermissions and checked first in onRequestPermissionsResult;
     * results with other codes go to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;


    /**
     * Tab buttons whose highlight comes only from setPressed, which clickMenu, clickIngredient and
     * onWindowFocusChanged set from handle_state.
     */
    @BindView(R.id.create_menu)
    AppCompatButton createMenu;
    @BindView(R.id.create_ingredient)
    AppCompatButton createIngredient;

    /**
     * Changed only by clickMenu and clickIngredient, and read by onWindowFocusChanged and
     * saveMenuOrIngredient.
     */
    private int handle_state = HANDLE_MENU;

    /**
     * showMenuOptions and showIngredientOptions toggle this layout and the next one, so exactly
     * one form is visible after either call.
     */
    @BindView(R.id.create_menu_ingredient_options)
    LinearLayout createMenuIngredientOptions;

    @BindView(R.id.create_menu_menu_options)
    LinearLayout createMenuMenuOptions;


    @BindView(R.id.menu_input_title)
    EditText menuInputTitle;

    @BindView(R.id.ingredient_input_title)
    EditText ingredientInputTitle;

    @BindView(R.id.menu_input_image)
    ImageButton menuInputImage;

    @BindView(R.id.menu_input_description)
    EditText menuInputDescription;

    @BindView(R.id.productinput_oldprice)
    EditText productinputOldprice;

    @BindView(R.id.productinput_percentage)
    EditText productinputPercentage;

    /**
     * Radio group holding the low, medium and high price buttons; its listener copies the matching
     * entry of pricesToUse into newPrice.
     */
    @BindView(R.id.segmented_buttons_price)
    SegmentedGroup segmentedButtonsPrice;

    @BindView(R.id.create_menu_ingredient_cancel)
    AppCompatButton createMenuIngredientCancel;

    /**
     * Disabled while an image upload or ingredient request is in flight and re-enabled in their
     * callbacks, so repeat taps cannot stack requests.
     */
    @BindView(R.id.create_menu_ingredient_save)
    AppCompatButton createMenuIngredientSave;

    /**
     * Venue price points read in onCreate, indexed 0 low, 1 medium, 2 high, matching the three
     * radio buttons.
     */
    private double[] pricesToUse;
    /**
     * Filename the server accepted, built as "<millis>.jpg"; null until an upload succeeds and
     * again after clearOptions, and saveNewMenu refuses a menu without it.
     */
    private String uploadedImageUrl;
    /**
     * Formats with a comma for decimals and a dot for grouping; for example 1234.5 becomes
     * "1.234,50".
     */
    private DecimalFormat mDecimalFormat;
    /**
     * Replaced by each showLoadingDialog call; closeLoadingDialog dismisses only the latest one.
     */
    private ProgressDialog progressDialog;
    private boolean imageSaved = false;

    /**
     * Text of the chosen price from Double concatenation, so it uses a dot, for example 7.5 gives
     * "7.5"; empty means no price has been picked.
     */
    private String newPrice = "";
    /**
     * Set when the screen is opened with a "menu_item" extra; it makes saveNewIngredient update
     * that node instead of creating a new product.
     */
    private boolean editingIngredient = false;
    /**
     * Item under edit; its nid addresses the update request.
     */
    private MenuIngredient ingredient;

    @BindView(R.id.menu_price_low)
    RadioButton menuPriceLow;
    @BindView(R.id.menu_price_medium)
    RadioButton menuPriceMedium;
    @BindView(R.id.menu_price_high)
    RadioButton menuPriceHigh;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_create_menu_or_ingredient);
        Utils.setUpSlidingMenu(RestaurantCreateMenuOrItemScreen.this);
        // Binding must follow setContentView, because the bound views only exist once the layout
        // is inflated, and it must come before any bound field is touched.
        ButterKnife.bind(this);



        // Edit mode: switch to the ingredient form, prefill its title and disable the menu tab, so
        // the screen stays on the ingredient form.
        if((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("menu_item")){
            ingredient = (MenuIngredient) getIntent().getExtras().getSerializable("menu_item");
            clickIngredient();
            setupIngredient(ingredient);
            editingIngredient = true;
            createMenu.setEnabled(false);
        }else{
            // New-item mode starts on the menu tab; onWindowFocusChanged reapplies this highlight
            // once the window is shown.
            createMenu.setPressed(true);
        }

        productinputOldprice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Recomputes the discount when the old-price field loses focus, but only once a
                // price button has filled newPrice.
                if (!hasFocus && newPrice.length() > 0) {
                    recalculatePrice();
                }
            }
        });

        segmentedButtonsPrice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                Log.d(LOGTAG, "onCheckedChanged: Checked id is " + checkedId );
                // clearCheck reports -1, which matches no case; clearOptions empties newPrice itself.
                // pricesToUse needs at least three entries, in the order low, medium, high.
                switch (checkedId) {
                    case R.id.menu_price_low:
                        // Concatenation with "" turns the double into text with a dot separator,
                        // which recalculatePrice and saveNewMenu parse back.
                        newPrice = pricesToUse[0] + "";
                        break;
                    case R.id.menu_price_medium:
                        newPrice = pricesToUse[1] + "";
                        break;
                    case R.id.menu_price_high:
                        newPrice = pricesToUse[2] + "";
                        break;
                }
                // Also runs for the -1 of clearCheck; the parse then fails inside recalculatePrice
                // and is caught there.
                recalculatePrice();
            }
        });

        // Loaded from the current supermarket in the shared app data. Both the radio labels below
        // and the price listener index it up to 2.
        pricesToUse = Utils.getPricesForVenue(ShopClient.Companion.getAppdata().getSuperMarket());
        DecimalFormatSymbols customSymbols = new DecimalFormatSymbols();
        customSymbols.setDecimalSeparator(',');
        customSymbols.setGroupingSeparator('.');

        // Two decimals are always shown; for example 7.5 is labelled "€ 7,50".
        mDecimalFormat = new DecimalFormat("#,##0.00", customSymbols);

        ((RadioButton) findViewById(R.id.menu_price_low)).setText("€ " + mDecimalFormat.format(pricesToUse[0]));
        ((RadioButton) findViewById(R.id.menu_price_medium)).setText("€ " + mDecimalFormat.format(pricesToUse[1]));
        ((RadioButton) findViewById(R.id.menu_price_high)).setText("€ " + mDecimalFormat.format(pricesToUse[2]));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: Resume called");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            //trick to fix button states on load
            switch (handle_state) {
                // Touch handling can drop a pressed state set by code, so the highlight is rebuilt
                // from handle_state each time the window regains focus, for example after a dialog
                // or the camera screen closes.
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
     * Fills the percentage field from newPrice and the old price, as 100 - 100 * new / old.
     * Example: newPrice "7.5" and old price "10,00" become 7.5 and 10.0, giving 100 - 75 = 25,
     * shown as "25,00". Any parse failure leaves the field unchanged.
     */
    private void recalculatePrice() {

        double percentage = 0;

        try {
            // The old price is typed with a comma, so it is changed to a dot for parseDouble;
            // newPrice already uses a dot.
            percentage = 100 - (100 * Double.parseDouble(newPrice) / Double.parseDouble(productinputOldprice.getText().toString().replace(",", ".")));
            // Locale.GERMAN writes a comma decimal, matching the field style; saveNewMenu turns it
            // back into a dot before parsing.
            productinputPercentage.setText(String.format(Locale.GERMAN,"%.2f",percentage));

        } catch (Exception e) {
            e.printStackTrace();
            // A failed parse with an empty old-price field stays silent. The toast only appears
            // when there is old-price text that could not be used, such as "abc".
            if (productinputOldprice.getText().length() > 0) {
                Toast.makeText(RestaurantCreateMenuOrItemScreen.this, R.string.check_old_price_warning, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Bound to touch rather than click and returns true, so the event is consumed; it fires for
     * each motion event of a touch, which is harmless because switching is repeatable. onCreate
     * also calls it directly for edit mode.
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
     * Same pattern as clickIngredient; clearOptions also calls it to return to the menu form.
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
     * Copies only the title from the item into the form; saving later builds a fresh ProductObject
     * from that title.
     */
    public void setupIngredient(MenuIngredient ingredient){
        ingredientInputTitle.setText(ingredient.getNodeTitle());
    }

    private void showIngredientOptions() {
        createMenuMenuOptions.setVisibility(View.GONE);
        createMenuIngredientOptions.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the camera screen only when CAMERA is already granted, using request code 12345, which
     * onActivityResult matches. Otherwise it asks for the permission, and a grant returns here
     * through onRequestPermissionsResult.
     */
    @OnClick(R.id.menu_input_image)
    public void openPictureScreen(){

        int rc = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent(RestaurantCreateMenuOrItemScreen.this, CameraPreviewActivity.class);
            i.putExtra("image_delegate", 1);
            startActivityForResult(i,12345);
        } else {
            requestCameraPermission();
        }

    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{android.Manifest.permission.CAMERA};

        // If the system gives no reason to show a rationale, which is the case on a first request,
        // the request is sent directly without the snackbar.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        // Kept in a local so the anonymous listener can pass the activity, since this inside the
        // listener is the listener itself.
        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        // An indefinite snackbar stays until its OK action is tapped, and that action sends the
        // same permission request.
        Snackbar.make(getWindow().getDecorView(), "De applicatie heeft toegang nodig tot de camera om foto's te kunnen maken.",
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array means the request was interrupted and is handled like a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so open the camera screen
            openPictureScreen();
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // On denial, OK goes back through openPictureScreen. That call checks the permission again
        // and requests it again if it is still missing.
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

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the camera screen are handled; a cancelled capture or a null intent
        // leaves the current image unchanged.
        if (requestCode == 12345) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(LOGTAG, "onActivityResult: Finished taking picture");
                if(data !=null) {
                    // The camera screen returns the photo as a Bitmap parcelable under "image".
                    Bitmap photo = data.getParcelableExtra("image");
                    menuInputImage.setImageBitmap(photo);
                    // Lets a retried upload read the photo back from the view.
                    menuInputImage.setDrawingCacheEnabled(true);
                    // Uploads right away without saving, so that imageSaved and uploadedImageUrl
                    // are usually set before the user taps save.
                    uploadImage(photo);

                }
            }
        }
    }

    @OnClick(R.id.create_menu_ingredient_cancel)
    public void cancelCreation(){
        finish();
    }

    @OnClick(R.id.create_menu_ingredient_save)
    public void saveMenuOrIngredient(){

        // Hides the soft keyboard of the focused view; getCurrentFocus is null when no view has
        // focus, and then nothing is hidden.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The spinner is created before the branch; the failure callbacks, the refusals in
        // saveNewMenu and showNewItemPopup close it.
        showLoadingDialog();
        switch (handle_state){
            case HANDLE_MENU:

                Log.d(LOGTAG, "instance initializer: Clicked save with menu selected ");
                // imageSaved turns true only after an upload call returns a successful response.
                if(imageSaved) {
                    saveNewMenu();
                }else{
                    Toast.makeText(this, "Je menufoto is nog niet geupload. We doen nog een poging.", Toast.LENGTH_SHORT).show();
                    // Retries the upload from the image view's drawing cache. With
                    // continueWithSave set, a successful upload calls this method again, and
                    // imageSaved is then true, so the menu is saved. The cache is on only while a
                    // photo is shown; without one the bitmap is null and the error toast ends it.
                    uploadImage(menuInputImage.getDrawingCache(), true);
                }

                break;
            case HANDLE_INGREDIENT:
                Log.d(LOGTAG, "instance initializer: Clicked save with ingredient selected");
                // Ingredients need no photo, so this branch saves directly.
                saveNewIngredient();
                break;
        }
    }

    /**
     * Checks run in order: uploaded image, chosen price, title, then the number checks. Each
     * refusal shows a toast and closes the spinner that saveMenuOrIngredient opened.
     */
    private void saveNewMenu() {

        if(uploadedImageUrl == null || uploadedImageUrl.length() == 0){
            Toast.makeText(this, R.string.no_image_warning, Toast.LENGTH_SHORT).show();
            closeLoadingDialog();
            return;
        }

        if(newPrice == null || newPrice.length() == 0){
            Toast.makeText(this, R.string.no_newprice_warning, Toast.LENGTH_SHORT).show();
            closeLoadingDialog();
            return;
        }

        if(menuInputTitle.getText().toString().length() == 0){
            Toast.makeText(RestaurantCreateMenuOrItemScreen.this, R.string.no_title_warning, Toast.LENGTH_SHORT).show();
            closeLoadingDialog();
            return;
        }

        DiscountObject object = new DiscountObject(this);
        object.setTitle(menuInputTitle.getText().toString());
        // Escaped for the JSON text: each line break becomes the two characters backslash and n.
        object.setDiscount_description(Utils.jsonEscape(menuInputDescription.getText().toString()));
        object.setImageurl(uploadedImageUrl);
        object.setSupermarketId(ShopClient.Companion.getAppdata().getSuperMarket().getNid());

        // Both prices are stored and compared with dot decimals; for example an old price typed as
        // "12,50" becomes "12.50".
        String newPriceText = newPrice.replace(",",".");
        String oldPriceText = productinputOldprice.getText().toString().replace(",",".");

        object.setOldPrice(oldPriceText);
        object.setNewPrice(newPriceText);

        // The percentage is only filled on focus loss or a price change, so it is computed here if
        // the field is still empty.
        if(productinputPercentage.getText() == null || productinputPercentage.getText().toString().isEmpty()){
            recalculatePrice();
        }

        try {
            // Parses the comma-formatted percentage. If recalculatePrice could not fill it, the
            // empty text throws NumberFormatException and leads to the valid-price warning.
            object.setPercentage(Double.parseDouble(productinputPercentage.getText().toString().replace(",",".")));

            // Equal prices pass; only a new price above the old one is refused, for example new
            // 12.0 against old 10.0.
            if (Double.parseDouble(newPriceText) > Double.parseDouble(oldPriceText)) {
                Toast.makeText(RestaurantCreateMenuOrItemScreen.this, R.string.old_price_too_low_warning, Toast.LENGTH_SHORT).show();
                closeLoadingDialog();
                return;
            }
        }catch (NumberFormatException e){
            e.printStackTrace();
            Toast.makeText(RestaurantCreateMenuOrItemScreen.this, R.string.enter_valid_price_warning,Toast.LENGTH_SHORT).show();
            closeLoadingDialog();
            return;
        }
        Log.d(LOGTAG, "saveNewMenu: New Menu json is " + object.createMenuWithIngredientsCreationString("-1"));

        // Posts the menu JSON with a Basic authorization header from Utils.getEncodedUserAndPass.
        // A successful response hands over to showNewItemPopup, which closes the spinner.
        AfgeprijsdApiManager.getInstance(RestaurantCreateMenuOrItemScreen.this).getApi().saveNodeNew("Basic " + Utils.getEncodedUserAndPass(), object.createMenuWithIngredientsCreationString("-1")).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                createMenuIngredientSave.setEnabled(true);
                if (!response.isSuccessful()) {
                    closeLoadingDialog();
                    Toast.makeText(RestaurantCreateMenuOrItemScreen.this, R.string.error_saving_menu, Toast.LENGTH_SHORT).show();
                    return;
                }
                showNewItemPopup(true);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A network failure closes the spinner without a toast, unlike a non-success
                // response.
                Log.e(LOGTAG, "onFailure: Failed to save ingredient " );
                t.printStackTrace();
                createMenuIngredientSave.setEnabled(true);
                closeLoadingDialog();
            }
        });
    }

    private void saveNewIngredient() {

        ProductObject object = new ProductObject(RestaurantCreateMenuOrItemScreen.this);
        object.setNode_title(ingredientInputTitle.getText().toString());
        // The EAN code field gets the current time in milliseconds as a decimal string.
        object.setEanCode(System.currentTimeMillis() + "");
        object.setCreatedAt(new Date());
        object.setUpdatedAt(new Date());
        object.setSupermarketChainIDID(ShopClient.Companion.getAppdata().getSuperMarket().getChainID());

        Log.d(LOGTAG, "saveNewMenu: New Ingredient json is " + object.createIngredientJson());
        // Disabled before either request starts; each of the four callbacks below enables it
        // again.
        createMenuIngredientSave.setEnabled(false);
        // New ingredients are created and offer the "add another" popup; edited ones are updated
        // by nid and close the screen on success.
        if(!editingIngredient) {
            AfgeprijsdApiManager.getInstance(this).getApi().saveNewProductNew("Basic " + Utils.getEncodedUserAndPass(), object.createIngredientJson()).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    createMenuIngredientSave.setEnabled(true);
                    if (!response.isSuccessful()) {
                        closeLoadingDialog();
                        Toast.makeText(RestaurantCreateMenuOrItemScreen.this, R.string.error_saving_product, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showNewItemPopup(false);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Log.e(LOGTAG, "onFailure: Failed to save ingredient ");
                    t.printStackTrace();
                    createMenuIngredientSave.setEnabled(true);
                    RestaurantCreateMenuOrItemScreen.this.closeLoadingDialog();
                }
            });
        }else{
            AfgeprijsdApiManager.getInstance(this).getApi().updateNodeNew("Basic " + Utils.getEncodedUserAndPass(), ingredient.getNid(), object.createIngredientJson()).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    createMenuIngredientSave.setEnabled(true);
                    // The update path closes the spinner before checking the response, because
                    // showNewItemPopup, which closes it on the create path, is not used here.
                    closeLoadingDialog();
                    if (!response.isSuccessful()) {
                        Toast.makeText(RestaurantCreateMenuOrItemScreen.this, R.string.error_saving_product, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    finish();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Log.e(LOGTAG, "onFailure: Failed to save ingredient ");
                    t.printStackTrace();
                    createMenuIngredientSave.setEnabled(true);
                    RestaurantCreateMenuOrItemScreen.this.closeLoadingDialog();
                }
            });
        }

    }

    /**
     * Sends the bitmap to the file endpoint and records success in imageSaved and
     * uploadedImageUrl. When continueWithSave is true, success runs saveMenuOrIngredient again to
     * finish a save the user already asked for.
     */
    private void uploadImage(Bitmap bitmap, final boolean continueWithSave) {
        //uploading the image
        Log.i("Uploading", "Uploading image");
        // The same millisecond value names the uploaded file and becomes uploadedImageUrl, for
        // example "1700000000000.jpg".
        final String filename  = String.valueOf(System.currentTimeMillis());

        createMenuIngredientSave.setEnabled(false);
        if(bitmap != null) {
            // The JSON body is built by string concatenation: a filename plus the base64 text of
            // the bitmap from Utils.encodeTobase64.
            String fileContents = "{\"filename\": \"" + filename + ".jpg\",\"file\":\"" + Utils.encodeTobase64(bitmap) + "\"}";
            Call<String> fileCall = AfgeprijsdApiManager.getInstance(this).getApi().saveFileNew(fileContents);

            fileCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (!response.isSuccessful()) {
                        // A non-success response is routed into onFailure, so HTTP errors and
                        // network errors share one path that resets imageSaved and shows the error
                        // toast.
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    imageSaved = true;
                    createMenuIngredientSave.setEnabled(true);
                    // Must match the filename sent in the body, because the menu later refers to
                    // the image by this name.
                    uploadedImageUrl = filename + ".jpg";

                    if(continueWithSave){
                        // saveMenuOrIngredient opens its own spinner.
                        RestaurantCreateMenuOrItemScreen.this.closeLoadingDialog();
                        saveMenuOrIngredient();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    createMenuIngredientSave.setEnabled(true);

                    ((ShopClient) getApplication()).setLatestProductImage(null);

                    Toast.makeText(RestaurantCreateMenuOrItemScreen.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                    imageSaved = false;
                    RestaurantCreateMenuOrItemScreen.this.closeLoadingDialog();
                }
            });
        }else{
            // A null bitmap, for example a drawing cache with nothing shown, ends with the error
            // toast and no request.
            Toast.makeText(this,getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
            RestaurantCreateMenuOrItemScreen.this.closeLoadingDialog();
        }
    }

    private void uploadImage(Bitmap bitmap) {
        // Used after taking a photo, where the upload should not trigger a save.
        uploadImage(bitmap, false);
    }

    /**
     * Closes the spinner and asks whether to add another item. Yes resets the form through
     * clearOptions, and No finishes the activity.
     */
    private void showNewItemPopup(boolean isMenu) {
        RestaurantCreateMenuOrItemScreen.this.closeLoadingDialog();
        // Only the item word in the title changes between a menu and an ingredient.
        String itemName = isMenu ? "menu" : "ingrediënt";
        android.support.v7.app.AlertDialog popup = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("Het " + itemName + " is opgeslagen")
                .setMessage(R.string.add_another_item_text)
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        clearOptions();
                    }
                })
                .setNegativeButton("Nee", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                        dialog.dismiss();
                        finish();
                    }
                }).create();
                popup.show();

    }

    private void clearOptions() {

        // Returns to the menu tab, so the next item starts on the menu form.
        clickMenu();
        // Without a filename, saveNewMenu refuses the next menu until a new photo upload succeeds.
        uploadedImageUrl = null;

        menuInputTitle.getText().clear();
        menuInputImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.camera));
        menuInputImage.setDrawingCacheEnabled(false);
        menuInputDescription.getText().clear();
        // Cleared before clearCheck, so the recalculation that clearCheck triggers finds an empty
        // old price and shows no toast.
        productinputOldprice.getText().clear();

        productinputPercentage.getText().clear();
        // Sends -1 to the price listener, which matches no case but still calls recalculatePrice
        // while newPrice holds the old value.
        segmentedButtonsPrice.clearCheck();
        // Emptied after clearCheck, so the focus listener skips recalculation until a new price is
        // picked.
        newPrice = "";

        ingredientInputTitle.getText().clear();
    }

    /**
     * Makes a new dialog on each call. It is cancelable, so Back can hide the spinner, but the
     * pending request and its callback still run.
     */
    private void showLoadingDialog(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Opslaan...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    /**
     * The null check covers calls made before any save has opened a dialog, such as a failed
     * upload right after taking a photo.
     */
    private void closeLoadingDialog(){
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
