/*
 * Updates the signed-in user's account through an authenticated PUT to the user URL, then logs in
 * again with the stored credentials. doInBackground reads results[0] as a mode marker or a JSON
 * template, results[1] as the new value and results[2] as the user id. It returns the response
 * body only for a successful HTTP status, otherwise an empty string. onPostExecute reports to the
 * delegate only for provider 10 or 20, saves a new password when the update succeeded, and then
 * starts LogInShopUserTask.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UpdateUserAccountSettingsTask extends AsyncTask<String, Void, String> {
    private Context context;
    public AsyncResponse delegate = null;
    private int provider = 0;
    private String newPass = null; //value for password when updating

    public UpdateUserAccountSettingsTask(Context context, AsyncResponse delegate, int provider) {
        this.context = context;
        this.provider = provider;
        this.delegate = delegate;
    }

    protected String doInBackground(String... results) {

        String updatedUserJSON = results[0];

        try {
            // Any results[0] containing "mail" or "pass" anywhere counts as a marker and is
            // replaced by the matching string resource, filled with the new value and the
            // currently stored password. "mail" is checked first, so text containing both takes
            // the email branch.
            if(results[0].contains("mail") || results[0].contains("pass")){
                if(results[0].contains("mail")){
                    updatedUserJSON = String.format (context.getString(R.string.user_update_email_json), jsonEscape(results[1]),
                            jsonEscape(ShopClient.Companion.getPrefs().getString("password","")));
                }
                else if(results[0].contains("pass")){
                    updatedUserJSON = String.format (context.getString(R.string.user_update_pass_json), jsonEscape(results[1]),
                            jsonEscape(ShopClient.Companion.getPrefs().getString("password","")));
                    // Kept until onPostExecute, which stores it once the server took it.
                    newPass = results[1];
                }
            }
            else{
                // Here results[0] is itself the template and receives only the escaped new value,
                // without the password.
                updatedUserJSON = String.format (results[0], jsonEscape(results[1]));
            }

            //email and password payloads carry the password, keep them out of the log
            if(!results[0].contains("mail") && !results[0].contains("pass")){
                Log.e("Updating User with", updatedUserJSON);
            }

            String url_put = context.getString(R.string.url_base)+context.getString(R.string.url_user)+"/"+results[2];
            Log.e("Update url",url_put);

            Request request = new Request.Builder()
                    .url(url_put)
                    .put(RequestBody.create(MediaType.parse("application/json"), updatedUserJSON))
                    .header("Accept","application/json")
                    .header("Content-type","application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();

            // The Response object is kept so that its status can be checked after the body has
            // been read.
            Response response = AfgeprijsdApiManager.getOkHttpClient().newCall(request).execute();
            String responseString = response.body().string();

            Log.e("User updated", "Updated user says " + responseString);

            // A refused update counts as failed, like a request that did not get through.
            return response.isSuccessful() ? responseString : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String jsonEscape(String value) {
        String quoted = JSONObject.quote(value == null ? "" : value);
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    protected void onPostExecute (String responseString){
        Log.e("User updated", "Updated user says " + responseString);
        super.onPostExecute(responseString);
        if (delegate != null){
            // Other provider values get no callback here, though the delegate still goes to the
            // login task below.
            if(provider == 10 || provider == 20) {
                delegate.processFinish(responseString, provider);
            }
        }
        //update user login preference too
        if(newPass!=null && !responseString.equals("")){
            ShopClient.Companion.getPrefs().edit().putString("password",newPass).commit();
        }
        // Always re-logs in with provider 0, even if the update failed (then with the old password).
        new LogInShopUserTask(context, delegate, 0).execute(
                ShopClient.Companion.getPrefs().getString("username",""),
                ShopClient.Companion.getPrefs().getString("password",""));

    }
}
