/*
 * Reports the installed app version to the server for the current user. doInBackground reads the
 * user id from the cached shop user and versionName from the package manager, fills the app
 * version JSON resource, and PUTs it with basic authentication to the user URL. There is no
 * delegate and no onPostExecute, so the returned body, or the empty string after an exception,
 * goes nowhere.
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

public class UpdateUserAppVersionTask extends AsyncTask<String, Void, String> {

    private Context context;

    public UpdateUserAppVersionTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // If getShopUser() returns null this throws, no request is sent, and the catch returns
            // an empty string.
            String uid = ShopClient.Companion.getAppdata().getShopUser().getUid();
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String json = context.getString(R.string.user_update_appversion_json, versionName);
            String url = context.getString(R.string.url_base)+context.getString(R.string.url_user)+"/"+uid;

            Log.e("Update app version url", url);
            Log.i("App version JSON", json);

            Request request = new Request.Builder()
                    .url(url)
                    .put(RequestBody.create(MediaType.parse("application/json"), json))
                    .header("Accept","application/json")
                    .header("Content-type","application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();

            String responseString = AfgeprijsdApiManager.getOkHttpClient().newCall(request).execute().body().string();

            Log.e("User app version updated", responseString);

            return responseString;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
