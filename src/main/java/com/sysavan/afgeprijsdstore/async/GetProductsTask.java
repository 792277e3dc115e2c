/*
 * Checks whether the selected supermarket chain's product list has changed on the server and, when
 * it has, downloads it and merges it into the shared app data that ShopClient holds. onPreExecute
 * records the check time and may start an analytics timer. doInBackground reads the chain's
 * latest-changed product, compares its "node_changed" value with the stored marker, and returns
 * either "same" or the full product JSON. onPostExecute saves state, reports the timing, notifies
 * the delegate and, when the JSON contains an object, merges it through saveProducts; an empty
 * result shows a toast instead.
 */
package com.sysavan.afgeprijsdstore.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.sysavan.gdprcompliance.GDPRHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetProductsTask extends AsyncTask<Void, Void, String> {

    private Context c;
    private AsyncResponse delegate = null;
    /**
     * provider is passed back to the delegate. onPreExecute starts timing only for values above 0,
     * while onPostExecute saves, calls back and merges for any value above -1.
     */
    private int provider = 0;

    private EasyTracker easyTracker;
    /**
     * Holds the start time in milliseconds until onPostExecute turns it into the elapsed duration
     * sent to analytics.
     */
    private long timing;

    public GetProductsTask(Context context, AsyncResponse delegate, int provider) {
        this.delegate = delegate;
        this.c = context;
        this.provider = provider;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (this.provider > 0) {
            if (GDPRHelper.canUseAnalytics(c)) {
                easyTracker = EasyTracker.getInstance(c);
                // activityStart casts the context to Activity, so analytics needs an Activity
                // context here and again in onPostExecute.
                easyTracker.activityStart((Activity) c);
            }

            timing = System.currentTimeMillis();
        }

        // The check time is stored before any network call, so it is recorded even when the
        // download later fails.
        ShopClient.Companion.getAppdata().setLastProductsCheck(System.currentTimeMillis());
    }

    @Override
    protected String doInBackground(Void... params) {
        // Without a selected supermarket there is no chain ID for the URLs, so "" is returned and
        // onPostExecute shows the error toast.
        if (ShopClient.Companion.getAppdata().getSuperMarket() != null) {
            String url = c.getString(R.string.url_base) + c.getString(R.string.url_getproducts) + "?chainid=" + ShopClient.Companion.getAppdata().getSuperMarket().getChainID();
            // This endpoint returns the chain's most recently changed product. Only its first
            // element is read, to decide whether the full list at url must be fetched.
            String url_latestproduct = c.getString(R.string.url_base) + c.getString(R.string.url_latestproduct) + "?chainid=" + ShopClient.Companion.getAppdata().getSuperMarket().getChainID();
            Log.e("Async url", url_latestproduct);

            try {
                OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();
                Request request = new Request.Builder()
                        .url(url_latestproduct)
                        .header("Accept", "application/json")
                        .header("Content-type", "application/json")
                        .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                        .build();
                Response response = client.newCall(request).execute();
                String myResult = response.body().string();

                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute once this
                // method returns, so neither the toast nor the delegate fires for a blocked
                // account or for maintenance.
                if (myResult.contains("denied for user anonymous")) {
                    Utils.showBlockedAccountDialog(c);
                    cancel(true);
                } else if (myResult.contains("under maintenance")) {
                    // The maintenance text is whatever follows the content div, with its HTML
                    // stripped. If the marker is absent, split gives a single element and [1]
                    // throws, which the catch below handles.
                    String message = myResult.split("<div id=\"content\" class=\"clearfix\">")[1];
                    message = Html.fromHtml(message).toString();
                    Utils.showSiteMaintenanceDialog(c, message);
                    cancel(true);
                }
                JSONArray jArr = new JSONArray(myResult);

                if (jArr.length() > 0) {
                    JSONObject jObj = jArr.getJSONObject(0);
                    if (jObj != null) {
                        // A null or "{}" marker means there was no earlier check, or that the
                        // catch block reset it. The new marker is then stored and control falls
                        // through to the full download below.
                        if (ShopClient.Companion.getAppdata().getLastUpdatedProduct() == null || ShopClient.Companion.getAppdata().getLastUpdatedProduct().toString().equalsIgnoreCase("{}")) {
                            ShopClient.Companion.getAppdata().setLastUpdatedProduct(jObj);
                        } else {
                            JSONObject oldJobj = ShopClient.Companion.getAppdata().getLastUpdatedProduct();
                            String newLatestProduct = jObj.getString("node_changed");
                            // This is a case-insensitive string comparison. For example, a stored
                            // "1700" and a new "1712" differ, so the marker is replaced and the
                            // full list is returned; equal values return "same".
                            if (!oldJobj.getString("node_changed").equalsIgnoreCase(newLatestProduct)) {
                                // list has been updated
                                ShopClient.Companion.getAppdata().setLastUpdatedProduct(jObj);
                                //get products again to update local set
                                Request request2 = new Request.Builder()
                                        .url(url)
                                        .header("Accept", "application/json")
                                        .header("Content-type", "application/json")
                                        .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                                        .build();
                                Response response2 = client.newCall(request2).execute();
                                // Every "[]" in the body becomes an empty JSON string, so
                                // "tags":[] turns into "tags":"".
                                String newProducts = response2.body().string().replace("[]", "\"\"");

                                Log.e("JSON CHANGED RESULT ", newProducts);

                                Type listType = new TypeToken<ArrayList<ProductObject>>() {
                                }.getType();
                                ArrayList<ProductObject> posts = new Gson().fromJson(newProducts, listType);

                                return newProducts;
                            } else {
                                // The marker is stored even when unchanged, so the stored object
                                // always matches the latest server response.
                                ShopClient.Companion.getAppdata().setLastUpdatedProduct(jObj);
                                return "same"; //same, nothing has been updated
                            }
                        }
                    }
                }

                //need to get remote again to update local set
                Request request3 = new Request.Builder()
                        .url(url)
                        .header("Accept", "application/json")
                        .header("Content-type", "application/json")
                        .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                        .build();
                // Reached on a first run or when the latest-product array is empty; in both cases
                // the whole list is downloaded.
                Response response3 = client.newCall(request3).execute();
                // There is no length check, so a body of exactly "[]" becomes "\"\"".
                // onPostExecute then saves state and calls the delegate, but skips saveProducts
                // because the text has no "{".
                String newProducts = response3.body().string().replace("[]", "\"\"");
                Log.e("JSON CHANGED RESULT ", newProducts);

                return newProducts;

            } catch (Exception e) {
                e.printStackTrace();
                // The new marker may already be stored: "{}" makes the next check a first run, so
                // it downloads the products again.
                ShopClient.Companion.getAppdata().setLastUpdatedProduct(new JSONObject());
            }
        } else {
            Log.e("GetProducts", "Supermarkt leeg?");
            return "";
        }
        // Reached only after an exception. The empty result makes onPostExecute show the failure
        // toast.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        //handle products here
        Log.e("Result is ", result);
        super.onPostExecute(result);

        // An empty result means no supermarket was selected or doInBackground failed.
        if (!result.equalsIgnoreCase("")) {
            ShopClient.Companion.getAppdata().saveState();
            if (provider > -1) {
                timing = System.currentTimeMillis() - timing;

                if (GDPRHelper.canUseAnalytics(c)) {
                    easyTracker = EasyTracker.getInstance(c);
                    easyTracker.send(MapBuilder.createTiming("resources", timing, "Load products", null).build());
                    easyTracker.activityStop((Activity) c);
                }

                if (result.equalsIgnoreCase("same")) {
                    // For "same" nothing is merged. Null entries are removed from the stored list,
                    // and the delegate still receives "same".
                    ShopClient.Companion.getAppdata().getProducts().removeAll(Collections.singleton(null));
                    for (ProductObject po : ShopClient.Companion.getAppdata().getProducts()) {
                        if (po != null && po.getImageurl() != null && !po.getImageurl().equalsIgnoreCase("")) {
                            po.getImageurl().length();
                        }
                    }
                }

                if (this.delegate != null) {
                    delegate.processFinish(result, provider);
                }

                // The delegate runs before the merge, so when it is called the stored list still
                // holds the older products.
                if (result.contains("{")) {
                    saveProducts(result);
                }
            }
        } else {
            Toast.makeText(c, "Er ging iets mis met het ophalen van producten. Probeer het later nog eens.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Merges the server list into the stored list by position, so it relies on both lists keeping
     * the same order.
     */
    private void saveProducts(String result) {
        Type listType = new TypeToken<ArrayList<ProductObject>>() {
        }.getType();
        ArrayList<ProductObject> posts = new Gson().fromJson(result, listType);

        if (posts != null) {

            List<ProductObject> localProducts = ShopClient.Companion.getAppdata().getProducts();
            // When the sizes are equal, items at the same index are compared with
            // Utils.productIsUpdated and replaced when it reports a change. For example, local
            // [A,B,C] and server [A,B',C] replace only index 1.
            if (posts.size() == localProducts.size()) {
                for (int i = 0; i < localProducts.size(); i++) {
                    if (Utils.productIsUpdated(localProducts.get(i), posts.get(i))) {
                        Log.e("Updating product", "Updating " + posts.get(i).getNode_title());
                        ShopClient.Companion.getAppdata().getProducts().set(i, posts.get(i));
                        if (posts.get(i).getImageurl() != null && !posts.get(i).getImageurl().equalsIgnoreCase("")) {
                            posts.get(i).getImageurl().length();
                        }
                    }
                }
            } else if (posts.size() > localProducts.size()) {
                // When the server list is longer, indexes past the local size are appended in
                // order. For example, a local size of 3 and a server size of 5 append server items
                // 3 and 4, and each index also goes through productIsUpdated.
                for (int j = 0; j < posts.size(); j++) {
                    if (j >= localProducts.size()) {
                        //add new, nothing to update
                        Log.e("Nieuw " + j, posts.get(j).getNode_title() + " is nieuw, toevoegen aan lijst.");
                        ShopClient.Companion.getAppdata().getProducts().add(posts.get(j));

                        if (posts.get(j).getImageurl() != null && !posts.get(j).getImageurl().equalsIgnoreCase("")) {
                            posts.get(j).getImageurl().length();
                        }
                    }

                    if (Utils.productIsUpdated(localProducts.get(j), posts.get(j))) {
                        //log updating
                        Log.e("Updating product " + j, "Updating " + posts.get(j).getNode_title());
                        ShopClient.Companion.getAppdata().getProducts().set(j, posts.get(j));

                        if (posts.get(j).getImageurl() != null && !posts.get(j).getImageurl().equalsIgnoreCase("")) {
                            posts.get(j).getImageurl().length();
                        }
                    }
                }
            } else if (posts.size() < localProducts.size()) {
                //do a reset
                Log.e("Reset", "List is smaller than before, can't guarantee same locations");
                // When the server list is shorter, positions can no longer be matched, so the
                // server list replaces the stored one wholesale.
                ShopClient.Companion.getAppdata().setProducts(posts);

                for (ProductObject po : ShopClient.Companion.getAppdata().getProducts()) {
                    if (po.getImageurl() != null && !po.getImageurl().equalsIgnoreCase("")) {
                        po.getImageurl().length();
                    }
                }
            }
        }
    }
}
