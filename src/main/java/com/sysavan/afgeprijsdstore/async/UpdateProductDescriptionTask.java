/*
 * Sends a PUT request that sets a new description on the product node whose id is params[1], using
 * the text in params[0]. The body comes from the product_update_description_json template, with
 * the escaped text followed by the current time twice. After the server answers, the cached
 * product with that id gets the same description. The reply, or "" on any exception, goes to the
 * delegate when one is set.
 */
package com.sysavan.afgeprijsdstore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;

import java.util.Date;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class UpdateProductDescriptionTask extends AsyncTask<String, Void, String> {
    /**
     * The constructor does not take a delegate, so callers assign this field before execute.
     */
    public AsyncResponse delegate = null;
    private Context context;
    private int provider;

    public UpdateProductDescriptionTask(Context context, int provider) {
        super();
        this.context = context;
        this.provider = provider;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            Date date = new Date();
            String template = context.getString(R.string.product_update_description_json);

            // ProductObject is used only to format the current time in the same way as product
            // timestamps.
            ProductObject product = new ProductObject(context);
            product.setCreatedAt(date);
            String date_now = product.getCreatedAt();

            // jsonEscape keeps quotes or backslashes in the text from breaking the JSON template.
            String jsonmessage = String.format(template, Utils.jsonEscape(params[0]), date_now, date_now);

            Log.e("Updating Image with", jsonmessage);
            String pushurl = context.getString(R.string.url_base) + context.getString(R.string.url_node) + "/" + params[1];
            Log.e("Update url", pushurl);
            String pushresp = AfgeprijsdApiManager.getOkHttpClient().newCall(new Request.Builder()
                    .url(pushurl)
                    .put(RequestBody.create(MediaType.parse("application/json"), jsonmessage))
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build()).execute().body().string();

            Log.e("Product updated", "Updated product says " + pushresp);
            //Updating the description of the cached product as well
            ShopClient.Companion.getAppdata().getProductById(params[1]).setDescription(params[0]);
            // If the cache update above throws, the server reply is discarded and the method
            // returns "" even though the PUT already succeeded.
            return pushresp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    @Override
    protected void onPostExecute(String result) {
        Log.e("Product updated", "Updated product says " + result);
        super.onPostExecute(result);
        if (delegate != null) {
            // Called for failures too, with "" as the result, so the delegate must handle an empty
            // reply.
            delegate.processFinish(result, this.provider);
        }
    }

}
