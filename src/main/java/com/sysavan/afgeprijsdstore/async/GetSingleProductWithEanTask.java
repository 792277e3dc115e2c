/*
 * Looks up a product by EAN barcode for the user's supermarket chain, and falls back to a second
 * query with a fixed chain ID when the first finds nothing. doInBackground chooses the new or
 * legacy backend from AppConfig, keeps the first match in product and returns it as JSON.
 * onPostExecute adds that product to the shared list when it has an ID not yet stored, then calls
 * the delegate. The result is JSON, "" when both searches are empty, or "cc" after an exception.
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetSingleProductWithEanTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "TAG_GET_SINGLE_PRODUCT_EAN";
    private Context c;
    private AsyncResponse delegate = null;
    private ProductObject product;
    private int provider = 0;
    /**
     * Set in the constructor, so the logged times also include any delay before the task starts
     * running.
     */
    private long timing;

    public GetSingleProductWithEanTask(Context c, AsyncResponse delegate, int provider) {
        this.delegate = delegate;
        this.c = c;
        this.provider = provider;
        timing = System.currentTimeMillis();
    }


    @Override
    protected String doInBackground(String... params) {
        try {
            String baseUrl;
            //Check if supermarket chain is on the new web backend or on the legacy web backend.
            if (Arrays.asList(AppConfig.Companion.getInstance(c).getChainsOnNewBackend()).contains(ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID())) {
                baseUrl = c.getString(R.string.url_base_new);
            } else {
                baseUrl = c.getString(R.string.url_base);
            }
            String url = baseUrl + c.getString(R.string.url_getsingleproduct) + "?ean=" + params[0] + "&chainid=" + ShopClient.Companion.getAppdata().getShopUser().getSupermarketChainID();
            Log.e(TAG, "FIRST SEARCHING");
            Log.i(TAG, "URL single product = " + url);

            //get resultaten
            OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();
            Log.d(TAG, "doInBackground: Total time spent: " + (System.currentTimeMillis() - timing) + " ms - Before webrequest");
            Response response = client.newCall(request).execute();
            Log.d(TAG, "doInBackground: Total time spent: " + (System.currentTimeMillis() - timing) + " ms - After webrequest");
            String myResult = response.body().string();
            // Bodies of two characters or fewer, such as "[]", stay as they are and parse as an
            // empty list. In longer bodies every "[]" becomes "".
            if (myResult.length() > 2) {
                myResult = myResult.replace("[]", "\"\"");
            }
            Log.i(TAG, "Single Product on backend " + myResult);

            //vul product"
            Type listType = new TypeToken<ArrayList<ProductObject>>() {
            }.getType();
            ArrayList<ProductObject> posts = new Gson().fromJson(myResult, listType);

            if (posts != null && posts.size() > 0) {
                // Only the first match is used; any further matches are dropped.
                product = posts.get(0);
                Log.i(TAG, "Return product 1: " + new Gson().toJson(product));
                return new Gson().toJson(product);
            }

            //second search
            Log.e(TAG, "SECOND SEARCHING");
            // The second search keeps the same base URL and EAN but swaps the user's chain for a
            // fixed chain ID.
            url = baseUrl + c.getString(R.string.url_getsingleproduct) + "?ean=" + params[0] + "&chainid=19927";
            Log.i(TAG, "URL single product = " + url);
            Request request2 = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();
            Log.d(TAG, "doInBackground: Total time spent: " + (System.currentTimeMillis() - timing) + " ms - Before webrequest");
            Response response2 = client.newCall(request2).execute();
            Log.d(TAG, "doInBackground: Total time spent: " + (System.currentTimeMillis() - timing) + " ms - After webrequest");
            String myResult2 = response2.body().string();
            if (myResult2.length() > 2) {
                myResult2 = myResult2.replace("[]", "\"\"");
            }
            Log.i(TAG, "Single Product on backend Full II" + myResult2);

            //vul product"
            listType = new TypeToken<ArrayList<ProductObject>>() {
            }.getType();
            posts = new Gson().fromJson(myResult2, listType);

            if (posts != null && posts.size() > 0) {
                product = posts.get(0);

                // A product from the fallback chain loses its nid unless provider is 10005, and it
                // always loses both discount prices.
                if(provider != 10005){
                    product.setNid(null);
                }
                product.setDiscount_newprice(null);
                product.setDiscount_oldprice(null);

                Log.i(TAG, "Return product 2: " + new Gson().toJson(product));
                return new Gson().toJson(product);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // "cc" is non-empty, so onPostExecute handles it like a result and forwards it to the
            // delegate.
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

            // Only products with a nid not yet in the store are added, so a fallback product whose
            // nid was cleared is never stored.
            if (product != null && product.getNid() != null && ShopClient.Companion.getAppdata().getProductById(product.getNid()) == null) {
                //not stored yet
                ShopClient.Companion.getAppdata().getProducts().add(product);
            }

            if (this.delegate != null) {
                delegate.processFinish(result, provider);
            }
        } else {
            // A "" result still reaches the delegate, which is how a search with no match is
            // reported.
            if (result != null && delegate != null) {
                delegate.processFinish(result, provider);
            }
        }
    }
}
