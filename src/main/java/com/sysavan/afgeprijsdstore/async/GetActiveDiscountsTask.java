/*
 * Prunes the shared discount list without any network work. The background step returns a fixed
 * empty JSON array, and on the main thread every stored discount whose node id is -1 is dropped.
 * For a provider above 0 it also starts an analytics session in onPreExecute, then reports how
 * long the task took and notifies the delegate with the fixed result. A provider of -1 makes the
 * task a silent cleanup, which is how CreateDrupalNodeTask runs it.
 */
package com.sysavan.afgeprijsdstore.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import nl.sysavan.gdprcompliance.GDPRHelper;

public class GetActiveDiscountsTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "ACTIVE_DISCOUNTS_TASK";
    private AsyncResponse delegate = null;
    private Context context;
    /**
     * Negative values skip analytics and the callback; values above 0 require the context to be an
     * Activity because of the casts below.
     */
    private int provider;
    /**
     * Holds the start time in milliseconds, then is overwritten with the elapsed interval in
     * onPostExecute.
     */
    private long timing;
    private EasyTracker easyTracker;

    public GetActiveDiscountsTask(Context context, AsyncResponse caller, int provider) {
        this.delegate = caller;
        this.context = context;
        this.provider = provider;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Analytics only run when the GDPR helper allows them, but the start time is recorded
        // regardless of consent so the interval can still be computed.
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
        // Always the same two-character array, so the non-empty check in onPostExecute always
        // passes.
        return "[]";
    }

    @Override
    protected void onPostExecute(String result) {
        // Drop discounts that have no node id
        ArrayList<DiscountObject> discountObjects = new ArrayList<>(ShopClient.Companion.getAppdata().getDiscounts());
        // Iterating over a copy keeps the loop independent of the stored list, which is replaced
        // as a whole once filtering is done; e.g. nids [12, -1, 7] leave [12, 7].
        ArrayList<DiscountObject> newDiscounts = new ArrayList<>();
        for (DiscountObject disObj : discountObjects) {
            if (disObj.getNid() != -1) {
                newDiscounts.add(disObj);
            }
        }
        ShopClient.Companion.getAppdata().setDiscounts(newDiscounts);

        super.onPostExecute(result);

        if (!result.equalsIgnoreCase("")) {

            if (provider > -1) {
                // Turns the stored start time into the elapsed milliseconds sent as the timing
                // value.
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
                    // Closes the session opened in onPreExecute; this also casts the context to
                    // Activity.
                    easyTracker.activityStop((Activity) context);
                }
            }

            if (provider > -1) {
                // Receives "[]" as the result, so callers only learn that the pruning has
                // finished.
                delegate.processFinish(result, provider);
            }
        }
    }

    private void saveDiscounts(String result) {

        Type listType = new TypeToken<ArrayList<DiscountObject>>() {}.getType();
        ArrayList<DiscountObject> resultArrayList = new Gson().fromJson(result, listType);

        if (resultArrayList != null) {

            List<DiscountObject> current = ShopClient.Companion.getAppdata().getDiscounts();

            if (current != null) {

                if (resultArrayList.size() == current.size()) {
                    for (int i = 0; i < current.size(); i++) {
                        if (Utils.discountIsUpdated(current.get(i), resultArrayList.get(i))) {
                            ProductObject productObject = ShopClient.Companion.getAppdata().getProductById(resultArrayList.get(i).getProductId());
                            if (productObject != null) {
                                productObject.setImageurl(resultArrayList.get(i).getImageurl());
                            }
                            ShopClient.Companion.getAppdata().getDiscounts().set(i, resultArrayList.get(i));
                        }
                    }
                } else if (resultArrayList.size() > current.size()) {
                    for (int i = 0; i < resultArrayList.size(); i++) {
                        if (i >= current.size()) {
                            ShopClient.Companion.getAppdata().getProductById(resultArrayList.get(i).getProductId());
                            ShopClient.Companion.getAppdata().getDiscounts().add(resultArrayList.get(i));

                            if (Utils.discountIsUpdated(current.get(i), resultArrayList.get(i))) {
                                ShopClient.Companion.getAppdata().getDiscounts().set(i, resultArrayList.get(i));
                            }
                        }
                    }
                } else if (resultArrayList.size() < current.size()) {
                    ShopClient.Companion.getAppdata().setDiscounts(resultArrayList);
                }
            } else {
                ShopClient.Companion.getAppdata().setDiscounts(resultArrayList);
            }
        }
    }
}
