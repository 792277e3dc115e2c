/*
 * Downloads the app disclaimer JSON from a fixed REST path, caches it in the app's private
 * preferences and passes it to the delegate. Failed requests yield null, and short or
 * access-denied bodies are neither cached nor reported, leaving any earlier cached copy in place.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetAppDisclaimerTask extends AsyncTask<Void, Void, String> {

    public static final String TAG = GetAppDisclaimerTask.class.getSimpleName();

    private AsyncResponse delegate = null;
    private Context context;
    private int provider;

    public GetAppDisclaimerTask(Context context, AsyncResponse caller, int provider) {
        this.delegate = caller;
        this.context = context;
        this.provider = provider;
    }

    @Override
    protected String doInBackground(Void... params) {

        String url = context.getString(R.string.url_base)+"/rest/getinfos_beheer";

        // Stays null when the request or body read throws, which onPostExecute treats as no
        // result.
        String responseString = null;

        try {
            OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();

            //request data
            Request request = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();
            Response response = client.newCall(request).execute();
            responseString = response.body().string();
            Log.i(TAG, responseString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);

        // Requires more than two characters, so empty bodies and a bare "[]" or "{}" are ignored.
        // It also rejects any body mentioning anonymous, which covers the denied-for-anonymous
        // text the other tasks check for.
        if (result != null && result.length() > 2 && !result.contains("anonymous")) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AfgeprijsdShop_Preferences", Context.MODE_PRIVATE);
            // apply writes asynchronously, so the callback below does not wait for the disk write.
            preferences.edit().putString("app_disclaimer_json", result).apply();

            // Callback
            delegate.processFinish(result, provider);
        }
    }


}
