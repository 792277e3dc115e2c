/*
 * Builds a restaurant menu offer from ingredients picked earlier, whose ids and titles arrive as
 * intent extras, and posts it to the server with an image, title, description and discounted
 * price. The old price and percentage fields drive each other through two text watchers that both
 * call recalculatePrices, which fills in the new price. onResume picks up any bitmap stored on the
 * shared ShopClient application object, shows it and uploads it; uploadImage and imageUploaded
 * then turn it into an image URL in two requests. saveNewMenu refuses to post until that URL
 * exists and a title is entered, and on a timeout it runs again.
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
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.CameraPreviewActivity;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CreateMenuWithPercentageFromIngredientsActivity extends AppCompatActivity {

    private static final String TAG = "CreateMenuFromIngredien";
    @BindView(R.id.imageButton_addProductImage)
    ImageView imageButtonAddProductImage;
    @BindView(R.id.productinput_producttitle)
    EditText productinputProducttitle;
    @BindView(R.id.productinput_description)
    EditText productinputDescription;
    @BindView(R.id.productinput_oldprice)
    EditText productinputOldprice;
    @BindView(R.id.productinput_newprice)
    EditText productinputNewprice;
    @BindView(R.id.productinput_percentage)
    EditText productinputPercentage;
    @BindView(R.id.addproduct_cancel)
    Button addproductCancel;
    @BindView(R.id.addproduct_ok)
    Button addproductOk;
    @BindView(R.id.screen_header_title)
    TextView screen_title;
    /**
     * Handle access to the camera
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    /**
     * Non-cancelable spinner shown while the menu is being saved; saveNewMenu shows it and only
     * that call's response handlers dismiss it.
     */
    private ProgressDialog progress;
    private ProgressDialog progressDialog;

    /**
     * Set to true once the upload request gets any response, so later onResume calls that find the
     * same stored bitmap do not upload it again; tryTakePicture resets it before each new photo
     * attempt.
     */
    private boolean imageSaved = false;

    /**
     * Full image URI from the second lookup in imageUploaded; saveNewMenu treats null or empty as
     * "no image yet" and refuses to save.
     */
    private String menuImageUrl;

    private String newPrice = "";

    private TextWatcher priceChangeWatcher;
    private TextWatcher percentageChangeWatcher;
    /**
     * Text of the "chosen_titles" extra, appended unchanged below the description heading in
     * setUpScreen.
     */
    private String chosenTitles;
    /**
     * Ids split from the comma-separated "chosen_ids" extra, so "4,9" becomes {"4", "9"};
     * saveNewMenu joins them back into one string for the request.
     */
    private String[] chosen_product_ids;
    private String[] chosen_product_titles;
    private static final String LOGTAG = "CreateMenuFromIngredien";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_create_menu_from_ingredients_from_box);
        ButterKnife.bind(this);
        screen_title.setText("NIEUW MENU MAKEN");

        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("Aanbieding wordt opgeslagen...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // check if there are preset values
        if (getIntent().getExtras() != null) {
            String chosen_product_ids_string = getIntent().getExtras().getString("chosen_ids");
            chosenTitles = getIntent().getExtras().getString("chosen_titles");
            chosen_product_ids = chosen_product_ids_string.split(",");
            // setUpScreen also installs the image and OK click handlers, so this is the only place
            // those two views get listeners.
            setUpScreen();
        }


        // Edits to the old price recalculate with source 0, which also moves that field's cursor
        // to the end after the field is rewritten.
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
        // Edits to the percentage recalculate with source 1, which leaves the cursor alone because
        // the percentage field itself is never rewritten.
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
        productinputPercentage.addTextChangedListener(percentageChangeWatcher);
        productinputOldprice.addTextChangedListener(priceChangeWatcher);
        // Setting the default already fires the percentage watcher once; the explicit call below
        // repeats the same calculation with the same result, and with an empty old price neither
        // run changes the new price.
        productinputPercentage.setText("50");
        recalculatePrices(1);
    }


    /**
     * Computes new price = old price minus percentage of it, rounded to two decimals and written
     * with a comma separator; source 0 means the old price field triggered the call, any other
     * value leaves the cursor as it is.
     */
    private void recalculatePrices(int source) {
        // Both watchers are detached first because this method rewrites the old price field, and
        // that setText would otherwise fire priceChangeWatcher and call this method again; they
        // are reattached at the end on every path, including a parse failure, since the catch does
        // not return.
        productinputOldprice.removeTextChangedListener(priceChangeWatcher);
        productinputPercentage.removeTextChangedListener(percentageChangeWatcher);
        // Commas become dots so "12,50" parses with the US-symbol format below; the field is
        // written back with a comma afterwards.
        String oldPrice = productinputOldprice.getText().toString().trim().replace(",", ".");
        String percentage = productinputPercentage.getText().toString().replace(",", ".");
        // An empty field, a bare zero, or a value starting with a separator leaves the new price
        // unchanged, so partial input such as "0." while typing "0.50" is not rewritten
        // mid-keystroke; "0.5" is then computed and written back as "0,5".
        if (oldPrice.length() > 0 && !oldPrice.equalsIgnoreCase("0") && !oldPrice.equalsIgnoreCase("0,") && !oldPrice.equalsIgnoreCase("0.") && !oldPrice.startsWith(",") && !oldPrice.startsWith(".")) {
            if (percentage.length() > 0) {
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                DecimalFormat decim = new DecimalFormat("0.00", symbols);


                try {
                    // DecimalFormat.parse reads the longest numeric prefix, so "12.5abc" gives
                    // 12.5, while text with no leading number throws ParseException and leaves
                    // both fields as they were.
                    double oldPriceInput = decim.parse(oldPrice).doubleValue();
                    double percentageInput = decim.parse(percentage).doubleValue();
                    // Example: old 12.50 at 50 percent gives 12.5 - 0.125 × 50 = 6.25, shown as
                    // "6,25"; for 10 at 33 percent the double is 6.699999…, which half-even
                    // rounding to two places turns into "6,70".
                    BigDecimal subtractableValue = new BigDecimal(oldPriceInput - (oldPriceInput / 100) * percentageInput).setScale(2, RoundingMode.HALF_EVEN);
                    productinputNewprice.setText(subtractableValue.toString().replace(".", ","));
                    // Writing the old price back turns its separator into a comma; replacing the
                    // text resets the cursor, which is why edits that come from this field move it
                    // to the end below.
                    productinputOldprice.setText(oldPrice.replace(".", ","));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        if (source == 0) {
            // Keeps typing in the old price field continuing after the last digit instead of at
            // the reset cursor position.
            productinputOldprice.setSelection(productinputOldprice.getText().length());
        }
        productinputOldprice.addTextChangedListener(priceChangeWatcher);
        productinputPercentage.addTextChangedListener(percentageChangeWatcher);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so the library's font handling applies to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @OnClick(R.id.addproduct_cancel)
    public void onCancel() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ShopClient shopClient = (ShopClient) getApplication();
        // The stored bitmap is shown on every resume, but uploaded only while imageSaved is false,
        // so coming back to the screen after an upload does not post the same image again.
        if (shopClient.getLatestProductImage() != null) {
            Log.i(LOGTAG, "Load 1");
            imageButtonAddProductImage.setImageBitmap(shopClient.getLatestProductImage());
            if (!imageSaved) {
                uploadImage();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ShopClient appdata = (ShopClient) getApplication();
        // Clearing the shared bitmap on stop means a later resume finds none and neither shows nor
        // uploads an old image.
        appdata.setLatestProductImage(null);

    }

    private void setUpScreen() {
        // prefill the description with the chosen items
        String newMenuTitle = "Dit menu bevat:\n" + chosenTitles;
        productinputDescription.setText(newMenuTitle);

        // on click listeners
        imageButtonAddProductImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryTakePicture();
            }
        });
        addproductOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNewMenu();
            }
        });
    }

    private void recalculatePrice() {
        // derive the discount percentage from the new and the old price
        try {
            double percentage = Double.parseDouble(newPrice) * 100 / Double.parseDouble(productinputOldprice.getText().toString().replace(",", "."));
            percentage = 100 - percentage;
            DecimalFormat df_disc_per = new DecimalFormat("###.##");
            productinputPercentage.setText("" + df_disc_per.format(percentage));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Verifies the proper permissions are set before attempting to open the camera
     */
    private void tryTakePicture() {
        // Reset before each attempt so that the next bitmap found by onResume is uploaded even if
        // an earlier one already was.
        imageSaved = false;
        // we have permission, so open the camera
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, CameraPreviewActivity.class);
            intent.putExtra("image_delegate", 11);
            startActivity(intent);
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

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // Without a rationale to show, as on a first request, the permission is requested
        // directly; otherwise an indefinite Snackbar explains the need and its OK action sends the
        // same request.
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

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {#requestPermissions(String[], int)}.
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
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only results for the camera request code are handled here; any other code goes to the
        // superclass unchanged.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array means the request was interrupted and falls through to the
        // dialog below just like a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so open the camera
            tryTakePicture();
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // OK restarts the whole attempt, which asks for the permission once more because
                // it is still not granted.
                tryTakePicture();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Camera toestemming nodig")
                .setMessage("De applicatie heeft toegang nodig tot de camera om foto's te kunnen maken.")
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    private void uploadImage() {
        // encode image
        final String time = String.valueOf(System.currentTimeMillis());
        ShopClient appData = (ShopClient) getApplication();

        if (appData.getLatestProductImage() != null) {

            String imageString = String.format("{\"filename\": \"%s.jpg\",\"file\":\"%s\"}", time, Utils.encodeTobase64(appData.getLatestProductImage()));

            Call<String> call = AfgeprijsdApiManager.getInstance(this).getApi().saveFileNew(imageString);

            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    // look up the uploaded file by its id
                    imageSaved = true;
                    // Any response, including an error status, marks the image saved and passes
                    // the body on; a body that is not the expected JSON fails parsing in
                    // imageUploaded and leaves menuImageUrl unchanged.
                    imageUploaded(response.body());
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    ((ShopClient) getApplication()).setLatestProductImage(null);
                    Toast.makeText(CreateMenuWithPercentageFromIngredientsActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Reached only when no bitmap is stored at the moment this method runs.
            Toast.makeText(this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Two-step lookup: the upload response carries the file id "fid", and a second request for
     * that id returns "uri_full", which becomes menuImageUrl. Parsing or network errors at either
     * step are only logged and leave menuImageUrl as it was, so saving stays blocked until a later
     * upload succeeds.
     */
    private void imageUploaded(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String image_drupal_id = jsonObject.getString("fid");

            AfgeprijsdApiManager.getInstance(this).getApi().loadUploadedImage(image_drupal_id).enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        saveImageUrl(jsonObject.getString("uri_full"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveImageUrl(String imageurl) {
        menuImageUrl = imageurl;
    }

    /**
     * Validates in order: image URL, non-empty title, parseable prices and percentage, new price
     * not above old; each failure shows its own toast and returns before any request is sent.
     */
    private void saveNewMenu() {
        if (menuImageUrl != null && menuImageUrl.length() != 0) {
            if (productinputProducttitle.getText().toString().length() != 0) {
                DiscountObject disObj = new DiscountObject(this);
                disObj.setTitle(productinputProducttitle.getText().toString());
                // Escaped for the request text: real newlines become a literal backslash followed
                // by "n", and quotes get a backslash.
                disObj.setDiscount_description(Utils.jsonEscape(productinputDescription.getText().toString()));
                disObj.setImageurl(menuImageUrl);
                disObj.setSupermarketId(ShopClient.Companion.getAppdata().getSuperMarket().getNid());
                // Prices go out with dots, so "6,25" becomes "6.25", the same form the checks
                // below parse.
                String new_discount_price = productinputNewprice.getText().toString().replace(",", ".");
                String old_price = productinputOldprice.getText().toString().replace(",", ".");
                disObj.setOldPrice(old_price);
                disObj.setNewPrice(new_discount_price);
                try {
                    // A percentage that does not parse also ends in the valid-price warning,
                    // because it shares the catch below.
                    disObj.setPercentage(Double.parseDouble(productinputPercentage.getText().toString().replace(",", ".")));
                    double _newprice = Double.parseDouble(new_discount_price);
                    double _oldprice = Double.parseDouble(old_price);
                    // Equal prices pass; only a new price strictly above the old one is refused,
                    // for example old 5.00 with new 6.00.
                    if (_newprice > _oldprice) {
                        Toast.makeText(this, R.string.old_price_too_low_warning, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.enter_valid_price_warning, Toast.LENGTH_SHORT).show();
                    return;
                }
                String productIds = "";
                // Each id is followed by a comma, so {"4", "9"} becomes "4,9," with a trailing
                // comma.
                for (String id: chosen_product_ids){
                    productIds += id+",";
                }

                progress.show();
                // OK stays disabled and the progress dialog stays up until a response arrives. Only
                // a successful response counts as saved and closes the screen.
                addproductOk.setEnabled(false);
                Log.d(TAG, "saveNewMenu: New Menu json is " + disObj.createMenuWithIngredientsCreationString(productIds));
                Call<String> call = AfgeprijsdApiManager.getInstance(this).getApi().
                        saveNodeNew("Basic " + Utils.getEncodedUserAndPass(), disObj.createMenuWithIngredientsCreationString(productIds));
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        // A non-2xx response is wrapped in an HttpException and handled as a
                        // failure; since that is not a timeout, the save ends with the error
                        // toast.
                        if (!response.isSuccessful()) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        addproductOk.setEnabled(true);
                        progress.dismiss();
                        Toast.makeText(CreateMenuWithPercentageFromIngredientsActivity.this, "Je nieuwe menu is opgeslagen! Je kan er nu afprijzingen mee maken.", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        Log.e(TAG, "onFailure: Failed to save ingredient " );
                        t.printStackTrace();
                        // A timeout repeats the whole save, using the field values at that moment.
                        // Any other failure ends the save.
                        if (t instanceof SocketTimeoutException) {
                            // The retry re-runs all validation and builds the request body again
                            // from the current field values before posting.
                            saveNewMenu();
                            Toast.makeText(CreateMenuWithPercentageFromIngredientsActivity.this, "Het opslaan duurt wat langer dan normaal, een moment geduld.", Toast.LENGTH_SHORT).show();
                        } else {
                            addproductOk.setEnabled(true);
                            progress.dismiss();
                            Toast.makeText(CreateMenuWithPercentageFromIngredientsActivity.this, R.string.error_saving_menu, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                Toast.makeText(this, R.string.no_title_warning, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.no_image_warning, Toast.LENGTH_SHORT).show();
        }
    }

    private void showLoadingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Opslaan...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    private void closeLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
