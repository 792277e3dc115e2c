/*
 * Drives the settings screen of a store account. It shows the current supermarket and user details
 * from the shared application data, and lets the user change the default discount percentage, the
 * store message, the password, the push preference and the profile image, or log out. onCreate and
 * onResume run the same setup chain, and setUpTextViews must run before setUpEditTexts because it
 * fills store_message, which the message field is then filled from. Edits leave either through
 * Retrofit calls with inline callbacks or through async tasks handed this activity and an integer
 * code, and processFinish branches on that code and then redraws the text views. For account
 * managers a markets request is also started, and the supermarket section only opens the market
 * picker once that request has answered.
 */
package com.sysavan.afgeprijsdstore.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.async.UpdateSupermarketSettingsTask;
import com.sysavan.afgeprijsdstore.async.UpdateUserAccountSettingsTask;
import com.sysavan.afgeprijsdstore.async.UploadProductImageTask;
import com.sysavan.afgeprijsdstore.models.AppConfig;
import com.sysavan.afgeprijsdstore.models.ApplicationData;
import com.sysavan.afgeprijsdstore.models.ShopUserObject;
import com.sysavan.afgeprijsdstore.models.SupermarketObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdInterface;
import com.sysavan.afgeprijsdstore.retrofit.ToStringConverterFactory;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.gson.Gson;
import com.slidingmenu.lib.app.SlidingActivity;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import nl.sysavan.gdprcompliance.GDPRHelper;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements AsyncResponse so the tasks it starts can hand their result back through
 * processFinish. The codes handled there are 10 (password), 20 (discount percentage), 200 (image
 * upload) and 222 (store message). The value -1 is passed for edits that only need the screen
 * redrawn.
 */
public class SettingsActivity extends SlidingActivity implements AsyncResponse {
    private static final String TAG = "TAG_SETTINGS_ACTIVITY";
    private TextView lbStoreMessage;
    private TextView storeName, storeAddress, storeZip, storeLocation, storePhone, storeEmail;
    private TextView userName, userPhone, userEmail;
    private ToggleButton pushToggle;
    private ImageView userImage, storeImage;
    private EditText currentPass, newPass, repeatPass, defaultPercentage;
    private TextView etStoreMessage;

    /**
     * Base URL read from resources in setUpRetrofit; the empty start value is replaced before any
     * request is built.
     */
    private String API = "";
    Button btnSaveMessage;
    /**
     * Copy of the supermarket's message, taken in setUpTextViews. setUpEditTexts and the
     * show-message button write it into the message field, so it must be filled before they run.
     */
    private String store_message;
    /**
     * The Retrofit objects below are rebuilt on every setUpRetrofit call: from onCreate, from
     * onResume and after each timed-out manager request. afgeprijsdInterface is only used by
     * setStorePercentageAmount.
     */
    private Retrofit retrofit;
    private Gson gson;
    private OkHttpClient okHttpClient;
    private AfgeprijsdInterface afgeprijsdInterface;
    /**
     * Supermarket read from application data in setUpTextViews. The store-message save paths write
     * the new message into this object, so a later setUpTextViews picks it up as store_message.
     */
    SupermarketObject supermarket;
    /**
     * Becomes true once the manager markets request gets any response; until then the supermarket
     * section shows a wait message instead of opening the picker. Nothing in this class sets it
     * back to false.
     */
    private boolean managerDoneLoading = false;


