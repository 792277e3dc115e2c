/*
 * Sends a GET request to the remove_discount_and_beacon endpoint for one discount id. The request
 * uses the stored login username and password as query parameters and the Basic authorization
 * header. The base URL is the new backend when AppConfig lists the current shop user's chain, and
 * the regular one otherwise. The raw reply reaches the delegate only when the request completed
 * without an exception. Timing logs show the milliseconds elapsed since construction.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.models.AppConfig;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;

import java.util.Arrays;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateDiscountExpirationDateTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "UPDATE_DISCOUNT_EXPIRATIONDATE_TASK";
    private AsyncResponse delegate;
    private Context context;
    private int provider;
    /**
     * Captured in the constructor, so the logged durations include any time the task waited before
     * doInBackground started.
     */
    private long timing;
    private Date newEndDate;
    private Date dStartDate;
    int discountNid;

    public UpdateDiscountExpirationDateTask(Context context, AsyncResponse asyncResponse, int provider, int discountNid, Date dStartDate, Date newEndDate) {
        super();
        delegate = asyncResponse;
        this.context = context;
        this.provider = provider;
        this.discountNid = discountNid;
        this.newEndDate = newEndDate;
        this.dStartDate = dStartDate;
        timing = System.currentTimeMillis();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            //check if new backend needs to be used for this chain
            String url_base = Arrays.asList(AppConfig.Companion.getInstance(context).getChainsOnNewBackend()).contains(
                    ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID())
                    ? context.getString(R.string.url_base_new)
                    : context.getString(R.string.url_base);

            // The username and password are those saved by LogInShopUserTask after a successful
            // login; when none are stored, "" is used.
            String pushurl = (url_base + context.getString(R.string.remove_discount_and_beacon)
                    + "?discid=" + discountNid
                    + "&name=" + ShopClient.Companion.getPrefs().getString("username","") + "&pass=" + ShopClient.Companion.getPrefs().getString("password",""));
            // log the url without the credentials
            Log.d(TAG, "doInBackground: Update url is " + pushurl.substring(0, pushurl.indexOf("&name=")));
            OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();
            Request request = new Request.Builder()
                    .url(pushurl)
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();
            // These two log lines bracket the blocking call, so their difference is the network
            // time.
            Log.d(TAG, "doInBackground: Total time spent: " + (System.currentTimeMillis() - timing) + " ms - Before webrequest");
            Response response = client.newCall(request).execute();
            Log.d(TAG, "doInBackground: Total time spent: " + (System.currentTimeMillis() - timing) + " ms - After webrequest");
            String pushresp = response.body().string();
            Log.i(TAG, "Product updated.Updated product says " + pushresp);

            Log.i(TAG, "Updated node says " + pushresp);
            return pushresp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning null on any exception makes onPostExecute skip the delegate, so callers get no
        // callback on failure.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (result != null) {
            if (delegate != null) {
                delegate.processFinish(result, provider);
            }
        }
    }
}
