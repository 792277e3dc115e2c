/*
 * Fetches the most recent usage record for one discount node, named by the first parameter, and
 * returns the raw body to the delegate unparsed. Request failures deliver null instead.
 * Blocked-account and maintenance responses show a dialog and cancel the task, which suppresses
 * the callback.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetLastDiscountUsageByNidTask extends AsyncTask<String, Void, String> {

    private static final String TAG = GetLastDiscountUsageByNidTask.class.getSimpleName();

    private AsyncResponse delegate = null;
    private Context context;
    /**
     * Passed back unchanged so a caller handling several tasks can tell which one finished.
     */
    private int provider;

    public GetLastDiscountUsageByNidTask(Context context, AsyncResponse caller, int provider) {
        this.delegate = caller;
        this.context = context;
        this.provider = provider;
    }

    @Override
    protected String doInBackground(String... params) {

        // Needs at least one parameter; the first is appended to the query unencoded.
        String url = context.getString(R.string.url_base)+context.getString(R.string.url_latestdiscountusage2)+"?nid="+params[0];

        Log.e(TAG +" Async url", url);

        try {

            OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();
            Response response = client.newCall(request).execute();

            String responseString = response.body().string();

            if (responseString.contains("denied for user anonymous")) {
                Utils.showBlockedAccountDialog(context);
                cancel(true);
            } else if (responseString.contains("under maintenance")) {
                // Takes the page text after the content div as the dialog message; without that
                // div the [1] index throws into the catch below.
                Spanned spanned = Html.fromHtml(responseString.split("<div id=\"content\" class=\"clearfix\">")[1]);
                String message = spanned.toString();

                Utils.showSiteMaintenanceDialog(context, message);
                cancel(true);
            }
            Log.e(TAG, "Last usage: "+responseString);
            return responseString;

        } catch (Exception e) {
            e.printStackTrace();
            // This is null, unlike the empty string CreateDrupalNodeTask uses, so the delegate
            // must check for it.
            return null;
        }
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The delegate is optional here, and it may receive null.
        if (delegate != null) {
            delegate.processFinish(result, provider);
        }
    }
}
