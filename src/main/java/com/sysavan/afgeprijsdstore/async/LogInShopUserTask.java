/*
 * Logs a shop user in on a background thread by posting the username and password as JSON to the
 * login URL. The raw reply is sorted by substring: "wrong" for bad credentials, "block" for a
 * blocked account or a maintenance page, "interrupt" for an I/O failure, and otherwise the JSON
 * text of the reply's "user" object. On the main thread, onPostExecute reshapes empty field
 * arrays, parses the user with Gson, clears cached app data when the supermarket changes, and
 * stores the new user. The delegate then gets the result, except that provider 0 after a
 * non-failed login starts a GetSupermarketTask with the same delegate instead.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.models.ShopUserObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class LogInShopUserTask extends AsyncTask<String, Void, String> {

    private static final String LOGTAG = "LogInShopUserTask";
    /**
     * Left null by the two-argument constructor; the user is then still stored, but nobody is
     * notified.
     */
    public AsyncResponse delegate = null;
    private Context context;
    private int provider;
    private static final String TAG = "LOGIN_SHOPUSER_TASK";

    public LogInShopUserTask(Context context, int provider) {
        super();
        this.context = context;
        this.provider = provider;
    }

    public LogInShopUserTask(Context context, AsyncResponse asyncResponse, int provider) {
        super();
        this.context = context;
        this.provider = provider;
        this.delegate = asyncResponse;
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // Expects the username at index 0 and the password at index 1; fewer arguments throw
        // before the try block.
        String username = params[0];
        String password = params[1];
        String result = "";

        try {
            JSONObject logindata = new JSONObject();
            logindata.put("username", username);
            logindata.put("password", password);

            String logurl = context.getString(R.string.url_base) + context.getString(R.string.url_login);
            String loginmsg = AfgeprijsdApiManager.getOkHttpClient().newCall(new Request.Builder()
                    .url(logurl)
                    .post(RequestBody.create(MediaType.parse("application/json"), logindata.toString()))
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build()).execute().body().string();

            Log.i(TAG, "Login result: " + loginmsg);
            // The checks run in order on the raw body before any JSON parsing, so a body
            // containing several phrases gets the first matching label.
            if (loginmsg.contains("or password")) {
                return "wrong";
            } else if (loginmsg.contains("or is blocked")) {
                Log.e("blocked", "blocked");
                Utils.showBlockedAccountDialog(context);
                return "block";
            } else if (loginmsg.contains("under maintenance")) {
                // Keeps the text after the content div marker and strips its HTML for the dialog.
                // If the marker is absent, index 1 throws and the generic catch leaves result as
                // "".
                String splittedPart = loginmsg.split("<div id=\"content\" class=\"clearfix\">")[1];
                String afterRemovalHtml = Html.fromHtml(splittedPart).toString();
                Utils.showSiteMaintenanceDialog(context, afterRemovalHtml);
                return "block";
            }

            JSONObject jsonObject = new JSONObject(loginmsg);

            JSONObject userObject = jsonObject.getJSONObject("user");

            result = userObject.toString();

            // Credentials are saved only after a "user" object was parsed, so a failed login keeps
            // the previously stored values.
            SharedPreferences.Editor editor = ShopClient.Companion.getPrefs().edit();
            editor.putString("username", username);
            editor.putString("password", password);
            editor.commit();

        } catch (IOException e) {
            e.printStackTrace();
            result = "interrupt";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // "wrong" and "block" are compared ignoring case, while "interrupt" must match exactly.
        if (!result.equalsIgnoreCase("wrong") && !result.equalsIgnoreCase("block") && !result.equals("interrupt")) {
            Log.d(LOGTAG, "onPostExecute: result is " + result);

            // empty fields come back as [] instead of the expected {"und":[...]} object
            result = result
                    .replace("\"field_user_image\":[]", "\"field_user_image\":{\"und\":[{\"value\":\"\"}]}")
                    .replace("\"field_user_image\":[{\"value\":\"\\\"\\\"\"}]", "\"field_user_image\":{\"und\":[{\"value\":\"\"}]}")
                    .replace("\"field_user_name\":[]", "\"field_user_name\":{\"und\":[{\"value\":\"\"}]}")
                    .replace("\"field_phone_number\":[]", "\"field_phone_number\":{\"und\":[{\"value\":\"\"}]}");

            ShopUserObject sUser = new Gson().fromJson(result, ShopUserObject.class);
            ShopClient sc = (ShopClient) context.getApplicationContext();

            //emptyout state if user login new shopuser
            if (sUser != null && sc != null) {
                // A reset happens only when both saved IDs exist, the new user has a supermarket
                // ID, and either the chain or the supermarket differs. A first login, with nothing
                // saved, keeps the existing data.
                if (sc.getSavedSupermarketChainID() != null && sc.getSavedSupermarketID() != null
                        && sUser.getSupermarketID() != null) {
                    if (!sc.getSavedSupermarketChainID().equals(sUser.getSupermarketChainID()) ||
                            !sc.getSavedSupermarketID().equals(sUser.getSupermarketID())) {
                        // The reset and the cleared "lastdiscount" come before setShopUser, so the
                        // new user is not wiped by the reset.
                        ShopClient.Companion.getAppdata().reset();
                        sc.getPreferences().edit().putString("lastdiscount", null).apply();
                    }
                }

                ShopClient.Companion.getAppdata().setShopUser(sUser);
                ShopClient.Companion.saveState();
                sc.setSupermarketChainID(sUser.getSupermarketChainID());
                sc.setSupermarketID(sUser.getSupermarketID());
            }
        }
        super.onPostExecute(result);
        if (delegate != null) {
            Log.i(TAG, "Provider is" + String.valueOf(provider));
            // "interrupt" is not excluded here, so with provider 0 an I/O failure also starts
            // GetSupermarketTask.
            if (provider == 0 && !result.equalsIgnoreCase("wrong") && !result.equalsIgnoreCase("block")) {
                new GetSupermarketTask(context, delegate, 0).execute();
            } else {
                delegate.processFinish(result, provider);
            }
        }
    }
}
