/*
 * Fetches one product by its nid when the shared store lacks it and merges it into the store.
 * doInBackground returns null without any request when the product is already stored.
 * onPostExecute acts only when a product was fetched: it replaces a stored copy that
 * Utils.productIsUpdated reports as changed, or else appends the product, and then calls the
 * delegate.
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
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetSingleProductWithIdTask extends AsyncTask<String, Void, String> {

    private Context c;
    private AsyncResponse delegate = null;
    private ProductObject product;
    private int provider = 0;

    public GetSingleProductWithIdTask(Context c, AsyncResponse delegate, int provider) {
        this.delegate = delegate;
        this.c = c;
        this.provider = provider;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            //check if not stored yet
            if(ShopClient.Companion.getAppdata().getProductById(params[0]) == null) {
                String url = c.getString(R.string.url_base) + "/rest/getproduct?nid=" + params[0];
                //get resultaten
                OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .header("Accept", "application/json")
                        .header("Content-type", "application/json")
                        .header("Authorization", "Basic " +Utils.getEncodedUserAndPass())
                        .build();
                Response response = client.newCall(request).execute();
                // "[]" is replaced even when it is the whole body, so an empty answer becomes
                // "\"\"". Gson cannot read that as a list and throws, and the catch turns it into
                // "".
                String myResult = response.body().string().replace("[]", "\"\"");
                Log.e("Single Product", myResult);

                //vul product
                Type listType = new TypeToken<ArrayList<ProductObject>>() {
                }.getType();
                ArrayList<ProductObject> posts = new Gson().fromJson(myResult, listType);
                // get(0) throws on an empty list; the catch below handles that as well.
                product = posts.get(0);

                return new Gson().toJson(product);
            } else {
                Log.e("Product was al opgeslagen!", "PRODUCT " + params[0] + "was al opgeslagen!");
                // null means the product is already stored. onPostExecute then does nothing and
                // the delegate is not called.
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // After an exception product is normally still null, so onPostExecute ignores this ""
        // result too.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        //result = json string;

        if (result != null && this.product != null) {
            Log.e("Got product", "product json" + result);
            super.onPostExecute(result);

            // The store is checked again on the main thread, because it may have gained this
            // product while the request was running.
            ProductObject currentProduct = ShopClient.Companion.getAppdata().getProductById(product.getNid());
            if(currentProduct != null) {
                if(Utils.productIsUpdated(currentProduct, product)) {
                    //update product
                    Log.e("Updating product " + currentProduct, "Updating " + currentProduct.getNode_title());

                    List<ProductObject> products = ShopClient.Companion.getAppdata().getProducts();
                    for (int i = 0; i < products.size(); i++) {
                        // The first entry with an equal nid is replaced. Each stored entry needs a
                        // non-null nid to be compared here.
                        if (products.get(i).getNid().equals(product.getNid())) {
                            products.set(i, product);
                            break;
                        }
                    }
                }
            } else if (product != null && product.getNid() != null) {
                ShopClient.Companion.getAppdata().getProducts().add(product);
            }

            if(this.delegate != null) {
                delegate.processFinish(result, provider);
            }
        }
    }
}
