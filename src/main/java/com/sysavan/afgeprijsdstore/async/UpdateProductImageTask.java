/*
 * Sends a PUT request that sets a new image URL, params[0], on the node whose id is params[1]. The
 * base URL is the new backend when AppConfig lists the shop user's chain, and the regular one
 * otherwise. With exactly two parameters the product template is used; any other count uses the
 * discount template. On success, the cached product's image URL is updated too. URLs containing
 * "/j9/" are not sent at all and yield "", as does any exception. The delegate, when set, receives
 * the result.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.models.AppConfig;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;

import java.util.Arrays;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UpdateProductImageTask extends AsyncTask<String, Void, String> {
    public AsyncResponse delegate = null;
    private Context context;
    private int provider;
    private long timing;
    private static final String TAG = "UpdateProductImageTask";

    public UpdateProductImageTask(Context context, int provider) {
        super();
        this.context = context;
        this.provider = provider;
        // Captured at construction, so the logged durations include any queue wait before
        // doInBackground.
        this.timing = System.currentTimeMillis();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // A URL containing "/j9/" skips the request and the cache update entirely, falling
            // through to return "".
            if (!params[0].contains("/j9/")) {
                Date date = new Date();
                // Two parameters select the product template, and three or more select the
                // discount template. params[1] is always read, so at least two parameters are
                // required.
                String template = params.length == 2 ? context.getString(R.string.product_update_imageurls_json) : context.getString(R.string.discount_update_imageurls_json);
                ProductObject product = new ProductObject(context);
                product.setCreatedAt(date);
                String date_now = product.getCreatedAt();

                String jsonmessage = String.format(template, params[0], date_now, date_now);
                Log.i(TAG, "Updating Image with " + jsonmessage);

                //check if new backend needs to be used for this chain
                String url_base = Arrays.asList(AppConfig.Companion.getInstance(context).getChainsOnNewBackend()).contains(
                        ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID())
                        ? context.getString(R.string.url_base_new)
                        : context.getString(R.string.url_base);

                // Unlike the description and EAN tasks, the node URL here can point at the new
                // backend.
                String pushurl = url_base + context.getString(R.string.url_node) + "/" + params[1];
                Log.i(TAG, "Update url " + pushurl);
                OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();
                Request request = new Request.Builder()
                        .url(pushurl)
                        .put(RequestBody.create(MediaType.parse("application/json"), jsonmessage))
                        .header("Accept", "application/json")
                        .header("Content-type", "application/json")
                        .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                        .build();
                // The before and after logs bracket the blocking execute, so their difference is
                // the network time.
                Log.d(TAG, "doInBackground: Total time spent: " + (System.currentTimeMillis() - timing) + " ms - Before webrequest");
                Response response = client.newCall(request).execute();
                Log.d(TAG, "doInBackground: Total time spent: " + (System.currentTimeMillis() - timing) + " ms - After webrequest");
                String responseString = response.body().string();
                Log.i(TAG, "Product updated.Updated product says " + responseString);

                //Updating the image url of the cached product as well
                ShopClient.Companion.getAppdata().getProductById(params[1]).setImageurl(params[0]);
                // Returned only after the cache update succeeds. If getProductById fails, the
                // catch block makes the result "".
                return responseString;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    @Override
    protected void onPostExecute(String result) {
        Log.e("Product updated", "Updated product says " + result);
        super.onPostExecute(result);
        // The delegate also receives "" for skipped or failed updates, so it cannot tell those
        // cases apart from an empty server reply.
        if (delegate != null) {
            delegate.processFinish(result, this.provider);
        }
    }

}
