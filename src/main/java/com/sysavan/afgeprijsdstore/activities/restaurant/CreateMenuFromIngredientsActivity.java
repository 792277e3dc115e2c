/*
 * Turns a set of chosen ingredient products into a new menu offer with a photo, a preset price and
 * a discount percentage. onCreate reads the comma-separated ids and titles from the intent extras,
 * then setUpScreen fills the description, the three price buttons and the listeners. A picture is
 * taken through CameraPreviewActivity and read back in onResume from the application object's
 * latest product image. uploadImage and imageUploaded then turn it into a direct URL in
 * menuImageUrl. saveNewMenu posts the menu only once that URL, a chosen price and a title are
 * present, and onStop clears the shared bitmap so a returning screen does not reuse it.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import info.hoang8f.android.segmented.SegmentedGroup;

import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * This activity receives the product IDs to add to the menu as a comma-separated String
 * It also receives a String of Product Titles
 */

public class CreateMenuFromIngredientsActivity extends AppCompatActivity {

    private static final String TAG = "CreateMenuFromIngredien";
    private static final String LOGTAG = "CreateMenuFromIngredien";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only results
     * carrying this code and hands others to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 0x2;
    @BindView(R.id.imageButton_addProductImage)
    ImageView imageButtonAddProductImage;
    @BindView(R.id.productinput_producttitle)
    EditText productinputProducttitle;
    @BindView(R.id.productinput_description)
    EditText productinputDescription;
    @BindView(R.id.productinput_oldprice)
    EditText productinputOldprice;
    @BindView(R.id.menu_price_low)
    RadioButton menuPriceLow;
    @BindView(R.id.menu_price_medium)
    RadioButton menuPriceMedium;
    @BindView(R.id.menu_price_high)
    RadioButton menuPriceHigh;
    @BindView(R.id.segmented_buttons_price)
    SegmentedGroup segmentedButtonsPrice;
    @BindView(R.id.productinput_percentage)
    EditText productinputPercentage;
    @BindView(R.id.addproduct_cancel)
    Button addproductCancel;
    @BindView(R.id.addproduct_ok)
    Button addproductOk;
    /**
     * Ids split from the "chosen_ids" extra; saveNewMenu joins them back into the string it sends.
     */
    private String[] chosen_product_ids;
    private String chosenTitles;
    /**
     * Set false when a new picture is requested and true once the upload call answers, so onResume
     * does not upload the same bitmap twice.
     */
    private boolean imageSaved = false;
    /**
     * Stays null until the second image call returns "uri_full"; saveNewMenu refuses to save while
     * it is null or empty.
     */
    private String menuImageUrl;
    /**
     * Empty until a price segment is picked, then the chosen preset as a double turned to text,
     * e.g. 12.5 becomes "12.5".
     */
    private String newPrice = "";
    /**
     * Dialog of showLoadingDialog and closeLoadingDialog, kept apart from progress, which the save
     * uses.
     */
    private ProgressDialog progressDialog;
    private DecimalFormat mDecimalFormat;
    /**
     * Three preset prices read by index 0, 1 and 2 for low, medium and high, so the array must
     * hold at least three values.
     */
    private double[] pricesToUse;
    private ProgressDialog progress;
    private String[] chosen_product_titles;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_create_menu_from_ingredients);
        ButterKnife.bind(this);

        // Not cancelable, so it cannot be dismissed while a save is in flight; only the save
        // callbacks dismiss it.
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("Aanbieding wordt opgeslagen...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Without extras setUpScreen never runs, so no listeners are set and the OK button does
        // nothing.
        if (getIntent().getExtras() != null) {
            String chosen_ids_string = getIntent().getExtras().getString("chosen_ids");
            chosenTitles = getIntent().getExtras().getString("chosen_titles");
            // A value such as "3,7,9" becomes ["3","7","9"].
            chosen_product_ids = chosen_ids_string.split(",");
            setUpScreen();
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @OnClick(R.id.addproduct_cancel)
    public void onCancel() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The picture comes from the application object; when one is present it is shown, and it
        // is uploaded only if this bitmap has not been saved yet.
        ShopClient shopClient = (ShopClient) getApplication();
        if (shopClient.getLatestProductImage() != null) {
            Log.i(TAG, "Load 1");
            imageButtonAddProductImage.setImageBitmap(shopClient.getLatestProductImage());
            if (!imageSaved) {
                uploadImage();
            }
        }
    }

    /**
     * Clear the latest bitmap from global memory
     */
    @Override
    protected void onStop() {
        // Clearing the shared bitmap here keeps a later onResume from showing or uploading an old
        // picture.
        super.onStop();
        ShopClient shopClient = (ShopClient) getApplication();
        shopClient.setLatestProductImage(null);
    }

    /**
     * Should be only called once
     */
    private void setUpScreen() {
        // The description starts as a heading line followed by the titles extra, and the user may
        // edit it before saving.
        String defaultText = "Dit menu bevat:\n" + chosenTitles;
        productinputDescription.setText(defaultText);

        imageButtonAddProductImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryTakePicture();
            }
        });

        segmentedButtonsPrice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d(TAG, "onCheckedChanged: Checked id is " + checkedId);
                // Each segment maps to one index of pricesToUse; the chosen value is stored as
                // text and recalculatePrice then refreshes the percentage field.
                switch (checkedId) {
                    case R.id.menu_price_low:
                        newPrice = "" + pricesToUse[0];
                        break;
                    case R.id.menu_price_medium:
                        newPrice = "" + pricesToUse[1];
                        break;
                    case R.id.menu_price_high:
                        newPrice = "" + pricesToUse[2];
                        break;
                }
                recalculatePrice();
            }
        });

        // Loaded after the listener is set; the listener reads it only when the user picks a
        // segment.
        pricesToUse = Utils.getPricesForVenue(ShopClient.Companion.getAppdata().getSuperMarket());

        //Set decimalformat separator to comma
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        otherSymbols.setGroupingSeparator('.');
        mDecimalFormat = new DecimalFormat("#,##0.00", otherSymbols);

        RadioButton button = findViewById(R.id.menu_price_low);
        button.setText("€ " + mDecimalFormat.format(pricesToUse[0]));

        button = findViewById(R.id.menu_price_medium);
        button.setText("€ " + mDecimalFormat.format(pricesToUse[1]));

        button = findViewById(R.id.menu_price_high);
        button.setText("€ " + mDecimalFormat.format(pricesToUse[2]));

        addproductOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNewMenu();
            }
        });
    }

    private void recalculatePrice() {
        try {
            // The old price may be typed with a comma; with old 20 and new 15 the discount is 100
            // - 1500/20 = 25, shown as "25". Any parse failure, such as an empty old price, is
            // caught and leaves the percentage field as it was. Only the price segment listener
            // calls this.
            double oldprice = Double.parseDouble(productinputOldprice.getText().toString().replace(",","."));
            double newprice = Double.parseDouble(newPrice);
            double discount = 100 - ((newprice*100) / (oldprice));
            DecimalFormat format = new DecimalFormat("###.##");
            productinputPercentage.setText("" + format.format(discount));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check permission and start cameraPreview activity
     */
    private void tryTakePicture() {
        // Reset so that the next bitmap found in onResume gets uploaded.
        imageSaved = false;
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent(this, CameraPreviewActivity.class);
            i.putExtra("image_delegate", 11);
            startActivity(i);
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Ask for permission to use the camera
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is needed the permission is requested at once; otherwise a snackbar
        // explains why, and its OK action makes the request.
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
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // A grant retries tryTakePicture; a denial or an empty result shows a dialog whose OK
        // calls tryTakePicture, which asks again.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            tryTakePicture();
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                tryTakePicture();
            }
        };

        new AlertDialog.Builder(this)
                .setTitle("Camera toestemming nodig")
                .setMessage("De applicatie heeft toegang nodig tot de camera om foto's te kunnen maken.")
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    private void uploadImage() {
        // The current time in milliseconds names the file, so each upload gets its own
        // "<millis>.jpg" name.
        String uniqueName = String.valueOf(System.currentTimeMillis());
        ShopClient shopClient = (ShopClient) getApplication();
        if (shopClient.getLatestProductImage() != null) {
            String encodedImage = Utils.encodeTobase64(shopClient.getLatestProductImage());
            // The JSON body is built by string formatting, with the base64 image inserted as the
            // "file" value.
            String bodyStr = String.format("{\"filename\": \"%s.jpg\",\"file\":\"%s\"}", uniqueName, encodedImage);
            Call<String> call = AfgeprijsdApiManager.getInstance(this).getApi().saveFileNew(bodyStr);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Runs for any HTTP answer; if the body does not parse, imageUploaded catches
                    // the error and menuImageUrl stays unset.
                    imageSaved = true;
                    imageUploaded(response.body());
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // On failure the bitmap is cleared so onResume will not retry, and the user
                    // has to take a new picture.
                    ShopClient shopClient = (ShopClient) getApplication();
                    shopClient.setLatestProductImage(null);
                    Toast.makeText(CreateMenuFromIngredientsActivity.this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.error_saving_productimage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works in two steps: the upload answer gives a file id "fid", then loadUploadedImage returns
     * JSON whose "uri_full" becomes menuImageUrl. A failed or unparsable second call is dropped,
     * so saving later stops at the no-image warning.
     */
    private void imageUploaded(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String fid = jsonObject.getString("fid");
            AfgeprijsdApiManager.getInstance(this).getApi().loadUploadedImage(fid).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    try {
                        String result = response.body();
                        JSONObject jsonObject = new JSONObject(result);
                        String directImageUrl = jsonObject.getString("uri_full");
                        saveImageUrl(directImageUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveImageUrl(String url) {
        menuImageUrl = url;
    }

    private void saveNewMenu() {
        // Checks run in order (image URL, chosen price, title), and the first one missing shows
        // its own warning.
        if (menuImageUrl != null && menuImageUrl.length() != 0) {
            if (newPrice != null && newPrice.length() != 0) {
                if (productinputProducttitle.getText().toString().length() != 0) {
                    DiscountObject discountObject = new DiscountObject(this);
                    discountObject.setTitle(productinputProducttitle.getText().toString());
                    // Escaped for the JSON text: each line break becomes the two characters
                    // backslash and n, so "a\nb" is sent as a\nb on one line, and quotes get a backslash.
                    discountObject.setDiscount_description(Utils.jsonEscape(productinputDescription.getText().toString()));
                    discountObject.setImageurl(menuImageUrl);
                    discountObject.setSupermarketId(ShopClient.Companion.getAppdata().getSuperMarket().getNid());

                    // Both prices are normalised to dot decimals before being stored and parsed.
                    String newPriceString = newPrice.replace(",", ".");
                    String oldPrice = productinputOldprice.getText().toString().replace(",", ".");
                    discountObject.setOldPrice(oldPrice);
                    discountObject.setNewPrice(newPriceString);

                    //Control to see if old price is indeed higher than the new price
                    try {
                        // The percentage must parse as well; if recalculatePrice never filled it,
                        // the NumberFormatException path shows the valid-price warning. A new
                        // price equal to the old one is accepted, and only a higher one is
                        // refused.
                        discountObject.setPercentage(Double.parseDouble(productinputPercentage.getText().toString().replace(",", ".")));
                        if (Double.parseDouble(newPriceString) > Double.parseDouble(oldPrice)) {
                            Toast.makeText(this, R.string.old_price_too_low_warning, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.enter_valid_price_warning, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //Join the ingredient ids into a comma-separated list
                    String productIds = "";
                    // Leaves a trailing comma: ["3","7"] becomes "3,7,".
                    for (String s : chosen_product_ids) {
                        productIds += s + ",";
                    }

                    // The dialog and the disabled OK button block a second submit until a callback
                    // restores them.
                    progress.show();
                    addproductOk.setEnabled(false);
                    Log.d(TAG, "saveNewMenu: New Menu json is " + discountObject.createMenuWithIngredientsCreationString(productIds));
                    // Sent with a Basic authorization header; the menu JSON is built twice, once
                    // for the log and once for the request.
                    AfgeprijsdApiManager.getInstance(this).getApi().saveNodeNew("Basic " + Utils.getEncodedUserAndPass(), discountObject.createMenuWithIngredientsCreationString(productIds)).enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            // A non-2xx answer goes through onFailure as an HttpException, which
                            // is not a timeout and so ends with the error toast.
                            if (!response.isSuccessful()) {
                                onFailure(call, new HttpException(response));
                                return;
                            }
                            addproductOk.setEnabled(true);
                            progress.dismiss();
                            Toast.makeText(CreateMenuFromIngredientsActivity.this, "Je nieuwe menu is opgeslagen! Je kan er nu afprijzingen mee maken.", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Log.e(TAG, "onFailure: Failed to save ingredient ");
                            t.printStackTrace();
                            // Only a timeout resubmits: saveNewMenu runs its checks again, shows the
                            // dialog and disables OK again. Any other failure ends the save.
                            if (t instanceof SocketTimeoutException) {
                                // A timeout resubmits through the whole of saveNewMenu, which can
                                // repeat for as long as timeouts keep coming.
                                CreateMenuFromIngredientsActivity.this.saveNewMenu();
                                Toast.makeText(CreateMenuFromIngredientsActivity.this, "Het opslaan duurt wat langer dan normaal, een moment geduld.", Toast.LENGTH_SHORT).show();
                            } else {
                                addproductOk.setEnabled(true);
                                progress.dismiss();
                                Toast.makeText(CreateMenuFromIngredientsActivity.this, R.string.error_saving_menu, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, R.string.no_title_warning, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.no_newprice_warning, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.no_image_warning, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancelable, unlike progress, so the user can dismiss it.
     */
    private void showLoadingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Opslaan...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    private void closeLoadingDialog() {
        // The null check lets this run even when showLoadingDialog was never called.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
