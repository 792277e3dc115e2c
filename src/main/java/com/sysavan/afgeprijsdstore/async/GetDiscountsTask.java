/*
 * Loads the selected supermarket's discounts on a background thread, merges them into the shared
 * app data on the main thread and passes the raw JSON to the delegate. It first fetches the
 * latest-changed discount and compares it with the copy kept in app data. A changed entry triggers
 * an immediate full fetch, while the first-run and unchanged cases fall through to the same full
 * fetch afterwards. Every fetched discount also starts a GetSingleProductWithIdTask for its
 * product. Analytics timing wraps the run, and blocked-account or maintenance responses cancel the
 * task so no callback happens.
 */
package com.sysavan.afgeprijsdstore.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import nl.sysavan.gdprcompliance.GDPRHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDiscountsTask extends AsyncTask<Void, Void, String> {

    private AsyncResponse delegate = null;
    private Context context;
    /**
     * Below 0 the result is only merged into app data; 0 or more also sends timing and calls the
     * delegate, and when analytics are allowed the context must then be an Activity for the casts.
     */
    private int provider;
    private long timing;
    private EasyTracker easyTracker;

    public GetDiscountsTask(Context context, AsyncResponse caller, int provider) {
        this.delegate = caller;
        this.context = context;
        this.provider = provider;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if(provider > 0){
            if (GDPRHelper.canUseAnalytics(context)) {
                easyTracker = EasyTracker.getInstance(context);
                easyTracker.activityStart((Activity) context);
            }
            timing = System.currentTimeMillis();
        }
    }

    @Override
    protected String doInBackground(Void... params) {

        Log.e("IN DISCOUNTTASK NOW","IN DISCOUNTTASK NOW");
        // Without a selected supermarket no request is made, and the empty result skips all
        // post-processing.
        if (ShopClient.Companion.getAppdata().getSuperMarket() != null) {

            String url = context.getString(R.string.url_base)+context.getString(R.string.url_getdiscounts)+"?supermarketid="+ShopClient.Companion.getAppdata().getSuperMarket().getNid();
            Log.e("Async url", url);
            String urllatestdisc = context.getString(R.string.url_base)+context.getString(R.string.url_latestdiscount)+"?supermarketid="+ShopClient.Companion.getAppdata().getSuperMarket().getNid();
            Log.e("Async url", urllatestdisc);

            try {
                OkHttpClient client = AfgeprijsdApiManager.getOkHttpClient();
                // The latest-discount request comes first; its first entry is the marker compared
                // against app data below.
                Request request = new Request.Builder()
                    .url(urllatestdisc)
                    .header("Accept", "application/json")
                    .header("Content-type", "application/json")
                    .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                    .build();
                Response response = client.newCall(request).execute();

                String responseString = response.body().string();

                // After cancel the result is discarded: AsyncTask calls onCancelled instead of
                // onPostExecute, so neither the merge nor the delegate runs.
                if (responseString.contains("denied for user anonymous")) {
                    Utils.showBlockedAccountDialog(context);
                    cancel(true);
                } else if (responseString.contains("under maintenance")) {
                    Spanned spanned = Html.fromHtml(responseString.split("<div id=\"content\" class=\"clearfix\">")[1]);
                    String message = spanned.toString();

                    Utils.showSiteMaintenanceDialog(context, message);
                    cancel(true);
                }

                // Empty JSON arrays inside the body become empty strings, and the length guard
                // keeps a bare "[]" body intact so it still parses as an empty array. E.g.
                // [{"images":[]}] turns into [{"images":""}].
                if(responseString.length() > 2){
                    responseString = responseString.replace("[]","\"\"");
                }
                Log.e("Laatste discount full", "Full: " + responseString);
                try {
                    JSONArray jArray = new JSONArray(responseString);
                    if(jArray.length() > 0) {
                        JSONObject jObject = jArray.getJSONObject(0);

                        if (jObject != null) {
                            // The first marker seen is only stored; the full list is still fetched
                            // below.
                            if (ShopClient.Companion.getAppdata().getLastUpdatedDiscount() == null) {
                                ShopClient.Companion.getAppdata().setLastUpdatedDiscount(jObject);
                            } else {
                                JSONObject localObject = ShopClient.Companion.getAppdata().getLastUpdatedDiscount();

                                //if json objects different, there is a new update and the local cache needs replacing
                                if (!jObject.toString().equalsIgnoreCase(localObject.toString())) {

                                    // Here the full list is fetched at once and returned, skipping
                                    // the unconditional fetch below.
                                    request = new Request.Builder()
                                            .url(url)
                                            .header("Accept", "application/json")
                                            .header("Content-type", "application/json")
                                            .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                                            .build();
                                    response = client.newCall(request).execute();

                                    // Empty arrays are replaced by empty strings
                                    responseString = response.body().string();
                                    responseString = responseString.replace("[]", "\"\"");

                                    Type listType = new TypeToken<ArrayList<DiscountObject>>() {}.getType();
                                    // Each discount queues its own product lookup; these run in
                                    // parallel on the shared thread pool and are not awaited
                                    // before returning.
                                    ArrayList<DiscountObject> arrayList = new Gson().fromJson(responseString, listType);

                                    for (DiscountObject discountObject : arrayList) {
                                        getProductWithID(discountObject);
                                    }


                                    return responseString;

                                } else {
                                    // An unchanged marker is stored again, and control falls
                                    // through to the full fetch.
                                    ShopClient.Companion.getAppdata().setLastUpdatedDiscount(jObject);
                                }
                            }
                        }
                    }
                }
                catch (Exception ex){
                    // JSON errors here, such as a marker body that is not an array, are swallowed
                    // so the full fetch still runs.
                    ex.printStackTrace();
                }

                request = new Request.Builder()
                        .url(url)
                        .header("Accept", "application/json")
                        .header("Content-type", "application/json")
                        .header("Authorization", "Basic " + Utils.getEncodedUserAndPass())
                        .build();
                response = client.newCall(request).execute();

                // Empty arrays are replaced by empty strings
                responseString = response.body().string();
                // Same guard as above: a bare "[]" stays an array, so Gson yields an empty list
                // and no product tasks start.
                if(responseString.length() > 2){
                    responseString = responseString.replace("[]","\"\"");
                }

                Type listType = new TypeToken<ArrayList<DiscountObject>>() {}.getType();
                ArrayList<DiscountObject> arrayList = new Gson().fromJson(responseString, listType);

                for (DiscountObject discountObject : arrayList) {
                    getProductWithID(discountObject);
                }

                return responseString;

            } catch (Exception e) {
                // Any network or parse failure becomes an empty string, which onPostExecute
                // ignores.
                return "";
            }
        }
        return "";
    }

    /**
     * Passes no caller and provider -1, and the task's outcome is not read here.
     */
    private void getProductWithID(DiscountObject discountObject) {

        GetSingleProductWithIdTask task = new GetSingleProductWithIdTask(context, null, -1);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, discountObject.getProductId());
    }



    @Override
    protected void onPostExecute(String result) {
        Log.e("Result discounts is ", result);
        super.onPostExecute(result);

        // An empty result means no supermarket or a failed request, and then app data, the
        // delegate and analytics are all left untouched.
        if (!result.equalsIgnoreCase("")) {

            if (provider > -1) {
                timing = System.currentTimeMillis() - timing;
                if (GDPRHelper.canUseAnalytics(context)) {
                    easyTracker = EasyTracker.getInstance(context);
                    easyTracker.send(MapBuilder
                                    .createTiming("resources",        // Timing category (required)
                                            timing,              // Timing interval in milliseconds (required)
                                            "Load discounts",         // Timing name
                                            null)        // Timing label
                                    .build()
                    );
                    easyTracker.activityStop((Activity) context);
                }
            }

            if (provider > -1) {
                // Only bodies holding at least one object are merged, so an empty list never
                // clears the stored discounts. The replace has no further effect on text already
                // converted in the background step.
                if (result.contains("{")) {
                    result = result.replace("[]","\"\"");
                    saveDiscounts(result);
                }

                // The delegate receives the converted text, with inner [] already replaced.
                delegate.processFinish(result, provider);
            } else {
                if (result.contains("{")) {
                    result = result.replace("[]","\"\"");
                    saveDiscounts(result);
                }
            }
        }
    }

    /**
     * Merges by position. Equal lengths compare index by index with Utils.discountIsUpdated, a
     * longer list appends the extra tail, and a shorter list replaces everything. E.g. 3 stored
     * and 5 fetched appends fetched items 3 and 4.
     */
    private void saveDiscounts(String result) {

        Type listType = new TypeToken<ArrayList<DiscountObject>>() {}.getType();
        ArrayList<DiscountObject> resultArrayList = new Gson().fromJson(result, listType);

        List<DiscountObject> current = ShopClient.Companion.getAppdata().getDiscounts();

        if (current != null) {

            if (resultArrayList.size() == current.size()) {
                for (int i = 0; i < current.size(); i++) {
                    // A changed discount also pushes its image URL onto the matching product, if
                    // that product is cached.
                    if (Utils.discountIsUpdated(current.get(i), resultArrayList.get(i))) {
                        Log.e("Updating discount", "Updating " + resultArrayList.get(i).getTitle());
                        ProductObject productObject = ShopClient.Companion.getAppdata().getProductById(resultArrayList.get(i).getProductId());
                        if (productObject != null) {
                            productObject.setImageurl(resultArrayList.get(i).getImageurl());
                        }
                        ShopClient.Companion.getAppdata().getDiscounts().set(i, resultArrayList.get(i));
                    }
                }
            } else if (resultArrayList.size() > current.size()) {
                // Only indexes past the old length are handled; earlier positions are not compared
                // in this branch.
                for (int i = 0; i < resultArrayList.size(); i++) {
                    if (i >= current.size()) {
                        Log.e("Nieuw", resultArrayList.get(i).getTitle() + " is nieuw, toevoegen aan lijst.");
                        ShopClient.Companion.getAppdata().getProductById(resultArrayList.get(i).getProductId());
                        ShopClient.Companion.getAppdata().getDiscounts().add(resultArrayList.get(i));

                        if (Utils.discountIsUpdated(current.get(i), resultArrayList.get(i))) {
                            Log.e("Updating discount", "Updating " + resultArrayList.get(i).getTitle());
                            ShopClient.Companion.getAppdata().getDiscounts().set(i, resultArrayList.get(i));
                        }
                    }
                }
            } else if (resultArrayList.size() < current.size()) {
                Log.e("Reset", "List is smaller than before, can't guarantee same locations");
                // Positions can no longer be matched, so the fetched list replaces the stored one
                // wholesale.
                ShopClient.Companion.getAppdata().setDiscounts(resultArrayList);
            }
        } else {
            // With nothing stored yet, the fetched list becomes the store directly.
            ShopClient.Companion.getAppdata().setDiscounts(resultArrayList);
        }
    }
}
