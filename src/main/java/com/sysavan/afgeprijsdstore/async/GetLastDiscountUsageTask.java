/*
 * Fetches the latest usage record for one product id and hands the raw body to the delegate. The
 * base URL depends on whether the signed-in user's supermarket chain is listed in the app config
 * as running on the new backend; the path and query are the same either way. Elapsed time since
 * construction is logged around the request. Request failures deliver null, and blocked-account or
 * maintenance responses cancel the task so no callback runs.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.models.AppConfig;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetLastDiscountUsageTask extends AsyncTask<String, Void, String> {

    private static final String TAG = GetLastDiscountUsageTask.class.getSimpleName();

    private AsyncResponse delegate = null;
    private Context context;
    private int provider;
    /**
     * Set in the constructor rather than in onPreExecute, so the logged times include any wait in
     * the executor queue.
     */
    private long timing;

    public GetLastDiscountUsageTask(Context context, AsyncResponse caller, int provider) {
        this.delegate = caller;
        this.context = context;
        this.provider = provider;
        timing = System.currentTimeMillis();
    }

    @Override
    protected String doInBackground(String... params) {
        String url;
        // Chains on the new backend use a different base url
        if (Arrays.asList(AppConfig.Companion.getInstance(context).getChainsOnNewBackend()).contains(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID())) {
            url = context.getString(R.string.url_base_new)+context.getString(R.string.url_latestdiscountusage)+"?productid="+params[0];
        } else {
            url = context.getString(R.string.url_base)+context.getString(R.string.url_latestdiscountusage)+"?productid="+params[0];
        }

        Log.e("Async url", url);
        try {
            OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();

            // The before and after logs bracket the blocking call, so their difference is the
            // network time.
            Log.d(TAG, "doInBackground: Total time spent: " + (System.currentTimeMillis() - timing) + " ms - Before webrequest");
            Response response = client.newCall(request).execute();
            Log.d(TAG, "doInBackground: Total time spent: " + (System.currentTimeMillis() - timing) + " ms - After webrequest");

            String responseString = response.body().string();

            if (responseString.contains("denied for user anonymous")) {
                Utils.showBlockedAccountDialog(context);
                cancel(true);
            } else if (responseString.contains("under maintenance")) {
                // The maintenance message is the HTML after the content div, converted to plain
                // text for the dialog.
                Spanned spanned = Html.fromHtml(responseString.split("<div id=\"content\" class=\"clearfix\">")[1]);
                String message = spanned.toString();

                Utils.showSiteMaintenanceDialog(context, message);
                cancel(true);
            }
            Log.e(TAG, "Last usage: "+responseString);
            return responseString;

        } catch (Exception e) {
            e.printStackTrace();
            // Delivered to the delegate as null, so callers must handle a missing body.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The callback is skipped only when no delegate was given; cancelled tasks never reach
        // this point.
        if (delegate != null) {
            delegate.processFinish(result, provider);
        }
    }
}
