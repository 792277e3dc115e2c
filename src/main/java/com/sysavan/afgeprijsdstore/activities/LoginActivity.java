/*
 * Signs a shop user in and opens the restaurant or supermarket main screen, based on the stored
 * supermarket's type. When ShopClient already holds a user, onCreate goes straight to that screen.
 * Otherwise the login button starts a chain of background tasks that all report to processFinish,
 * each tagged with a request code: login (25), then supermarket (3), then active discounts (102)
 * and store history. isLoadingDone moves on only after both done flags are set, then saves
 * ShopClient state and finishes. Analytics events are sent only when GDPRHelper allows them.
 */
package com.sysavan.afgeprijsdstore.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.restaurant.RestaurantMainScreen;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;
import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.async.GetActiveDiscountsTask;
import com.sysavan.afgeprijsdstore.async.GetStoreHistoryTask;
import com.sysavan.afgeprijsdstore.async.GetSupermarketTask;
import com.sysavan.afgeprijsdstore.async.LogInShopUserTask;
import com.sysavan.afgeprijsdstore.async.UpdateUserAppVersionTask;
import com.sysavan.afgeprijsdstore.models.ShopUserObject;
import com.sysavan.afgeprijsdstore.models.SupermarketObject;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;

import nl.sysavan.gdprcompliance.GDPRHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends Activity implements AsyncResponse {

    /**
     * Both flags must be true before isLoadingDone leaves this screen. Code 102 sets both of them;
     * code 101 sets only productsDone.
     */
    private boolean discountsDone = false;
    private boolean productsDone;

    private static final String LOGTAG = "LoginActivity";
    private EditText passwordField;
    private EditText emailField;
    private Button loginButton;
    private Button resetFormButton;

    //  Use ProgressDialog for displaying long loading activity
    private ProgressDialog progressDialog;

    private SharedPreferences prefs;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);

        ((ScrollView) findViewById(R.id.scroll)).setEnabled(false);
        // Views are set up before the logged-in check, so the form is built even when the activity
        // moves on at once.
        setUpViews();
        // A user kept from an earlier session skips the form. A missing supermarket, or any type
        // other than restaurant (compared without case), leads to the supermarket screen.
        if(ShopClient.Companion.getAppdata().getShopUser() != null){
            SupermarketObject market = ShopClient.Companion.getAppdata().getSuperMarket();
            Intent intent = new Intent(this, market != null && "restaurant".equalsIgnoreCase(market.getType())
                    ? RestaurantMainScreen.class : MainActivitySupermarkets.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Activity tracking starts only when analytics consent is given.
        if(GDPRHelper.canUseAnalytics(this)) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);

    }

    private void setUpViews() {
        TextView screenTitle = (TextView) findViewById(R.id.screen_header_title);
        TextView extraExplanation = (TextView) findViewById(R.id.extra_explanation);
        // Both texts come from HTML string resources. The first gets clickable links through
        // LinkMovementMethod; the second has links found in its text by Linkify.
        extraExplanation.setText(Html.fromHtml(getString(R.string.login_extra)));
        extraExplanation.setMovementMethod(LinkMovementMethod.getInstance());
        TextView extraExplanationTwo = (TextView) findViewById(R.id.extra_explanation_two);
        extraExplanationTwo.setText(Html.fromHtml(getString(R.string.login_extra_two)));
        Linkify.addLinks(extraExplanationTwo, Linkify.ALL);
        Utils.setSysavanFont(this, screenTitle);
        passwordField = (EditText) findViewById(R.id.login_password_field);
        passwordField.setTypeface(Typeface.DEFAULT);
        emailField = (EditText) findViewById(R.id.login_email_field);
        loginButton = (Button) findViewById(R.id.login_okbutton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logInUser();
            }
        });
        final TextView disclaimerTitle = (TextView) findViewById(R.id.disclaimer_title);
        // Adds the underline to the paint flags already set, marking the title as tappable.
        disclaimerTitle.setPaintFlags(disclaimerTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        disclaimerTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisclaimer();
            }
        });
    }

    private void showDisclaimer() {
        // The Ok button has no listener, so it only closes the disclaimer.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.usage_disclaimer_title)
                .setMessage(R.string.usage_disclaimer)
                .setPositiveButton("Ok", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void resetForm() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Wachtwoord reset");
        alert.setMessage("Wilt u een nieuw wachtwoord aanvragen?");
        alert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/user/password"));
                startActivity(browserIntent);

            }
        });

        alert.setNegativeButton("Nee", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();

    }

    private void logInUser() {

        // Without a network no task starts and no spinner shows, only an explanatory dialog.
        if (Utils.isNetworkAvailable(this)) {
            // Perform action on click
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();
            // Code 25 tags the login result so processFinish routes it; email and password are
            // passed in that order.
            LogInShopUserTask logInShopUserTask = new LogInShopUserTask(this, 25);
            logInShopUserTask.delegate = this;
            logInShopUserTask.execute(email, password);
            progressDialog = new ProgressDialog(this);
            // The user can cancel the spinner, but no cancel listener is set, so the task keeps
            // running and processFinish may still dismiss the dialog later.
            progressDialog.setCancelable(true);
            progressDialog.setMessage("Laden...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.show();
        } else {
            String title = "Geen internet verbinding";
            String message = "U heeft momenteel geen internetverbinding, en kunt hierdoor nu niet inloggen. " +
                    "Zorg dat u een internetverbinding heeft, en probeer het opnieuw.";
            createOfflineAlertDialog(title, message);
        }
    }

    private void createOfflineAlertDialog(String title, String message) {
        // Used for the offline, wrong-credentials and server-unreachable messages; its button only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //  Do nothing
                    }
                })
                .show();
    }

    private void isLoadingDone() {
        // Called after the code 101 and code 102 results; it does nothing until both flags are
        // set.
        if (productsDone && discountsDone) {
            Log.d(LOGTAG, "isLoadingDone: Supermarket is " + ShopClient.Companion.getAppdata().getSuperMarket().getNode_title()
                    + " and type is " + ShopClient.Companion.getAppdata().getSuperMarket().getType());
            progressDialog.dismiss();

            // A null type, or anything but restaurant ignoring case, goes to the supermarket
            // screen, the same rule onCreate applies.
            if (ShopClient.Companion.getAppdata().getSuperMarket().getType() != null && ShopClient.Companion.getAppdata().getSuperMarket().getType().equalsIgnoreCase("restaurant")) {
                Intent i = new Intent(LoginActivity.this, RestaurantMainScreen.class);
                startActivity(i);
            } else {
                Intent i = new Intent(LoginActivity.this, MainActivitySupermarkets.class);
                startActivity(i);
            }
            // Saved after the next screen is started and before this one finishes.
            ShopClient.Companion.saveState();
            finish();
        }
    }

    @Override
    public void processFinish(String output, int function) {
        // Routes each task result by the code given when that task was created. Codes with no
        // branch here, such as the -1 used for store history, are ignored.
        if (function == 25) {
            // Empty output is treated as a login error: spinner dismissed, event tracked (with
            // consent), toast shown.
            if (output.length() > 0) {
                // The three status words are matched ignoring case; any other non-empty output is
                // parsed as ShopUserObject JSON.
                if (output.equalsIgnoreCase("wrong")) {
                    progressDialog.dismiss();
                    String title = "Attentie";
                    String message = "Gebruikersnaam en/of wachtwoord onjuist, controleer uw gegevens en probeer opnieuw.";
                    createOfflineAlertDialog(title, message);

                } else if (output.equalsIgnoreCase("block")) {
                    // Block only hides the spinner and shows no message.
                    progressDialog.dismiss();
                } else if (output.equalsIgnoreCase("interrupt")) {
                    progressDialog.dismiss();
                    String title = "Attentie";
                    String message = "Er is momenteel geen verbinding met de server mogelijk. Controleer uw internetverbinding en probeer opnieuw.";
                    createOfflineAlertDialog(title, message);
                } else {
                    Log.e("Output is ", output);
                    Gson gson = new Gson();
                    ShopUserObject shopUserObject = gson.fromJson(output, ShopUserObject.class);

                    // From here the spinner stays up; it is only dismissed in isLoadingDone, after
                    // the later tasks report back.
                    ShopClient.Companion.getAppdata().setShopUser(shopUserObject);

                    //  GA
                    if (GDPRHelper.canUseAnalytics(this)) {
                        EasyTracker easyTracker = EasyTracker.getInstance(LoginActivity.this);
                        // Sent only with consent; the login event carries no value.
                        easyTracker.send(MapBuilder.createEvent("action", "user_action", "User logged in", null).build());
                    }

                    UpdateUserAppVersionTask updateUserAppVersionTask = new UpdateUserAppVersionTask(this);
                    updateUserAppVersionTask.execute();
                    // Its result comes back as code 3, which starts the discount and store history
                    // tasks.
                    new GetSupermarketTask(this, this, 3).execute();
                }
            } else {
                progressDialog.dismiss();
                if (GDPRHelper.canUseAnalytics(this)) {
                    EasyTracker easyTracker = EasyTracker.getInstance(LoginActivity.this);
                    // Records the failed login as an error event, again only with consent.
                    easyTracker.send(MapBuilder.createEvent("Error", "Caught error", "Error on user login", null).build());
                }
                Toast.makeText(this, getString(R.string.login_error), Toast.LENGTH_LONG).show();
            }

        } else if (function == 3) {
            // The discount result comes back as code 102 and completes loading; store history uses
            // -1, which processFinish does not handle.
            GetActiveDiscountsTask getActiveDiscountsTask = new GetActiveDiscountsTask(this, this, 102);
            getActiveDiscountsTask.execute();
            new GetStoreHistoryTask(this, this, -1).execute();
        } else if (function == 101) {
            productsDone = true;
            isLoadingDone();
        } else if (function == 102) {
            // Code 102 sets both flags, so the discount result alone is enough to leave the
            // screen.
            productsDone = true;
            discountsDone = true;
            isLoadingDone();
        }

    }

}
