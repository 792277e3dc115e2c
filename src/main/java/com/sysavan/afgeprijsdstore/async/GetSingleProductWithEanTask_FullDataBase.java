/*
 * Searches for an EAN across the legacy backend with no chain ID and returns the first match,
 * stripped of its nid, description and image URL. Because the nid is always cleared, onPostExecute
 * never adds the product to the shared list. The delegate receives the JSON, "" for no match, or
 * "cc" after an exception.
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetSingleProductWithEanTask_FullDataBase extends AsyncTask<String, Void, String> {
    private static final String TAG = "TAG_GET_SINGLE_PRODUCT_EAN_FULLDB";
    private Context c;
    private AsyncResponse delegate = null;
    private ProductObject product;
    private int provider = 0;

    public GetSingleProductWithEanTask_FullDataBase(Context c, AsyncResponse delegate, int provider) {
        this.delegate = delegate;
        this.c = c;
        this.provider = provider;
    }


    @Override
    protected String doInBackground(String... params) {
        try {
            Log.e(TAG, "THIRD SEARCHING. EAN: " + params[0]);
            // There is no chainid parameter, so the query is not limited to the user's chain.
            String url = c.getString(R.string.url_base) + c.getString(R.string.url_getsingleproduct) + "?ean=" + params[0];
            Log.i(TAG, "URL single product = " + url);
            //get resultaten
            OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();
            Response response = client.newCall(request).execute();
            String myResult = response.body().string();
            // A bare "[]" body is kept so that it parses as an empty list. In longer bodies every
            // "[]" becomes "".
            if (myResult.length() > 2) {
                myResult = myResult.replace("[]", "\"\"");
            }
            Log.i(TAG, "Single Product on backend Full: " + myResult);

            //vul product"
            Type listType = new TypeToken<ArrayList<ProductObject>>() {
            }.getType();
            ArrayList<ProductObject> posts = new Gson().fromJson(myResult, listType);

            if (posts != null && posts.size() > 0) {
                product = posts.get(0);
                // These fields are cleared on every match, so the returned JSON carries no nid, an
                // empty description and an empty image URL.
                product.setNid(null);
                product.setDescription("");
                product.setImageurl("");
                Log.i(TAG, "Return product 3: " + new Gson().toJson(product));
                return new Gson().toJson(product);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "cc";
        }

        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        //result = json string;

        if (result != null && !result.equalsIgnoreCase("")) {
            Log.e("Got product", "product json" + result);
            super.onPostExecute(result);

            // product.getNid() is null for every product this task builds, so this condition never
            // holds and the store stays unchanged.
            if (product != null && product.getNid() != null && ShopClient.Companion.getAppdata().getProductById(product.getNid()) == null) {
                //not stored yet
                ShopClient.Companion.getAppdata().getProducts().add(product);
            }
        }

        // The delegate is called for every result, including "" and "cc".
        if (this.delegate != null) {
            delegate.processFinish(result, provider);
        }
    }
}