    /**
     * Wraps the base context so Calligraphy can apply its font settings to the views this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);


        ScrollView scrollView = findViewById(R.id.scroll);
        scrollView.setEnabled(false);

        //Set up the sliding menu
        Utils.setUpSlidingMenu(this);

        //Set up all the user interface elements
        setUpTextViews();
        // Order matters: setUpTextViews stores the supermarket message in store_message, which
        // setUpEditTexts then puts into the message field.
        setUpEditTexts();
        setUpButtons();
        checkPush();
        setUpImageViews();
        // Builds the HTTP client used by setStorePercentageAmount and, for account managers,
        // starts the request that sets managerDoneLoading.
        setUpRetrofit();
        //If the user is an account manager, the supermarket section opens the market picker
        if (ShopClient.Companion.getAppdata().getShopUser().isAccountManager()) {
            // Only account managers get a click handler on the supermarket section; for other
            // users tapping it does nothing.
            LinearLayout supermarketInfoSection = findViewById(R.id.supermarket_info_section);

            supermarketInfoSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // managerDoneLoading is set by the callback in setUpRetrofit after the
                    // manager's market list is saved to preferences under mngr_markets. This gate
                    // keeps the picker from opening before this screen's request has answered.
                    if (managerDoneLoading)
                    {
                        //Launch the manager activity to pick another market
                        Intent managerIntent = new Intent(SettingsActivity.this, SettingsManagerMarketActivity.class);
                        startActivity(managerIntent);
                    }  else {
                        Toast.makeText(SettingsActivity.this, R.string.loading_manager_switch_markets_warning, Toast.LENGTH_SHORT).show();
                    }

                }
            });



        }

        //Listen to the GDPR Button
        findViewById(R.id.gdpr_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle gdprBundle = new Bundle();

                // These flags tell GDPRHelper which kinds of data use to list on its settings
                // screen; only the first two are set to true.
                gdprBundle.putBoolean("gdpr.settings.hasfabric", true);

                gdprBundle.putBoolean("gdpr.settings.analytics", true); //true if we're using analytics
                gdprBundle.putBoolean("gdpr.settings.location", false); //true if we're using location tracking
                gdprBundle.putBoolean("gdpr.settings.push", false); //true if we're using push notifications

                GDPRHelper.startGDPRSettingActivityWithBundle(SettingsActivity.this, gdprBundle);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the whole setup chain again on every resume, so values changed by other screens, such
     * as another market chosen by a manager, are shown. On the first start this means the setup,
     * the listeners and the manager markets request run once from onCreate and once more here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //When we are starting this activity from the camera preview activity, we check if there is a new user image available, and then
        //set and upload it.
        ShopClient application = ((ShopClient) getApplication());
        // The latest user image on the application object is cleared only when the upload finishes
        // (code 200 in processFinish) or hits the 15-second timeout. While it stays set, each
        // resume shows it again and starts another upload.
        if (application.getLatestUserImage() != null) {
            Log.e("User Image", "User image is gevuld");
            userImage.setImageBitmap(application.getLatestUserImage());
            uploadImage();
        }

        setUpTextViews();
        setUpEditTexts();
        setUpButtons();
        checkPush();
        setUpImageViews();
        setUpRetrofit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void setUpRetrofit() {

        // Retrofit.Builder rejects a base URL that does not end with a slash, so the url_base
        // resource must end with one.
        API = getString(R.string.url_base);

        gson = new Gson();

        // A new client with 5-second connect and read timeouts is made on each call. It serves
        // only afgeprijsdInterface, not the manager request below, which goes through
        // AfgeprijsdApiManager.
        okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(API)
                .client(okHttpClient)
                .addConverterFactory(new ToStringConverterFactory())
                .build();

        afgeprijsdInterface = retrofit.create(AfgeprijsdInterface.class);


        AfgeprijsdApiManager apiManager = AfgeprijsdApiManager.getInstance(this);
        ShopUserObject shopUserObject = ShopClient.Companion.getAppdata().getShopUser();
        // Without a logged-in user object nothing further is requested and managerDoneLoading
        // stays false.
        if(shopUserObject != null) {
            if (shopUserObject.isAccountManager()) {
                //get markets for manager
                Log.d(TAG, "setUpRetrofit: You're a manager!");

                // Retrofit on Android delivers these callbacks on the main thread, so they may
                // show toasts and touch views directly.
                Call<String> call = apiManager.getApi().getAccountManagerSupermarkets();
                call.enqueue(new Callback<String>() {
                     @Override
                     public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                         //Store the response
                         ((ShopClient) (getApplication())).getPrefEditor().
                                 putString("mngr_markets", response.body()).
                                 commit();
                         // Set on any response, including error statuses whose body is null; the
                         // flag only records that the request answered.
                         managerDoneLoading = true;
                     }

                     @Override
                     public void onFailure(Call<String> call, Throwable t) {
                         Log.e(TAG, "onFailure: Failed! response is " + t.getMessage());
                         t.printStackTrace();
                         // A timed-out request runs the whole setup again, which rebuilds the
                         // client and sends the request again. Other failures only warn.
                         if (t instanceof SocketTimeoutException) {
                             Toast.makeText(SettingsActivity.this, R.string.loading_long_message, Toast.LENGTH_SHORT).show();
                             setUpRetrofit();
                         } else {
                             Toast.makeText(SettingsActivity.this, R.string.error_loading_manager_markets_warning, Toast.LENGTH_SHORT).show();
                         }
                     }
                 });
            }
        }




    }

    /**
     * Notifies the server through afgeprijsdInterface, sending only the user's uid. Both callbacks
     * are empty, so success and failure look the same to the user. It needs setUpRetrofit to have
     * run first, since afgeprijsdInterface is null until then. It is called from processFinish
     * after the percentage update (code 20) completes.
     */
    private void setStorePercentageAmount() {
        String id = ShopClient.Companion.getAppdata().getShopUser().getUid();
        Call<String> call = afgeprijsdInterface.setPercentageForStore(id);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * Looks the views up again and fills them from application data. Besides onCreate and onResume
     * it runs at the end of every processFinish, which is how edits made by the async tasks show
     * up on screen.
     */
    private void setUpTextViews() {
        //Store related elements
        storeName = (TextView) findViewById(R.id.settings_store_name);
        storeAddress = (TextView) findViewById(R.id.settings_store_address);
        storeZip = (TextView) findViewById(R.id.settings_store_zip);
        storeLocation = (TextView) findViewById(R.id.settings_store_location);
        storePhone = (TextView) findViewById(R.id.settings_store_phone);
        storeEmail = (TextView) findViewById(R.id.settings_store_email);
        //User related elements
        userName = (TextView) findViewById(R.id.settings_user_name);
        userPhone = (TextView) findViewById(R.id.settings_user_phone);
        userEmail = (TextView) findViewById(R.id.settings_user_email);
        //Store message label
        lbStoreMessage = (TextView) findViewById(R.id.lb_explanation_message);

        ShopUserObject user = ShopClient.Companion.getAppdata().getShopUser();
        supermarket = ShopClient.Companion.getAppdata().getSuperMarket();
        // With no supermarket loaded, the store fields keep whatever text they had and
        // store_message keeps its previous value.
        if (supermarket != null) {
            storeName.setText(supermarket.getNode_title());
            storeAddress.setText(supermarket.getAdress());
            storeZip.setText(supermarket.getZipcode());
            storeLocation.setText(supermarket.getCity());
            storePhone.setText(supermarket.getPhoneNo());
            storeEmail.setText(supermarket.getEmail());
            store_message = supermarket.getSupermarketMessage();
        }

        if (user != null) {
            // An empty full name is replaced by a fixed Dutch placeholder text.
            if (user.getUserFullName().length() > 0) {
                userName.setText(user.getUserFullName());
            } else {
                userName.setText("Geen naam bekend");
            }
            // Only managers can edit these fields: tapping one opens changeUserSettings with the
            // field's JSON key and its current text as the starting value. Each call sets the
            // listeners again, replacing the earlier ones.
            if (user.isManager())
            {
                userName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Prefixing with an empty string turns the CharSequence from getText into
                        // a String.
                        changeUserSettings(getString(R.string.user_update_registeredfullname_json), "" + userName.getText());
                    }
                });
            }
            userPhone.setText(user.getPhoneNumber());
            if (user.isManager())
            {
                userPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeUserSettings(getString(R.string.user_update_phonenumber_json), "" + userPhone.getText());
                    }
                });
            }
            userEmail.setText(user.getMail());
            if (user.isManager())
            {
                userEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeUserSettings(getString(R.string.user_update_email_json), "" + userEmail.getText());
                    }
                });
            }

        }
    }

    /**
     * Loads the store and user images with Glide and makes the user image open the camera. The
     * picture taken there is picked up from the application object and uploaded in onResume.
     */
    private void setUpImageViews() {
        //Set the store image
        storeImage = (ImageView) findViewById(R.id.settings_store_storeimage);
        userImage = (ImageView) findViewById(R.id.settings_user_userimage);

        //Get the image for the store
        if (ShopClient.Companion.getAppdata().getSuperMarket() != null) {
            // The store image path is appended to the base URL, so getStoreimage has to be a path
            // relative to it.
            String imageUrl = getString(R.string.url_base) + ShopClient.Companion.getAppdata().getSuperMarket().getStoreimage();
            Glide.with(storeImage)
                    .load(imageUrl)
                    .into(storeImage);
        }

        //On click the image should open the camera
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If we don't have network - dont allow setting an image
                if (!Utils.isNetworkAvailable(SettingsActivity.this)) {
                    // Without network the camera is not opened, since the new picture could not be
                    // uploaded.
                    Toast toastWarning = Toast.makeText(SettingsActivity.this, "U kunt uw afbeelding niet vervangen zonder internettoegang.", Toast.LENGTH_LONG);
                    toastWarning.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toastWarning.show();
                } else {
                    Intent cameraIntent = new Intent(SettingsActivity.this, CameraPreviewActivity.class);
                    cameraIntent.putExtra("image_delegate", 2);
                    startActivity(cameraIntent);
                }
            }
        });


        String userImageUrl = ShopClient.Companion.getAppdata().getShopUser().getUserImage();
        // A null value, and one that is just two double-quote characters (an empty JSON string
        // kept as text), load nothing. The next check also skips any value of five characters or
        // fewer.
        if (!(userImageUrl == null) && !(ShopClient.Companion.getAppdata().getShopUser().getUserImage().equalsIgnoreCase("\"\""))) {
            if (ShopClient.Companion.getAppdata().getShopUser().getUserImage().length() > 5) {
                String userUrl = ShopClient.Companion.getAppdata().getShopUser().getUserImage();
                //A bare file name lives in the uploaded files location
                if (!userUrl.contains("/")) {
                    userUrl = getString(R.string.url_base) + getString(R.string.url_uploadedfile_location) + userUrl;
                }

                // Example: a stored value of photo123.jpg has no slash, so it becomes url_base +
                // url_uploadedfile_location + photo123.jpg. A value containing a slash is loaded
                // as it is.
                Glide.with(userImage)
                        .load(userUrl)
                        .into(userImage);
            }
        }

    }

    /**
     * Sets up the default discount field and the store message field. It is also called from the
     * discount field's own focus and editor-action listeners to redraw it, so everything here must
     * be safe to run again; the set* listener calls replace the earlier ones.
     */
    private void setUpEditTexts() {
        //Change default percentage
        defaultPercentage = (EditText) findViewById(R.id.settings_default_discount);

        if (ShopClient.Companion.getAppdata().getShopUser().getDiscountPercentage() != null)
        {
            // The stored value may be a bare number or already carry a suffix. Both 15 and 15 %
            // give 15 here, since only the part before the first space is kept.
            String amountOfPercentage = ShopClient.Companion.getAppdata().getShopUser().getDiscountPercentage().split(" ")[0];
            Log.d(TAG, "setUpEditTexts: Percentage is not null, percentage is : " + amountOfPercentage);
            // TextView.setText runs the installed input filters, and InputFilterMinMax rejects
            // text such as 15 % because it does not parse as an integer. So the filters are
            // removed before the text with the percent sign is set, and installed again
            // afterwards.
            defaultPercentage.setFilters(new InputFilter[]{});
            defaultPercentage.setText(amountOfPercentage + " %");
            defaultPercentage.setHint(amountOfPercentage + " %");
        } else {
            Log.d(TAG, "setUpEditTexts: Percentage is null");
        }

        // The filter checks the whole text as it would be after each edit and accepts it only if
        // it is an integer from 0 to 100. Any setText made after this point is filtered as well.
        defaultPercentage.setFilters(new InputFilter[]{new InputFilterMinMax("0", "100")});
        //Remove the percentage symbol when clicked for edit, dont show the hint but show the input
        defaultPercentage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.e("Clicked", "Clicked");
                // Swaps the displayed "NN %" for the bare number before editing; an empty field
                // stays empty. Returning false lets the normal touch handling (focus, cursor) go
                // ahead.
                if (ShopClient.Companion.getAppdata().getShopUser().getDiscountPercentage() != null)
                    defaultPercentage.setText(ShopClient.Companion.getAppdata().getShopUser().getDiscountPercentage().split(" ")[0]);
                return false;
            }
        });

        //When the focus on the edittext is changed, we send a update to the server.
        defaultPercentage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Leaving the field saves its text into the user object and sends it with code 20;
            // processFinish then calls setStorePercentageAmount.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // The text saved is normally a bare number, because the touch listener removed
                    // the suffix before editing. An emptied field saves an empty string, which
                    // splits to an empty first part and is shown as a space and a percent sign.
                    ShopClient.Companion.getAppdata().getShopUser().setDiscountPercentage(defaultPercentage.getEditableText().toString());
                    new UpdateUserAccountSettingsTask(SettingsActivity.this, SettingsActivity.this, 20)
                            .execute(new String[]{
                                    getString(R.string.user_update_discountpercentage_json),
                                    defaultPercentage.getEditableText().toString(),
                                    ShopClient.Companion.getAppdata().getShopUser().getUid()
                            });

                    // This clearFocus does not fire the listener again, because the view has
                    // already lost focus.
                    defaultPercentage.clearFocus();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(defaultPercentage.getWindowToken(), 0);
                    String percentage = ShopClient.Companion.getAppdata().getShopUser().getDiscountPercentage();
                    // The filter installed above rejects this text with its percent sign, so
                    // setUpEditTexts runs right after to clear the filters and draw the value
                    // again.
                    defaultPercentage.setText(percentage + " %");
                    defaultPercentage.setHint(percentage + " %");
                    setUpEditTexts();
                }
            }
        });

        defaultPercentage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Done or Next only clears focus; the focus listener above is what saves and sends
                // the value. Returning false also leaves the key action to its default handling.
                if (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_NEXT) {
                    defaultPercentage.clearFocus();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(defaultPercentage.getWindowToken(), 0);
                    String percentage = ShopClient.Companion.getAppdata().getShopUser().getDiscountPercentage();
                    defaultPercentage.setText(percentage + " %");
                    defaultPercentage.setHint(percentage + " %");
                    setUpEditTexts();
                }
                return false;
            }
        });

        // Non-managers see the percentage but cannot edit it.
        if (!ShopClient.Companion.getAppdata().getShopUser().isManager())
        {
          defaultPercentage.setEnabled(false);
        }

        // Declared as a TextView field but cast to EditText. Its text is reset from store_message
        // on every setup, which drops unsent edits when the screen resumes.
        etStoreMessage = (EditText) findViewById(R.id.et_store_msg);
        etStoreMessage.setText(store_message);

        //Let the message field scroll inside the scroll view
        etStoreMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.et_store_msg) {
                    // While a finger is on the message field, the parent is told not to take over
                    // the gesture, so the field can scroll its own text; ACTION_UP hands control
                    // back. Masking with ACTION_MASK strips the pointer index bits so the action
                    // compares correctly.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Sets up logout, password saving and the store message controls. Like the other setup
     * methods, it runs from both onCreate and onResume.
     */
    private void setUpButtons() {
        TextView logout = (TextView) findViewById(R.id.settings_logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Create a brand new empty application data object to replace the old one
                ShopClient.Companion.setAppdata(new ApplicationData(getBaseContext()));
                //Reset the values for the auto-login and fb login keys
                ShopClient.Companion.getPrefs().edit().putString("username", "").commit();
                // setNewPassword compares the old password against this same preference key, so
                // after logout it holds an empty string.
                ShopClient.Companion.getPrefs().edit().putString("password", "").commit();
                ShopClient.Companion.getPrefs().edit().remove("lastdiscount").commit();
                ShopClient.Companion.getPrefs().edit().putBoolean("fb_loggedin", false).commit();
                //Reset the push state
                ShopClient.Companion.getPrefs().edit().putBoolean("sendpush", true).commit();
                //Save the reset state
                ShopClient.Companion.getAppdata().setSuperMarket(null);
                // These resets act on the fresh ApplicationData set above, and they run before
                // saveState so the persisted state has no supermarket, products or discounts.
                ShopClient.Companion.getAppdata().setProducts(new ArrayList<>());
                ShopClient.Companion.getAppdata().setDiscounts(new ArrayList<>());
                ShopClient.Companion.saveState();
                //Instantly start the  login activity
                Intent loginintent = new Intent(SettingsActivity.this, LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the task and starts
                // the login screen as its only entry.
                loginintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loginintent);
                //Close off all other open activities
                Intent intent = new Intent();
                // Other activities that registered for this action can close themselves; this one
                // finishes directly.
                intent.setAction("com.package.ACTION_LOGOUT");
                sendBroadcast(intent);
                finish();
            }
        });

        //Hitting the save password button checks and uploads the new password
        Button savePassButton = (Button) findViewById(R.id.settings_button_savepass);
        savePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNewPassword();
            }
        });

        // Saving the store message needs network. The text is escaped with jsonStringContent and
        // placed into the storemessage_json format string before sending.
        btnSaveMessage = (Button) findViewById(R.id.btn_save_message);
        btnSaveMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Call<String> call;
                if (Utils.isNetworkAvailable(SettingsActivity.this)) {

                    // Setup parameter
                    String params_text = String.format(getString(R.string.storemessage_json), jsonStringContent(etStoreMessage.getText().toString()));

                    Toast.makeText(SettingsActivity.this, "Uw mededeling wordt verwerkt...", Toast.LENGTH_SHORT).show();

                    // Chains listed in AppConfig's chainsOnNewBackend use updateNodeNew, all
                    // others use updateNodeOld. Both send Basic authorization from
                    // Utils.getEncodedUserAndPass and the current supermarket's nid.
                    if (Arrays.asList(AppConfig.Companion.getInstance(SettingsActivity.this).getChainsOnNewBackend()).contains(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID())) {
                        Log.d(TAG, "Save message: " + "Using new backend");
                        call = AfgeprijsdApiManager.getInstance(SettingsActivity.this).getApi().updateNodeNew("Basic " + Utils.getEncodedUserAndPass(), ShopClient.Companion.getAppdata().getSuperMarket().getNid(), params_text);
                    } else {
                        AppConfig appConfig = AppConfig.Companion.getInstance(SettingsActivity.this);
                        Log.d(TAG, "Save message: " + "Using old backend");
                        Log.d(TAG, "onClick: " + Arrays.toString(appConfig.getChainsOnNewBackend()));
                        call = AfgeprijsdApiManager.getInstance(SettingsActivity.this).getApi().updateNodeOld("Basic " + Utils.getEncodedUserAndPass(), ShopClient.Companion.getAppdata().getSuperMarket().getNid(), params_text);
                    }

                    call.enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                            // A reply counts as saved only when its body contains nid wrapped in
                            // double quotes, as a JSON key of that name would be. A null body or
                            // any other reply shows the failure toast.
                            if (response.body() != null && response.body().contains("\"nid\"")) {
                                Toast.makeText(SettingsActivity.this, "Uw mededeling is opgeslagen!", Toast.LENGTH_SHORT).show();
                                // Updating the cached supermarket rather than store_message means
                                // the new text reaches store_message on the next setUpTextViews
                                // run.
                                supermarket.setSupermarketMessage(etStoreMessage.getText().toString());
                            } else {
                                Toast.makeText(SettingsActivity.this, "Uw bericht kon niet opgeslagen worden. Probeer het nog eens", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Toast.makeText(SettingsActivity.this, "Uw bericht kon niet opgeslagen worden. Probeer het nog eens", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(SettingsActivity.this, getString(R.string.no_intenet_connection), Toast.LENGTH_SHORT).show();
                }
                // The keyboard is hidden on both paths, with or without network.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(etStoreMessage.getWindowToken(), 0);
            }
        });
        // Managers get a button that shows or hides the message label, field and save button
        // together.
        final Button btnShowMessage = (Button) findViewById(R.id.btn_show_message_fields);
        //Only show the button with explanation to the manager
        if (ShopClient.Companion.getAppdata().getShopUser().isManager())
        {
            btnShowMessage.setVisibility(View.VISIBLE);
        } else {
            btnShowMessage.setVisibility(View.GONE);
        }
        btnShowMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //If all fields are hidden
                if (etStoreMessage.getVisibility() == View.GONE && lbStoreMessage.getVisibility() == View.GONE && btnSaveMessage.getVisibility() == View.GONE) {
                    // The fields are shown only when all three are hidden; any other mix counts as
                    // open and hides them all. Opening refills the field from store_message,
                    // dropping text that was typed but not saved.
                    lbStoreMessage.setVisibility(View.VISIBLE);
                    etStoreMessage.setVisibility(View.VISIBLE);
                    btnSaveMessage.setVisibility(View.VISIBLE);
                    etStoreMessage.setText(store_message);
                    ((Button) v).setText("Minder info");
                } else {
                    lbStoreMessage.setVisibility(View.GONE);
                    etStoreMessage.setVisibility(View.GONE);
                    btnSaveMessage.setVisibility(View.GONE);
                    ((Button) v).setText("Meer info");
                }
            }
        });


    }

    //Returns the text as the contents of a JSON string literal, without the surrounding quotes
    private String jsonStringContent(String text) {
        String quoted = new Gson().toJson(text);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Checks the three password fields and, if they pass, sends the new password with code 10;
     * processFinish shows the success toast when the reply contains pass. An empty new or repeated
     * password ends the method with no message. The length check gives the same message as the
     * equality check after it.
     */
    private void setNewPassword() {

        currentPass = (EditText) findViewById(R.id.settings_old_pass);
        newPass = (EditText) findViewById(R.id.settings_new_pass);
        repeatPass = (EditText) findViewById(R.id.settings_repeat_pass);

        String oldPassValue = currentPass.getText().toString();
        String newPassValue = newPass.getText().toString();
        String repeatPassValue = repeatPass.getText().toString();

        if (newPassValue.length() == 0 || repeatPassValue.length() == 0) {
            //No values in the fields
        } else {
            if (newPassValue.length() != repeatPassValue.length()) {
                //Fields aren't same length
                Toast.makeText(this, "De wachtwoorden komen niet overeen. Controleer deze en probeer het opnieuw.", Toast.LENGTH_LONG).show();
                return;
            }

            if (!newPass.getText().toString().equals(repeatPass.getText().toString())) {
                //Fields have not the same value
                Toast.makeText(this, "De wachtwoorden komen niet overeen. Controleer deze en probeer het opnieuw.", Toast.LENGTH_LONG).show();
                return;
            }

            // The old password is checked against the one kept in preferences under password. An
            // empty stored value matches only an empty old-password field.
            String correctOldPass = ShopClient.Companion.getPrefs().getString("password", "");
            if (!correctOldPass.equals(oldPassValue)) {
                //Ingevulde oude wachtwoord komt niet overeen met opgeslagen wachtwoord
                Toast.makeText(this, "Uw ingevulde oude wachtwoord komt niet overeen met uw opgeslagen wachtwoord. Controleer deze en probeer het opnieuw.", Toast.LENGTH_LONG).show();
                return;
            }

            //If all those requirements are completed, we can take the new password and upload it to the server.
            new UpdateUserAccountSettingsTask(SettingsActivity.this, SettingsActivity.this, 10)
                    .execute(new String[]{
                            getString(R.string.user_update_pass_json),
                            newPassValue,
                            ShopClient.Companion.getAppdata().getShopUser().getUid()
                    });

        }
    }

    /**
     * Shows a one-field dialog filled with the current value. OK sends the field key, the new
     * value and the user uid with code -1, for which processFinish only redraws the text views.
     * Without network an information dialog is shown instead and nothing is sent.
     */
    private void changeUserSettings(final String jsonString, String hintString) {
        if (Utils.isNetworkAvailable(this)) {

            //Basic layout setup
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            //Adding the edittext input
            final EditText input = new EditText(this);
            alertDialogBuilder.setView(input);
            // The hint argument becomes the field's initial text, not a hint, so the user edits
            // the current value.
            input.setText(hintString);

            //Once the user presses save
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //We pass the value onto the async task
                    String valueToSave = input.getText().toString();

                    //Update the user settings this time
                    new UpdateUserAccountSettingsTask(SettingsActivity.this, SettingsActivity.this, -1)
                            .execute(new String[]{
                                    jsonString,
                                    valueToSave,
                                    ShopClient.Companion.getAppdata().getShopUser().getUid()
                            });


                    InputMethodManager inputManager = (InputMethodManager) getSystemService(SettingsActivity.this.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);

                }
            });

            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(SettingsActivity.this.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            });

            alertDialogBuilder.show();

        } else {
            //Basic layout setup
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setMessage(R.string.edit_nointernet)
                    .setPositiveButton("Ok", null);

            alertDialogBuilder.create().show();
        }
    }

    /**
     * Same dialog flow as changeUserSettings, but the value goes to UpdateSupermarketSettingsTask
     * keyed by the current supermarket's nid. A supermarket must be loaded when OK is pressed.
     */
    private void changeSupermarketSettings(final String jsonString, String hintString) {
        if (Utils.isNetworkAvailable(this)) {

            //Basic layout setup
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            //Adding the edittext input
            final EditText input = new EditText(this);
            alertDialogBuilder.setView(input);
            input.setText(hintString);

            //Once the user presses save
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //We pass the value onto the async task
                    String valueToSave = input.getText().toString();

                    //Update the supermarket settings this time
                    new UpdateSupermarketSettingsTask(SettingsActivity.this, SettingsActivity.this, -1)
                            .execute(new String[]{
                                    jsonString,
                                    valueToSave,
                                    ShopClient.Companion.getAppdata().getSuperMarket().getNid()
                            });


                    InputMethodManager inputManager = (InputMethodManager) getSystemService(SettingsActivity.this.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);

                }
            });

            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(SettingsActivity.this.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            });

            alertDialogBuilder.show();

        } else {
            //Basic layout setup
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setMessage(R.string.edit_nointernet)
                    .setPositiveButton("Ok", null);

            alertDialogBuilder.create().show();
        }
    }

    /**
     * Shows the push preference stored under sendpush, true when unset, and writes each change
     * straight back with commit. Logout also sets it back to true.
     */
    private void checkPush() {
        pushToggle = (ToggleButton) findViewById(R.id.toggle_push);
        //Set now the push toggle button with stored value
        boolean preferencePush = ShopClient.Companion.getPrefs().getBoolean("sendpush", true);
        // setChecked fires a change listener only when the state actually changes. On resume the
        // earlier listener would just write back the value read here, so restoring the toggle
        // never alters the preference.
        pushToggle.setChecked(preferencePush);
        //Listen for clicks front the user and permanently store push state
        pushToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                ShopClient.Companion.getPrefs().edit().putBoolean("sendpush", isChecked).commit();

            }
        });
    }

    //Uploads the latest user image
    private void uploadImage() {
        Log.e("Uploading", "Uploading image");
        // The current time in milliseconds, as a decimal string, is the file key passed as the
        // task's first argument.
        String filekey = String.valueOf(System.currentTimeMillis());
        //And now do a conversion from a bitmap to base 64 here
        Bitmap input = ((ShopClient) getApplication()).getLatestUserImage();
        String convertedImageString = Utils.encodeTobase64(input);

        //Fire away at an async task this time.
        final UploadProductImageTask uploadProductImageTask = new UploadProductImageTask(SettingsActivity.this, 200);
        // The task reports to processFinish with code 200. On that path the returned text is
        // stored as the user's image through another account update.
        uploadProductImageTask.delegate = SettingsActivity.this;
        uploadProductImageTask.execute(new String[]{filekey, convertedImageString});

        //Add a timeout, so that 15 seconds after starting the async task, we cancel it and show an
        //error message. We can post a delayed runnable.
        Handler handler = new Handler();
        // The handler is created on the main thread from onResume, so this runnable runs there
        // 15000 ms later. Only a task still RUNNING is cancelled and its bitmap cleared; a task
        // that already finished, or one still PENDING, is left alone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (uploadProductImageTask.getStatus() == AsyncTask.Status.RUNNING) {
                    uploadProductImageTask.cancel(true);
                    ((ShopClient) getApplication()).setLatestUserImage(null);
                    Toast.makeText(SettingsActivity.this, SettingsActivity.this.getString(R.string.error_saving_productimage), Toast.LENGTH_SHORT).show();
                }
            }
        }, 15000);//Delay is 15 seconds
    }

    /**
     * Routes task results by their code. Every path ends by redrawing the text views, including
     * codes with no branch of their own such as -1.
     */
    @Override
    public void processFinish(String output, int delegate) {
        if (delegate == 10) {
            // The password reply counts as success when it contains the text pass anywhere;
            // otherwise no message is shown.
            if (output.contains("pass")) {
                Toast.makeText(this, "Uw wachtwoord is succesvol aangepast.", Toast.LENGTH_SHORT).show();
            }
        }
        if (delegate == 20) {
            Log.d(TAG, "processFinish: Result from change percentage: " + output);
            setStorePercentageAmount();
        }

        // The upload's output is passed on unchanged as the new user image value. The bitmap is
        // cleared first so the next onResume does not upload it again.
        if (delegate == 200) {
            ((ShopClient) getApplication()).setLatestUserImage(null);
            String json = getString(R.string.user_update_image_json);
            new UpdateUserAccountSettingsTask(this, this, -1)
                    .execute(new String[]{
                            json,
                            output,
                            ShopClient.Companion.getAppdata().getShopUser().getUid()
                    });
        }
        if(delegate == 222)
        {
            // Only the exact texts success and failed produce a toast; any other output only leads
            // to the redraw below.
            if(output.equals("success"))
            {
                Toast.makeText(this, "Uw mededeling is opgeslagen!", Toast.LENGTH_SHORT).show();
                supermarket.setSupermarketMessage(etStoreMessage.getText().toString());
            } else if (output.equals("failed")){
                Toast.makeText(this, "Uw bericht kon niet opgeslagen worden. Probeer het nog eens", Toast.LENGTH_SHORT).show();
            }
        }

        setUpTextViews();
    }


    //Range of the defaultpercentageinputtext
    private class InputFilterMinMax implements InputFilter {

        /**
         * Bounds are inclusive and may be given in either order; see isInRange.
         */
        private int min, max;

        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Parses the bounds from text; a non-numeric value makes the constructor throw
         * NumberFormatException.
         */
        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Builds the text as it would be after the edit and parses it. Example with 0 to 100:
            // typing 0 after 10 gives 100 and is accepted, because null keeps the input. Typing 5
            // after 10 gives 105, which is out of range, so the empty replacement drops it. A
            // deletion passes an empty source, so returning empty text still lets a delete that
            // empties the field go through.
            try {
                // Remove the string out of destination that is to be replaced
                String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
                // Add the new string in
                newVal = newVal.substring(0, dstart) + source.toString() + newVal.substring(dstart, newVal.length());
                // A leading zero or plus sign still parses, so 007 is accepted as 7. A lone minus
                // sign, a letter or a percent sign fails to parse and is rejected.
                int input = Integer.parseInt(newVal);
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // True when c lies between a and b inclusive, whichever bound is larger. With (0,
            // 100), 0 and 100 pass and 101 fails, and (100, 0) gives the same results.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }


}
