/*
 * Renames a product on the server and in the local cache. doInBackground expects the new title in
 * results[0] and the node id in results[1]. It fills the title JSON template, sends it as an
 * authenticated PUT to the node URL, and returns the response body, or an empty string if anything
 * throws. onPostExecute then passes that string to delegate, which callers must assign before
 * execute because the constructor does not take it.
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

import org.json.JSONObject;

public class UpdateProductTitleTask extends AsyncTask<String, Void, String> {
    private Context context;
    public AsyncResponse delegate = null;
    private int provider = 0;

    public UpdateProductTitleTask(Context context, int provider) {
        this.context = context;
        this.provider = provider;
    }

    protected String doInBackground(String... results) {

        try {

            Date created_date = new Date ();
            String json_update_title = context.getString(R.string.product_update_title_json);
            ProductObject productObject = new ProductObject(context);
            productObject.setCreatedAt (created_date);
            String user_created = productObject.getCreatedAt();

            // Arguments fill the template's slots in order: the escaped title, then the same
            // timestamp string twice. A template with more than three slots throws, and the task
            // returns an empty string.
            json_update_title = String.format (json_update_title, jsonEscape(results[0]), jsonEscape(user_created), jsonEscape(user_created));

            Log.e("Updating Image with", json_update_title);

            String url_put = context.getString(R.string.url_base)+context.getString(R.string.url_node)+"/"+results[1];
            Log.e("Update url",url_put);

            Request request = new Request.Builder()
                    .url(url_put)
                    .put(RequestBody.create(MediaType.parse("application/json"), json_update_title))
                    .header("Accept","application/json")
                    .header("Content-type","application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();

            String responseString = AfgeprijsdApiManager.getOkHttpClient().newCall(request).execute().body().string();
            Log.e("Product updated", "Updated product says " + responseString);

            //Update the locally cached product as well
            ProductObject product = ShopClient.Companion.getAppdata().getProductById(results[1]);
            // The cached copy changes only after a response body was read and only if the id is in
            // the cache; an unknown id is skipped.
            if(product!=null){
                product.setNode_title(results[0]);
            }

            return responseString;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String jsonEscape(String value) {
        // JSONObject.quote escapes the text and wraps it in quotes, and stripping the first and
        // last character leaves text that fits between a template's own quotes: a"b is quoted as
        // "a\"b" and returned as a\"b, while null becomes an empty string.
        String quoted = JSONObject.quote(value == null ? "" : value);
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    protected void onPostExecute (String responseString){
        Log.e("Product updated", "Updated product says " + responseString);
        super.onPostExecute(responseString);
        // With no delegate the result is dropped; provider is passed back unchanged next to the
        // response.
        if (delegate != null){
            delegate.processFinish(responseString, provider);
        }
    }
}
